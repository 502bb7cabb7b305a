/*
 * Lets the user write a private letter to one recipient and records it locally as part of a
 * conversation. onCreate takes the recipient's name and id and an optional session_id from the
 * intent; a session_id means the user came from a conversation, so back returns there. Sending
 * checks the weighted length and emptiness, then a saveLatter thread looks up the local
 * conversation entry, posts the letter with the known or empty session_id and parses the reply. On
 * code "0000" it saves the letter in LatterDAO and adds or updates the conversation in UnReadDao,
 * adopting the server's session id when none was known. Afterwards it closes the wait dialog and
 * shows msg in a BNDialog whose button clears the input.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.latter.LatterService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.latter.Latter;
import com.bratevex.xmds.android.vo.latter.LatterDAO;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/*
 * 功能描述：发送私信
 *
 */
public class LatterActivity extends BratevexActivity {

    private TextView textView_save;//发送按钮
    private EditText editText_content;//私信
    private TextView receive_realname;//接收人昵称
    /**
     * Static, so it is shared by every instance and keeps the previous recipient's name when a new
     * intent lacks the extra.
     */
    private static String receive_realname_;//接收人真实姓名
    /**
     * Static like the name above; a stale id survives into a later instance whose intent omits
     * receive_id.
     */
    private static String receive_id;//接收人ID
    private TextView back_btn;//返回按钮
    private LoginUserInfo loginUserInfo;
    private BNWaitDialog wd;
    private String latter_content;
    private String msg;
    private BNDialog infoDia;//消息提示框
    private Handler mHandler = new Handler();
    /**
     * True only when the activity was opened with a session_id; it decides where back leads and
     * the back label.
     */
    private boolean IS_BACK = false;
    /**
     * Empty for a first letter; saveLatter fills it from a matching local conversation or from the
     * server reply.
     */
    private String session_id;//话题ID

