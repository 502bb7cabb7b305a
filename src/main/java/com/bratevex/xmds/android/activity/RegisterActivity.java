/*
 * Hosts two registration tabs, phone first and mail second, each backed by its own activity
 * started through an Intent, and restyles the tab indicators whenever the selection changes. On
 * creation it also starts a background thread that POSTs to the server for the organisation list,
 * parses the gzip-decoded XML reply and, on code "0000", stores the list in the static
 * APPConstants.allOrgList. Any failure is reduced to one message string in msg, which the thread
 * hands back to the UI thread through mHandler to show in a BNDialog.
 */
package com.bratevex.xmds.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class RegisterActivity extends TabActivity {
  private TabHost tabHost;
  private Intent mailIntent;
  private Intent phoneIntent;
  /**
   * Created while the activity is constructed, so posted work runs on that thread's Looper; the
   * loader thread uses it to open the error dialog there.
   */
  private Handler mHandler = new Handler();
  /**
   * Written only by the loader thread; it stays null on success, and a null or empty value means
   * no dialog is shown.
   */
  private String msg;
  private BNDialog bnDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.reg);
    bnDialog = new BNDialog(this);
    tabHost = getTabHost(); // 获取当前的TabHost，即是Tab标签载体对象
    mailIntent = new Intent(this, MailRegisterActivity.class);
    phoneIntent = new Intent(this, PhoneRegisterActivity.class);
    // Tabs are indexed in the order they are added, so phone is index 0 and is the tab selected at
    // start; updateStyle relies on these indexes.
    tabHost.addTab(tabHost.newTabSpec("手机注册").setIndicator(createTabView("手机注册")).setContent(phoneIntent)); // Tab按钮添加文字
    tabHost.addTab(tabHost.newTabSpec("邮箱注册").setIndicator(createTabView("邮箱注册")).setContent(mailIntent));
    // The change listener fires only on later switches, so the initially selected tab must be
    // styled here.
    updateStyle(tabHost);
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        updateStyle(tabHost);
      }
    });

    // Started after the tabs are set up, so the network call runs beside the visible UI instead of
    // blocking onCreate.
    new Thread(new GetAllOrgAction()).start();
  }

  /**
   * 创建Tab页签
   * 
   * @param text 页签文字
   * @return 页签视图
   */
  private View createTabView(String text) {
    View view = LayoutInflater.from(this).inflate(R.layout.reg_tab_style, null);
    TextView tv = (TextView) view.findViewById(R.id.tab_show_text);
    tv.setText(text);
    return view;
  }

  /**
   * 布局选中样式更新
   * 
   * @param tabHost
   */
  public void updateStyle(TabHost tabHost) {
    // Child i of the TabWidget is the indicator made by createTabView for tab i, so comparing i
    // with getCurrentTab() picks out the selected one; every other tab is reset to black text and
    // the unchecked background.
    TabWidget tabWidget = tabHost.getTabWidget();
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tab_show_text);
      LinearLayout l = (LinearLayout) tabWidget.getChildAt(i).findViewById(R.id.tab_title_con);
      if (tabHost.getCurrentTab() == i) {// 选中
        tv.setTextColor(this.getResources().getColor(R.color.reg_orange));// tab标签选中时颜色
        l.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_checked));
      } else {// 不选中
        tv.setTextColor(Color.BLACK);// tab标签未选中时颜色
        l.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_no_checked));
      }
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Back on key down closes the activity, but the event is still passed to super.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
      // 当事件发生，并且是back键触发
      this.finish();
    }
    return super.dispatchKeyEvent(event);
  }

  class GetAllOrgAction implements Runnable {
    @Override
    public void run() {
      try {
        // Runs on its own thread; it writes msg and APPConstants.allOrgList and touches no views
        // directly.
        HttpClient httpClient = HttpClientUtil.getSafeHttpClient(RegisterActivity.this);
        String requestUrl = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
            + APPConstants.SERVER_NAME + APPUrl.getAllOrg;
        HttpPost httpPost = new HttpPost(requestUrl);
        // The reply is read through UnGzip, which matches this header asking for a compressed
        // body.
        httpPost.addHeader("Accept-Encoding", "gzip, deflate");// 设置接收GZIP流
        HttpResponse response = httpClient.execute(httpPost);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          String xmlStr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
          HashMap<String, Object> resultMap = new GetAllOrgFromXML().getAllList(xmlStr);
          // Only code "0000" counts as success; if that reply has no "allOrg" entry, the stored
          // list is left unchanged and msg stays null, so nothing is shown.
          if (resultMap.containsKey("code")) {
            String resultCode = (String) resultMap.get("code");
            if ("0000".equals(resultCode)) {
              if (resultMap.containsKey("allOrg")) {
                APPConstants.allOrgList = (LinkedList) resultMap.get("allOrg");
              }
            } else {
              // A non-empty server message is shown as is; otherwise the generic busy text is
              // used.
              if (resultMap.get("message") != null && !"".equals(resultMap.get("message"))) {
                msg = (String) resultMap.get("message");
              } else {
                msg = "服务器繁忙，请稍后重试";
              }
            }
          } else {
            msg = "服务器繁忙，请稍后重试";
          }
        } else {
          msg = "服务器繁忙，请稍后重试";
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
        // Business errors carry their own text to the dialog; every exception type not caught
        // above ends in the generic busy text.
        msg = e.getMessage();
        e.printStackTrace();
      } catch (Exception e) {
        msg = "服务器繁忙，请稍后重试";
        e.printStackTrace();
      } finally {
        // Runs after success or failure, but only a non-empty msg leads to a dialog, posted to the
        // UI thread because the dialog cannot be shown from this thread.
        if (msg != null && !"".equals(msg)) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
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
