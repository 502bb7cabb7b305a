/*
 * Checks the rules the chat layer keeps for user 1001 with peer 1005 in group 101. A message id
 * sent three times is stored once. A long message of Chinese text arrives whole. A send to a port
 * with no listener is shown as failed with a timeout toast and stored as unsent, and can be sent
 * again from its row. An emoticon tag that is not recognised stays in the text.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.net.DatagramSocket;
import java.util.Random;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;

/** The rules the chat jobs rest on: a message id is taken once, long packets are joined, a failed send can be sent again. */
public class ImRulesTest extends ChatCase {

	@Test
	public void aRepeatedMessageIdIsStoredOnce() throws Exception {
		logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			String id = UUID.randomUUID().toString();
			// Three packets with the same message id; only the first may create rows.
			for (int i = 0; i < 3; i++) {
				li.sendGroup("1", "101", id, "只收一次");
			}
			// A later, different message acts as a marker: once it is stored, the repeated ones
			// have been handled, so the counts below are not read too early.
			String later = UUID.randomUUID().toString();
			li.sendGroup("1", "101", later, "之后一条");
			waitFor("later message", () -> !rows("select id from wq_message where message_id=?", later).isEmpty());
			assertEquals(1, rows("select id from wq_message where content='只收一次'").size());
			assertEquals(1, rows("select id from wq_unreadmessage where id='101'").size());
		}
	}

	@Test
	public void aMessageLongerThanOnePacketArrivesWhole() throws Exception {
		logInOnline("zhangwei");
		StringBuilder b = new StringBuilder();
		// A fixed seed gives the same text on every run. Each char falls in the CJK range from
		// 0x4e00, at 3 UTF-8 bytes each, so the 1500 chars come to about 4500 bytes of body.
		Random r = new Random(7);
		while (b.length() < 1500) {
			b.append((char) (0x4e00 + r.nextInt(3000)));
		}
		String text = b.toString();
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			String id = UUID.randomUUID().toString();
			li.sendGroup("1", "101", id, text);
			waitFor("stored", () -> !rows("select id from wq_message where message_id=?", id).isEmpty());
			assertEquals(text, rows("select content from wq_message where message_id=?", id).get(0)[0]);
		}
	}

	@Test
	public void aSendWhileTheServerIsDownIsMarkedFailedAndCanBeSentAgain() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			// Binding and then closing a socket yields a local port that has just been freed, so
			// the send finds no listener there.
			DatagramSocket dead = new DatagramSocket();
			// The port is a shared static, so it must be restored afterwards; the finally does
			// this even when an assertion fails.
			IMConstant.IM_MSG_SOCKET_PORT = dead.getLocalPort();
			dead.close();
			try {
				type(chat, R.id.group_talk_content, "服务器停了");
				click(chat, R.id.group_talk_send_btn);
				// SendMsgThread marks the shared row failed before it posts the error, so wait for both
				waitFor("failure shown", () -> chatRow(chat, "服务器停了").findViewById(R.id.send_message_flag).getVisibility() == View.VISIBLE
						&& ShadowToast.getTextOfLatestToast() != null);
				assertEquals("消息发送超时", ShadowToast.getTextOfLatestToast());
				assertEquals("0", rows("select issend from wq_message where content='服务器停了'").get(0)[0]);
			} finally {
				// The resend below goes to the restored port, where the IM server answers.
				IMConstant.IM_MSG_SOCKET_PORT = im.msgPort();
			}
			chatRow(chat, "服务器停了").findViewById(R.id.send_message_flag).performClick();
			((AlertDialog) dialogWith("重新发送该条消息")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the posted resend work on the main looper before waiting for the peer's packet.
			shadowOf(Looper.getMainLooper()).idle();
			String got = li.receive("MSG01", 5000);
			assertTrue(got, got.contains("服务器停了"));
			// The failure flag is hidden again and the stored row turns to issend='1'.
			waitFor("sent", () -> chatRow(chat, "服务器停了").findViewById(R.id.send_message_flag).getVisibility() == View.GONE);
			assertEquals("1", rows("select issend from wq_message where content='服务器停了'").get(0)[0]);
		}
	}

	@Test
	public void anUnknownEmoticonTagIsShownAsText() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			li.sendGroup("1", "101", UUID.randomUUID().toString(), "收到[/好的]");
			// chatRow finds the row by its text, so the tag must be shown as written and not
			// swapped for an image.
			chatRow(chat, "收到[/好的]");
		}
	}
}
