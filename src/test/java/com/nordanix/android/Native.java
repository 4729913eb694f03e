/*
 * Static helpers that the tests import: two filter the calls held in NativeLayer.calls by type and
 * event or take the latest match, and one turns strings into the char arrays that the callbacks
 * take.
 */
package com.nordanix.android;

import com.nordanix.nativelayer.NativeLayer;

import java.util.ArrayList;
import java.util.List;

/** Reads what the native-layer stand-in received. */
final class Native {
	static List<NativeLayer.Call> calls(int type, int event) {
		List<NativeLayer.Call> ret = new ArrayList<NativeLayer.Call>();
		// The list's own lock is held only while the matches are copied out, and callers then read
		// the copy.
		synchronized (NativeLayer.calls) {
			for (NativeLayer.Call call : NativeLayer.calls) {
				if (call.type == type && call.event == event) {
					ret.add(call);
				}
			}
		}
		return ret;
	}

	static NativeLayer.Call last(int type, int event) {
		List<NativeLayer.Call> found = calls(type, event);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	static char[] chars(String s) {
		return s == null ? null : s.toCharArray();
	}
}
