/*
 * Builds the discover tab: it inflates find_main, wires each tile to launch another activity, and
 * shows the login user's organisation name as the header. Every view change made in initView is
 * posted through mHandler, so it runs after onCreateView has returned the view, in the order it
 * was posted. The login user is read from the LoginUserInfo singleton at construction, and the org
 * id "1" case hides the dynamic and address-book tiles and relabels the dynamic entry. onClick
 * relies on cxt, which initView sets to the host activity, so clicks are only handled correctly
 * after the view is created.
 */
package com.bratevex.xmds.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BackHandledFragment;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.vo.LoginUserInfo;

@SuppressLint("ValidFragment")
public class FindFragment extends BackHandledFragment implements View.OnClickListener {
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the fragment; the runnables posted below touch views and need that to be the
     * main thread.
     */
    private Handler mHandler = new Handler();

    private View v; // 缓存Fragment view
    private FrameLayout dt;// 动态
    private ImageView dt_icon;// 动态icon
    private TextView dt_name;// 动态name
    private FrameLayout ht;// 话题
    private FrameLayout ss;// 搜索
    private FrameLayout txl;// 通讯录
    private FrameLayout tj_main;// 添加
    private ImageView tj_icom;// 添加图标    
    private Context cxt;
    private TextView title;// 单位机构名称
    private FrameLayout tj_org;// 添加未认证机构
    private FrameLayout tj_group;// 添加圈子
    private LoginUserInfo loginUser;
    private LinearLayout txl_main;// 通讯录
    private ImageView dt_line;// 动态线

    /**
     * The no-argument constructor is the one the platform uses when it recreates the fragment; the
     * extra Context constructor is why ValidFragment is suppressed.
     */
    public FindFragment() {
        loginUser = LoginUserInfo.getIntance();
    }

    public FindFragment(Context cxt) {
        // This value is replaced by getActivity() in initView, so it only matters until the view
        // is created.
        this.cxt = cxt;
        loginUser = LoginUserInfo.getIntance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.find_main, container, false);
        initView();
        return v;
    }

    public void initView() {
        cxt = this.getActivity();
        title = (TextView) v.findViewById(R.id.find_main_wei_name);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Prefers the short name and falls back to the full name only when getOrg_jc() is
                // null; an empty short name is still shown as empty text.
                title.setText(loginUser.getOrg_jc() == null ? loginUser.getOrg_name() : loginUser.getOrg_jc());
            }
        });
        // 动态
        dt_icon = (ImageView) v.findViewById(R.id.find_main_dt_photo);
        dt_name = (TextView) v.findViewById(R.id.find_main_dt_name);
        dt = (FrameLayout) v.findViewById(R.id.find_main_dt);
        dt.setOnClickListener(this);
        dt_line = (ImageView) v.findViewById(R.id.find_dt_line);
        // 平台
        if ("1".equals(loginUser.getOrg_id())) {
            // Posted after the title runnable above, so for org id "1" this one runs second and
            // its title wins: the full name, or empty text when that is null.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dt.setVisibility(View.GONE);
                    dt_line.setVisibility(View.GONE);
                    title.setText(loginUser.getOrg_name() == null ? "" : loginUser.getOrg_name());
                    dt_icon.setBackgroundResource(R.drawable.find_icon_grfx);
                    dt_name.setText("个人分享");
                }
            });
        }
        // 话题
        ht = (FrameLayout) v.findViewById(R.id.find_main_ht);
        ht.setOnClickListener(this);
        // 搜索
        ss = (FrameLayout) v.findViewById(R.id.find_main_ss);
        ss.setOnClickListener(this);
        // 通讯录
        txl = (FrameLayout) v.findViewById(R.id.find_main_txl);
        txl.setOnClickListener(this);
        txl_main = (LinearLayout) v.findViewById(R.id.find_txl_main);
        // Uses the same org id "1" test as the dynamic block and hides both the tile and its
        // surrounding container.
        if (loginUser != null && loginUser.getOrg_id().equals("1")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    txl.setVisibility(View.GONE);
                    txl_main.setVisibility(View.GONE);
                }
            });
        }
        tj_main = (FrameLayout) v.findViewById(R.id.find_main_tj);
        tj_icom = (ImageView) v.findViewById(R.id.find_main_tj_tb);
        // 统计未认证机构

        tj_org = (FrameLayout) v.findViewById(R.id.find_main_tjw);
        tj_org.setOnClickListener(this);
        // 统计圈子
        tj_group = (FrameLayout) v.findViewById(R.id.find_main_tjq);
        tj_group.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // 动态列表
        if (v.getId() == R.id.find_main_dt) {
            // After DynamicActivity starts, the host activity is finished, so back does not return
            // to this screen; the address-book branch does the same, while the other branches
            // leave it open.
            Intent intent = new Intent();
            intent.setClass(cxt, DynamicActivity.class);
            startActivity(intent);
            ((Activity) cxt).finish();
        }
        // 话题列表
        else if (v.getId() == R.id.find_main_ht) {
            Intent intent = new Intent();
            // Builds the topic list address from server constants plus a query string, e.g. user
            // "u1" in org "o2" ends in ?client=android&user_id=u1&org_id=o2; it travels as the
            // loadUrl extra together with the title.
            String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.TOPIC_PORT
                    + APPConstants.TOPIC_SERVER_NAME + APPUrl.topicList + "?client=android&user_id="
                    + loginUser.getUser_id() + "&org_id=" + loginUser.getOrg_id();
            intent.putExtra("loadUrl", url);
            intent.putExtra("title", "话题");
            intent.setClass(cxt, BNWebViewActivity.class);
            startActivity(intent);
        }
        // 搜索
        else if (v.getId() == R.id.find_main_ss) {
            Intent intent = new Intent();
            intent.setClass(cxt, SearchCommonActivity.class);
            startActivity(intent);
        }
        // 通讯录
        else if (v.getId() == R.id.find_main_txl) {
            Intent intent = new Intent();
            intent.setClass(cxt, AddressBooksActivity.class);
            startActivity(intent);
            ((Activity) cxt).finish();
        }
        // 统计未认证机构
        else if (v.getId() == R.id.find_main_tjw) {
            Intent intent = new Intent();
            intent.setClass(cxt, OrgTjActivity.class);
            startActivity(intent);
        }
        // 统计圈子
        else if (v.getId() == R.id.find_main_tjq) {
            Intent intent = new Intent();
            intent.setClass(cxt, GroupTjActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
