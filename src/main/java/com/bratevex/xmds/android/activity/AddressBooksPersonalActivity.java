/*
 * Shows the logged-in user's personal address book, filling the list from the local database and
 * refreshing it from the server when needed. On creation, and after the clear button is clicked,
 * showData reads the local rows and compares the stored user_txl version with the one held by
 * LoginUserInfo. It starts loadDate when the versions differ or no local rows exist. loadDate
 * posts a form request, parses the reply with AddressbooksService, and rewrites the local rows and
 * version, with the wait and error dialogs posted to mHandler. Every list update goes through
 * refrshHandler, which copies rows into the shared list and refreshes the adapter; typing in the
 * search box filters by name against the local database.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.AddressbooksOrgAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.addressbooks.AddressbooksService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooks;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;
import com.bratevex.xmds.android.vo.user.UserVersion;
import com.bratevex.xmds.android.vo.user.UserVersionDAO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人通讯录
 */
public class AddressBooksPersonalActivity extends BratevexActivity implements TextWatcher{

	/** 返回按钮 */
	private TextView back_find;
	/** 清除搜索内容按钮 */
	private TextView search_clear;
	/** 通讯录列表 */
	private ListView org_ListView;
	/** 搜索框 */
	private EditText searchText;
	/** 查询结果统计显示区域*/
	private FrameLayout totalinfo;
	/** 搜索结果数目 */
	private TextView search_totalNum;
	
