/*
 * Binds a LinkedList of DynamicVO posts to list rows, each showing the author's avatar, name and
 * time, emoticon-parsed text, an optional picture grid, and an optional forwarded post with its
 * own text and pictures. getView fills a recycled row through ViewHolder and attaches listeners.
 * Tapping the row opens ShowDynamicInfoActivity with the post's fields, and tapping a picture
 * opens PicShowActivity with the comma-separated URL string. The delete icon appears only on the
 * logged-in user's own posts and asks for confirmation. A confirmed delete removes the post from
 * the shared list and the local DynamicDAO on the UI thread, then sends the id to the server on a
 * new thread.
 */
package com.bratevex.xmds.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.PicShowActivity;
import com.bratevex.xmds.android.activity.ShowDynamicInfoActivity;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.ListCanNestGridview;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.command.PhizLocalContent;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.dynamic.DynamicDAO;
import com.bratevex.xmds.android.vo.dynamic.DynamicVO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class DynamicAdapter extends BaseAdapter {

	private Context cxt;
	/**
	 * Held by reference, so deletes made here shrink the caller's list as well.
	 */
	private LinkedList<DynamicVO> list;
	private ImageLoaderSD imageLoader;
	private PhizAnalysisUtil phizUtil;
	private PhizLocalContent phizContent;
	/**
	 * Fetched once at construction; its user id decides which rows get a delete button.
	 */
	private LoginUserInfo loginUser;
	private DynamicDAO dao;
	public DynamicAdapter(Context cxt,LinkedList<DynamicVO> list){
		this.cxt=cxt;
		this.list=list;
		imageLoader=new ImageLoaderSD(cxt);
		phizUtil=new PhizAnalysisUtil(cxt);
		phizContent=new PhizLocalContent();
		loginUser=LoginUserInfo.getIntance();
		dao=new DynamicDAO(cxt);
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
		// The id is the row position, so it shifts when an earlier post is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A fresh row is inflated and its child views looked up once; the holder is stored as the
		// view's tag so recycled rows skip the lookups.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(cxt).inflate(R.layout.dynamic_item, null);
			viewHolder.contentTextView=(TextView)convertView.findViewById(R.id.dynamic_show_content);
			viewHolder.faceImageView=(ImageView)convertView.findViewById(R.id.dynamic_face);
			viewHolder.nameTextView=(TextView)convertView.findViewById(R.id.dynamic_name);
			viewHolder.timeTextView=(TextView)convertView.findViewById(R.id.dynamic_time);
			viewHolder.linearLayout=(LinearLayout)convertView.findViewById(R.id.dynamic_item_con);
			viewHolder.gridview=(ListCanNestGridview)convertView.findViewById(R.id.dynamic_show_all_pics);	
			viewHolder.deleteBtn=(ImageView)convertView.findViewById(R.id.dynamic_item_delete_btn);
			viewHolder.transMsgCon=(LinearLayout)convertView.findViewById(R.id.dynamic_item_trans_dynamic);
			viewHolder.trandMsgTextView=(TextView)convertView.findViewById(R.id.trans_dynamic_name_content);
			viewHolder.transGridView=(ListCanNestGridview)convertView.findViewById(R.id.trans_dynamic_show_pic);
			convertView.setTag(viewHolder);  
        }else{
        	viewHolder = (ViewHolder)convertView.getTag(); 
        }
		
		DynamicVO VO=list.get(position);
		phizUtil.showFace(VO.getContent(),true,viewHolder.contentTextView);
		viewHolder.nameTextView.setText(String.valueOf(VO.getRealName()));
		viewHolder.timeTextView.setText(String.valueOf(VO.getAddtime()));
		// The default avatar is set first so a recycled row does not keep the previous post's
		// photo while the new one loads.
		viewHolder.faceImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.person_mr));
		imageLoader.loadImage(VO.getPhoto(), viewHolder.faceImageView, false, true);
		String urls=VO.getPic_url();
		// With no picture URLs the grid is hidden; otherwise it is shown again, because a recycled
		// row may have hidden it.
		if(urls==null||"".equals(urls)){
			viewHolder.gridview.setVisibility(View.GONE);
		}else{
			String []allUrl=urls.split(",");
			if(allUrl!=null&&allUrl.length>0){
				LinkedList<String> urlList=new LinkedList<String>();
				urlList.clear();
				// Each bind gets a new grid adapter over a fresh list, which is then filled and
				// refreshed; for example "a.jpg,b.jpg" yields two cells.
				viewHolder.gridview.setAdapter(new DynamicShowPicGridviewAdapter(cxt, urlList));			
				for(int i=0;i<allUrl.length;i++){
					urlList.add(allUrl[i]);		
				}
				DynamicShowPicGridviewAdapter adapter = (DynamicShowPicGridviewAdapter)viewHolder.gridview.getAdapter();
				adapter.notifyDataSetChanged();
				viewHolder.gridview.setVisibility(View.VISIBLE);
				// The raw comma-joined string is kept as the grid's tag; GridViewOnClickListen
				// reads it back and forwards all URLs, not just the tapped one.
				viewHolder.gridview.setTag(urls);
				viewHolder.gridview.setOnItemClickListener(new GridViewOnClickListen());
			}
		}
		BNLog.e("----------", loginUser.getUser_id()+"==usr=="+list.get(position).getUser_id());
		// Only the post's author sees the delete icon; the VO is stored on the icon's tag so the
		// listener reads the post from the clicked view.
		if(loginUser.getUser_id().equals(VO.getUser_id())){
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
			viewHolder.deleteBtn.setTag(VO);
			viewHolder.deleteBtn.setOnClickListener(new DeleteClickListen());
		}else{
			viewHolder.deleteBtn.setVisibility(View.GONE);
		}
		if(VO.isIS_TRANS_MSG()){//转发消息
			viewHolder.transMsgCon.setVisibility(View.VISIBLE);	
			// The forwarded post is shown as "@user:content" with emoticons parsed, the same
			// string sent as TRANS_MSG_CONTENT on row tap.
			phizUtil.showFace("@"+VO.getTRANS_USER()+":"+VO.getTRANS_CONTENT(),true,viewHolder.trandMsgTextView);
			if(VO.getTRANS_PIC_URL()==null||"".equals(VO.getTRANS_PIC_URL())){
				viewHolder.transGridView.setVisibility(View.GONE);
			}else{
				viewHolder.transGridView.setVisibility(View.VISIBLE);
				// Same grid setup as the main pictures, using the forwarded post's URLs and tag.
				String []transPicUrls=VO.getTRANS_PIC_URL().split(",");
				if(transPicUrls!=null&&transPicUrls.length>0){
					LinkedList<String> transList=new LinkedList<String>();
					transList.clear();
					viewHolder.transGridView.setAdapter(new DynamicShowPicGridviewAdapter(cxt, transList));			
					for(int i=0;i<transPicUrls.length;i++){
						transList.add(transPicUrls[i]);		
					}
					DynamicShowPicGridviewAdapter adapter = (DynamicShowPicGridviewAdapter)viewHolder.transGridView.getAdapter();
					adapter.notifyDataSetChanged();
					viewHolder.transGridView.setVisibility(View.VISIBLE);
					viewHolder.transGridView.setTag(VO.getTRANS_PIC_URL());
					viewHolder.transGridView.setOnItemClickListener(new GridViewOnClickListen());
				}
			}
			
		}else{
			viewHolder.transMsgCon.setVisibility(View.GONE);
		}
		// A new listener bound to this row's VO replaces the one left by the previous item on a
		// recycled row.
		DynamicOnClick dc=new DynamicOnClick(VO);
		dc.setOnClieck(viewHolder.linearLayout);
		
		return convertView;
	}
	/**
	 * Child views of one row, cached in the row view's tag.
	 */
	static class ViewHolder{
		TextView contentTextView;
		ImageView faceImageView;
		TextView nameTextView;
		TextView timeTextView;
		LinearLayout linearLayout;
		ListCanNestGridview gridview;
		ImageView deleteBtn;
		LinearLayout transMsgCon;//转发动态消息
		TextView trandMsgTextView;
		ListCanNestGridview transGridView;
	}
	/**
	 * Wraps one post and installs a click listener that copies its fields into Intent extras for
	 * ShowDynamicInfoActivity.
	 */
	class DynamicOnClick {
		private DynamicVO VO;


		public DynamicOnClick(DynamicVO VO) {
			this.VO = VO;
		}

		public void setOnClieck(View view) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent();
					in.putExtra("ADD_TIME", VO.getAddtime());
					in.putExtra("SEND_NAME", VO.getRealName());
					in.putExtra("CONTENT", VO.getContent());
					in.putExtra("ZAN", VO.getPraise_num());
					in.putExtra("ID", VO.getId());
					in.putExtra("URL", VO.getPic_url());
					in.putExtra("PHOTO", VO.getPhoto());
					in.putExtra("AUTHOR_ID", VO.getUser_id());//发表人ID
					in.putExtra("IS_TRANS_MSG", VO.isIS_TRANS_MSG());//是否转发消息
					in.putExtra("TRANS_MSG_CONTENT", "@"+VO.getTRANS_USER()+":"+VO.getTRANS_CONTENT());//转发消息
					in.putExtra("TRANS_MSG_PIC_URL", VO.getTRANS_PIC_URL());//转发消息图片对应的地址
					// The ZAN extra set above is overwritten here; this count, the forward count
					// (ZHUANFA) and the comment count (PINGLUN) fall back to "0" when null or
					// empty.
					if(VO.getPraise_num() != null && !"".equals(VO.getPraise_num())){
						in.putExtra("ZAN", VO.getPraise_num());
					}else{
						in.putExtra("ZAN", "0");
					}
					if(VO.getTran_num() != null && !"".equals(VO.getTran_num())){
						in.putExtra("ZHUANFA", VO.getTran_num());
					}else{
						in.putExtra("ZHUANFA", "0");
					}
					if(VO.getComment_num() != null && !"".equals(VO.getComment_num())){
						in.putExtra("PINGLUN", VO.getComment_num());
					}else{
						in.putExtra("PINGLUN", "0");
					}
					in.putExtra("NAME", VO.getRealName());
					in.setClass(cxt, ShowDynamicInfoActivity.class);
					cxt.startActivity(in);
				}
			});
		}
	}
	/**
	 * Ignores the tapped position and passes the grid's whole comma-joined URL string as the
	 * "urls" extra.
	 */
	class GridViewOnClickListen implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			BNLog.e("uuuuuuuuuuuu", parent.getTag()+"==========="+view.getTag());
			String urls=(String)parent.getTag();
			Intent intent=new Intent(cxt,PicShowActivity.class);
			intent.putExtra("urls", urls);
			cxt.startActivity(intent);
		}
	}
	/**
	 * One instance per bound row; VO is taken from the clicked view's tag so the dialog's confirm
	 * callback deletes that post.
	 */
	class DeleteClickListen implements View.OnClickListener{
		DynamicVO VO=null;
		@Override
		public void onClick(View v) {
			VO=(DynamicVO)v.getTag();
			new AlertDialog.Builder(cxt).setTitle("提示").setMessage("是否删除这条动态").setPositiveButton("确定",new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The post leaves the adapter list and the local store, and the list redraws,
					// before the server request starts, so the row disappears even if the request
					// later fails.
					list.remove(VO);
					dao.deleteById(VO.getId());
					DynamicAdapter.this.notifyDataSetChanged();
					new Thread(new DeleteDynamicAction(VO)).start();
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
		
	}
	/**
	 * Runs off the UI thread, posting the post id as form field message_id to the delete endpoint
	 * and asking for a gzip response.
	 */
	class DeleteDynamicAction implements Runnable{
		private DynamicVO VO;
		
		public DeleteDynamicAction(DynamicVO VO){
			this.VO=VO;
		}
		@Override
		public void run() {
			try { 
				String deleteUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+":"+APPConstants.SERVER_PORT+ APPConstants.SERVER_NAME + APPUrl.deleteDynamic;
				HttpClient client = HttpClientUtil.getSafeHttpClient(cxt);  
				HttpPost request = new HttpPost(deleteUrl);   
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("message_id", VO.getId()));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					// A 200 response body is read and unzipped but its content is not used; other
					// statuses and every caught exception only print a stack trace.
					UnGzip.getInpustreamAsString(response.getEntity().getContent());
				}
			} catch (SocketTimeoutException e) {  
				e.printStackTrace(); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (BusinessRuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
