/*
 * Runs the search screen, where one text field and one result list are shared by four tabs: org,
 * group, quanzi and user. Each non-empty edit raises searchSeq and starts a background thread for
 * the tab named in search_flag. That thread posts a form to the server, reads the gzip reply and
 * sends any results to refeshHandler in a Message tagged with the sequence it captured.
 * refeshHandler drops replies whose tag no longer matches, copies the results into that tab's list
 * and rebuilds the adapter. The wait dialog and error dialogs are posted through mHandler, and the
 * error text travels through the shared field msg.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.SearchCommonGroupAdapter;
import com.bratevex.xmds.android.adapter.SearchCommonOrgAdapter;
import com.bratevex.xmds.android.adapter.SearchCommonUserAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.service.result.user.UserResult;
import com.bratevex.xmds.android.service.user.UserService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.user.User;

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
 * 
 * @Description: 搜索界面，有组织，群组，院群，个人
 */
public class SearchCommonActivity extends BratevexActivity implements TextWatcher {
	
	/**
	 * Back label; clicking it leaves this screen for a main activity chosen by the user's org_id.
	 */
	private TextView back_find;
	private TextView org_btn;
	private TextView group_btn;
	private TextView quanzi_btn;
	private TextView user_btn;
	/**
	 * Marker images under the tabs; each tab click makes its own marker visible and hides the
	 * other three.
	 */
	private ImageView org_btn_sjx;
	private ImageView group_btn_sjx;
	private ImageView quanzi_btn_sjx;
	private ImageView user_btn_sjx;
	
	private EditText search_text;
	private ListView listView;
	
	/**
	 * Logged-in user singleton; an org_id of "1" hides the group tab and sends the back button to
	 * PlatformMainActivity.
	 */
	private LoginUserInfo loginUserInfo;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; worker
	 * threads use it for every view and dialog change.
	 */
	private Handler mHandler = new Handler();
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	/**
	 * Result lists that the adapters are built over; only refeshHandler fills them, on the main
	 * thread, and the group and quanzi tabs share list_group.
	 */
	private LinkedList<User> list_user;
	private LinkedList<Oragnization> list_org;
	private LinkedList<Group> list_group;
	
	/**
	 * Receives results from the worker threads; built in onCreate after initView, because it
	 * writes into the lists that initView creates.
	 */
	private Handler refeshHandler;
	
