/*
 * Covers what MainActivity does at start. With no stored login it opens the pre-login platform
 * screen. With a login row left in the database it logs in by itself and opens the organisation or
 * the platform shell according to the user's org. It ends on no network or on a package signed by
 * another key. A failed version check is reported and the start goes on. A newer release is
 * downloaded, checked against the signing key, and either offered for install or deleted. The
 * release tests change the server's published version and restore it in finally.
 */
package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.utils.PasswordMD5;
import com.bratevex.xmds.android.vo.LoginUserInfo;

public class StartTest extends StartCase {

	@Test
	public void startWithoutStoredLoginReachesThePreLoginScreen() {
		MainActivity main = start(MainActivity.class, null);
		PlatformActivity platform = next(main, PlatformActivity.class);
		// the platform's site under its short name, with the register and login entries
		WebView web = (WebView) platform.findViewById(R.id.platform_gw_webView);
		// The site loads after the screen opens, so the URL is awaited first. Only its query is
		// checked, which leaves the host to the configured server.
		waitFor("the platform site", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("?siteroot=1&sitetype=GW&app=app"));
		assertEquals("平台", text(platform, R.id.platform_gw_title));
		assertTrue(texts(platform.findViewById(R.id.platform_zc)).contains("注册"));
		assertTrue(texts(platform.findViewById(R.id.platform_dl)).contains("登录"));
	}

	// ---- the start's version check, auto-login and routing ----

	/** A signing certificate that is not the app's. */
	private static final String OTHER_KEY = "3082025d308201c6a00302010202045e7b2c3d300d06092a864886f70d0101050500";

	/** The login an earlier session left in the app's database (what MainActivity reads to log in by itself). */
	private static void storedLogin(String user, String password) {
		// Writes the row the way LoginTest shows a manual login leaves it, with the MD5 of the
		// password, so MainActivity finds it at start.
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("INSERT INTO loginuser(username,password) VALUES (?,?)", new Object[] { user, PasswordMD5.getMD5(password) });
	}

	@Test
	public void storedLoginOfAnOrganisationUserOpensTheOrganisationShell() {
		storedLogin("liqiang", "123456");
		MainActivity main = start(MainActivity.class, null);
		WQMainActivity shell = next(main, WQMainActivity.class);
		// An automatic login passes target APP, where a login typed by hand in LoginTest passes
		// SITE_WW.
		assertEquals("APP", shell.getIntent().getStringExtra("target"));
		assertEquals("1005", LoginUserInfo.getIntance().getUser_id());
		assertEquals("2", LoginUserInfo.getIntance().getOrg_id());
		// The automatic login also writes the user name into the LOGIN_INFO preferences.
		assertEquals("liqiang", main.getSharedPreferences("LOGIN_INFO", 0).getString("USER", null));
	}

	@Test
	public void storedLoginOfAPlatformUserOpensThePlatformShell() {
		storedLogin("pt1004", "123456");
		MainActivity main = start(MainActivity.class, null);
		PlatformMainActivity shell = next(main, PlatformMainActivity.class);
		assertEquals("PLATFORM", shell.getIntent().getStringExtra("target"));
		assertEquals("1", LoginUserInfo.getIntance().getOrg_id());
	}

	@Test
	public void storedLoginThatTheServerRefusesLeadsToTheLoginScreen() {
		// The row exists but its password is wrong, so the server refuses it. The app must show
		// the refusal, fall back to the login screen and leave nobody logged in.
		storedLogin("liqiang", "not-his-password");
		MainActivity main = start(MainActivity.class, null);
		confirm("用户名或密码错误");
		next(main, LoginActivity.class);
		assertFalse(LoginUserInfo.getIntance().isLogin());
	}

	@Test
	public void withoutANetworkTheAppSaysSoAndEnds() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, the app sees no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = start(MainActivity.class, null);
		confirm("当前网络不可用");
		// The app must end the start without opening any other screen.
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anApkSignedByAnotherKeyIsRefusedAndTheAppEnds() {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Replaces the installed package's signatures with one the app does not accept, so its
		// signature check at start fails.
		info.signatures = new Signature[] { new Signature(OTHER_KEY) };
		MainActivity main = start(MainActivity.class, null);
		confirm("您的apk文件可能被非法篡改");
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void whenTheVersionCheckFailsTheAppSaysSoAndGoesOn() throws Exception {
		// Called before start, so the version check itself cannot connect.
		serverDown();
		MainActivity main = start(MainActivity.class, null);
		confirm("服务器繁忙，请稍后重试");
		next(main, PlatformActivity.class);
	}

	/** The download saved where AppFileDownUtils saves it; the package parser reports it as this app signed by `certificate`. */
	private static File downloadedApk(String certificate) {
		// Storage is reported as mounted, so the download can be written under the external
		// storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = new File(Environment.getExternalStorageDirectory(), "WEIQUNAndroid.apk");
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo parsed = new PackageInfo();
		parsed.packageName = app.getPackageName();
		parsed.signatures = new Signature[] { new Signature(certificate) };
		// The package manager returns this info for the download's path, so the app's check of the
		// file sees the given certificate without a real APK being parsed.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), parsed);
		return apk;
	}

	private static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		// Runs what the click posted to the main looper, so the next dialog or started activity
		// exists before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
		File apk = downloadedApk(CERTIFICATE);
		// publishRelease returns the version it replaced; the finally block restores it, so a
		// failing assert does not leave 1.1 published for the following tests.
		String old = server.state().publishRelease("1.1");
		try {
			MainActivity main = start(MainActivity.class, null);
			// The first dialog accepts the update. The second, shown once the download is done,
			// accepts the install.
			press(dialogWith("新版本修复了已知问题"), AlertDialog.BUTTON_POSITIVE);
			press(dialogWith("新版本纳税服务平台已经下载完成"), AlertDialog.BUTTON_POSITIVE);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file must hold exactly what the server published for 1.1, which shows the
			// download was written to the path the install intent names.
			assertEquals("纳税服务平台 Android 安装包 1.1", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		} finally {
			server.state().publishRelease(old);
		}
	}

	@Test
	public void aDownloadSignedByAnotherKeyIsDiscardedAndTheAppGoesOn() throws Exception {
		File apk = downloadedApk(OTHER_KEY);
		String old = server.state().publishRelease("1.1");
		try {
			MainActivity main = start(MainActivity.class, null);
			press(dialogWith("新版本修复了已知问题"), AlertDialog.BUTTON_POSITIVE);
			confirm("文件下载失败");
			next(main, PlatformActivity.class);
			// The rejected download must be deleted from storage.
			assertFalse(apk.exists());
		} finally {
			server.state().publishRelease(old);
		}
	}
}
