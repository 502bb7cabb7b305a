/*
 * Searches the server for groups by name and shows the results in a paged list. The search button
 * clears the list and starts a getDate worker that posts page 1 and installs a fresh adapter.
 * Reaching the end of the list calls addMore, which starts a loadMore worker for the next page and
 * appends groups not already shown. Both workers share list, pageNo, msg and the server's paging
 * values, and post each view change and error dialog to the main thread through mHandler. A popup
 * under the more button can open the create screen or reopen this search screen.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.QuanziListSearchAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.GroupListView;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;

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
import org.apache.http.protocol.HTTP;

/**
 * 查找群组 主页面
 * @category 查找群组 主页面
 */
public class QuanziSearchActivity extends BratevexActivity implements AdapterView.OnItemClickListener{

	/**
	 * Supplies the org_id that is sent with every search request.
	 */
	private LoginUserInfo loginUserInfo;
	
	private GroupListView listView;
	private ImageButton more_btn;
	private ImageButton back_btn;
	private Button search_btn;
	private PopupWindow popupWindow;
	private View view_pop;
	private EditText search_tex;
	/**
	 * Backing data for the list adapter: getDate replaces it with the server's first page,
	 * loadMore appends to it, and each new search clears it.
	 */
	private LinkedList<Group> list;
	/**
	 * The last submitted query, starting empty; loadMore sends it again so that later pages
	 * continue the same search.
	 */
	private String search_text;
	private ImageView welcome_view;
	private QuanziListSearchAdapter listAdapter;
	private BNWaitDialog wd ;
	private BNDialog bnDialog;
	
	/**
	 * The activity is built on the main thread, so this handler runs its posted runnables there;
	 * the workers use it for all UI work.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Error text shared by both workers; a non-empty value at the end of a request is shown in
	 * bnDialog.
	 */
	private String msg;
	
	/**
	 * 分页
	 */
	/** 分页查询第几页，默认从1开始 */
	private int pageNo = 1;
	/** 设定的页容量 */
	private int pageSize = 20;
	
