/*
 * Builds the multi-step moves that the circle tests repeat: logging in and reaching My circles,
 * waiting for a screen's server load, tapping rows and popup items, and confirming dialogs. It
 * also sends direct requests through post to set up circles on the server and read them back. The
 * loaded and ownedBy pair decides that a load is over by watching progress dialogs instead of
 * adapter contents. Every helper that clicks ends by idling the main looper, so the work the click
 * posted has run before the caller looks at the screen.
 */
package com.bratevex.xmds.android.circles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.QuanziAddActivity;
import com.bratevex.xmds.android.activity.QuanziListActivity;
import com.bratevex.xmds.android.activity.QuanziManageActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;

/** Shared steps of this package's tests: screens reached through the app, and plain requests to the stand-in. */
public abstract class AreaTestCase extends AppTestCase {

	/** Logs the user in and opens My circles from the Mine tab. */
	static QuanziListActivity myCircles(String user) {
		// The shell activity is used only as the way into the Mine tab; every test user shares the
		// same fixed password.
		Activity shell = logIn(user, "123456", WQMainActivity.class);
		QuanziListActivity list = fromMine(shell, R.id.mine_main_quanzi, QuanziListActivity.class);
		// Without this wait, callers could read the list while it still holds only local rows,
		// before the server reply has been merged in.
		waitFor("circles loaded", () -> loaded(list));
		return list;
	}

	/** Taps the icon of a listed circle, which opens its management screen. */
	static QuanziManageActivity openCircle(QuanziListActivity list, String name) {
		ListView lv = list.findViewById(R.id.quanzi_list);
		waitFor(name + " listed", () -> texts(lv).contains(name));
		// The click goes to the icon view inside the row rather than through an item click on the
		// list; the icon is what opens the management screen.
		row(lv, name).findViewById(R.id.quanzil_pic).performClick();
		QuanziManageActivity manage = next(list, QuanziManageActivity.class);
		// The title containing the circle's name shows that the detail load has finished, so
		// callers can read the other fields.
		waitFor("circle detail", () -> texts(manage.findViewById(R.id.quanzim_title)).contains(name));
		return manage;
	}

	/** The screen's wait dialog has come and gone: its server load is over. */
	static boolean loaded(Activity a) {
		// True only if at least one progress dialog of this activity has been shown and none of
		// them is still showing. A screen whose dialog has not appeared yet gives false, so a wait
		// cannot pass before the load even starts. For example, one dialog shown and then
		// dismissed gives true; one dialog still up gives false.
		boolean shown = false;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.ProgressDialog && ownedBy(d, a)) {
				shown = true;
				if (d.isShowing()) {
					return false;
				}
			}
		}
		return shown;
	}

	/**
	 * Follows getBaseContext through the ContextWrapper chain until it reaches the activity or a
	 * context that is not a wrapper. A direct comparison would miss a dialog whose context is a
	 * themed wrapper around the activity.
	 */
	static boolean ownedBy(android.app.Dialog d, Activity a) {
		android.content.Context c = d.getContext();
		while (c instanceof android.content.ContextWrapper && c != a) {
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		return c == a;
	}

	/**
	 * Fills the name and a fixed intro, adds no label, and saves; each caller checks the outcome
	 * itself.
	 */
	static void fillCircle(QuanziAddActivity add, String name) {
		type(add, R.id.quanzi_add_name, name);
		type(add, R.id.quanzi_add_intro, "简介");
		click(add, R.id.save_quanzi);
	}

	/**
	 * Assumes the latest popup window is the one this button just opened; item must be a view
	 * inside that popup.
	 */
	static void clickInPopup(Activity a, int button, int item) {
		click(a, button);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickRow(ListView lv, String text) {
		View r = row(lv, text);
		int pos = lv.getPositionForView(r);
		// Calling performItemClick with the row's own position and id runs the list's
		// OnItemClickListener, as a real tap on the row would.
		lv.performItemClick(r, pos, lv.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		// Only the most recent alert dialog is confirmed; if none has been shown the cast value is
		// null and the call throws.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertNoDialogWith(String text) {
		// Idling first lets dialogs that are still queued reach the screen before they are
		// checked; dialogs that are already dismissed are skipped.
		shadowOf(Looper.getMainLooper()).idle();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null) {
				assertFalse(texts(d.getWindow().getDecorView()).contains(text));
			}
		}
	}

	/**
	 * Reads the device's local table, not the server: type "4" is the circle group type and
	 * current_user_id limits the rows to that user.
	 */
	static LinkedList<Group> localCircles(Activity a, String user) {
		java.util.Map<String, String> p = new java.util.HashMap<String, String>();
		p.put("type", "4");
		p.put("current_user_id", user);
		return new GroupDAO(a).qryListByParms(p);
	}

	/** A circle made the way the server's own users make one (another device); its id. */
	static String createCircle(String owner, String org, String name, String labels) {
		// Creates the circle by a direct request with group_type 4, so the app has no local row
		// for it until it loads from the server.
		String reply = post("/group/saveGroup", "user_id", owner, "org_id", org, "group_type", "4", "group_name", name,
				"intro", "简介", "group_state", "2", "labels", labels);
		Matcher m = Pattern.compile("<group_id>(\\d+)</group_id>").matcher(reply);
		// Passing the reply as the message makes a failed save show what the server answered.
		assertTrue(reply, m.find());
		return m.group(1);
	}

	static String detail(String user, String id) {
		// Returns the raw reply text; callers only check it with contains.
		return post("/group/getGroupById", "user_id", user, "id", id);
	}
}
