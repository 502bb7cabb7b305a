/*
 * Drives the letter screen end to end: a test logs in, opens LatterActivity with the receiver's
 * name and id as extras, types and sends, then checks the screen and what the local DAOs stored.
 * Conversations are read back as UnReadDao rows, and LatterDAO queries letters by the
 * conversation's session id. The server's raw XML replies, read with leaf, supply user ids and
 * sessions that the app never shows. Contents and names carry System.nanoTime so a run can't match
 * data left by an earlier one.
 */
package com.bratevex.xmds.android.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LatterActivity;
import com.bratevex.xmds.android.activity.LatterMainActivity;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.SettingActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.utils.PasswordMD5;
import com.bratevex.xmds.android.vo.latter.Latter;
import com.bratevex.xmds.android.vo.latter.LatterDAO;
import com.bratevex.xmds.android.vo.unread.UnReadDao;
import com.bratevex.xmds.android.vo.unread.UnReadMessageVO;

/** Writing a letter to a user, and the letter conversation. */
public class LettersTest extends FeedsCase {

	/** The letter screen as a user's page opens it for that user. */
	private static LatterActivity writeTo(Activity from, String realname, String id) {
		// The first test checks that the name in these extras is the name the screen shows as the
		// receiver.
		Intent intent = new Intent(from, LatterActivity.class);
		intent.putExtra("receive_realname", realname);
		intent.putExtra("receive_id", id);
		return start(LatterActivity.class, intent);
	}

	/**
	 * Typing then clicking save is the whole send, and callers check the outcome right after
	 * through confirm or the latest toast.
	 */
	private static void send(LatterActivity letter, String content) {
		type(letter, R.id.latter_content, content);
		click(letter, R.id.save_latter);
	}

	@Test
	public void aLetterIsSentStoredAndListedAsAConversation() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		LatterActivity letter = writeTo(shell, "李强", "1005");
		assertEquals("李强", text(letter, R.id.latter_receive_realname));
		// The nanoTime suffix makes the content unique, so the check on getLastmsg below can only
		// pass for this letter.
		String first = "明天上午开会" + System.nanoTime();
		send(letter, first);
		confirm("发送成功");
		// After a successful send the input is cleared and the back button names the conversation.
		assertEquals("", text(letter, R.id.latter_content));
		assertEquals("私信对话", text(letter, R.id.save_latter_back));

		// Conversations are listed per user id and group type, and the row's id doubles as the
		// session id that LatterDAO files letters under.
		List<UnReadMessageVO> talks = new UnReadDao(letter).getListByGroupType("1001", "9");
		assertEquals(1, talks.size());
		assertEquals("与 李强 的私信对话", talks.get(0).getName());
		assertEquals(first, talks.get(0).getLastmsg());
		String session = talks.get(0).getId();
		LinkedList<Latter> stored = new LatterDAO(letter).qry(session);
		assertEquals(1, stored.size());
		assertEquals("1005", stored.get(0).getReceive_id());
		assertTrue("the letter keeps the server's id", new LatterDAO(letter).find(stored.get(0).getId()));
		// The sender's own letter is stored already marked read, so it never counts as unread for
		// them.
		assertEquals("1", stored.get(0).getIsRead());

