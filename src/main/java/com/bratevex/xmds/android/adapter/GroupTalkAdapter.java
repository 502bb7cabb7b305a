/*
 * Renders a group chat's message list as rows. Each IMMessageVo becomes an outgoing bubble when
 * its sender id equals the logged-in user's id, and an incoming bubble otherwise. Text goes
 * through phizUtil, picture attachments load through imageLoaderSD, and other files show an icon,
 * name, size and state. Rows are recycled through a ViewHolder kept in each view's tag. User
 * actions are forwarded to GroupTalkActivity: copy, resend and @ requests are posted as Messages
 * to its static RefrushHandler, picture taps open PicShowActivity, avatar taps open another
 * screen, and file-state taps start a download whose result is written through MessageDao. getView
 * also writes into the VO it renders (position, fallback name, absolute URLs, receive state), so
 * those changes persist in the caller's list.
 */
package com.bratevex.xmds.android.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BratevexUtils;
import com.bratevex.xmds.android.command.GroupTalkFileDownLoadUtils;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.command.TextViewLoading;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;
import com.bratevex.xmds.android.vo.immessage.MessageDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;
import com.bratevex.xmds.android.vo.user.User;

import java.util.LinkedList;

public class GroupTalkAdapter extends BaseAdapter{

	private Context cxt;
	
	/**
	 * Rows read this list live: getCount and getItem index it directly, so the caller must notify
	 * the adapter after changing it. getView also writes into its elements.
	 */
	private LinkedList<IMMessageVo> list;
	
	private LoginUserInfo loginInfo;
	
	private PhizAnalysisUtil phizUtil;
	
	/**
	 * Logged-in user id, "" when unknown. getView compares it with each message's sender id to
	 * choose between the outgoing and incoming layout.
	 */
	private String loginUser;
	
	/**
	 * Display name for outgoing rows. For group types "7" and "1", getView rebuilds it from
	 * loginInfo before appending role suffixes, so the suffixes do not pile up across rows. For
	 * other types it keeps the constructor value.
	 */
	private String realName;
	
	private ImageLoaderSD imageLoaderSD;
	
	private MessageDao messageDao;
	
	/**
	 * Conversation descriptor, possibly null; when null, no name fallback, role suffixes or avatar
	 * actions apply. Its group type string ("7" or "1") selects the labelling and the avatar-touch
	 * behaviour.
	 */
	private UnReadMessageVO unReadMessageVO;
	
	/**
	 * Popup shared with the caller. copyClick dismisses it when it is showing and otherwise asks
	 * the activity for it with COPY_FLAG.
	 */
	private PopupWindow popupWindow;
	
	private GroupTalkFileDownLoadUtils groupTalkFileDownLoadUtils;
	
	private TextViewLoading textViewLoading;
	
	/**
	 * Id string searched with indexOf for group type "7". It decides the role suffix of each name
	 * and whether avatar actions are enabled.
	 */
	private String fw_user_ids;
	
	public GroupTalkAdapter(LinkedList<IMMessageVo> list,Context cxt,
			PopupWindow popupWindow,UnReadMessageVO unReadMessageVO,String fw_user_ids){
		this.list = list;
		this.cxt = cxt;
		loginInfo = LoginUserInfo.getIntance();
		// A null id or name becomes "", so later equals calls and string concatenation need no
		// null checks.
		loginUser = loginInfo.getUser_id() == null?"":loginInfo.getUser_id();
		realName = loginInfo.getRealname() == null?"":loginInfo.getRealname();
		phizUtil = new PhizAnalysisUtil(cxt);
		messageDao = new MessageDao(cxt);
		imageLoaderSD = new ImageLoaderSD(cxt);
		textViewLoading = new TextViewLoading(cxt);
		this.unReadMessageVO = unReadMessageVO;
		this.popupWindow = popupWindow;
		groupTalkFileDownLoadUtils = new GroupTalkFileDownLoadUtils();
		this.fw_user_ids = fw_user_ids;
	}
	
