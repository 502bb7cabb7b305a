/*
 * Lists groups as selectable rows, each with a name and a group photo, for choosing a chat to send
 * content to. Tapping a row starts GroupTalkActivity with the group's id and name and the
 * constructor's content, then finishes the hosting Activity. The group type sent with the chat is
 * "1" unless the adapter was built with type "7". In that case it sends "7", and also sends a
 * link-start flag when the shared login info reports user type "2". Row reuse and photo URL
 * handling follow the same steps as the unread-message adapter.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;

import java.util.LinkedList;

public class ZfSelectGroupListAdapter extends BaseAdapter {

	private LinkedList<Group> list;

	private Context cxt;
	private ImageLoaderSD imageLoader;
	private String content;
	
	private String group_type ;
	private LoginUserInfo loginUserInfo;

	/**
	 * A null or empty group_type becomes "1", so later code never sees an empty type.
	 */
	public ZfSelectGroupListAdapter(LinkedList<Group> list, Context cxt,String content,String group_type) {
		this.list = list;
		this.cxt = cxt;
		this.imageLoader = new ImageLoaderSD(cxt);
		this.content = content;
		this.group_type = group_type;
		if(this.group_type==null || "".equals(this.group_type))
		{
			this.group_type = "1";
		}
		// The shared login info is captured here and read again in onClick if it was null at
		// construction.
		loginUserInfo = LoginUserInfo.getIntance();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(R.layout.zf_select_vlist, null);
			viewHolder = new ViewHolder();
			viewHolder.ICONImageView = (ImageView) convertView.findViewById(R.id.zf_select_item_pic);
			viewHolder.nAMETextView = (TextView) convertView.findViewById(R.id.zf_select_item_name);
			convertView.setBackgroundResource(R.drawable.group_list_selector);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The default group image is set before loading so a reused row does not show the photo of
		// the group it held before.
		Group VO = (Group) list.get(position);
		viewHolder.nAMETextView.setText(VO.getName());
		viewHolder.ICONImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.qun_mr));
		String picUrl = VO.getPhoto();
		// Relative photo paths get the IM file prefix after any leading slash is removed, e.g.
		// "/g/1.png" becomes the prefix plus "g/1.png". The result is stored back with setPhoto,
		// so the next bind finds an absolute URL.
		if (picUrl != null && !"".equals(picUrl)) {
			if(!(picUrl.startsWith("http://")||picUrl.startsWith("www.")||picUrl.startsWith("ftp://")))
			{
				 if(picUrl.charAt(0)=='/'){
					 picUrl = picUrl.substring(1);
				}
				 picUrl = IMConstant.IM_FILE_HTTP_PATH_PREFIX + picUrl;
			}
			imageLoader.loadImage(picUrl, viewHolder.ICONImageView, false, true);
			VO.setPhoto(picUrl);
		}
		convertView.setOnClickListener(new ClickSth(VO));
		return convertView;
	}

	class ClickSth implements View.OnClickListener{
		private Group VO;
		public ClickSth(Group VO){
			this.VO = VO;
		}
		public void onClick(View v) {
			Intent intent1 = new Intent();
			intent1.setClass(cxt, GroupTalkActivity.class);
			intent1.putExtra("GROUP_ID", VO.getId());
			intent1.putExtra("GROUP_NAME", VO.getName());
			// "1" is the default, and the branch below replaces it only when the adapter's type is
			// "7".
			intent1.putExtra("GROUP_TYPE", "1");
			if(group_type!=null && "7".equals(group_type)){
				intent1.putExtra("GROUP_TYPE", group_type);	
				if(loginUserInfo == null)
				{
					loginUserInfo = LoginUserInfo.getIntance();
				}
				// START_LINK_FLAG is sent only for type "7" groups when the user type is exactly
				// "2"; a null user type or null login info leaves it out.
				if (loginUserInfo != null && loginUserInfo.getUser_type()!=null && "2".equals(loginUserInfo.getUser_type())) {
					intent1.putExtra("START_LINK_FLAG", "true");
				}
			}
			intent1.putExtra("CONTENT", content);
			cxt.startActivity(intent1);
			((Activity)cxt).finish();
		}
	}

	static class ViewHolder {
		ImageView ICONImageView;
		TextView nAMETextView;
	}

}
