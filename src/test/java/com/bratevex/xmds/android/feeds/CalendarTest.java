/*
 * Checks the to-do list from the Mine tab. One test checks the only item's row text and that
 * tapping it starts a browser view of that item's app, with a credit in the URL that the app page
 * uses to greet the user. The other checks that a user with no items sees the empty notice instead
 * of the list.
 */
package com.bratevex.xmds.android.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.CalendarListActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;

/** The to-do list and opening the app an item belongs to. */
public class CalendarTest extends FeedsCase {

	/** From the shell: the Mine tab, then its to-do entry. */
	private static CalendarListActivity openToDo(String user) {
		return fromMine(logIn(user, "123456", WQMainActivity.class), R.id.mine_main_daiban, CalendarListActivity.class);
	}

	@Test
	public void toDoListShowsTheItemAndOpensItsAppWithACredit() throws Exception {
		CalendarListActivity todo = openToDo("zhangwei");
		ListView list = (ListView) todo.findViewById(R.id.calendar_list);
		// The seeded user has exactly one to-do item.
		waitFor("the to-do items", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Builds a fresh row view from the adapter so its text can be read without relying on
		// layout.
		View row = list.getAdapter().getView(0, null, list);
		// texts joins the row's text views, each followed by a newline.
		assertEquals("1\n审批\n[发票审批]\n", texts(row));
		assertEquals(View.GONE, todo.findViewById(R.id.calendar_list_null).getVisibility());

		row.findViewById(R.id.calendar_name).performClick();
		// Waits until the click has started an activity before taking the intent.
		waitFor("the app's page", () -> shadowOf(todo).peekNextStartedActivity() != null);
		Intent open = shadowOf(todo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		String url = open.getDataString();
		// The URL carries a wq_credit parameter after the app's path.
		assertTrue(url, url.startsWith(base() + "/app/fpsp?wq_credit="));
		// what the browser then shows: the app knows the user by the credit
		assertTrue(page(url).contains("张伟，欢迎使用发票审批"));
	}

	@Test
	public void anEmptyToDoListShowsItsNotice() {
		CalendarListActivity todo = openToDo("liqiang");
		// The notice shows only once the empty reply has been handled, so the test waits for it.
		waitFor("the empty notice", () -> todo.findViewById(R.id.calendar_list_null).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, todo.findViewById(R.id.calendar_list).getVisibility());
	}
}