	/**
	 * Maps an extension to a file icon by comparing it, ignoring case, with the FileType names, so
	 * "PNG" and "png" both give the picture icon. Several extensions share one icon: doc/docx,
	 * xls/xlsx, ppt/pptx, rar/zip and the four picture types. Unlisted types get the unknown icon.
	 * A null or empty type, or a null view, changes nothing, so the view keeps whatever background
	 * it already had.
	 */
	public void replaceTypeToPic(String fileType,ImageView picView){
		if(fileType != null && !"".equals(fileType) && picView != null){
			if(fileType.equalsIgnoreCase(FileType.apk.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_apk);
			}else if(fileType.equalsIgnoreCase(FileType.jpg.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_pic);
			}else if(fileType.equalsIgnoreCase(FileType.jpeg.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_pic);
			}else if(fileType.equalsIgnoreCase(FileType.png.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_pic);
			}else if(fileType.equalsIgnoreCase(FileType.bmp.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_pic);
			}else if(fileType.equalsIgnoreCase(FileType.doc.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_doc);
			}else if(fileType.equalsIgnoreCase(FileType.docx.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_doc);
			}else if(fileType.equalsIgnoreCase(FileType.xls.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_xls);
			}else if(fileType.equalsIgnoreCase(FileType.xlsx.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_xls);
			}else if(fileType.equalsIgnoreCase(FileType.ppt.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_ppt);
			}else if(fileType.equalsIgnoreCase(FileType.pptx.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_ppt);
			}else if(fileType.equalsIgnoreCase(FileType.rar.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_rar);
			}else if(fileType.equalsIgnoreCase(FileType.zip.toString())){
				picView.setBackgroundResource(R.drawable.wq_icon_file_rar);
			}else{
				picView.setBackgroundResource(R.drawable.wq_icon_file_unknow);
			}
		}
	}
	