	/**
	 * Message what codes that route a reply to its list; they only need to differ from each other.
	 */
	private int REFESH_ORG = 2014;
	private int REFESH_GROUP = 2015;
	private int REFESH_USER = 2016;
	/**
	 * One of "org", "group", "quanzi" or "user"; it picks the worker in onTextChanged and the
	 * adapter in RefrshListView, and "org" is the starting tab.
	 */
	private String search_flag = "org";
	/**
	 * Error text shared by all worker threads; each run resets it to "" and its finally block
	 * shows a dialog when the text is non-empty.
	 */
	private String msg = "";
	/**
	 * Number of the latest search started from onTextChanged. Replies carrying another number
	 * are ignored by refeshHandler.
	 */
	private int searchSeq = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_common);
		initView();
		
		refeshHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				// Drops stale replies: typing "a" starts seq 1, then "ab" starts seq 2, so a late
				// reply carrying arg1 1 is ignored. Tab clicks leave searchSeq unchanged.
				if(msg.arg1 != searchSeq){
					return;
				}
				if(msg.what == REFESH_ORG){
					// Copies into the existing list object, so the field keeps pointing at the
					// same list that later adapters are built from.
					List<Oragnization> l = (List<Oragnization>) msg.obj;
					list_org.clear();
					for(int i=0;i<l.size();i++){
						list_org.add(l.get(i));
					}
					// Rebuilds the list for the current search_flag, which decides what is shown
					// whatever the message kind was.
					RefrshListView();
				}
				if(msg.what == REFESH_GROUP){
					List<Group> l = (List<Group>) msg.obj;
					list_group.clear();
					for(int i=0;i<l.size();i++){
						list_group.add(l.get(i));
					}
					RefrshListView();
				}
				if(msg.what == REFESH_USER){
					List<User> l = (List<User>) msg.obj;
					list_user.clear();
					for(int i=0;i<l.size();i++){
						list_user.add(l.get(i));
					}
					RefrshListView();
				}
			};
		};
	}

	/**
	 * Binds the views and registers this activity as the click listener for the back label and
	 * tabs and as the text watcher for the search field. It also creates the dialogs and the three
	 * empty lists and selects the org tab.
	 */
	public void initView(){
		back_find = (TextView) findViewById(R.id.search_main_back_mine);
		back_find.setOnClickListener(this);
		org_btn = (TextView) findViewById(R.id.search_nav_org);
		org_btn.setOnClickListener(this);
		group_btn = (TextView) findViewById(R.id.search_nav_group);
		group_btn.setOnClickListener(this);
		quanzi_btn = (TextView) findViewById(R.id.search_nav_quanzi);
		quanzi_btn.setOnClickListener(this);
		user_btn = (TextView) findViewById(R.id.search_nav_user);
		user_btn.setOnClickListener(this);
		search_text = (EditText) findViewById(R.id.search_main_text);
		search_text.addTextChangedListener(this);
		listView = (ListView) findViewById(R.id.search_main_result_list);
		org_btn_sjx = (ImageView) findViewById(R.id.search_nav_org_sjx);
		group_btn_sjx = (ImageView) findViewById(R.id.search_nav_group_sjx);
		quanzi_btn_sjx = (ImageView) findViewById(R.id.search_nav_quanzi_sjx);
		user_btn_sjx = (ImageView) findViewById(R.id.search_nav_user_sjx);
		
		loginUserInfo = LoginUserInfo.getIntance();
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);
		list_user = new LinkedList<User>();
		list_org = new LinkedList<Oragnization>();
		list_group = new LinkedList<Group>();
		
		search_flag = "org";
		// Users whose org_id is set and is not "1" get the back label text changed, queued on the
		// main thread.
		if(loginUserInfo!=null && loginUserInfo.getOrg_id()!=null && !"1".equals(loginUserInfo.getOrg_id())){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					back_find.setText("我的");
				}
			});
		}
		// org_id 为 "1" 的用户隐藏群组按钮
		if(loginUserInfo != null && "1".equals(loginUserInfo.getOrg_id())){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					group_btn.setVisibility(View.GONE);
					group_btn_sjx.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Builds a new adapter on every call; group and quanzi both show list_group, and any other
	 * flag leaves the list view as it is.
	 */
	public void RefrshListView() {
		if("user".equals(search_flag)){
			SearchCommonUserAdapter searchCommonUserAdapter = new SearchCommonUserAdapter(list_user,this);
			listView.setAdapter(searchCommonUserAdapter);
		}else if ("org".equals(search_flag)) {
			SearchCommonOrgAdapter searchCommonOrgAdapter = new SearchCommonOrgAdapter(list_org,this);
			listView.setAdapter(searchCommonOrgAdapter);
		}else if("group".equals(search_flag) || "quanzi".equals(search_flag)){
			SearchCommonGroupAdapter searchCommonAdapter = new SearchCommonGroupAdapter(list_group,this);
			listView.setAdapter(searchCommonAdapter);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_main_back_mine) {
			Intent intent = new Intent();
			// An org_id of "1" goes to PlatformMainActivity with target FIND, and any other value
			// goes to WQMainActivity with target SETTING; finish() then closes this screen.
			if("1".equals(loginUserInfo.getOrg_id())){
				intent.putExtra("target", "FIND");
				intent.setClass(this,
						PlatformMainActivity.class);
			}else{
				intent.putExtra("target", "SETTING");
				intent.setClass(this,
						WQMainActivity.class);
			}
			startActivity(intent);
			finish();
		}
		if (v.getId() == R.id.search_nav_org) {
			search_flag = "org";
			list_org.clear();
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Clearing the text fires onTextChanged with an empty string, which starts no
					// search.
					search_text.setText("");
					org_btn.setBackgroundResource(R.drawable.corners_yellowbg);
					org_btn.setTextColor(getResources().getColor(R.color.white));
					group_btn.setBackgroundResource(0);
					group_btn.setTextColor(getResources().getColor(R.color.black));
					quanzi_btn.setBackgroundResource(0);
					quanzi_btn.setTextColor(getResources().getColor(R.color.black));
					user_btn.setBackgroundResource(0);
					user_btn.setTextColor(getResources().getColor(R.color.black));
					
					org_btn_sjx.setVisibility(View.VISIBLE);
					group_btn_sjx.setVisibility(View.GONE);
					quanzi_btn_sjx.setVisibility(View.GONE);
					user_btn_sjx.setVisibility(View.GONE);
					RefrshListView();
				}
			});
		}
		if (v.getId() == R.id.search_nav_group) {
			search_flag = "group";
			list_group.clear();
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					search_text.setText("");
					org_btn.setBackgroundResource(0);
					group_btn.setBackgroundResource(R.drawable.corners_yellowbg);
					quanzi_btn.setBackgroundResource(0);
					user_btn.setBackgroundResource(0);
					org_btn.setTextColor(getResources().getColor(R.color.black));
					group_btn.setTextColor(getResources().getColor(R.color.white));
					quanzi_btn.setTextColor(getResources().getColor(R.color.black));
					user_btn.setTextColor(getResources().getColor(R.color.black));
					
					org_btn_sjx.setVisibility(View.GONE);
					group_btn_sjx.setVisibility(View.VISIBLE);
					quanzi_btn_sjx.setVisibility(View.GONE);
					user_btn_sjx.setVisibility(View.GONE);
					RefrshListView();
				}
			});
		}
		// The quanzi tab clears list_group too, the same list the group tab uses.
		if (v.getId() == R.id.search_nav_quanzi) {
			search_flag = "quanzi";
			list_group.clear();
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					search_text.setText("");
					org_btn.setBackgroundResource(0);
					group_btn.setBackgroundResource(0);
					quanzi_btn.setBackgroundResource(R.drawable.corners_yellowbg);
					user_btn.setBackgroundResource(0);
					org_btn.setTextColor(getResources().getColor(R.color.black));
					group_btn.setTextColor(getResources().getColor(R.color.black));
					quanzi_btn.setTextColor(getResources().getColor(R.color.white));
					user_btn.setTextColor(getResources().getColor(R.color.black));
					
					org_btn_sjx.setVisibility(View.GONE);
					group_btn_sjx.setVisibility(View.GONE);
					quanzi_btn_sjx.setVisibility(View.VISIBLE);
					user_btn_sjx.setVisibility(View.GONE);
					RefrshListView();
				}
			});
		}
		if (v.getId() == R.id.search_nav_user) {
			search_flag = "user";
			list_user.clear();
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					search_text.setText("");
					org_btn.setBackgroundResource(0);
					group_btn.setBackgroundResource(0);
					quanzi_btn.setBackgroundResource(0);
					user_btn.setBackgroundResource(R.drawable.corners_yellowbg);
					org_btn.setTextColor(getResources().getColor(R.color.black));
					group_btn.setTextColor(getResources().getColor(R.color.black));
					quanzi_btn.setTextColor(getResources().getColor(R.color.black));
					user_btn.setTextColor(getResources().getColor(R.color.white));
					
					org_btn_sjx.setVisibility(View.GONE);
					group_btn_sjx.setVisibility(View.GONE);
					quanzi_btn_sjx.setVisibility(View.GONE);
					user_btn_sjx.setVisibility(View.VISIBLE);
					RefrshListView();
				}
			});
		}
	}
	
	
	
	/**
	 * Empty; TextWatcher requires it.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	/**
	 * Reads the whole field rather than the changed range, and starts one thread for every
	 * non-empty change.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 文本监听
		String text = search_text.getText().toString();
		if (text != null && !"".equals(text)) {
			// Incremented before the Runnable is constructed, because each worker copies searchSeq
			// into its seq field when it is created.
			searchSeq++;
			if ("org".equals(search_flag)) {
				new Thread(new searchOrg(text)).start();
			}else if("group".equals(search_flag)){
				new Thread(new searchGroup(text)).start();
			}else if("quanzi".equals(search_flag)){
				// Quanzi shares searchGroup; that worker reads search_flag when it runs to choose
				// the group_type sent.
				new Thread(new searchGroup(text)).start();
			}else if("user".equals(search_flag)){
				new Thread(new searchUser(text)).start();
			}
			
		}
	}

	/**
	 * Empty; TextWatcher requires it.
	 */
	@Override
	public void afterTextChanged(Editable s) {

	}
	
	/**
	 * 
	 * 搜索用户 <br>
	 */
	class searchUser implements Runnable {
		
		/**
		 * Keyword as it was when the thread started; later edits start their own threads.
		 */
		private String search;
		
		/**
		 * Set at construction, so it equals the value onTextChanged has just incremented; sent
		 * back as arg1 for the stale check.
		 */
		private int seq = searchSeq;
		
		public searchUser(String search) {
			super();
			this.search = search;
		}

		@Override
		public void run() {
			// Clears the shared error text so that a failure from an earlier run is not shown
			// again.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(SearchCommonActivity.this, true, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(SearchCommonActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+ ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.getUserInfo;
				HttpPost request = new HttpPost(url);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("realname", this.search));
				// Limits the user search to the logged-in user's organisation.
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// Requests a compressed reply; UnGzip turns the response stream into a string.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// A status other than 200 throws BusinessRuntimeException, whose message the catch
				// below puts in msg for the dialog.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new BusinessRuntimeException("服务器穿越啦");
				}
				String rpstr = UnGzip.getInpustreamAsString(response
						.getEntity().getContent());
				UserService userService = new UserService();
				UserResult userResult = userService.getUserList(rpstr);
				// "0000" means success; an empty or missing list sends no message, so the view
				// keeps its previous contents and no error is shown.
				if ("0000".equals(userResult.getCode())) {
					LinkedList<User> l = (LinkedList<User>) userResult.getList();
					if (l != null && l.size() > 0) {
						Message message = new Message();
						message.obj = l;
						message.what = REFESH_USER;
						message.arg1 = seq;
						refeshHandler.sendMessage(message);
					}
				}
			} catch (SocketException e) {
				msg = "服务器正在月球修炼";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				msg = "服务器繁忙，请稍候重试";
			} finally {
				// Runs on every outcome, so the wait dialog opened at the start is always closed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The posted runnable reads the field msg when it runs, so it shows
							// whatever value msg holds at that moment.
							dialog.show(msg, new View.OnClickListener() {
								@Override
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
	
	/**
	 * 
	 * 根据关键字搜索院<br>
	 */
	class searchOrg implements Runnable{
		
		private String search;
		
		/**
		 * Sequence captured at construction and sent back as arg1 so refeshHandler can drop
		 * replies from older searches.
		 */
		private int seq = searchSeq;
		
		public searchOrg(String search) {
			super();
			this.search = search;
		}

		@Override
		public void run() {
			// Clears the shared error text before this search.
			msg="";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(SearchCommonActivity.this, true, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(SearchCommonActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+ ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.getAllOrg;
				HttpPost request = new HttpPost(url);
				List<BasicNameValuePair> npv = new LinkedList<BasicNameValuePair>();
				// The org search sends only the name keyword, with no org_id.
				npv.add(new BasicNameValuePair("wq_organization_name", this.search));
				request.setEntity(new UrlEncodedFormEntity(npv, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String xml = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GetAllOrgFromXML getAllOrgFromXML = new GetAllOrgFromXML();
					// The parsed reply map is read for the keys "code", "message" and "allOrg".
					HashMap<String, Object> map = getAllOrgFromXML.getAllList(xml);
					// A reply with no "code" key is treated as a server failure and gets the
					// generic busy text.
					if (map.containsKey("code")) {
						String returnCode = (String) map.get("code");
						if ("0000".equals(returnCode)) {
							if (map.containsKey("allOrg")) {
								LinkedList<Oragnization> l = (LinkedList<Oragnization>) map.get("allOrg");
								// Results are sent only when the list has entries; an empty result
								// leaves the view unchanged and shows no dialog.
								if(l!=null&&l.size()>0){
									Message message = new Message();
									message.obj = l;
									message.what = REFESH_ORG;
									message.arg1 = seq;
									refeshHandler.sendMessage(message);
								}
							}
						} else {
							// Uses the server's message when it is present and non-empty, and the
							// generic busy text otherwise.
							if (!(map.get("message") == null || "".equals(map.get("message")))) {
								msg = (String) map.get("message");
							} else {
								msg = "服务器繁忙，稍后重试";
							}
						}
					} else {
						msg = "服务器繁忙，稍后重试";
					}
				} else {
					// A status other than 200 sets the busy text directly instead of throwing.
					msg = "服务器繁忙，稍后重试";
				}
			} catch(SocketException e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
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
			} finally {
				// Always closes the wait dialog, then shows msg if some branch set it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
								@Override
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
	
	/**
	 * 
	 * @Description: 根据群组名称搜索
	 */
	class searchGroup implements Runnable {
		private String search;
		
		/**
		 * Sequence captured when onTextChanged creates this worker; sent as arg1 with the results.
		 */
		private int seq = searchSeq;
		
		public searchGroup(String search) {
			this.search = search;
		}

		@Override
		public void run() {
			// Clears the shared error text before this search.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(SearchCommonActivity.this, true, false);
				}

			});

			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(SearchCommonActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+ ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.searchGroup;
				HttpPost request = new HttpPost(url);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// The group name keyword and the user's org_id are sent for both the group and
				// quanzi tabs.
				nvps.add(new BasicNameValuePair("group_name", this.search));
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				// Tab "group" sends group_type "1,2,3,5,6" when user_type is "1" and "5,6"
				// otherwise; any other tab sends "4". search_flag is read here at run time, not
				// when the thread was created.
				if("group".equals(search_flag)){
					if("1".equals(loginUserInfo.getUser_type())){
						nvps.add(new BasicNameValuePair("group_type", "1,2,3,5,6"));
					}else{
						nvps.add(new BasicNameValuePair("group_type", "5,6"));
					}
				}else{
					nvps.add(new BasicNameValuePair("group_type", "4"));
				}
				// Only the first page of results is requested.
				nvps.add(new BasicNameValuePair("pageNo", "1"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response
							.getEntity().getContent());
					// Logs the raw reply text.
					BNLog.e("搜索群返回的报文", rpstr);
					GroupListService listService = new GroupListService();
					HashMap<String, Object> map = listService.myGroupList(rpstr);
					// Defaults of "" mean a reply with no code falls into the error branch, and
					// one with no message gets the generic text.
					String resCode = "";
					String resMessage = "";
					if(map.containsKey("code")){
						resCode = (String)map.get("code");
					}
					if(map.containsKey("message")){
						resMessage = (String)map.get("message");
					}
					
					if("0000".equals(resCode)){
						if(map.containsKey("allGroups")){
							LinkedList<Group> l = (LinkedList<Group>) map.get("allGroups");
							// Only a non-empty group list is sent on; otherwise nothing changes on
							// screen.
							if(l!=null && l.size()>0){
								Message message = new Message();
								message.obj = l;
								message.what = REFESH_GROUP;
								message.arg1 = seq;
								refeshHandler.sendMessage(message);
							}
						}
					}else{
						if(!"".equals(resMessage)){
							msg = resMessage;
						}else{
							msg = "服务器穿越啦，请稍后重试";
						}
					}
					
				} else {
					msg = "服务器穿越啦，请稍后重试";
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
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
				msg = "服务器繁忙，请稍候重试";
				e.printStackTrace();
			} finally {
				// Closes the wait dialog on every outcome, then shows the error dialog when msg
				// was set.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
								@Override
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
	
}
