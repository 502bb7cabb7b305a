/*
 * Lists the current user's groups of type "4" in a ListView, reading them first from the local
 * GroupDAO and fetching them from the server by HTTP POST when the local list is empty or the
 * stored group_user version is missing or differs. Each onResume starts a getData worker thread,
 * which hands lists to the UI thread through refrshHandler (what 1056); the handler copies them
 * into the shared list field and calls RefrshListView. Typing in the search field swaps in an
 * adapter over a local name search, and the clear control restores an adapter over the full list.
 * initView must run before the worker starts, because the worker uses the groupDAO, list and
 * loginUserInfo that initView creates.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.QuanziListAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Item clicks open the group chat and long presses open group management; the onClick override
 * handles the more, back and clear-search controls.
 */
public class QuanziListActivity extends BratevexActivity implements
		TextWatcher, OnItemClickListener, OnItemLongClickListener {

	private TextView backButton;
	private PopupWindow popupWindow;
	private ImageButton more_btn;
	private View view_pop;

	private EditText search_tex;
	private LinearLayout clean_search;

	private ListView listView;
	
	/**
	 * The full group list; the adapter built in RefrshListView holds this same object, so it is
	 * always changed in place and never replaced.
	 */
	private LinkedList<Group> list;
	/**
	 * Replaced by each name search result in afterTextChanged.
	 */
	private LinkedList<Group> list_search;
	private QuanziListAdapter listAdapter;

	private LoginUserInfo loginUserInfo;
	
	private GroupDAO groupDAO;
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch list and
	 * listView.
	 */
	private Handler refrshHandler;
	private Handler mHandler = new Handler();	
	/**
	 * Error text for the dialog; it is set by the worker thread and read later by the runnable it
	 * posts to mHandler.
	 */
	private String msg;
	private BNDialog bnDialog;
	private BNWaitDialog wDialog;
	
	/**
	 * Set by getData when the stored group_user version is missing or differs; it forces the
	 * server request.
	 */
	private boolean isReload = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quanzi_list);
		
		// Elements are copied one by one into the existing list, rather than the field being
		// reassigned, so the adapter that already holds list sees the new rows.
		this.refrshHandler = new Handler() {
			public void handleMessage(Message msg) {
				// 1056 is the what value that getData uses for both the local and the server group
				// lists; any other message is ignored.
				if (msg.what == 1056) {
					LinkedList<Group> l = (LinkedList<Group>) msg.obj;
					list.clear();
					for (int i=0;i<l.size();i++) {
						list.add(l.get(i));
					}
					RefrshListView();
				}
			}
		};
		this.initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new worker starts on every resume, so the local query and the network call stay off
		// the UI thread.
		new Thread(new getData()).start();
	}

	public void initView() {
		this.more_btn=(ImageButton) this.findViewById(R.id.quanzi_more);
		this.more_btn.setOnClickListener(this);
		
		backButton = (TextView) this.findViewById(R.id.back_quanzi);
		backButton.setOnClickListener(this);
		
		this.search_tex = (EditText) this.findViewById(R.id.quanzi_search);
		this.search_tex.addTextChangedListener(this);
		
		this.clean_search = (LinearLayout) this.findViewById(R.id.quanzi_clearsearch);
		this.clean_search.setOnClickListener(this);
		
		this.wDialog = new BNWaitDialog();
		this.bnDialog = new BNDialog(QuanziListActivity.this);
		
		this.view_pop=getLayoutInflater().inflate(R.layout.quanzi_pop, null);        
		this.popupWindow = new PopupWindow(view_pop,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				true);
		this.list = new LinkedList<Group>();
		this.list_search = new LinkedList<Group>();
		this.loginUserInfo = LoginUserInfo.getIntance();
		this.listView = (ListView) this.findViewById(R.id.quanzi_list);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		this.groupDAO = new GroupDAO(this);
	}

	@SuppressWarnings("unchecked")
	public void RefrshListView() {
		
		// ListView wraps its adapter in HeaderViewListAdapter when header or footer views are
		// present, so the adapter is unwrapped before the cast.
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter_ = (HeaderViewListAdapter) listView
					.getAdapter();
			listAdapter = (QuanziListAdapter) listAdapter_.getWrappedAdapter();
		} else {
			listAdapter = (QuanziListAdapter) listView.getAdapter();
		}
		// The first call creates an adapter over list, and later calls only notify it. Once a
		// search has installed an adapter over list_search, that adapter is the one notified.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		} else {
			listView.setAdapter(new QuanziListAdapter(list, this));
		}
	}
	
	@Override
	public void onClick(View v){
		// 更多
		if(v.getId() == R.id.quanzi_more) {
			if(this.popupWindow.isShowing()){
				this.popupWindow.dismiss();
			} else {
				this.showPopWindow(this.findViewById(R.id.quanzi_main));
			}
		}
		
		//返回上一页
		if(v.getId() == R.id.back_quanzi) {
			Intent intent = new Intent();
			intent.putExtra("target", "SETTING");
			// Users whose org_id is "1" return to PlatformMainActivity and all others to
			// WQMainActivity; finish() then removes this screen from the back stack.
			if ("1".equals(loginUserInfo.getOrg_id())) {
				intent.setClass(QuanziListActivity.this, PlatformMainActivity.class);
			}else{
				intent.setClass(QuanziListActivity.this, WQMainActivity.class);
			}
			startActivity(intent);
			this.finish();
		}
		
		if(v.getId() == R.id.quanzi_clearsearch) {
			//清除搜索
			search_tex.setText("");
			search_tex.clearFocus();
			clean_search.setVisibility(View.INVISIBLE);
			mHandler.post(new Runnable() {
				public void run() {
					QuanziListAdapter adapter = new QuanziListAdapter(list, QuanziListActivity.this);
					listView.setAdapter(adapter);
				}
			});
		}		
	}		
	
	/**
	 * Every circle is stored with its own type, priority (yxj) "4" and the current user's org_id and
	 * user_id (current_user_id). These match the filters that getData uses to read the circles back.
	 */
	private void saveLocal(LinkedList<Group> list){
		// A null or empty server list stores nothing.
		if(list!=null && !list.isEmpty()){
			for(Group group : list){
				this.groupDAO.add(group.getId(), group.getName(), group.getPhoto(), "1", loginUserInfo.getOrg_id(), "4", loginUserInfo.getUser_id(), group.getType());
			}
		}
	}
	
	private void closeWin() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				wDialog.closeDialog();
			}
		});
	}
	
	class getData implements Runnable {
		public void run() {
			// Cleared at the start so an error from an earlier run is not shown again.
			msg = null;
			// Records whether the wait dialog may be open, so the finally block closes it if an
			// exception is thrown between showing and closing it.
			boolean waitShown = false;
			try {
				Map<String, String> parammap = new HashMap<String, String>();
				parammap.put("org_id", loginUserInfo.getOrg_id());
				parammap.put("type", "4");
				parammap.put("current_user_id", loginUserInfo.getUser_id());
				// These filters match the values that saveLocal writes: org_id, type "4" and
				// current_user_id.
				LinkedList<Group> l = groupDAO.qryListByParms(parammap);
				
				HashMap<String, String> map = loginUserInfo.getAllVersion();
				
				UserVersionDAO dao = new UserVersionDAO(QuanziListActivity.this);
				UserVersion userVersion = dao.qryUserVersion(loginUserInfo.getUser_id());
				if (userVersion == null) {
					isReload = true;
				} else {
					// A server reload is forced when either the stored or the login-supplied
					// group_user value is null or empty, or when the two differ.
					if (userVersion.getGroup_user() == null || "".equals(userVersion.getGroup_user()) || map.get("group_user") == null || "".equals(map.get("group_user"))) {
						isReload = true;
					} else if (!userVersion.getGroup_user().equals(map.get("group_user"))){
						isReload = true;
					}
				}
				// Local rows are shown at once, before any network request.
				if (l != null && l.size() > 0) {
					Message msg = new Message();
					msg.what = 1056;
					msg.obj = l;
					refrshHandler.sendMessage(msg);
				}
				
				if (list.size() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							RefrshListView();
						}
					});
				}
				
				// The server is asked only when list is empty or isReload is set; otherwise the
				// locally loaded rows stand.
				if (list.size() <= 0 || isReload || list == null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wDialog.show(QuanziListActivity.this, "正在努力请求服务器", false, false);
						}
					});
					waitShown = true;
					HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziListActivity.this);
					String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.myGroupList;
					HttpPost request = new HttpPost(url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));
					nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
					nvps.add(new BasicNameValuePair("type","4"));
					// The parameters are sent form-encoded in UTF-8, and gzip is accepted;
					// UnGzip.getInpustreamAsString reads the body.
					request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
					request.addHeader("Accept-Encoding", "gzip, deflate");
					HttpResponse response = null;
					response  = httpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if (code == HttpStatus.SC_OK) {
						String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
						BNLog.e("xml_myGroupList", rpstr);
						GroupListService groupListService = new GroupListService();
						HashMap<String, Object> map_result = groupListService.myGroupList(rpstr);
						String resCode = "";
						if (map_result.containsKey("code")) {
							resCode = (String)map_result.get("code");
						}
						// On "0000" the login's group_user value is stored, so a later getData
						// finds matching values and does not force a reload because of the
						// version.
						if ("0000".equals(resCode)) {
							dao.add(loginUserInfo.getUser_id(), map.get("group_user"), null, null);
							if (map_result.containsKey("allGroups")) {
								LinkedList<Group> gl = (LinkedList<Group>) map_result.get("allGroups");
								// Groups are saved before they are posted. An empty server list
								// posts nothing, so the rows shown before stay on screen.
								saveLocal(gl);
								if (gl != null && gl.size() > 0) {
									Message msg1 = new Message();
									msg1.what = 1056;
									msg1.obj = gl;
									refrshHandler.sendMessage(msg1);
								}
							}
						} else if (map_result.containsKey("message")) {
							msg = (String)map_result.get("message");
						} else {
							msg = "服务器正忙，请稍后重试";
						}
					} else {
						// Any HTTP status other than 200 falls back to the generic busy message.
						msg = "服务器正忙，请稍后重试";
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wDialog.closeDialog();
						}
					});
					// Cleared after a normal close so the finally block does not close the dialog
					// a second time.
					waitShown = false;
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
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				if (waitShown) {
					closeWin();
				}
				// An error dialog is posted only when some step set a non-empty msg; a successful
				// run leaves msg null.
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							bnDialog.show(msg,
									new View.OnClickListener() {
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
	};
	
	/**
	 * 长按的作用
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
			long id) {
		// The item is read from the AdapterView's own adapter, so the group at pos resolves
		// correctly under both the full-list and the search adapters.
		Group group = (Group) ((Adapter) arg0.getAdapter()).getItem(pos);
		Intent intent = new Intent();
		intent.setClass(QuanziListActivity.this, QuanziManageActivity.class);
		intent.putExtra("quanzi_id", group.getId());
		startActivity(intent);
		// Returning true reports the long press as consumed.
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> view, View v, int index, long arg3) {
		Adapter adapter = (Adapter) view.getAdapter();
		Group group = (Group) adapter.getItem(index);
		Intent intent = new Intent();
		intent.setClass(QuanziListActivity.this, GroupTalkActivity.class);
		intent.putExtra("GROUP_ID", group.getId());
		intent.putExtra("GROUP_NAME", group.getName());
		// "4" is the same type that getData queries and that the search uses.
		intent.putExtra("GROUP_TYPE", "4");
		startActivity(intent);
	}
	
	@SuppressWarnings("deprecation")  
	public void showPopWindow(View parent) {
    	
    	//创建群组弹层
    	LinearLayout l_create = (LinearLayout) view_pop.findViewById(R.id.quanzi_create);
    	// The listeners are set again each time the popup is shown, replacing the earlier ones on
    	// the same inflated view.
    	l_create.setOnClickListener(new View.OnClickListener() {   		
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setClass(QuanziListActivity.this, QuanziAddActivity.class);
    			startActivity(intent);	
    		}
    	});
    	
    	//添加成员弹窗项
    	LinearLayout l_add = (LinearLayout) view_pop.findViewById(R.id.quanzi_useradd);
    	l_add.setOnClickListener(new View.OnClickListener() {   		
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent();
				intent.setClass(QuanziListActivity.this, QuanziSearchActivity.class);
				startActivity(intent);
    		}
    	});		
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);
		// The background drawable lets outside touches dismiss the popup; the popup is anchored
		// below more_btn.
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		this.popupWindow.showAsDropDown(more_btn);
		
    }
	
	@Override
	public void afterTextChanged(Editable arg0) {
		// Every edit shows the clear control, even when the text becomes empty. A non-empty text
		// queries groupDAO.qry by name with type "4" on the UI thread, and an empty text keeps
		// whichever adapter is current.
		String search_name = search_tex.getText().toString();
		clean_search.setVisibility(View.VISIBLE);
		if (!"".equals(search_name)) {
			list_search = this.groupDAO.qry(search_name, "4");
			
			mHandler.post(new Runnable() {
				public void run() {
					QuanziListAdapter adapter = new QuanziListAdapter(list_search, QuanziListActivity.this);
					listView.setAdapter(adapter);
				}
			});
		}
	}
	
	/**
	 * TextWatcher requires this callback and onTextChanged; all of the search work happens in
	 * afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}
}
