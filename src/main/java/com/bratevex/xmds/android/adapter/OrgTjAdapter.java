/*
 * Shows recommended organizations as rows with a picture, a name and a join button, and sends join
 * requests for them. Whether the button works depends on the local OrgDAO record for the current
 * user and on the organization's open_scope value. Tapping a row checks OrgDAO again, then either
 * shows a notice dialog or opens ShowWeiInfoActivity with the organization's details. Tapping an
 * enabled button starts a worker thread that POSTs org_id and user_id to the server. Every dialog
 * and view change from that thread is posted back through mHandler, and the result text is passed
 * along in the shared msg field.
 */
package com.bratevex.xmds.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.ShowWeiInfoActivity;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.org.OrgDAO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class OrgTjAdapter extends BaseAdapter {
	
	/**
	 * Bound to the looper of the thread that constructs the adapter; sendPost posts all of its UI
	 * work here, so the adapter has to be built on the UI thread.
	 */
	private Handler mHandler=new Handler();
	/**
	 * Outcome text written by sendPost and read by the dialog runnable it posts; each join click
	 * resets it to empty, and an empty value means no dialog is shown.
	 */
	private String msg;
	private Context cxt;
	private List<Oragnization> list;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound during that call.
	 */
	private ViewHolder viewHolder=null;
	private ImageLoaderSD imageLoader;
	private LoginUserInfo loginUserInfo;
	private BNWaitDialog waitDialog;
	private BNDialog bnDialog;
	/**
	 * Local membership store, queried with an organization id plus the user id, and written when a
	 * join completes without approval.
	 */
	private OrgDAO orgDAO;
	
	
	
	public OrgTjAdapter(List<Oragnization> list,Context cxt){
		this.list=list;
		this.cxt=cxt;
		imageLoader=new ImageLoaderSD(cxt);
		loginUserInfo=LoginUserInfo.getIntance();
		waitDialog=new BNWaitDialog();
		bnDialog=new BNDialog(cxt);
		orgDAO=new OrgDAO(cxt);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			convertView=LayoutInflater.from(cxt).inflate(R.layout.org_tj_item, null);
			viewHolder=new ViewHolder();
			viewHolder.PicImageView=(ImageView) convertView.findViewById(R.id.org_tj_item_photo);
			viewHolder.NameTextView=(TextView) convertView.findViewById(R.id.org_tj_item_name);
			viewHolder.Btn=(TextView) convertView.findViewById(R.id.org_tj_item_join);
			// The layout's own button background is kept so that a recycled row which was greyed
			// out can get its original look back in the else branch below.
			viewHolder.BtnBg=viewHolder.Btn.getBackground();
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// A new listener on every bind, so the captured position matches the item now shown in
		// this recycled row.
		convertView.setOnClickListener(new clickOrg(position));
		Oragnization VO=list.get(position);
		// The default picture is set before the asynchronous load, so a recycled row doesn't
		// briefly show the previous organization's image.
		viewHolder.PicImageView.setImageDrawable(cxt.getResources().getDrawable(R.drawable.wei_mr));
		viewHolder.NameTextView.setText(VO.getName());
		imageLoader.loadImage(VO.getPic_url(), viewHolder.PicImageView, false, true);
		// Disabled when OrgDAO already records the user as a member or open_scope is "1"; for
		// example, an organization with open_scope "2" and no local record gets the enabled
		// button.
		if (orgDAO.find(VO.getId(), loginUserInfo.getUser_id())
				|| "1".equals(VO.getOpen_scope())) {
			viewHolder.Btn.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
			// The tag and listener are cleared so a recycled, disabled row can't send a join for
			// the organization it showed before.
			viewHolder.Btn.setTag(null);
			viewHolder.Btn.setOnClickListener(null);
			viewHolder.Btn.setClickable(false);
		}else{
			viewHolder.Btn.setBackgroundDrawable(viewHolder.BtnBg);
			// joinOrg reads the organization from this tag instead of from a position.
			viewHolder.Btn.setTag(VO);
			viewHolder.Btn.setOnClickListener(new joinOrg());			
		}
		return convertView;
	}
	
	static class ViewHolder{
		ImageView PicImageView;
		TextView NameTextView;
		TextView Btn;
		Drawable BtnBg;
	}
	
	//点击查看详情
	class clickOrg implements OnClickListener{
		/**
		 * The position is captured at bind time but only looked up in the list at click time, so
		 * the list must still hold that index then.
		 */
		public final int pos;
		
		public clickOrg(int position) {
			pos=position;
		}
		@Override
		public void onClick(View v) {
			// Membership is checked again at click time, so a join that completed after this row
			// was bound shows the notice instead of the detail screen.
			if (orgDAO.find(list.get(pos).getId(), loginUserInfo.getUser_id())) {
				bnDialog.show("你已经加入了此围，可以尝试在 我的-切换围/平台 中进行切换围操作，体验更多精彩",new OnClickListener() {
					@Override
					public void onClick(View v) {
						bnDialog.close();
					}
				});
			}else{
				Intent intent=new Intent();
				intent.setClass(cxt, ShowWeiInfoActivity.class);
				intent.putExtra("org_id", list.get(pos).getId());
				// The getJc() value is sent as the name when it is non-null; otherwise the full
				// name is used.
				intent.putExtra("org_name", list.get(pos).getJc()==null?list.get(pos).getName():list.get(pos).getJc());
				intent.putExtra("org_url", list.get(pos).getSite());
				intent.putExtra("open_scope", list.get(pos).getOpen_scope());
				((Activity) cxt).startActivity(intent);
			}
		}
		
	}
	
	//申请加入圈
	class joinOrg implements OnClickListener{
		
		@Override
		public void onClick(View v) {
			// Cleared so an attempt that sets no text shows nothing: for example, code "0000" with
			// an open_scope other than "2" or "3" leaves msg empty.
			msg="";
			Oragnization oragnization=(Oragnization) v.getTag();
			// The network call must not run on the UI thread, so each click starts its own worker
			// thread.
			new Thread(new sendPost(oragnization,v)).start();				
		}
		
	}
	
	
	class sendPost implements Runnable{
		
		private Oragnization oragnization;
		private View view;
		
		public sendPost(Oragnization oragnization,View v) {
			this.oragnization=oragnization;
			this.view=v;
		}
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					waitDialog.show(cxt, true, false);
				}
			});
			
			try {
				// The endpoint is the configured protocol, host, port and app path, followed by
				// the joinOrg path.
				HttpClient httpClient=HttpClientUtil.getSafeHttpClient(cxt);
				String url=APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"
						+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.joinOrg;
				HttpPost request=new HttpPost(url);
				List<NameValuePair> nvps=new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id",oragnization.getId()));
				nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));
				request.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
				// The response may come back compressed, so its body is read through UnGzip below.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response=httpClient.execute(request);
				// A non-200 status throws BusinessRuntimeException, which the catch below turns
				// into the dialog text.
				if (response.getStatusLine().getStatusCode()==200) {
					String rpstr=UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService=new GroupService();
					WSResult result=groupService.rootParser(rpstr);
					String returnCode=result.getCode();
					// "0000" is the success code; only then is the button greyed out, on the UI
					// thread.
					if ("0000".equals(returnCode)) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								view.setBackgroundResource(R.drawable.wq_search_btnbg_txl_gary);
								
							}
						});
						// With open_scope "2" the request waits for approval, so nothing is
						// stored. With "3" the join takes effect at once, and insertOrg makes
						// later OrgDAO.find calls report membership.
						if ("2".equals(oragnization.getOpen_scope())) {
							msg="已成功提交你的申请，请耐心等待围管理员的审核。";
						}else if("3".equals(oragnization.getOpen_scope())){
							orgDAO.insertOrg(oragnization);
							msg="恭喜，你已经成功加入围，你还可以尝试在 我的-切换围/平台 中进行切换围操作，体验更多精彩！";
						}
					}else{
						// A failure code that comes with no message falls back to the generic
						// error text through the BusinessRuntimeException handler.
						if (result.getMessage()==null||"".equals(result.getMessage())) {
							throw new BusinessRuntimeException("服务器穿越了");
						}
						msg=result.getMessage();
					}
				}else{
					throw new BusinessRuntimeException("服务器穿越了");
				}
				}catch(SocketException e){
					msg="服务器繁忙，请稍后重试";
					e.printStackTrace();
				}catch (ClientProtocolException e) {
					msg="版本检查通信协议错误";
					e.printStackTrace();
				}catch (SocketTimeoutException e) {
					msg="服务器连接超时";
					e.printStackTrace();
				}catch(BusinessRuntimeException e){
					msg=e.getMessage();
					e.printStackTrace();
				}catch (Exception e) {
					msg="服务器繁忙，请稍候重试";
					e.printStackTrace();
				}finally{
					// Runs on every outcome, so the wait dialog shown at the start is always
					// closed.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							waitDialog.closeDialog();
						}
					});
					// msg is checked here on the worker thread, but it is read again only when the
					// posted runnable runs on the UI thread.
					if (msg!=null&&!"".equals(msg)) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								bnDialog.show(msg,new OnClickListener() {
									@Override
									public void onClick(View v) {
										bnDialog.close();
									}
								});
							}
						});
					}
				}
			}
		
	}
}
