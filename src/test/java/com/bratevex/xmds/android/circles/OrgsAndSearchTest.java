/*
 * Covers joining recommended organisations, whose open scope decides between joining at once and
 * waiting for approval, and the cross-type search. Both are checked against the server member list
 * and the local OrgDAO record. The recommended helper logs a platform user in and waits until both
 * seeded organisations are listed, and the join tests rely on that. The popup test starts from the
 * pre-login platform screen and ends on the chosen organisation's site.
 */
package com.bratevex.xmds.android.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.OrgSiteActivity;
import com.bratevex.xmds.android.activity.OrgTjActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.SearchCommonActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.org.OrgDAO;

/** Recommended organisations and joining one, the universal search, and the organisation search popup. */
public class OrgsAndSearchTest extends AreaTestCase {

	/** An open organisation (open_scope 3) is joined at once and stored locally. */
	@Test
	public void joinARecommendedOpenOrganisation() {
		String me = server.state().newUser("1", "2");
		OrgTjActivity tj = recommended(me);
		ListView lv = tj.findViewById(R.id.org_tj_list);
		row(lv, "呼和浩特市国家税务局").findViewById(R.id.org_tj_item_join).performClick();
		dialogWith("恭喜，你已经成功加入围");
		// Joining at once shows on the server member list of organisation "2" and in the local org
		// table.
		assertTrue(server.state().members("2").contains(me));
		assertTrue(new OrgDAO(tj).find("2", me));
	}

	/** An organisation that needs approval (open_scope 2) takes the request; the user is not a member yet. */
	@Test
	public void joiningAnOrganisationThatNeedsApprovalAwaitsIt() {
		String me = server.state().newUser("1", "2");
		OrgTjActivity tj = recommended(me);
		ListView lv = tj.findViewById(R.id.org_tj_list);
		row(lv, "包头市地方税务局").findViewById(R.id.org_tj_item_join).performClick();
		dialogWith("已成功提交你的申请，请耐心等待围管理员的审核。");
		// After the request the user is a member of organisation "3" neither on the server nor
		// locally.
		assertFalse(server.state().members("3").contains(me));
		assertFalse(new OrgDAO(tj).find("3", me));
	}

	@Test
	public void universalSearchFindsOrganisationsGroupsCirclesAndUsers() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		SearchCommonActivity search = fromMine(shell, R.id.mine_main_find, SearchCommonActivity.class);
		ListView lv = search.findViewById(R.id.search_main_result_list);
		// Each row is the tab to select (null keeps the default tab), the query to type, and the
		// text the results must show.
		String[][] tabs = { { null, "包头", "包头地税" }, { "group", "征管", "征管科工作群" }, { "quanzi", "交流", "纳税人交流圈" },
				{ "user", "李强", "李强" } };
		for (String[] t : tabs) {
			if (t[0] != null) {
				// Maps each tab name to its nav button; any other name falls through to the user
				// tab.
				click(search, "group".equals(t[0]) ? R.id.search_nav_group
						: "quanzi".equals(t[0]) ? R.id.search_nav_quanzi : R.id.search_nav_user);
			}
			type(search, R.id.search_main_text, t[1]);
			// t is a fresh loop variable on every pass, so the lambda checks the current row's
			// expected text.
			waitFor(t[2] + " found", () -> texts(lv).contains(t[2]));
		}
	}

	/** On the pre-login screen: search an organisation in the popup and visit its site. */
	@Test
	public void organisationSearchPopupOpensTheChosenOrganisation() {
		// The launcher activity moves on to the platform screen when no user is logged in.
		PlatformActivity platform = next(start(MainActivity.class, null), PlatformActivity.class);
		click(platform, R.id.platform_searchbtn);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup.getContentView();
		((android.widget.TextView) v.findViewById(R.id.org_searchfloat_text)).setText("包头");
		v.findViewById(R.id.org_searchfloat_search_btn).performClick();
		ListView lv = v.findViewById(R.id.org_searchfloat_list);
		waitFor("organisation found", () -> texts(lv).contains("包头市地方税务局"));
		row(lv, "包头市地方税务局").findViewById(R.id.org_searchfloat_item_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A confirmation dialog comes before the site opens.
		confirm();
		assertEquals("3", next(platform, OrgSiteActivity.class).getIntent().getStringExtra("org_id"));
	}

	/** A platform user opens Find, then the recommended organisations. */
	static OrgTjActivity recommended(String user) {
		Activity shell = logIn(user, "123456", PlatformMainActivity.class);
		click(shell, R.id.platform_find_btn);
		click(shell, R.id.find_main_tjw);
		OrgTjActivity tj = next(shell, OrgTjActivity.class);
		ListView lv = tj.findViewById(R.id.org_tj_list);
		// Waits for both seeded organisations, since the join tests tap one row each.
		waitFor("recommended listed", () -> texts(lv).contains("包头市地方税务局") && texts(lv).contains("呼和浩特市国家税务局"));
		return tj;
	}
}
