/*
 * Tests GluEmbeddedPush through broadcasts of the push-received intent and through
 * GluGServeCallback.pushEvent, which hands text back as null-terminated UTF-8 bytes. setUp turns
 * pushes on, consumes any pending push and reruns GServeInit, so each test starts with nothing
 * pending.
 */
package com.nordanix.android;

import static com.nordanix.android.Native.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.nordanix.example.EngineHost;
import com.urbanairship.push.IntentReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private EngineHost host;

	@Before
	public void setUp() {
		host = new EngineHost();
		GluEmbeddedPush.ENABLED = true;
		GluEmbeddedPush.consumeEvent();
		GluGServeUtil.GServeInit();
		host.settle();
	}

	/**
	 * Broadcasts a push-received intent to this package with the alert and payload extras, then
	 * settles so the receiver has run.
	 */
	private void arrive(String alert, String extra) {
		host.activity.sendBroadcast(new Intent(IntentReceiver.ACTION_PUSH_RECEIVED)
				.setPackage(host.activity.getPackageName())
				.putExtra(IntentReceiver.EXTRA_ALERT, alert)
				.putExtra(IntentReceiver.EXTRA_PAYLOAD, extra));
		host.settle();
	}

	@Test
	public void anArrivingPushReachesTheGameAndIsReadBack() {
		// Non-ASCII text checks that alert and payload keep their characters through the UTF-8
		// conversion; event 5 reads the alert and event 6 reads the payload.
		arrive("Énergie pleine ✓", "{\"gift\":\"€5\"}");
		assertEquals(1, calls(0, 0).size());
		assertEquals(1, GluEmbeddedPush.isPushPending());
		assertArrayEquals("Énergie pleine ✓\0".getBytes(StandardCharsets.UTF_8), GluGServeCallback.pushEvent(5, 0, null));
		assertArrayEquals("{\"gift\":\"€5\"}\0".getBytes(StandardCharsets.UTF_8), GluGServeCallback.pushEvent(6, 0, null));

		// Once the push is consumed, nothing is pending and event 5 returns null.
		GluEmbeddedPush.consumeEvent();
		assertEquals(0, GluEmbeddedPush.isPushPending());
		assertNull(GluGServeCallback.pushEvent(5, 0, null));
	}

	@Test
	public void aPushIsPendingOnlyWithAlertAndPayload() {
		// A push with no payload leaves nothing pending.
		arrive("alert only", null);
		assertEquals(0, GluEmbeddedPush.isPushPending());
		assertNull(GluGServeCallback.pushEvent(6, 0, null));
	}

	@Test
	public void registrationTakesTheKeyAndSecret() {
		// Events 8 and 9 pass the key and secret as bytes, and event 10 registers with them, after
		// which a user APID exists.
		GluGServeCallback.pushEvent(8, 0, "app-key".getBytes());
		GluGServeCallback.pushEvent(9, 0, "app-secret".getBytes());
		GluGServeCallback.pushEvent(10, 0, null);
		host.settle();
		assertEquals("app-key", IntentReceiver.registeredKey);
		assertEquals("app-secret", IntentReceiver.registeredSecret);
		assertNotNull(GluEmbeddedPush.getUserAPID());
	}

	@Test
	public void theUsersChoiceIsSavedAndReadBack() {
		// Event 3 with 0 writes the ep file in the secure save directory, event 2 reads it back as
		// a single 1 byte, and InitPushNotification then turns ENABLED off; after event 3 with 1,
		// event 2 returns null and ENABLED stays on.
		GluGServeCallback.pushEvent(3, 0, null);
		assertTrue(new File(GluGServeUtil.getSecureSaveDirectory() + "ep").exists());
		assertArrayEquals(new byte[] { 1 }, GluGServeCallback.pushEvent(2, 0, null));

		GluEmbeddedPush.ENABLED = true;
		GluEmbeddedPush.InitPushNotification();
		assertFalse(GluEmbeddedPush.ENABLED);

		GluGServeCallback.pushEvent(3, 1, null);
		assertNull(GluGServeCallback.pushEvent(2, 0, null));
		GluEmbeddedPush.InitPushNotification();
		assertTrue(GluEmbeddedPush.ENABLED);
	}
}
