/*
 * Checks the Message tab's conversation list and the system notice list against live IM traffic.
 * Messages come from an ImPeer connected as another user, or from a letter written in the app. The
 * test waits on the local tables wq_unreadmessage and wq_message through rows() before opening a
 * screen, so each screen is read only after its data is stored. listHas() scans the notice list's
 * rows for a text and is the wait condition for both tests.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.LatterActivity;
import com.bratevex.xmds.android.activity.LatterMainActivity;
import com.bratevex.xmds.android.activity.MessageNoticeActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;

public class ConversationListTest extends ChatCase {

	@Test
	public void theListShowsConversationsWithUnreadMarksAndOpensChatsLettersAndSystemMessages() throws Exception {
		server.state().systemMessage("1001", "系统将于今晚维护");
		WQMainActivity shell = logInOnline("zhangwei");
		// try-with-resources closes the peer's connection as soon as its message is stored.
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			li.sendGroup("1", "101", UUID.randomUUID().toString(), "请查收通知");
			waitFor("stored", () -> !rows("select id from wq_unreadmessage where id='101'").isEmpty());
		}
		// A letter, as the address book's letter button starts it.
		LatterActivity letter = start(LatterActivity.class,
				new Intent().putExtra("receive_realname", "李强").putExtra("receive_id", "1005"));
		type(letter, R.id.latter_content, "周五交材料");
		click(letter, R.id.save_latter);
		// A row with group_type '9' is the conversation the letter creates.
		waitFor("letter conversation", () -> !rows("select id from wq_unreadmessage where group_type='9'").isEmpty());

		click(shell, R.id.message_btn);
		ListView lv = (ListView) shell.findViewById(R.id.all_unread_message);
		waitFor("conversations", () -> lv.getAdapter().getCount() == 2);
		// Row order is not fixed, so the group row is located by its name and the letter row is
		// the other one. For example, if row 0 holds the group name, then group is 0 and the
		// letter is at 1.
		int group = texts(lv.getAdapter().getView(0, null, lv)).contains("征管科工作群") ? 0 : 1;
		View row = lv.getAdapter().getView(group, null, lv);
		assertTrue(texts(row), texts(row).contains("李强：请查收通知"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.unread_message_icon).getVisibility());
		View letterRow = lv.getAdapter().getView(1 - group, null, lv);
		assertTrue(texts(letterRow), texts(letterRow).contains("与 李强 的私信对话") && texts(letterRow).contains("周五交材料"));
		// The letter was written by the logged-in user, so its conversation carries no unread
		// mark, unlike the group message from 1005.
		assertEquals(View.GONE, letterRow.findViewById(R.id.unread_message_icon).getVisibility());

		lv.performItemClick(row, group, group);
		GroupTalkActivity chat = next(shell, GroupTalkActivity.class);
		chatRow(chat, "请查收通知");
		// Opening the chat marks the stored message read, changing isread to "1".
		waitFor("read", () -> "1".equals(rows("select isread from wq_unreadmessage where id='101'").get(0)[0]));

		lv.performItemClick(letterRow, 1 - group, 1 - group);
		next(shell, LatterMainActivity.class);

		click(shell, R.id.message_check_btn);
		MessageNoticeActivity notices = next(shell, MessageNoticeActivity.class);
		waitFor("system message", () -> listHas(notices, "系统将于今晚维护"));
	}

	@Test
	public void aNoticeThatComesWhileAFullPageIsShownIsThereOnReturn() throws Exception {
		// Ten seeded notices fill what the test takes as one page of the notice list, so the
		// notice sent later is not among the rows first loaded.
		for (int i = 1; i <= 10; i++) {
			server.state().systemMessage("1001", "通知" + i);
		}
		logInOnline("zhangwei");
		// The screen is built through Robolectric directly so the test can drive its pause and
		// resume.
		ActivityController<MessageNoticeActivity> notices = Robolectric.buildActivity(MessageNoticeActivity.class, new Intent()).setup();
		ListView lv = (ListView) notices.get().findViewById(R.id.message_notice_list);
		waitFor("a full page", () -> items(lv, IMMessageVo.class).size() == 10);
		try (ImPeer system = new ImPeer(im, "SYSTEM", "")) {
			system.sendGroup("1", "101", UUID.randomUUID().toString(), "系统将于今晚维护");
			waitFor("stored", () -> !rows("select id from wq_message where content=?", "系统将于今晚维护").isEmpty());
		}
		// Pausing and resuming is what must bring the newly stored notice into the list.
		notices.pause().resume();
		waitFor("the new notice", () -> listHas(notices.get(), "系统将于今晚维护"));
	}

	private static boolean listHas(MessageNoticeActivity a, String text) {
		ListView lv = (ListView) a.findViewById(R.id.message_notice_list);
		// A list that has no adapter yet counts as not containing the text.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) {
				return true;
			}
		}
		return false;
	}
}
