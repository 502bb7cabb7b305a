/*
 * Screen that lists users for an '@' pick and returns the tapped one to its caller. onCreate reads
 * the id, type and fw_user_ids extras. init then wires the views, builds both dialogs and both
 * handlers on the UI thread, and starts getUsers on a new thread. For type "7", getUsers posts the
 * id to the server. For type "1", it reads the group's members from GroupDAO and, only when none
 * are stored, fetches them and rewrites the local copy. Every change to list and every adapter
 * rebuild is posted to the UI thread, and errors are left in msg and shown in a dialog.
 */
package com.bratevex.xmds.android.command;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.base.mapper.UParam;
import com.bratevex.base.mapper.UParamParser;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.AtSelectAdapter;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.result.user.UserResult;
import com.bratevex.xmds.android.service.user.UserService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.group.GroupUser;
import com.bratevex.xmds.android.vo.user.User;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AtCheckView extends BratevexActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static so other screens can post ADD_AT_USER_FLAG messages carrying a User into this screen;
     * it is replaced each time init runs.
     */
    public static Handler RefrushHandler;
    /**
     * Backing list for the adapter; it is created by whichever of the worker thread or
     * RefrushHandler gets to it first, and after that it is only appended to.
     */
    private LinkedList<User> list;
    private ListView atList;
    private AtSelectAdapter atAdapter;
    /**
     * Result code passed to setResult when a row is tapped.
     */
    public static int SEND_FLAG = 20150;

    /**
     * The Message what value that RefrushHandler acts on; messages with any other value are
     * ignored.
     */
    public static int ADD_AT_USER_FLAG = 20151;

    private TextView cancle_btn;

    private BNWaitDialog wDialog;

    private BNDialog bnDialog;

    /**
     * Error text set on the worker thread and read later by the posted dialog runnable; a null or
     * empty value shows no dialog.
     */
    private String msg;

    /**
     * Created in init on the UI thread, so every runnable posted to it touches views and list on
     * that thread.
     */
    private Handler handler;

    private String group_id;

    private String fw_user_ids;

    private String group_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atselect);
        // The starting Intent must carry extras; a missing key leaves the matching field null, and
        // a null group_type loads nothing.
        Bundle bundle = getIntent().getExtras();
        group_id = bundle.getString("id");
        group_type = bundle.getString("type");
        fw_user_ids = bundle.getString("fw_user_ids");
        init();
    }

    public void init() {
        cancle_btn = (TextView) findViewById(R.id.atselect_cancle);
        cancle_btn.setOnClickListener(this);
        atList = (ListView) findViewById(R.id.atselect_lsit);
        atList.setOnItemClickListener(this);

        wDialog = new BNWaitDialog();
        bnDialog = new BNDialog(AtCheckView.this);
        // A Handler created without a Looper binds to the thread running init, which here is the
        // UI thread.
        RefrushHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ADD_AT_USER_FLAG) {
                    // msg.obj must be a User or the cast throws; a null obj is ignored.
                    User user = (User) msg.obj;
                    if (user != null) {
                        if (list != null) {
                            // only add the user if not already in the list
                            boolean is_add = true;
                            // Linear scan over the whole list: a user whose user_id equals one
                            // already present is skipped, so posting the same user twice adds it
                            // only once.
                            for (User u : list) {
                                if (u.getUser_id().equals(user.getUser_id())) {
                                    is_add = false;
                                }
                            }
                            if (is_add) {
                                list.add(user);
                            }
                        } else {
                            list = new LinkedList<User>();
                            list.add(user);
                        }
                        // The adapter is rebuilt even when the user was a duplicate, so the list
                        // view is redrawn either way.
                        setAdapter();
                    }
                }
            }
        };

        // Must exist before the thread starts, because getUsers posts every result and every
        // dialog through it.
        handler = new Handler();
        new Thread(new getUsers()).start();
    }

    private void setAdapter() {
        // A new adapter is built over the same list on each call instead of notifying the old one;
        // fw_user_ids is passed through unchanged.
        atAdapter = new AtSelectAdapter(this, list, fw_user_ids);
        atList.setAdapter(atAdapter);
        atList.setOnItemClickListener(this);
        atList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.atselect_cancle) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Takes the row from the current adapter, whose items are the User objects from list.
        User userInfo_ = (User) atList.getAdapter().getItem(position);
        Intent intent = new Intent();
        intent.putExtra("user_id", userInfo_.getUser_id());
        intent.putExtra("user_name", userInfo_.getRealname());
        // The caller receives code SEND_FLAG with user_id and user_name (the user's realname)
        // extras; the cancel button finishes with no result set.
        AtCheckView.this.setResult(SEND_FLAG, intent);

        finish();
    }

    /**
     * Runs off the UI thread: it does the network and database work here and hands each UI change
     * to handler.
     */
    class getUsers implements Runnable {

        @Override
        public void run() {
            // Guarantees list is non-null before any posted runnable calls addAll or add on it.
            if (list == null) {
                list = new LinkedList<User>();
            }
            if ("7".equals(group_type)) {
                // 起草在线微信息时，‘@’功能：同步用户列表 开始
                try {
                    HttpClient httpClient = HttpClientUtil.getSafeHttpClient(AtCheckView.this);
                    // The address is built from protocol, host, ':', port, context name and the
                    // endpoint path, all taken from constants.
                    String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.FIND_LINK_USER;
                    HttpPost request = new HttpPost(url);
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("id", group_id));// 请求列表
                    request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                    // The body is read through UnGzip.getInpustreamAsString, matching the gzip
                    // encoding requested here.
                    request.addHeader("Accept-Encoding", "gzip, deflate");
                    HttpResponse response = httpClient.execute(request);
                    int code = response.getStatusLine().getStatusCode();
                    if (code == org.apache.http.HttpStatus.SC_OK) {
                        String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                        BNLog.e("xml_startlinkuser", rpstr);
                        UserService service = new UserService();
                        UserResult result = service.getUserDATAList(rpstr);
                        String resCode = "";
                        // resCode stays empty for a null result or a null code, which then falls
                        // into the error branch instead of throwing.
                        if (result != null && result.getCode() != null) {
                            resCode = result.getCode();
                        }
                        // Only code "0" counts as success. result.getList() is then cast to
                        // LinkedList, and any other list type throws into the generic catch below.
                        if ("0".equals(resCode)) {
                            // 正常
                            final LinkedList<User> l = (LinkedList<User>) result.getList();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty or null user list still rebuilds the adapter,
                                    // leaving an empty list on screen.
                                    if (l != null && l.size() > 0) {
                                        list.addAll(l);
                                    }
                                    setAdapter();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On a business error the list is hidden, and msg carries the
                                    // server message or a fixed busy text.
                                    atList.setVisibility(View.GONE);
                                }
                            });
                            // 异常
                            if (result != null && result.getMessage() != null) {
                                msg = String.valueOf(result.getMessage());
                            } else {
                                msg = "系统繁忙，请稍后重试";
                            }
                        }
                    } else if (code == org.apache.http.HttpStatus.SC_BAD_REQUEST || code == org.apache.http.HttpStatus.SC_NOT_FOUND || code == org.apache.http.HttpStatus.SC_FORBIDDEN
                            || code == org.apache.http.HttpStatus.SC_UNAUTHORIZED) {
                        // HTTP 400, 404, 403 and 401 map to one network text; any other non-200
                        // status maps to the busy text.
                        msg = "无法链接到网络";
                    } else {
                        msg = "系统繁忙，请稍后重试";
                    }
                } catch (SocketException e) {
                    // Each caught exception maps to a fixed text, except BusinessRuntimeException,
                    // which shows its own message; the final Exception catch takes everything
                    // else.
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
                    // Runs after success or failure. The wait dialog is closed first, then the
                    // error dialog is shown only when msg is non-empty; msg is read when the
                    // runnable runs, not when it is posted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wDialog.closeDialog();
                        }
                    });
                    if (msg != null && !"".equals(msg)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 显示异常信息
                                bnDialog.show(msg, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bnDialog.close();
                                    }
                                });
                            }
                        });
                    }
                }

                // 起草在线微信息时，‘@’功能：同步用户列表 结束
            }
            // Type "1" loads group members; a group_type other than "7" or "1" skips both
            // branches, so no adapter is ever set and no dialog appears.
            if ("1".equals(group_type)) {
                try {
                    LinkedList<GroupUser> list_;
                    GroupDAO groupDAO = new GroupDAO(AtCheckView.this);
                    // Local members come first; the server is asked only when this returns null or
                    // an empty list.
                    list_ = groupDAO.qryGroupUser(group_id, null);

                    // 进入群 取群员列表
                    if (list_ != null && list_.size() > 0) {
                        // Members are converted on the worker thread and appended to list in one
                        // posted step, so list changes only on the UI thread.
                        final LinkedList<User> loaded = new LinkedList<User>();
                        User user;
                        for (GroupUser groupUser : list_) {
                            user = new User();
                            user.setUser_id(groupUser.getUser_id());
                            user.setPhoto(groupUser.getPhoto());
                            user.setRealname(groupUser.getRealname());
                            user.setMail(groupUser.getMail());
                            user.setMobile(groupUser.getMobile());
                            loaded.add(user);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                list.addAll(loaded);
                                setAdapter();
                            }
                        });
                    } else {
                        // 本地无群成员时，通过接口同步
                        HttpClient httpClient = HttpClientUtil.getSafeHttpClient(AtCheckView.this);
                        // Same request shape as type "7", but this one posts group_id to the group
                        // member endpoint.
                        String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.getGroupUser;
                        HttpPost request = new HttpPost(url);
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("group_id", group_id));// 群ID
                        request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                        request.addHeader("Accept-Encoding", "gzip, deflate");
                        HttpResponse response = httpClient.execute(request);
                        int code = response.getStatusLine().getStatusCode();
                        if (code == org.apache.http.HttpStatus.SC_OK) {
                            String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());

                            // The response is XML parsed into UParam; code and message are read
                            // from its top level.
                            UParamParser parser = new UParamParser();
                            UParam up = parser.XmlToUParam(rpstr);
                            String resCode = up.getString("code");
                            String resMessage = up.getString("message");
                            // Only "0000" counts as success here. A failure code with a non-empty
                            // message sets msg, while a non-200 status or an empty message sets
                            // nothing and shows no dialog.
                            if ("0000".equals(resCode)) {
                                // 正常
                                UParam up1 = (UParam) up.getObject("items");
                                // An empty or missing items list leaves the stored members
                                // untouched.
                                if (up1 != null && up1.list() != null && !up1.list().isEmpty()) {

                                    // All stored members of the group are deleted before saving,
                                    // so the local copy becomes exactly the server's list.
                                    groupDAO.delGroupUser(group_id, null, null);
                                    for (UParam p : up1.list()) {
                                        GroupUser groupUser = new GroupUser();
                                        groupUser.setUser_id(p.getString("user_id"));
                                        groupUser.setRealname(p.getString("realname"));
                                        groupUser.setNick(p.getString("nick"));
                                        groupUser.setPhoto(p.getString("photo"));
                                        groupUser.setU_mrorg(p.getString("u_mrorg"));
                                        groupUser.setU_type(p.getString("u_type"));
                                        groupUser.setMail(p.getString("mail"));
                                        groupUser.setMobile(p.getString("mobile"));
                                        groupUser.setGroup_id(group_id);
                                        groupDAO.saveGroupUser(groupUser);

                                        // There is one post per member, each appending one user
                                        // and rebuilding the adapter; three members mean three
                                        // rebuilds, in server order.
                                        final User user = new User();
                                        user.setUser_id(p.getString("user_id"));
                                        user.setPhoto(p.getString("photo"));
                                        user.setRealname(p.getString("realname"));
                                        user.setMail(p.getString("mail"));
                                        user.setMobile(p.getString("mobile"));
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                list.add(user);
                                                setAdapter();
                                            }
                                        });
                                    }
                                }

                            } else if (resMessage != null && resMessage.length() > 0) {
                                // 异常
                                msg = resMessage;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this branch, whether from the database, the request or
                    // parsing, shows the same fixed text.
                    msg = "取群成员失败";
                    e.printStackTrace();
                } finally {
                    // Same closing order as the type "7" branch: close the wait dialog, then show
                    // msg if it is set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wDialog.closeDialog();
                        }
                    });
                    if (msg != null && !"".equals(msg)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 显示异常信息
                                bnDialog.show(msg, new View.OnClickListener() {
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

}
