package com.bratevex.xmds.android.account;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.common.APPConstants;

/** What the account tests share. */
public abstract class AccountCase extends AppTestCase {

	static Fragment shown(FragmentActivity a, int content) {
		return a.getSupportFragmentManager().findFragmentById(content);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for an AlertDialog with that message and presses its positive button. */
	static void confirm(String message) {
		waitFor("confirm " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(((ShadowAlertDialog) Shadow.extract(ShadowAlertDialog.getLatestAlertDialog())).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Asks the main stand-in directly, as another device of the user would (form fields name=value&...). */
	static void post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + APPConstants.SERVER_NAME + path)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(path, c.getResponseCode() == 200);
		c.getInputStream().readAllBytes();
	}
}
