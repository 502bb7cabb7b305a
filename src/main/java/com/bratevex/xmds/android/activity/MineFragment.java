/*
 * Shows the user's "mine" screen. It inflates a layout, wires rows that open other activities, and
 * lists the organizations the logged-in user belongs to, with a two-way toggle between choosing a
 * default organization and switching to another one. Organization data comes from worker threads,
 * either read from OrgDAO or fetched from the server and then inserted into OrgDAO, and reaches
 * the UI thread through refrshHandler, which appends to the shared oragnizations list and redraws
 * it. The network runnables post most view work back through mHandler and leave error text in
 * shared string fields. Static flags in APPConstants decide whether the org list and the feedback
 * link are fetched again or reused. initView must run after inflation, because every later step
 * uses the views and helpers it creates.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.SetDefaultOrgAdapter;
import com.bratevex.xmds.android.bnservice.IMMsgServiceUtil;
import com.bratevex.xmds.android.bnservice.LoadDataService;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.app.AppService;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.service.result.group.GroupResult;
import com.bratevex.xmds.android.sft.activity.ShowMainActivity;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.app.APPDao;
import com.bratevex.xmds.android.vo.app.AppRelation;
import com.bratevex.xmds.android.vo.link.LinkVO;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.login.LoginUserVO;
import com.bratevex.xmds.android.vo.org.Oragnization;
import com.bratevex.xmds.android.vo.org.OrgDAO;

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
 * Lint's ValidFragment warning is suppressed because of the two-argument constructor. A fragment
 * the framework re-creates goes through the no-argument constructor instead, so cxt is reset in
 * initView and activity is taken from the host there when none was given.
 */
