/*
 * Checks the two shells a login can land on: PlatformMainActivity for the platform user and
 * WQMainActivity for organisation users and taxpayers. Each test logs in a seeded user and then
 * reads three things: which fragment the shell shows in its content container, the URL its WebView
 * last loaded, and the notice banner's text. Some tests set the static APPConstants.NOTICE_MSG and
 * NOTICE_START_TIME before logging in, because the platform page combines that start notice with
 * the server's notice. Loads and banner updates arrive later than the tap that starts them, so the
 * tests wait on them.
 */
package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.AppFragment;
import com.bratevex.xmds.android.activity.FindFragment;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.MessageFragment;
import com.bratevex.xmds.android.activity.MineFragment;
import com.bratevex.xmds.android.activity.OrgSiteFragment;
import com.bratevex.xmds.android.activity.PlatformFragment;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;

/** The two shells with their tabs, the platform page (site and notice) and the organisation site page. */
public class ShellTest extends AccountCase {

	/**
	 * The banner fills in after the page is shown, so callers wait for it to become visible before
	 * reading it.
	 */
	static String notice(PlatformMainActivity shell) {
		return text(shell, R.id.notice_pt_main_text);
	}

	@Test
	public void platformUserSeesThePlatformPageWithBothNoticesAndSwitchesTabs() {
		APPConstants.NOTICE_MSG = "今晚22点系统维护。"; // as the start's version check hands it on
		PlatformMainActivity shell = (PlatformMainActivity) logIn("pt1004", "123456", PlatformMainActivity.class);
		assertTrue(shown(shell, R.id.platform_content) instanceof PlatformFragment);
		WebView web = (WebView) shell.findViewById(R.id.platform_wn_webView);
		// The site loads after the fragment appears, so the last loaded URL is polled until it is
		// set.
		waitFor("platform site", () -> shadowOf(web).getLastLoadedUrl() != null);
		// Only the path and query are compared, so the check does not depend on the test server's
		// host and port.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=1&sitetype=PT&app=app"));
		assertEquals("平台", text(shell, R.id.platform_dl_title));
		waitFor("notice", () -> shell.findViewById(R.id.notice_pt_main).getVisibility() == View.VISIBLE);
		// The start notice comes first and the server's notice follows, joined by two tab
		// characters.
		assertEquals("今晚22点系统维护。\t\t纳税服务平台新版本已上线。", notice(shell));

		// Each tab button replaces the fragment in platform_content, and the fragment type shows
		// which tab is active.
		click(shell, R.id.platform_find_btn);
		assertTrue(shown(shell, R.id.platform_content) instanceof FindFragment);
		click(shell, R.id.platform_setting_btn);
		assertTrue(shown(shell, R.id.platform_content) instanceof MineFragment);
		click(shell, R.id.platform_msg_btn);
		assertTrue(shown(shell, R.id.platform_content) instanceof MessageFragment);
		// back on the platform tab, the notice reads as before
		click(shell, R.id.platform_pt_btn);
		waitFor("notice again", () -> shell.findViewById(R.id.notice_pt_main).getVisibility() == View.VISIBLE);
		assertEquals("今晚22点系统维护。\t\t纳税服务平台新版本已上线。", notice(shell));
	}

