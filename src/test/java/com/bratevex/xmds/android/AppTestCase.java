/*
 * Base for the app's Robolectric tests. Before each test it starts the three local servers
 * (MainServer, ImServer, SftServer) once, points the app's static settings at them, and resets the
 * process-wide statics. It also binds the database helper to this test's application and gives the
 * package a signature, a device id and a media store provider. The helpers then drive the app from
 * outside: waitFor spins the main looper until a condition holds, next and logIn follow screen
 * starts, the dialog helpers find and press dialogs, and rows, post and fetch inspect the database
 * and servers directly.
 */
package com.bratevex.xmds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import stubs.ImServer;
import stubs.MainServer;
import stubs.SftServer;

/**
 * The host for the app's tests: the stand-ins on free ports of 127.0.0.1, the app pointed at them, and what a
 * device gives an installed app (its signing certificate, a device id). Each test starts as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** The certificate the installed app is signed with; the stand-in's seed holds its digest. */
	public static final String CERTIFICATE = "3082025d308201c6a00302010202044f6a1b2c300d06092a864886f70d0101050500";

	/**
	 * Static, so the servers start once per test JVM and every later test reuses them; port 0 asks
	 * the system for a free port, which the app then learns through port() and topicPort().
	 */
	protected static MainServer server;
	protected static ImServer im;
	protected static SftServer sft;

	/**
	 * The device's media store as far as the camera hand-off uses it: for an app targeting below R the system has
	 * a file:// camera output scanned and passes the camera the content:// address the scan gives; the address's
	 * file (its _data column) is where the camera writes.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Maps each address handed out by call to the file path it was made from; a concurrent
		 * map, so scans and queries from different threads see each other's entries.
		 */
		private final Map<Uri, String> scanned = new ConcurrentHashMap<Uri, String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) {
				// The address is derived from the path's hash code, so scanning the same path
				// again gives the same address, and a later path with an equal hash replaces the
				// earlier one.
				Uri uri = Uri.parse("content://media/external/images/media/" + Math.abs(arg.hashCode()));
				scanned.put(uri, arg);
				out.putParcelable(Intent.EXTRA_STREAM, uri);
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// An address that was never scanned gives null rather than an empty cursor; a scanned
			// one gives one row whose _data column holds the path.
			if (!scanned.containsKey(uri)) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { scanned.get(uri) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startHost() throws Exception {
		// Only the first test starts the servers. The order matters because the IM server is given
		// the main server's state.
		if (server == null) {
			server = MainServer.start(0);
			// server.state() is evaluated once here, and members is then called on that object
			// each time the IM server asks, so it sees later changes to that state.
			im = ImServer.start(server.state()::members);
			sft = SftServer.start(0);
		}
		// Set before any screen starts, since the app builds its request addresses from these
		// statics, as base() does.
		APPConstants.SERVER_IP = "127.0.0.1";
		APPConstants.SERVER_PORT = String.valueOf(server.port());
		APPConstants.TOPIC_PORT = String.valueOf(server.topicPort());
		im.point();
		sft.point();
		// Sets LoginUserInfo's static loginInfo to null, so the previous test's object no longer
		// sits in that field.
		resetStatic(LoginUserInfo.class, "loginInfo");
		// The app's process-wide flags start as a new process has them.
		APPConstants.NOTICE_MSG = "";
		APPConstants.NOTICE_START_TIME = "";
		APPConstants.NOTICE_END_TIME = "";
		APPConstants.IS_NOTICE = true;
		APPConstants.IS_GROUP_USER_LOAD = true;
		APPConstants.IS_UPLOAD_ORGS = true;
		APPConstants.IS_UPLOAD_APP = true;
		APPConstants.IS_LINK_LOAD = true;
		APPConstants.LINK_ID = "";
		APPConstants.LINK_NAME = "";
		APPConstants.LINK_TYPE = "";
		Context app = RuntimeEnvironment.getApplication();
		// The database is bound to this test's application at once: a worker thread left from an earlier test
		// could otherwise create the shared helper with that test's context.
		synchronized (DBHelper.class) {
			resetStatic(DBHelper.class, "mInstance");
			// Holding the DBHelper class lock across both the reset and the new getInstance call
			// keeps the two steps together for any code that locks the class.
			DBHelper.getInstance(app);
		}
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The app reading its own package signatures now gets exactly this one certificate.
		info.signatures = new Signature[] { new Signature(CERTIFICATE) };
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// Registered under the real MediaStore authority, so the app's media store calls reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Works only on static fields: set(null, ...) on an instance field throws
	 * NullPointerException, and a renamed field throws NoSuchFieldException.
	 */
	private static void resetStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper and lets the worker threads go on until the condition holds (at most 30 s). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Each round idles the main looper first, so work posted by worker threads runs before the
		// condition is read. After the deadline the condition is still checked once more before
		// the assertion fails, and rounds are about 30 ms apart.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the screen to start another and brings that one up, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// A one-element array carries the intent out of the lambda. Intents for other screens are
		// taken off the queue and discarded while waiting, so a test cannot afterwards look for a
		// screen that was started before the wanted one.
		Intent[] started = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			Intent i = shadowOf(from).peekNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				started[0] = shadowOf(from).getNextStartedActivity();
				return true;
			}
			if (i != null) {
				shadowOf(from).getNextStartedActivity();
			}
			return false;
		});
		return (T) Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/**
	 * From the app's start, with no stored login: the pre-login screen, its login button, the name and password,
	 * then the shell the app routes the user to (PlatformMainActivity or WQMainActivity).
	 */
	protected static Activity logIn(String user, String password, Class<? extends Activity> shell) {
		// Each next call waits for the screen that the previous click started, so the name and
		// password are typed only once LoginActivity is up. shell must be the screen the app
		// routes this user to, or next times out.
		MainActivity main = start(MainActivity.class, null);
		PlatformActivity platform = next(main, PlatformActivity.class);
		click(platform, R.id.platform_dl);
		LoginActivity login = next(platform, LoginActivity.class);
		type(login, R.id.login_user_name, user);
		type(login, R.id.login_user_pwd, password);
		click(login, R.id.login_btn);
		return next(login, shell);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for a dialog whose texts hold the given text. */
	protected static Dialog dialogWith(String text) {
		// Matches a substring of all the dialog's visible texts joined by line breaks, and returns
		// the first showing dialog, in shown order, that contains it.
		Dialog[] found = new Dialog[1];
		waitFor("dialog " + text, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.getWindow() != null && texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the app's message dialog (BNDialog) that holds the text and presses its confirm button. */
	protected static void confirm(String text) {
		// Expects the dialog to contain R.id.dia_sure_btn; a dialog without that button fails with
		// a NullPointerException.
		dialogWith(text).findViewById(R.id.dia_sure_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a system AlertDialog showing that message. */
	protected static AlertDialog alert(String message) {
		// Only the most recent AlertDialog is checked, and its message must equal the text
		// exactly, so an older dialog that is still showing is never found.
		waitFor("alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a system AlertDialog showing that message and presses its positive button. */
	protected static void accept(String message) {
		alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The visible texts of a view tree, one a line. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// An invisible or gone view hides its whole subtree, and empty texts add no line.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** The rows of a query on the app's database, each as its columns' values, read as the app reads it: under the helper's lock. */
	protected static List<String[]> rows(String sql, String... args) {
		List<String[]> l = new ArrayList<String[]>();
		// Locks the same helper object the DAOs lock, so none of them can close the database
		// mid-read; the database is left open afterwards. Each column comes back through
		// getString, so numbers arrive as text and NULL as null.
		synchronized (DBHelper.getInstance(RuntimeEnvironment.getApplication())) {
			SQLiteDatabase db = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
			Cursor c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				String[] r = new String[c.getColumnCount()];
				for (int i = 0; i < r.length; i++) {
					r[i] = c.getString(i);
				}
				l.add(r);
			}
			c.close();
		}
		return l;
	}

	/** The main stand-in's address, as the app builds it (the paths of its requests follow). */
	protected static String base() {
		// SERVER_NAME is appended directly after the port, so the paths passed to post start where
		// it ends.
		return "http://127.0.0.1:" + APPConstants.SERVER_PORT + APPConstants.SERVER_NAME;
	}

	/**
	 * A form POST straight to the main stand-in, as another client of the server would send it: the path (it may
	 * carry a query), then name/value pairs. The reply text; the reply must be 200 OK.
	 */
	protected static String post(String path, String... pairs) {
		try {
			StringBuilder form = new StringBuilder();
			// pairs alternate name and value, and an odd count fails with
			// ArrayIndexOutOfBoundsException. Each one is URL-encoded in UTF-8, so ("a", "1 2",
			// "b", "x&y") sends a=1+2&b=x%26y.
			for (int i = 0; i < pairs.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			// A status of 400 or more is read from the error stream, so the server's reply text
			// appears in the failed assertion's message.
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertEquals(path + ": " + reply, 200, status);
				return reply;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** What an address (a page, a stored file) gives to a plain GET, as a browser or an image loader reads it. */
	protected static byte[] fetch(String url) {
		// A 4xx or 5xx reply makes openStream throw, which surfaces as UncheckedIOException
		// instead of bytes.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text of the page at that address. */
	protected static String page(String url) {
		return new String(fetch(url), StandardCharsets.UTF_8);
	}

	/** The row or cell of a list or grid that shows the text (among the views it has now). */
	protected static View row(ViewGroup list, String text) {
		// Only the children the list has created now are searched, so a row scrolled out of view
		// is not found; the failure message lists every visible text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** From the shell's Mine tab, the row that opens a screen. */
	protected static <T extends Activity> T fromMine(Activity shell, int row, Class<T> type) {
		// Clicks the Mine tab button, then the row, then waits for the screen the row starts.
		click(shell, R.id.setting_btn);
		click(shell, row);
		return next(shell, type);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		// Idling the main looper afterwards runs whatever the click posted before the test goes
		// on.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The items a list shows (its header and footer left out). */
	@SuppressWarnings("unchecked")
	protected static <T> List<T> items(ListView l, Class<T> type) {
		// Entries that are null or not of the given type are skipped, which is how header and
		// footer entries drop out.
		List<T> r = new ArrayList<T>();
		ListAdapter a = l.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (type.isInstance(o)) {
				r.add((T) o);
			}
		}
		return r;
	}

	/** A finger pulling the list down from its top and letting go. */
	protected static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=10, makes a small move to 40, then one move to 3000, and
		// releases there. The event times step 10 ms apart, but all four events are dispatched at
		// once.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 40, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 3000, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 3000, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