		// a second letter goes into the same conversation
		send(letter, "请带上材料");
		confirm("发送成功");
		// Still one conversation but two letters shows that the second send reused the session
		// rather than opening a new one.
		assertEquals(1, new UnReadDao(letter).getListByGroupType("1001", "9").size());
		assertEquals(2, new LatterDAO(letter).qry(session).size());
	}

	@Test
	public void aLetterToAnotherPersonOfTheSameNameGetsItsOwnConversation() {
		// The remainder modulo 10000 keeps the name short but new per run, for example 同名4321, and
		// both registered users share it.
		String name = "同名" + System.nanoTime() % 10000;
		String one = register(name);
		String other = register(name);

		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		LatterActivity first = writeTo(shell, name, one);
		send(first, "给第一位的信");
		confirm("发送成功");
		// The first screen is finished so that each letter is sent from its own activity with its
		// own receiver id.
		first.finish();
		LatterActivity second = writeTo(shell, name, other);
		send(second, "给另一位同名人的信");
		confirm("发送成功");

		// Two conversations for one shown name means they are told apart by receiver id.
		assertEquals(2, new UnReadDao(second).getListByGroupType("1001", "9").size());
		// the server filed the second letter under a conversation that holds only that letter
		String session = leaf(post("/latter/getWeiduLatter", "user_id", other), "session_id");
		LinkedList<Latter> letters = new LatterDAO(second).qry(session);
		assertEquals(1, letters.size());
		assertEquals(other, letters.get(0).getReceive_id());
	}

	/** A new person of org 2 with the given name, registered as a phone would; returns the id. */
	private static String register(String realname) {
		// The number is 137 followed by nanoTime modulo 10^8, zero-padded to eight digits, so
		// 1234567 gives 13701234567, eleven digits in all.
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
		// Registration posts the plain password, but the login check below posts its MD5.
		assertTrue(post("/login/saveRegisterInfo", "username", phone, "password", "123456", "realname", realname, "org_id", "2")
				.contains("<code>0000</code>"));
		return leaf(post("/login/loginCheck", "username", phone, "password", PasswordMD5.getMD5("123456")), "user_id");
	}

	/** The text of the first such element of a stand-in's XML reply. */
	private static String leaf(String xml, String tag) {
		// Only the first occurrence is read, and a missing tag fails the test with the whole reply
		// as the message.
		int from = xml.indexOf("<" + tag + ">");
		assertTrue(xml, from >= 0);
		// Adding the tag length plus two skips both angle brackets: for user_id, from moves 9
		// characters to the value's first character, and the closing tag is searched from there.
		from += tag.length() + 2;
		return xml.substring(from, xml.indexOf("</" + tag + ">", from));
	}

	@Test
	public void theConversationOpensFromTheMessageListAndShowsItsLetters() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		LatterActivity letter = writeTo(shell, "李强", "1005");
		String content = "资料已收到" + System.nanoTime();
		send(letter, content);
		confirm("发送成功");
		letter.finish();

		// The conversation is expected as read, since the sender's own letter is stored read.
		LatterMainActivity conversation = openTalk(shell, "与 李强 的私信对话", false);
		ListView list = (ListView) conversation.findViewById(R.id.latter_list);
		// The list fills after the screen opens, so the test polls instead of reading it at once.
		waitFor("the letters", () -> items(list, Latter.class).size() == 1);
		assertEquals(content, items(list, Latter.class).get(0).getContent());
		// The rendered view is checked as well as the data, and the letter's view is the one at
		// adapter position 1.
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains(content));
	}

	/** Opens the message tab's row of the named conversation, once listed, checking whether it shows as unread. */
	private static LatterMainActivity openTalk(Activity shell, String name, boolean unread) {
		// The settings tab is clicked before the message tab so that the message tab is entered
		// from another tab.
		click(shell, R.id.setting_btn);
		click(shell, R.id.message_btn);
		ListView talks = (ListView) shell.findViewById(R.id.all_unread_message);
		// The wait lasts until the named row shows the expected state: unread means getIsread is
		// "0", so a row in the wrong state keeps it waiting.
		waitFor(name, () -> items(talks, UnReadMessageVO.class).stream()
				.anyMatch(t -> name.equals(t.getName()) && unread == "0".equals(t.getIsread())));
		List<UnReadMessageVO> rows = items(talks, UnReadMessageVO.class);
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(rows.get(i).getName())) {
				View row = talks.getAdapter().getView(i, null, talks);
				// The unread icon must be visible exactly when the row is expected unread, and
				// gone otherwise.
				assertEquals(unread ? View.VISIBLE : View.GONE, row.findViewById(R.id.unread_message_icon).getVisibility());
				// Every row with that name is clicked, and the result is the next activity the
				// shell started.
				talks.performItemClick(row, i, i);
			}
		}
		return next(shell, LatterMainActivity.class);
	}

	private static void logOut(Activity shell) {
		SettingActivity settings = fromMine(shell, R.id.mine_main_sz, SettingActivity.class);
		click(settings, R.id.cancellogin);
		// Logging out needs a confirmation and ends on the login screen.
		accept("确认注销？");
		next(settings, LoginActivity.class);
	}

	@Test
	public void aLetterReachesItsReceiverWhoAnswersItInTheSameConversation() {
		Activity a = logIn("zhangwei", "123456", WQMainActivity.class);
		String first = "请来取材料" + System.nanoTime();
		send(writeTo(a, "李强", "1005"), first);
		confirm("发送成功");
		logOut(a);

		Activity b = logIn("liqiang", "123456", WQMainActivity.class);
		// For the receiver, the conversation is named after the sender and shows as unread.
		LatterMainActivity talk = openTalk(b, "与 张伟 的私信对话", true);
		ListView letters = (ListView) talk.findViewById(R.id.latter_list);
		waitFor("the letter", () -> items(letters, Latter.class).size() == 1);
		assertEquals(first, items(letters, Latter.class).get(0).getContent());
		// Replying from the conversation opens the letter screen already addressed to the other
		// side.
		click(talk, R.id.latter_list_send);
		LatterActivity answer = next(talk, LatterActivity.class);
		assertEquals("张伟", text(answer, R.id.latter_receive_realname));
		send(answer, "明天上午去取");
		confirm("发送成功");
		logOut(b);

		// Back as the sender, the reply makes the same conversation unread again, and it now holds
		// both letters.
		talk = openTalk(logIn("zhangwei", "123456", WQMainActivity.class), "与 李强 的私信对话", true);
		ListView conversation = (ListView) talk.findViewById(R.id.latter_list);
		waitFor("the answer", () -> items(conversation, Latter.class).size() == 2);
		assertTrue(items(conversation, Latter.class).stream().anyMatch(l -> "明天上午去取".equals(l.getContent())));
	}

	@Test
	public void aLetterOverTheLengthLimitOrEmptyIsNotSent() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		LatterActivity letter = writeTo(shell, "李强", "1005");
		StringBuilder b = new StringBuilder();
		// 141 copies of one character is one more than the 140 the toast names.
		for (int i = 0; i < 141; i++) {
			b.append('税');
		}
		send(letter, b.toString());
		assertEquals("内容不能超过140个汉字", ShadowToast.getTextOfLatestToast());
		send(letter, "");
		assertEquals("请输入发送内容", ShadowToast.getTextOfLatestToast());
		// 140 characters are allowed
		send(letter, b.substring(1));
		confirm("发送成功");
	}

	@Test
	public void aLetterTheServerRefusesShowsItsMessageAndStoresNothing() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		// The server refuses this receiver id, and the app shows the server's message and stores
		// no conversation row for the sender.
		LatterActivity letter = writeTo(shell, "无此人", "9999");
		send(letter, "你好");
		confirm("收信人不存在");
		assertTrue(new UnReadDao(letter).getListByGroupType("1001", "9").isEmpty());
	}
}
