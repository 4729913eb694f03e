/*
 * Checks the JSON conversion to and from MixedHash, the typing rules of MixedHash, and the system
 * notification that sendNotification posts. The parse tests run each value check again after a
 * round trip through parseMixedHashAsJSON, so both directions must keep names, numbers, nested
 * objects and lists of objects.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.nordanix.example.EngineHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GServeUtilTest {
	/**
	 * The text mixes escaped quotes, a newline and a tab between entries, a negative number, a
	 * nested object and a list of objects.
	 */
	private static final String JSON = "{ \"name\": \"Ann \\\"Q\\\" Lee\",\n\t\"level\": -42,"
			+ " \"stats\": { \"hp\": 7, \"class\": \"mage\" },"
			+ " \"items\": [ { \"id\": 1 }, { \"id\": 2, \"tag\": \"x\" } ] }";

	private static void checkParsed(MixedHash hash) {
		// The string keeps its escapes as written: the value read is Ann \"Q\" Lee, backslashes
		// included.
		assertEquals("Ann \\\"Q\\\" Lee", hash.getString("name"));
		assertEquals(-42, hash.getInt("level"));
		assertEquals(7, hash.getMixedHash("stats").getInt("hp"));
		assertEquals("mage", hash.getMixedHash("stats").getString("class"));
		Vector<MixedHash> items = hash.getMixedHashVector("items");
		assertEquals(2, items.size());
		assertEquals(2, items.get(1).getInt("id"));
		assertEquals("x", items.get(1).getString("tag"));
	}

	@Test
	public void jsonBecomesAMixedHashAndBack() throws Exception {
		MixedHash hash = GluGServeUtil.parseJSONAsMixedHash(JSON);
		checkParsed(hash);
		checkParsed(GluGServeUtil.parseJSONAsMixedHash(GluGServeUtil.parseMixedHashAsJSON(hash)));
	}

	@Test
	public void anObjectInANestedObjectStaysInIt() throws Exception {
		// An object two levels down must stay under "guild"; after parsing and after the round
		// trip the top level still holds only "guild" and "id".
		MixedHash hash = GluGServeUtil.parseJSONAsMixedHash("{\"guild\":{\"hall\":{\"x\":1},\"rank\":2},\"id\":5}");
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(Arrays.asList("guild", "id"), hash.getKeysAsStringVector().stream().sorted().toList());
			assertEquals(1, hash.getMixedHash("guild").getMixedHash("hall").getInt("x"));
			assertEquals(2, hash.getMixedHash("guild").getInt("rank"));
			assertEquals(5, hash.getInt("id"));
			hash = GluGServeUtil.parseJSONAsMixedHash(GluGServeUtil.parseMixedHashAsJSON(hash));
		}
	}

	@Test
	public void aBareValueThatIsNoIntegerThrows() {
		// A bare true and a bare 1.5 are both rejected by the parse.
		for (String json : new String[] { "{ \"a\": true }", "{ \"a\": 1.5 }" }) {
			try {
				GluGServeUtil.parseJSONAsMixedHash(json);
				fail(json);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void mixedHashKeepsOneTypePerKey() {
		MixedHash hash = new MixedHash();
		// Putting a string over the int under "n" leaves only the string type, BOGUS_INT and a
		// null string do not count as values, yet every key put is still listed.
		hash.putInt("n", 5);
		hash.putString("n", "five");
		hash.putInt("bogus", MixedHash.BOGUS_INT);
		hash.putString("empty", null);
		hash.putMixedHash("child", new MixedHash());
		hash.putMixedHashVector("list", new Vector<MixedHash>());
		assertTrue(hash.isString("n"));
		assertFalse(hash.isInteger("n"));
		assertFalse(hash.isInteger("bogus"));
		assertFalse(hash.isString("empty"));
		assertTrue(hash.isMixedHash("child"));
		assertFalse(hash.isVector("child"));
		assertTrue(hash.isVector("list"));
		assertFalse(hash.isString("missing"));
		assertEquals(new HashSet<String>(Arrays.asList("n", "bogus", "empty", "child", "list")),
				new HashSet<String>(hash.getKeysAsStringVector()));
	}

	@Test
	public void notificationsCarryTheAppsNameAndIconAndCancelThemselves() {
		EngineHost host = new EngineHost();
		// The title is expected to be "GServe" and the second argument becomes the ticker text; 7
		// is the id the notification is looked up by.
		GluGServeUtil.sendNotification("Your castle is built", "Castle", 7);
		NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals("GServe", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your castle is built", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Castle", notification.tickerText.toString());
		// The icon must be the app's drawable named app_icon, and it must exist.
		int icon = host.activity.getResources().getIdentifier("app_icon", "drawable", host.activity.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}
}
