/*
 * Shows one person's profile screen and lets the viewer message them or add them to a personal
 * contact book. Identity and flags come from the launching intent; initView fills the views and
 * starts worker threads that fetch the profile and, when IS_NSR is set, an nsr list. Each worker
 * runs on a plain Thread and hands every widget change to mHandler, so views are only touched on
 * the main thread. The error text a worker collects is held in the shared msg or nsr_msg fields
 * and shown by a dialog posted from its finally block. isAdd records whether the person is already
 * in the book, so the join button does not send a repeat add request.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.base.mapper.UParam;
import com.bratevex.base.mapper.UParamParser;
import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.UserNsrAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNListView;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.addressbooks.AddressbooksService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;
import com.bratevex.xmds.android.vo.user.User;
import com.bratevex.xmds.android.vo.user.UserDAO;
import com.bratevex.xmds.android.vo.user.UserNsrInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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
 * 跳转到用户信息页面
 *
 */
public class UserInfoActivity extends BratevexActivity {
    private Button returnButton;
    private TextView nameText;
    private TextView phoneText;
    private TextView mailText;
    private ImageView picImage;
    private TextView infoText;
    private LinearLayout sendMsg;
    private User user;
    private BNDialog dia;
    private Handler mHandler;
    private BNWaitDialog wd;
    /**
     * Result or error text written by the GetIsAdd and getData workers and read by the dialog
     * runnables they post; null or empty means no dialog is shown.
     */
    private String msg;
    /**
     * Set to true when the local AddressBooksDAO already holds userId, or when the add request
     * returns code 0000 or 400; once true, the join button only shows an "already in the book"
     * dialog.
     */
    private boolean isAdd = false;
    private LinearLayout joinBook;
    private LoginUserInfo loginInfo;
    private ImageView joinBook_icon;
    private TextView joinBook_text;
    private ImageLoaderSD imageLoader;

    /**
     * These defaults stay in place when the launching intent lacks the matching extra.
     */
    private String userId = "";
    private String realname = "";
    /**
     * When true, the screen shows an existing contact-book entry: the join button becomes an edit
     * button, and showData overrides fields with the intent values.
     */
    private boolean is_txl = false;
    private String addressBook_id = "";
    
    private LinearLayout nsr_main;
    private TextView nsr_title;
    /**
     * Controls whether the nsr section is shown and whether getNsr runs, both at start and on
     * pull-to-refresh.
     */
    private boolean is_nsr = false;
    
    private BNListView bnListView;
    /**
     * Backing list shared with UserNsrAdapter; it is changed only inside runnables posted to
     * mHandler, and refrshBNListView is called after each change.
     */
    private LinkedList<UserNsrInfo> list;
    
    /**
     * Mail and mobile from the intent; in contact-book mode they replace whatever the profile
     * request returns.
     */
    private String txl_mail = "";
    private String txl_mobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        dia = new BNDialog(this);
        wd = new BNWaitDialog();
        loginInfo = LoginUserInfo.getIntance();
        // The Handler is created on the main thread, so runnables posted from worker threads run
        // there; it must exist before initView, which posts and starts the workers.
        mHandler = new Handler();
        
        Intent intent = this.getIntent();
        // The extra keys must match the ones callers put, including the spelling "USER_REALNAM".
        if(intent.hasExtra("USER_ID")) userId = intent.getStringExtra("USER_ID");
        if(intent.hasExtra("USER_REALNAM")) realname = intent.getStringExtra("USER_REALNAM");
        if(intent.hasExtra("IS_TXL")) is_txl = intent.getBooleanExtra("IS_TXL", false);
        if(intent.hasExtra("ADDRESSBOOK_ID")) addressBook_id = intent.getStringExtra("ADDRESSBOOK_ID");
        if(intent.hasExtra("IS_NSR")) is_nsr = intent.getBooleanExtra("IS_NSR", false);
        
        if(intent.hasExtra("TXL_MAIL")) txl_mail = intent.getStringExtra("TXL_MAIL");
        if(intent.hasExtra("TXL_MOBILE")) txl_mobile = intent.getStringExtra("TXL_MOBILE");
        
