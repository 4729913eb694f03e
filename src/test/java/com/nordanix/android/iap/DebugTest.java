/*
 * Checks the Debug helpers under Robolectric: the lines printConfig logs against a fake EGL, the
 * names given to touch and key actions, the lines printMapProperties logs for a map, and that
 * devDie throws. Logged output is read back from ShadowLog under the "GluGame" tag, so every
 * logging check depends on Debug writing with that tag.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
	/**
	 * Returns the message of each log entry under "GluGame", oldest first, so tests can assert on
	 * a line by its index.
	 */
	private static List<String> logged() {
		List<String> ret = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GluGame")) {
			ret.add(item.msg);
		}
		return ret;
	}

	/** An EGL whose configs hold each attribute's own number as its value; EGL_LEVEL fails. */
	private static class FakeEgl implements EGL10 {
		/**
		 * Errors queued by a failed attribute read; eglGetError hands them out one at a time in
		 * the order they were added.
		 */
		final LinkedList<Integer> errors = new LinkedList<Integer>();

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			// EGL_LEVEL is the one failing attribute and queues two errors, so printConfig has to
			// keep calling eglGetError until EGL_SUCCESS to leave the queue empty, as the test
			// checks at its end.
			if (attribute == EGL10.EGL_LEVEL) {
				errors.add(EGL10.EGL_BAD_ATTRIBUTE);
				errors.add(EGL10.EGL_BAD_CONFIG);
				return false;
			}
			// Writing the attribute back as its value makes each log line show that attribute's
			// own EGL constant, e.g. EGL_BUFFER_SIZE logs 12320.
			value[0] = attribute;
			return true;
		}

		public int eglGetError() {
			// Once the queue is empty this answers EGL_SUCCESS, which ends a drain loop.
			return errors.isEmpty() ? EGL10.EGL_SUCCESS : errors.remove();
		}

		// printConfig uses nothing else
		public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw new UnsupportedOperationException(); }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { throw new UnsupportedOperationException(); }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
		public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
		public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
		public EGLSurface eglGetCurrentSurface(int r) { throw new UnsupportedOperationException(); }
		public EGLDisplay eglGetDisplay(Object d) { throw new UnsupportedOperationException(); }
		public boolean eglInitialize(EGLDisplay d, int[] v) { throw new UnsupportedOperationException(); }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { throw new UnsupportedOperationException(); }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
		public String eglQueryString(EGLDisplay d, int n) { throw new UnsupportedOperationException(); }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
		public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
		public boolean eglTerminate(EGLDisplay d) { throw new UnsupportedOperationException(); }
		public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
		public boolean eglWaitNative(int e, Object b) { throw new UnsupportedOperationException(); }
	}

	@Test
	public void printConfigNamesEachAttributeWithItsValue() {
		FakeEgl egl = new FakeEgl();
		// The display and config are null because the fake never reads them.
		Debug.printConfig(egl, null, null);

		List<String> lines = logged();
		// 33 lines means one per attribute printConfig reads, the failing one included.
		assertEquals(33, lines.size());
		assertEquals("  EGL_BUFFER_SIZE: 12320\n", lines.get(0));
		// Index 9 is EGL_LEVEL: a failed read logs "failed" in place of a value, and the listing
		// goes on.
		assertEquals("  EGL_LEVEL: failed\n", lines.get(9));
		assertEquals("  EGL_PRESERVED_RESOURCES: 12336\n", lines.get(16));
		// Index 16 holds 12336 but index 24 holds 12345, so the attribute list is not contiguous
		// by number; these checks pin the entries after the gap.
		assertEquals("  EGL_BIND_TO_TEXTURE_RGB: 12345\n", lines.get(24));
		assertEquals("  EGL_BIND_TO_TEXTURE_RGBA: 12346\n", lines.get(25));
		assertEquals("  EGL_MIN_SWAP_INTERVAL: 12347\n", lines.get(26));
		assertEquals("  EGL_MAX_SWAP_INTERVAL: 12348\n", lines.get(27));
		assertEquals("  EGL_CONFORMANT: 12354\n", lines.get(32));
		assertTrue(egl.errors.isEmpty());
	}

	@Test
	public void touchAndKeyActionsAreNamed() {
		assertEquals("ACTION_DOWN", Debug.getTouchEventAsString(MotionEvent.ACTION_DOWN));
		assertEquals("ACTION_UP", Debug.getTouchEventAsString(MotionEvent.ACTION_UP));
		assertEquals("ACTION_MOVE", Debug.getTouchEventAsString(MotionEvent.ACTION_MOVE));
		// Pointer actions carry the pointer index in the bits above the low byte, so 0x105 is
		// ACTION_POINTER_DOWN for pointer 1; the name keeps the raw value in hex.
		assertEquals("ACTION_POINTER_DOWN (0x105)", Debug.getTouchEventAsString(0x105));
		assertEquals("ACTION_POINTER_UP (0x206)", Debug.getTouchEventAsString(0x206));
		// ACTION_CANCEL gets no name here; it falls to the unknown case, with its value in hex and
		// a multi-touch hint.
		assertEquals("UNKNOWN (0x3) (probably multi-touch)", Debug.getTouchEventAsString(MotionEvent.ACTION_CANCEL));
		// The MotionEvent overload names the event's action the same way the int form does.
		assertEquals("ACTION_UP", Debug.getTouchEventAsString(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 2, 0)));

		assertEquals("ACTION_DOWN", Debug.getKeyEventAsString(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("ACTION_UP", Debug.getKeyEventAsString(KeyEvent.ACTION_UP));
		assertEquals("ACTION_MULTIPLE", Debug.getKeyEventAsString(KeyEvent.ACTION_MULTIPLE));
		// An unlisted key action such as 7 gives UNKNOWN with the value in hex, but without the
		// multi-touch hint that touch actions get.
		assertEquals("UNKNOWN (0x7)", Debug.getKeyEventAsString(7));
	}

	@Test
	public void printMapPropertiesMarksWhatIsNoString() {
		// LinkedHashMap keeps insertion order, so the logged indexes follow the order of the puts.
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		map.put("a", "1");
		map.put("b", null);
		map.put(3, 4);
		Debug.printMapProperties(map);
		List<String> lines = logged();
		// The first line counts keys and values separately.
		assertEquals("Keys length: 3   Values length: 3", lines.get(0));
		assertEquals("map[0]: a : 1", lines.get(1));
		// A null value logs as NULL.
		assertEquals("map[1]: b : NULL", lines.get(2));
		// A key and a value that are not Strings each log as NOTSTRING, not as their toString.
		assertEquals("map[2]: NOTSTRING : NOTSTRING", lines.get(3));
	}

	@Test
	public void devDieThrows() {
		try {
			// fail() is reached only if devDie returns; the message has to come through unchanged.
			Debug.devDie("broken build");
			fail();
		} catch (RuntimeException e) {
			assertEquals("broken build", e.getMessage());
		}
	}
}
