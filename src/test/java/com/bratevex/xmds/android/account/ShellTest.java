package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.Test;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.FindFragment;
import com.bratevex.xmds.android.activity.MineFragment;
import com.bratevex.xmds.android.activity.OrgSiteFragment;
import com.bratevex.xmds.android.activity.PlatformFragment;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.common.APPConstants;

/** The two shells with their tabs, the platform page and the organisation site page. */
public class ShellTest extends AppTestCase {

	static Fragment shown(FragmentActivity a, int content) {
		return a.getSupportFragmentManager().findFragmentById(content);
	}

	@Test
	public void platformUserSeesThePlatformPageWithItsNoticeAndSwitchesTabs() {
		APPConstants.NOTICE_MSG = "";
		APPConstants.IS_NOTICE = true;
		PlatformMainActivity shell = (PlatformMainActivity) logIn("pt1004", "123456", PlatformMainActivity.class);
		assertTrue(shown(shell, R.id.platform_content) instanceof PlatformFragment);
		WebView web = (WebView) shell.findViewById(R.id.platform_wn_webView);
		waitFor("platform site", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=1&sitetype=PT&app=app"));
		waitFor("notice", () -> texts(shell.findViewById(R.id.notice_pt_main)).contains("纳税服务平台新版本已上线。"));
		assertEquals("平台", ((android.widget.TextView) shell.findViewById(R.id.platform_dl_title)).getText().toString());

		click(shell, R.id.platform_find_btn);
		assertTrue(shown(shell, R.id.platform_content) instanceof FindFragment);
		click(shell, R.id.platform_setting_btn);
		assertTrue(shown(shell, R.id.platform_content) instanceof MineFragment);
	}

	@Test
	public void organisationUserOpensTheSiteOfItsOrganisation() {
		WQMainActivity shell = (WQMainActivity) logIn("zhangwei", "123456", WQMainActivity.class);
		click(shell, R.id.bstz_btn);
		assertTrue(shown(shell, R.id.content) instanceof OrgSiteFragment);
		WebView web = (WebView) shell.findViewById(R.id.orgsite_ww_webView);
		waitFor("org site", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cms/wapindex?siteroot=2&sitetype=WN&app=app"));
		assertTrue(texts(shell.findViewById(R.id.orgsite_title)).contains("呼和浩特市国家税务局"));
	}
}
