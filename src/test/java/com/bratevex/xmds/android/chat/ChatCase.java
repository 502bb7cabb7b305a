/*
 * Base for the chat tests. logInOnline logs in, runs the IM service whose start the login
 * recorded, and waits until MessageOperator reports online. Helpers go from the mine tab to a
 * group or circle list, click a row and build the recorded GroupTalkActivity start. The built
 * controller is kept in chats so newIntent can later deliver intents to that chat. Rows are read
 * either from the adapter or by laying the list out. After each test the controllers, the IM
 * session and the static handlers and flags are reset, so no test inherits another's state.
 */
package com.bratevex.xmds.android.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.bratevex.im.message.MessageOperator;
import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.GroupActivity;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.activity.QuanziListActivity;
import com.bratevex.xmds.android.activity.PlatformMainActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;

/** Chat tests: a user logged in from the app's start, the IM service up as the system would bring it. */
abstract class ChatCase extends AppTestCase {

	/** Logs in and brings up the IM service that the login started; returns the shell. */
	protected static WQMainActivity logInOnline(String user) {
		WQMainActivity shell = (WQMainActivity) logIn(user, "123456", WQMainActivity.class);
		startedService(IMMessageGetService.class);
		waitFor("IM login", () -> MessageOperator.getInstance().isOnLine());
		return shell;
	}

	/** Waits for the app to start the service and creates and starts it, as the system would. */
	protected static <T extends android.app.Service> T startedService(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array carries the result out of the lambda, which can only capture
		// effectively final locals. nextChat, clickRow, drawnRow and chatRow use the same pattern.
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			Intent i;
			// Each poll drains the recorded starts. Starts of other services are consumed and
			// dropped.
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// Robolectric does not run started services, so the service is built with its recorded
		// intent, then create and startCommand (flags 0, start id 1) are called, and the instance
		// is returned.
		return Robolectric.buildService(type, found[0]).create().startCommand(0, 1).get();
	}

	/** From the shell's "mine" tab, the group list, then the group's row: its chat. */
	protected static GroupTalkActivity openGroupChat(WQMainActivity shell, String groupId) {
		GroupActivity groups = fromMine(shell, R.id.mine_main_group, GroupActivity.class);
		clickRow(groups, R.id.group_list, groupId);
		return nextChat(groups);
	}

	/** From the shell's "mine" tab, the circle list, then the circle's row: its chat. */
	protected static GroupTalkActivity openCircleChat(WQMainActivity shell, String circleId) {
		QuanziListActivity circles = fromMine(shell, R.id.mine_main_quanzi, QuanziListActivity.class);
		clickRow(circles, R.id.quanzi_list, circleId);
		return nextChat(circles);
	}

	/**
	 * Maps each chat activity to its controller. Only nextChat fills the map, so newIntent works
	 * only for a chat obtained that way. leaveIm clears it.
	 */
	private static final Map<Activity, ActivityController<GroupTalkActivity>> chats = new HashMap<Activity, ActivityController<GroupTalkActivity>>();

	/** The chat screen that the screen started, brought up as the system would. */
	protected static GroupTalkActivity nextChat(Activity from) {
		Intent[] started = new Intent[1];
		waitFor("chat", () -> {
			// Non-chat activity starts are consumed while polling and are lost.
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(GroupTalkActivity.class.getName())) {
				started[0] = i;
				return true;
			}
			return false;
		});
		// setup takes the activity through create, start and resume, as the system would. The
		// controller is kept for later newIntent calls.
		ActivityController<GroupTalkActivity> c = Robolectric.buildActivity(GroupTalkActivity.class, started[0]).setup();
		chats.put(c.get(), c);
		return c.get();
	}

	/** Delivers the intent to the chat on top (a single-top start). */
	protected static void newIntent(GroupTalkActivity chat, Intent intent) {
		chats.get(chat).newIntent(intent);
		// Idling the main looper runs the queued work, so the chat has handled the intent before
		// the call returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickRow(Activity a, int listId, String groupId) {
		ListView lv = (ListView) a.findViewById(listId);
		int[] pos = { -1 };
		waitFor("row " + groupId, () -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				// The adapter's items must be Group objects. The loop also waits until the adapter
				// is set.
				if (groupId.equals(((Group) lv.getAdapter().getItem(i)).getId())) {
					pos[0] = i;
					return true;
				}
			}
			return false;
		});
		// Clicks with a null view, using the found position as both position and id, then idles
		// the looper so the click's effects have run.
		lv.performItemClick(null, pos[0], pos[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chat's rows as its adapter draws them. */
	protected static List<View> chatRows(GroupTalkActivity chat) {
		ListView lv = (ListView) chat.findViewById(R.id.send_message_list);
		List<View> l = new ArrayList<View>();
		// getView with a null convertView builds a fresh row for every item. Items that are not
		// IMMessageVo are skipped.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof IMMessageVo) {
				l.add(lv.getAdapter().getView(i, null, lv));
			}
		}
		return l;
	}

	/** Waits for the chat's row holding the text, as the list draws it on the screen. */
	protected static View drawnRow(GroupTalkActivity chat, String text) {
		View[] found = new View[1];
		waitFor("drawn row " + text, () -> (found[0] = drawNow(chat, text)) != null);
		return found[0];
	}

	/** Lays the chat's list out now (the main looper's queue left as it is); the row holding the text, or null. */
	protected static View drawNow(GroupTalkActivity chat, String text) {
		ListView lv = (ListView) chat.findViewById(R.id.send_message_list);
		// Measuring at exactly 1080 by 1800 and laying out creates children only for rows that fit
		// on that screen. Unlike chatRows, this finds only rows actually drawn.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1800);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(text)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits for a chat row whose texts hold the text, and returns it. */
	protected static View chatRow(GroupTalkActivity chat, String text) {
		View[] found = new View[1];
		waitFor("chat row " + text, () -> {
			for (View v : chatRows(chat)) {
				if (texts(v).contains(text)) {
					found[0] = v;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** A touch on the view held for the given time (a long press from 501 ms). */
	protected static void tap(View v, long holdMillis) throws InterruptedException {
		// The down and up events use time 0 and point (0, 0). The real sleep between them is what
		// makes the hold long, and the final idle then runs any callbacks the view posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(holdMillis);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text, picks the first emoticon from the emoticon panel and sends. */
	protected static void sendWithEmoticon(GroupTalkActivity chat, String text) {
		type(chat, R.id.group_talk_content, text);
		click(chat, R.id.other_func_btn);
		click(chat, R.id.message_bq_btn);
		// The emoticon panel is the latest popup. Its content view must be a ViewPager whose first
		// child is the first page's GridView, and clicking position 0 picks the first emoticon.
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView firstPage = (GridView) ((ViewPager) panel.getContentView()).getChildAt(0);
		firstPage.performItemClick(null, 0, 0);
		click(chat, R.id.group_talk_send_btn);
	}

	/** A new process starts with the app's statics unset, and the IM session ends with the test. */
	@After
	public void leaveIm() {
		// Statics persist between tests in the same JVM. Clearing them after each test makes the
		// next one start as a new process would.
		chats.clear();
		MessageOperator.getInstance().logout();
		IMMessageGetService.isLogin = false;
		GroupTalkActivity.RefrushHandler = null;
		WQMainActivity.RefrushHandler = null;
		PlatformMainActivity.RefrushHandler = null;
	}
}