	/**
	 * Current page and page count from the last server reply; 0 means no reply has set them yet.
	 */
	private int return_pageNo = 0;
	private int return_totalPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quanzi_list_search);
		
		initView();
	}
	
	public void initView(){
		more_btn = (ImageButton) findViewById(R.id.quanzi_search_more);
		more_btn.setOnClickListener(this);
		back_btn = (ImageButton) findViewById(R.id.quanzi_search_back);
		back_btn.setOnClickListener(this);
		
		search_tex = (EditText) findViewById(R.id.quanzi_lsit_search);
		search_btn = (Button) findViewById(R.id.quanzi_list_searchBtn);
		search_btn.setOnClickListener(this);
		welcome_view = (ImageView) findViewById(R.id.quanzi_search_welcome);
		// The welcome image shows until a search returns groups.
		welcome_view.setVisibility(View.VISIBLE);
		list = new LinkedList<Group>();

		wd = new BNWaitDialog();
		bnDialog = new BNDialog(this);
		
		
		loginUserInfo = LoginUserInfo.getIntance();

		listView = (GroupListView)findViewById(R.id.quanzi_list_search);
		listView.setOnItemClickListener(this);

		listView.setonRefreshListener(null);
		listView.setAddMoreListen(new GroupListView.AddMoreListen(){
			@Override
			public void addMore() {
				// Example: a reply of pageNo 3 with totalPage 3 shows the all-loaded footer, while
				// 2 of 3 starts loading page 3.
				if(return_pageNo!=0 && return_totalPage !=0){
					if(return_pageNo>=return_totalPage){
						//已加载全部页
						listView.showAllPage();
					}else{
						//当前不是全部记录 加载下一页
						new Thread(new loadMore()).start();
						listView.setFootViewGone() ;
					}
				}else{
					// Before any reply both values are 0, so the load runs without the end-of-list
					// check.
					new Thread(new loadMore()).start();
					listView.setFootViewGone() ;
				}
			}
		});

		
		search_text = "";
		
		view_pop = getLayoutInflater().inflate(R.layout.quanzi_pop, null);
		// -2 is WRAP_CONTENT for width and height, and true makes the popup focusable.
		popupWindow = new PopupWindow(view_pop, -2, -2, true);
	}
	
	/**
	 * Called from worker threads, so closing the wait dialog is posted to the main thread.
	 */
	private void closeWin(){
		mHandler.post(new Runnable(){
			public void run(){
				wd.closeDialog();
			}
		});
	}

	
	/**
	 * Refreshes the list from the shared list, either by notifying the existing adapter or, if
	 * none is set, by creating one.
	 */
	public void RefrshListView()
	{
		// ListView returns a HeaderViewListAdapter wrapper once header or footer views are added,
		// so the search adapter has to be unwrapped first.
		if(listView.getAdapter() instanceof HeaderViewListAdapter)
		{
			HeaderViewListAdapter listAdapter_ = (HeaderViewListAdapter)listView.getAdapter();
			listAdapter = (QuanziListSearchAdapter)listAdapter_.getWrappedAdapter();
		}
		else{
			listAdapter = (QuanziListSearchAdapter)listView.getAdapter();
		}
		
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
		}else{
			listView.setAdapter(new QuanziListSearchAdapter(list, QuanziSearchActivity.this));
		}
	}

	
	/**
	 * 显示菜单
	 * @category 显示菜单
	 * @param parent
	 */
	public void showPopWindow(View parent){
		
		LinearLayout l_create = (LinearLayout) view_pop.findViewById(R.id.quanzi_create);
		// The item listeners are set again each time the popup opens, and each replaces the
		// previous one.
		l_create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QuanziSearchActivity.this.finish();
				Intent intent = new Intent();
				intent.setClass(QuanziSearchActivity.this, QuanziAddActivity.class);
				startActivity(intent);
			}
		});
		
		LinearLayout l_add = (LinearLayout) view_pop.findViewById(R.id.quanzi_useradd);
		l_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes this screen and starts a new instance of it, which resets the query,
				// list and paging.
				QuanziSearchActivity.this.finish();
				Intent intent = new Intent();
				intent.setClass(QuanziSearchActivity.this, QuanziSearchActivity.class);
				startActivity(intent);
			}
		});
		
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that, with outside touch enabled, a tap outside the
		// popup closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		popupWindow.showAsDropDown(more_btn);
		
	}
	
	
	@Override
	public void onClick(View v) {
		// Each check is separate, and a view id matches at most one of them.
		if(v.getId() == R.id.quanzi_search_back){
			this.finish();
		}
		if(v.getId() == R.id.quanzi_search_more){
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}else{
				// The popup always drops down under more_btn, whatever parent is passed.
				showPopWindow(findViewById(R.id.quanzi_list_search_main));
			}
		}
		if(v.getId() == R.id.quanzi_list_searchBtn){
			
			search_text = search_tex.getText().toString();
			// An empty query does nothing.
			if(search_text!=null && !"".equals(search_text)){
				list.clear();
				RefrshListView();
				// The list is cleared and redrawn so old results disappear at once, and pageNo
				// goes back to 1 to match the page getDate requests.
				pageNo = 1;
				new Thread(new getDate()).start();
			}
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The parent's adapter is used so the position maps correctly even when the list is
		// wrapped with header rows.
		Group group = (Group) parent.getAdapter().getItem(position);
		
		Intent intent = new Intent();
		intent.setClass(QuanziSearchActivity.this, QuanziManageActivity.class);
		intent.putExtra("quanzi_id", group.getId());  
		intent.putExtra("quanzi_name", group.getName()); 
		startActivity(intent);
	}
	
	
	
	/**
	 * Loads the page after pageNo and merges it into the shown list; unlike getDate it shows no
	 * wait dialog.
	 */
	class loadMore implements Runnable {
		public void run() {
			HttpClient httpClient = null;
			HttpPost request = null;
			// 清除上一次请求遗留的提示信息
			msg = "";
			try {
				// The page after pageNo is requested, and a new search resets it to 1, so the
				// first load-more asks for page 2. pageNo is raised only when the page is loaded.
				
				httpClient = HttpClientUtil.getSafeHttpClient(QuanziSearchActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.searchGroup;
				request = new HttpPost(url);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("group_name", search_text));
				nvps.add(new BasicNameValuePair("pageNo", (pageNo+1)+""));
				nvps.add(new BasicNameValuePair("pageSize", pageSize+""));
				// Both workers send the same fixed group_type value.
				nvps.add(new BasicNameValuePair("group_type", "4"));
				
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				
				// Requests a compressed body, which UnGzip reads back into a string.
				request.addHeader("Accept-Encoding", "gzip, deflate");  
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if(code == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("xml_search",rpstr);
					String resCode = "";
					String resMessage = "";

					GroupListService uls = new GroupListService();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map = uls.myGroupList(rpstr);
					if(map.containsKey("code")){
						resCode = (String)map.get("code");
					}
					if(map.containsKey("message")){
						resMessage = (String)map.get("message");
					}
					if(map.containsKey("pageNo")){
						// Each value is turned into a string before parsing, and a non-numeric
						// value throws NumberFormatException, which ends in the generic busy
						// message.
						return_pageNo = Integer.parseInt(""+map.get("pageNo"));
					}
					if(map.containsKey("totalPage")){
						return_totalPage = Integer.parseInt(""+map.get("totalPage"));
					}
					
					LinkedList<Group> group_list = null;
					if("0000".equals(resCode))
					{
						// Raised on any success code, even when the page has no groups.
						pageNo+=1;
						if(map.containsKey("allGroups")){
							group_list = (LinkedList)map.get("allGroups");
						}
						
						if(group_list!=null && group_list.size()>0){
							
							final LinkedList<Group> new_groups = group_list;
							// This runs on a worker thread, so list and view changes are posted to the
							// main thread through mHandler.
							mHandler.post(new Runnable(){
								public void run(){
									// 去掉已在列表中的群组
									String group_ids = "";
									// Builds a comma-joined id string, for example "5,9,", from
									// the groups already listed.
									for(int j=0;j<list.size();j++){
										Group back_group = (Group)list.get(j);
										group_ids += back_group.getId() + ",";
									}
									for(int i=0;i<new_groups.size();i++){
										Group front_group = new_groups.get(i);
										// With the leading comma added, the lookup ",5,9," finds
										// ",9," and skips group 9, while ",1," is not found, so id
										// 1 is added even though 11 might be present. New groups
										// are checked only against groups listed before this page.
										if(!("," + group_ids).contains("," + front_group.getId() + ",")){
											list.add(front_group);
										}
									}
									welcome_view.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									RefrshListView();
								}
							});
						}else{
							mHandler.post(new Runnable(){
								public void run(){
									// An empty page shows the sorry image and hides the list, even
									// if earlier pages were shown.
									welcome_view.setImageResource(R.drawable.ts_sorry);
									welcome_view.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							});
						}
					}else{
						// The server's message is used when one is given, otherwise the generic
						// busy text.
						if(!"".equals(resMessage)){
							msg = resMessage;
						}else{
							msg = "服务器繁忙，请稍后重试";
						}
					}
				}else{
					msg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException ex) {
				msg = "服务器繁忙，请稍后重试";
				ex.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// A business error shows its own message.
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally {
				// The posted runnable reads msg when it runs on the main thread, not when it is
				// posted.
				if(msg != null && !"".equals(msg))
				{
					mHandler.post(new Runnable(){
						public void run(){
							
							bnDialog.show(msg, new View.OnClickListener(){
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
	
	
	
	/**
	 * 搜索处理类
	 * @category 搜索处理类
	*/
	class getDate implements Runnable {
	/**
	 * Runs the first-page search on a worker thread, keeping the wait dialog up until the finally
	 * block.
	 */
	public void run() {
			
			mHandler.post(new Runnable(){
				public void run(){
					wd.show(QuanziSearchActivity.this, "正在请求服务器，请稍候", false, false);
				}
			});
			
			HttpClient httpClient = null;
			HttpPost request = null;
			// 清除上一次请求遗留的提示信息
			msg = "";
			try {
				
				httpClient = HttpClientUtil.getSafeHttpClient(QuanziSearchActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.searchGroup;
				request = new HttpPost(url);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("group_name", search_text));
				// Always asks for page 1, with a literal size of 20 that equals pageSize.
				nvps.add(new BasicNameValuePair("pageNo", "1"));
				nvps.add(new BasicNameValuePair("pageSize", "20"));
				nvps.add(new BasicNameValuePair("group_type", "4"));
				
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				
				request.addHeader("Accept-Encoding", "gzip, deflate");  
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode() == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("xml_search",rpstr);
					String resCode = "";
					String resMessage = "";

					GroupListService uls = new GroupListService();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map = uls.myGroupList(rpstr);
					if(map.containsKey("code")){
						resCode = (String)map.get("code");
					}
					if(map.containsKey("message")){
						resMessage = (String)map.get("message");
					}
					if(map.containsKey("pageNo")){
						return_pageNo = Integer.parseInt(""+map.get("pageNo"));
					}
					if(map.containsKey("totalPage")){
						return_totalPage = Integer.parseInt(""+map.get("totalPage"));
					}
					if("0000".equals(resCode))
					{
						if(map.containsKey("allGroups")){
							// Replaces the shared list reference, and the adapter built below
							// wraps this same list, so later loadMore appends reach the shown
							// adapter.
							list = (LinkedList)map.get("allGroups");
						}
						
						// If the reply has no allGroups, list stays as the empty list cleared at
						// search time, and the sorry image is shown.
						if(list.size()>0){
							mHandler.post(new Runnable(){
								public void run(){
									welcome_view.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									QuanziListSearchAdapter adapter = new QuanziListSearchAdapter(list, QuanziSearchActivity.this);
									listView.setAdapter(adapter);
								}
							});
						}else{
							mHandler.post(new Runnable(){
								public void run(){
									welcome_view.setImageResource(R.drawable.ts_sorry);
									welcome_view.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							});
						}
						
					}else{
						if(!"".equals(resMessage)){
							msg = resMessage;
						}else{
							msg = "服务器繁忙，请稍后重试";
						}
					}
				}else{
					msg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException ex) {
				msg = "服务器繁忙，请稍后重试";
				ex.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally {
				// Runs on every path, including exceptions, and is posted before the error dialog,
				// so the main thread closes the wait dialog before it shows the message.
				closeWin();
				if(msg != null && !"".equals(msg))
				{
					mHandler.post(new Runnable(){
						public void run(){
							
							bnDialog.show(msg, new View.OnClickListener(){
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
