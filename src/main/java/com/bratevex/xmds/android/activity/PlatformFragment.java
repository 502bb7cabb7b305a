/*
 * Shows a platform web site in a WebView with a scrolling notice banner above it. On view creation
 * the site URL is built for site root 1. loadWeb then takes the platform organization from the
 * local OrgDAO store, or starts loadPlatform on a background thread to fetch and store it. The
 * worker runnables do their HTTP POST work off the handler thread and post every view and dialog
 * change through the shared mHandler. Failures are written into the shared msg field and shown in
 * a BNDialog from their finally blocks. loadNotice shows the banner text, grid clicks point the
 * WebView at another organization's site, and the back key walks the WebView history.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.PlatformOrgAdapter;
import com.bratevex.xmds.android.command.AlwaysMarqueeTextView;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.notice.Noticefxml;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.notice.Notice;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.org.OrgDAO;
import com.bratevex.xmds.android.webview.BNJSImpl;
import com.bratevex.xmds.android.webview.WebViewContance;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * 平台页面
 */
@SuppressLint({ "ValidFragment", "JavascriptInterface" })
public class PlatformFragment extends BackHandledFragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	// Replaced in initView with getActivity(), so the value passed to the constructor only lasts
	// until the view is created.
	private Context context;
	private Activity activity;
	private View view;
	private WebView webView;
	private GridView gridView;
	private TextView title;
	// Bound to the looper of the thread that constructs the fragment; every worker runnable posts
	// its view and dialog work here.
	private Handler mHandler = new Handler();
	private String site_url = "";
	// Written by all three worker runnables; a non-empty value makes getOrgInfo and loadPlatform
	// show it in the error dialog.
	String msg = "";
	private LoginUserInfo loginUserInfo;
	private BNWaitDialog waitDialog;
	private BNWaitDialog waitDialog1;
	private BNWaitDialog waitDialog2;
	// Filled by getOrgInfo and given to the grid adapter; onItemClick indexes it by grid position,
	// so it must be the same list the adapter shows.
	private LinkedList<Oragnization> list;
	private BNDialog dialog;
	private OrgDAO orgDAO;
	private Oragnization oragnization;
	private LinearLayout notice_main;
	private AlwaysMarqueeTextView notice_text;
	private ImageView notice_close;	
	// Keeps the given context and activity; the no-argument constructor below lets the framework
	// recreate the fragment.
	public PlatformFragment(Context context,Activity activity) {
		this.context = context;
		this.activity = activity;
	}
	public PlatformFragment() {
		super();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.platform_dl, container,false);
		loginUserInfo = LoginUserInfo.getIntance();
		// Platform entry URL, for example protocol + server IP + ":" + TOPIC_PORT +
		// TOPIC_SERVER_NAME + siteUrl + "?siteroot=1&sitetype=PT&app=app"; onItemClick swaps root
		// and type for a chosen organization.
		site_url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP+":"+APPConstants.TOPIC_PORT+APPConstants.TOPIC_SERVER_NAME+APPUrl.siteUrl+"?siteroot=1&sitetype=PT&app=app";
		initView();
		return view;
	}
	
	public void initView(){
		// The hosting activity becomes the context for the DAO, the dialogs and the JS bridge.
		context = this.getActivity();
		orgDAO = new OrgDAO(context);
		oragnization = new Oragnization();
		webView = (WebView)view.findViewById(R.id.platform_wn_webView);
		waitDialog = new BNWaitDialog();
    	waitDialog1 = new BNWaitDialog();
    	waitDialog2 = new BNWaitDialog();
    	dialog = new BNDialog(context);
    	title = (TextView) view.findViewById(R.id.platform_dl_title);
    	loadWeb();
    	
    	 notice_main = (LinearLayout) view.findViewById(R.id.notice_pt_main);
         notice_text = (AlwaysMarqueeTextView) view.findViewById(R.id.notice_pt_main_text);   
         notice_close =(ImageView) view.findViewById(R.id.notice_pt_main_close);
         notice_close.setOnClickListener(this);
         notice_main.setFocusable(true);
         notice_text.setFocusable(true);
         //加载通知；
         new Thread(new loadNotice()).start();
	}
	
	public void loadWeb() {
		// The "1" here is the same value loadPlatform writes as user_type before inserting, so a
		// hit is the record a previous fetch stored.
		LinkedList<Oragnization> linkedList = orgDAO.getLocalOrg("1",null);
		if (linkedList != null && linkedList.size() > 0) {
			oragnization = linkedList.get(0);
		} else {
			// On a miss, oragnization is still the empty instance from initView, so the posted
			// runnable sets the title from null fields until loadPlatform posts the fetched name.
			new Thread(new loadPlatform()).start();
		}
		// Posted so the WebView setup runs on the handler thread after onCreateView has returned
		// the view.
		mHandler.post(new Runnable() {
			public void run() {
				if (webView != null) {
					webView.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Whether a link opens outside the WebView is decided by
							// WebViewContance.openOutside from the current site_url and the
							// clicked URL.
							return WebViewContance.openOutside(context, site_url, url);
						}
						public void onPageFinished(WebView view, String url) {
							// Closes the wait dialog shown after loadUrl below; the page finishes
							// loading later, so the show call comes first.
							waitDialog.closeDialog();
						}
					});
				}
				title.setText(oragnization.getJc() == null ? oragnization.getName(): oragnization.getJc());
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.requestFocus();
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				// Makes BNJSImpl reachable from page scripts under the name wqjs; JavaScript is
				// enabled just above for this.
				webView.addJavascriptInterface(new BNJSImpl(context),"wqjs");
				webView.loadUrl(site_url);
				waitDialog.show(context, true, false);
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// The position maps straight into list, the same data the grid adapter was built from.
		Oragnization org = list.get(position);
		if (org != null && org.getId() != null && !"".equals(org.getId())) {
			// Id "1" is the platform root that loadWeb already shows, so clicking it does nothing;
			// empty or null ids are skipped too.
			if (!"1".equals(org.getId())) {
				// For an organization with id 25 this becomes
				// "...?siteroot=25&sitetype=GW&app=app", and the posted runnable loads it.
				site_url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.TOPIC_PORT + APPConstants.TOPIC_SERVER_NAME + APPUrl.siteUrl + "?siteroot=" + org.getId()+ "&sitetype=GW&app=app";
				mHandler.post(new Runnable() {
					public void run() {
						if (webView != null) {
							webView.setWebChromeClient(new WebChromeClient() {
								// Leaves alert handling to the default WebChromeClient behaviour.
								public boolean onJsAlert(WebView view,String url, String message,JsResult result) {
									return super.onJsAlert(view, url, message,result);
								}
							});
							webView.setWebViewClient(new WebViewClient() {
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									return WebViewContance.openOutside(context, site_url, url);
								}
								public void onPageFinished(WebView view,String url) {
									waitDialog.closeDialog();
								}
							});
						}
						webView.getSettings().setBuiltInZoomControls(false);
						webView.getSettings().setJavaScriptEnabled(true);
						webView.requestFocus();
						webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
						webView.addJavascriptInterface(new BNJSImpl(context),"wqjs");
						webView.loadUrl(site_url);
						waitDialog.show(context, true, false);
					}
				});
			}
		}
	}
	/**
	 * 加载网格列表
	 */
	class getOrgInfo implements Runnable {
		/**
		 * Shows waitDialog2, POSTs to getNewOrg, parses the XML with GetAllOrgFromXML and, on code
		 * "0000", posts a PlatformOrgAdapter over the new list to the grid.
		 */
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					waitDialog2.show(context, true, false);
				}
			});
			try {
				HttpClient httpClient =HttpClientUtil.getSafeHttpClient(context);
				String url =APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+ APPConstants.SERVER_NAME +APPUrl.getNewOrg;
				HttpPost request = new HttpPost(url);
				// The response body is read through UnGzip, which is why gzip is requested.
				request.addHeader("Accept-Encoding","gzip, deflate");
				HttpResponse response = httpClient.execute(request);;
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GetAllOrgFromXML getAllOrgFromXML = new GetAllOrgFromXML();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map = getAllOrgFromXML.getAllList(rpstr);
					// "0000" in the parsed map marks success; any other code takes the message
					// branch.
					if ("0000".equals(map.get("code"))) {
						// Replaces the shared list before the adapter is posted, so later grid
						// clicks index the new data.
						list = (LinkedList<Oragnization>) map.get("allOrg");
						mHandler.post(new Runnable() {
							public void run() {
								PlatformOrgAdapter platformOrgAdapter = new PlatformOrgAdapter(context, list);
								gridView.setAdapter(platformOrgAdapter);
							}
						});
					} else {
						// An empty server message becomes the generic failure text; a missing
						// message leaves msg null, so no dialog appears.
						if ("".equals(map.get("message"))) {
							throw new BusinessRuntimeException("加载数据失败");
						}
						msg = (String) map.get("message");
					}
				} else {
					throw new BusinessRuntimeException("加载数据失败");
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍候重试";
				e.printStackTrace();
			} finally {
				// The finally block closes the wait dialog whether the request succeeded or threw.
				mHandler.post(new Runnable() {
					public void run() {
						waitDialog2.closeDialog();
					}
				});
				// The error dialog only appears when some step above, or an earlier worker, left a
				// non-empty msg.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
				}
			}

		}
	}

	@SuppressLint("JavascriptInterface")
	class loadPlatform implements Runnable {
		/**
		 * Fetches the platform organization when none is stored: shows waitDialog1, POSTs the form
		 * field below to getAllOrg and parses the reply like getOrgInfo.
		 */
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					waitDialog1.show(context, true, false);
				}
			});
			try {
				HttpClient httpClient =HttpClientUtil.getSafeHttpClient(context);
				String url =APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+ APPConstants.SERVER_NAME +APPUrl.getAllOrg;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps =new ArrayList<NameValuePair>();
				// Asks the server for organization 1, the same root used in site_url.
				nvps.add(new BasicNameValuePair("wq_organization_id","1"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding","gzip, deflate");
				HttpResponse response = httpClient.execute(request);;
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GetAllOrgFromXML getAllOrgFromXML = new GetAllOrgFromXML();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map = getAllOrgFromXML.getAllList(rpstr);
					if ("0000".equals(map.get("code"))) {
						LinkedList<Oragnization> l = (LinkedList<Oragnization>) map.get("allOrg");
						if (l != null && l.size() > 0) {
							// Only the first returned organization is kept; an empty list leaves
							// the title and store unchanged.
							oragnization = l.get(0);
							// Marked with user_type "1" so that the next loadWeb finds it through
							// getLocalOrg("1", null) and skips this request.
							oragnization.setUser_type("1");
							orgDAO.insertOrg(oragnization);
							mHandler.post(new Runnable() {
								public void run() {
									// Same title rule as loadWeb: the short name jc when present,
									// otherwise the full name.
									title.setText(oragnization.getJc() == null ? oragnization.getName() : oragnization.getJc());
								}
							});
						}
					} else {
						if ("".equals(map.get("message"))) {
							throw new BusinessRuntimeException("加载数据失败");
						}
						msg = (String) map.get("message");
					}
				} else {
					throw new BusinessRuntimeException("加载数据失败");
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍候重试";
				e.printStackTrace();
			} finally {
				mHandler.post(new Runnable() {
					public void run() {
						waitDialog1.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
								public void onClick(View v) {
									dialog.close();
								}
							});
						}
					});
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clears the app-wide IS_NOTICE flag, so later loadNotice runs skip the banner as well as
		// hiding it now.
		if (v.getId()==R.id.notice_pt_main_close) {
			mHandler.post(new Runnable() {
				public void run() {
					APPConstants.IS_NOTICE = false;
					notice_main.setVisibility(View.GONE);
				}
			});
		}
	}
	
	// Fetches current notices for the logged-in user's organization and merges the first one with
	// APPConstants.NOTICE_MSG into the banner text.
	class loadNotice implements Runnable {
    	private Notice notice;
    	public void run() {
    		
    		try {
    			HttpClient httpClient = HttpClientUtil.getSafeHttpClient(context);
    			// Query asks for state 1, type 2 and the user's organization id.
    			String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.getNoticeUrl+"?state=1&type=2&id_type="+loginUserInfo.getOrg_id();
    			HttpPost request = new HttpPost(url);
    			request.addHeader("Accept-Encoding","gzip, deflate");
    			HttpResponse response = httpClient.execute(request);
    			int code=	response.getStatusLine().getStatusCode();
    			if(code==200){
    				String rpstr =UnGzip.getInpustreamAsString(response.getEntity().getContent());
    				Noticefxml noticesXml=new Noticefxml();
    				HashMap<String, Object> map = new HashMap<String, Object>();
    				map = noticesXml.getAllList(rpstr);
    				if("0000".equals(map.get("code"))){
    					List<Notice> list = (LinkedList<Notice>) map.get("notices");
    					if (list != null && !list.isEmpty()) {
    						// Only the first notice is used; with none, notice stays null and only
    						// NOTICE_MSG can be shown.
    						notice = list.get(0);
    					}
    				}
    			}else{
    				throw new BusinessRuntimeException("加载数据失败");
    			}
    		} catch (SocketException e) {
    			msg = "服务器繁忙，请稍后重试";
    			e.printStackTrace();
    		} catch (ClientProtocolException e) {
    			msg = "通信协议错误";
    			e.printStackTrace();
    		} catch (SocketTimeoutException e) {
    			msg = "服务器连接超时";
    			e.printStackTrace();
    		} catch (BusinessRuntimeException e) {
    			msg = e.getMessage();
    		} catch (Exception e) {
    			msg = "服务器繁忙，请稍候重试";
    			e.printStackTrace();
    		} finally {
    			// Runs even when the fetch failed, so a locally held NOTICE_MSG can still be
    			// shown.
    			try {
	    			long now = System.currentTimeMillis();
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// A start time in the future clears NOTICE_MSG. Because of the else-if, the
					// end time is only checked when no start time is set.
					if(!"".equals(APPConstants.NOTICE_START_TIME)){
						Date currentTime=sdf.parse(APPConstants.NOTICE_START_TIME);
						if(currentTime.getTime()>now){
							APPConstants.NOTICE_MSG="";
						}
					}else if(!"".equals(APPConstants.NOTICE_END_TIME)){
						Date currentTime=sdf.parse(APPConstants.NOTICE_END_TIME);
						if(currentTime.getTime()<now){
							APPConstants.NOTICE_MSG="";
						}
					}
					// With NOTICE_MSG "A" and notice content "B" the text is "A\t\tB"; with empty
					// NOTICE_MSG it is "B"; with no notice it is "A".
					final String noticeMsg = notice == null ? APPConstants.NOTICE_MSG
							: APPConstants.NOTICE_MSG.length()>0?(APPConstants.NOTICE_MSG+"\t\t"+notice.getContent()):notice.getContent();
					// Shown only while the user has not closed the banner and there is text to
					// show.
					if (APPConstants.IS_NOTICE && noticeMsg != null && noticeMsg.length()>0) {
						mHandler.post(new Runnable() {
							public void run() {
								notice_text.setText(noticeMsg);
								notice_main.setVisibility(View.VISIBLE);
							}
						});
					}
    			}catch (Exception e) {
    				
    			}
    		}
    	}
    }

	@Override
	public boolean onKeyDown(int keyCoder,KeyEvent event){
		// The back key steps back in the page history and is consumed; otherwise false lets the
		// host handle it.
		if (webView.canGoBack() && (keyCoder == KeyEvent.KEYCODE_BACK)) {
			webView.goBack();
			return true;
		}
		return false;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any wait or message dialog still showing, so none stays on screen after the
		// fragment is destroyed.
		if(waitDialog!=null&&waitDialog.isShow()){
			waitDialog.closeDialog();
		}
		if(waitDialog1!=null&&waitDialog1.isShow()){
			waitDialog1.closeDialog();
		}
		if(waitDialog2!=null&&waitDialog2.isShow()){
			waitDialog2.closeDialog();
		}
		if(dialog!=null&&dialog.isShow()){
			dialog.close();
		}
	}
	@Override
	public boolean onBackPressed() {
		// Returns false, so this hook never consumes a back press; in-page back navigation goes
		// through onKeyDown instead.
		return false;
	}
}
