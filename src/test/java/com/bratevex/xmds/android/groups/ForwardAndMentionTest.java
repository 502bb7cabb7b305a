/*
 * Tests forwarding a chat message and the @-mention picker, using fresh users and groups made
 * through server calls and opened from "my groups". A forward starts with a long press on a sent
 * message and goes through the popup's forward item to ZfSelectActivity. From there it ends either
 * in a recent conversation or, through the add button, in ZfSelectGroupActivity. Where the next
 * started intent is only inspected, the test reads it rather than running it. For the mention, the
 * test starts AtCheckView by hand and passes its result back to the chat. The last test works on
 * GroupDAO directly.
 */
package com.bratevex.xmds.android.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupActivity;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.ZfSelectActivity;
import com.bratevex.xmds.android.activity.ZfSelectGroupActivity;
import com.bratevex.xmds.android.command.AtCheckView;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.group.GroupUser;

/** Forwarding a message from a chat to another chat, and the @-mention picker of a group chat. */
public class ForwardAndMentionTest extends GroupsTestCase {

	/** Opens the chat of the named group from "my groups". */
	private static GroupTalkActivity chat(GroupActivity groups, String name) {
		// tapRow finds the group's row by name, and the chat is the next activity the groups
		// screen started.
		tapRow((ListView) groups.findViewById(R.id.group_list), name);
		GroupTalkActivity chat = next(groups, GroupTalkActivity.class);
		// the stored messages come first (they replace the list): the pull header then tells the time
		ListView messages = (ListView) chat.findViewById(R.id.send_message_list);
		// Position 0 of the wrapped adapter is the pull header that holds the last-updated label.
		TextView updated = (TextView) ((HeaderViewListAdapter) messages.getAdapter()).getView(0, null, messages)
				.findViewById(R.id.lvHeaderLastUpdatedTv);
		// The label gets its time only once the stored messages have loaded, so waiting on it
		// keeps later sends from being replaced by the stored list.
		waitFor("the stored messages", () -> updated.getText().toString().startsWith("最近更新："));
		return chat;
	}

