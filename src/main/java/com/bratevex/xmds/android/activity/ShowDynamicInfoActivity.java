/*
 * Shows one dynamic post whose fields arrive as Intent extras: author, text, pictures, an optional
 * forwarded message, and two paged lists of forwards and comments loaded from the server. onCreate
 * reads the extras, creates the two list handlers, then calls initView, which binds the views and
 * starts GetZfAction and GetPlAction on background threads. Those threads send the parsed lists to
 * refrshZFHandler or refrshPLHandler on the main thread. The handlers append to zfList or plList,
 * which the adapters wrap directly, and then refresh the view. Like, forward and comment requests
 * also run on worker threads. They share errorMsg, IS_ZAN and the page counters with the UI, and
 * use mHandler for dialogs and count updates.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.DynamicShowPicGridviewAdapter;
import com.bratevex.xmds.android.adapter.ZFPLAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNDynamicListView;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.DynamicPhizView;
import com.bratevex.xmds.android.command.ListCanNestGridview;
import com.bratevex.xmds.android.command.PhizAnalysisUtil;
import com.bratevex.xmds.android.command.PhizLocalContent;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.dynamic.ZFPLService;
import com.bratevex.xmds.android.service.reg.RegFromXml;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.dynamic.DynamicDAO;
import com.bratevex.xmds.android.vo.dynamic.ZFPLVO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
 * Clicks on the return, like, forward, comment, emoji and send buttons all go to onClick, because
 * initView registers them with setOnClickListener(this); the two tab headers use
 * ShowListOnClickListen instead.
 */
public class ShowDynamicInfoActivity extends BratevexActivity {
	private BNDynamicListView zfListView;// 转发列表
	private BNDynamicListView sayListView;// 评论列表
	private ImageLoaderSD imageLoader;
	private LoginUserInfo loginInfo;
	private Button returnBtn;
	// 转发列表显示标记
	private ImageView zhanfaSAN;
	// 评论列表显示标记
	private ImageView saySan;
	// 转发列表显示按钮
	private FrameLayout showZhuanFaBtn;
	// 评论列表显示按钮
	private FrameLayout showSayBtn;
	// 转发列表布局对象
	private LinearLayout zhuanFaListCon;
	// 评论列表布局对象
	private LinearLayout sayListCon;
	// 传递过来的动态id
	private String ID;
	// 传递过来的头像url
	private String PHOTO;
	//传递的内容
	private String CONTENT;
	// 传递过来的时间
	private String ADD_TIME;
	// 传递过来的名字
	private String REALNAME;
	//传递过来的图片集合
	private String URLS;
	//传递过来的作者uuid
	private String authorid;
	//传递过来的转发数
	private String zhuanfaNum;
	//传递过来的评论数
	private String pinglunNum;
	//传递过来的标题
	private String titleName;
	//评论内容
	private LinkedList<ZFPLVO> plList;
	//转发内容
	private LinkedList<ZFPLVO> zfList;

