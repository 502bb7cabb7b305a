/*
 * Holds helpers for the start and account tests, on top of AppTestCase. tab starts the activity
 * behind a tab, logInAgain ends a flow by logging in on the login screen it reached, and
 * serverDown makes later requests fail to connect.
 */
package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import java.net.ServerSocket;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.LoginActivity;
import com.bratevex.xmds.android.common.APPConstants;

/** What the start and account tests share. */
public abstract class StartCase extends AppTestCase {

	/** The activity that a tab of a TabActivity holds, started as the tab host starts it (the host's part). */
	static <T extends Activity> T tab(TabActivity host, String tag, Class<T> type) {
		// Starts the intent the host registered under the tag, so the tab's activity gets the
		// host's extras. The assert fails early when the tag holds another class.
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		Intent content = shadowOf(spec).getContentAsIntent();
		assertEquals(type.getName(), content.getComponent().getClassName());
		return start(type, content);
	}

	/** Logs in from the login screen that `from` went back to. */
	static void logInAgain(Activity from, String user, String password, Class<? extends Activity> shell) {
		LoginActivity login = next(from, LoginActivity.class);
		type(login, R.id.login_user_name, user);
		type(login, R.id.login_user_pwd, password);
		click(login, R.id.login_btn);
		next(login, shell);
	}

	/** Points the app at a port where nothing listens. */
	static void serverDown() throws Exception {
		// Port 0 binds any free port. Closing the socket at the end of the try leaves that port
		// with no listener, so requests to it are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			APPConstants.SERVER_PORT = String.valueOf(closed.getLocalPort());
		}
	}
}