        // Created before initView starts getData, because showData posts imageLoader.loadImage
        // from that thread.
        imageLoader = new ImageLoaderSD(this);
        
        initView();
    }

    /**
     * Binds the views, hides sections according to the intent flags, chooses the join-button mode
     * and then starts the fetch threads; onCreate calls it once after reading the extras.
     */
    public void initView() {
        user = new User();
        list = new LinkedList<UserNsrInfo>();
        returnButton = (Button) findViewById(R.id.user_info_return);
        returnButton.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.user_info_name1);
        // Shows the name from the intent at once; showData replaces it only if the server sends a
        // usable name.
        nameText.setText(realname);
        phoneText = (TextView) findViewById(R.id.user_info_phone_num);
        mailText = (TextView) findViewById(R.id.user_info_mail_num);
        picImage = (ImageView) findViewById(R.id.user_info_face);
        infoText = (TextView) findViewById(R.id.user_info_info);
        sendMsg = (LinearLayout) findViewById(R.id.send_msg);
        sendMsg.setOnClickListener(this);
        joinBook = (LinearLayout) findViewById(R.id.join_user_book);
        joinBook.setOnClickListener(this);
        joinBook_icon = (ImageView) findViewById(R.id.user_info_join_icon);
        joinBook_text = (TextView) findViewById(R.id.user_info_join_text);
        
        nsr_main = (LinearLayout) findViewById(R.id.user_info_nsr_main);
        nsr_title = (TextView) findViewById(R.id.user_info_nsr_title);
        if(!is_nsr){
            mHandler.post(new Runnable() {
                public void run() {
                    nsr_main.setVisibility(View.GONE);
                    nsr_title.setVisibility(View.GONE);
                }
            });
        }
        bnListView = (BNListView)findViewById(R.id.user_info_nsr);
        // Pull-to-refresh starts getNsr(true), which calls onRefreshComplete in its finally block
        // so the list's refresh indicator is dismissed.
        bnListView.setonRefreshListener(new BNListView.OnRefreshListener(){
            @Override
            public void onRefresh() {
                if(is_nsr) new Thread(new getNsr(true)).start();
            }
        });
        
        
        // On your own profile the message and join actions are hidden; the check compares userId
        // with the logged-in user's id.
        if(userId.equals(loginInfo.getUser_id())){
            mHandler.post(new Runnable() {
                public void run() {
                    sendMsg.setVisibility(View.GONE);
                    joinBook.setVisibility(View.GONE);
                }
            });
        }
        
        if(is_txl){
            mHandler.post(new Runnable() {
                public void run() {
                    joinBook_icon.setBackgroundResource(R.drawable.wq_icon_xg);
                    joinBook_text.setText("修改信息");
                }
            });
        }else{
            // A local lookup, so a person who is already stored shows the "already added" dialog
            // without a network call.
            AddressBooksDAO aDao = new AddressBooksDAO(this);
            if (aDao.findParam(userId)) {
                isAdd = true;
            }
        }

        // The profile fetch always runs; getNsr(false) runs only in nsr mode and does not end a
        // refresh, because no refresh was started.
        new Thread(new getData()).start();
        if(is_nsr) new Thread(new getNsr(false)).start();
    }
    /**
     * BNListView may wrap the adapter in a HeaderViewListAdapter, so the wrapped UserNsrAdapter is
     * unwrapped first. The first call creates the adapter over list; later calls only notify it,
     * because it reads the same list instance. It must run on the main thread.
     */
    public void refrshBNListView(){
        UserNsrAdapter baseAdapter;
        if (bnListView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter hlv = (HeaderViewListAdapter) bnListView.getAdapter();
            baseAdapter = (UserNsrAdapter) hlv.getWrappedAdapter();
        } else
            baseAdapter = (UserNsrAdapter) bnListView.getAdapter();
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        } else {
            bnListView.setAdapter(new UserNsrAdapter(list, this));
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_info_return) {
            this.finish();
        } else if (v.getId() == R.id.send_msg) {
            // An empty receiver id shows an error dialog instead of opening the message screen.
            if ("".equals(userId) || userId == null) {
                dia.show("接收者ID为空", new View.OnClickListener() {
                    public void onClick(View v) {
                        dia.close();
                    }
                });
            } else {
                // Opens LatterActivity with the receiver's name and id as extras.
                Intent intent = new Intent();
                intent.setClass(this, LatterActivity.class);
                intent.putExtra("receive_realname", realname);
                intent.putExtra("receive_id", userId);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.join_user_book) {
            // In contact-book mode the edit screen is opened for addressBook_id, and this screen
            // is closed so it is not left showing stale data after the edit.
            if(is_txl){
                Intent intent = new Intent();
                intent.setClass(this, AddressBooksUpdateActivity.class);
                intent.putExtra("id", addressBook_id);
                startActivity(intent);
                this.finish();
            }else{
                // The add request runs on a worker thread; isAdd is set there once the server
                // accepts or reports a duplicate.
                if (!isAdd) {
                    new Thread(new GetIsAdd()).start();
                } else {
                    dia.show("该用户已经在您的个人通讯录中", new View.OnClickListener() {
                        public void onClick(View v) {
                            dia.close();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the getData worker thread, so every view update is posted to mHandler rather
     * than set directly. In contact-book mode the id, mail, mobile and name from the intent
     * overwrite the fetched values before anything is shown.
     */
    public void showData(User temp) {
        user = temp;
        if(is_txl){
            user.setUser_id(userId);
            user.setMail(txl_mail);
            user.setMobile(txl_mobile);
            user.setRealname(realname);
        }
        if (user.getPhoto() != null && !"".equals(user.getPhoto())) {
            String picUrl = user.getPhoto();
            if (!picUrl.startsWith("http://") && !picUrl.startsWith("www.") && !picUrl.startsWith("ftp://")) {
                if (picUrl.charAt(0) == '/') {
                    picUrl = picUrl.substring(1);
                }
                picUrl = IMConstant.IM_FILE_HTTP_PATH_PREFIX + picUrl;
            }
            // A final copy is needed because the anonymous Runnable captures it.
            final String fullUrl = picUrl;
            mHandler.post(new Runnable() {
                public void run() {
                    imageLoader.loadImage(fullUrl,picImage,false,true);
                }
            });
        }
        // A field counts as missing when it is null, empty or the literal text "null"; in that
        // case the view keeps its current text.
        if (user.getRealname() != null && !"".equals(user.getRealname()) && !"null".equals(user.getRealname())) {
            mHandler.post(new Runnable() {
                public void run() {
                    nameText.setText(user.getRealname());
                }
            });
        }
        if (user.getMobile() != null && !"".equals(user.getMobile()) && !"null".equals(user.getMobile())) {
            mHandler.post(new Runnable() {
                public void run() {
                    phoneText.setText(user.getMobile());
                }
            });
        }
        if (user.getMail() != null && !"".equals(user.getMail()) && !"null".equals(user.getMail())) {
            mHandler.post(new Runnable() {
                public void run() {
                    mailText.setText(user.getMail());
                }
            });
        }
        if (user.getKouhao() != null && !"".equals(user.getKouhao()) && !"null".equals(user.getKouhao())) {
            mHandler.post(new Runnable() {
                public void run() {
                    infoText.setText(user.getKouhao());
                }
            });
        }
    }

    /**
     * Posts the wait-dialog close to the main thread so worker code can call it.
     */
    private void closeWin() {
        mHandler.post(new Runnable() {
            public void run() {
                wd.closeDialog();
            }
        });
    }

    /**
     * Sends the add-to-book request for the viewed person (beuser_id) on behalf of the logged-in
     * user (user_id). The reply is turned into a map by AddressbooksService.common, and its "code"
     * entry selects the message. A wait dialog is shown on start and closed in the finally block.
     */
    class GetIsAdd implements Runnable {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(UserInfoActivity.this, true, false);
                }
            });
            try {
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(UserInfoActivity.this);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
                        + APPConstants.SERVER_NAME + APPUrl.addBookUrl;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("beuser_id", userId));
                nvps.add(new BasicNameValuePair("user_id", loginInfo.getUser_id()));
                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                // Gzip is requested, so the body is read through UnGzip.getInpustreamAsString
                // rather than as plain text.
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

                    AddressbooksService as = new AddressbooksService();
                    Map<String, Object> map = as.common(rpstr);
                    String returnCode = "";
                    if (map.containsKey("code")) {
                        returnCode = (String) map.get("code");
                    }
                    // Code 0000 means added, and 400 means already present; both set isAdd so
                    // later taps do not send the request again. Any other code leaves isAdd false
                    // and shows the server message or a generic failure.
                    if ("0000".equals(returnCode)) {
                        msg = "加入成功";
                        isAdd = true;
                    } else if ("400".equals(returnCode)) {
                        if (map.containsKey("message")) {
                            msg = (String) map.get("message");

                        } else {
                            msg = "对方已经存在您的通信录中";
                        }
                        isAdd = true;
                    } else {
                        if (map.containsKey("message")) {
                            msg = (String) map.get("message");

                        } else {
                            msg = "加入失败";
                        }
                    }

                } else {
                    // Any non-200 status goes through the BusinessRuntimeException catch, so its
                    // text becomes the dialog message.
                    throw new BusinessRuntimeException("服务繁忙，请稍后重试");
                }

            } catch (SocketException e) {
                msg = "服务器繁忙，请稍候重试";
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
                // Runs even when the request throws, so the wait dialog is always dismissed and
                // the collected message is shown.
                mHandler.post(new Runnable() {
                    public void run() {
                        wd.closeDialog();
                        if (msg != null && !"".equals(msg)) {
                            dia.show(msg, new View.OnClickListener() {
                                public void onClick(View v) {
                                    dia.close();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the profile as XML, which UParamParser turns into a UParam tree. A "code" of 0000 is
     * required; the items list is mapped to User objects, cached through UserDAO and shown. Any
     * other HTTP status falls back to the locally cached user.
     */
    class getData implements Runnable {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(UserInfoActivity.this, true, false);
                }
            });
            try {
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(UserInfoActivity.this);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
                        + APPConstants.SERVER_NAME + APPUrl.getUserInfo;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("user_id", userId));
                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                    BNLog.e("getUserInfo", rpstr);
                    UParamParser uParser = new UParamParser();
                    UParam uParam = uParser.XmlToUParam(rpstr);
                    String ret_code = uParam.getString("code");
                    if (!"0000".equals(ret_code)) {
                        throw new BusinessRuntimeException("获取用户信息失败");
                    }
                    // The loop overwrites u on each item, so only the last entry is saved and
                    // shown; with three items, the third one is used.
                    UParam uParam1 = (UParam) uParam.getObject("items");
                    if (uParam1 != null) {
                        List<UParam> upList = uParam1.list();
                        if (upList != null && upList.size() > 0) {
                            User u = null;
                            for (UParam up : upList) {
                                u = new User();
                                u.setUser_id(up.getString("user_id"));
                                u.setPhoto(up.getString("photo"));
                                u.setRealname(up.getString("realname"));
                                u.setKouhao(up.getString("kouhao"));
                                u.setMail(up.getString("mail"));
                                u.setMobile(up.getString("mobile"));
                            }
                            if (u != null) {
                                UserDAO userDao = new UserDAO(UserInfoActivity.this);
                                // Saved before showing, so a later visit can fall back to this
                                // record when the HTTP status is not 200.
                                userDao.saveUser(u);
                                showData(u);
                            }
                        }
                    }
                } else {
                    // 获取用户信息网络访问失败，则可以获取本地库已经存储的数据
                    UserDAO userDao = new UserDAO(UserInfoActivity.this);
                    // The fallback only covers a non-200 status; socket errors and timeouts go
                    // straight to the catch blocks without reading the local store.
                    user = userDao.getUserByUserId(userId);
                    // A record without a user id counts as absent, and the timeout message is
                    // thrown into the catch below.
                    if (user != null && user.getUser_id() != null) {
                        showData(user);
                    } else
                        throw new BusinessRuntimeException("连接超时");
                }
            } catch (SocketException e) {
                msg = "服务器连接超时";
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
                msg = "请求超时，请稍后重试";
                Log.v("===========msg=========",msg);
            } finally {
                // closeWin always dismisses the wait dialog; the message dialog is posted only
                // when msg holds text.
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            dia.show(msg, new View.OnClickListener() {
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
     * getNsr's own error text, kept apart from msg because getNsr and getData can run at the same
     * time.
     */
    String nsr_msg = "";
    /**
     * Loads the nsr list for userId. The reply uses an integer RETURN_CODE that must be 0, and a
     * DATA_LIST entry, unlike the "code"/"items" format of getData. isRefresh tells the finally
     * block whether a pull-to-refresh is waiting to be completed.
     */
    class getNsr implements Runnable {
        private boolean isRefresh = false;
        
        public getNsr(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }
        @Override
        public void run() {
            // Cleared on each run so an error from an earlier run is not shown again.
            nsr_msg = "";
            try {
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(UserInfoActivity.this);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
                        + APPConstants.SERVER_NAME + APPUrl.getUserDzda;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("user_id", userId));
                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code != 200) {
                    throw new BusinessRuntimeException("请求超时，请稍候重试");
                }
                String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                BNLog.e("getUserDzda", rpstr);
                UParamParser uParser = new UParamParser();
                UParam uParam = uParser.XmlToUParam(rpstr);
                if (uParam.getInt("RETURN_CODE").intValue() != 0) {
                    throw new BusinessRuntimeException("获取纳税人电子档案失败");
                }
                UParam uParam1 = (UParam) uParam.getObject("DATA_LIST");
                if (uParam1 != null) {
                    List<UParam> upList = uParam1.list();
                    if (upList != null && upList.size() > 0) {
                        // The rows are built into a new list off the main thread and swapped into
                        // list inside a posted runnable, so the adapter never sees list change
                        // from a worker thread. An empty or missing DATA_LIST leaves the previous
                        // rows in place.
                        final LinkedList<UserNsrInfo> newList = new LinkedList<UserNsrInfo>();
                        for (UParam up : upList) {
                            UserNsrInfo userNsrInfo = new UserNsrInfo();
                            userNsrInfo.setNsrmc(up.getString("NSRMC"));
                            userNsrInfo.setNsrlx(up.getString("NSRLX"));
                            userNsrInfo.setUser_id(up.getString("USR_ID"));
                            userNsrInfo.setIs_ybnsr(up.getString("IS_YBNSR"));
                            userNsrInfo.setZgswjg(up.getString("ZGSWJG"));
                            userNsrInfo.setZgswjg_name(up.getString("ZGSWJG_NAME"));
                            newList.add(userNsrInfo);
                        }
                       mHandler.post(new Runnable(){public void run(){
                           list.clear();
                           list.addAll(newList);
                           refrshBNListView();
                       }});
                    }
                }
            } catch (SocketException e) {
                nsr_msg = "服务器连接超时";
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                nsr_msg = "版本检查通信协议错误";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                nsr_msg = "服务器连接超时";
                e.printStackTrace();
            } catch (BusinessRuntimeException e) {
                nsr_msg = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("", msg, e);
                nsr_msg = "请求超时，请稍后重试";
            } finally {
                // Only the refresh-started run dismisses the refresh indicator; the first load at
                // start passes false.
                if (isRefresh) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            bnListView.onRefreshComplete();
                        }
                    });
                }
                // The error dialog appears for both the initial and the refresh loads whenever
                // nsr_msg was set by a catch block.
                if (nsr_msg != null && !"".equals(nsr_msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            dia.show(nsr_msg, new View.OnClickListener() {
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
    
    private class AnotherTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }
        /**
         * doInBackground()方法执行完毕之后，将执行此方法。
         * 
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }
}
