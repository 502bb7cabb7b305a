/*
 * Follows the background IM services through a session. The repeating alarm that login sets fires
 * and starts HeartBeatService, whose heartbeat the server records. A network change restarts
 * IMMessageGetService, which logs in again from a new local port. Logout from the settings screen
 * takes the user offline on both sides and cancels the alarm.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.bratevex.im.message.MessageOperator;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.activity.SettingActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.bnservice.HeartBeatService;
import com.bratevex.xmds.android.bnservice.IMMessageGetService;

public class ImServiceTest extends ChatCase {

	/**
	 * Robolectric's shadow of the application's AlarmManager, used to read and fire scheduled
	 * alarms.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// Both Wi-Fi and mobile are set on each call, so only the chosen type can be connected;
		// type -1 matches neither and leaves both disconnected.
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, t, 0, true,
					t == type ? state : NetworkInfo.State.DISCONNECTED));
		}
		// The connectivity broadcast lets the app's receiver act on the new state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("broadcast", () -> true);
	}

	@Test
	public void theHeartbeatAlarmKeepsTheSessionANetworkChangeRestartsTheServiceAndLogoutGoesOffLine() throws Exception {
		WQMainActivity shell = logInOnline("zhangwei");
		// The alarm the service set fires: the receiver starts the heartbeat service, which sends RHT01.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The heartbeat repeats every 60000 ms, one minute.
		assertEquals(60000, alarm.interval);
		long before = im.lastSeen("1001");
		// A short sleep ensures a heartbeat recorded after this point carries a later timestamp
		// than before.
		Thread.sleep(5);
		alarm.operation.send();
		waitFor("alarm broadcast", () -> true);
		startedService(HeartBeatService.class);
		waitFor("heartbeat", () -> im.lastSeen("1001") > before);

		// The network changes: the service logs in again on a new socket.
		int port = MessageOperator.getInstance().getPort();
		// Going fully offline first and then to Wi-Fi gives the receiver a real change to act on.
		network(-1, false);
		network(ConnectivityManager.TYPE_WIFI, true);
		startedService(IMMessageGetService.class);
		waitFor("new session", () -> MessageOperator.getInstance().isOnLine() && MessageOperator.getInstance().getPort() != port);
		assertTrue(im.isOnline("1001"));

		// Logout from the settings screen.
		click(shell, R.id.setting_btn);
		click(shell, R.id.mine_main_sz);
		SettingActivity settings = next(shell, SettingActivity.class);
		click(settings, R.id.cancellogin);
		Dialog confirm = dialogWith("确认注销？");
		((android.app.AlertDialog) confirm).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("off line", () -> !im.isOnline("1001"));
		assertFalse(MessageOperator.getInstance().isOnLine());
		waitFor("alarm cancelled", () -> alarms().getNextScheduledAlarm() == null);
	}
}
