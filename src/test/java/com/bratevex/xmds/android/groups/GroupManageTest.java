/*
 * Drives the group detail screen under Robolectric and checks what each action leaves on the
 * server and in the device's GroupDAO table. Most tests call ownGroup to make a new creator and
 * group on the server, log a user in, then open the detail through manage, which returns only once
 * the screen has loaded. Further screens are reached with click and next. Results are read back
 * through detail, server.state() and GroupDAO, so each check covers both the request the screen
 * sent and what it stored locally. Member, label and intro edits run on their own screens and then
 * return to the detail screen.
 */
package com.bratevex.xmds.android.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupActivity;
import com.bratevex.xmds.android.activity.GroupLabelActivity;
import com.bratevex.xmds.android.activity.GroupManageActivity;
import com.bratevex.xmds.android.activity.GroupSetActivity;
import com.bratevex.xmds.android.activity.GroupUpdateActivity;
import com.bratevex.xmds.android.activity.GroupUserActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.gsu.GroupSetUserVO;

/** A group's page: detail, join, leave, disband, reminder, priority, photo, members, labels, intro. */
public class GroupManageTest extends GroupsTestCase {

	/** A group of a new creator (org 2, labels 甲 and 乙) that the test may change. */
	private String creator, group;

	/**
	 * Must run before anything that reads creator or group. It fills both fields with a new org-2
	 * user of type 1 and a group that user creates. The group is named after the creator's id, so
	 * every test gets a distinct group name.
	 */
	private void ownGroup() {
		creator = newUser("2", "1");
		group = newGroup(creator, "2", "管理群" + creator, "甲,乙");
	}

	/**
	 * Starts the detail screen directly with the group_id extra. It returns only when the title
	 * has text, the activity is still running and no dialog is up, so callers can click at once
	 * without racing the load.
	 */
	private static GroupManageActivity manage(String groupId) {
		GroupManageActivity m = start(GroupManageActivity.class, new Intent().putExtra("group_id", groupId));
		TextView title = (TextView) m.findViewById(R.id.groupm_title);
		waitFor("the group detail", () -> title.getText().length() > 0 && !m.isFinishing() && dialogsClosed());
		return m;
	}

