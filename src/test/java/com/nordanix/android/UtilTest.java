/*
 * Runs one suite of checks against both GluGServeUtil and GluGWalletUtil, because the
 * parameterized runner builds one test instance for each class that utils() lists. Static methods
 * are found by name and argument types through reflection, so the same test code calls whichever
 * class the instance was built for. NATIVE graphics mode lets the font test measure text and
 * decode the PNG it writes.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.nordanix.example.EngineHost;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The helpers that GluGServeUtil and GluGWalletUtil each hold in their own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
	/**
	 * The {0} name labels each run by the class under test.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> utils() {
		return Arrays.asList(new Object[][] { { GluGServeUtil.class }, { GluGWalletUtil.class } });
	}

	/**
	 * The class whose public static methods call() searches in this run.
	 */
	private final Class<?> util;
	private EngineHost host;

	public UtilTest(Class<?> util) {
		this.util = util;
	}

	@Before
	public void setUp() {
		host = new EngineHost();
	}

	/** Calls the util's static method that takes these arguments. */
	@SuppressWarnings("unchecked")
	private <T> T call(String name, Object... args) throws Exception {
		// Takes the first public method whose name and argument count match and whose parameters
		// accept each argument in turn; a null argument fits any parameter.
		for (Method method : util.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean fits = method.getName().equals(name) && types.length == args.length;
			for (int i = 0; fits && i < types.length; i++) {
				// MethodType.wrap turns a primitive parameter type such as int into its box
				// Integer, so a boxed argument passes isInstance; reference types are left as they
				// are.
				fits = args[i] == null || MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
			}
			if (fits) {
				try {
					return (T) method.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Rethrows what the method threw so that tests can catch and read it directly;
					// a cause that is not an Exception stays wrapped.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void urlParamsGiveKeysAndValues() throws Exception {
		// Pairs split on commas and each pair on its first '=', so b=2=3 keeps 2=3 as its value; a
		// pair with no '=' empties the result in all three forms.
		assertArrayEquals(new String[] { "a", "1", "b", "2=3" }, call("parseURLParamsAsStringArray", "a=1,b=2=3"));
		Hashtable<String, String> table = call("parseURLParamsAsHashtable", "a=1,b=2");
		assertEquals("2", table.get("b"));
		Bundle bundle = call("parseURLParamsAsBundle", "a=1,b=2");
		assertEquals("1", bundle.getString("a"));

		assertEquals(0, ((String[]) call("parseURLParamsAsStringArray", "a=1,bad")).length);
		assertTrue(((Hashtable<?, ?>) call("parseURLParamsAsHashtable", "a=1,bad")).isEmpty());
		assertTrue(((Bundle) call("parseURLParamsAsBundle", "a=1,bad")).isEmpty());
	}

	@Test
	public void utf16ToUtf8EncodesOneTwoAndThreeBytes() throws Exception {
		// A, é and € take one, two and three UTF-8 bytes, and true appends a zero byte.
		assertArrayEquals("Aé€".getBytes(StandardCharsets.UTF_8), call("utf16ToUtf8", "Aé€", false));
		assertArrayEquals("€Aé\0".getBytes(StandardCharsets.UTF_8), call("utf16ToUtf8", "€Aé", true));
	}

	@Test
	public void currencyPercentagesAndTheirErrors() throws Exception {
		// The result is the amount times the percent over 100, with four decimals: 5.99 at 5 gives
		// 0.2995, and 1234.50 at 10 gives 123.4500.
		assertEquals("0.2995", call("getStringCurrencyFromPercent", "5.99", 5));
		assertEquals("123.4500", call("getStringCurrencyFromPercent", "1234.50", 10));
		// Both amounts must throw, and with messages that differ from each other.
		String[] bad = { "9.9", "59.9" };
		String[] messages = new String[2];
		for (int i = 0; i < bad.length; i++) {
			try {
				call("getStringCurrencyFromPercent", bad[i], 5);
				fail(bad[i]);
			} catch (Exception e) {
				messages[i] = e.getMessage();
			}
		}
		assertFalse(messages[0].equals(messages[1]));
	}

	@Test
	public void hexStringsBecomeLongs() throws Exception {
		// Hex digits are read in either case, so 1aF is 1*256 + 10*16 + 15 = 431; sixteen f digits
		// wrap to -1 as a signed long, and a non-hex digit or a seventeenth digit gives null.
		assertEquals("431", call("hexStringToLongString", "1aF"));
		assertEquals("-1", call("hexStringToLongString", "ffffffffffffffff"));
		assertNull(call("hexStringToLongString", "12g"));
		assertNull(call("hexStringToLongString", "10000000000000000"));
	}

	@Test
	public void numbersAreReadFromBytesUpToASpaceOrTheEnd() throws Exception {
		// Leading spaces are skipped and the offset is left on the byte after the last digit: 12
		// leaves it at 4, 345 at 8, and the final 7 at 10, the buffer's length. With nothing left,
		// or a non-digit inside a number, the call returns 0 and sets the offset to -1.
		byte[] buffer = "  12 345 7".getBytes();
		int[] offset = { 0 };
		assertEquals(12, (int) call("getNextIntFromByteArray", buffer, offset));
		assertEquals(4, offset[0]);
		assertEquals(345, (int) call("getNextIntFromByteArray", buffer, offset));
		assertEquals(8, offset[0]);
		assertEquals(7, (int) call("getNextIntFromByteArray", buffer, offset));
		assertEquals(10, offset[0]);
		assertEquals(0, (int) call("getNextIntFromByteArray", buffer, offset));
		assertEquals(-1, offset[0]);
		offset[0] = 0;
		assertEquals(0, (int) call("getNextIntFromByteArray", "1x ".getBytes(), offset));
		assertEquals(-1, offset[0]);
	}

	@Test
	public void theTokenizerKeepsEmptyTokens() throws Exception {
		// Adjacent and trailing delimiters give empty tokens, and a delimiter of several
		// characters is matched whole.
		assertEquals(Arrays.asList("a", "", "b", ""), call("simpleTokenizer", "a,,b,", ","));
		assertEquals(Arrays.asList("a", "b"), call("simpleTokenizer", "a::b", "::"));
	}

	@Test
	public void theSaveFormatsReadBackWhatWasWritten() throws Exception {
		// Each writer is read back by its reader in the same order; null passes through
		// writeString and readString, and writeString keeps non-ASCII characters.
		File file = new File(host.activity.getFilesDir(), "save");
		try (FileOutputStream out = new FileOutputStream(file)) {
			call("writeInt", out, -5);
			call("writeLong", out, 1L << 40 | 7);
			call("writeBoolean", out, true);
			call("writeString", out, "Zoë€");
			call("writeString", out, null);
			call("writeStringASCII", out, "plain");
		}
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(-5, (int) call("readInt", in));
			assertEquals(1L << 40 | 7, (long) call("readLong", in));
			assertTrue(call("readBoolean", in));
			assertEquals("Zoë€", call("readString", in));
			assertNull(call("readString", in));
			assertEquals("plain", call("readStringASCII", in));
		}
	}

	@Test
	public void filesAreCopiedRemovedAndDirectoriesMade() throws Exception {
		File dir = new File(host.activity.getFilesDir(), "dir");
		// testMKDIR returns true when it makes the directory, and false when the path is an
		// existing file.
		assertTrue(call("testMKDIR", dir.getPath()));
		assertTrue(dir.isDirectory());
		File source = new File(dir, "a");
		try (FileOutputStream out = new FileOutputStream(source)) {
			out.write("contents".getBytes());
		}
		assertFalse(call("testMKDIR", source.getPath()));
		File copy = new File(new File(dir, "sub"), "b");
		copy.getParentFile().mkdir();
		// The copy overwrites its target, and the third argument skips that many leading bytes, so
		// 3 leaves tents of contents.
		assertTrue(call("copyFile", source, copy));
		assertArrayEquals("contents".getBytes(), call("getFileContentsAsByteArray", copy));
		assertTrue(call("copyFile", source, copy, 3));
		assertArrayEquals("tents".getBytes(), call("getFileContentsAsByteArray", copy));

		// rmrf empties the directory but leaves the directory itself in place.
		call("rmrf", dir);
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
	}

	@Test
	public void downloadsReadTheWholeBody() throws Exception {
		final byte[] body = new byte[20000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /missing answers 404 with no body, /known sends a content-length, and any other path is
		// streamed.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// a length of 0 makes the server stream the body without a content-length
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200,
					path.equals("/missing") ? -1 : path.equals("/known") ? body.length : 0);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!path.equals("/missing")) {
					out.write(body);
				}
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// The whole body comes back both with and without a content-length, and a 404 gives
			// null.
			assertArrayEquals(body, call("getByteArrayContentsFromURL", base + "/known"));
			assertArrayEquals(body, call("getByteArrayContentsFromURL", base + "/streamed"));
			assertNull(call("getByteArrayContentsFromURL", base + "/missing"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aBodyOfKnownLengthArrivingInPiecesIsReadWhole() throws Exception {
		byte[] body = "the first piece, then after a pause the rest".getBytes();
		assertArrayEquals(body, downloadInTwoPieces(body, body.length));
	}

	@Test
	public void aBodyEndingBeforeItsLengthIsNoDownload() throws Exception {
		// The 29-byte body ends short of the 40 bytes it announces, so the download gives null.
		assertNull(downloadInTwoPieces("the first piece, then the end".getBytes(), 40));
	}

	/** Downloads from a server that sends the given content-length and the body in two pieces. */
	private byte[] downloadInTwoPieces(byte[] body, int length) throws Exception {
		// A bare socket lets the test send the headers and the first 9 bytes, wait 300 ms, and
		// then send the rest.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads request lines up to the blank line that ends the headers before
					// answering.
					while (!request.readLine().isEmpty()) {
					}
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\ncontent-length: " + length + "\r\n\r\n").getBytes());
					out.write(body, 0, 9);
					out.flush();
					Thread.sleep(300);
					out.write(body, 9, body.length - 9);
					out.flush();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			answer.start();
			byte[] download = call("getByteArrayContentsFromURL", "http://127.0.0.1:" + server.getLocalPort() + "/");
			// join waits until the answer thread has written everything before the server socket
			// closes.
			answer.join();
			return download;
		}
	}

	@Test
	public void imageTypesAreToldByTheirFirstBytes() throws Exception {
		// Each header is matched on its first bytes, four for PNG and GIF and two for JPEG and
		// BMP; the type is those bytes read as a big-endian number, or -1 when none match.
		byte[][] images = { { (byte) 0x89, 'P', 'N', 'G' }, { (byte) 0xFF, (byte) 0xD8, 0, 0 },
				{ 'G', 'I', 'F', '8' }, { 'B', 'M', 0, 0 }, { 1, 2, 3, 4 } };
		int[] types = { 0x89504E47, 0xFFD8, 0x47494638, 0x424D, -1 };
		String[] extensions = { ".png", ".jpg", ".gif", ".bmp", "" };
		for (int i = 0; i < images.length; i++) {
			int type = call("getMIMEType", (Object) images[i]);
			assertEquals(types[i], type);
			assertEquals(extensions[i], call("mimeTypeToExtension", type));
		}
	}

	@Test
	public void deviceFactsComeFromTheActivity() throws Exception {
		// getDeviceID returns the ANDROID_ID from Settings.Secure.
		Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", call("getDeviceID"));
		assertEquals(Build.VERSION.RELEASE, call("getDeviceVersion"));
		assertEquals(host.activity.getResources().getDisplayMetrics().widthPixels, (int) call("GetDeviceWidth"));
		assertEquals(host.activity.getResources().getDisplayMetrics().heightPixels, (int) call("GetDeviceHeight"));
		// GetVersionString keeps 2.1.3 of the version name 2.1.3b.
		shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName()).versionName = "2.1.3b";
		assertEquals("2.1.3", call("GetVersionString"));
	}

	@Test
	public void systemFontTextFillsAPngOfItsBounds() throws Exception {
		for (String text : new String[] { "Hello", "jumpy" }) {
			// Draws the text at size 24 into gserve_systemfont.png in the local save directory,
			// and the PNG must match Paint's text bounds; the descenders in jumpy check that the
			// bottom row also holds text.
			call("createSystemFont", "sans-serif", 24, true, text, 0xFF000000, 0xFFFFFFFF);
			Bitmap png = BitmapFactory.decodeFile(call("getLocalSaveDirectory") + "gserve_systemfont.png");
			Paint paint = new Paint();
			paint.setTextSize(24);
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			assertTrue(bounds.width() > 0);
			assertEquals(bounds.width(), png.getWidth());
			assertEquals(bounds.height(), png.getHeight());
			assertTrue(text, hasText(png, 0));
			assertTrue(text, hasText(png, png.getHeight() - 1));
		}
	}

	/**
	 * True if any pixel in the row differs from opaque white.
	 */
	private static boolean hasText(Bitmap png, int row) {
		for (int x = 0; x < png.getWidth(); x++) {
			if (png.getPixel(x, row) != 0xFFFFFFFF) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void fourBytesPrintAsUnsignedHex() throws Exception {
		// Four bytes from the offset print as lowercase hex, with 0x9A and 0xFF not sign-extended;
		// offset 1 skips the first byte.
		assertEquals("0x12349a78", call("getFourByteHexNice", new byte[] { 0x12, 0x34, (byte) 0x9A, 0x78 }, 0));
		assertEquals("0xff000001", call("getFourByteHexNice", new byte[] { 9, (byte) 0xFF, 0, 0, 1 }, 1));
	}

	@Test
	public void aReplacementMayHoldTheTextItReplaces() throws Exception {
		// The text and its replacement are taken literally, and text that has already been
		// replaced is not matched again, so each ' becomes '' only once.
		assertEquals("it''s Bo''s", call("replaceAllNotRegex", "it's Bo's", "'", "''"));
		assertEquals("a+b+c", call("replaceAllNotRegex", "a-b-c", "-", "+"));
	}
}
