/*
 * Shows a focusable popup anchored to a given view, holding a search box, a result list and a
 * close button, and runs organization searches on a background thread. A tap on the search button
 * starts a thread that posts the trimmed name as a form field, parses the XML reply into
 * organizations and hands them to the list adapter. Every dialog and list update is posted back
 * through mHandler. The shared msg field carries error text from the worker to the finally block
 * that reports it.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.OrgSearchFloatAdapter;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.org.Oragnization;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 机构搜索帮助类，显示悬浮窗口
 */
public class OrgSearchPopWindow implements View.OnClickListener{

	/**
	 * Must be an Activity, since createPopWindow casts it to reach the layout inflater.
	 */
	private Context context;
	
	private View show_view;
	
	private int width;
	private int height;
	
	/**
	 * Builds and shows the popup at once, so the anchor view must already be laid out when the
	 * object is created.
	 */
	public OrgSearchPopWindow(Context context,int width,int height,View show_view){
		this.context=context;
		this.width=width;
		this.height=height;
		this.show_view=show_view;
		this.createPopWindow();
	}
	
	private View floatView;
	private EditText search;
	private LinearLayout search_btn;//搜索按钮
	
	private ListView listView;
	
	private ImageView btn;
	
	private PopupWindow popupWindow;
	
	private BNWaitDialog waitDialog;
	
	private BNDialog dialog;
	
	private LinkedList<Oragnization> list;

	/**
	 * Created together with the object, so it posts to the looper of the constructing thread; the
	 * worker relies on it to touch dialogs and the list there.
	 */
	private Handler mHandler =new Handler();

	/**
	 * Error text for the current search. An empty or null value means no error dialog is shown.
	 */
	private String msg ="";
	
	
	/**
	 * 创建带列表的悬浮窗
	 */
	@SuppressWarnings("deprecation")
	public void createPopWindow(){
		floatView = ((Activity)context).getLayoutInflater().inflate(R.layout.org_searchfloat, null);
		floatView.measure(width, height);
		
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(width, height);
		floatView.setLayoutParams(params);
		//输入框
		search =(EditText) floatView.findViewById(R.id.org_searchfloat_text);
		
		//搜索按钮
		search_btn = (LinearLayout) floatView.findViewById(R.id.org_searchfloat_search_btn);
		search_btn.setOnClickListener(this);
		
		listView =(ListView) floatView.findViewById(R.id.org_searchfloat_list);
		
		//悬浮窗关闭按钮
		btn = (ImageView) floatView.findViewById(R.id.org_searchfloat_btn);
		btn.setOnClickListener(this);
		
		//等待弹框
		waitDialog =new BNWaitDialog();
		//提示弹框
		dialog =new BNDialog(context);
		
		//最后显示列表的链表
		list=new LinkedList<Oragnization>();
		
		// The final true makes the window focusable so the EditText can take keyboard input.
		popupWindow =new PopupWindow(floatView, width, height, true);
		if (popupWindow !=null) {
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			//设置背景，点击外部区域时才能关闭悬浮窗
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The negative y offset pulls the window up over the anchor by half its height; with a
			// height of 400 it starts 200 pixels above the anchor's bottom edge.
			popupWindow.showAsDropDown(show_view, 0, -(height/2));
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.org_searchfloat_search_btn) {
			String search_str=search.getText().toString().trim();
			// Blank or whitespace-only input is ignored, so no request is sent and no wait dialog
			// appears.
			if (search_str !=null && !"".equals(search_str)) {
				new Thread(new searchOrg(search_str)).start();
			}
		}
		
		if (v.getId()==R.id.org_searchfloat_btn) {
			//关闭悬浮框
			if(popupWindow!=null){
				popupWindow.dismiss();
			}
		}
	}
	
	/**
	 * 搜索机构内部类
	 */
	class searchOrg implements Runnable{
		private String text;
		
		public searchOrg(String text){
			this.text=text;
		}

		@Override
		public void run() {
			// Cleared first so that an error left from an earlier search is not shown again.
			msg ="";
			mHandler.post(new Runnable() {
				public void run() {
					waitDialog.show(context, "搜索中...", true, false);
				}
			});
			
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(context);
				StringBuffer sb = new StringBuffer();
				sb.append(APPConstants.SERVER_PROTOCOL);
				sb.append(APPConstants.SERVER_IP);
				sb.append(":");
				sb.append(APPConstants.SERVER_PORT);
				sb.append(APPConstants.SERVER_NAME);
				sb.append(APPUrl.getAllOrg);
				HttpPost request = new HttpPost(sb.toString());
				List<NameValuePair> nvps=new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("wq_organization_name", text));
				
				// Encoding the form as UTF-8 keeps non-ASCII organization names intact in the
				// request body.
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// The reply may come back gzip-compressed, which is why the body is read through
				// UnGzip.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// A status other than 200 or a reply without a code sets the generic busy text; a
				// code other than 0000 shows the server's message, or the busy text if it sent
				// none.
				if (response.getStatusLine().getStatusCode() == 200) {
					String xml = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					 HashMap<String, Object> map=new GetAllOrgFromXML().getAllList(xml);
					 if (map.containsKey("code")) {
						String returnCode =(String) map.get("code");
						if ("0000".equals(returnCode)) {
							if (map.containsKey("allOrg")) {
								 // Replaces the shared list. An empty result leaves the current
								 // adapter and rows untouched and shows no message.
								 list = (LinkedList<Oragnization>) map.get("allOrg");
								 if (list.size()>0) {
									mHandler.post(new Runnable() {
										public void run() {
											listView.setAdapter(new OrgSearchFloatAdapter(context, list));
										}
									});
								 }
							}
						}else {
							if (map.get("message") !=null && !"".equals(map.get("message"))) {
								msg = (String) map.get("message");
							}else {
								msg ="服务器繁忙，请稍后重试";
							}
						}
					}else {
						msg ="服务器繁忙，请稍后重试";
					}
				}else {
					msg ="服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {
				msg ="服务器繁忙，请稍后重试";
				e.printStackTrace();
				return;
			}  catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
				return;
			} catch (SocketTimeoutException e) {
				msg ="服务器连接超时";
				e.printStackTrace();
				return;
			} catch (BusinessRuntimeException e) {
				// If the exception has no message, msg becomes null and no error dialog appears.
				msg = e.getMessage();
				e.printStackTrace();
				return;
			} catch(Exception e){
				msg ="服务器繁忙，请稍后重试";
				e.printStackTrace();
				return;
			}finally{
				// Closing is posted before the error dialog, so the handler's thread runs them in
				// that order.
				mHandler.post(new Runnable() {//关闭加载弹框
					public void run() {
						waitDialog.closeDialog();
					}
				});
				
				if (msg !=null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {//显示错误信息
							dialog.show(msg, new View.OnClickListener(){
	                            @Override
	                            public void onClick(View arg0) {
	                            	dialog.close();
	                            }
	                        });
						}
					});
				}
			}			
		}
		
	}
	
}