	@Test
	public void closedNoticeStaysClosedOnThePlatformPage() {
		PlatformMainActivity shell = (PlatformMainActivity) logIn("pt1004", "123456", PlatformMainActivity.class);
		waitFor("notice", () -> shell.findViewById(R.id.notice_pt_main).getVisibility() == View.VISIBLE);
		// No start notice is set in this test, so the banner holds only the server's notice.
		assertEquals("纳税服务平台新版本已上线。", notice(shell));
		click(shell, R.id.notice_pt_main_close);
		// Closing hides the banner at once (GONE, not merely invisible).
		assertEquals(View.GONE, shell.findViewById(R.id.notice_pt_main).getVisibility());
		click(shell, R.id.platform_find_btn);
		click(shell, R.id.platform_pt_btn);
		// Nothing is expected to change, so there is no condition to wait on. A one-second wait
		// through waitFor gives a late reload of the banner time to show before the check.
		long settled = System.currentTimeMillis() + 1000;
		waitFor("the page to settle", () -> System.currentTimeMillis() > settled);
		assertFalse(shell.findViewById(R.id.notice_pt_main).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aStartNoticeNotYetDueIsLeftOut() {
		APPConstants.NOTICE_MSG = "明天起启用新系统。";
		// A start time far in the future makes the start notice not yet due, so it is dropped and
		// the server's notice stands alone.
		APPConstants.NOTICE_START_TIME = "2999-01-01 00:00:00";
		PlatformMainActivity shell = (PlatformMainActivity) logIn("pt1004", "123456", PlatformMainActivity.class);
		waitFor("notice", () -> shell.findViewById(R.id.notice_pt_main).getVisibility() == View.VISIBLE);
		assertEquals("纳税服务平台新版本已上线。", notice(shell));
	}

	@Test
	public void organisationUserOpensTheSiteOfItsOrganisationAndTheOtherTabs() {
		WQMainActivity shell = (WQMainActivity) logIn("zhangwei", "123456", WQMainActivity.class);
		// An organisation user lands on the apps tab first.
		assertTrue(shown(shell, R.id.content) instanceof AppFragment);
		click(shell, R.id.bstz_btn);
		assertTrue(shown(shell, R.id.content) instanceof OrgSiteFragment);
		WebView web = (WebView) shell.findViewById(R.id.orgsite_ww_webView);
		waitFor("org site", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=2&sitetype=WN&app=app"));
		assertEquals("呼和浩特市国家税务局", text(shell, R.id.orgsite_title));
		// a link to another site opens outside the app, not in the view that holds the app's bridge
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl()));
		// Returning true means the WebView does not load the link itself. The shell instead starts
		// an activity whose data is that link, while its own site's URL (false above) stays inside
		// the view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/news"));
		assertEquals("https://example.org/news", shadowOf(shell).getNextStartedActivity().getDataString());
		click(shell, R.id.setting_btn);
		assertTrue(shown(shell, R.id.content) instanceof MineFragment);
		click(shell, R.id.message_btn);
		assertTrue(shown(shell, R.id.content) instanceof MessageFragment);
	}

	@Test
	public void taxpayerSeesTheOutwardSiteOfItsOrganisation() {
		WQMainActivity shell = (WQMainActivity) logIn("nsr2002", "123456", WQMainActivity.class);
		click(shell, R.id.bstz_btn);
		WebView web = (WebView) shell.findViewById(R.id.orgsite_ww_webView);
		waitFor("org site", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=3&sitetype=WW&app=app"));
	}

	@Test
	public void aTabTappedAfterTheLoginExpiredLeadsToTheLoginScreen() {
		WQMainActivity shell = (WQMainActivity) logIn("zhangwei", "123456", WQMainActivity.class);
		// Clearing the flag after the shell is up makes the next tab tap find an expired login.
		// The shell stays on AppFragment and shows the expiry dialog, and its confirm button opens
		// LoginActivity and finishes the shell.
		LoginUserInfo.getIntance().setLogin(false);
		click(shell, R.id.bstz_btn);
		assertTrue(shown(shell, R.id.content) instanceof AppFragment);
		dialogWith("登录已经失效，请重新登录").findViewById(R.id.dia_sure_btn).performClick();
		next(shell, LoginActivity.class);
		assertTrue(shell.isFinishing());
	}

	@Test
	public void platformShellExitsOnASecondBackOnly() {
		PlatformMainActivity shell = (PlatformMainActivity) logIn("pt1004", "123456", PlatformMainActivity.class);
		// The first back press only shows the exit hint and leaves the shell open; the second one
		// finishes it.
		shell.onBackPressed();
		assertEquals("再按一次退出纳税服务平台", ShadowToast.getTextOfLatestToast());
		assertFalse(shell.isFinishing());
		shell.onBackPressed();
		assertTrue(shell.isFinishing());
	}
}
