/*
 * Shows a searchable, paged list of groups. The first load and each search post the query to the
 * server on a background thread, and reaching the list's footer fetches further pages, which are
 * appended without duplicates. Both loaders, getDate and loadMore, share the list, the page
 * counters and the msg field with the activity, and they hand every view change back to the UI
 * thread through mHandler. A search clears the list and resets pageNo before getDate runs;
 * loadMore then asks for pageNo+1. Tapping a group opens its management screen, and the more
 * button opens a popup offering group creation or a fresh search screen.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupListSearchAdapter;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class GroupSearchActivity extends BratevexActivity implements OnItemClickListener{
	
	private ImageButton back_btn;
	private ImageButton more_btn;
	private Button search_btn;
	private EditText search_tex;
	private ImageView welcome_view;
	/**
	 * Groups currently shown. getDate replaces it with each first page, and loadMore appends to it
	 * on the UI thread.
	 */
	private LinkedList<Group> list;
	private LoginUserInfo loginUserInfo;
	private GroupListSearchAdapter listAdapter;
	private GroupListView listView;
	/**
	 * Error text set by whichever loader ran last; an empty string means the request succeeded and
	 * no dialog is shown.
	 */
	private String msg;
	private BNWaitDialog wd;
	private BNDialog bnDialog;
	/**
	 * Created with the activity, so its posts run on the UI thread; the loader threads use it for
	 * every view and dialog change.
	 */
	private Handler mHandler = new Handler();
	private PopupWindow popupWindow;
	private View view_pop;
	/**
	 * Starts empty, so the automatic first load in initView searches with an empty group_name.
	 */
	private String search_text;
	//分页页数
	private int pageNo=1;
	//分页每页条数
	private int pageSize=20;
	//返回数据 当前页
	private int return_pageNo=0;
	//返回数据 总页数
	private int return_totalPage=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_list_search);
		initView();
	}
	/**
	 * Binds the views and this activity as the click listener, prepares the popup, then starts the
	 * first search at once.
	 */
	public void initView(){
		more_btn=(ImageButton)findViewById(R.id.group_search_more);
		more_btn.setOnClickListener(this);
		back_btn=(ImageButton)findViewById(R.id.group_search_back);
		back_btn.setOnClickListener(this);
		search_tex=(EditText)findViewById(R.id.group_lsit_search);
		search_btn=(Button)findViewById(R.id.group_list_searchBtn);
		search_btn.setOnClickListener(this);
		welcome_view=(ImageView)findViewById(R.id.group_search_welcome);
		list=new LinkedList<Group>();
		wd=new BNWaitDialog();
		bnDialog=new BNDialog(GroupSearchActivity.this);
		loginUserInfo=LoginUserInfo.getIntance();
		
		listView=(GroupListView) findViewById(R.id.group_list_search);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(null);
		// Called when the list reaches its footer. return_pageNo and return_totalPage stay 0 until
		// a reply carries them, so before that another page is always requested. With pageNo 2 of
		// 2 the list shows that every page is loaded; with 1 of 3 loadMore starts.
		listView.setAddMoreListen(new GroupListView.AddMoreListen() {
			
			public void addMore() {
				if(return_pageNo!=0&&return_totalPage!=0){
					if(return_pageNo>=return_totalPage){   //判断是否是最后一页
						listView.showAllPage();
					}else{
						new Thread(new loadMore()).start();
						listView.setFootViewGone();
					}
				}else{
					new Thread(new loadMore()).start();
					listView.setFootViewGone();
				}
			}
		});
		
		search_text="";
		view_pop=getLayoutInflater().inflate(R.layout.group_pop, null);
		popupWindow=new PopupWindow(view_pop,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		new Thread(new getDate()).start();
	}
	
	/**
	 * The loaders run off the UI thread, so the wait dialog is closed through mHandler.
	 */
	private void closeWin(){
		mHandler.post(new Runnable() {
			
			public void run() {
				wd.closeDialog();
			}
		});
	}
	
	
	/**
	 * Loads the first page for search_text, shows it or the sorry image, and reports failures in a
	 * dialog.
	 */
	class getDate implements Runnable{

		public void run() {
			// Cleared first so that a failure from an earlier request is not shown again.
			msg="";
			mHandler.post(new Runnable() {
				
				public void run() {
					wd.show(GroupSearchActivity.this, "正在请求服务器，请稍候", false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupSearchActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+
						APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.searchGroup;
				HttpPost request = new HttpPost(url);
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("group_name", search_text));
				// User type "1" searches several group types; every other type, including null,
				// searches only type 5.
				if("1".equals(loginUserInfo.getUser_type())){
					nvps.add(new BasicNameValuePair("group_type", "1,2,3,5,6"));
				}else{
					nvps.add(new BasicNameValuePair("group_type", "5"));
				}
				
				// Always asks for the first page of 20, so after this request loadMore continues
				// from page 2.
				nvps.add(new BasicNameValuePair("pageNo", "1"));
				nvps.add(new BasicNameValuePair("pageSize", "20"));
				request.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
				// gzip is requested, and UnGzip turns the body back into a string before parsing.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse response = httpClient.execute(request);  
				
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					String rpstr=UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("xml_search", rpstr);
					GroupListService service=new GroupListService();
					HashMap<String, Object> map=service.myGroupList(rpstr);
					String resCode="";
					String resMessage="";
					if(map.containsKey("code")){
						resCode=(String) map.get("code");
					}
					
					if(map.containsKey("message")){
						resMessage=(String) map.get("message");
					}
					if(map.containsKey("pageNo")){
						// A non-numeric pageNo or totalPage throws NumberFormatException, which
						// the generic catch turns into the default busy message.
						return_pageNo=Integer.parseInt(""+map.get("pageNo"));
					}
					if(map.containsKey("totalPage")){
						return_totalPage=Integer.parseInt(""+map.get("totalPage"));
					}
					if("0000".equals(resCode)){
						if(map.containsKey("allGroups")){
							// If allGroups is missing, list keeps its current contents; these were
							// just cleared by a search or are still empty from initView, so the
							// sorry image follows.
							list=new LinkedList<Group>();
							list=(LinkedList<Group>) map.get("allGroups");
						}
						if(list.size()>0){
							mHandler.post(new Runnable() {
								
								public void run() { 
									welcome_view.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									// A new adapter is built over the freshly replaced list;
									// loadMore later appends to list and only asks the current
									// adapter to redraw.
									GroupListSearchAdapter adapter=new GroupListSearchAdapter(list, GroupSearchActivity.this);
									listView.setAdapter(adapter);
								}
							});
						}else{
							mHandler.post(new Runnable() {
								
								public void run() { 
									welcome_view.setImageResource(R.drawable.ts_sorry);
									welcome_view.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							});
						}
					}else{
						// A failure code shows the server's message when it sent one, or otherwise
						// the default busy text.
						if(!"".equals(resMessage)){
							msg=resMessage;
						}else{
							msg="服务器繁忙，请稍后重试";
						}
					}
				}else{
					msg="服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {
				msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg="通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e){
				msg="服务器连接超时";
				e.printStackTrace();
			} catch(BusinessRuntimeException e){
				msg=e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally{
				// Runs on every path: the wait dialog closes, and a dialog is shown only if a
				// failure set msg.
				closeWin();
				if(msg!=null && !"".equals(msg)){
					mHandler.post(new Runnable() {
						
						public void run() {
							bnDialog.show(msg, new OnClickListener() {
								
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
	 * Fetches the next page and merges it into list. Unlike getDate it shows no wait dialog, and
	 * it uses the pageSize field.
	 */
	class loadMore implements Runnable{

		public void run() {
			msg="";
			try {
				// The next page is pageNo+1, so after a search (which resets it to 1) the first
				// loadMore asks for page 2; pageNo only advances once the server answers 0000.
				int nextPageNo=pageNo+1;
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupSearchActivity.this);
				String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+
						APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.searchGroup;
				HttpPost request = new HttpPost(url);
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("group_name", search_text));
				if("1".equals(loginUserInfo.getUser_type())){
					nvps.add(new BasicNameValuePair("group_type", "1,2,3,5,6"));
				}else{
					nvps.add(new BasicNameValuePair("group_type", "5"));
				}
				nvps.add(new BasicNameValuePair("pageNo", nextPageNo+""));
				nvps.add(new BasicNameValuePair("pageSize", pageSize+""));
				request.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse response = httpClient.execute(request);  
				// Any status other than 200 sets the default busy message and leaves pageNo
				// unchanged, so the next footer event asks for the same page again.
				int code=response.getStatusLine().getStatusCode();
				if(code==HttpStatus.SC_OK){
					String rpstr=UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("xml_search", rpstr);
					GroupListService service=new GroupListService();
					HashMap<String, Object> map=service.myGroupList(rpstr);
					String resCode="";
					String resMessage="";
					if(map.containsKey("code")){
						resCode=(String) map.get("code");
					}
					
					if(map.containsKey("message")){
						resMessage=(String) map.get("message");
					}
					if(map.containsKey("pageNo")){
						return_pageNo=Integer.parseInt(""+map.get("pageNo"));
					}
					if(map.containsKey("totalPage")){
						return_totalPage=Integer.parseInt(""+map.get("totalPage"));
					}
					LinkedList<Group> list_g=null;
					if("0000".equals(resCode)){
						pageNo=nextPageNo;
						if(map.containsKey("allGroups")){
							list_g=(LinkedList<Group>) map.get("allGroups");
						}
						if(list_g!=null && list_g.size()>0){
							final LinkedList<Group> groups_new=list_g;
							// The groups are appended to list in place on the UI thread, and only
							// then is the adapter asked to redraw.
							mHandler.post(new Runnable() {
								
								public void run() {
									// The ids already shown are joined as "id1,id2,"; a group from the new
									// page is appended only if its id is not one of those entries, so a
									// repeated group is not listed twice.
									String group_ids="";
									for(int j=0;j<list.size();j++){
										group_ids=group_ids+list.get(j).getId()+",";
									}
									for(int i=0;i<groups_new.size();i++){
										// The leading comma makes matches whole entries: with ids
										// 3 and 17 shown, the text is ",3,17,", so id 7 looks for
										// ",7," and is added, while 17 finds ",17," and is
										// skipped.
										if(!(","+group_ids).contains(","+groups_new.get(i).getId()+",")){
											list.add(groups_new.get(i));
										}
									}
									welcome_view.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									RefrshListView();
								}
							});
						}else{
							// An empty next page hides the whole list view, including groups
							// already loaded, and shows the sorry image.
							mHandler.post(new Runnable() {
								
								public void run() {
									welcome_view.setImageResource(R.drawable.ts_sorry);
									welcome_view.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							});
						}
					}else{
						if(!"".equals(resMessage)){
							msg=resMessage;
						}else{
							msg="服务器繁忙，请稍后重试";
						}
					}
				}else{
					msg="服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {
				msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg="通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e){
				msg="服务器连接超时";
				e.printStackTrace();
			}catch(BusinessRuntimeException e){
				msg=e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg="服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally{
				// There is no wait dialog to close here; only a failure message is shown.
				if(msg!=null && !"".equals(msg)){
					mHandler.post(new Runnable() {
						
						public void run() {
							bnDialog.show(msg, new OnClickListener() {
								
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
	 * When the list view has header or footer views, getAdapter returns a HeaderViewListAdapter,
	 * so the search adapter is unwrapped before notifyDataSetChanged. If no adapter was ever set,
	 * one is created over list.
	 */
	public void RefrshListView() {
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter_ = (HeaderViewListAdapter) listView.getAdapter();
			listAdapter = (GroupListSearchAdapter) listAdapter_.getWrappedAdapter();
		} else {
			listAdapter = (GroupListSearchAdapter) listView.getAdapter();
		}

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		} else {
			listView.setAdapter(new GroupListSearchAdapter(list, GroupSearchActivity.this));
		}
	}

	/**
	 * Hides the create entry for user type "2" and re-binds both entries each time it opens. Each
	 * entry finishes this activity before starting the next, so the add entry replaces this screen
	 * with a fresh search screen.
	 */
	public void showPopWindow(View parent) {
		LinearLayout l_create=(LinearLayout) view_pop.findViewById(R.id.group_create);
		if(loginUserInfo!=null && loginUserInfo.getUser_type()!=null && "2".equals(loginUserInfo.getUser_type())){
			l_create.setVisibility(View.GONE);
		}else{
			l_create.setVisibility(View.VISIBLE);
		}
		l_create.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				GroupSearchActivity.this.finish();
				Intent intent=new Intent();
				intent.setClass(GroupSearchActivity.this, GroupAddActivity.class);
				GroupSearchActivity.this.startActivity(intent);
			}
		});
		
		LinearLayout l_add=(LinearLayout) view_pop.findViewById(R.id.group_useradd);
		l_add.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				GroupSearchActivity.this.finish();
				Intent intent=new Intent();
				intent.setClass(GroupSearchActivity.this, GroupSearchActivity.class);
				GroupSearchActivity.this.startActivity(intent);
			}
		});
		
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that, with outside touch enabled, a tap outside the
		// popup dismisses it; the popup is anchored below the more button.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(more_btn);
	}
	
	public void onClick(View v) {
		if(v.getId()==R.id.group_search_back){
			finish();
		}
		if(v.getId()==R.id.group_search_more){
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}else{
				showPopWindow(findViewById(R.id.group_list_search_main));
			}
		}
		// A new search clears the shown groups and resets pageNo before getDate runs.
		// return_pageNo and return_totalPage keep their old values until the new reply carries
		// them.
		if(v.getId()==R.id.group_list_searchBtn){
			search_text=search_tex.getText().toString();
			list.clear();
			pageNo=1;
			new Thread(new getDate()).start();
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The item comes from the list view's own adapter, so a position that counts header rows
		// still resolves to the group at that row; its id is passed as group_id.
		Group group=(Group) parent.getAdapter().getItem(position);
		Intent intent=new Intent();
		intent.setClass(GroupSearchActivity.this, GroupManageActivity.class);
		intent.putExtra("group_id", group.getId());
		startActivity(intent);
	}

}
