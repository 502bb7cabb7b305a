/*
 * Drives the circle screens end to end. Most tests make fresh server users, create circles by
 * direct request, then walk the app and check both what the screens show and what the server or
 * local table holds afterwards. Circle names built from the new user's id keep tests from seeing
 * one another's circles. The rule tests write rows straight into GroupDAO to show that rows saved
 * for another user are ignored by the list and by the limit check.
 */
package com.bratevex.xmds.android.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.QuanziAddActivity;
import com.bratevex.xmds.android.activity.QuanziLabelActivity;
import com.bratevex.xmds.android.activity.QuanziListActivity;
import com.bratevex.xmds.android.activity.QuanziManageActivity;
import com.bratevex.xmds.android.activity.QuanziSearchActivity;
import com.bratevex.xmds.android.activity.QuanziSetActivity;
import com.bratevex.xmds.android.activity.QuanziUpdateActivity;
import com.bratevex.xmds.android.activity.QuanziUserActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.group.GroupDAO;

/** Circles (group type 4): my circles, create, search, manage and join, members, add members, labels, slogan. */
public class CirclesTest extends AreaTestCase {

	// ---- jobs ----

	@Test
	public void myCirclesListsTheCirclesTheUserIsIn() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		QuanziListActivity list = fromMine(shell, R.id.mine_main_quanzi, QuanziListActivity.class);
		ListView lv = list.findViewById(R.id.quanzi_list);
		waitFor("circle 102 listed", () -> texts(lv).contains("纳税人交流圈"));
		// The seeded user belongs to exactly one circle, so a cached or foreign row added to the
		// list would change this count.
		assertEquals(1, lv.getAdapter().getCount());
		// The list load also stores circle 102 in the local table with type "4".
		assertEquals("4", new GroupDAO(list).getGroupById("102").getType());
	}

	@Test
	public void createCircleSavesItAndListsIt() {
		String me = server.state().newUser("2", "1");
		QuanziListActivity list = myCircles(me);
		// Creating a circle is reached through the More popup, not through a button on the list
		// screen.
		clickInPopup(list, R.id.quanzi_more, R.id.quanzi_create);
		QuanziAddActivity add = next(list, QuanziAddActivity.class);
		type(add, R.id.quanzi_add_name, "圈" + me);
		type(add, R.id.quanzi_add_intro, "新建圈子简介");
		type(add, R.id.quanzi_add_label, "读书");
		// This click adds the typed label to the circle; the wq_label_name check below depends on
		// it.
		click(add, R.id.label_quanzi);
		click(add, R.id.save_quanzi);
		QuanziListActivity after = next(add, QuanziListActivity.class);
		ListView lv = after.findViewById(R.id.quanzi_list);
		waitFor("new circle listed", () -> texts(lv).contains("圈" + me));
		// The new user's only local circle is the one just created, so getFirst is that circle.
		String id = localCircles(after, me).getFirst().getId();
		assertTrue(detail(me, id).contains("<wq_label_name>读书</wq_label_name>"));
		assertTrue(detail(me, id).contains("<type>4</type>"));
	}

	@Test
	public void searchFindsCirclesAndOpensOne() {
		String me = server.state().newUser("2", "1");
		QuanziListActivity list = myCircles(me);
		clickInPopup(list, R.id.quanzi_more, R.id.quanzi_useradd);
		QuanziSearchActivity search = next(list, QuanziSearchActivity.class);
		// The query is only part of the seeded circle's name, so this checks that search matches
		// on a substring.
		type(search, R.id.quanzi_lsit_search, "交流");
		click(search, R.id.quanzi_list_searchBtn);
		ListView lv = search.findViewById(R.id.quanzi_list_search);
		waitFor("search result", () -> texts(lv).contains("纳税人交流圈"));
		clickRow(lv, "纳税人交流圈");
		QuanziManageActivity manage = next(search, QuanziManageActivity.class);
		waitFor("circle detail", () -> texts(manage.getWindow().getDecorView()).contains("互帮互助"));
	}

	/** A circle the user is not in: its details show (no local row to read) and the user joins it. */
	@Test
	public void joinACircleTheUserIsNotIn() {
		String owner = server.state().newUser("2", "1");
		// The owner creates the circle by request and the second user never joins it, so the
		// device holds no local row for it.
		String circle = createCircle(owner, "2", "待加入" + owner, "");
		String me = server.state().newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		// The extras are the ones the list would pass when opening a circle.
		QuanziManageActivity manage = start(QuanziManageActivity.class,
				new Intent().putExtra("quanzi_id", circle).putExtra("quanzi_name", "待加入" + owner));
		// For a user who is not a member, this button shows the join label.
		waitFor("join button", () -> texts(manage.findViewById(R.id.quanzim_tc)).contains("加入此圈子"));
		// A filled manager field shows that the details came from the server, since no local row
		// exists.
		assertFalse(texts(manage.findViewById(R.id.quanzi_manager)).isEmpty());
		assertNoDialogWith("服务器繁忙");
		click(manage, R.id.quanzim_tc);
		QuanziListActivity list = next(manage, QuanziListActivity.class);
		waitFor("joined circle listed", () -> texts(list.findViewById(R.id.quanzi_list)).contains("待加入" + owner));
		assertTrue(server.state().members(circle).contains(me));
	}

	@Test
	public void membersListShowsMembersAndTheCreatorRemovesOne() {
		String owner = server.state().newUser("2", "1");
		String other = server.state().newUser("2", "1");
		String circle = createCircle(owner, "2", "成员圈" + owner, "");
		// The second user joins by a direct request, so the owner's screens see two members.
		post("/group/joinGroup", "user_id", other, "group_id", circle);
		QuanziManageActivity manage = openCircle(myCircles(owner), "成员圈" + owner);
		click(manage, R.id.quanzim_cy);
		QuanziUserActivity users = next(manage, QuanziUserActivity.class);
		ListView lv = users.findViewById(R.id.quanzi_user_list);
		waitFor("members listed", () -> texts(lv).contains("用户" + other));
		row(lv, "用户" + other).findViewById(R.id.quanzi_user_delUser).performClick();
		// The idle lets the delete confirmation dialog appear before confirm looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		// Removal is checked on the server state, not on the list.
		waitFor("member removed", () -> !server.state().members(circle).contains(other));
		clickRow(lv, "用户" + owner);
		// Tapping the owner's own row opens the profile screen with that user's id.
		assertEquals(owner, next(users, UserInfoActivity.class).getIntent().getStringExtra("USER_ID"));
	}

	/** The address-book row shows on the platform (org 1); the creator adds a member there. */
	@Test
	public void creatorAddsMembersToACircle() {
		String owner = server.state().newUser("1", "2");
		String other = server.state().newUser("1", "2");
		String circle = createCircle(owner, "1", "平台圈" + owner, "");
		logIn(owner, "123456", PlatformMainActivity.class);
		// No name extra is passed, so the title can only come from the server detail.
		QuanziManageActivity manage = start(QuanziManageActivity.class, new Intent().putExtra("quanzi_id", circle));
		waitFor("circle detail", () -> texts(manage.findViewById(R.id.quanzim_title)).contains("平台圈" + owner));
		click(manage, R.id.quanzim_txl);
		QuanziSetActivity set = next(manage, QuanziSetActivity.class);
		ListView lv = set.findViewById(R.id.quanzi_set_user_alluser);
		// Typing before the candidates arrive would filter an empty list, so the test waits for a
		// non-empty adapter first.
		waitFor("candidates loaded", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		type(set, R.id.quanzi_set_user_content, "用户" + other);
		waitFor("candidate found", () -> texts(lv).contains("用户" + other));
		clickRow(lv, "用户" + other);
		click(set, R.id.quanzi_set_user_sure);
		waitFor("member added", () -> server.state().members(circle).contains(other));
	}

	@Test
	public void creatorEditsTheLabels() {
		String owner = server.state().newUser("2", "1");
		// The labels are sent comma-separated; the screen shows them joined with the ideographic
		// comma.
		String circle = createCircle(owner, "2", "标签圈" + owner, "旧标签");
		QuanziManageActivity manage = openCircle(myCircles(owner), "标签圈" + owner);
		waitFor("labels shown", () -> texts(manage.findViewById(R.id.quanzim_bq)).contains("旧标签"));
		click(manage, R.id.quanzim_label);
		QuanziLabelActivity labels = next(manage, QuanziLabelActivity.class);
		type(labels, R.id.quanzi_label_zdy, "新标签");
		// The first save adds the custom label to the set; the second sends the whole set and
		// returns to the circle.
		click(labels, R.id.quanzi_labelzdy_save);
		click(labels, R.id.quanzi_label_save);
		QuanziManageActivity back = next(labels, QuanziManageActivity.class);
		// Old labels come before new ones, joined with the ideographic comma "、".
		waitFor("new labels shown", () -> texts(back.findViewById(R.id.quanzim_bq)).contains("旧标签、新标签"));
		assertEquals(circle, back.getIntent().getStringExtra("quanzi_id"));
	}

	@Test
	public void creatorEditsTheSlogan() {
		String owner = server.state().newUser("2", "1");
		createCircle(owner, "2", "口号圈" + owner, "");
		QuanziManageActivity manage = openCircle(myCircles(owner), "口号圈" + owner);
		// Waits for all three signs of the creator's view to show, so that the slogan control is
		// tapped only after the detail has loaded.
		waitFor("creator rights", () -> texts(manage.findViewById(R.id.quanzim_tc)).length() > 0
				&& !texts(manage.findViewById(R.id.quanzim_tc)).contains("加入此圈子")
				&& texts(manage.findViewById(R.id.quanzim_title)).contains("口号圈"));
		click(manage, R.id.quanzim_kh);
		QuanziUpdateActivity upd = next(manage, QuanziUpdateActivity.class);
		type(upd, R.id.quanzi_intro_text, "一起学习");
		click(upd, R.id.quanzi_intro_save);
		QuanziManageActivity back = next(upd, QuanziManageActivity.class);
		waitFor("slogan shown", () -> texts(back.findViewById(R.id.quanzim_slogan)).contains("一起学习"));
	}

	// ---- rules and error paths ----

	/** Rows another user left on the device are not this user's circles. */
	@Test
	public void myCirclesLeaveOutAnotherUsersCachedCircles() {
		String me = server.state().newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		GroupDAO dao = new GroupDAO(org.robolectric.RuntimeEnvironment.getApplication());
		// The seventh argument is the row's user id: here another user's id, while the limit test
		// below passes this user's id in the same place.
		dao.add("102", "纳税人交流圈", "", "1", "2", "4", "1001", "4");
		QuanziListActivity list = start(QuanziListActivity.class, null);
		// Waiting for the server load before the check shows that the foreign cached row is not
		// added to the list.
		waitFor("server list loaded", () -> loaded(list));
		assertFalse(texts(list.findViewById(R.id.quanzi_list)).contains("纳税人交流圈"));
	}

	/** The circle-count limit (qrySysConfig yhcjqzsl = 3) counts this user's circles only. */
	@Test
	public void createIsRefusedAtTheCircleLimitAndOtherUsersCirclesDoNotCount() {
		String me = server.state().newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		GroupDAO dao = new GroupDAO(org.robolectric.RuntimeEnvironment.getApplication());
		// Three foreign rows would already reach the limit of 3 if they were counted.
		for (int i = 0; i < 3; i++) {
			dao.add("90" + i, "别人的圈" + i, "", "1", "2", "4", "1001", "4");
		}
		QuanziAddActivity add = start(QuanziAddActivity.class, null);
		fillCircle(add, "限内" + me);
		// The first create goes through, so the foreign rows did not count.
		QuanziListActivity list = next(add, QuanziListActivity.class);
		assertNotNull(list);
		// These two rows, together with the circle just created, give this user three circles of
		// their own, so the next create is refused.
		for (int i = 0; i < 2; i++) {
			dao.add("91" + i, "我的圈" + i, "", "1", "2", "4", me, "4");
		}
		QuanziAddActivity again = start(QuanziAddActivity.class, null);
		fillCircle(again, "超限" + me);
		dialogWith("抱歉，您当前的圈子数量已经超过最大限制！");
		// The server has no such circle, so the refusal happens before any save request is sent.
		assertFalse(post("/group/searchGroup", "org_id", "2", "group_name", "超限" + me, "group_type", "4")
				.contains("超限" + me));
	}

	@Test
	public void aCircleNameLongerThanEightChineseCharactersIsRefused() {
		String me = server.state().newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		QuanziAddActivity add = start(QuanziAddActivity.class, null);
		// Nine characters, one more than the eight allowed.
		fillCircle(add, "一二三四五六七八九");
		assertEquals("圈子名称不能超过八个汉字", ShadowToast.getTextOfLatestToast());
		// The refused screen stays open so the name can be edited.
		assertFalse(add.isFinishing());
	}

	@Test
	public void aServerErrorCodeShowsTheServersMessage() {
		String me = server.state().newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		QuanziAddActivity add = start(QuanziAddActivity.class, null);
		// The name of an already seeded circle, so the server answers with an error code and its
		// own message.
		fillCircle(add, "纳税人交流圈");
		dialogWith("该名称已存在");
		assertFalse(add.isFinishing());
	}

	/** Removing every label clears them on the server instead of sending the old ones again. */
	@Test
	public void removingEveryLabelClearsThem() {
		String owner = server.state().newUser("2", "1");
		String circle = createCircle(owner, "2", "清标签" + owner, "甲,乙");
		logIn(owner, "123456", WQMainActivity.class);
		QuanziLabelActivity labels = start(QuanziLabelActivity.class,
				new Intent().putExtra("id", circle).putExtra("labels", "甲、乙"));
		AdapterView<?> grid = labels.findViewById(R.id.quanzi_label_gridView);
		for (int i = 0; i < 2; i++) {
			// Every click is on position 0: each click removes the first label, and the remaining
			// one moves up, so two clicks clear both.
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		click(labels, R.id.quanzi_label_save);
		next(labels, QuanziManageActivity.class);
		// The detail reply has no label element at all, not even an old one.
		assertFalse(detail(owner, circle).contains("wq_label_name"));
	}

	@Test
	public void aSloganOfThirtyChineseCharactersIsRefused() {
		String owner = server.state().newUser("2", "1");
		String circle = createCircle(owner, "2", "长口号" + owner, "");
		logIn(owner, "123456", WQMainActivity.class);
		QuanziUpdateActivity upd = start(QuanziUpdateActivity.class,
				new Intent().putExtra("quanzi_id", circle).putExtra("flag", "kouhao"));
		// Ten characters written three times, thirty in all.
		type(upd, R.id.quanzi_intro_text, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
		click(upd, R.id.quanzi_intro_save);
		dialogWith("内容不能超过30个字");
		// The slogan never reached the server.
		assertFalse(detail(owner, circle).contains("一二三"));
	}
}
