/*
 * Shared helpers for the group tests, built on AppTestCase's login, wait and request tools. New
 * users and groups are made on the server, so each test works on data no other test touches. The
 * row helpers find list rows by their visible text.
 */
package com.bratevex.xmds.android.groups;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;

/** What the group tests share: users and groups of their own on the stand-in, and the way to "my groups". */
abstract class GroupsTestCase extends AppTestCase {

	/** A new user of that organisation and type (1 staff, 2 taxpayer); its id logs in with 123456. */
	static String newUser(String org, String userType) {
		return server.state().newUser(org, userType);
	}

	/** A group (type 3) that the creator makes on the server, as another device would; its id. */
	static String newGroup(String creator, String org, String name, String labels) {
		String reply = post("/group/saveGroup", "user_id", creator, "org_id", org, "group_type", "3", "group_name", name,
				"intro", name + "简介", "group_state", "1", "labels", labels);
		// Fails the test unless the server answers success; the id is then cut out of the reply
		// with a regex.
		assertTrue(reply, reply.contains("<code>0000</code>"));
		return reply.replaceAll(".*<group_id>([^<]*)</group_id>.*", "$1");
	}

	/** Logs in (the user's organisation is not the platform) and opens "my groups" from the Mine tab. */
	static GroupActivity myGroups(String user) {
		return fromMine(logIn(user, "123456", WQMainActivity.class), R.id.mine_main_group, GroupActivity.class);
	}

	/** Waits for a list row showing the text and returns its position among the adapter's items. */
	static int row(ListView list, String text) {
		// A one-element array lets the lambda hand back the position it finds.
		int[] found = { -1 };
		waitFor("row " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				if (texts(child).contains(text)) {
					// Only drawn children are scanned, so a row scrolled off screen is never
					// found. Adding the first visible position turns the child index into the
					// adapter position.
					found[0] = list.getFirstVisiblePosition() + i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Taps the row showing the text. */
	static void tapRow(ListView list, String text) {
		int pos = row(list, text);
		// performItemClick needs the child view, so the adapter position is turned back into a
		// child index.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
	}

	/**
	 * Returns the row's view so a test can press a button inside it instead of the row itself.
	 */
	static View rowView(ListView list, String text) {
		int pos = row(list, text);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}
}