	/**
	 * True only for jpg, jpeg, png and bmp, ignoring case; gif is not among them, so getView shows
	 * a gif attachment in the file layout. A null or empty type gives false.
	 */
	public boolean isPic(String fileType){
		boolean result = false;
		if(fileType != null && !"".equals(fileType)){
			if(fileType.equalsIgnoreCase(FileType.jpg.toString()) || 
					fileType.equalsIgnoreCase(FileType.jpeg.toString()) || 
							fileType.equalsIgnoreCase(FileType.png.toString()) || 
									fileType.equalsIgnoreCase(FileType.bmp.toString())){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are
		// inserted or removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Each child is looked up once per newly inflated row; recycled rows reuse the holder from
		// the tag. Every branch below must therefore reset the visibility and listeners it
		// touches, or a reused row keeps the previous message's state.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent, so the layout params on the XML root are not applied;
			// this is what the InflateParams suppression covers.
			convertView = LayoutInflater.from(cxt).inflate(R.layout.send_message_item, null);
			viewHolder.contentTextVeiw = (TextView) convertView.findViewById(R.id.send_message_content);
			viewHolder.sendCon = (LinearLayout) convertView.findViewById(R.id.send_message_con);
			viewHolder.receiveCon = (LinearLayout) convertView.findViewById(R.id.receive_message_con);
			viewHolder.recevieTextView = (TextView) convertView.findViewById(R.id.receive_message_content);
			viewHolder.sendName = (TextView) convertView.findViewById(R.id.send_message_name);
			viewHolder.reciveName = (TextView) convertView.findViewById(R.id.receive_message_name);
			viewHolder.receiveFace = (ImageView) convertView.findViewById(R.id.receive_message_face);
			viewHolder.sendFace = (ImageView) convertView.findViewById(R.id.send_message_face);
			viewHolder.sendTime = (TextView) convertView.findViewById(R.id.send_time);
			viewHolder.receiveTime = (TextView) convertView.findViewById(R.id.receive_time);
			viewHolder.receivePic = (ImageView) convertView.findViewById(R.id.receive_message_pic);
			viewHolder.sendFlag = (ImageView) convertView.findViewById(R.id.send_message_flag);

			viewHolder.sendPic = (ImageView) convertView.findViewById(R.id.send_message_pic);
			viewHolder.sendPicShow = (FrameLayout) convertView.findViewById(R.id.send_pic_show);
			viewHolder.sendFileShow = (LinearLayout) convertView.findViewById(R.id.send_file_show);
			viewHolder.sendFileIcon = (ImageView) convertView.findViewById(R.id.send_message_file_icon);
			viewHolder.sendFileName = (TextView) convertView.findViewById(R.id.send_message_file_name);
			viewHolder.sendFileType = (TextView) convertView.findViewById(R.id.send_message_file_type);
			viewHolder.sendFileSize = (TextView) convertView.findViewById(R.id.send_message_file_size);
			viewHolder.sendFileState = (TextView) convertView.findViewById(R.id.send_message_file_state);
			viewHolder.sendLoadTextView = (TextView) convertView.findViewById(R.id.msg_loading_text);

			viewHolder.receivePicShow = (FrameLayout) convertView.findViewById(R.id.receive_pic_show);
			viewHolder.receiveFileShow = (LinearLayout) convertView.findViewById(R.id.receive_file_show);
			viewHolder.receiveFileIcon = (ImageView) convertView.findViewById(R.id.receive_message_file_icon);
			viewHolder.receiveFileName = (TextView) convertView.findViewById(R.id.receive_message_file_name);
			viewHolder.receiveFileType = (TextView) convertView.findViewById(R.id.receive_message_file_type);
			viewHolder.receiveFileSize = (TextView) convertView.findViewById(R.id.receive_message_file_size);
			viewHolder.receiveFileState = (TextView) convertView.findViewById(R.id.receive_message_file_state);
			viewHolder.receiverLoadTextView = (TextView) convertView.findViewById(R.id.receiver_loading_text);
			viewHolder.receiverMain = (LinearLayout) convertView.findViewById(R.id.receiver_show_main);
			viewHolder.sendMain = (LinearLayout) convertView.findViewById(R.id.send_show_main);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		IMMessageVo VO = this.list.get(position);
		// Records the row index on the message before any listener below captures the VO.
		VO.setPos(position);
		// A message without a sender name borrows the conversation name. The name is written back
		// to the VO, so later renders skip this step.
		if((VO.getRealname() == null || "".equals(VO.getRealname())) && unReadMessageVO != null){
			VO.setRealname(unReadMessageVO.getName() == null?"":unReadMessageVO.getName());
		}
		// Lower-case realname labels the incoming sender, while the field realName labels the
		// logged-in user; both may gain role suffixes below.
		String realname = VO.getRealname() == null?"":VO.getRealname();
		// Group type "7": each side is tagged exactly once, depending on whether its id occurs in
		// fw_user_ids. For example, with fw_user_ids "u1,u2", user u1 shows as "Name(税务)" and
		// sender u9 as "Name(纳税人)".
		if(unReadMessageVO != null && unReadMessageVO.getGroup_type() != null 
				&& unReadMessageVO.getGroup_type().equals("7") && fw_user_ids != null){
			realName = loginInfo.getRealname() == null?"":loginInfo.getRealname();
			if(fw_user_ids.indexOf(loginInfo.getUser_id()) > -1){
				realName = realName + "(税务)";
			}else{
				realName = realName + "(纳税人)";
			}
			if(fw_user_ids.indexOf(VO.getSend_user_id()) > -1){
				realname = realname + "(税务)";
			}else{
				realname = realname + "(纳税人)";
			}
		}
		
		// Group type "1": the suffixes come from three static id lists on GroupTalkActivity, each
		// checked on its own. An id found in two lists gets two suffixes, and an id found in none
		// gets no suffix.
		if(unReadMessageVO != null && unReadMessageVO.getGroup_type() != null 
				&& unReadMessageVO.getGroup_type().equals("1")){
			realName = loginInfo.getRealname() == null?"":loginInfo.getRealname();
			if(GroupTalkActivity.group_wn_user_ids.indexOf(loginInfo.getUser_id()) > -1){
				realName = realName + "(税务)";
			}
			if(GroupTalkActivity.group_ww_user_ids.indexOf(loginInfo.getUser_id()) > -1){
				realName = realName + "(纳税人)";
			}
			if(GroupTalkActivity.group_pt_user_ids.indexOf(loginInfo.getUser_id()) > -1){
				realName = realName + "(平台)";
			}
			if(GroupTalkActivity.group_wn_user_ids.indexOf(VO.getSend_user_id()) > -1){
				realname = realname + "(税务)";
			}
			if(GroupTalkActivity.group_ww_user_ids.indexOf(VO.getSend_user_id()) > -1){
				realname = realname + "(纳税人)";
			}
			if(GroupTalkActivity.group_pt_user_ids.indexOf(VO.getSend_user_id()) > -1){
				realname = realname + "(平台)";
			}
		}
		
		//如果是自己
		if(loginUser.equals(VO.getSend_user_id())){
			// Outgoing row: the incoming container is hidden so a recycled incoming row does not
			// show both halves.
			viewHolder.sendCon.setVisibility(View.VISIBLE);
			viewHolder.receiveCon.setVisibility(View.GONE);
			viewHolder.sendName.setText(realName);
			viewHolder.sendTime.setText(BratevexUtils.replaceDateShort(VO.getAdd_time()));
			phizUtil.showFace(VO.getContent(), true, viewHolder.contentTextVeiw);
			
			// The default avatar is set first, so a recycled row shows it instead of another
			// user's face until the loader delivers the photo.
			viewHolder.sendFace.setImageDrawable(cxt.getResources().getDrawable(R.drawable.person_mr));
			BNLog.e("头像地址", loginInfo.getPhoto());
			imageLoaderSD.loadImage(loginInfo.getPhoto(), viewHolder.sendFace, false, true);
			if(VO.getFile_name() != null && !"".equals(VO.getFile_name())){ //有附件
				String url = VO.getUrl();
				// A relative attachment path is made absolute by dropping one leading slash and
				// prepending the IM file prefix; for example, "/upload/a.png" becomes the prefix
				// followed by "upload/a.png". The result is stored back on the VO, so the next
				// render sees the http form and leaves it unchanged.
				if (!(url.startsWith("http://") || url.startsWith("www.") || url.startsWith("ftp://"))) {
					if (url.charAt(0) == '/') {
						url = url.substring(1);
					}
					url = IMConstant.IM_FILE_HTTP_PATH_PREFIX + url;
					VO.setUrl(url);
				}
				viewHolder.contentTextVeiw.setVisibility(View.GONE);
				if(isPic(VO.getFile_type())){ //是图片
					viewHolder.sendPicShow.setVisibility(View.VISIBLE);
					viewHolder.sendFileShow.setVisibility(View.GONE);
					imageLoaderSD.loadImage(url, viewHolder.sendPic,true,true);
					// The URL is also stored as the view tag, because PicOnClickListen reads the
					// tag to know which image to open.
					viewHolder.sendPic.setTag(url);
					viewHolder.sendPic.setOnClickListener(new PicOnClickListen());
				}else{ //是其他类型的文件
					viewHolder.sendPicShow.setVisibility(View.GONE);
					viewHolder.sendFileShow.setVisibility(View.VISIBLE);
					replaceTypeToPic(VO.getFile_type(),viewHolder.sendFileIcon);
					viewHolder.sendFileName.setText(VO.getFile_name() == null?"":VO.getFile_name());
					String sendFileSize = VO.getFile_size() == null?"":VO.getFile_size();
					if(!"".equals(sendFileSize)){
						// The KB suffix is added only when a size is present: "12" becomes "12KB",
						// and a missing size stays blank.
						sendFileSize = sendFileSize + "KB";
					}
					viewHolder.sendFileSize.setText(sendFileSize);
					String isSend = "已发送";
					// Any state other than "1", null included, is labelled as a failed send.
					if(!"1".equals(VO.getIsSend())){
						isSend = "发送失败";
					}
					viewHolder.sendFileState.setText(isSend); //是否发送成功
				}
				//加载中
				viewHolder.sendLoadTextView.setVisibility(View.VISIBLE); //加载部分
				// The loading text view is shown on every outgoing attachment row and handed to
				// textViewLoading under the message id.
				textViewLoading.DisplayTextView(VO.getId(), viewHolder.sendLoadTextView);
			}else{
				viewHolder.contentTextVeiw.setVisibility(View.VISIBLE);
				viewHolder.sendPicShow.setVisibility(View.GONE);
				viewHolder.sendFileShow.setVisibility(View.GONE);
			}
			
			// The flag appears for any state other than "1" and is the entry point for resending,
			// through the listener attached below.
			if("1".equals(VO.getIsSend())){
				viewHolder.sendFlag.setVisibility(View.GONE);
			}else{
				viewHolder.sendFlag.setVisibility(View.VISIBLE);
			}
		}else{
			viewHolder.sendCon.setVisibility(View.GONE);
			viewHolder.receiveCon.setVisibility(View.VISIBLE);
			viewHolder.reciveName.setText(realname);
			viewHolder.receiveTime.setText(BratevexUtils.replaceDateShort(VO.getAdd_time()));
			phizUtil.showFace(VO.getContent(), true, viewHolder.recevieTextView);
			// Messages whose sender id is "SYSTEM" get a fixed avatar and no remote photo lookup.
			if("SYSTEM".equals(VO.getSend_user_id())){ //如果发送人是系统
				viewHolder.receiveFace.setImageDrawable(cxt.getResources().getDrawable(R.drawable.admin_tx));
			}else{
				viewHolder.receiveFace.setImageDrawable(cxt.getResources().getDrawable(R.drawable.person_mr));
				String picUrl = VO.getPic();
				BNLog.e("picUrl", picUrl);
				if(picUrl != null && !"".equals(picUrl)){
					// The sender's photo URL goes through the same relative-to-absolute rewrite as
					// attachments, and the result is stored back on the VO.
					if (!(picUrl.startsWith("http://") || picUrl.startsWith("www.") || picUrl.startsWith("ftp://"))) {
						if (picUrl.charAt(0) == '/') {
							picUrl = picUrl.substring(1);
						}
						picUrl = IMConstant.IM_FILE_HTTP_PATH_PREFIX + picUrl;
					}
					imageLoaderSD.loadImage(picUrl, viewHolder.receiveFace, false, true);
					VO.setPic(picUrl);
				}
			}
			if(VO.getFile_name() != null && !"".equals(VO.getFile_name())){ //有附件
				String url = VO.getUrl();
				if (!(url.startsWith("http://") || url.startsWith("www.") || url.startsWith("ftp://"))) {
					if (url.charAt(0) == '/') {
						url = url.substring(1);
					}
					url = IMConstant.IM_FILE_HTTP_PATH_PREFIX + url;
					VO.setUrl(url);
				}
				viewHolder.recevieTextView.setVisibility(View.GONE);
				if(isPic(VO.getFile_type())){
					viewHolder.receiveFileShow.setVisibility(View.GONE);
					viewHolder.receivePicShow.setVisibility(View.VISIBLE);
					viewHolder.receivePic.setVisibility(View.VISIBLE);
					imageLoaderSD.loadImage(url, viewHolder.receivePic,false,true);
					viewHolder.receivePic.setTag(url);
					
					viewHolder.receivePic.setOnClickListener(new PicOnClickListen());
				}else{
					viewHolder.receiveFileShow.setVisibility(View.VISIBLE);
					viewHolder.receivePicShow.setVisibility(View.GONE);
					// The receive side trims the type before the icon lookup, so " doc " still
					// maps to the doc icon.
					replaceTypeToPic(VO.getFile_type() == null?null:VO.getFile_type().trim(),viewHolder.receiveFileIcon);
					viewHolder.receiveFileName.setText(VO.getFile_name() == null?"":VO.getFile_name());
					String receiveFileSize = VO.getFile_size() == null?"":VO.getFile_size();
					if(!"".equals(receiveFileSize)){
						receiveFileSize = receiveFileSize + "KB";
					}
					viewHolder.receiveFileSize.setText(receiveFileSize);
					// Receive state mapping: "-1" is shown as failed and "1" as received. Anything
					// else, null included, is normalised to "0" on the VO and shown as not yet
					// received.
					String isUpload = "点击接收";
					if("-1".equals(VO.getIsUpload())){ //接收失败
						isUpload = "接收失败";
					}else if("1".equals(VO.getIsUpload())){ //接受成功
						isUpload = "接收成功";
					}else{ //未接收
						isUpload = "点击接收";
						VO.setIsUpload("0");
					}
					viewHolder.receiveFileState.setText(isUpload);
					// Only state "0" is tappable. The holder goes into the state view's tag
					// because FileDownload reads it back from the clicked view. Otherwise the
					// listener is cleared, so a recycled row that used to be tappable stops
					// starting downloads.
					if("0".equals(VO.getIsUpload())){
						viewHolder.receiveFileState.setTag(viewHolder);
						viewHolder.receiveFileState.setOnClickListener(new FileDownload(VO));
					}else{
						viewHolder.receiveFileState.setOnClickListener(null);
					}
					//加载中
					viewHolder.receiverLoadTextView.setVisibility(View.VISIBLE); //加载部分
					textViewLoading.DisplayTextView(VO.getId(), viewHolder.receiverLoadTextView);
				}
			}else{
				viewHolder.receiveFileShow.setVisibility(View.GONE);
				viewHolder.receivePicShow.setVisibility(View.GONE);
				viewHolder.recevieTextView.setVisibility(View.VISIBLE);
			}
		}
		
		//头像长按事件
		viewHolder.receiveFace.setOnTouchListener(new TouchSTH(VO));
		// The resend listener reads the message from the flag's tag at click time, not from the
		// loop variable.
		viewHolder.sendFlag.setTag(VO);
		viewHolder.sendFlag.setOnClickListener(new View.OnClickListener() {
			private IMMessageVo temp;
			@Override
			public void onClick(View view) {
				// temp is set when the flag is clicked and read by the confirm button. That button
				// posts temp to the activity handler with what = sendMsgAgain, and sends nothing
				// when RefrushHandler is null.
				temp = (IMMessageVo)view.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
				builder.setTitle("重新发送").setMessage("消息发送失败，重新发送该条消息？").setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                    @Override
					public void onClick(DialogInterface dialog, int id) {  
                    	if (GroupTalkActivity.RefrushHandler != null) {
							Message msgObj = new Message();
							msgObj.what = GroupTalkActivity.sendMsgAgain;
							msgObj.obj = temp;
							GroupTalkActivity.RefrushHandler.sendMessage(msgObj);
						}
                    }  
                })  
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                    @Override
					public void onClick(DialogInterface dialog, int id) {  
                        dialog.cancel();  
                    }  
                });  
				builder.create();
				builder.show();
			}
			
		});
		// The text and its surrounding bubble both answer long presses, and each passes the bubble
		// container as the show view, so the same request results whichever one was pressed.
		viewHolder.recevieTextView.setOnLongClickListener(new copyClick(viewHolder.receiverMain,VO));
		viewHolder.contentTextVeiw.setOnLongClickListener(new copyClick(viewHolder.sendMain,VO));
		viewHolder.receiverMain.setOnLongClickListener(new copyClick(viewHolder.receiverMain,VO));
		viewHolder.sendMain.setOnLongClickListener(new copyClick(viewHolder.sendMain,VO));
		return convertView;
	}
	
	/**
	 * A long press toggles the copy popup: if it is already showing it is dismissed. Otherwise the
	 * container and message are packed into a PopParam and posted to the activity handler with
	 * what = COPY_FLAG. Returning false leaves the long click unconsumed.
	 */
	class copyClick implements View.OnLongClickListener{
		private LinearLayout contentTextVeiw;
		private IMMessageVo VO;
		
		public copyClick(LinearLayout contentTextVeiw,IMMessageVo VO){
			this.contentTextVeiw = contentTextVeiw;
			this.VO = VO;
		}
		
		@Override
		public boolean onLongClick(View view) {
			
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				GroupTalkActivity.PopParam popParam = new GroupTalkActivity.PopParam();
				popParam.setShowTextView(contentTextVeiw);
				popParam.setVO(VO);
				Message msg = new Message();
				msg.what = GroupTalkActivity.COPY_FLAG;
				msg.obj = popParam;
				GroupTalkActivity.RefrushHandler.sendMessage(msg);
			}
			return false;
		}
	}
	
	/**
	 * Starts downloading a received attachment and updates its row from the result. The clicked
	 * view's tag must hold the ViewHolder set in getView, because the handler writes the state
	 * label through it.
	 */
	class FileDownload implements View.OnClickListener{
		private IMMessageVo VO;
		
		public FileDownload(IMMessageVo VO){
			this.VO = VO;
		}
		
		@Override
		public void onClick(View view) {
			
			final ViewHolder viewHolder = (ViewHolder) view.getTag(); 
	    	
			  // The handler is created inside onClick on the UI thread, so it binds to that
			  // thread's looper and handleMessage may touch views. Code 2 stores "-1" and shows
			  // failure, code 3 stores "1" and shows success, code 0 only restores the tap label,
			  // and other codes are ignored.
			  Handler handler_download = new Handler() {    
				  @Override
				public void handleMessage(Message msg) {
					  super.handleMessage(msg);
					int flag = msg.what;
					if (msg.what == 2) {
						// The stored message is updated as well as the in-memory VO, so both carry
						// the same receive state.
						messageDao.updMsg(VO.getId(), null, null, "-1");
						VO.setIsUpload("-1");
						viewHolder.receiveFileState.setText("接收失败");
					}
					if (msg.what == 3) {
						messageDao.updMsg(VO.getId(), null, null, "1");
						VO.setIsUpload("1");
						viewHolder.receiveFileState.setText("接收成功");
					}
					if(msg.what == 0){
						viewHolder.receiveFileState.setText("点击接收");
					}
				}
			};
			
			groupTalkFileDownLoadUtils.downloadFile(VO, handler_download);
		}
		
	}
	
	/**
	 * Child views of one inflated row, found once and kept in the row's tag. The send half and the
	 * receive half live in the same layout, and getView shows one and hides the other.
	 */
	static class ViewHolder {  
         TextView contentTextVeiw;
         LinearLayout sendCon;
         LinearLayout receiveCon;
         LinearLayout sendMain;
         LinearLayout receiverMain;
         TextView recevieTextView;
         TextView sendName;
	     TextView sendTime;
	     TextView reciveName;
	     ImageView sendFlag;
	         
	     ImageView sendFace;
	     ImageView receiveFace;
	     
	     TextView receiveTime;
	     ImageView receivePic;
         
	     ImageView sendPic;
	     FrameLayout sendPicShow;
	     LinearLayout sendFileShow;
	     ImageView sendFileIcon;
	     TextView sendFileName;
	     TextView sendFileType;
	     TextView sendFileSize;
	     TextView sendFileState;
	     TextView sendLoadTextView;
	     
	     FrameLayout receivePicShow;
	     LinearLayout receiveFileShow;
	     ImageView receiveFileIcon;
	     TextView receiveFileName;
	     TextView receiveFileType;
	     TextView receiveFileSize;
	     TextView receiveFileState;
	     TextView receiverLoadTextView;
     }
	
	/**
	 * Opens PicShowActivity with the clicked view's tag as the "urls" extra. getView sets that tag
	 * to the already absolute attachment URL before attaching this listener.
	 */
	class PicOnClickListen implements View.OnClickListener{
		 @Override
		 public void onClick(View view) {
		  String path = (String) view.getTag();
		  Intent intent = new Intent(cxt, PicShowActivity.class);
		  intent.putExtra("urls", path);
		  cxt.startActivity(intent);
		 }
	}
	
	/**
	 * The constant names are lowercase extensions, compared ignoring case by isPic and
	 * replaceTypeToPic.
	 */
	enum FileType{
		jpg,gif,jpeg,png,bmp,doc,docx,xls,xlsx,ppt,pptx,rar,zip,apk;
	}
	
	 /**
	  * Tells a tap from a long press on the incoming avatar by timing the touch. ACTION_DOWN
	  * returns true so the view keeps receiving the gesture and the matching ACTION_UP arrives;
	  * the press duration then picks the action.
	  */
	 class TouchSTH implements View.OnTouchListener {
		 
		 private IMMessageVo vocache;
		 
		 /**
		  * Press timestamps in milliseconds, kept per instance; each bound row gets its own
		  * instance, so timings from different avatars do not mix.
		  */
		 private long DOWNT = 0 ;
		 
		 private long UPT = 0 ;
		 
		 public TouchSTH(IMMessageVo VO){
			 vocache = VO;
		 }

		 @Override
         public boolean onTouch(View v, MotionEvent event) {
             switch (event.getAction()) {
             case MotionEvent.ACTION_DOWN: { 
                 DOWNT = System.currentTimeMillis() ; 
                 return true;
             }
             case MotionEvent.ACTION_UP: {  
                 UPT = System.currentTimeMillis() ; 
                 //当按下时间到抬起时间 , 小于500ms则是点击事件 
                 if (Math.abs(UPT-DOWNT) <= 500) {  
                     // Up to 500 ms counts as a tap; for example, a press down at 1000 and up at
                     // 1300 lasts 300. Avatar actions apply only when the conversation type is
                     // known.
                     if (unReadMessageVO != null && unReadMessageVO.getGroup_type() != null) {
                    	 // Type "7": a tap opens UserInfoActivity for the sender with IS_NSR set
                    	 // to true. This happens only when the logged-in user's id is in
                    	 // fw_user_ids and the sender's id is not.
                    	 if("7".equals(unReadMessageVO.getGroup_type()) 
                    			 && fw_user_ids != null && fw_user_ids.indexOf(loginInfo.getUser_id()) > -1
                    			 && fw_user_ids.indexOf(vocache.getSend_user_id()) <= -1){
                    		Intent intent = new Intent();
                    		intent.setClass(cxt, UserInfoActivity.class);
 							intent.putExtra("USER_ID",vocache.getSend_user_id());
 							intent.putExtra("USER_REALNAM",vocache.getRealname());
 							intent.putExtra("IS_NSR",true);
 							// The context must be a GroupTalkActivity here, or the cast throws
 							// ClassCastException.
 							GroupTalkActivity t = (GroupTalkActivity)cxt;
 							t.startActivity(intent);
                    	 }
                    	 //群组跳到单聊（群组成员头像的单独控制）
                    	 if("1".equals(unReadMessageVO.getGroup_type())){
                    		// Type "1": a tap reopens GroupTalkActivity as a one-to-one chat with
                    		// the sender, passing group type "3". CLEAR_TOP with SINGLE_TOP brings
                    		// back an existing instance and clears the activities above it instead
                    		// of stacking a new one.
                    		Intent intent = new Intent();
                    		intent.setClass(((GroupTalkActivity)cxt), GroupTalkActivity.class);
                    		intent.putExtra("GROUP_NAME",vocache.getRealname()); //聊天对象姓名
                    		intent.putExtra("GROUP_ID", vocache.getSend_user_id()); //消息发送人的ID
                    		intent.putExtra("GROUP_TYPE", "3");//单聊
 							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
 									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
 							((GroupTalkActivity)cxt).startActivity(intent);
                    	 }
                     }
                 }
                 // 501 ms or more counts as a long press; for example, down at 1000 and up at 1700
                 // lasts 700. The two ranges do not overlap, so one gesture triggers at most one
                 // of the two action groups.
                 if(Math.abs(UPT-DOWNT) >= 501){
                     if(unReadMessageVO != null && unReadMessageVO.getGroup_type() != null) { //群聊加入@符号
                    	 if("7".equals(unReadMessageVO.getGroup_type()) 
                    			 && fw_user_ids != null && fw_user_ids.indexOf(loginInfo.getUser_id()) > -1
                    			 && fw_user_ids.indexOf(vocache.getSend_user_id()) <= -1){
                    		 // A long press posts a User carrying the sender's id and name to the
                    		 // activity with what = AT_FLAG, to add an @ mention. For type "7"
                    		 // this needs the same id conditions as the tap; for type "1" it needs
                    		 // none.
                    		 User u = new User();
                    		 u.setUser_id(vocache.getSend_user_id());
                    		 u.setRealname(vocache.getRealname());
                    		 Message msg = new Message();
                    		 msg.what = GroupTalkActivity.AT_FLAG;
                    		 msg.obj = u;
                    		 GroupTalkActivity.RefrushHandler.sendMessage(msg);
                    	 }
                    	 if("1".equals(unReadMessageVO.getGroup_type())) {
                    		 User u = new User();
                    		 u.setUser_id(vocache.getSend_user_id());
                    		 u.setRealname(vocache.getRealname());
                    		 Message msg = new Message();
                    		 msg.what = GroupTalkActivity.AT_FLAG;
                    		 msg.obj = u;
                    		 GroupTalkActivity.RefrushHandler.sendMessage(msg);
                    	 }
                     }
                 }
             }
             }
             // Only ACTION_DOWN is consumed; ACTION_UP and all other events return false.
             return false;
         }  
    }  
}