    private TextView save_latter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.latter);
        infoDia = new BNDialog(this);
        Intent intent = new Intent();
        intent = getIntent();
        // Each extra is optional and read only when present, so absent ones leave the fields as
        // they were.
        if (intent.hasExtra("receive_realname")) {
            receive_realname_ = intent.getStringExtra("receive_realname");
        }
        if (intent.hasExtra("session_id")) {//私信对话
            session_id = intent.getStringExtra("session_id");
            IS_BACK = true;
        }
        if (intent.hasExtra("receive_id")) {
            receive_id = intent.getStringExtra("receive_id");
        }

        save_latter = (TextView) findViewById(R.id.save_latter);
        save_latter.setOnClickListener(this);
        initView();
    }

    public void initView() {
        Intent intent = getIntent();
        if (intent.hasExtra("receive_id")) {
            receive_id = intent.getStringExtra("receive_id");
        }
        receive_realname = (TextView) this.findViewById(R.id.latter_receive_realname);//接收人昵称
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                receive_realname.setText(receive_realname_);
            }
        });
        textView_save = (TextView) this.findViewById(R.id.save_latter);//发送按钮
        textView_save.setOnClickListener(this);
        editText_content = (EditText) this.findViewById(R.id.latter_content);//私信输入框
        back_btn = (TextView) this.findViewById(R.id.save_latter_back);
        back_btn.setOnClickListener(this);
        // Relabels the back button to show that back leads to the conversation view.
        if (IS_BACK) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    back_btn.setText("私信对话");
                }
            });
        }
        wd = new BNWaitDialog();
        loginUserInfo = LoginUserInfo.getIntance();
    }

    @Override
    public void onClick(View v) {
        // 放回按钮
        if (v.getId() == R.id.save_latter_back) {
            // From a conversation, back reopens LatterMainActivity with the same session_id; in
            // both cases this screen finishes.
            if (IS_BACK) {//私信对话
                Intent intent = new Intent();
                intent.putExtra("session_id", session_id);
                intent.setClass(LatterActivity.this, LatterMainActivity.class);
                startActivity(intent);
            }
            this.finish();
        }
        //发送按钮
        if (v.getId() == R.id.save_latter) {
            latter_content = editText_content.getText().toString();//得到私信内容
            // length counts Chinese characters twice, so 280 units allow 140 Chinese characters or
            // 280 other characters.
            if (length(latter_content) > 280) {//140个汉字，280个英文
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(LatterActivity.this, "内容不能超过140个汉字", 0).show();
                    }
                });
            } else {
                // Only an exactly empty string is rejected; whitespace-only text is sent.
                if ("".equals(latter_content)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(LatterActivity.this, "请输入发送内容", 0).show();
                        }
                    });
                } else {
                    new Thread(new saveLatter()).start();//发送私信
                }
            }
        }
    }

    /**
     * 获得字符长度
     *
     * @param value
     * @return
     */
    public static double length(String value) {
        // Each character in U+4E00–U+9FA5 adds 2 and any other char adds 1; "ab中文" gives 1+1+2+2 =
        // 6. The sum is always whole, so Math.ceil leaves it unchanged.
        double valueLength = 0;
        String chinese = "[\u4e00-\u9fa5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return Math.ceil(valueLength);
    }

    /**
     * 自定义线程 发送私信
     */
    class saveLatter implements Runnable {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(LatterActivity.this, "正在请求服务器，请稍候", false,
                            false);
                }
            });
            try {
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(LatterActivity.this);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.saveLatterUrl;
                HttpPost request = new HttpPost(url);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                UnReadDao unReadDao = new UnReadDao(LatterActivity.this);
                // Used only as the name of a newly created conversation entry.
                String talk_name = "与 " + receive_realname_ + " 的私信对话";//私信对话名称
                UnReadMessageVO unReadMessageVO = null;
                // Conversation entries of group type "9" for the current user, the same type given
                // to new entries below.
                LinkedList<UnReadMessageVO> unList = unReadDao.getListByGroupType(loginUserInfo.getUser_id(), "9");
                if (unList != null && unList.size() > 0) {
                    LatterDAO sessionDAO = new LatterDAO(LatterActivity.this);
                    for (UnReadMessageVO vo : unList) {
                        // The conversation is matched by its session_id, or without one by the
                        // partner of its last letter, so recipients with equal names keep
                        // separate entries.
                        if (vo == null || vo.getId() == null) {
                            // Entries without an id cannot be matched by session or by last
                            // letter, so they are skipped.
                            continue;
                        }
                        // With a known session_id no local lookup is needed and only the id
                        // comparison counts; without one, each entry's last stored letter is
                        // loaded.
                        Latter last = session_id == null || "".equals(session_id) ? sessionDAO.qrySessionLast(vo.getId()) : null;
                        if (vo.getId().equals(session_id) || last != null
                                && receive_id != null && (receive_id.equals(last.getReceive_id()) || receive_id.equals(last.getSend_id()))) {
                            unReadMessageVO = vo;
                            // Adopting the matched id makes the request continue that conversation
                            // instead of starting a new one.
                            session_id = vo.getId();
                            break;
                        }
                    }
                }
                nvps.add(new BasicNameValuePair("send_id", loginUserInfo
                        .getUser_id()));//发送人ID
                nvps.add(new BasicNameValuePair("receive_id", receive_id));//接收人ID
                nvps.add(new BasicNameValuePair("content", latter_content));//私信内容
                // May be null or empty for a first letter; the reply then carries the session id
                // the server assigned.
                nvps.add(new BasicNameValuePair("session_id", session_id));//话题ID
                // UTF-8 form encoding keeps Chinese content intact in the request body.
                request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String rpstr = UnGzip
                            .getInpustreamAsString(response.getEntity()
                                    .getContent());
                    BNLog.e("保存私信返回报文",rpstr);
                    Map<String,String> map = new LatterService(LatterActivity.this).parseSaveXml(rpstr);
                    if("0000".equals(map.get("code"))){
                        // The local copy is built from what was sent plus the server's id and
                        // session_id, and is marked read because the user wrote it.
                        Latter latter = new Latter();
                        latter.setContent(latter_content);
                        latter.setId(map.get("id"));
                        latter.setIsRead("1");
                        latter.setReceive_id(receive_id);
                        latter.setSend_id(loginUserInfo.getUser_id());
                        latter.setSend_nick(loginUserInfo.getNick());
                        latter.setSend_photo(loginUserInfo.getPhoto());
                        // The send time comes from the device clock and is also used as the add
                        // time of a new conversation entry.
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String send_time = sDateFormat.format(new Date());
                        latter.setSend_time(send_time);
                        latter.setSession_id(map.get("session_id"));
                        latter.setSned_realname(loginUserInfo.getRealname());
                        latter.setUser_id(loginUserInfo.getUser_id());
                        LatterDAO latterDAO = new LatterDAO(LatterActivity.this);
                        latterDAO.add(latter);
                        // The server's session id is taken only when none was known, so a matched
                        // or passed-in id is kept.
                        if (session_id == null||"".equals(session_id)) {
                            session_id = map.get("session_id");
                        }
                        // Rechecks the loaded entries against the server-issued id so an existing
                        // conversation is updated rather than duplicated.
                        if (unReadMessageVO == null && unList != null && session_id != null) {
                            for (UnReadMessageVO vo : unList) {
                                if (vo != null && session_id.equals(vo.getId())) {
                                    unReadMessageVO = vo;
                                    break;
                                }
                            }
                        }
                        // No matching entry: a new one is created with the conversation name, the
                        // letter as last message and the sender's real name.
                        if (unReadMessageVO == null) {
                            unReadMessageVO = new UnReadMessageVO();
                            unReadMessageVO.setAddtime(send_time);
                            unReadMessageVO.setGroup_type("9");
                            unReadMessageVO.setId(session_id);
                            unReadMessageVO.setIsread("1");
                            unReadMessageVO.setIsUploadServer("0");
                            unReadMessageVO.setLastmsg(latter_content);
                            unReadMessageVO.setName(talk_name);
                            unReadMessageVO.setSend_user_realname(loginUserInfo.getRealname());
                            unReadMessageVO.setUser_id(loginUserInfo.getUser_id());
                            unReadDao.add(unReadMessageVO);
                        } else {
                            unReadMessageVO.setIsread("1");
                            unReadMessageVO.setIsUploadServer("0");
                            unReadMessageVO.setLastmsg(latter_content);
                            unReadDao.upd(unReadMessageVO);
                        }
                        // Success shows the server's message; if that is null or empty the finally
                        // block shows no dialog.
                        msg = map.get("message");
                    }else {
                        // The server's failure message is preferred; otherwise a fixed failure
                        // text is used.
                        if(map.get("message")!=null&&!"".equals(map.get("message"))){
                            msg = map.get("message");
                        }else {
                            msg = "发送私信失败";
                        }
                    }
                }else{
                    msg = "发送私信失败";
                }
            } catch (SocketException e) {
                // Transport failures map to fixed texts; BusinessRuntimeException shows its own
                // message, anything else the busy text.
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
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } finally {
                // Always closes the wait dialog, whatever the outcome.
                closeWin();
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Every shown message, success or failure, gets a dialog whose button
                            // clears the input and sets the back label.
                            infoDia.show(msg, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    infoDia.close();
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            editText_content.setText("");
                                            back_btn.setText("私信对话");
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Posts the dialog close to the main thread because saveLatter calls it from the worker
     * thread.
     */
    private void closeWin() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                wd.closeDialog();
            }
        });
    }
}
