/*
 * Drives the Discover and Mine screens after logging in as seeded or freshly created users. It
 * checks the intents, server state and LoginUserInfo values each flow produces. orgList and tapOrg
 * are the shared steps for the Mine organisation list: first wait for an exact row count, then
 * click the row whose texts contain a name. Each test follows one flow from a shell activity
 * through the screens it starts.
 */
package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.BNWebViewActivity;
import com.bratevex.xmds.android.activity.FindActivity;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.MineFragment;
import com.bratevex.xmds.android.activity.OrgTjActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;

/** Discover (FindFragment, FindActivity) and Mine (default organisation, switching, the service link). */
public class FindMineTest extends AccountCase {

	static ListView orgList(android.app.Activity shell, int count) {
		ListView list = (ListView) shell.findViewById(R.id.mine_main_wei_list);
		// The wait is for an exact count, not just any rows. A test that expects 2 organisations
		// times out if the list shows 1 or 3.
		waitFor("my organisations", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	static void tapOrg(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter rather than taken from the screen. Matching
			// uses contains, so the first row whose texts include the name wins, even if the name
			// is only part of a longer one.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(name)) {
				// The index is passed as both position and id to the list's item click listener.
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void platformUserDiscoversTopicsAndRecommendedOrganisations() {
		PlatformMainActivity shell = (PlatformMainActivity) logIn("pt1004", "123456", PlatformMainActivity.class);
		click(shell, R.id.platform_find_btn);
		assertEquals("纳税服务平台", text(shell, R.id.find_main_wei_name));
		assertEquals(View.GONE, shell.findViewById(R.id.find_main_dt).getVisibility());
		click(shell, R.id.find_main_ht);
		BNWebViewActivity topics = next(shell, BNWebViewActivity.class);
		assertTrue(topics.getIntent().getStringExtra("loadUrl").endsWith("/topic/list?client=android&user_id=1004&org_id=1"));
		click(shell, R.id.find_main_tjw);
		next(shell, OrgTjActivity.class);
	}

	@Test
	public void organisationUserOpensTopicsFromFindActivityAndGoesBackToMine() {
		logIn("zhangwei", "123456", WQMainActivity.class);
		FindActivity find = start(FindActivity.class, new Intent());
		// The title is polled instead of read once, because it need not be set yet when
		// FindActivity has just started.
		waitFor("title", () -> "呼和浩特市国家税务局".equals(text(find, R.id.find_main_wei_name)));
		click(find, R.id.find_main_ht);
		BNWebViewActivity topics = next(find, BNWebViewActivity.class);
		assertTrue(topics.getIntent().getStringExtra("loadUrl").endsWith("/topic/list?client=android&user_id=1001&org_id=2"));
		click(find, R.id.find_back_setting);
		WQMainActivity shell = next(find, WQMainActivity.class);
		// Going back lands on the organisation shell with MineFragment in its content container,
		// and FindActivity finishes itself.
		assertTrue(shown(shell, R.id.content) instanceof MineFragment);
		assertTrue(find.isFinishing());
	}

	@Test
	public void mineSetsTheDefaultOrganisationOnTheServer() throws Exception {
		// A new user keeps this test from changing the default organisation of seeded accounts.
		// Joining organisation 2 through the server endpoint makes the Mine list show two entries.
		String id = server.state().newUser("3", "2");
		post("/userorgdeprole/joinOrg", "org_id", "2", "user_id", id);
		WQMainActivity shell = (WQMainActivity) logIn(id, "123456", WQMainActivity.class);
		click(shell, R.id.setting_btn);
		ListView list = orgList(shell, 2);
		tapOrg(list, "呼市国税");
		accept("确认设置？");
		// The default is polled in LoginUserInfo, because the server round trip may finish after
		// the confirm button returns.
		waitFor("saved", () -> "2".equals(LoginUserInfo.getIntance().getDefault_org_id()));
		// the next start logs the user in to the new default organisation
		next(start(MainActivity.class, null), WQMainActivity.class);
		assertEquals("2", LoginUserInfo.getIntance().getOrg_id());
	}

	@Test
	public void mineSwitchesToThePlatformAndOpensTheServiceLink() {
		WQMainActivity shell = (WQMainActivity) logIn("nsr2001", "123456", WQMainActivity.class);
		click(shell, R.id.setting_btn);
		ListView list = orgList(shell, 2);
		// The right-hand button is pressed before the row tap. The tap then leads to a switch
		// confirmation instead of the default-setting prompt used in the previous test.
		click(shell, R.id.mine_main_wei_btn_right);
		tapOrg(list, "平台");
		accept("确认切换？");
		PlatformMainActivity platform = next(shell, PlatformMainActivity.class);
		assertEquals("1", LoginUserInfo.getIntance().getOrg_id());
		assertTrue(shown(platform, R.id.platform_content) instanceof MineFragment);

		// Visibility is polled because the row may still be hidden right after the switch.
		waitFor("service link", () -> platform.findViewById(R.id.mine_main_yjfk).getVisibility() == View.VISIBLE);
		assertEquals("意见反馈", text(platform, R.id.find_main_yjfk_name));
		click(platform, R.id.mine_main_yjfk);
		GroupTalkActivity talk = next(platform, GroupTalkActivity.class);
		// The group id and type travel as string extras, so they are compared as strings.
		assertEquals("201", talk.getIntent().getStringExtra("GROUP_ID"));
		assertEquals("7", talk.getIntent().getStringExtra("GROUP_TYPE"));
	}
}
