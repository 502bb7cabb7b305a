/*
 * Sends a text with an emoticon three ways and checks each packet that arrives. To group 101, peer
 * 1005 gets MSG01 with target type 1 and Range. To circle 102, peer 1002 gets MSG01 with target
 * type 4 and SubRange. To a person, opened by tapping a group member's face, peer 1005 gets MSG02.
 * For the group and person sends, the stored rows are also checked to be marked sent.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.UUID;

import org.junit.Test;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;

public class SendTest extends ChatCase {

	@Test
	public void aTextWithAnEmoticonReachesAGroupACircleAndAPerson() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		try (ImPeer li = new ImPeer(im, "1005", ""); ImPeer ming = new ImPeer(im, "1002", "")) {
			GroupTalkActivity chat = openGroupChat(shell, "101");
			sendWithEmoticon(chat, "大家好");
			String got = li.receive("MSG01", 5000);
			// The code is followed directly by its parameters, so "MSG011," means MSG01 with
			// target type 1. The emoticon is sent as its text tag after the typed words.
			assertTrue(got, got.startsWith("MSG011,") && got.contains("<Range>101</Range>") && got.contains("大家好[/呵呵]"));
			View row = chatRow(chat, "大家好[/呵呵]");
			assertEquals(View.VISIBLE, row.findViewById(R.id.send_message_con).getVisibility());
			waitFor("stored as sent", () -> !rows("select id from wq_message where receive_code='101' and content='大家好[/呵呵]' and issend='1'").isEmpty());

			chat.finish();
			chat = openCircleChat(shell, "102");
			sendWithEmoticon(chat, "圈友好");
			got = ming.receive("MSG01", 5000);
			// In a circle the packet carries target type 4 and the circle id in SubRange, and peer
			// 1002 receives it.
			assertTrue(got, got.startsWith("MSG014,") && got.contains("<SubRange>102</SubRange>") && got.contains("圈友好[/呵呵]"));

			// A person: a tap on a group member's face opens the one-to-one chat in the same screen.
			chat.finish();
			chat = openGroupChat(shell, "101");
			li.sendGroup("1", "101", UUID.randomUUID().toString(), "有事找我");
			tap(chatRow(chat, "有事找我").findViewById(R.id.receive_message_face), 0);
			// The tap starts the one-to-one chat as GROUP_TYPE "3". newIntent hands that intent to
			// the chat screen already open, as the system would deliver it to an existing
			// activity.
			Intent single = shadowOf(chat).getNextStartedActivity();
			assertEquals("3", single.getStringExtra("GROUP_TYPE"));
			newIntent(chat, single);
			sendWithEmoticon(chat, "好的");
			got = li.receive("MSG02", 5000);
			// The header is MSG02 followed by the receiver and SIMPLE, and the first body line is
			// the sender with "@WAP"; the text is the last line.
			assertTrue(got, got.startsWith("MSG021005,SIMPLE\n1001@WAP\n") && got.endsWith("\n好的[/呵呵]"));
			waitFor("stored", () -> !rows("select id from wq_message where receive_type='3' and receive_code='1005' and issend='1'").isEmpty());
		}
	}
}
