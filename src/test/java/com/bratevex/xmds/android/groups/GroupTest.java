/*
 * Exercises the group list, creation, search and recommendation screens end to end under
 * Robolectric, pairing each UI step with checks on the server state and the local GroupDAO table.
 * Tests either use seeded data, such as group 101 of a preset user, or make new users and groups
 * through the shared helpers so names never clash between tests. Outcomes are read from started
 * intents, toasts and dialogs, the server's replies and the local store.
 */
package com.bratevex.xmds.android.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupActivity;
import com.bratevex.xmds.android.activity.GroupAddActivity;
import com.bratevex.xmds.android.activity.GroupManageActivity;
import com.bratevex.xmds.android.activity.GroupSearchActivity;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.GroupTjActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

/** My groups, creating a group (and its rules), searching groups and the recommended groups. */
public class GroupTest extends GroupsTestCase {

	@Test
	public void myGroupsListsTheUsersGroupsAndOpensTheirChat() {
		GroupActivity groups = myGroups("zhangwei");
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		// Tapping the row should start the chat for group 101; the seeded user's list must not
		// contain the other seeded group.
		tapRow(list, "征管科工作群");
		assertFalse(texts(list).contains("个体户之家"));
		// a full list shows neither the empty notice nor the search's clear row
		assertEquals(View.GONE, groups.findViewById(R.id.group_list_null).getVisibility());
		assertFalse(groups.findViewById(R.id.group_clearsearch).isShown());
		// The chat gets the group id and a type of 1 as string extras.
		Intent chat = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupTalkActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("101", chat.getStringExtra("GROUP_ID"));
		assertEquals("1", chat.getStringExtra("GROUP_TYPE"));
	}