	/** Sends a text in the chat, long-presses it and picks "forward". */
	private static ZfSelectActivity sendAndForward(GroupTalkActivity chat, String text) {
		type(chat, R.id.group_talk_content, text);
		click(chat, R.id.group_talk_send_btn);
		ListView messages = (ListView) chat.findViewById(R.id.send_message_list);
		// The long press goes to the content view inside the row found by the message text.
		rowView(messages, text).findViewById(R.id.send_message_content).performLongClick();
		// The popup appears only after the long press is handled, so the test waits until the
		// application's latest popup exists and is showing.
		waitFor("the forward popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's forward item starts the selection screen.
		pop.getContentView().findViewById(R.id.zf_text).performClick();
		return next(chat, ZfSelectActivity.class);
	}

	@Test
	public void aMessageIsForwardedToARecentConversation() {
		String me = newUser("2", "1");
		String first = "转发源" + me, second = "转发目标" + me;
		newGroup(me, "2", first, "");
		newGroup(me, "2", second, "");
		GroupActivity groups = myGroups(me);
		GroupTalkActivity target = chat(groups, second);
		// Sending a message in the target first, and waiting for its row, makes the target a
		// recent conversation that the selection list offers.
		type(target, R.id.group_talk_content, "你好");
		click(target, R.id.group_talk_send_btn);
		row((ListView) target.findViewById(R.id.send_message_list), "你好");
		ZfSelectActivity select = sendAndForward(chat(groups, first), "请大家看这条");
		rowView((ListView) select.findViewById(R.id.zf_select_list), second).performClick();
		GroupTalkActivity forwarded = next(select, GroupTalkActivity.class);
		// Forwarding to a conversation opens its chat with the forwarded text placed in the input,
		// not sent.
		assertEquals(second, ((TextView) forwarded.findViewById(R.id.group_name)).getText().toString());
		assertEquals("请大家看这条", ((EditText) forwarded.findViewById(R.id.group_talk_content)).getText().toString());
	}

	@Test
	public void aMessageIsForwardedToAnyOfMyGroups() {
		String me = newUser("2", "1");
		String first = "转发甲" + me, second = "转发乙" + me;
		newGroup(me, "2", first, "");
		String secondId = newGroup(me, "2", second, "");
		GroupActivity groups = myGroups(me);
		ZfSelectActivity select = sendAndForward(chat(groups, first), "通知内容");
		click(select, R.id.zf_select_add);
		ZfSelectGroupActivity pick = next(select, ZfSelectGroupActivity.class);
		rowView((ListView) pick.findViewById(R.id.zf_select_group_list), second).performClick();
		// The pick screen starts the chat with the group id and the content as extras, and the
		// test reads that intent instead of starting it.
		Intent to = shadowOf(pick).getNextStartedActivity();
		assertEquals(GroupTalkActivity.class.getName(), to.getComponent().getClassName());
		assertEquals(secondId, to.getStringExtra("GROUP_ID"));
		assertEquals("通知内容", to.getStringExtra("CONTENT"));
	}

	@Test
	public void fromAServiceChatAMessageIsForwardedToAServiceOfTheOrganisation() {
		logIn("nsr2001", "123456", com.bratevex.xmds.android.activity.WQMainActivity.class);
		// With GROUP_TYPE "7", the add button leads to the organisation's services, and one of
		// them is picked by name.
		ZfSelectActivity select = start(ZfSelectActivity.class, new Intent().putExtra("CONTENT", "咨询内容").putExtra("GROUP_TYPE", "7"));
		click(select, R.id.zf_select_add);
		ZfSelectGroupActivity pick = next(select, ZfSelectGroupActivity.class);
		rowView((ListView) pick.findViewById(R.id.zf_select_group_list), "办税咨询").performClick();
		Intent to = shadowOf(pick).getNextStartedActivity();
		assertEquals("202", to.getStringExtra("GROUP_ID"));
		assertEquals("7", to.getStringExtra("GROUP_TYPE"));
		// A service chat also gets START_LINK_FLAG "true", besides the id, type and content.
		assertEquals("true", to.getStringExtra("START_LINK_FLAG"));
		assertEquals("咨询内容", to.getStringExtra("CONTENT"));
	}

	@Test
	public void aMemberIsMentionedFromTheGroupChat() {
		String me = newUser("2", "1");
		String name = "提及群" + me;
		String id = newGroup(me, "2", name, "");
		String member = newUser("2", "1");
		post("/group/joinGroup", "user_id", member, "group_id", id);
		GroupTalkActivity chat = chat(myGroups(me), name);
		click(chat, R.id.other_func_btn);
		click(chat, R.id.message_at_btn);
		// The picker is started for a result, so the test starts it itself from the same intent
		// and later passes its result back.
		ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(AtCheckView.class.getName(), asked.intent.getComponent().getClassName());
		AtCheckView at = start(AtCheckView.class, asked.intent);
		tapRow((ListView) at.findViewById(R.id.atselect_lsit), "用户" + member);
		// Tapping a member finishes the picker at once.
		assertTrue(at.isFinishing());
		shadowOf(chat).receiveResult(asked.intent, shadowOf(at).getResultCode(), shadowOf(at).getResultIntent());
		// The result puts @, the member's name and a trailing space into the input.
		assertEquals("@用户" + member + " ", ((EditText) chat.findViewById(R.id.group_talk_content)).getText().toString());
	}

	@Test
	public void storedMembersAreReadBackAfterAnotherCallClosedTheDatabase() {
		// This uses the application context with no activity, and the query must read back what
		// saveGroupUser stored with nothing reopened between the two calls.
		GroupDAO dao = new GroupDAO(RuntimeEnvironment.getApplication());
		GroupUser u = new GroupUser();
		u.setGroup_id("101");
		u.setUser_id("1005");
		u.setRealname("李强");
		dao.saveGroupUser(u);
		// With null as the second argument, the stored row must come back first.
		LinkedList<GroupUser> stored = dao.qryGroupUser("101", null);
		assertNotNull(stored);
		assertEquals("李强", stored.get(0).getRealname());
	}
}
