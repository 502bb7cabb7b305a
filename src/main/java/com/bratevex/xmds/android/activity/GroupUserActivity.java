/*
 * Shows the members of one group and lets the user open a member's profile or, as a manager, the
 * group settings. onCreate reads the group id, name and manager flag from the intent, and initView
 * wires the views and starts a getData thread. That thread posts a form request for the group's
 * users and parses the reply with GroupService. On code "0000" it replaces list and posts a new
 * GroupUserAdapter built on it; otherwise it sets msg. The wait dialog and every view change go
 * through mHandler, and a non-empty msg ends in a toast.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GroupUserAdapter;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.group.GroupUserResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.GroupUserInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class GroupUserActivity extends BratevexActivity{

    private ImageButton backButton;
    private ListView listView;//群用户列表
    private TextView groupuser_add;//增加群成员
    private TextView group_name;//群组名称
    private LoginUserInfo loginUserInfo;//当前登录用户
    private BNWaitDialog wd; //等待会话框
    private LinkedList<GroupUserInfo> list;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * worker thread run where views may be touched.
     */
    private Handler mHandler = new Handler();
    private String id;
    private String name;
    private String msg;
    /**
     * The "0" default is replaced in onCreate by the extra; a missing extra yields null, which is
     * not "0", so the add button then stays visible.
     */
    private String isManager="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_user);
        Intent intent = new Intent();
        intent = getIntent();
        id = intent.getStringExtra("id"); //群ID
        name = intent.getStringExtra("name"); //群名称
        isManager = intent.getStringExtra("isManager"); //是否是管理员
		initView();
	}

	public void initView() {
        loginUserInfo = LoginUserInfo.getIntance();

		backButton = (ImageButton) this.findViewById(R.id.groupuser_back);
		backButton.setOnClickListener(this);
		
		group_name = (TextView) this.findViewById(R.id.groupuser_name);//群组名称
        // Posted to the main looper, so the title is set after the current callback ends rather
        // than immediately.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                group_name.setText(name);
            }
        });

        groupuser_add = (TextView) this.findViewById(R.id.groupuser_add);//增加群成员
        groupuser_add.setOnClickListener(this);
        // Only non-managers lose the add entry; any other flag value keeps it.
        if("0".equals(isManager)){
            groupuser_add.setVisibility(View.GONE);
        }

        wd = new BNWaitDialog(); //等待会话框

        list = new LinkedList<GroupUserInfo>();

        listView = (ListView) this.findViewById(R.id.group_user_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // list is the same object the adapter was built from, so pos indexes the tapped
                // member; tapping your own row does nothing.
                if (!loginUserInfo.getUser_id().equals(list.get(pos).getUser_id())) {//不是当前登录用户
                    Intent intent = new Intent();
                    intent.setClass(GroupUserActivity.this, UserInfoActivity.class);
                    intent.putExtra("GROUP_ID", GroupUserActivity.this.id);//群ID
                    intent.putExtra("USER_ID",list.get(pos).getUser_id());//用户的ID
                    intent.putExtra("USER_REALNAM",list.get(pos).getRealname());//用户的真实姓名
                    startActivity(intent);
                }
            }
        });

        // The request runs off the main thread; the list stays empty until getData posts the
        // adapter.
        new Thread(new getData()).start();//异步获取群成员列表
	}

	@Override
	public void onClick(View v) {
		// 返回图标
		if (v.getId() == R.id.groupuser_back) {
			finish();
		}
        else if(v.getId()==R.id.groupuser_add){
            Intent intent = new Intent();
            intent.setClass(GroupUserActivity.this, GroupSetActivity.class);
            intent.putExtra("GROUP_ID", this.id);
            intent.putExtra("GROUP_NAME", this.name);
            intent.putExtra("GROUP_MANAGER", this.isManager);
            startActivity(intent);
            finish();
        }
	}

    /**
     * 自定义线程 获取群成员列表
     *
     */
    class getData implements Runnable{

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(GroupUserActivity.this, "正在获取数据", false, false);
                }
            });
            try {
                // The URL carries group_id and state=2 as query parameters even though the request
                // is a POST without a body.
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(GroupUserActivity.this);
                String url = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.qryGroupUser
                        + "?group_id=" + id+"&state=2";
                Log.e("url", url);
                HttpPost request = new HttpPost(url);
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);// 发送请求并等待响应
                // Any status other than 200 falls through to a fixed failure message; the body is
                // not read.
                if(response.getStatusLine().getStatusCode()==200){
                    //压缩过来的xml数据
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                    GroupService  groupService=new GroupService();
                    GroupUserResult groupUserResult=groupService.getGroupUserList(rpstr);//获取群成员列表
                    // "0000" marks success: list is swapped for the parsed result before the
                    // adapter is posted, so clicks and the adapter share one list.
                    if("0000".equals(groupUserResult.getCode())){
                        list =groupUserResult.getList();
                        mHandler.post(new Runnable() {
                            public void run() {
                                GroupUserAdapter adapter = new GroupUserAdapter(list, GroupUserActivity.this,isManager,id);
                                listView.setAdapter(adapter);
                            }
                        });
                    }else{
                        // The server's message is preferred; an empty or null one falls back to
                        // the generic failure text.
                        if(groupUserResult.getMessage()!=null&&!"".equals(groupUserResult.getMessage())){
                            msg=groupUserResult.getMessage();
                        }else{
                            msg="获取群成员失败";
                        }
                    }
                }else{
                    msg="获取群成员失败";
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
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the wait dialog is always closed; a
                // successful load leaves msg unset and shows no toast.
                closeWin();
                //判断是否正确得到数据
                if (msg != null && !"".equals(msg)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            wd.closeDialog();
                            Toast.makeText(GroupUserActivity.this, msg, 0).show();
                        }
                    });
                }
            }
        }
    }

        /**
         * Posts the dialog close to the main thread because getData calls it from the worker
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
