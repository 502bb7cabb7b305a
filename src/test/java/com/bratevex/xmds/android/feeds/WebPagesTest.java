/*
 * Checks the screens that host a WebView: the organisation info page with its join button, and the
 * settings, registration and find entries that open BNWebViewActivity. Each test reaches its
 * screen by an intent or by clicking through from a logged-in shell. It then reads the Robolectric
 * ShadowWebView for the last loaded URL and checks that the wqjs interface is a BNJSImpl. Finally
 * it fetches that URL with page to check what the server serves. The join tests use fresh users
 * from newUser, so an application is only refused as a repeat within the same test.
 */
package com.bratevex.xmds.android.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.BNWebViewActivity;
import com.bratevex.xmds.android.activity.PhoneRegisterActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.SettingActivity;
import com.bratevex.xmds.android.activity.ShowWeiInfoActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.webview.BNJSImpl;

/** The organisation info page and joining from it; the web pages with the wqjs bridge. */
public class WebPagesTest extends FeedsCase {

	/** A new platform user (org 1), registered as another phone would; returns the phone number. */
	private static String newUser() {
		// The number is 137 followed by nanoTime modulo 10^8, padded to eight digits, which gives
		// an eleven-digit number that is new per run.
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
		// This registration also carries a device id, and success means the reply contains 0000,
		// with the whole reply used as the failure message.
		String reply = post("/login/saveRegisterInfo", "username", phone, "password", "123456", "realname", "新用户", "org_id", "1",
				"device_id", "860000000000001");
		assertTrue(reply, reply.contains("0000"));
		return phone;
	}

	/** The info page as the organisation search opens it. */
	private static ShowWeiInfoActivity orgPage(Activity from, String id, String name, String scope) {
		Intent intent = new Intent(from, ShowWeiInfoActivity.class);
		intent.putExtra("org_id", id);
		intent.putExtra("org_name", name);
		// org_url is empty, and the tests expect a page URL built from the site address and the
		// org id.
		intent.putExtra("org_url", "");
		// open_scope decides whether the join button shows: with "2" it stays visible in the join
		// tests, and with "1" it is gone.
		intent.putExtra("open_scope", scope);
		return start(ShowWeiInfoActivity.class, intent);
	}

	private static ShadowWebView web(Activity a, int id) {
		// The cast is needed because shadowOf picks the WebView shadow by the argument's static
		// type.
		return shadowOf((WebView) a.findViewById(id));
	}

	private static String site() {
		// This is the topic server on localhost, while the about, help, version and agreement
		// pages are checked against base() instead.
		return "http://127.0.0.1:" + APPConstants.TOPIC_PORT + APPConstants.TOPIC_SERVER_NAME;
	}

	@Test
	public void orgPageShowsTheOrgsSiteAndJoiningSendsAnApplication() throws Exception {
		Activity shell = logIn(newUser(), "123456", PlatformMainActivity.class);
		ShowWeiInfoActivity info = orgPage(shell, "3", "包头地税", "2");
		assertEquals("包头地税", text(info, R.id.show_wei_name));
		ShadowWebView web = web(info, R.id.showweiindo_ww_webView);
		String url = site() + "/cms/wapindex?siteroot=3&sitetype=WW&app=app";
		// siteroot takes the org id passed in the intent, "3" here.
		assertEquals(url, web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("wqjs") instanceof BNJSImpl);
		assertTrue(page(url).contains("包头市地方税务局办税服务"));

		click(info, R.id.add_wei_btn);
		// A successful application hides the join button so it can't be pressed again.
		confirm("已成功提交你的申请，请耐心等待围管理员的审核。");
		assertEquals(View.GONE, info.findViewById(R.id.add_wei_btn).getVisibility());
	}

	@Test
	public void joiningTwiceShowsTheServersMessage() throws Exception {
		Activity shell = logIn(newUser(), "123456", PlatformMainActivity.class);
		ShowWeiInfoActivity info = orgPage(shell, "3", "包头地税", "2");
		click(info, R.id.add_wei_btn);
		confirm("已成功提交你的申请");
		ShowWeiInfoActivity again = orgPage(shell, "3", "包头地税", "2");
		click(again, R.id.add_wei_btn);
		// The refusal comes from the server, and the button stays visible because no new
		// application was accepted.
		confirm("您已提交过申请，请等待审核");
		assertEquals(View.VISIBLE, again.findViewById(R.id.add_wei_btn).getVisibility());
	}

