/*
 * Checks that a group message pushed while user 1001 is online is stored with its receive type,
 * group, sender and unread flag, and that it is acknowledged to the server. The test also checks
 * that it raises the unread mark on the conversation and on the main screen's message tab, and
 * that a message arriving while the chat is open is shown on the receive side and marked read.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;

public class ReceiveTest extends ChatCase {

	@Test
	public void aPushedMessageIsStoredAckedCountedAndShownInTheOpenChat() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			String id = UUID.randomUUID().toString();
			li.sendGroup("1", "101", id, "下午开会");
			waitFor("stored", () -> !rows("select id from wq_message where message_id=?", id).isEmpty());
			List<String[]> m = rows("select receive_type, receive_code, send_user_id, isread, content from wq_message where message_id=?", id);
			// The columns are joined in query order: type 1 for a group, group 101, sender 1005,
			// unread 0, and the text.
			assertEquals("1,101,1005,0,下午开会", String.join(",", m.get(0)));
			waitFor("acked", () -> im.acked("1001", id));
			assertEquals("0", rows("select isread from wq_unreadmessage where id='101' and user_id='1001'").get(0)[0]);
			TextView msgTab = (TextView) shell.findViewById(R.id.message_btn);
			// Index 1 of the compound drawables is the top one; the tab switches it to
			// icon_xx_btn2 when there are unread messages.
			waitFor("main-screen mark", () -> shadowOf(msgTab.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.icon_xx_btn2);

			GroupTalkActivity chat = openGroupChat(shell, "101");
			chatRow(chat, "下午开会");
			String id2 = UUID.randomUUID().toString();
			li.sendGroup("1", "101", id2, "三楼会议室");
			View row = chatRow(chat, "三楼会议室");
			assertEquals(View.VISIBLE, row.findViewById(R.id.receive_message_con).getVisibility());
			// Unlike the first message, which arrived with the chat closed, this one is marked
			// read because the chat is open.
			waitFor("read in the open chat", () -> !rows("select id from wq_message where message_id=? and isread='1'", id2).isEmpty());
		}
	}
}
