/*
 * Tests the user card screen, UserInfoActivity, which the card helper starts directly with the
 * extras a member list would pass. Every test logs in first and then checks one thing: the card's
 * contact fields and taxpayer list, the local copy of the user, the letter screen it opens, the
 * address-book answers for a new and a repeated add, or the controls hidden on the user's own
 * card.
 */
package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LatterActivity;
import com.bratevex.xmds.android.activity.UserInfoActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.user.User;
import com.bratevex.xmds.android.vo.user.UserDAO;

/** The user card: the user, the taxpayer list, adding to the address book, sending a letter. */
public class UserCardTest extends AccountCase {

	/** The card as a member list opens it (GroupUserActivity, GroupTalkAdapter: id, name, taxpayer flag). */
	static UserInfoActivity card(String userId, String realname, boolean nsr) {
		// The extras carry the user id, the real name and the taxpayer flag. With the flag true
		// the card also loads the taxpayer file, whose failure the last test expects for an
		// unknown id.
		return start(UserInfoActivity.class, new Intent().putExtra("USER_ID", userId).putExtra("USER_REALNAM", realname)
				.putExtra("IS_NSR", nsr));
	}

	@Test
	public void cardShowsTheUserAndTheTaxpayerListAndSendsALetter() {
		logIn("zhangwei", "123456", WQMainActivity.class);
		UserInfoActivity card = card("1002", "张明", true);
		// The test waits on the phone number because the details arrive asynchronously. Once it
		// shows, the mail field is already filled and is asserted directly.
		waitFor("user", () -> "13800002001".equals(text(card, R.id.user_info_phone_num)));
		assertEquals("zhangming@example.com", text(card, R.id.user_info_mail_num));
		ListView nsr = (ListView) card.findViewById(R.id.user_info_nsr);
		waitFor("taxpayer list", () -> nsr.getAdapter() != null && nsr.getAdapter().getCount() > 0);
		ListAdapter a = nsr.getAdapter();
		boolean found = false;
		// Rows are built through the adapter's getView rather than read from the list's children,
		// so layout is not needed. The |= lets any single matching row satisfy the check.
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, nsr);
			found |= texts(row).contains("呼和浩特市明达商贸有限公司");
		}
		assertTrue(found);
		// Opening the card also stores the user locally. Reading it back through UserDAO, with the
		// card as context, shows the saved real name.
		User saved = new UserDAO(card).getUserByUserId("1002");
		assertEquals("张明", saved.getRealname());

		click(card, R.id.send_msg);
		// next waits for the started LatterActivity. Its receive_id and receive_realname extras
		// must carry the card's id and name.
		LatterActivity letter = next(card, LatterActivity.class);
		assertEquals("1002", letter.getIntent().getStringExtra("receive_id"));
		assertEquals("张明", letter.getIntent().getStringExtra("receive_realname"));
	}

	@Test
	public void addingToTheAddressBookAsksTheServerOnce() {
		// A freshly created user starts with an empty address book. The first add therefore
		// succeeds, and the second tap reports the user as already present.
		String id = server.state().newUser("2", "1");
		logIn(id, "123456", WQMainActivity.class);
		UserInfoActivity card = card("1005", "李强", false);
		click(card, R.id.join_user_book);
		confirm("加入成功");
		click(card, R.id.join_user_book);
		confirm("该用户已经在您的个人通讯录中");
	}

	@Test
	public void aContactAlreadyInTheAddressBookIsReportedByTheServer() {
		logIn("nsr2001", "123456", WQMainActivity.class);
		UserInfoActivity card = card("1001", "张伟", false);
		click(card, R.id.join_user_book);
		confirm("该联系人已在通讯录中");
	}

	@Test
	public void ownCardOffersNeitherLetterNorAddressBook() {
		logIn("zhangwei", "123456", WQMainActivity.class);
		UserInfoActivity card = card("1001", "张伟", false);
		// The test waits on send_msg because the card decides the own-card layout after loading.
		// Once that button is GONE, the address-book button and the taxpayer section are checked
		// as gone as well.
		waitFor("own card", () -> card.findViewById(R.id.send_msg).getVisibility() == View.GONE);
		assertEquals(View.GONE, card.findViewById(R.id.join_user_book).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.user_info_nsr_main).getVisibility());
	}

	@Test
	public void taxpayerFileErrorFromTheServerIsShown() {
		logIn("zhangwei", "123456", WQMainActivity.class);
		card("999999", "无此人", true);
		confirm("获取纳税人电子档案失败");
	}
}
