/*
 * Exercises GluOpenFeint through GluGServeCallback.socialNetworkEvent for network 2. The tests
 * check the OpenFeint settings, dashboard and account that it drives, and the calls it leaves in
 * NativeLayer.calls. setUp clears GluOpenFeint's private isRunning flag by reflection and reruns
 * GServeInit, so each test starts uninitialized with a known current user and two friends.
 */
package com.nordanix.android;

import static com.nordanix.android.Native.calls;
import static com.nordanix.android.Native.chars;
import static com.nordanix.android.Native.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordanix.example.EngineHost;
import com.nordanix.nativelayer.NativeLayer;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenFeintTest {
	private EngineHost host;

	/**
	 * Sends an event for network 2 with a null byte array and the string as chars; some assertions
	 * check the int it returns.
	 */
	private static int of(int event, int param, String chars) {
		return GluGServeCallback.socialNetworkEvent(2, event, param, null, chars(chars));
	}

	@Before
	public void setUp() throws Exception {
		host = new EngineHost();
		// a fresh game process: OpenFeint not yet initialized
		Field running = GluOpenFeint.class.getDeclaredField("isRunning");
		running.setAccessible(true);
		running.setBoolean(null, false);
		GluGServeUtil.GServeInit();
		host.settle();
		Dashboard.lastOpened = null;
		OpenFeint.account = new CurrentUser("of-7", "Ada", Arrays.asList(
				new User("of-9", "zed"), new User("of-8", "Ann")));
	}

	/**
	 * Event 22 gives the secret, event 7 gives a key, id and name string split on ##, and event 1
	 * logs in; the first test checks that each part landed in OpenFeint.settings.
	 */
	private void initAndLogin() {
		of(22, 0, "s3cret");
		of(7, 0, "key1##id2##Game");
		of(1, 0, null);
		host.settle();
	}

	@Test
	public void initLoginAndFriends() {
		initAndLogin();
		assertEquals("key1", OpenFeint.settings.key);
		assertEquals("id2", OpenFeint.settings.id);
		assertEquals("Game", OpenFeint.settings.name);
		assertEquals("s3cret", OpenFeint.settings.secret);
		// After login, the user id arrives as event 6, the name list as event 8, and 1 as the
		// param of event 4; event 23 returns 1 while logged in.
		assertEquals("of-7", last(2, 6).text());
		assertEquals(Arrays.asList("Ada"), last(2, 8).strings());
		assertEquals(1, last(2, 4).param);
		assertEquals(1, of(23, 0, null));

		// Event 6 from the game reports the friend count as the param of event 9 and id/name pairs
		// in the order the expected list gives, which is not the order the account holds them.
		of(6, 0, null);
		assertEquals(2, last(2, 9).param);
		assertEquals(Arrays.asList("of-8", "Ann", "of-9", "zed"), last(2, 9).strings());
		// Looking up a friend by id returns the name as null-terminated UTF-8, and an unknown id
		// gives a null buffer.
		of(20, 0, "of-9");
		assertArrayEquals("zed\0".getBytes(StandardCharsets.UTF_8), last(2, 10).buf);
		of(20, 0, "nobody");
		assertNull(last(2, 10).buf);

		// already logged in: the user is reported again at once
		NativeLayer.calls.clear();
		of(1, 0, null);
		assertEquals("of-7", last(2, 6).text());
		assertEquals(1, last(2, 4).param);

		// Event 2 sends a single event 12 call, and event 23 returns 0 afterwards.
		of(2, 0, null);
		assertEquals(1, calls(2, 12).size());
		assertEquals(0, of(23, 0, null));
	}

	@Test
	public void scoresCountOnlyNewBestsAndAchievementsUnlockOnce() {
		initAndLogin();
		// Each score goes out as event 13, with 1 only when it beats that board's best so far;
		// achievements go out as event 14, with 1 only the first time 100 is given for that id.
		of(27, 500, "board");
		of(27, 400, "board");
		of(27, 300, "other-board");
		assertEquals(Arrays.asList(1, 0, 1), params(13));

		of(28, 50, "ach");
		of(28, 100, "ach");
		of(28, 100, "ach");
		assertEquals(Arrays.asList(0, 1, 0), params(14));
	}

	@Test
	public void dashboardsOpenTheirPage() {
		initAndLogin();
		of(25, 0, null);
		assertEquals("achievements", Dashboard.lastOpened);
		of(26, 0, null);
		assertEquals("leaderboards", Dashboard.lastOpened);
		of(29, 0, null);
		assertEquals("dashboard", Dashboard.lastOpened);
	}

	@Test
	public void anAbandonedLoginFails() {
		// With no account the login fails: event 4 carries 2, and no user id is sent.
		OpenFeint.account = null;
		initAndLogin();
		assertEquals(2, last(2, 4).param);
		assertTrue(calls(2, 6).isEmpty());
	}

	@Test
	public void eventsBeforeInitializationDoNothing() {
		// Before events 22, 7 and 1 have run, none of these events returns anything but 0 or
		// reaches the native layer or a dashboard.
		for (int event : new int[] { 1, 2, 6, 23, 25, 26, 27, 28, 29 }) {
			assertEquals(0, of(event, 100, "board"));
		}
		host.settle();
		assertTrue(NativeLayer.calls.isEmpty());
		assertNull(Dashboard.lastOpened);
	}

	private static List<Integer> params(int event) {
		List<Integer> ret = new ArrayList<Integer>();
		for (NativeLayer.Call call : calls(2, event)) {
			ret.add(call.param);
		}
		return ret;
	}
}
