/*
 * Drives the offline notification code through GluGServeCallback.notificationEvent under
 * Robolectric. Each test checks the int that an event returns, and then checks the service
 * instance, its queue file, its saved setting, and what reached the native layer or the system
 * notification tray. OfflineNotificationManager keeps its state in static fields, so setUp resets
 * them and tearDown unloads the service, which stands for a fresh process in each test. Helpers
 * follow each service start or broadcast with host.settle() before anything is asserted.
 */
package com.nordanix.android;

import static com.nordanix.android.Native.calls;
import static com.nordanix.android.Native.chars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordanix.example.EngineHost;
import com.nordanix.nativelayer.NativeLayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private EngineHost host;

	@Before
	public void setUp() {
		host = new EngineHost();
		// a fresh game process: no service has run and the setting is not known yet
		OfflineNotificationManager.m_saveDirectory = null;
		OfflineNotificationManager.m_onmEnabled = -1;
		// Clearing gamePaused keeps a pause set by one test from reaching the next, since where a
		// due notification goes depends on it.
		NativeLayer.gamePaused = 0;
	}

	@After
	public void tearDown() {
		// Unloading here keeps the static instance left by one test out of the next.
		OfflineNotificationManager.unloadONMService();
	}

	/**
	 * Passes the message and user data as char arrays, with null staying null; most assertions
	 * check the returned int.
	 */
	private static int event(int id, long fireDate, long expirationDate, String message, String userData) {
		return GluGServeCallback.notificationEvent(id, fireDate, expirationDate, chars(message), chars(userData));
	}

	/**
	 * Event 10 must bring up OfflineNotificationManager.instance once the host settles, and the
	 * assertion stops the test early if it does not.
	 */
	private void startService() {
		event(10, 0, 0, null, null);
		host.settle();
		assertNotNull(OfflineNotificationManager.instance);
	}

	private void broadcast(String action) {
		host.activity.sendBroadcast(new Intent(action).setPackage(host.activity.getPackageName()));
		host.settle();
	}

	/**
	 * Robolectric's shadow of NotificationManager keeps every notification posted, so the tray can
	 * be read back.
	 */
	private List<Notification> systemNotifications() {
		NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/**
	 * Reads the int that GluGServeUtil.readInt takes from the start of the setting file; the tests
	 * expect 1 after event 10 and 0 after event 11.
	 */
	private static int savedSetting() throws Exception {
		try (FileInputStream in = new FileInputStream(OfflineNotificationManager.getONMEnabledFilename())) {
			return GluGServeUtil.readInt(in);
		}
	}

	@Test
	public void aDueNotificationReachesTheRunningGame() {
		startService();
		// With event 13 given 1, a due notification is expected to reach the native layer as a
		// call of type 1, event 0, and not the tray.
		event(13, 1, 0, null, null);
		long now = System.currentTimeMillis();
		// Both events are queued and return 1: one fell due a second ago, and the other also
		// expired 10 ms ago.
		assertEquals(1, event(1, now - 1000, 0, "Crops are ready", "crops"));
		assertEquals(1, event(1, now - 1000, now - 10, "Too late", null));
		// One call reaches the game after the screen-on broadcast, so the expired entry is dropped
		// and not delivered.
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(1, calls(1, 0).size());
		// Event 6 returns 1 before event 8 and 0 after it, and the second screen-on then delivers
		// nothing new and posts nothing to the tray.
		assertEquals(1, event(6, 0, 0, null, null));
		event(8, 0, 0, null, null);
		assertEquals(0, event(6, 0, 0, null, null));
		// the expired one went without a word
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(1, calls(1, 0).size());
		assertTrue(systemNotifications().isEmpty());
	}

	@Test
	public void aDueNotificationBecomesASystemNotificationWhenTheGameIsNotRunning() {
		startService();
		event(13, 0, 0, null, null);
		// A fire date of -1000 is already past, so the screen-on broadcast finds the entry due
		// and, with event 13 given 0, posts it to the tray.
		event(5, -1000, 0, "Come back", null);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(1, systemNotifications().size());
		assertEquals("Come back", systemNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		event(13, 1, 0, null, null);
		// Even with event 13 given 1, a paused game gets the notification in the tray, and the
		// native layer gets no call.
		NativeLayer.gamePaused = 1;
		event(5, -1000, 0, "Paused", null);
		broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(2, systemNotifications().size());
		assertTrue(calls(1, 0).isEmpty());
	}

	@Test
	public void theQueueKeepsOneCopyOfEachAndIsKeptInItsFile() {
		startService();
		long later = System.currentTimeMillis() + 3600000;
		// The same id, time, message and user data given twice returns 0 the second time; after
		// event 2 with the same time and message, the event-1 entry is accepted again.
		assertEquals(1, event(1, later, 0, "Tomorrow", "t"));
		assertEquals(0, event(1, later, 0, "Tomorrow", "t"));
		assertEquals(1, event(5, 7200000, 0, "In two hours", null));
		assertEquals(1, event(2, later, 0, "Tomorrow", null));
		assertEquals(0, event(2, later, 0, "Tomorrow", null));
		assertEquals(1, event(1, later, 0, "Tomorrow", "t"));
		// The queue is written to the onm file in the app's private etc directory as entries are
		// added, and this is what lets it outlast the shutdown below.
		assertTrue(new File(host.activity.getDir("etc", Context.MODE_PRIVATE), "onm").length() > 0);

		// After ACTION_SHUTDOWN and a restart the duplicate is still refused, so the queue came
		// back from its file; event 3 then returns 1 once and 0 after, and the entry can be added
		// again.
		broadcast(Intent.ACTION_SHUTDOWN);
		assertNull(OfflineNotificationManager.instance);
		startService();
		assertEquals(0, event(1, later, 0, "Tomorrow", "t"));
		assertEquals(1, event(3, 0, 0, null, null));
		assertEquals(0, event(3, 0, 0, null, null));
		assertEquals(1, event(1, later, 0, "Tomorrow", "t"));
	}

	@Test
	public void instantNotificationsAndStatus() {
		startService();
		// Event 4 posts straight to the tray with the title GServe and the auto-cancel flag;
		// without a message it returns 0, as event 1 does with neither time nor message.
		assertEquals(1, event(4, 0, 0, "Right now", null));
		Notification notification = systemNotifications().get(0);
		assertEquals("GServe", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Right now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(0, event(4, 0, 0, null, null));
		assertEquals(0, event(1, 0, 0, null, null));
		assertEquals(1, event(12, 0, 0, null, null));
	}

	@Test
	public void withoutTheServiceOnlyEnablingAndDisablingWork() {
		// Each of these ids returns 0 while no service instance exists, even when a message is
		// given.
		for (int id : new int[] { 1, 3, 4, 5, 6, 12, 13 }) {
			assertEquals(0, event(id, 0, 0, "msg", null));
		}
		event(10, 0, 0, null, null);
		// Robolectric keeps each started-service intent, so the start request made by event 10 can
		// be read back without settling.
		Intent asked = shadowOf(host.activity.getApplication()).getNextStartedService();
		assertEquals(OfflineNotificationManager.class.getName(), asked.getComponent().getClassName());
	}

	@Test
	public void disablingSavesTheSettingAndStopsTheService() throws Exception {
		startService();
		event(10, 0, 0, null, null);
		assertEquals(1, savedSetting());
		event(11, 0, 0, null, null);
		// Event 11 stops the service and writes 0 over the saved 1.
		assertNull(OfflineNotificationManager.instance);
		assertEquals(0, savedSetting());
	}

	@Test
	public void theFirstEnableIsSavedBeforeAnyServiceRuns() throws Exception {
		// Event 10 writes the setting even when no service has ever run, and event 11 overwrites
		// it.
		event(10, 0, 0, null, null);
		assertEquals(1, savedSetting());
		event(11, 0, 0, null, null);
		assertEquals(0, savedSetting());
	}

	@Test
	public void aServiceStartedFromTheSavedSettingReportsItselfEnabled() {
		startService();
		event(10, 0, 0, null, null);
		broadcast(Intent.ACTION_SHUTDOWN);
		// a new game process
		OfflineNotificationManager.m_saveDirectory = null;
		OfflineNotificationManager.m_onmEnabled = -1;
		// GServeInit then finds the saved 1 and starts the service, which event 12 reports as
		// enabled.
		GluGServeUtil.GServeInit();
		host.settle();
		assertNotNull(OfflineNotificationManager.instance);
		assertEquals(1, event(12, 0, 0, null, null));
	}

	@Test
	public void bootAndGameStartAskForTheServiceOnlyWhenEnabled() {
		startService();
		event(10, 0, 0, null, null);
		broadcast(Intent.ACTION_SHUTDOWN);
		assertNull(OfflineNotificationManager.instance);

		// a new process at boot, then again at game start
		OfflineNotificationManager.m_saveDirectory = null;
		// The boot broadcast starts the service from the saved setting, and so does GServeInit
		// after a reset.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNotNull(OfflineNotificationManager.instance);
		OfflineNotificationManager.unloadONMService();
		OfflineNotificationManager.m_saveDirectory = null;
		OfflineNotificationManager.m_onmEnabled = -1;
		GluGServeUtil.GServeInit();
		host.settle();
		assertNotNull(OfflineNotificationManager.instance);

		// After event 11 saves 0, the boot broadcast no longer brings the service up.
		event(11, 0, 0, null, null);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(OfflineNotificationManager.instance);
	}

	@Test
	public void toggleAndGameQuitFollowTheSavedSetting() throws Exception {
		startService();
		event(10, 0, 0, null, null);
		broadcast(Intent.ACTION_SHUTDOWN);
		// The toggle broadcast restarts the service from the saved 1.
		broadcast(OfflineNotificationManager.INTENT_ACTION_ONM_TOGGLED);
		assertNotNull(OfflineNotificationManager.instance);

		event(11, 0, 0, null, null);
		// With 0 saved, the game-quit broadcast stops the service; with 1 saved, it leaves the
		// service running and the setting unchanged.
		broadcast(OfflineNotificationManager.INTENT_ACTION_GAME_QUIT);
		assertNull(OfflineNotificationManager.instance);

		startService();
		broadcast(OfflineNotificationManager.INTENT_ACTION_GAME_QUIT);
		assertNotNull(OfflineNotificationManager.instance);
		assertEquals(1, savedSetting());
	}
}
