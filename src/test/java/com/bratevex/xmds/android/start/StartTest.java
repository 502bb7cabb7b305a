package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;
import com.bratevex.xmds.android.activity.WQMainActivity;
import com.bratevex.xmds.android.vo.LoginUserInfo;

public class StartTest extends AppTestCase {

	@Test
	public void startWithoutStoredLoginReachesThePreLoginScreen() {
		MainActivity main = start(MainActivity.class, null);
		PlatformActivity platform = next(main, PlatformActivity.class);
		assertTrue(platform.findViewById(android.R.id.content) != null);
	}

	@Test
	public void loginReachesTheShellOfTheUsersOrganisation() {
		Activity shell = logIn("zhangwei", "123456", WQMainActivity.class);
		assertEquals("2", LoginUserInfo.getIntance().getOrg_id());
		assertTrue(shell instanceof WQMainActivity);
	}
}
