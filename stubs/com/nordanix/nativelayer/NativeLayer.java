/*
 * Stand-in for the game's native library: a Robolectric shadow of GluGServeCallback's three
 * native methods. Each call is recorded and printed, with buffers and char arrays decoded as the
 * native side reads them (text up to its NUL). isGamePaused answers the value the host sets.
 */
package com.nordanix.nativelayer;

import com.nordanix.android.GluGServeCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GluGServeCallback.class)
public class NativeLayer {
	/** One call into the native library. */
	public static class Call {
		public final String method;
		public final int type;
		public final int event;
		public final int param;
		public final byte[] buf;
		public final char[][] arrays;

		Call(String method, int type, int event, int param, byte[] buf, char[][] arrays) {
			this.method = method;
			this.type = type;
			this.event = event;
			this.param = param;
			this.buf = buf;
			this.arrays = arrays;
		}

		/** The buffer as UTF-8 text up to its NUL, or null when there is none. */
		public String text() {
			if (buf == null) {
				return null;
			}
			int end = 0;
			while (end < buf.length && buf[end] != 0) {
				end++;
			}
			return new String(buf, 0, end, StandardCharsets.UTF_8);
		}

		/** The char arrays as text, each up to its NUL. */
		public List<String> strings() {
			List<String> ret = new ArrayList<String>();
			for (int i = 0; arrays != null && i < arrays.length; i++) {
				String s = new String(arrays[i]);
				ret.add(s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0)));
			}
			return ret;
		}

		@Override
		public String toString() {
			if (method.equals("javaToNativeSendMessage")) {
				return method + "(type " + type + ", " + param + ")";
			}
			return method + "(network " + type + ", event " + event + ", " + param
					+ (buf == null ? "" : ", \"" + text() + "\"")
					+ (arrays == null ? "" : ", " + strings()) + ")";
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public static volatile int gamePaused = 0;

	private static void record(Call call) {
		calls.add(call);
		System.out.println("native <- " + call);
	}

	@Implementation
	public static void javaToNativeSocialNetwork(int socialType, int eventID, int iParam, byte[] buf, char[][] stringArrays) {
		record(new Call("javaToNativeSocialNetwork", socialType, eventID, iParam, buf, stringArrays));
	}

	@Implementation
	public static void javaToNativeSendMessage(int messageType, int param) {
		record(new Call("javaToNativeSendMessage", messageType, 0, param, null, null));
	}

	@Implementation
	public static int isGamePaused() {
		return gamePaused;
	}
}
