/*
 * Tests the organisation shell's app tab. The tab shows the organisation's apps (singly and by
 * type), the group apps and the service links, once LoadAppService has stored them. Robolectric
 * only records service starts, so appTab taps refresh and then runs the recorded LoadAppService
 * itself. The tests then open an app and read the page address that the browser intent carries.
 * They also cover a service link that opens a page, a link that opens a group talk, an app with no
 * page, and a credit refused because the stored password no longer matches on the server.
 */
package com.bratevex.xmds.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.bnservice.LoadAppService;
import com.bratevex.xmds.android.db.DBHelper;

/** The app tab: the organisation's apps (single and by type), the group apps and the service links. */
public class AppTabTest extends AppTestCase {

	/** Brings up the app tab of a logged-in user once the sync service has stored the apps and the tab shows them. */
	public static Activity appTab(String user, String app) {
		// The order matters: log in, tap refresh so the service start is recorded, run the
		// service, and only then wait for the app name in the organisation area.
		Activity shell = logIn(user, "123456", WQMainActivity.class);
		click(shell, R.id.app_main_refrsh);
		runLoadAppService();
		View org = shell.findViewById(R.id.app_main_org);
		waitFor("apps", () -> texts(org).contains(app));
		return shell;
	}

	static void runLoadAppService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent found = null;
		// Drains every recorded service start and keeps the last LoadAppService intent. Draining
		// also empties the queue, so later checks see only new starts.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(LoadAppService.class.getName())) {
				found = i;
			}
		}
		assertTrue("LoadAppService started", found != null);
		// Builds the service with the recorded intent, then calls create and startCommand with
		// flags 0 and start id 1, as the system would.
		Robolectric.buildService(LoadAppService.class, found).create().startCommand(0, 1);
	}

	@Test
	public void appTabShowsTheOrganisationsAppsByTypeTheGroupAppsAndTheLinks() {
		Activity tab = appTab("zhangwei", "发票审批");
		GridView org = (GridView) tab.findViewById(R.id.app_main_org_gridView);
		// The staff user's pending item (calendar) is counted on its app.
		waitFor("pending count", () -> org.getChildCount() > 0
				&& "1".equals(((TextView) org.getChildAt(0).findViewById(R.id.app_item_item_num)).getText().toString()));
		assertTrue(texts(org).contains("发票审批"));
		View types = tab.findViewById(R.id.app_main_org_type_list);
		waitFor("type row", () -> texts(types).contains("办税服务"));
		// The full text list is used as the failure message, so a failing run shows what the type
		// row did hold.
		assertTrue(texts(types), texts(types).contains("预约办税"));
		View groups = tab.findViewById(R.id.app_main_group_list);
		waitFor("group apps", () -> texts(groups).contains("征管科工作群"));
		assertTrue(texts(groups).contains("发票审批"));
		View links = tab.findViewById(R.id.app_main_fwl_list);
		waitFor("links", () -> texts(links).contains("办税咨询") && texts(links).contains("纳税人之声"));
	}

	@Test
	public void openingAnAppShowsItsPageWithTheCreditTheServerIssued() throws Exception {
		Activity tab = appTab("zhangwei", "发票审批");
		GridView org = (GridView) tab.findViewById(R.id.app_main_org_gridView);
		waitFor("org apps", () -> texts(org).contains("发票审批"));
		// The click relies on the wanted app being the grid's first cell.
		org.getChildAt(0).performClick();
		String url = openedPage(tab);
		// The address must point at the local test server on any port, with a path ending in
		// /app/fpsp and a non-empty wq_credit parameter.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+.*/app/fpsp\\?wq_credit=.+"));
		assertTrue(page(url), page(url).contains("张伟，欢迎使用发票审批"));
	}

	@Test
	public void aServiceLinkOfType2OpensItsAppAndOthersOpenTheLinksTalk() throws Exception {
		Activity tab = appTab("zhangwei", "发票审批");
		ListView links = (ListView) tab.findViewById(R.id.app_main_fwl_list);
		waitFor("links", () -> texts(links).contains("办税咨询") && texts(links).contains("纳税人之声"));
		row(links, "办税咨询").performClick();
		String url = openedPage(tab);
		assertTrue(url, url.contains("/app/zxzx?wq_credit="));
		assertTrue(page(url), page(url).contains("张伟，欢迎使用在线咨询"));

		row(links, "纳税人之声").performClick();
		// The second link starts GroupTalkActivity instead of a browser. Its extras, including
		// GROUP_TYPE "7" and START_LINK_FLAG as the string "true", must match the link's group.
		Intent talk = shadowOf(tab).getNextStartedActivity();
		assertEquals(GroupTalkActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals("203", talk.getStringExtra("GROUP_ID"));
		assertEquals("纳税人之声", talk.getStringExtra("GROUP_NAME"));
		assertEquals("7", talk.getStringExtra("GROUP_TYPE"));
		assertEquals("true", talk.getStringExtra("START_LINK_FLAG"));
	}

	@Test
	public void anAppWithoutAPageIsUnderConstruction() {
		Activity tab = appTab("zhangwei", "发票审批");
		ListView types = (ListView) tab.findViewById(R.id.app_main_org_type_list);
		waitFor("type row", () -> texts(types).contains("办税服务"));
		// Tapping the first type row's photo opens an app with no page. The toast appears, and no
		// activity start is recorded.
		types.getChildAt(0).findViewById(R.id.app_type_photo).performClick();
		waitFor("toast", () -> "功能建设中，敬请期待".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void aRefusedCreditShowsTheServersAnswer() {
		Activity tab = appTab("zhangwei", "发票审批");
		// The password stored on the device no longer holds on the server.
		DBHelper.getInstance(tab).getWritableDatabase().execSQL("update loginuser set password=?", new Object[] { "0123456789abcdef" });
		GridView org = (GridView) tab.findViewById(R.id.app_main_org_gridView);
		waitFor("org apps", () -> texts(org).contains("发票审批"));
		org.getChildAt(0).performClick();
		dialogWith("用户验证失败：0001,用户名或密码错误");
	}

	/** The address of the page the app hands to the browser. */
	private static String openedPage(Activity tab) {
		// peekNextStartedActivity polls without consuming the intent, and the following get
		// consumes it. The intent must be ACTION_VIEW, and its data string is the page address.
		waitFor("the app's page", () -> shadowOf(tab).peekNextStartedActivity() != null);
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		return open.getDataString();
	}
}
