/*
 * Drives the manual login flow under Robolectric, starting from the app's entry screen. The
 * openLogin helper walks MainActivity, then PlatformActivity and its login button, to reach
 * LoginActivity. Each test then types credentials, taps login and checks three places: the
 * "LOGIN_INFO" preferences, the loginuser, user and wq_group tables, and the toast or next
 * activity. Screens are driven and queries are read through the StartCase helpers start, next,
 * click, type, rows and waitFor; the server field is checked alongside them.
 */
package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.utils.PasswordMD5;

/** Logging in by hand: what is kept on the device, and what the screen refuses. */
public class LoginTest extends StartCase {

	/** From the app's start with no stored login: the pre-login screen, then its login button. */
	private static LoginActivity openLogin() {
		MainActivity main = start(MainActivity.class, null);
		PlatformActivity platform = next(main, PlatformActivity.class);
		click(platform, R.id.platform_dl);
		return next(platform, LoginActivity.class);
	}

	/**
	 * Flattens each result row into one string with its columns joined by "|", so a row of (1001,
	 * a name) becomes "1001|name" and a whole result set compares in one assertEquals; no rows
	 * gives an empty list.
	 */
	private static List<String> joined(String sql, String... args) {
		List<String> joined = new ArrayList<String>();
		for (String[] row : rows(sql, args)) {
			joined.add(String.join("|", row));
		}
		return joined;
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE; this reads the same "LOGIN_INFO" file the login screen
	 * writes, so the tests can see exactly which keys it kept.
	 */
	private static SharedPreferences loginPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_INFO", 0);
	}

	@Test
	public void rememberedLoginKeepsTheNameForTheNextLoginScreen() {
		LoginActivity login = openLogin();
		type(login, R.id.login_user_name, "zhangwei");
		type(login, R.id.login_user_pwd, "123456");
		((CheckBox) login.findViewById(R.id.is_remeber_user)).setChecked(true);
		click(login, R.id.login_btn);
		WQMainActivity shell = next(login, WQMainActivity.class);
		assertEquals("SITE_WW", shell.getIntent().getStringExtra("target"));

		String md5 = PasswordMD5.getMD5("123456");
		// accessLog keeps each request URI with its query string, so the digest must appear in
		// none of them.
		assertTrue("the password goes in the body, not the address", server.accessLog.stream().noneMatch(a -> a.contains(md5)));
		assertEquals("zhangwei", loginPrefs().getString("USER", null));
		// The preference holds the MD5 digest, not the typed password.
		assertEquals(md5, loginPrefs().getString("PWD", null));
		assertEquals(List.of("zhangwei|" + md5), joined("SELECT username, password FROM loginuser"));
		assertEquals(List.of("1001|张伟"), joined("SELECT USER_ID, REALNAME FROM user"));
		// The groups are saved some time after the shell opens, so this polls until two rows
		// exist; ordering by id on the next line makes the comparison independent of insert order.
		waitFor("the user's groups and circles saved", () -> joined("SELECT id FROM wq_group WHERE current_user_id=?", "1001").size() == 2);
		assertEquals(List.of("101|3", "102|4"), joined("SELECT id, type FROM wq_group WHERE current_user_id=? ORDER BY id", "1001"));

		// A fresh login screen started with no extras must prefill the remembered name.
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals("zhangwei", ((TextView) again.findViewById(R.id.login_user_name)).getText().toString());
	}

	@Test
	public void loginNotRememberedKeepsOnlyTheStoredLogin() {
		LoginActivity login = openLogin();
		type(login, R.id.login_user_name, "liqiang");
		type(login, R.id.login_user_pwd, "123456");
		click(login, R.id.login_btn);
		next(login, WQMainActivity.class);

		// Without the box neither key is written, yet loginuser still gets its row below.
		assertFalse(loginPrefs().contains("USER"));
		assertFalse(loginPrefs().contains("PWD"));
		assertEquals(List.of("liqiang|" + PasswordMD5.getMD5("123456")), joined("SELECT username, password FROM loginuser"));
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals("", ((TextView) again.findViewById(R.id.login_user_name)).getText().toString());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() {
		LoginActivity login = openLogin();
		type(login, R.id.login_user_name, "zhangwei");
		type(login, R.id.login_user_pwd, "654321");
		click(login, R.id.login_btn);
		// The refusal comes back asynchronously as a toast carrying the server's message, so it is
		// polled for; afterwards no activity may start and loginuser stays empty.
		waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(joined("SELECT username FROM loginuser").isEmpty());
	}

	@Test
	public void anEmptyPasswordIsAskedForBeforeAnyRequest() {
		LoginActivity login = openLogin();
		type(login, R.id.login_user_name, "zhangwei");
		click(login, R.id.login_btn);
		// Read at once with no waitFor: the empty password is caught during the click, and
		// isFinishing staying false shows the screen remains.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}
}