	// 名字
	private TextView name;
	// 头像
	private ImageView face;
	// 时间
	private TextView addTime;
	// 赞
	private LinearLayout zanBtn;
	// 转发
	private LinearLayout zhuanfaBtn;
	// 评论
	private LinearLayout pinlunBtn;
	//表情
	private ImageView bqBtn;
	//转发评论VIEW
	private ScrollView zpInputCon;
	//发送按钮
	private Button sendBtn;
	// 错误信息
	private String errorMsg = "";
	/**
	 * Created during construction of the activity on the main thread, so worker Runnables post
	 * wait dialogs, message dialogs and count updates through it to run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	//已赞标记
	private boolean IS_ZAN = false;
	//发送内容标记
	private String sendTag = "";
	/**
	 * Used by the forward, comment and send paths to toggle the soft keyboard around the input
	 * area.
	 */
	private InputMethodManager imm;
	private EditText inputContent;
	/**
	 * Shown before each like, forward or comment request and closed in that request's finally
	 * block, whatever the outcome.
	 */
	private BNWaitDialog wd;
	private DynamicPhizView phizView;
	private FrameLayout rootView;
	/**
	 * A single dialog instance serves every notice on this screen; each caller passes a listener
	 * that just closes it.
	 */
	private BNDialog dia;
	// 转发刷新处理
	private Handler refrshZFHandler;
	// 评论刷新处理
	private Handler refrshPLHandler;
	/**
	 * Shows the forward count followed by its label; ZhuanfaAction rewrites it after a successful
	 * forward.
	 */
	private TextView showZFNum;
	private TextView showPLNum;
	//动态标题
	private TextView showTitle;
	//转发刷新表示
	private int zfFlag = 1021;
	//评论刷新标示
	private int plFlag = 1022;
	//转发展示PAGENO
	private int zfPageNo = 1;
	//评论展示PAGENO
	private int plPgaeNo = 1;
	//PAGESIZE
	private int pageSize = 15;
	//数据库操作对象
	private DynamicDAO dao;
	/**
	 * Holds the main post text, rendered with emoji by PhizAnalysisUtil.showFace in initView.
	 */
	private TextView content;
	//图片集合
	private ListCanNestGridview gridview;
	/**
	 * When true, initView shows transMsgCon filled from TRANS_MSG_CONTENT and TRANS_MSG_PIC;
	 * otherwise that block is set to GONE.
	 */
	private boolean IS_TRANS_MSG = false;
	private LinearLayout transMsgCon;
	private TextView transMsgTextView;
	private ListCanNestGridview transGridView;
	private String TRANS_MSG_CONTENT;
	/**
	 * Comma-separated picture URLs of the forwarded message; the whole string goes to
	 * PicShowActivity when any of its cells is tapped.
	 */
	private String TRANS_MSG_PIC;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView runs, because every findViewById there depends on
		// it.
		setContentView(R.layout.show_dynamic_info);
		// Each extra is copied only if present, so a missing one leaves its field null, or false
		// for IS_TRANS_MSG; the count Runnables in ZhuanfaAction and PindLunAction return early on
		// a null count.
		Intent intent = getIntent();
		if(intent.hasExtra("ID")){
			ID = intent.getStringExtra("ID");
		}
		if(intent.hasExtra("CONTENT")){
			CONTENT = intent.getStringExtra("CONTENT");
		}
		if (intent.hasExtra("SEND_NAME")) {
			REALNAME = intent.getStringExtra("SEND_NAME");
		}
		if (intent.hasExtra("ADD_TIME")) {
			ADD_TIME = intent.getStringExtra("ADD_TIME");
		}
		if (intent.hasExtra("PHOTO")) {
			PHOTO = intent.getStringExtra("PHOTO");
		}
		if(intent.hasExtra("URL")){
			URLS = intent.getStringExtra("URL");
		}
		if(intent.hasExtra("AUTHOR_ID")){
			authorid = intent.getStringExtra("AUTHOR_ID");
		}
		if(intent.hasExtra("ZHUANFA")){
			zhuanfaNum = intent.getStringExtra("ZHUANFA");
		}
		if(intent.hasExtra("PINGLUN")){
			pinglunNum = intent.getStringExtra("PINGLUN");
		}
		if(intent.hasExtra("NAME")){
			titleName = intent.getStringExtra("NAME");
		}
		if(intent.hasExtra("IS_TRANS_MSG")){
			IS_TRANS_MSG = intent.getBooleanExtra("IS_TRANS_MSG", false);
		}
		if(intent.hasExtra("TRANS_MSG_CONTENT")){
			TRANS_MSG_CONTENT = intent.getStringExtra("TRANS_MSG_CONTENT");
		}
		if(intent.hasExtra("TRANS_MSG_PIC_URL")){
			TRANS_MSG_PIC = intent.getStringExtra("TRANS_MSG_PIC_URL");
		}
		// Used here only to store the new forward and comment counts after a successful send.
		dao = new DynamicDAO(this);
		// Provides org_id, user_id, real name and photo for every request and for the locally
		// added list entries.
		loginInfo = LoginUserInfo.getIntance();
		imageLoader = new ImageLoaderSD(this);
		wd = new BNWaitDialog();
		dia = new BNDialog(this);
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both lists must exist before initView, because the adapters built there wrap these same
		// list objects and the handlers append to them.
		zfList = new LinkedList<ZFPLVO>();
		plList = new LinkedList<ZFPLVO>();
		// Runs on the main thread. Each item of msg.obj is appended in order to the end of zfList,
		// then the list view is refreshed; a null or empty list, or a message with another what
		// value, changes nothing. Both fetched pages and the single entry built by ZhuanfaAction
		// arrive here.
		refrshZFHandler = new Handler() {
			public void handleMessage(Message msg) {
				BNLog.e("出来转发列表返回", "出来转发");
				if (msg.what == zfFlag) {
					LinkedList<ZFPLVO> l = (LinkedList<ZFPLVO>) msg.obj;
					if (l != null && l.size() > 0) {
						for (int i = 0; i < l.size(); i++) {
							zfList.add(l.get(i));
						}
						ZFRefrshListView();
					}
				}
			};
		};
		// Mirrors refrshZFHandler for comments: PLRefrshListView is called only when a non-empty
		// list carrying plFlag has been appended to plList.
		refrshPLHandler = new Handler() {
			public void handleMessage(Message msg) {
				// 刷新列表
				if (msg.what == plFlag) {
					BNLog.e("处理评论列表返回", "处理评论");
					LinkedList<ZFPLVO> l = (LinkedList<ZFPLVO>) msg.obj;
					if (l != null && l.size() > 0) {
						for (int i = 0; i < l.size(); i++) {
							plList.add(l.get(i));
						}
						PLRefrshListView();
					}
				}
			};
		};
		// initView is called last, because it starts the fetch threads, which need the lists and
		// both handlers to exist already.
		initView();
	}

	/**
	 * Binds every view, fills the header from the extras, wires the listeners and picture grids,
	 * then fetches the first page of each list. No later code in this class requests another page.
	 */
	public void initView() {
		rootView = (FrameLayout) this.findViewById(R.id.show_dynamic_info_root_view);
		returnBtn = (Button) findViewById(R.id.show_dynamic_info_return_btn);
		returnBtn.setOnClickListener(this);
		name = (TextView) findViewById(R.id.show_dynamic_info_name);
		name.setText(REALNAME);
		content = (TextView) findViewById(R.id.show_dynamic_content);
		PhizAnalysisUtil phizUtil = new PhizAnalysisUtil(this);
		PhizLocalContent phizLocalContent = new PhizLocalContent();
		phizUtil.showFace(CONTENT, true, content);
		showZFNum = (TextView) findViewById(R.id.zhuanfa_num2);
		// For example, zhuanfaNum "3" displays as "3转发".
		showZFNum.setText(zhuanfaNum + "转发");
		showPLNum = (TextView) findViewById(R.id.show_dynamic_info_saying_nums);
		showPLNum.setText(pinglunNum + "评论");
		showTitle = (TextView) findViewById(R.id.show_dynamic_info_title);
		showTitle.setText(titleName);
		addTime = (TextView) findViewById(R.id.show_dynamic_info_time);
		addTime.setText(ADD_TIME);
		face = (ImageView) findViewById(R.id.show_dynamic_info_face);
		imageLoader.loadImage(PHOTO, face, false, true);
		ShowListOnClickListen sol = new ShowListOnClickListen();
		zfListView = (BNDynamicListView) findViewById(R.id.all_zhuanfa_list_view);
		// Pull-to-refresh here only ends the refresh animation at once; it issues no request.
		zfListView.setonRefreshListener(new BNDynamicListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				zfListView.onRefreshComplete();
			}
		});
		// The adapter wraps zfList itself, so items appended by refrshZFHandler appear after
		// notifyDataSetChanged without a new adapter.
		zfListView.setAdapter(new ZFPLAdapter(zfList, this));
		sayListView = (BNDynamicListView)findViewById(R.id.all_saying_list_view);
		sayListView.setonRefreshListener(new BNDynamicListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				sayListView.onRefreshComplete();
			}
		});
		sayListView.setAdapter(new ZFPLAdapter(plList, this));
		// Each marker image is shown together with its list container by ShowListOnClickListen, so
		// exactly one tab looks selected.
		zhanfaSAN = (ImageView) findViewById(R.id.show_dynamic_info_zhuanfa_checked);
		saySan = (ImageView) findViewById(R.id.show_dynamic_info_saying_checked);
		showZhuanFaBtn = (FrameLayout) findViewById(R.id.show_dynamic_info_show_zhuanfa_list);
		showZhuanFaBtn.setOnClickListener(sol);
		showSayBtn = (FrameLayout) findViewById(R.id.show_dynamic_info_say_list);
		showSayBtn.setOnClickListener(sol);
		zhuanFaListCon = (LinearLayout) findViewById(R.id.show_dynamic_all_zhuanfa);
		sayListCon = (LinearLayout) findViewById(R.id.show_dynamic_all_saying);
		zhuanfaBtn = (LinearLayout) findViewById(R.id.show_dynamic_info_zhuanfa_btn);
		zhuanfaBtn.setOnClickListener(this);
		pinlunBtn = (LinearLayout) findViewById(R.id.show_dynamic_info_pinlun_btn);
		pinlunBtn.setOnClickListener(this);
		zanBtn = (LinearLayout) findViewById(R.id.show_dynamic_info_zan_btn);
		zanBtn.setOnClickListener(this);
		zpInputCon = (ScrollView)findViewById(R.id.show_dynamic_info_input_zp_con);
		bqBtn = (ImageView)findViewById(R.id.show_dynamic_info_bq_btn);
		bqBtn.setOnClickListener(this);
		inputContent = (EditText)findViewById(R.id.show_dynamic_info_input_content);
		sendBtn = (Button)findViewById(R.id.show_dynamic_info_send_btn);
		sendBtn.setOnClickListener(this);
		// The emoji panel is attached to rootView and writes into inputContent; bqBtn opens it.
		phizView = new DynamicPhizView(this,rootView,inputContent);
		gridview = (ListCanNestGridview)findViewById(R.id.show_dynamic_info_show_pic);
		// URLS is a comma-separated list, so "a.jpg,b.jpg" gives two grid cells. When URLS is null
		// or empty, the grid keeps the visibility set in the layout.
		if(URLS!=null && !"".equals(URLS)){
			gridview = (ListCanNestGridview)findViewById(R.id.show_dynamic_info_show_pic);
			gridview.setVisibility(View.VISIBLE);
			String[] allUrl = URLS.split(",");
			if(allUrl!=null && allUrl.length>0){
				LinkedList<String> l = new LinkedList<String>();
				for(int i=0;i<allUrl.length;i++){
					l.add(allUrl[i]);
				}
				gridview.setAdapter(new DynamicShowPicGridviewAdapter(this, l));
			}
			// Any cell opens PicShowActivity with the full URL string, not only the tapped
			// picture; the position argument is ignored.
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					Intent intent = new Intent(ShowDynamicInfoActivity.this,PicShowActivity.class);
					intent.putExtra("urls", URLS);
					startActivity(intent);
				}
			});
		}
		transMsgCon = (LinearLayout)findViewById(R.id.dynamic_info_trans_msg_con);
		if(IS_TRANS_MSG){
			transMsgCon.setVisibility(View.VISIBLE);
			transMsgTextView = (TextView)findViewById(R.id.dynamic_info_trans_msg_name_content);
			// The forwarded text goes through PhizLocalContent.getContent before showPhiz, unlike
			// the main text, which uses showFace.
			phizUtil.showPhiz(phizLocalContent.getContent(TRANS_MSG_CONTENT), transMsgTextView);
			if(TRANS_MSG_PIC!=null && !"".equals(TRANS_MSG_PIC)){
				String[] transPicUrls = TRANS_MSG_PIC.split(",");
				if(transPicUrls!=null && transPicUrls.length>0){
				transGridView = (ListCanNestGridview)findViewById(R.id.dynamic_info_trans_msg_pic);
				transGridView.setVisibility(View.VISIBLE);
				LinkedList<String> transList = new LinkedList<String>();
				for(int i=0;i<transPicUrls.length;i++){
					transList.add(transPicUrls[i]);
				}
				transGridView.setAdapter(new DynamicShowPicGridviewAdapter(this, transList));
				transGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						Intent intent = new Intent(ShowDynamicInfoActivity.this,PicShowActivity.class);
						intent.putExtra("urls", TRANS_MSG_PIC);
						startActivity(intent);
					}
				});
				}
			}
		}else{
			transMsgCon.setVisibility(View.GONE);
		}
		// The two fetches run concurrently on separate threads. Each one increments only its own
		// page counter, in its finally block.
		new Thread(new GetZfAction()).start();
		new Thread(new GetPlAction()).start();
	}
	
	//刷新转发列表
	public void ZFRefrshListView() {
		ZFPLAdapter adapter;
		if (zfListView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) zfListView
					.getAdapter();
			adapter = (ZFPLAdapter) listAdapter.getWrappedAdapter();
		} else {
			adapter = (ZFPLAdapter) zfListView.getAdapter();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			zfListView.setAdapter(new ZFPLAdapter(zfList, this));
		}
	}
	
	//刷新评论列表
	public void PLRefrshListView() {
		ZFPLAdapter adapter;
		if (sayListView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) sayListView
					.getAdapter();
			adapter = (ZFPLAdapter) listAdapter.getWrappedAdapter();
		} else {
			adapter = (ZFPLAdapter) sayListView.getAdapter();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			sayListView.setAdapter(new ZFPLAdapter(plList, this));
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.show_dynamic_info_return_btn){
			this.finish();
		}else if(v.getId()==R.id.show_dynamic_info_zan_btn){
			// After a successful like, IS_ZAN stays true for this activity, so further taps only
			// show a notice and send no request.
			if(IS_ZAN){
				dia.show("已赞", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dia.close();
					}
				});
			}else{
				new Thread(new OperationDynamicAction()).start();
			}
		}else if(v.getId()==R.id.show_dynamic_info_zhuanfa_btn){
			zpInputCon.setVisibility(View.VISIBLE);
			// toggleSoftInput flips the keyboard's current state rather than forcing it open, so
			// it matches the same call in the send cleanup.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			sendTag = "zhuanfa";
			inputContent.setFocusable(true);
			inputContent.requestFocus();
		}else if(v.getId()==R.id.show_dynamic_info_pinlun_btn){
			zpInputCon.setVisibility(View.VISIBLE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			sendTag = "pinglun";
			inputContent.setFocusable(true);
			inputContent.requestFocus();
		}else if(v.getId()==R.id.show_dynamic_info_bq_btn){
			phizView.show();
		}else if(v.getId()==R.id.show_dynamic_info_send_btn){
			// A forward may be sent with empty text, because ZhuanfaAction substitutes a default;
			// a comment must be non-empty.
			if("zhuanfa".equals(sendTag)){
				new Thread(new ZhuanfaAction()).start();
			}else if("pinglun".equals(sendTag)){
				String content = inputContent.getText().toString();
				// Only the empty string is rejected here; text made only of spaces is sent as is.
				if(content==null ||"".equals(content)){
					dia.show("评论内容不能为空", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dia.close();
						}
					});
				}else{
					new Thread(new PindLunAction()).start();
				}
			}
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the input area and closes the screen, consuming the key so the default
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			zpInputCon.setVisibility(View.GONE);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Switches between the forward and comment tabs by showing one container and marker and hiding
	 * the other pair.
	 */
	class ShowListOnClickListen implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.show_dynamic_info_show_zhuanfa_list){
				saySan.setVisibility(View.GONE);
				sayListCon.setVisibility(View.GONE);
				zhanfaSAN.setVisibility(View.VISIBLE);
				zhuanFaListCon.setVisibility(View.VISIBLE);
			}else if(v.getId()==R.id.show_dynamic_info_say_list){
				saySan.setVisibility(View.VISIBLE);
				sayListCon.setVisibility(View.VISIBLE);
				zhanfaSAN.setVisibility(View.GONE);
				zhuanFaListCon.setVisibility(View.GONE);
			}
		}
		
	}
	// 赞动态
	class OperationDynamicAction implements Runnable {
		@Override
		public void run() {
			// Cleared first so that a message left by another request is not shown for this one.
			errorMsg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Posted to the main thread because this Runnable runs on a worker thread.
					wd.show(ShowDynamicInfoActivity.this, false, false);
				}
			});
			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(ShowDynamicInfoActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.zanDynamicUrl + "?org_id=" + loginInfo.getOrg_id()
						+ "&user_id=" + loginInfo.getUser_id() + "&message_id="
						+ ID + "&to_user_id=" + authorid;
				BNLog.e("赞动态的URL", url);
				HttpPost request = new HttpPost(url);
				// Gzip is requested, and every response body on this screen is read through
				// UnGzip.getInpustreamAsString.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					HashMap<String, Object> resMap = new RegFromXml().getResult(rpstr);
					String resCode = "";
					if (resMap.containsKey("code")) {
						resCode = (String) resMap.get("code");
					}
					// Any other code, or a missing code, which leaves resCode as "", shows the
					// server's message if it sent one and a generic busy text otherwise.
					if ("0000".equals(resCode)) {
						IS_ZAN = true;
					} else {
						if (resMap.containsKey("message")) {
							errorMsg = (String) resMap.get("message");
						} else {
							errorMsg = "服务器繁忙，请稍后重试";
						}
					}
				} else {
					errorMsg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e1) {
				errorMsg = "服务器繁忙，请稍后重试";
				e1.printStackTrace();
			} catch (ClientProtocolException e2) {
				errorMsg = "版本检查通信协议错误";
				e2.printStackTrace();
			} catch (SocketTimeoutException e4) {
				errorMsg = "服务器连接超时";
				e4.printStackTrace();
			} catch (BusinessRuntimeException e3) {
				errorMsg = e3.getMessage();
				e3.printStackTrace();
			} catch (Exception e) {
				errorMsg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Always closes the wait dialog. The error dialog is posted only when errorMsg is
				// non-empty, and both posts run in order on the same handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				if (errorMsg != null && !"".equals(errorMsg)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(errorMsg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				} 
			}
		}
	}
	/**
	 * Asks the server whether this user has already liked the post, sending user_id and message_id
	 * as a UTF-8 form. Only the text before the first comma of the body is checked: any non-empty
	 * value other than "0001" marks IS_ZAN. So "0000,x" sets it and "0001,x" does not. Failures
	 * are only printed, with no dialog, and IS_ZAN is left unchanged.
	 */
	class GetZanStateAciton implements Runnable{

		@Override
		public void run() {
			try {
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.getzanStateUrl;
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(ShowDynamicInfoActivity.this);
				HttpPost request = new HttpPost(url);
				List<BasicNameValuePair> npv = new ArrayList<BasicNameValuePair>();
				npv.add(new BasicNameValuePair("user_id", loginInfo.getUser_id()));
				npv.add(new BasicNameValuePair("message_id", ID));
				request.setEntity(new UrlEncodedFormEntity(npv, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode()==200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					if(rpstr!=null && !"".equals(rpstr)){
						String resCode = rpstr.split(",")[0];
						if(resCode!=null && !"".equals(resCode)){
							if(!"0001".equals(resCode)){
								IS_ZAN = true;
							}
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				e.printStackTrace();
			}
		}
		
	}
	// 获取转发列表
	class GetZfAction implements Runnable {
		@Override
		public void run() {
			errorMsg = "";
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowDynamicInfoActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.getZFListUrl;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("message_id", ID));
				nvps.add(new BasicNameValuePair("pageNo",zfPageNo + ""));
				nvps.add(new BasicNameValuePair("pageSize", pageSize + ""));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					if(rpStr!=null && !"".equals(rpStr)){
						HashMap<String, Object> resMap = new ZFPLService().getRes(rpStr);
						String resCode = "";
						if(resMap.containsKey("code")){
							resCode = (String)resMap.get("code");
						}
						if("0000".equals(resCode)){
							if(resMap.containsKey("allZFPL")){
								LinkedList<ZFPLVO> l = (LinkedList<ZFPLVO>)resMap.get("allZFPL");
								if(l!=null && l.size()>0){
									Message msg = new Message();
									msg.what = zfFlag;
									msg.obj = l;
									refrshZFHandler.sendMessage(msg);
								}
							}
						}else{
							if(resMap.containsKey("message")){
								errorMsg = (String)resMap.get("message");
							}else{
								errorMsg = "服务器繁忙，请稍后重试";
							}
						}
					}else{
						errorMsg = "服务器繁忙，请稍后重试";
					}
				}else{
					errorMsg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e1) {
				errorMsg = "服务器繁忙，请稍后重试";
				e1.printStackTrace();
			} catch (ClientProtocolException e2) {
				errorMsg = "版本检查通信协议错误";
				e2.printStackTrace();
			} catch (SocketTimeoutException e4) {
				errorMsg = "服务器连接超时";
				e4.printStackTrace();
			} catch (BusinessRuntimeException e3) {
				errorMsg = e3.getMessage();
				e3.printStackTrace();
			} catch (Exception e) {
				errorMsg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Incremented even when the request failed, so the first run asks for page 1 and
				// any later run for page 2 and up.
				zfPageNo++;
				if(errorMsg!=null &&!"".equals(errorMsg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(errorMsg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
	
	//转发
	class ZhuanfaAction implements Runnable{

		@Override
		public void run() {
			errorMsg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(ShowDynamicInfoActivity.this, false, false);
				}
			});
			try {
				// Read inside the worker before the request; the finally block clears the field
				// only afterwards.
				String content = inputContent.getText().toString();
				if(content==null || "".equals(content)){
					content = "转发";
				}
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.saveZFUrl;
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowDynamicInfoActivity.this);
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id",loginInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("turn_message_id",ID));
				nvps.add(new BasicNameValuePair("content",content));
				nvps.add(new BasicNameValuePair("receiver_id", loginInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("ID", loginInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("org_id", loginInfo.getOrg_id()));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode()==200){
					String rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("转发结果", rpStr);
					HashMap<String, Object> resMap = new RegFromXml().getResult(rpStr);
					String resCode="";
					if(resMap.containsKey("code")){
						resCode = (String)resMap.get("code");
					}
					if("0000".equals(resCode)){
						LinkedList<ZFPLVO> l = new LinkedList<ZFPLVO>();
						ZFPLVO VO = new ZFPLVO();
						VO.setUsername(loginInfo.getRealname());
						VO.setFaceUrl(loginInfo.getPhoto());
						VO.setContent(content);
						l.add(VO);
						Message msg = new Message();
						msg.what = zfFlag;
						msg.obj = l;
						refrshZFHandler.sendMessage(msg);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Counts from the zhuanfaNum passed in: "7" becomes 8, shows "8转发"
								// and is saved through dao.updateZFNum. The zhuanfaNum field
								// itself is not changed.
								if (zhuanfaNum == null) return;
								int pnum = new Integer(zhuanfaNum);
								pnum++;
								showZFNum.setText(pnum+"转发");
								dao.updateZFNum(ID, pnum+"");
							}
						});
						// A success text is put in errorMsg so that the shared finally block shows
						// it in the same dialog used for errors.
						errorMsg = "转发成功";
					}else{
						if(resMap.containsKey("message")){
							errorMsg = (String)resMap.get("message");
						}else{
							errorMsg = "转发失败";
						}
					}
				}else{
					errorMsg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e1) {
				errorMsg = "服务器繁忙，请稍后重试";
				e1.printStackTrace();
			} catch (ClientProtocolException e2) {
				errorMsg = "版本检查通信协议错误";
				e2.printStackTrace();
			} catch (SocketTimeoutException e4) {
				errorMsg = "服务器连接超时";
				e4.printStackTrace();
			} catch (BusinessRuntimeException e3) {
				errorMsg = e3.getMessage();
				e3.printStackTrace();
			} catch (Exception e) {
				errorMsg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Whatever the outcome, this closes the wait dialog, hides the input area, toggles
				// the keyboard and clears the typed text. The message dialog is posted after it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
						zpInputCon.setVisibility(View.GONE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						inputContent.setText("");
					}
				});
				if(errorMsg!=null &&!"".equals(errorMsg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(errorMsg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
	
	//获取评论列表
	class GetPlAction implements Runnable {
		@Override
		public void run() {
			errorMsg = "";
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowDynamicInfoActivity.this);
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.getPLListUrl;
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("message_id", ID));
				nvps.add(new BasicNameValuePair("pageNo", plPgaeNo + ""));
				nvps.add(new BasicNameValuePair("pageSize", pageSize + ""));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					String rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("获取评论列表的结果", rpStr);
					if(rpStr!=null && !"".equals(rpStr)){
						HashMap<String, Object> resMap = new ZFPLService().getRes(rpStr);
						String resCode = "";
						if(resMap.containsKey("code")){
							resCode = (String)resMap.get("code");
						}
						if("0000".equals(resCode)){
							if(resMap.containsKey("allZFPL")){
								LinkedList<ZFPLVO> l = (LinkedList<ZFPLVO>)resMap.get("allZFPL");
								if(l!=null && l.size()>0){
									Message msg = new Message();
									msg.what = plFlag;
									msg.obj = l;
									refrshPLHandler.sendMessage(msg);
								}
							}
						}else{
							if(resMap.containsKey("message")){
								errorMsg = (String)resMap.get("message");
							}else{
								// Used only when the server gives a code other than "0000" and no
								// message of its own.
								errorMsg = "获取动态评论列表失败";
							}
						}
					}
				}else{
					errorMsg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e1) {
				errorMsg = "服务器繁忙，请稍后重试";
				e1.printStackTrace();
			} catch (ClientProtocolException e2) {
				errorMsg = "版本检查通信协议错误";
				e2.printStackTrace();
			} catch (SocketTimeoutException e4) {
				errorMsg = "服务器连接超时";
				e4.printStackTrace();
			} catch (BusinessRuntimeException e3) {
				errorMsg = e3.getMessage();
				e3.printStackTrace();
			} catch (Exception e) {
				errorMsg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Advanced in finally, like zfPageNo, so a failed first fetch still moves the
				// counter to 2.
				plPgaeNo++;
				if(errorMsg!=null &&!"".equals(errorMsg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(errorMsg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
	//评论
	class PindLunAction implements Runnable{
		@Override
		public void run() {
			errorMsg = "";
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wd.show(ShowDynamicInfoActivity.this, false, false);
				}
			});
			try {
				String content = inputContent.getText().toString();
				String url = APPConstants.SERVER_PROTOCOL
						+ APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.savePLUrl;
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(ShowDynamicInfoActivity.this);
				HttpPost request = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id",loginInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("user_id",loginInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("to_user_id",authorid));
				nvps.add(new BasicNameValuePair("content",content));
				nvps.add(new BasicNameValuePair("message_id",ID));
				nvps.add(new BasicNameValuePair("pid",ID));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				if(response.getStatusLine().getStatusCode()==200){
					String rpStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					BNLog.e("评论结果", rpStr);
					HashMap<String, Object> resMap = new RegFromXml().getResult(rpStr);
					String resCode = "";
					if(resMap.containsKey("code")){
						resCode = (String)resMap.get("code");
					}
					if("0000".equals(resCode)){
						LinkedList<ZFPLVO> l = new LinkedList<ZFPLVO>();
						ZFPLVO VO = new ZFPLVO();
						VO.setUsername(loginInfo.getRealname());
						VO.setFaceUrl(loginInfo.getPhoto());
						VO.setContent(content);
						l.add(VO);
						Message msg = new Message();
						msg.what = plFlag;
						msg.obj = l;
						refrshPLHandler.sendMessage(msg);
						// Set before the count Runnable is posted, so the finally block shows this
						// success text as the dialog message.
						errorMsg = "评论成功";
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (pinglunNum == null) return;
								int pnum = new Integer(pinglunNum);
								pnum++;
								showPLNum.setText(pnum+"评论");
								dao.updatePlNum(ID,pnum+"");
							}
						});
					}else{
						if(resMap.containsKey("message")){
							errorMsg = (String)resMap.get("message");
						}else{
							errorMsg = "评论失败";
						}
					}
				}else{
					errorMsg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e1) {
				errorMsg = "服务器繁忙，请稍后重试";
				e1.printStackTrace();
			} catch (ClientProtocolException e2) {
				errorMsg = "版本检查通信协议错误";
				e2.printStackTrace();
			} catch (SocketTimeoutException e4) {
				errorMsg = "服务器连接超时";
				e4.printStackTrace();
			} catch (BusinessRuntimeException e3) {
				errorMsg = e3.getMessage();
				e3.printStackTrace();
			} catch (Exception e) {
				errorMsg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Same cleanup as in ZhuanfaAction. It is queued before the message dialog on
				// mHandler, so the input area is already hidden when the dialog appears.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
						zpInputCon.setVisibility(View.GONE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						inputContent.setText("");
					}
				});
				if(errorMsg!=null && !"".equals(errorMsg)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dia.show(errorMsg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dia.close();
								}
							});
						}
					});
				}
			}
		}
	}
	
}