	/**
	 * True when no dialog has been shown yet or the latest one has closed; a loading dialog that
	 * stays open keeps manage waiting.
	 */
	private static boolean dialogsClosed() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
				|| !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
	}

	/**
	 * Fetches the group's detail XML straight from the server as user 1001, without going through
	 * the app, so tests see what the server holds. For a disbanded group the reply carries the
	 * not-found message.
	 */
	private static String detail(String groupId) {
		return post("/group/getGroupById", "user_id", "1001", "id", groupId);
	}

	@Test
	public void theDetailShowsTheGroupAndKeepsReminderAndPriorityOnTheDevice() {
		// Uses seeded group 101 of a preset user; tapping the row's picture, not the row, is what
		// opens the detail screen.
		GroupActivity groups = myGroups("zhangwei");
		rowView((ListView) groups.findViewById(R.id.group_list), "征管科工作群").findViewById(R.id.groupl_pic).performClick();
		GroupManageActivity m = next(groups, GroupManageActivity.class);
		waitFor("the detail", () -> texts(m.findViewById(R.id.group_manager)).contains("征管科日常工作交流"));
		String shown = texts(m.findViewById(R.id.group_manager));
		assertTrue(shown, shown.contains("征管科工作群") && shown.contains("高效办税") && shown.contains("征管、工作"));
		// The asserts read the two settings back from GroupDAO only, so the 2 and 1 checked are
		// the values these buttons store on the device.
		click(m, R.id.groupm_btx);
		click(m, R.id.groupm_yxj_zgz);
		Group stored = new GroupDAO(m).getGroupById("101");
		assertEquals("2", stored.getTx());
		assertEquals("1", stored.getYxj());
	}

	@Test
	public void aNonMemberJoinsAndThenLeaves() {
		ownGroup();
		String me = newUser("2", "1");
		logIn(me, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		// For a user who is not a member, the leave button reads as join. Pressing it returns to
		// the group list, where the new group's row must then appear.
		assertEquals("加入本群", ((TextView) m.findViewById(R.id.groupm_tc)).getText().toString());
		click(m, R.id.groupm_tc);
		GroupActivity groups = next(m, GroupActivity.class);
		assertTrue(server.state().members(group).contains(me));
		row((ListView) groups.findViewById(R.id.group_list), "管理群" + creator);

		// A fresh detail screen is opened so the button reflects the new membership. This time it
		// leaves after a confirm dialog, and the user disappears from both the server and the
		// local table.
		GroupManageActivity again = manage(group);
		click(again, R.id.groupm_tc);
		accept("您确认要退出这个群？");
		next(again, GroupActivity.class);
		assertFalse(server.state().members(group).contains(me));
		assertFalse(new GroupDAO(again).find(group, me));
	}

	@Test
	public void theCreatorDisbandsTheGroup() {
		ownGroup();
		logIn(creator, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		// For the creator the same button disbands instead of leaving; afterwards the server's
		// detail holds the not-found message and the local membership row is gone.
		click(m, R.id.groupm_tc);
		accept("这个群是您创建的，确认解散此群？");
		next(m, GroupActivity.class);
		assertTrue(detail(group).contains("该群不存在"));
		assertFalse(new GroupDAO(m).find(group, creator));
	}

	@Test
	public void aManagerChangesThePhoto() throws Exception {
		ownGroup();
		logIn(creator, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		// The photo row opens a popup whose pick button starts an ACTION_PICK for a result;
		// returning a content Uri makes the screen go on to start the CROP intent.
		click(m, R.id.groupm_tx);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// the cropper writes its 180x180 result where the screen asked
		Bitmap square = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		// The crop result passed back below is an empty Intent with no data, so the screen has to
		// read the image from this file on external storage.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "test.jpg"))) {
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The upload runs asynchronously, so the test polls until the server's photo element is
		// non-empty.
		waitFor("the photo on the server", () -> !detail(group).contains("<photo></photo>"));
		// Cuts the reply down to the photo element's text. The pattern's .* does not cross line
		// breaks, so this yields the bare value for a one-line reply, which must then show up in
		// the local store.
		String photo = detail(group).replaceAll(".*<photo>([^<]*)</photo>.*", "$1");
		waitFor("the photo on the device", () -> photo.equals(new GroupDAO(m).getGroupById(group).getPhoto()));
	}

	@Test
	public void aManagerSeesTheMembersAndRemovesOne() {
		ownGroup();
		String member = newUser("2", "1");
		// The member joins by a direct server call, so only the server knows of it until the
		// member list loads.
		post("/group/joinGroup", "user_id", member, "group_id", group);
		logIn(creator, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		click(m, R.id.groupm_cy);
		GroupUserActivity users = next(m, GroupUserActivity.class);
		ListView list = (ListView) users.findViewById(R.id.group_user_list);
		row(list, "用户" + creator);
		// The delete button sits inside the row view. The main looper is idled so the confirm
		// dialog it posts is showing before accept looks for it.
		rowView(list, "用户" + member).findViewById(R.id.group_user_delUser).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		accept("确认删除此成员？");
		waitFor("the row to go", () -> !texts(list).contains("用户" + member));
		// After the removal only the creator remains a member.
		assertEquals(new HashSet<String>(Arrays.asList(creator)), server.state().members(group));
	}

	/** The creator's people picker for adding members to the group, once its list has loaded. */
	private GroupSetActivity peoplePicker() {
		// Reads creator and group, so ownGroup must have run first.
		logIn(creator, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		click(m, R.id.groupm_cy);
		GroupUserActivity users = next(m, GroupUserActivity.class);
		click(users, R.id.groupuser_add);
		GroupSetActivity set = next(users, GroupSetActivity.class);
		ListView list = (ListView) set.findViewById(R.id.group_set_user_alluser);
		// Waits for a non-empty adapter so callers can take the full count straight away.
		waitFor("the people", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return set;
	}

	@Test
	public void aManagerAddsMembers() {
		ownGroup();
		String newcomer = newUser("2", "1");
		GroupSetActivity set = peoplePicker();
		ListView list = (ListView) set.findViewById(R.id.group_set_user_alluser);
		// Users made by newUser show as a prefix plus their id, so searching that text narrows the
		// picker to this user. The confirm button then saves, and the success dialog comes before
		// the membership check.
		type(set, R.id.group_set_user_content, "用户" + newcomer);
		tapRow(list, "用户" + newcomer);
		click(set, R.id.group_set_user_sure);
		dialogWith("设置成功");
		assertTrue(server.state().members(group).contains(newcomer));
	}

	/** The names the people picker's list holds now. */
	private static List<String> names(ListView list) {
		// Reads every adapter item, not only the drawn children, and casts each to GroupSetUserVO;
		// any other item type in the adapter would fail the cast.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			l.add(((GroupSetUserVO) list.getAdapter().getItem(i)).getRealName());
		}
		return l;
	}

	@Test
	public void eachSearchOfThePeoplePickerFiltersEveryone() {
		ownGroup();
		String first = newUser("2", "1");
		String second = newUser("2", "1");
		GroupSetActivity set = peoplePicker();
		ListView list = (ListView) set.findViewById(R.id.group_set_user_alluser);
		// The unfiltered count is kept to check that clearing the query brings back the whole
		// list.
		int everyone = list.getAdapter().getCount();

		type(set, R.id.group_set_user_content, "用户" + first);
		assertEquals(Arrays.asList("用户" + first), names(list));
		// A changed query searches everyone again, not only the rows the last one left.
		type(set, R.id.group_set_user_content, "用户" + second);
		assertEquals(Arrays.asList("用户" + second), names(list));
		// row also checks that the filtered result is actually drawn, not just held in the
		// adapter.
		row(list, "用户" + second);
		// A query matching nobody empties the list, and an empty query restores everyone.
		type(set, R.id.group_set_user_content, "没有这个人");
		assertEquals(Collections.emptyList(), names(list));
		type(set, R.id.group_set_user_content, "");
		assertEquals(everyone, list.getAdapter().getCount());
	}

	/** The creator's own group with its two labels, from the detail screen's label row. */
	private GroupLabelActivity labelsOfOwnGroup() {
		// Calls ownGroup itself, so tests that use this must not call it again. The wait is for
		// exactly the two labels, 甲 and 乙, given at creation.
		ownGroup();
		logIn(creator, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		click(m, R.id.groupm_label);
		GroupLabelActivity labels = next(m, GroupLabelActivity.class);
		GridView grid = (GridView) labels.findViewById(R.id.group_label_gridView);
		waitFor("the labels", () -> grid.getChildCount() == 2);
		return labels;
	}

	@Test
	public void aManagerEditsTheLabels() {
		GroupLabelActivity labels = labelsOfOwnGroup();
		GridView grid = (GridView) labels.findViewById(R.id.group_label_gridView);
		// Tapping the first label removes 甲 and leaves 乙. 丙 is then typed as a custom label and
		// added before saving, so the detail shows 乙、丙 and the server lists them in that order.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		type(labels, R.id.group_label_zdy, "丙");
		click(labels, R.id.group_labelzdy_save);
		click(labels, R.id.group_label_save);
		GroupManageActivity after = next(labels, GroupManageActivity.class);
		TextView shown = (TextView) after.findViewById(R.id.groupm_bq);
		waitFor("the new labels", () -> "乙、丙".equals(shown.getText().toString()));
		assertTrue(detail(group).contains("<items><GroupLabel><wq_label_name>乙</wq_label_name></GroupLabel><GroupLabel><wq_label_name>丙</wq_label_name></GroupLabel></items>"));
	}

	@Test
	public void removingEveryLabelLeavesTheGroupWithout() {
		GroupLabelActivity labels = labelsOfOwnGroup();
		GridView grid = (GridView) labels.findViewById(R.id.group_label_gridView);
		// Each tap removes the tapped label. Waiting for one child between taps keeps the second
		// tap from landing on the stale first view.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor("one label", () -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		click(labels, R.id.group_label_save);
		next(labels, GroupManageActivity.class);
		// With no labels left, the server returns an empty items element.
		assertTrue(detail(group), detail(group).contains("<items></items>"));
	}

	@Test
	public void aManagerChangesTheIntro() {
		ownGroup();
		logIn(creator, "123456", WQMainActivity.class);
		GroupManageActivity m = manage(group);
		// Saving returns to a new detail screen whose intro field fills once it reloads; the
		// server must hold the same text.
		click(m, R.id.groupm_jj);
		GroupUpdateActivity upd = next(m, GroupUpdateActivity.class);
		type(upd, R.id.group_intro_text, "新的群简介");
		click(upd, R.id.group_intro_save);
		GroupManageActivity after = next(upd, GroupManageActivity.class);
		TextView intro = (TextView) after.findViewById(R.id.groupm_intro);
		waitFor("the new intro", () -> "新的群简介".equals(intro.getText().toString()));
		assertTrue(detail(group).contains("<intro>新的群简介</intro>"));
	}
}
