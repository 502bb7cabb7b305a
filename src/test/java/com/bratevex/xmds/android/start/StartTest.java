package com.bratevex.xmds.android.start;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bratevex.xmds.android.AppTestCase;
import com.bratevex.xmds.android.MainActivity;
import com.bratevex.xmds.android.activity.PlatformActivity;

public class StartTest extends AppTestCase {

	@Test
	public void startWithoutStoredLoginReachesThePreLoginScreen() {
		MainActivity main = start(MainActivity.class, null);
		PlatformActivity platform = next(main, PlatformActivity.class);
		assertTrue(platform.findViewById(android.R.id.content) != null);
	}
}
