/*
 * Checks the Facebook side of the plug-in: each test drives it with social network events of type
 * 1 and reads the answers that reached the native layer through the Native helpers. setUp builds a
 * fresh host, runs GServeInit and loads the graph answers for "/me" and "me/friends", so most
 * tests first set the app id with event 7 and log in. Dialog tests read the action and parameters
 * of the last dialog opened, and picture tests route downloads through a local HTTP proxy whose
 * handler decides what bytes come back.
 */
package com.nordanix.android;

import static com.nordanix.android.Native.calls;
import static com.nordanix.android.Native.chars;
import static com.nordanix.android.Native.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.nordanix.example.EngineHost;
import com.nordanix.nativelayer.NativeLayer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private EngineHost host;
	private HttpServer pictures;

	/**
	 * Sends a social network event with the text turned into chars, and returns the plug-in's int
	 * answer, which event 23 uses to report the login state.
	 */
	private static int fb(int event, String param) {
		return GluGServeCallback.socialNetworkEvent(1, event, 0, null, chars(param));
	}

	/** Answers the picture downloads from a proxy on this machine until the test ends. */
	private void servePictures(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port; the proxy properties send plain http downloads
		// to it, so each request arrives with its full URL, which the handler in the picture test
		// compares.
		pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pictures.createContext("/", handler);
		pictures.setExecutor(Executors.newCachedThreadPool());
		pictures.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(pictures.getAddress().getPort()));
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void tearDown() {
		// The proxy properties are process-wide, so they are cleared here or later downloads would
		// go to a stopped server.
		if (pictures != null) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			pictures.stop(0);
		}
	}

	@Before
	public void setUp() throws Exception {
		host = new EngineHost();
		GluGServeUtil.GServeInit();
		host.settle();
		// Facebook's outcome and last dialog are static and outlive a test, so each test starts
		// from a completed login and no dialog.
		Facebook.nextOutcome = Facebook.Outcome.COMPLETE;
		Facebook.lastDialogParams = null;
		Facebook.putGraph("/me", new JSONObject().put("id", "1001").put("name", "Ada"));
		// The friends come unsorted, with a lowercase and an accented name, so the sort test can
		// tell how names are compared.
		Facebook.putGraph("me/friends", new JSONObject("{\"data\":[{\"id\":\"3\",\"name\":\"carl\"},"
				+ "{\"id\":\"1\",\"name\":\"Zoë\"},{\"id\":\"2\",\"name\":\"Bea\"}]}"));
	}

	private void login() {
		fb(7, "164529");
		fb(1, null);
		// The login answer, native type 1 event 4, can come from another thread, so the test polls
		// for it.
		host.await("login", () -> last(1, 4) != null);
	}

	@Test
	public void loginReportsTheUserAndLogoutEndsTheSession() {
		login();
		assertEquals("1001", last(1, 6).text());
		assertEquals(Collections.singletonList("Ada"), last(1, 8).strings());
		// Param 1 is the status of a completed login; event 23 answers 1 while logged in and 0
		// after event 2 logs out and reports native event 12 once.
		assertEquals(1, last(1, 4).param);
		assertEquals(1, fb(23, null));

		fb(2, null);
		assertEquals(1, calls(1, 12).size());
		assertEquals(0, fb(23, null));
	}

	@Test
	public void aLoginThatDoesNotCompleteReportsWhy() {
		fb(7, "164529");
		Facebook.Outcome[] outcomes = { Facebook.Outcome.CANCEL, Facebook.Outcome.DIALOG_ERROR, Facebook.Outcome.FACEBOOK_ERROR };
		// Each outcome maps to a status: CANCEL gives 2, DIALOG_ERROR 5 and FACEBOOK_ERROR 3, and
		// none of them sends the user id.
		int[] expected = { 2, 5, 3 };
		for (int i = 0; i < outcomes.length; i++) {
			Facebook.nextOutcome = outcomes[i];
			fb(1, null);
			assertEquals(expected[i], last(1, 4).param);
		}
		assertEquals(0, fb(23, null));
		assertTrue(calls(1, 6).isEmpty());
	}

	@Test
	public void loginBeforeTheAppIdSendsNothing() {
		// Without event 7 first, a login request reaches nothing on the native side.
		fb(1, null);
		host.settle();
		assertTrue(NativeLayer.calls.isEmpty());
	}

	@Test
	public void friendsArriveSortedByNameAndNamesAreLookedUp() {
		login();
		fb(6, null);
		host.await("friends", () -> last(1, 9) != null);
		assertEquals(3, last(1, 9).param);
		// The answer is id and name pairs ordered by name regardless of case: Bea, carl, Zoë. A
		// plain code point order would give Bea, Zoë, carl, since lowercase letters sort after
		// uppercase.
		assertEquals(Arrays.asList("2", "Bea", "3", "carl", "1", "Zoë"), last(1, 9).strings());

		fb(20, "1");
		// A known id comes back as its UTF-8 name with a trailing zero byte; an unknown id gives a
		// null buffer.
		assertArrayEquals("Zoë\0".getBytes(StandardCharsets.UTF_8), last(1, 10).buf);
		fb(20, "404");
		assertNull(last(1, 10).buf);
	}

	@Test
	public void friendsNeedALoginAndAReplyWithData() throws Exception {
		fb(7, "164529");
		fb(6, null);
		host.settle();
		assertTrue(calls(1, 9).isEmpty());

		login();
		// A friends reply with no data array reports a count of 0 and no arrays.
		Facebook.putGraph("me/friends", new JSONObject("{\"error\":\"no data\"}"));
		fb(6, null);
		host.await("friends", () -> last(1, 9) != null);
		assertEquals(0, last(1, 9).param);
		assertNull(last(1, 9).arrays);
	}

	@Test
	public void feedAndInviteOpenThePublishDialog() {
		login();
		fb(4, "Hello world");
		assertEquals("stream.publish", Facebook.lastDialogAction);
		assertEquals("Hello world", Facebook.lastDialogParams.getString("message"));

		// The invite text is split at "~" into message and uid; text without "~" opens no dialog.
		fb(5, "Join me~2002");
		assertEquals("Join me", Facebook.lastDialogParams.getString("message"));
		assertEquals("2002", Facebook.lastDialogParams.getString("uid"));

		Facebook.lastDialogParams = null;
		fb(5, "no delimiter");
		assertNull(Facebook.lastDialogParams);
	}

	@Test
	public void theQueuedFeedEndsInItsDialogStatus() {
		login();
		Facebook.Outcome[] outcomes = { Facebook.Outcome.COMPLETE, Facebook.Outcome.CANCEL, Facebook.Outcome.NO_POST_ID };
		// The feed's dialog outcome becomes the param of native event 5: COMPLETE 1, CANCEL 2,
		// NO_POST_ID 3. Each round queues prompt, header, body and caption again before submitting
		// with event 13.
		int[] expected = { 1, 2, 3 };
		for (int i = 0; i < outcomes.length; i++) {
			fb(10, "prompt");
			fb(11, "header");
			fb(12, "body");
			fb(24, "A caption");
			Facebook.nextOutcome = outcomes[i];
			fb(13, null);
			host.settle();
			assertEquals("A caption", Facebook.lastDialogParams.getString("caption"));
			assertEquals(expected[i], last(1, 5).param);
		}
	}

	@Test
	public void theQueuedFeedCarriesItsHeaderPromptAndBody() {
		login();
		fb(10, "Tell your friends");
		fb(11, "Farm news");
		fb(12, "Harvest is in");
		fb(13, null);
		host.settle();
		// Event 12 fills description, 11 name and 10 user_message_prompt.
		assertEquals("Harvest is in", Facebook.lastDialogParams.getString("description"));
		assertEquals("Farm news", Facebook.lastDialogParams.getString("name"));
		assertEquals("Tell your friends", Facebook.lastDialogParams.getString("user_message_prompt"));
	}

	@Test
	public void theQueuedFriendFeedCarriesItsLinksAndAttachment() throws Exception {
		login();
		fb(14, "Beat my score");
		fb(15, "2002");
		fb(17, "Play now");
		fb(18, "http://img.example/pic.png");
		fb(19, null);
		host.settle();

		Bundle params = Facebook.lastDialogParams;
		assertEquals("Beat my score", params.getString("message"));
		assertEquals("2002", params.getString("target_id"));
		// Both the action link and the picture's link point to the Market page built from the
		// activity's package name.
		String store = "https://market.android.com/details?id=" + host.activity.getPackageName();
		JSONObject actionLink = new JSONObject(params.getString("action_links"));
		assertEquals("Play now", actionLink.getString("text"));
		assertEquals(store, actionLink.getString("href"));
		JSONArray media = new JSONObject(params.getString("attachment")).getJSONArray("media");
		assertEquals("http://img.example/pic.png", media.getJSONObject(0).getString("src"));
		assertEquals(store, media.getJSONObject(0).getString("href"));
		assertEquals(1, last(1, 5).param);

		// the queue was cleared, so a second submit lacks message and uid and posts nothing
		Facebook.lastDialogParams = null;
		fb(19, null);
		host.settle();
		assertNull(Facebook.lastDialogParams);
	}

	@Test
	public void postsNeedALogin() {
		// With the app id set but no login, neither submit opens a dialog or reports a status.
		fb(7, "164529");
		fb(24, "caption");
		fb(13, null);
		fb(14, "message");
		fb(15, "2002");
		fb(19, null);
		host.settle();
		assertNull(Facebook.lastDialogParams);
		assertTrue(calls(1, 5).isEmpty());
	}

	@Test
	public void friendPicturesAreSavedByTheirTypeAndFreed() throws Exception {
		// The two answers start like PNG and JPEG data; the saved files are named by friend id
		// with the extension their bytes show. Event 21 asks for "large" pictures, so only 2002's
		// URL matches and 2003 gets the JPEG bytes. Event 9 afterwards empties the save directory.
		final byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		final byte[] jpg = { (byte) 0xFF, (byte) 0xD8, 9, 9, 9 };
		servePictures(exchange -> answer(exchange,
				exchange.getRequestURI().toString().equals("http://graph.facebook.com/2002/picture?type=large") ? png : jpg));
		fb(21, "large");
		fb(8, "2002");
		host.await("picture", () -> calls(1, 11).size() == 1);
		fb(8, "2003");
		host.await("picture", () -> calls(1, 11).size() == 2);
		File dir = new File(GluGServeUtil.getFacebookSaveDirectory());
		assertArrayEquals(png, GluGServeUtil.getFileContentsAsByteArray(new File(dir, "2002.png")));
		assertArrayEquals(jpg, GluGServeUtil.getFileContentsAsByteArray(new File(dir, "2003.jpg")));

		fb(9, null);
		assertEquals(0, dir.list().length);
	}

	@Test
	public void aPictureStillDownloadingIsNotAskedForAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		// The handler holds each request until released, so the second request for 2004 comes
		// while the first is still downloading, and only one request may reach the server.
		servePictures(exchange -> {
			asked.incrementAndGet();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			answer(exchange, new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		});
		fb(8, "2004");
		fb(8, "2004");
		host.await("the download", () -> asked.get() > 0);
		// a second download would have asked by now
		Thread.sleep(200);
		release.countDown();
		host.await("picture", () -> !calls(1, 11).isEmpty());
		assertEquals(1, asked.get());
	}
}