	/**用户信息*/
	private LoginUserInfo loginUserInfo;
	private AddressBooksDAO addressBooksDAO;
	private BNWaitDialog waitDialog;
	private BNDialog dialog;
	/**
	 * Together with show_id this keys the local rows; "3" matches the org_type sent to the server,
	 * and show_id is set to the user id in initView.
	 */
	private String show_type = "3";
	private String show_id = "";
	/**
	 * One message code is used by every path that replaces the list: showData, showLocalData,
	 * loadDate and search.
	 */
	private int REFRSH_ADDRESSBOOK = 1056;
	/**
	 * The adapter holds this same list object, so it is only mutated in place, inside
	 * refrshHandler.
	 */
	private LinkedList<AddressBooks> list;
	private Handler refrshHandler;
	/**
	 * Created during field initialisation on the thread that builds the activity, so runnables
	 * posted from worker threads run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Error text shared between loadDate and the dialog runnable it posts; an empty or null value
	 * means no dialog is shown.
	 */
	private String msg = "";
	private boolean isReload = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbooks_personal);
		loginUserInfo = LoginUserInfo.getIntance();
		// Created in onCreate, so its messages are handled on the UI thread and worker threads can
		// hand it row lists.
		refrshHandler = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what == REFRSH_ADDRESSBOOK){
					List<AddressBooks> l = (List<AddressBooks>)msg.obj;
					// Clear-then-copy keeps the adapter's list reference valid; a message carrying
					// an empty list, such as a search with no matches, empties the screen.
					list.clear();
					for(int i=0;i<l.size();i++){
						list.add(l.get(i));
					}
					RefrshListView();
				}
			}
		};
		// Must follow the handler assignment, because initView starts showData, which may send
		// messages to refrshHandler.
		initView();
	}
	
	/**
	 * 初始化视图
	 */
	public void initView() {
		list = new LinkedList<AddressBooks>();
		back_find = (TextView)findViewById(R.id.adress_personal_back_mine);
		back_find.setOnClickListener(this);
		
		searchText = (EditText)findViewById(R.id.adressbook_personal_search);
		searchText.addTextChangedListener(this);
		//开始点击搜索，实现实时监听
		search_clear = (TextView)findViewById(R.id.adressbook_personal_search_clear);
		search_clear.setOnClickListener(this);
		
		org_ListView = (ListView)findViewById(R.id.adressbook_personal_list);
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);
		addressBooksDAO = new AddressBooksDAO(this);
		totalinfo = (FrameLayout)findViewById(R.id.adressbook_personal_search_tj);
		search_totalNum = (TextView)findViewById(R.id.adressbook_personal_search_totalresult);
		show_id = loginUserInfo.getUser_id();
		// Runs on a worker thread because it reads the database and may start a network load.
		new Thread(new showData()).start();
	}

	public void RefrshListView(){
		// The adapter is created on the first refresh only; later refreshes just notify it, since
		// it wraps the same list.
		AddressbooksOrgAdapter orgAdapter= (AddressbooksOrgAdapter)org_ListView.getAdapter();
		if(orgAdapter == null){
			orgAdapter= new AddressbooksOrgAdapter(list,this);
			org_ListView.setAdapter(orgAdapter);
		}else{
			orgAdapter.notifyDataSetChanged();
		}
	}
	
	class loadDate implements Runnable{

		@Override
		public void run() {
			// Reset so that an error from an earlier load is not shown again after a successful
			// one.
			msg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					waitDialog.show(AddressBooksPersonalActivity.this,true,false);
				}
			});
			try {
				//获得httpclient
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(AddressBooksPersonalActivity.this);
				StringBuilder url = new StringBuilder();
				url.append(APPConstants.SERVER_PROTOCOL)
						.append(APPConstants.SERVER_IP)
						.append(":").append(APPConstants.SERVER_PORT)
						.append(APPConstants.SERVER_NAME)
						.append(APPUrl.txl);
				HttpPost request = new HttpPost(url.toString());
				// org_type 3:个人通讯录，org_id 传当前登录人的user_id
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_type","3"));
				nvps.add(new BasicNameValuePair("org_id",loginUserInfo.getUser_id()));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				
				HttpResponse response = httpClient.execute(request);
				// A non-200 status throws BusinessRuntimeException, which the catch below turns
				// into the failure text in msg.
				if(response.getStatusLine().getStatusCode() == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("获取个人通讯录返回的报文", rpstr);
					Map<String, Object> map = new AddressbooksService().addressbooksList(rpstr);
					// "0000" is the success code; any other code falls through to the message
					// handling below.
					if("0000".equals(map.get("code"))){
						if(map.containsKey("list")){
							LinkedList<AddressBooks> l = (LinkedList<AddressBooks>)map.get("list");
							if(l != null && l.size() >0){
								Message msg = new Message();
								msg.what = REFRSH_ADDRESSBOOK;
								msg.obj = l;
								// The screen is updated before the database rewrite, so the user
								// sees server rows while the delete and save run on this thread.
								refrshHandler.sendMessage(msg);
								// Existing local rows for this type and user are deleted before
								// each row is saved; an absent or empty server list leaves the
								// local rows untouched.
								addressBooksDAO.delBatch(show_type, show_id);
								for (AddressBooks addressBooks : l) {
									addressBooksDAO.save(addressBooks);
								}
							}
						}
						// Records the current user_txl version, so the next showData does not
						// reload; this happens on success even when no rows came back.
						new UserVersionDAO(AddressBooksPersonalActivity.this).add(loginUserInfo.getUser_id(), null, loginUserInfo.getAllVersion().get("user_txl"), null);
					}else{
						// An empty server message becomes the generic failure text; a missing
						// message leaves msg null, so no dialog appears.
						if("".equals(map.get("message"))){
							throw new BusinessRuntimeException("加载个人通讯录失败");
						}else{
							msg = (String)map.get("message");
						}
					}
				}else{
					throw new BusinessRuntimeException("加载个人通讯录失败");
				}
			}  catch (SocketException e) {
				msg = "请求超时，请稍后重试";
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				msg = "通信协议错误";
				e.printStackTrace();
			}catch (SocketTimeoutException e){
				msg = "服务器连接超时";
				e.printStackTrace();
			}catch(BusinessRuntimeException e){
				msg = e.getMessage();
			}catch(Exception e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				// The finally block always closes the wait dialog, whether the load succeeded or
				// failed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.closeDialog();
					}
				});
				if(msg != null && !"".equals(msg) ){
					// The posted runnable reads the msg field when it runs, not the value checked
					// here.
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
	
	@Override
	public void onClick(View v) {
		// Setting the text to "" fires afterTextChanged, which hides the count; showData then
		// restores the full list from the database or the server.
		if(v.getId() == R.id.adressbook_personal_search_clear){
			//清除搜索内容
			mHandler.post(new Runnable() {
				public void run() {
					searchText.setText("");
					searchText.clearFocus();
					totalinfo.setVisibility(View.GONE);
					search_clear.setVisibility(View.GONE);
				}
			});
			new Thread(new showData()).start();
		}else if(v.getId() == R.id.adress_personal_back_mine){
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			// An org_id of "1" returns to PlatformMainActivity; any other value returns to
			// WQMainActivity, in both cases with target "SETTING".
			if("1".equals(loginUserInfo.getOrg_id())){
				intent.setClass(this, PlatformMainActivity.class);
			}else{
				intent.setClass(this, WQMainActivity.class);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		final String str = searchText.getText().toString();
		if("".equals(str)){
			mHandler.post(new Runnable() {
				public void run() {
					totalinfo.setVisibility(View.GONE);
					search_clear.setVisibility(View.GONE);
				}
			});
		}else{
			//查询并刷新界面
			final LinkedList<AddressBooks> l = addressBooksDAO.qryListByName(str,"3",loginUserInfo.getUser_id());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					totalinfo.setVisibility(View.VISIBLE);
					search_clear.setVisibility(View.VISIBLE);
					search_totalNum.setText("找到 " + l.size() + " 个联系人");	
				}
			});
			// The results replace the list through the same handler path; for example, two matches
			// show "找到 2 个联系人" and two rows.
			Message msg = new Message();
			msg.what = REFRSH_ADDRESSBOOK;
			msg.obj = l;
			refrshHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Exceptions are ignored so that a failure to close either dialog cannot stop
		// super.onDestroy from running.
		try{
			waitDialog.closeDialog();
			dialog.close();
		}catch(Exception e){}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BNLog.e("重新初始化界面","重新初始化界面");
		// onResume also runs right after onCreate, so at startup the local rows are read both here
		// and by showData.
		new Thread(new showLocalData()).start();
	}
	
	class showLocalData implements Runnable{

		@Override
		public void run() {
			// Local rows only, with no version check and no server call; when no rows are found,
			// no message is sent and the list keeps its contents.
			LinkedList<AddressBooks> l = addressBooksDAO.qryList(show_type,show_id);
			if(l.size() >0){
				Message msg = new Message();
				msg.what = REFRSH_ADDRESSBOOK;
				msg.obj = l;
				refrshHandler.sendMessage(msg);
			}
		}
		
	}
	
	
	class showData implements Runnable{

		@Override
		public void run() {
			UserVersionDAO dao=new UserVersionDAO(AddressBooksPersonalActivity.this);
			UserVersion userVersion = dao.qryUserVersion(loginUserInfo.getUser_id());
			// Reload is needed when the stored personal address book version (user_txl) is missing,
			// or differs from the one held by the logged-in user. A missing version is recorded
			// first; a changed one is recorded once the server load succeeds.
			isReload = false;
			
			// Local rows are read before the version check so they can be shown even when a reload
			// follows.
			LinkedList<AddressBooks> l = addressBooksDAO.qryList(show_type,show_id);
			HashMap<String, String> map = loginUserInfo.getAllVersion();
			// Versions are compared only when both are non-empty, e.g. stored "5" against current
			// "6" triggers a reload; when either is missing, a record with the current version is
			// written instead.
			if(userVersion != null && userVersion.getUser_txl() != null && !"".equals(userVersion.getUser_txl())
					&& map.get("user_txl") != null && !"".equals(map.get("user_txl"))){
				if(!userVersion.getUser_txl().equals(map.get("user_txl"))){
					isReload = true;
				}
			}else{
				dao.add(loginUserInfo.getUser_id(), null, map.get("user_txl"), null);
				isReload = true;
			}
			
			// Cached rows are shown at once, even when a server load is about to replace them.
			if(l.size() >0){
				Message msg = new Message();
				msg.what = REFRSH_ADDRESSBOOK;
				msg.obj = l;
				refrshHandler.sendMessage(msg);
			}
			// 版本变化或本地无数据时从服务器加载
			if(isReload || l.size() <= 0){
				new Thread(new loadDate()).start();
			}
		}
		
	}
	
}
