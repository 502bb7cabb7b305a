/*
 * Drives the Settings screen the way a user would. settings() logs a user in and opens Settings
 * from the Mine tab, and changePassword() runs the password screen's steps. Each test then checks
 * what the action left behind: the stored user config, the in-memory and stored login, the
 * server's access log, or where the next start of MainActivity leads. Tests that change a password
 * use a freshly created user. The test that publishes a release puts the previous release back in
 * a finally block, so seeded users and server state stay as the other tests expect.
 */
package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.activity.SetPersonPwdActivity;
import com.bratevex.xmds.android.activity.SettingActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.utils.PasswordMD5;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.login.LoginUserDao;
import com.bratevex.xmds.android.vo.user.UserConfig;
import com.bratevex.xmds.android.vo.user.UserConfigDAO;

/** Settings: reminder switches, the about/help/version pages, the version check, logout and the password change. */
public class SettingTest extends AccountCase {

	/** Logs the user in and opens Settings from the Mine tab. */
	static SettingActivity settings(String user) {
		// Every user passed in is logged in with 123456, and the login must reach WQMainActivity
		// before Settings is opened from its Mine tab, so a platform user cannot go through this
		// helper.
		return fromMine(logIn(user, "123456", WQMainActivity.class), R.id.mine_main_sz, SettingActivity.class);
	}

	/**
	 * Fills the old password and both new fields, then submits. It neither waits for nor dismisses
	 * the outcome, so each caller follows it with confirm() on the message it expects, and can
	 * read the returned screen afterwards.
	 */
	static SetPersonPwdActivity changePassword(SettingActivity settings, String old, String pwd1, String pwd2) {
		click(settings, R.id.setting_pwd);
		SetPersonPwdActivity pwd = next(settings, SetPersonPwdActivity.class);
		type(pwd, R.id.pwd_old, old);
		type(pwd, R.id.pwd_new1, pwd1);
		type(pwd, R.id.pwd_new2, pwd2);
		click(pwd, R.id.submit_pwd);
		return pwd;
	}

	@Test
	public void reminderSwitchesAreKeptAndTheSubSwitchesFollowTheMainOne() {
		SettingActivity settings = settings("liqiang");
		UserConfigDAO dao = new UserConfigDAO(settings);
		// The sound switch is written to the stored config at once, as "0", under user id 1005,
		// the id liqiang's config is kept under.
		click(settings, R.id.setting_xxtx_sy);
		assertEquals("0", dao.getConfigByUserId("1005").getIs_xxtx_sy());
		// Once the main reminder switch is off, a tap on the zd sub-switch has no effect, so
		// is_xxtx reads "0" while is_xxtx_zd keeps its "1".
		click(settings, R.id.setting_xxtx_main);
		click(settings, R.id.setting_xxtx_zd); // off while reminders are off
		UserConfig c = dao.getConfigByUserId("1005");
		assertEquals("0", c.getIs_xxtx());
		assertEquals("1", c.getIs_xxtx_zd());
	}

	@Test
	public void versionCheckSaysLatestOrOffersTheNewRelease() throws Exception {
		SettingActivity settings = settings("liqiang");
		click(settings, R.id.setting_bbgx);
		// With no newer release published, the check only reports that the client is current.
		confirm("您的客户端已是最新版本");
		// publishRelease returns the release that was current before the call, and the finally
		// block republishes it so later tests again see an up-to-date client.
		String old = server.state().publishRelease("1.1");
		try {
			click(settings, R.id.setting_bbgx);
			// The prompt appears only after the check's reply arrives, so the test waits until a
			// dialog exists and is showing before reading its message.
			waitFor("update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog prompt = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("新版本修复了已知问题，建议更新。", prompt.getMessage().toString());
			// The negative button closes the prompt without accepting the update.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} finally {
			server.state().publishRelease(old);
		}
	}

	@Test
	public void logoutForgetsTheLoginAndTheNextStartShowsThePreLoginScreen() {
		SettingActivity settings = settings("liqiang");
		click(settings, R.id.cancellogin);
		accept("确认注销？");
		next(settings, LoginActivity.class);
		// Logging out clears both the in-memory login flag and the stored login row.
		assertFalse(LoginUserInfo.getIntance().isLogin());
		assertNull(new LoginUserDao(settings).getLoginUser());
		// A fresh start with no stored login is expected to route to PlatformActivity rather than
		// straight into a shell.
		next(start(MainActivity.class, null), PlatformActivity.class);
	}

	@Test
	public void changedPasswordIsKeptSoTheNextStartLogsInWithIt() {
		// A new user is used so the seeded accounts keep their password 123456 for every other
		// test.
		String id = server.state().newUser("2", "1");
		SettingActivity settings = settings(id);
		SetPersonPwdActivity pwd = changePassword(settings, "123456", "654321", "654321");
		confirm("修改成功！");
		String md5 = new PasswordMD5().getMD5("654321");
		// The MD5 of the new password must not appear in any logged request address, which is
		// where query parameters would put it.
		assertTrue("the passwords go in the body, not the address", server.accessLog.stream().noneMatch(a -> a.contains(md5)));
		// Both the in-memory login and the stored row hold the MD5 form of the new password, not
		// the typed text.
		assertEquals(md5, LoginUserInfo.getIntance().getPassword());
		assertEquals(id, new LoginUserDao(pwd).getLoginUser().getUsername());
		assertEquals(md5, new LoginUserDao(pwd).getLoginUser().getPassword());
		// the next start logs in with the stored name and the new password
		LoginUserInfo.getIntance().setLogin(false);
		next(start(MainActivity.class, null), WQMainActivity.class);
		assertTrue(LoginUserInfo.getIntance().isLogin());
		assertEquals(id, LoginUserInfo.getIntance().getUser_id());
	}

	@Test
	public void passwordChangeChecksTheFieldsBeforeAskingTheServer() {
		SettingActivity settings = settings("liqiang");
		// Each call breaks one rule, and the expected message shows the order of checks: empty
		// old, wrong old, empty new, mismatched new, too long.
		changePassword(settings, "", "654321", "654321");
		confirm("原密码不能为空");
		changePassword(settings, "111111", "654321", "654321");
		confirm("原密码填写不正确");
		changePassword(settings, "123456", "", "");
		confirm("新密码不能为空");
		changePassword(settings, "123456", "654321", "654320");
		confirm("两次密码填写不一致");
		// This new password is 26 characters and the confirm field differs, yet the length message
		// is expected, so the length check comes before the match check.
		changePassword(settings, "123456", "密码密码密码密码密码密码密码密码密码密码密码密码密码", "x");
		confirm("密码不能超过25个字");
	}

	@Test
	public void passwordChangeShowsTheServersRefusal() throws Exception {
		String id = server.state().newUser("2", "1");
		SettingActivity settings = settings(id);
		// meanwhile the password was changed elsewhere
		post("/login/updPassword", "user_id", id, "oldpassword", new PasswordMD5().getMD5("123456"),
				"newpassword", new PasswordMD5().getMD5("999999"));
		// The app still holds the hash of 123456, so its own old-password check passes; the
		// refusal can therefore only come from the server, whose message differs from the local
		// one.
		Activity pwd = changePassword(settings, "123456", "654321", "654321");
		confirm("原密码错误");
		// A refusal leaves the in-memory password as it was and keeps the password screen open for
		// another try.
		assertEquals(new PasswordMD5().getMD5("123456"), LoginUserInfo.getIntance().getPassword());
		assertFalse(pwd.isFinishing());
	}
}