	@Test
	public void aClosedOrgOffersNoJoinAndBackLeavesThePageOnceItCannotGoBack() {
		Activity shell = logIn("pt1004", "123456", PlatformMainActivity.class);
		ShowWeiInfoActivity info = orgPage(shell, "4", "鄂市税务", "1");
		assertEquals(View.GONE, info.findViewById(R.id.add_wei_btn).getVisibility());
		ShadowWebView web = web(info, R.id.showweiindo_ww_webView);
		// While the web view has history, back goes back inside it once and keeps the page open;
		// without history, back finishes the activity.
		web.setCanGoBack(true);
		back(info);
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(info.isFinishing());
		web.setCanGoBack(false);
		back(info);
		assertTrue(info.isFinishing());
	}

	private static void back(Activity a) {
		// Both down and up are sent, as a real key press would send them, so the handling can act
		// on either one.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The settings entry and the page it opens in the app's web view. */
	private static BNWebViewActivity open(SettingActivity settings, int entry) {
		// The page returned is the next activity the settings screen started.
		click(settings, entry);
		return next(settings, BNWebViewActivity.class);
	}

	@Test
	public void settingsOpenTheAboutHelpAndVersionPages() throws Exception {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		click(shell, R.id.setting_btn);
		click(shell, R.id.mine_main_sz);
		SettingActivity settings = next(shell, SettingActivity.class);

		BNWebViewActivity about = open(settings, R.id.setting_gywq);
		assertEquals("关于纳税服务平台", text(about, R.id.bn_web_view_title));
		ShadowWebView web = web(about, R.id.bn_web_view);
		assertEquals(base() + "/uploads/about.jsp", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("wqjs") instanceof BNJSImpl);
		assertTrue(page(web.getLastLoadedUrl()).contains("纳税服务平台为纳税人与税务机关提供沟通和办税服务。"));
		// The return button finishes the page, and the same settings screen then opens the next
		// entries.
		about.findViewById(R.id.bn_web_view_return).performClick();
		assertTrue(about.isFinishing());

		BNWebViewActivity help = open(settings, R.id.setting_help);
		assertEquals("帮助", text(help, R.id.bn_web_view_title));
		assertTrue(page(web(help, R.id.bn_web_view).getLastLoadedUrl()).contains("待办事项"));

		BNWebViewActivity version = open(settings, R.id.setting_aboutversion);
		assertEquals("版本说明", text(version, R.id.bn_web_view_title));
		assertTrue(page(web(version, R.id.bn_web_view).getLastLoadedUrl()).contains("最新版本 1.0"));
	}

	@Test
	public void registrationOpensTheAgreementPage() throws Exception {
		// Registration is started without an intent and without anyone logged in.
		PhoneRegisterActivity register = start(PhoneRegisterActivity.class, null);
		click(register, R.id.read_xy_phone);
		BNWebViewActivity agreement = next(register, BNWebViewActivity.class);
		assertEquals("纳税服务平台注册协议", text(agreement, R.id.bn_web_view_title));
		String url = web(agreement, R.id.bn_web_view).getLastLoadedUrl();
		assertEquals(base() + "/uploads/xieyi.jsp", url);
		assertTrue(page(url).contains("用户注册协议"));
	}

	@Test
	public void findOpensTheTopicsOfTheUsersOrganisation() throws Exception {
		String content = "话题讨论" + System.nanoTime();
		// A topic is posted first, so the page can be checked for it together with its author's
		// name.
		feed("1", "1002", content, "");
		Activity platform = logIn("pt1004", "123456", PlatformMainActivity.class);
		click(platform, R.id.platform_find_btn);
		click(platform, R.id.find_main_ht);
		BNWebViewActivity topics = next(platform, BNWebViewActivity.class);
		assertEquals("话题", text(topics, R.id.bn_web_view_title));
		ShadowWebView web = web(topics, R.id.bn_web_view);
		// user_id and org_id in the URL are those of the logged-in platform user: 1004, in org 1.
		assertEquals(site() + "/topic/list?client=android&user_id=1004&org_id=1", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("wqjs") instanceof BNJSImpl);
		assertTrue(page(web.getLastLoadedUrl()).contains("张明：" + content));
	}
}
