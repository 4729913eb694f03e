/*
 * Checks that GServeInit replaces the Facebook connector, creates the OpenFeint one and reads the
 * push setting back from what was saved.
 */
package com.nordanix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.nordanix.example.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GServeInitTest {
	@Test
	public void initCreatesTheConnectorsAndLoadsThePushSetting() {
		EngineHost host = new EngineHost();
		// The old instance is kept to show init builds a new one rather than keeping it.
		GluFBConnect oldFacebook = GluFBConnect.instance;
		// False is saved and true set only in memory, so ENABLED reading false after init shows
		// the saved value was loaded.
		GluEmbeddedPush.ENABLED = false;
		GluEmbeddedPush.savePushSettings();
		GluEmbeddedPush.ENABLED = true;

		GluGServeUtil.GServeInit();
		host.settle();

		assertNotNull(GluFBConnect.instance);
		assertNotSame(oldFacebook, GluFBConnect.instance);
		assertNotNull(GluOpenFeint.instance);
		assertFalse(GluEmbeddedPush.ENABLED);
	}
}
