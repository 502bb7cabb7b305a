/*
 * Chat tests run against the IM test service with other users' sessions opened as ImPeer in
 * try-with-resources, so those sessions close when each test ends. One test drives the long-press
 * menu of a received message (copy and forward) and the two ways of mentioning a member. The other
 * loads the older history page after new messages have arrived and checks that no message appears
 * twice.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.activity.ZfSelectActivity;
import com.bratevex.xmds.android.command.AtCheckView;
import com.bratevex.xmds.android.command.BNListView;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;

public class ChatActionsTest extends ChatCase {

	/**
	 * After the long click, a waitFor whose condition is true at once gives the app a turn before
	 * the application's most recent popup is read. That popup is the latest one recorded, not one
	 * looked up from the bubble.
	 */
	private static PopupWindow longPress(View bubble) {
		bubble.performLongClick();
		waitFor("popup", () -> true);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void aMessageIsCopiedForwardedAndItsSenderMentioned() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		// Two peers are needed: one sends into the group, and the other receives the forwarded
		// copy.
		try (ImPeer li = new ImPeer(im, "1005", ""); ImPeer ming = new ImPeer(im, "1002", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			li.sendGroup("1", "101", UUID.randomUUID().toString(), "明天交报表");
			View row = chatRow(chat, "明天交报表");

			longPress(row.findViewById(R.id.receive_message_content)).getContentView().findViewById(R.id.copy_text).performClick();
			ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("明天交报表", cm.getText().toString());

			// A long press on the sender's face mentions them; so does the member picker's answer.
			tap(row.findViewById(R.id.receive_message_face), 520);
			TextView input = (TextView) chat.findViewById(R.id.group_talk_content);
			assertEquals("@李强 ", input.getText().toString());
			click(chat, R.id.other_func_btn);
			click(chat, R.id.message_at_btn);
			// The member picker is started for a result with the group id. The faked result uses
			// AtCheckView.SEND_FLAG as the result code, and the mention is appended after the
			// first one, each followed by a space.
			Intent at = shadowOf(chat).getNextStartedActivityForResult().intent;
			assertEquals("101", at.getStringExtra("id"));
			shadowOf(chat).receiveResult(at, AtCheckView.SEND_FLAG, new Intent().putExtra("user_id", "1001").putExtra("user_name", "张伟"));
			assertEquals("@李强 @张伟 ", input.getText().toString());

			longPress(row.findViewById(R.id.receive_message_content)).getContentView().findViewById(R.id.zf_text).performClick();
			Intent zf = shadowOf(chat).getNextStartedActivity();
			assertEquals(ZfSelectActivity.class.getName(), zf.getComponent().getClassName());
			assertEquals("明天交报表", zf.getStringExtra("CONTENT"));
			// The picker opens the chosen circle's chat with the text to forward.
			ActivityController<GroupTalkActivity> circle = Robolectric.buildActivity(GroupTalkActivity.class, new Intent()
					.putExtra("GROUP_ID", "102").putExtra("GROUP_NAME", "纳税人交流圈").putExtra("GROUP_TYPE", "4")
					.putExtra("CONTENT", zf.getStringExtra("CONTENT"))).setup();
			click(circle.get(), R.id.group_talk_send_btn);
			// Waits up to 5000 ms for an MSG01 at the second peer. The raw message must name
			// circle 102 in SubRange and contain the forwarded text.
			String got = ming.receive("MSG01", 5000);
			assertTrue(got, got.contains("<SubRange>102</SubRange>") && got.contains("明天交报表"));
		}
	}

	/**
	 * Reads the message objects the chat list's adapter holds, not its drawn rows.
	 */
	private static List<IMMessageVo> shown(GroupTalkActivity chat) {
		return items((ListView) chat.findViewById(R.id.send_message_list), IMMessageVo.class);
	}

	private static List<String> contents(GroupTalkActivity chat) {
		List<String> l = new ArrayList<String>();
		for (IMMessageVo v : shown(chat)) {
			l.add(v.getContent());
		}
		return l;
	}

	@Test
	public void olderHistoryLoadedAfterNewMessagesShowsNoMessageTwice() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			// 12 stored messages: the chat's first page (10, the newest) and two more on the older page.
			List<String> history = new ArrayList<String>();
			for (int i = 1; i <= 12; i++) {
				String text = String.format("历史%02d", i);
				history.add(text);
				li.sendGroup("1", "101", UUID.randomUUID().toString(), text);
				// Each message is awaited in wq_message before the next is sent, so all 12 are
				// stored, in order, before the chat opens.
				waitFor("stored " + text, () -> !rows("select id from wq_message where receive_code='101' and content=?", text).isEmpty());
			}
			GroupTalkActivity chat = openGroupChat(shell, "101");
			chatRow(chat, "历史12");
			// Only the 10 newest fit on the first page, so the oldest is not shown yet.
			assertFalse(contents(chat).contains("历史01"));

			// One sent and one received while the chat is open: each shifts the pages by one.
			type(chat, R.id.group_talk_content, "我发的新消息");
			click(chat, R.id.group_talk_send_btn);
			waitFor("sent stored", () -> !rows("select id from wq_message where receive_code='101' and content='我发的新消息'").isEmpty());
			li.sendGroup("1", "101", UUID.randomUUID().toString(), "他发的新消息");
			chatRow(chat, "他发的新消息");
			// The duplicate-id check below skips null ids. Waiting until the sent message has an
			// id makes it take part in that check.
			waitFor("sent shown with its id", () -> {
				for (IMMessageVo v : shown(chat)) {
					if ("我发的新消息".equals(v.getContent()) && v.getId() != null) {
						return true;
					}
				}
				return false;
			});

			BNListView lv = (BNListView) chat.findViewById(R.id.send_message_list);
			// onScroll is called by hand with first visible item 0, so the list counts as scrolled
			// to the top before pull loads the older page.
			lv.onScroll(lv, 0, lv.getChildCount(), lv.getCount());
			pull(lv);
			waitFor("the older page", () -> contents(chat).contains("历史01"));
			List<String> all = contents(chat);
			// Worked case: with 14 stored messages (newest first: the two new ones, then 12 down
			// to 01), an older page starting 10 back would bring 04, 03, 02 and 01, showing 04 and
			// 03 twice. Shifted by the two new messages, it starts 12 back and brings only 02 and
			// 01.
			for (String text : history) {
				assertEquals(all.toString(), 1, Collections.frequency(all, text));
			}
			assertEquals(all.toString(), 1, Collections.frequency(all, "我发的新消息"));
			assertEquals(all.toString(), 1, Collections.frequency(all, "他发的新消息"));
			// Every non-null id must be new to the set, so no stored message is shown twice.
			Set<String> ids = new HashSet<String>();
			for (IMMessageVo v : shown(chat)) {
				assertTrue("id " + v.getId() + " twice in " + all, v.getId() == null || ids.add(v.getId()));
			}
		}
	}
}