	@Test
	public void createdGroupIsOnTheServerAndInMyGroups() {
		String me = newUser("2", "1");
		GroupActivity groups = myGroups(me);
		// Create is reached through the popup behind the more button. The typed label is committed
		// with its add button before saving, and the server's detail then lists it.
		click(groups, R.id.group_more);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.group_create).performClick();
		GroupAddActivity add = next(groups, GroupAddActivity.class);
		String name = "新群" + me;
		type(add, R.id.group_add_name, name);
		type(add, R.id.group_add_intro, "我们的工作群");
		type(add, R.id.group_add_label, "税务");
		click(add, R.id.label_add);
		click(add, R.id.save_group);
		GroupActivity after = next(add, GroupActivity.class);
		row((ListView) after.findViewById(R.id.group_list), name);
		// The local query by name and type 3 must find exactly one group; its id is then used to
		// confirm the creator is the only member on the server.
		LinkedList<Group> stored = new GroupDAO(after).qry(name, "3");
		assertEquals(1, stored.size());
		String id = stored.get(0).getId();
		assertEquals(Collections.singleton(me), server.state().members(id));
		String detail = post("/group/getGroupById", "user_id", me, "id", id);
		assertTrue(detail, detail.contains("<intro>我们的工作群</intro>") && detail.contains("<wq_label_name>税务</wq_label_name>"));
	}

	@Test
	public void aGroupNameOverEightChineseCharactersIsRefused() {
		logIn("zhangwei", "123456", WQMainActivity.class);
		GroupAddActivity add = start(GroupAddActivity.class, null);
		// Nine characters, one over the limit; the screen shows a toast and starts nothing.
		type(add, R.id.group_add_name, "一二三四五六七八九");
		type(add, R.id.group_add_intro, "简介");
		click(add, R.id.save_group);
		assertEquals("群名称不能超过八个汉字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void theGroupLimitCountsOnlyTheUsersOwnGroups() {
		String me = newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		GroupDAO dao = new GroupDAO(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 5; i++) {
			// another user's groups, kept from an earlier login on this device
			dao.add("o" + i + me, "别人的群" + i, null, "1", "2", "3", "1001", "3");
		}
		for (int i = 0; i < 4; i++) {
			dao.add("m" + i + me, "我的群" + i, null, "1", "2", "3", me, "3");
		}
		// config yhcjqsl is 5: four own groups leave room for one more
		GroupAddActivity add = start(GroupAddActivity.class, null);
		type(add, R.id.group_add_name, "第五群" + me);
		type(add, R.id.group_add_intro, "简介");
		click(add, R.id.save_group);
		next(add, GroupActivity.class);
		GroupAddActivity sixth = start(GroupAddActivity.class, null);
		type(sixth, R.id.group_add_name, "第六群" + me);
		type(sixth, R.id.group_add_intro, "简介");
		click(sixth, R.id.save_group);
		dialogWith("抱歉，您当前的群数量已经超过最大限制！");
		// The server search finds no group with the sixth name, so the refusal left nothing
		// created.
		assertTrue(post("/group/searchGroup", "org_id", "2", "group_name", "第六群" + me).contains("<items></items>"));
	}

	@Test
	public void aServerErrorCodeIsShownAndNothingIsStored() {
		logIn("zhangwei", "123456", WQMainActivity.class);
		GroupAddActivity add = start(GroupAddActivity.class, null);
		// Reuses the seeded group's name so the server replies with an error code. Its message is
		// shown in a dialog, no screen starts and the local table still holds just the one group.
		type(add, R.id.group_add_name, "征管科工作群");
		type(add, R.id.group_add_intro, "重名的群");
		click(add, R.id.save_group);
		dialogWith("该名称已存在");
		assertNull(shadowOf(add).getNextStartedActivity());
		assertEquals(1, new GroupDAO(add).qry("征管科工作群", "3").size());
	}

	@Test
	public void searchGroupsPagesThroughTheResultsAndOpensOne() {
		// Using a new user's id in the search word makes it unique, so exactly these 25 groups
		// match: five creators in org 4 with five groups each.
		String word = "翻页" + newUser("4", "1");
		for (int u = 0; u < 5; u++) {
			String creator = newUser("4", "1");
			for (int g = 0; g < 5; g++) {
				newGroup(creator, "4", word + "群" + (u * 5 + g), "");
			}
		}
		GroupActivity groups = myGroups(newUser("4", "1"));
		click(groups, R.id.group_more);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.group_useradd).performClick();
		GroupSearchActivity search = next(groups, GroupSearchActivity.class);
		type(search, R.id.group_lsit_search, word);
		click(search, R.id.group_list_searchBtn);
		ListView list = (ListView) search.findViewById(R.id.group_list_search);
		// results counts only the wrapped adapter and skips the footer. Pages come 20 at a time,
		// so the first load gives 20 and the next 25, and a third tap turns the footer into the
		// all-loaded notice.
		waitFor("the first page", () -> results(list) == 20);
		click(search, R.id.lv_foot_add_more);
		waitFor("the second page", () -> results(list) == 25);
		click(search, R.id.lv_foot_add_more);
		TextView foot = (TextView) search.findViewById(R.id.lv_foot_add_more);
		waitFor("the end of the list", () -> "已加载全部".equals(foot.getText().toString()));
		// Opening a result starts the detail screen with its group_id, which the server resolves
		// to the first group created.
		tapRow(list, word + "群0");
		Intent manage = shadowOf(search).getNextStartedActivity();
		assertEquals(GroupManageActivity.class.getName(), manage.getComponent().getClassName());
		assertTrue(post("/group/getGroupById", "user_id", "1001", "id", manage.getStringExtra("group_id"))
				.contains("<name>" + word + "群0</name>"));
	}

	private static int results(ListView list) {
		// Gives -1 until an adapter is set, so a wait on an exact count cannot pass early; the
		// cast expects the list to wrap its adapter for a header or footer.
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void aRecommendedGroupIsJoinedFromTheFindTab() {
		String creator = newUser("1", "1");
		String name = "推荐群" + creator;
		String id = newGroup(creator, "1", name, "");
		// The joiner is a type-2 user of the same org 1 and reaches the recommended list through
		// the platform shell's find tab.
		String me = newUser("1", "2");
		Activity shell = logIn(me, "123456", PlatformMainActivity.class);
		click(shell, R.id.platform_find_btn);
		click(shell, R.id.find_main_tjq);
		GroupTjActivity tj = next(shell, GroupTjActivity.class);
		ListView list = (ListView) tj.findViewById(R.id.group_tj_list);
		rowView(list, name).findViewById(R.id.grouptj_join).performClick();
		// The join is checked on the server first; the row leaves the list after that.
		waitFor("the join", () -> server.state().members(id).contains(me));
		waitFor("the row to go", () -> !texts(list).contains(name));
	}

	@Test
	public void joiningARecommendedGroupThatWasDisbandedShowsTheServersMessage() {
		String creator = newUser("1", "1");
		String name = "散群" + creator;
		String id = newGroup(creator, "1", name, "");
		logIn(newUser("1", "2"), "123456", PlatformMainActivity.class);
		GroupTjActivity tj = start(GroupTjActivity.class, null);
		ListView list = (ListView) tj.findViewById(R.id.group_tj_list);
		row(list, name);
		// The group is disbanded on the server only after its row is drawn, so the join targets a
		// group that no longer exists. The server's message appears and the row stays in the list.
		assertTrue(post("/group/jsGroup", "user_id", creator, "group_id", id).contains("<code>0000</code>"));
		rowView(list, name).findViewById(R.id.grouptj_join).performClick();
		dialogWith("群或用户不存在");
		assertTrue(texts(list).contains(name));
	}
}
