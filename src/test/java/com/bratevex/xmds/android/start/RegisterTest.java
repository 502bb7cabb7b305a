/*
 * Drives registration by phone and by mail under Robolectric. registrationTab goes from the login
 * screen's register link to RegisterActivity and returns one of its tabs. The tests fill the form,
 * request a code, read back the code the server recorded through server.state().lastCode, and
 * answer the result with confirm. Successful runs then log in with the new account through
 * logInAgain and check the LoginUserInfo singleton. Failing runs check the refusal message and
 * that no further activity starts.
 */
package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.BNWebViewActivity;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.MailRegisterActivity;
import com.bratevex.xmds.android.activity.PhoneRegisterActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.RegisterActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.org.Oragnization;

/** Registering by phone and by mail: the code the stand-in sends, the organisation picker, the agreement. */
public class RegisterTest extends StartCase {

	/** The login screen's "register" link, then a tab of the registration screen. */
	private static <T extends Activity> T registrationTab(String tag, Class<T> type) {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_goin_reg);
		// The tag must match the one RegisterActivity gave the tab, and the type must be the
		// activity hosted there, or tab cannot return it.
		return tab(next(login, RegisterActivity.class), tag, type);
	}

	/** Opens the organisation popup with its button and picks the organisation by name. */
	private static void pickOrganisation(Activity a, int button, String name) {
		click(a, button);
		// The popup is no activity, so it is found as the application's latest popup window; this
		// relies on the click just above having opened it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.all_w_list_view);
		// The organisation list fills asynchronously, so this waits until the adapter exists and
		// holds items.
		waitFor("the organisations", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Oragnization) list.getAdapter().getItem(i)).getName())) {
				// A null view with position and id both i fires the list's item click listener as
				// a tap on that row would.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no item's getName equals the name exactly.
		throw new AssertionError("no organisation " + name);
	}

	@Test
	public void registerByPhoneThenLogIn() throws Exception {
		PhoneRegisterActivity reg = registrationTab("手机注册", PhoneRegisterActivity.class);
		type(reg, R.id.phone_no, "13700005001");
		click(reg, R.id.phone_send_code_btn);
		confirm("发送成功");
		// The code is looked up by the same phone number the form sent, so the typed code is the
		// one the server will accept.
		type(reg, R.id.phone_reg_code, server.state().lastCode("13700005001"));
		type(reg, R.id.phone_pwd, "abc123");
		type(reg, R.id.phone_reg_name, "王五");
		type(reg, R.id.phone_reg_nsrsbh, "150102199001015678");
		// The organisation starts as APPConstants.DEFAULT_ORG_NAME and is left so here; the org id
		// "1" checked at the end follows from that.
		assertEquals(APPConstants.DEFAULT_ORG_NAME, ((TextView) reg.findViewById(R.id.phone_reg_org_id)).getText().toString());
		click(reg, R.id.is_read_xy_phone);
		// a first try that cannot reach the server is reported, and the next one is not
		serverDown();
		click(reg, R.id.phone_reg_btn);
		waitFor("the failure", () -> "服务器繁忙，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		APPConstants.SERVER_PORT = String.valueOf(server.port());
		// Counted before the retry; the count must stay equal through registration and login, so
		// no further toast, such as a repeated failure, appears.
		int toasts = ShadowToast.shownToastCount();
		click(reg, R.id.phone_reg_btn);
		confirm("注册成功");

		// This account lands on PlatformMainActivity, while the mail account below lands on
		// WQMainActivity.
		logInAgain(reg, "13700005001", "abc123", PlatformMainActivity.class);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("王五", LoginUserInfo.getIntance().getRealname());
		assertEquals("1", LoginUserInfo.getIntance().getOrg_id());
	}

	@Test
	public void registerByMailWithAnOrganisationThenLogIn() {
		MailRegisterActivity reg = registrationTab("邮箱注册", MailRegisterActivity.class);
		type(reg, R.id.e_mail, "wangwu5a@example.com");
		click(reg, R.id.send_code_btn);
		confirm("发送成功，请注意查收");
		type(reg, R.id.reg_input_code, server.state().lastCode("wangwu5a@example.com"));
		type(reg, R.id.reg_pwd, "abc123");
		type(reg, R.id.reg_name, "王五");
		pickOrganisation(reg, R.id.mail_reg_w_btn, "呼和浩特市国家税务局");
		assertEquals("呼和浩特市国家税务局", ((TextView) reg.findViewById(R.id.mail_reg_org_id)).getText().toString());

		click(reg, R.id.read_xy);
		// The agreement link opens the web view screen; only the title and the end of the loaded
		// URL are checked, not its host or port.
		BNWebViewActivity agreement = next(reg, BNWebViewActivity.class);
		assertEquals("纳税服务平台注册协议", ((TextView) agreement.findViewById(R.id.bn_web_view_title)).getText().toString());
		String page = shadowOf((WebView) agreement.findViewById(R.id.bn_web_view)).getLastLoadedUrl();
		assertTrue(page, page.endsWith(APPConstants.SERVER_NAME + "/uploads/xieyi.jsp"));

		// is_read_xy is the agreement checkbox, separate from the read_xy link tapped above.
		click(reg, R.id.is_read_xy);
		click(reg, R.id.reg_btn);
		confirm("恭喜！注册成功");

		logInAgain(reg, "wangwu5a@example.com", "abc123", WQMainActivity.class);
		assertEquals("2", LoginUserInfo.getIntance().getOrg_id());
	}

	@Test
	public void aWrongCodeIsRefusedOnTheScreen() {
		PhoneRegisterActivity reg = registrationTab("手机注册", PhoneRegisterActivity.class);
		type(reg, R.id.phone_no, "13700005002");
		click(reg, R.id.phone_send_code_btn);
		confirm("发送成功");
		String code = server.state().lastCode("13700005002");
		// Shifts the first digit up by one modulo 10, e.g. "4821" becomes "5821" and "9821"
		// becomes "0821", so the code keeps its length but can never match.
		type(reg, R.id.phone_reg_code, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		type(reg, R.id.phone_pwd, "abc123");
		type(reg, R.id.phone_reg_name, "王五");
		click(reg, R.id.is_read_xy_phone);
		click(reg, R.id.phone_reg_btn);
		// Read at once with no waitFor, so the refusal has to be shown during the click itself.
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void withoutAgreeingNothingIsRegistered() {
		PhoneRegisterActivity reg = registrationTab("手机注册", PhoneRegisterActivity.class);
		type(reg, R.id.phone_no, "13700005003");
		click(reg, R.id.phone_send_code_btn);
		confirm("发送成功");
		type(reg, R.id.phone_reg_code, server.state().lastCode("13700005003"));
		type(reg, R.id.phone_pwd, "abc123");
		type(reg, R.id.phone_reg_name, "王五");
		// The agreement box is left unticked, so the tap is refused with the agreement message.
		click(reg, R.id.phone_reg_btn);
		assertEquals("请阅读并同意《纳税服务平台使用协议》", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPhoneAlreadyRegisteredGetsNoCode() {
		PhoneRegisterActivity reg = registrationTab("手机注册", PhoneRegisterActivity.class);
		type(reg, R.id.phone_no, "13900001001");
		click(reg, R.id.phone_send_code_btn);
		confirm("该账号已注册");
		// No code may be recorded for an already registered number, so lastCode returns null.
		assertNull(server.state().lastCode("13900001001"));
	}

	@Test
	public void aMailCodeThatCannotBeSentIsReported() throws Exception {
		// Opened directly rather than through the registration tabs, with the server down before
		// the code is requested.
		MailRegisterActivity reg = start(MailRegisterActivity.class, null);
		serverDown();
		type(reg, R.id.e_mail, "wangwu5b@example.com");
		click(reg, R.id.send_code_btn);
		confirm("服务器繁忙，请稍后重试");
	}
}
