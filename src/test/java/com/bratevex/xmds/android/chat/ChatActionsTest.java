package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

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

public class ChatActionsTest extends ChatCase {

	private static PopupWindow longPress(View bubble) {
		bubble.performLongClick();
		waitFor("popup", () -> true);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void aMessageIsCopiedForwardedAndItsSenderMentioned() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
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
			String got = ming.receive("MSG01", 5000);
			assertTrue(got, got.contains("<SubRange>102</SubRange>") && got.contains("明天交报表"));
		}
	}
}