@SuppressLint("ValidFragment")
public class MineFragment extends BackHandledFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Context used for intents, dialogs, DAOs and HTTP clients. initView always overwrites it with
	 * getActivity(), so any value given to the constructor is replaced.
	 */
	private Context cxt;

	/**
	 * Activity that starts the new main screen and is then finished when the user switches
	 * organization. It keeps the constructor value, or takes the host in initView when none was
	 * given.
	 */
	private Activity activity;

	/**
	 * Root view inflated in onCreateView. Every findViewById in initView goes through it, so it
	 * must be set before initView runs.
	 */
	private View v;

	/**
	 * Row that opens PersonalSettingActivity.
	 */
	private FrameLayout grzl;

	private FrameLayout grtxl;

	/**
	 * Row that opens GroupActivity. initView hides it together with group_line for organization id
	 * "1".
	 */
	private FrameLayout mygroup;

	private FrameLayout myquanzi;

	private FrameLayout sz;

	/**
	 * Row that opens SearchCommonActivity. It is hidden for organization id "1".
	 */
	private FrameLayout find;//查找

	/**
	 * Row that opens AddressBooksActivity. It is hidden for organization id "1" and for user type
	 * "2".
	 */
	private FrameLayout txl_org;// 组织通讯录

	/**
	 * Filled by ImageLoaderSD from the photo value of the login singleton.
	 */
	private ImageView user_photo;

	private TextView user_realname;

	/**
	 * Shows the organization's short name, falling back to the full organization name when the
	 * short name is null.
	 */
	private TextView wei_name;

	private LinearLayout org_main;

	/**
	 * Container of the two toggle buttons. Its background switches between the left and right
	 * drawables to show which list mode is active.
	 */
	private LinearLayout qh_btn_bg;

	private TextView qh_btn_left;

	private TextView qh_btn_right;

	/**
	 * Organization list. Its adapter is SetDefaultOrgAdapter, and its height is set from the
	 * measured items so it does not scroll on its own.
	 */
	private ListView wei_listView;

	/**
	 * Clickable only for user type "1" outside organization "1"; in every other case initView
	 * hides it.
	 */
	private FrameLayout mydaiban;//待办

	/**
	 * Feedback row. It is made visible only once a link name is known, and only for organization
	 * "1" or user type "2".
	 */
	private FrameLayout yjfk_main;//意见反馈

	private ImageView group_line;//我的群组的分割线

	// 意见反馈
	private ImageView yjfk_line;

	/**
	 * Label set to APPConstants.LINK_NAME whenever the feedback row is shown.
	 */
	private TextView yjfk_text;

	/**
	 * Singleton from LoginUserInfo.getIntance(). Visibility rules read it, and the item dialogs
	 * and SetDefWAction write the default or current organization back into it.
	 */
	private LoginUserInfo loginUserInfo;

	/**
	 * Dispatches on the clicked view's id. Most branches start an activity through cxt. The two
	 * toggle buttons flip IS_SETORG and redraw the list, and the feedback row either opens an
	 * external link through registerToken or opens a group talk screen.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.mine_main_grzl){
			Intent intent = new Intent();
			intent.setClass(cxt, PersonalSettingActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.mine_main_grtxl){
		    Intent intent = new Intent();
		    intent.setClass(cxt, AddressBooksPersonalActivity.class);
		    startActivity(intent);
		}else if(v.getId() == R.id.mine_main_group){
		    Intent intent = new Intent();
		    intent.setClass(cxt, GroupActivity.class);
		    startActivity(intent);
		}else if(v.getId() == R.id.mine_main_quanzi){
		    Intent intent = new Intent();
		    intent.setClass(cxt, QuanziListActivity.class);
		    startActivity(intent);
		}else if(v.getId() == R.id.mine_main_sz){
			Intent intent = new Intent();
			intent.setClass(cxt, SettingActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.mine_main_find){
		    Intent intent = new Intent();
		    intent.setClass(cxt, SearchCommonActivity.class);
		    startActivity(intent);
		}else if(v.getId() == R.id.mine_org_txl){
			Intent intent = new Intent();
			intent.setClass(cxt, AddressBooksActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.mine_main_wei_btn_left){
		    // The flag is set before posting, so the RefrshListView call inside the runnable marks
		    // the default organization. For example, a default_org_id of "12" becomes the
		    // adapter's select_id.
		    IS_SETORG = true;
            // 左边按钮
            mHandler.post(new Runnable() {
                public void run() {
                    qh_btn_bg.setBackgroundResource(R.drawable.mine_icon_qh_left);
                    qh_btn_left.setTextColor(getResources().getColor(R.color.white));
                    qh_btn_right.setTextColor(getResources().getColor(R.color.platform_bottom_yellow));
                    RefrshListView();
                }
            });
		}else if(v.getId() == R.id.mine_main_wei_btn_right){
            // With the flag false, RefrshListView marks the current org_id instead, so the same
            // list now shows which organization is active rather than which is the default.
            IS_SETORG = false;
            // 右边按钮
            mHandler.post(new Runnable() {
                public void run() {
                    qh_btn_bg.setBackgroundResource(R.drawable.mine_icon_qh_right);
                    qh_btn_left.setTextColor(getResources().getColor(R.color.platform_bottom_yellow));
                    qh_btn_right.setTextColor(getResources().getColor(R.color.white));
                    RefrshListView();
                }
            });
		}else if(v.getId() == R.id.mine_main_daiban){
		    Intent intent = new Intent();
		    intent.setClass(cxt, CalendarListActivity.class);
		    startActivity(intent);
		}else if(v.getId() == R.id.mine_main_yjfk){
		    try {
                // Link type "2" takes the external-link path. Any other value opens
                // GroupTalkActivity, using LINK_ID as the group id and LINK_NAME as its title.
                if("2".equals(APPConstants.LINK_TYPE)){
                    //外部链接类型
                    Map<String,String> map = new HashMap<String,String>();
                    // Relations are filtered by target_type "3" and the current LINK_ID. Only the
                    // first match is used, and an empty or null result does nothing.
                    map.put("target_type", "3");
                    map.put("target_id", APPConstants.LINK_ID);
                    APPDao appDao = new APPDao(cxt);
                    LinkedList<AppRelation> appRelations = appDao.getAppJoinRelations(map);
                    if(appRelations != null && appRelations.size() > 0){
                        AppRelation appRelation = appRelations.get(0);
                        // registerToken may make an HTTP request, so it runs on a new thread
                        // rather than on the click thread.
                        new Thread(new registerToken(appRelation)).start();
                    }
                }else{
                    Intent intent_talk = new Intent();
                    intent_talk.setClass(cxt, GroupTalkActivity.class);
                    intent_talk.putExtra("GROUP_ID", APPConstants.LINK_ID);
                    intent_talk.putExtra("GROUP_NAME", APPConstants.LINK_NAME);
                    intent_talk.putExtra("START_LINK_FLAG", "true");
                    intent_talk.putExtra("GROUP_TYPE", "7");
                    cxt.startActivity(intent_talk);
                }
            } catch (BusinessRuntimeException e) {
                Toast.makeText(cxt, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
		}
	}

	/**
	 * Runnable that opens the app behind a link relation. One specific app id or name is launched
	 * in-process with the user's credentials. A relation with a forward URL first requests a
	 * credit value from the server and then opens the URL. Anything else only shows a toast.
	 */
	class registerToken implements Runnable{
        private AppRelation appVO;
        public registerToken(AppRelation appVO){
            this.appVO = appVO;
        }
        @Override
        public void run() {
            try {
                // Matches on either the app id literal or the app name literal. ShowMainActivity
                // receives the login user code and password as extras, and no request is made.
                if("000501".equals(appVO.getApp_id()) || "税付通".equals(appVO.getApp_name())){
                    // 税务客户端
                    Intent intent = new Intent();
                    intent.setClass(cxt, ShowMainActivity.class);
                    intent.putExtra("username", loginUserInfo.getUser_code());
                    intent.putExtra("password", loginUserInfo.getPassword());
                    cxt.startActivity(intent);
                }else if(appVO.getForward_url() != null && !"".equals(appVO.getForward_url())){
                    HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
                    String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
                            + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                            + APPUrl.registerToken;
                    // Credentials come from the stored login user. An empty stored password is
                    // replaced by the in-memory one, and with no stored user both fields are sent
                    // as empty strings.
                    LoginUserDao dao = new LoginUserDao(cxt);
                    LoginUserVO VO = dao.getLoginUser();
                    String username = "";
                    String pwd = "";
                    if(VO != null){
                        username = VO.getUsername();
                        pwd = VO.getPassword();
                        if("".equals(pwd)){
                            pwd = loginUserInfo.getPassword();
                        }
                    }
                    HttpPost request = new HttpPost(url);
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("user_code", username));
                    nvps.add(new BasicNameValuePair("password", pwd));
                    nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
                    nvps.add(new BasicNameValuePair("token_handler","1"));
                    nvps.add(new BasicNameValuePair("apply_id",appVO.getApp_id()));
                    nvps.add(new BasicNameValuePair("apply_flag","3"));
                    nvps.add(new BasicNameValuePair("link_id", appVO.getTarget_id()));
                    nvps.add(new BasicNameValuePair("source_type", "ANDROID"));
                    // The body is a UTF-8 form post. Gzip is requested, and UnGzip reads the
                    // response stream accordingly.
                    request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                    request.addHeader("Accept-Encoding", "gzip, deflate");
                    HttpResponse response = httpClient.execute(request);
                    int code = response.getStatusLine().getStatusCode();
                    if (code == HttpStatus.SC_OK) {
                        String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                        if(rpstr != null && !"".equals(rpstr)){
                            // The reply is read as comma-separated fields, a code followed by a
                            // credit. For example, "0000,abc" gives credit "abc", and a
                            // forward_url F becomes F?wq_credit=abc.
                            String[] ss = rpstr.split(",");
                            if(ss.length > 1){
                                String recode = ss[0];
                                if("0000".equals(recode)){
                                    String credit = ss[1];

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(appVO.getForward_url()+ "?wq_credit="+credit);
                                    intent.setData(content_url);
                                    ((Activity) cxt).startActivity(intent);

                                }else{
                                    // A non-"0000" code keeps the whole raw reply in msg, prefixed
                                    // by the failure text.
                                    msg = "用户验证失败："+rpstr;
                                }
                            }else{
                                // A reply with no comma, meaning one field, is treated as a
                                // failure in the same way.
                                msg = "用户验证失败："+rpstr;
                            }
                        }
                    }
                }else{
                    // run() executes on a worker thread, so the toast is posted to mHandler's
                    // thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(cxt, "功能建设中，敬请期待", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

	/**
	 * Used when the framework re-creates the fragment. All state is then built in initView.
	 */
	public MineFragment(){

	}

	/**
	 * Only activity survives from these arguments, because initView replaces context with
	 * getActivity().
	 */
	public MineFragment(Context context, Activity activity){
		this.cxt = context;
		this.activity = activity;
	}

	/**
	 * Inflates with attachToRoot false, because the fragment manager attaches the returned view. v
	 * is assigned before initView, which depends on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.mine_main, container, false);
		initView();
		return v;
	}


    /**
     * Creates the shared list and refrshHandler first, so the loader threads started at the end
     * have somewhere to deliver their results. Then it binds views and applies the org-id and
     * user-type visibility rules.
     */
    public void initView(){
        oragnizations = new LinkedList<Oragnization>();
		// Created during onCreateView, so handleMessage runs on that thread. It appends every
		// organization in the message to the shared list without checking for duplicates, then
		// redraws the list.
		refrshHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				LinkedList<Oragnization> l = (LinkedList<Oragnization>) msg.obj ;
				for (int i = 0; i < l.size(); i++) {
					oragnizations.add(l.get(i));
				}
				RefrshListView();
			}
        };
        // Always replaces any constructor context with the current host.
        cxt = getActivity();
        if (activity == null) {
            activity = getActivity();
        }
        // The same singleton instance is shared with the runnables and dialog callbacks below.
        this.loginUserInfo = LoginUserInfo.getIntance();
        bnWaitDialog = new BNWaitDialog();
        bnDialog = new BNDialog(cxt);// 告警用
        orgDAO = new OrgDAO(cxt);

        grzl = (FrameLayout) v.findViewById(R.id.mine_main_grzl);
        grzl.setOnClickListener(this);
        grtxl = (FrameLayout) v.findViewById(R.id.mine_main_grtxl);
        grtxl.setOnClickListener(this);
        mygroup = (FrameLayout) v.findViewById(R.id.mine_main_group);
        mygroup.setOnClickListener(this);
        group_line = (ImageView) v.findViewById(R.id.mine_group_line);
        find = (FrameLayout) v.findViewById(R.id.mine_main_find);
        find.setOnClickListener(this);
        txl_org = (FrameLayout) v.findViewById(R.id.mine_org_txl);
        txl_org.setOnClickListener(this);
        org_main = (LinearLayout) v.findViewById(R.id.mine_org_main);
        // Organization id "1" hides the group row, its divider, search and the organization
        // address book.
        if(loginUserInfo != null && loginUserInfo.getOrg_id().equals("1")){
            mygroup.setVisibility(View.GONE);
            group_line.setVisibility(View.GONE);
            find.setVisibility(View.GONE);
            txl_org.setVisibility(View.GONE);
        }
        if(loginUserInfo != null && loginUserInfo.getUser_type().equals("2")){
            txl_org.setVisibility(View.GONE);
        }
        myquanzi = (FrameLayout) v.findViewById(R.id.mine_main_quanzi);
        myquanzi.setOnClickListener(this);
        mydaiban = (FrameLayout) v.findViewById(R.id.mine_main_daiban);
        // Both conditions must hold for the to-do row to stay clickable. For example, user type
        // "1" in organization "1" hides it.
        if(loginUserInfo != null && loginUserInfo.getUser_type().equals("1") && !"1".equals(loginUserInfo.getOrg_id())){
            mydaiban.setOnClickListener(this);
        }else{
            mydaiban.setVisibility(View.GONE);
        }
        sz = (FrameLayout) v.findViewById(R.id.mine_main_sz);
        sz.setOnClickListener(this);
        qh_btn_bg = (LinearLayout) v.findViewById(R.id.mine_main_wei_btn);
        qh_btn_left = (TextView) v.findViewById(R.id.mine_main_wei_btn_left);
        qh_btn_left.setOnClickListener(this);
        qh_btn_right = (TextView) v.findViewById(R.id.mine_main_wei_btn_right);
        qh_btn_right.setOnClickListener(this);
        wei_listView = (ListView) v.findViewById(R.id.mine_main_wei_list);
        wei_listView.setOnItemClickListener(this);
        wei_name = (TextView) v.findViewById(R.id.mine_main_wei_name);
        user_photo = (ImageView) v.findViewById(R.id.mine_main_grzl_photo);
        imageLoader = new ImageLoaderSD(cxt);
        BNLog.e("当前登录用户的用户头像", loginUserInfo.getPhoto());
        // The photo value is also logged on the line above before loading.
        imageLoader.loadImage(loginUserInfo.getPhoto(), user_photo, false, true);
        user_realname = (TextView) v.findViewById(R.id.mine_main_grzl_name);

        yjfk_main = (FrameLayout) v.findViewById(R.id.mine_main_yjfk);
        yjfk_main.setOnClickListener(this);
        yjfk_line = (ImageView) v.findViewById(R.id.mine_main_yjfk_line);
        yjfk_text = (TextView) v.findViewById(R.id.find_main_yjfk_name);

        // Posted, so the name texts are set after initView returns. A null real name shows as an
        // empty string.
        mHandler.post(new Runnable() {
            public void run() {
                user_realname.setText(loginUserInfo
                        .getRealname() == null ? "" : loginUserInfo.getRealname());
                wei_name.setText(loginUserInfo.getOrg_jc() ==null?loginUserInfo.getOrg_name():loginUserInfo.getOrg_jc());
            }
        });
        // While IS_UPLOAD_ORGS is true the list is fetched from the server. Otherwise it is read
        // from the local store.
        if(APPConstants.IS_UPLOAD_ORGS){
            new Thread(new myOrg()).start();
        }else{
            new Thread(new loadLocalOrg()).start();
        }
//      首次加载时调用接口获取链接，之后使用已加载的链接.
          if(APPConstants.IS_LINK_LOAD){
              new Thread(new LoadLink()).start();
          }else if("1".equals(loginUserInfo.getOrg_id())){
              // 平台用户
              mHandler.post(new Runnable() {
                  public void run() {
                      yjfk_text.setText(APPConstants.LINK_NAME);
                      yjfk_main.setVisibility(View.VISIBLE);
                      yjfk_line.setVisibility(View.VISIBLE);
                  }
              });
          }else if("2".equals(loginUserInfo.getUser_type())){
              // 普通用户
              mHandler.post(new Runnable() {
                  public void run() {
                      yjfk_text.setText(APPConstants.LINK_NAME);
                      yjfk_main.setVisibility(View.VISIBLE);
                      yjfk_line.setVisibility(View.VISIBLE);
                  }
              });
          }
    }


    /**
     * Fetches the link list for organization "1" with scope "2" and parses it with
     * AppService.getLinks. On code "0000" it copies link data into APPConstants and shows the
     * feedback row.
     */
    class LoadLink implements Runnable{
        @Override
        public void run() {
            try {
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(cxt);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
                        + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.getAllLinks;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("org_id", "1"));//目前只是平台组织
                nvps.add(new BasicNameValuePair("scope", "2"));
                request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                    AppService appService = new AppService();
                    HashMap<String, Object> map_result = appService.getLinks(rpstr);
                    String resCode = "";
                    // A result without a "code" key leaves resCode empty, which then falls to the
                    // failure branch.
                    if(map_result.containsKey("code")){
                        resCode = (String) map_result.get("code");
                    }
                    if("0000".equals(resCode)){
                        //成功
                        if(map_result.containsKey("links")){
                            LinkedList<LinkVO> l = (LinkedList<LinkVO>)map_result.get("links");
                            if(l != null && l.size() > 0){
                                // Each non-null field overwrites the static, so the last link with
                                // a value wins. For example, links A then B, both with ids, leave
                                // LINK_ID as B's id.
                                for (LinkVO vo : l) {
                                    if(vo != null && vo.getLink_id() != null ){
                                        APPConstants.LINK_ID = vo.getLink_id();
                                    }
                                    if(vo != null && vo.getName() != null ){
                                        APPConstants.LINK_NAME = vo.getName();
                                    }
                                    if(vo != null && vo.getType() != null ){
                                        APPConstants.LINK_TYPE = vo.getType();
                                    }
                                }
                                // IS_LINK_LOAD is cleared only when both id and name are
                                // non-empty. Otherwise the next initView fetches again.
                                if(!"".equals(APPConstants.LINK_ID) && !"".equals(APPConstants.LINK_NAME)){
                                    APPConstants.IS_LINK_LOAD = false;
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            if("1".equals(loginUserInfo.getOrg_id())){
                                                // 平台用户
                                                yjfk_text.setText(APPConstants.LINK_NAME);
                                                yjfk_main.setVisibility(View.VISIBLE);
                                                yjfk_line.setVisibility(View.VISIBLE);
                                            }else if("2".equals(loginUserInfo.getUser_type())){
                                                // 普通用户
                                                yjfk_text.setText(APPConstants.LINK_NAME);
                                                yjfk_main.setVisibility(View.VISIBLE);
                                                yjfk_line.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }else{
                        //失败
                        if(map_result.containsKey("message")){
                            // Failure text goes to ling_msg, which is separate from msg.
                            ling_msg = (String)map_result.get("message");
                        }else{
                            ling_msg = "服务器穿越了";
                        }
                    }
                }else{
                    ling_msg = "服务器穿越了";
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Chooses the adapter's static select_id by mode. An existing adapter is refreshed and
	 * re-measured on mHandler's thread. Otherwise a new adapter is built over the shared list and
	 * measured at once. This method is called from click handlers, refrshHandler and the
	 * SetDefWAction worker thread.
	 */
	public void RefrshListView() {
	    if(IS_SETORG){
	        SetDefaultOrgAdapter.select_id = loginUserInfo.getDefault_org_id();
	    }else{
	        SetDefaultOrgAdapter.select_id = loginUserInfo.getOrg_id();
	    }
        // Cached in the adapter field so the posted runnable can reach it.
        adapter = (SetDefaultOrgAdapter) wei_listView.getAdapter();
        if (adapter != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(wei_listView);
                }
            });
        } else {
            // The adapter wraps the same oragnizations list that refrshHandler appends to, so
            // later appends appear after notifyDataSetChanged.
            wei_listView.setAdapter(new SetDefaultOrgAdapter(cxt, oragnizations));
            setListViewHeightBasedOnChildren(wei_listView);
        }
	}

	/**
	 * Reads the user's organizations from OrgDAO on a worker thread. The list is handed to
	 * refrshHandler only when it is non-empty.
	 */
	class loadLocalOrg implements Runnable{
	    @Override
	    public void run() {
	        LinkedList<Oragnization> l = orgDAO.getLocalOrg(null,loginUserInfo.getUser_id());
	        if (l != null && l.size() > 0) {
                Message msg = new Message();
                msg.obj = l;
                refrshHandler.sendMessage(msg);
            }
	        // Starts a server fetch only when IS_UPLOAD_ORGS is true and nothing was found
	        // locally.
	        if(APPConstants.IS_UPLOAD_ORGS && (l == null || l.size() <= 0)){
	            // 开启多线程，获取所有组织机构并刷新主菜单
                new Thread(new myOrg()).start();
            }
	    }
	}

	/**
	 * Shows a wait dialog, posts user_id to the joined-organizations URL and parses the reply with
	 * GetAllOrgFromXML.myJoinOrgs. On "0000" it clears IS_UPLOAD_ORGS, delivers the list to the UI
	 * and stores each organization in OrgDAO.
	 */
	class myOrg implements Runnable{
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    bnWaitDialog.show(cxt,
                            "正在同步我加入的组织列表...", true,
                            false);
                }
            });
            try {
                HttpClient httpClient = HttpClientUtil
                        .getSafeHttpClient(cxt);
                String url = APPConstants.SERVER_PROTOCOL
                        + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT
                        + APPConstants.SERVER_NAME + APPUrl.qryUserInOrg;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("user_id", loginUserInfo
                        .getUser_id()));
                request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    String rpstr = UnGzip.getInpustreamAsString(response
                            .getEntity().getContent());
                    GetAllOrgFromXML getAllOrgFromXML = new GetAllOrgFromXML();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map = getAllOrgFromXML.myJoinOrgs(rpstr);
                    if ("0000".equals(map.get("code"))) {
                        // Cleared even when the returned list is empty, so later screens read
                        // locally instead of fetching.
                        APPConstants.IS_UPLOAD_ORGS = false;
                        LinkedList<Oragnization> l = (LinkedList<Oragnization>) map
                                .get("allOrg");
                        if (l != null && l.size() > 0) {
                            // The message is sent before the inserts, so the list can draw while
                            // the rows are still being written.
                            Message msg = new Message();
                            msg.obj = l;
                            refrshHandler.sendMessage(msg);
                            for (Oragnization org : l) {
                                orgDAO.insertOrg(org);
                            }
                        }
                    } else {
                        // A missing "message" key gives null. null differs from "", so msg becomes
                        // null, and the finally block then shows no dialog.
                        if (!"".equals(map.get("message"))) {
                            msg = (String) map.get("message");
                        } else {
                            msg = "获取组织列表失败";
                        }
                    }
                } else {
                    msg = "获取组织列表失败";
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
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                msg = "请求超时，请稍候重试";
                e.printStackTrace();
            } finally {
                // The wait dialog is always closed, whether the request succeeded or failed.
                mHandler.post(new Runnable() {
                    public void run() {
                        bnWaitDialog.closeDialog();
                    }
                });
                // msg is tested on the worker thread, and the posted runnable reads the field
                // again when it runs.
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            bnDialog.show(msg,
                                    new View.OnClickListener() {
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
     * 动态设置listview的高度
     * 在我们使用listview的时候，我们经常会碰到这样的一种情况，就是说一个页面上非要放置多个listview的时候，
     * 就会出现滚动条混乱的情况，这时候就要对listview的高度进行控制。 实现原理：我们需要对listview的每一个item进行测量
     * 自动计算出每个item的高度 前提是：Adapter必须是继承BaseAdapter
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {

        // 获取ListView对应的Adapter
        SetDefaultOrgAdapter listAdapter = (SetDefaultOrgAdapter) listView.getAdapter();
        // A null adapter leaves the height unchanged.
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Each item view is built fresh with no recycled view so that it can be measured.
                View listItem = listAdapter.getView(i, null, listView);
                // Zero for both specs means MeasureSpec UNSPECIFIED, so each item reports its
                // natural height.
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds one divider per gap. For example, three items of 60 px with a 1 px divider give
            // 180 + 2 = 182. With zero items the divider term is negative, so a 1 px divider gives
            // -1.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }


    /**
     * Bound to the Looper of the thread that constructs the fragment. Every runnable posted from
     * the worker threads runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler();

    /**
     * Shared list backing the adapter. It is recreated in initView and grown only in
     * refrshHandler; onItemClick indexes into it by position.
     */
    private LinkedList<Oragnization> oragnizations;

    private BNDialog bnDialog;

    private BNWaitDialog bnWaitDialog;

    /**
     * Built in initView. It receives the organization lists sent by loadLocalOrg and myOrg.
     */
    private Handler refrshHandler;

    private OrgDAO orgDAO;

    /**
     * The item last tapped. The dialog callbacks read this field when they run, not a value
     * captured at tap time.
     */
    private Oragnization oragnization;

    private SetDefaultOrgAdapter adapter;

    //true:默认组织；false：切换组织（包括平台）
    private boolean IS_SETORG = true;

    private ImageLoaderSD imageLoader;

    /**
     * Error text shared by the worker runnables and the dialogs they post. An empty or null value
     * means nothing is shown.
     */
    private String msg = "";

    /**
     * Failure text set by LoadLink.
     */
    String ling_msg = "";

    /**
     * pos indexes the shared list. Tapping the organization that is already the default, or
     * already current in switch mode, opens no dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
        oragnization = oragnizations.get(pos);
        if(IS_SETORG){
            //表示当前是设置默认组织
            mHandler.post(new Runnable() {
                public void run() {
                    if(!oragnization.getId().equals(loginUserInfo.getDefault_org_id())){
                        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
                        builder.setTitle("设置默认组织");
                        builder.setMessage("确认设置？")
                               .setCancelable(false)
                               .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,int id) {
                                       // The server call runs on a new thread, while the local
                                       // default is set at once. SetDefWAction sets it again when
                                       // the reply is "0000".
                                       new Thread(new SetDefWAction(oragnization.getId())).start();
                                       loginUserInfo.setDefault_org_id(oragnization.getId());
                                       dialog.dismiss();
                                   }
                               })
                               .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,int id) {
                                       dialog.cancel();
                                   }
                               });
                        builder.create();
                        builder.show();
                    }
                }
            });
        }else{
            //表示当前是切换组织
            mHandler.post(new Runnable() {
                public void run() {
                    if(!oragnization.getId().equals(loginUserInfo.getOrg_id())){
                        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
                        builder.setTitle("切换组织/平台");
                        builder.setMessage("确认切换？")
                               .setCancelable(false)
                               .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,int id) {
                                       // Copies the chosen organization into the login singleton
                                       // before the next main screen reads it.
                                       loginUserInfo.setOrg_code(oragnization.getCode());
                                       loginUserInfo.setOrg_id(oragnization.getId());
                                       loginUserInfo.setOrg_name(oragnization.getName());
                                       loginUserInfo.setUser_type(oragnization.getUser_type());
                                       Intent intent = new Intent();
                                       intent.putExtra("target","SETTING");
                                       intent.putExtra("IS_LOGIN", true);
                                       // Organization id "1" goes to PlatformMainActivity, and any
                                       // other id goes to WQMainActivity.
                                       if("1".equals(oragnization.getId())){
                                           intent.setClass(cxt, PlatformMainActivity.class);
                                       }else{
                                           intent.setClass(cxt, WQMainActivity.class);
                                       }
                                       APPConstants.IS_NOTICE = true;
                                       APPConstants.IS_GROUP_USER_LOAD = true;
                                       // The service is found by its class-name string and stopped
                                       // only if it is running. The IM service is then restarted
                                       // for the new organization.
                                       if(APPConstants.isServiceRunning(cxt, "com.bratevex.xmds.android.bnservice.LoadDataService")){
                                           Intent startIntent = new Intent(cxt, LoadDataService.class);
                                           cxt.stopService(startIntent);
                                       }
                                       IMMsgServiceUtil imMsgServiceUtil = new IMMsgServiceUtil(cxt);
                                       imMsgServiceUtil.reStartService();
                                       // The new main screen is started before the host is
                                       // finished. This uses the activity passed to the
                                       // constructor, or the host when none was passed.
                                       activity.startActivity(intent);
                                       activity.finish();
                                       dialog.dismiss();
                                   }
                               })
                               .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,int id) {
                                       dialog.cancel();
                                   }
                               });
                        builder.create();
                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * 设置默认组织接口
     */
    class SetDefWAction implements Runnable {
        /**
         * Organization id sent to the server as the new default.
         */
        private String ORG_ID = "";

        public SetDefWAction(String org_id) {
            ORG_ID = org_id;
        }

        @Override
        public void run() {
            // Cleared first, so an earlier error is not shown again after this request.
            msg = "";
            mHandler.post(new Runnable() {
                public void run() {
                    bnWaitDialog.show(cxt, "正在保存默认围设置...",
                            true, false);
                }
            });
            try {
                HttpClient httpClient = HttpClientUtil
                        .getSafeHttpClient(cxt);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
                        + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
                        + APPUrl.setDefWUrl;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("user_id", LoginUserInfo
                        .getIntance().getUser_id()));
                nvps.add(new BasicNameValuePair("org_id", ORG_ID));
                request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    String rpstr = UnGzip.getInpustreamAsString(response
                            .getEntity().getContent());
                    GroupService groupService = new GroupService();
                    GroupResult result = new GroupResult();
                    // The reply is parsed with GroupService.getAddGroup, and only its code and
                    // message are read.
                    result = groupService.getAddGroup(rpstr);
                    if ("0000".equals(result.getCode())) {
                        loginUserInfo
                                .setDefault_org_id(ORG_ID);
                    	// Runs on the worker thread. RefrshListView posts its refresh when an
                    	// adapter already exists.
                    	RefrshListView();
                    } else {
                        if (result.getMessage() != null && !"".equals(result.getMessage())) {
                            msg = result.getMessage();
                        } else {
                            msg = "设置默认围失败";
                        }
                    }
                } else {
                    msg = "设置默认围失败";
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
                e.printStackTrace();
                msg = "服务器繁忙，请稍后重试";
            } finally {
                mHandler.post(new Runnable() {
                    public void run() {
                        bnWaitDialog.closeDialog();
                    }
                });
                // Unlike myOrg, the empty check on msg is made inside the posted runnable.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (msg != null && !"".equals(msg)) {
                            bnDialog.show(msg,
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            bnDialog.close();
                                        }
                                    });

                        }
                    }
                });
            }
        }
    }

    /**
     * Always returns false; no back handling is done in this fragment.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Always returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        return false;
    }
}
