/*
 * Builds the Find hub, a screen of tiles for the feed, topics, search, address book and two
 * recommendation lists, each opening its own screen, plus a back button to settings. Users whose
 * org_id is "1" get a different layout: no back button or address book, the feed tile relabelled
 * as personal sharing, and the organisation name as title. View changes are posted to mHandler
 * while onCreate is running, so they take effect only after initView has found every view.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.vo.LoginUserInfo;

/**
 * @功能描述：发现
 */
public class FindActivity extends BratevexActivity implements View.OnClickListener {
    /**
     * Bound to the main thread; Runnables queued during onCreate run only after it returns.
     */
    private Handler mHandler = new Handler();
    private LoginUserInfo loginUser;
    private TextView title, back_btn;
    private FrameLayout dt, ht, ss, txl, tj_main, tj_org, tj_group;
    private ImageView dt_icon, tj_icom;
    private TextView dt_name;
    private LinearLayout txl_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_main);
        this.initView();
    }

    public void initView() {
        loginUser = LoginUserInfo.getIntance();
        title = (TextView) findViewById(R.id.find_main_wei_name);
        // The back button is found, wired and shown only for users outside org 1; for org 1
        // back_btn stays null.
        if (!"1".equals(loginUser.getOrg_id())) {
            back_btn = (TextView) findViewById(R.id.find_back_setting);
            back_btn.setOnClickListener(this);
            back_btn.setVisibility(View.VISIBLE);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Prefers the short name org_jc and falls back to org_name when it is null.
                title.setText(loginUser.getOrg_jc() == null ? loginUser.getOrg_name() : loginUser.getOrg_jc());
            }
        });
        if (("1").equals(loginUser.getOrg_id())) {
            // Posted after the title Runnable above, so for org 1 it runs second and its title
            // wins; it uses dt_icon and dt_name, which are assigned below before the queue reaches
            // it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    title.setText(loginUser.getOrg_name() == null ? "" : loginUser.getOrg_name());
                    dt_icon.setBackgroundResource(R.drawable.find_icon_grfx);
                    dt_name.setText("个人分享");
                }
            });
        }
        dt_icon = (ImageView) findViewById(R.id.find_main_dt_photo);
        dt_name = (TextView) findViewById(R.id.find_main_dt_name);
        dt = (FrameLayout) findViewById(R.id.find_main_dt);
        dt.setOnClickListener(this);
        ht = (FrameLayout) findViewById(R.id.find_main_ht);
        ht.setOnClickListener(this);
        ss = (FrameLayout) findViewById(R.id.find_main_ss);
        ss.setOnClickListener(this);
        txl = (FrameLayout) findViewById(R.id.find_main_txl);
        txl.setOnClickListener(this);
        txl_main = (LinearLayout) findViewById(R.id.find_txl_main);
        // Org 1 users get neither the address-book tile nor its section.
        if (loginUser != null) {
            if (loginUser.getOrg_id().equals("1")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        txl.setVisibility(View.GONE);
                        txl_main.setVisibility(View.GONE);
                    }
                });
            }
        }
        tj_main = (FrameLayout) findViewById(R.id.find_main_tj);
        tj_icom = (ImageView) findViewById(R.id.find_main_tj_tb);
        tj_org = (FrameLayout) findViewById(R.id.find_main_tjw);
        tj_org.setOnClickListener(this);
        tj_group = (FrameLayout) findViewById(R.id.find_main_tjq);
        tj_group.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.find_main_dt) {
            Intent intent = new Intent();
            intent.setClass(this, DynamicActivity.class);
            this.startActivity(intent);
            this.finish();
        } else if (v.getId() == R.id.find_main_ht) {
            Intent intent = new Intent();
            // Topics are a web page: the URL uses the topic port and server name and carries
            // client, user_id and org_id as query parameters; BNWebViewActivity loads it under the
            // title passed in the extras.
            String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.TOPIC_PORT
                    + APPConstants.TOPIC_SERVER_NAME + APPUrl.topicList + "?client=android&user_id=" + loginUser.getUser_id() + "&org_id=" + loginUser.getOrg_id();
            intent.putExtra("loadUrl", url);
            intent.putExtra("title", "话题");
            intent.setClass(this, BNWebViewActivity.class);
            // Unlike the other tiles, this one leaves FindActivity open, so going back returns
            // here.
            startActivity(intent);
        } else if (v.getId() == R.id.find_back_setting) {
            Intent intent = new Intent();
            // Passes target SETTING to the main screen, which is chosen by org id in the same way
            // as DynamicActivity's back action.
            intent.putExtra("target", "SETTING");
            if ("1".equals(loginUser.getOrg_id())) {
                intent.setClass(this, PlatformMainActivity.class);
            } else {
                intent.setClass(this, WQMainActivity.class);
            }
            startActivity(intent);
            this.finish();
        } else if (v.getId() == R.id.find_main_ss) {
            Intent intent = new Intent();
            intent.setClass(this, SearchCommonActivity.class);
            this.startActivity(intent);
            this.finish();
        } else if (v.getId() == R.id.find_main_txl) {
            Intent intent = new Intent();
            intent.setClass(this, AddressBooksActivity.class);
            this.startActivity(intent);
            this.finish();
        } else if (v.getId() == R.id.find_main_tjw) {
            Intent intent = new Intent();
            intent.setClass(this, OrgTjActivity.class);
            this.startActivity(intent);
            this.finish();
        } else if (v.getId() == R.id.find_main_tjq) {
            Intent intent = new Intent();
            intent.setClass(this, GroupTjActivity.class);
            this.startActivity(intent);
            this.finish();
        }
    }
}
