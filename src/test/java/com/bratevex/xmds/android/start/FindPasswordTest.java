/*
 * Drives both find-password flows end to end. Each test first registers its own account over HTTP
 * with account. It then opens the phone or mail screen, asks for a code and types the code the
 * server recorded for that address. Where the flow succeeds, it logs in with the password the
 * server sent. The helpers share only the server's recorded state, read through server.state() by
 * phone or mail, so a code must be requested before lastCode or sentPassword can return anything.
 * The other tests check refusals: a wrong or empty code, an unknown phone, and a port where
 * nothing listens.
 */
package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.FindPwdActivity;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.MailFindPwdActivity;
import com.bratevex.xmds.android.activity.PhoneFindPwdActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;

/** Finding the password by phone and by mail: the code, then a new password sent by the server. */
public class FindPasswordTest extends StartCase {

	/** An account of the test's own (finding its password changes it), registered at the stand-in in organisation 2. */
	private static void account(String phoneOrMail) {
		// Each test here passes a different number or address, so accounts do not clash. The reply
		// is checked only for the success code 0000, and the whole reply becomes the failure
		// message when that code is missing.
		String reply = post("/login/saveRegisterInfo", "username", phoneOrMail, "org_id", "2", "password", "123456",
				"realname", "赵六");
		assertTrue(reply, reply.contains("<code>0000</code>"));
	}

	/** The login screen's "lost password" link, then a tab of the find-password screen. */
	private static <T extends Activity> T findPasswordTab(String tag, Class<T> type) {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_lost_pwd);
		// The find-password screen is a TabActivity; tab starts the activity registered under the
		// tag itself, with the intent the host holds for it.
		return tab(next(login, FindPwdActivity.class), tag, type);
	}

	/** The new password in the last text the stand-in sent to that phone or mail. */
	private static String sentPassword(String phoneOrMail) {
		String text = server.state().lastText(phoneOrMail);
		// The prefix must lead the text, and everything after it, to the end, is taken as the
		// password: prefix followed by "a1b2c3" gives "a1b2c3".
		assertTrue(text, text.startsWith("您的新密码为："));
		return text.substring("您的新密码为：".length());
	}

	@Test
	public void findThePasswordByPhoneThenLogIn() throws Exception {
		account("13600005001");
		PhoneFindPwdActivity find = findPasswordTab("电话找回", PhoneFindPwdActivity.class);
		type(find, R.id.phone_findPwd_no, "13600005001");
		click(find, R.id.phone_findPwd_send_code_btn);
		confirm("发送成功,请注意查收");
		// The code typed is whatever the server last recorded for this phone, so this line must
		// come after the send-code click.
		type(find, R.id.phone_findPwd_code, server.state().lastCode("13600005001"));
		click(find, R.id.phone_findPwd_btn);
		confirm("密码发送成功，请注意查收");

		// Logging in with the password from the server's last text, rather than 123456, shows that
		// the flow really replaced the old password.
		logInAgain(find, "13600005001", sentPassword("13600005001"), WQMainActivity.class);
	}

	@Test
	public void findThePasswordByMailThenLogIn() throws Exception {
		account("zhaoliu5a@example.com");
		MailFindPwdActivity find = findPasswordTab("邮箱找回", MailFindPwdActivity.class);
		type(find, R.id.mail_findPwd_no, "zhaoliu5a@example.com");
		click(find, R.id.mail_findPwd_send_code_btn);
		confirm("发送成功,请及时查收");
		type(find, R.id.mail_findPwd_code, server.state().lastCode("zhaoliu5a@example.com"));
		click(find, R.id.mail_findPwd_btn);
		confirm("密码发送成功，请注意查收");

		logInAgain(find, "zhaoliu5a@example.com", sentPassword("zhaoliu5a@example.com"), WQMainActivity.class);
	}

	@Test
	public void aPhoneNumberStarting183GetsACode() throws Exception {
		account("18300005001");
		PhoneFindPwdActivity find = start(PhoneFindPwdActivity.class, null);
		type(find, R.id.phone_findPwd_no, "18300005001");
		click(find, R.id.phone_findPwd_send_code_btn);
		confirm("发送成功,请注意查收");
		assertNotNull(server.state().lastCode("18300005001"));
	}

	@Test
	public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
		account("13600005002");
		PhoneFindPwdActivity find = start(PhoneFindPwdActivity.class, null);
		type(find, R.id.phone_findPwd_no, "13600005002");
		click(find, R.id.phone_findPwd_send_code_btn);
		confirm("发送成功,请注意查收");
		String code = server.state().lastCode("13600005002");
		// Raises only the first digit by one, wrapping 9 to 0, so the code keeps its length but is
		// wrong: 4821 becomes 5821, and 9021 becomes 0021.
		type(find, R.id.phone_findPwd_code, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		click(find, R.id.phone_findPwd_btn);
		waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// No screen opens on refusal. The last text to this phone is still the code message, so no
		// new password was sent.
		assertNull(shadowOf(find).getNextStartedActivity());
		assertEquals("您的找回密码验证码为：" + code, server.state().lastText("13600005002"));
	}

	@Test
	public void anUnknownPhoneGetsTheServersMessage() {
		PhoneFindPwdActivity find = start(PhoneFindPwdActivity.class, null);
		type(find, R.id.phone_findPwd_no, "13600005099");
		click(find, R.id.phone_findPwd_send_code_btn);
		confirm("该用户不存在");
	}

	@Test
	public void anEmptyCodeIsAskedForBeforeAnyRequest() throws Exception {
		account("13600005003");
		PhoneFindPwdActivity find = start(PhoneFindPwdActivity.class, null);
		type(find, R.id.phone_findPwd_no, "13600005003");
		click(find, R.id.phone_findPwd_send_code_btn);
		confirm("发送成功,请注意查收");
		// The code field is left empty. The toast is read at once, with no waitFor, because the
		// test expects the check on the screen before any request.
		click(find, R.id.phone_findPwd_btn);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPhoneCodeThatCannotBeSentIsReported() throws Exception {
		PhoneFindPwdActivity find = start(PhoneFindPwdActivity.class, null);
		// The port is changed only after the screen has started, so the screen opens normally and
		// only the send-code request fails to connect.
		serverDown();
		type(find, R.id.phone_findPwd_no, "13600005004");
		click(find, R.id.phone_findPwd_send_code_btn);
		confirm("服务器繁忙，请稍后重试");
	}

	@Test
	public void aMailCodeThatCannotBeSentIsReported() throws Exception {
		MailFindPwdActivity find = start(MailFindPwdActivity.class, null);
		serverDown();
		type(find, R.id.mail_findPwd_no, "zhaoliu5b@example.com");
		click(find, R.id.mail_findPwd_send_code_btn);
		confirm("服务器繁忙，请稍后重试");
	}
}
