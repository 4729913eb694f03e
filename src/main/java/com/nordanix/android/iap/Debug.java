/*
 * Static diagnostic helpers. The log methods write each message to the Android log, either under
 * the fixed tag "GluGame" or under a tag the caller gives, and pass the same text to logToFile;
 * the logSafe variants write to the Android log only. The other helpers turn EGL state, heap
 * figures, maps, rectangles, touch and key actions and file-system statistics into text and send
 * it through log. devDie stops the caller with an exception, while relDie only records an error,
 * and the nested Watermark view holds the paint and fade settings for an on-screen build label.
 */
package com.nordanix.android.iap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

//******************************************************************************
//*** DEBUG *******************************************************************
//******************************************************************************
public class Debug
{
	/**
	 * The right side is a compile-time constant, so DEBUG equals GenSettings.DEBUG, and an if
	 * guarded by it is dropped at compile time when that switch is false.
	 */
	public static final boolean DEBUG = true && GenSettings.DEBUG;
	static public final boolean DEBUG_LOG_TO_FILE = false;
	static public final boolean DEBUG_LOCALES = false;

	static public final String DEBUG_FILE = "debug.txt";
	static private final String DEBUG_INTEGRITY_FILE = "d";
	static protected boolean sm_fileInvalid = false;
	static protected boolean sm_appMustClose = false;
	static protected String sm_debugPopupMessage = null;
	static private File m_debugFile = null;


	/**
	 * Logs at info level under its own tag, and unlike log it never reaches logToFile.
	 */
	public static void logSafe(String msgG)
	{
		Log.i("GluGame (safe)", msgG);
	}
	/**
	 * Appends the exception's toString after a space, then prints its stack trace to standard
	 * error.
	 */
	public static void logSafe(String msgG, Exception ex)
	{
		Log.i("GluGame (safe)", msgG + " " + ex);
		ex.printStackTrace();
	}
	/**
	 * Logs at info level under the tag "GluGame"; the file copy carries the tag as a text prefix,
	 * e.g. "GluGame: started".
	 */
	public static void log(String msgG)
	{
		Log.i("GluGame", msgG);
		logToFile("GluGame: " + msgG);
	}
	/**
	 * Logs at debug level under the caller's tag, so these lines can be filtered apart from the
	 * "GluGame" ones.
	 */
	public static void log(String classT, String msgG)
	{
		Log.d(classT, msgG);
		logToFile(classT + ": " + msgG);
	}
	public static void log(String msgG, Exception ex)
	{
		Log.i("GluGame", msgG + " " + ex);
		logToFile("GluGame: " + msgG + " " + ex);
		ex.printStackTrace();
	}
	/**
	 * The message and the exception are joined with no space between them, unlike the single-tag
	 * form, so the message needs to end in its own separator.
	 */
	public static void log(String classT, String msgG, Exception ex)
	{
		Log.d(classT, msgG + ex);
		logToFile(classT + ": " + msgG + ex);
		ex.printStackTrace();
	}

	private static void logToFile(String message)
	{
	}

	public static void printFilesNice(File dir)
	{
		printFilesNice(dir, dir.getAbsolutePath());
	}
	public static void printFilesNice(File dir, String basePath)
	{
	}
	public static void printPathFiles()
	{
	}

	public static void printHexDump(byte[] bytes)
	{
	}

	/**
	 * eglGetError returns the pending error and resets it, so the loop logs errors in hex until
	 * EGL_SUCCESS comes back; for example, 12291 is logged as "EGL error: 0x3003".
	 */
	public static void debugEGL(EGL10 egl)
	{
		for (;;)
		{
			int error = egl.eglGetError();
			if (error == EGL10.EGL_SUCCESS)
				break;
			log(String.format("EGL error: 0x%x", error));
		}
	}

	public static void printClipBounds(Rect rect)
	{
		printClipBounds(rect, null);
	}
	public static void printClipBounds(Rect rect, String tag)
	{
		log("Clip rect"+(tag==null?"":" ("+tag+")")+", left/top="+rect.left+","+rect.top+"     right/bottom="+rect.right+","+rect.bottom);
	}


	static public char rawLine[] = new char[80];



    /**
     * Paired by index with EGL_ATTRIBUTE_NAMES, and printConfig reads both arrays at the same
     * index, so an entry added or moved here must be added or moved there too. Entries with no
     * EGL10 constant are written as raw numbers, named in their comments.
     */
    public static final int EGL_ATTRIBUTES[] = {
            EGL10.EGL_BUFFER_SIZE,
            EGL10.EGL_ALPHA_SIZE,
            EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_GREEN_SIZE,
            EGL10.EGL_RED_SIZE,
            EGL10.EGL_DEPTH_SIZE,
            EGL10.EGL_STENCIL_SIZE,
            EGL10.EGL_CONFIG_CAVEAT,
            EGL10.EGL_CONFIG_ID,
            EGL10.EGL_LEVEL,
            EGL10.EGL_MAX_PBUFFER_HEIGHT,
            EGL10.EGL_MAX_PBUFFER_PIXELS,
            EGL10.EGL_MAX_PBUFFER_WIDTH,
            EGL10.EGL_NATIVE_RENDERABLE,
            EGL10.EGL_NATIVE_VISUAL_ID,
            EGL10.EGL_NATIVE_VISUAL_TYPE,
            0x3030, // EGL_PRESERVED_RESOURCES
            EGL10.EGL_SAMPLES,
            EGL10.EGL_SAMPLE_BUFFERS,
            EGL10.EGL_SURFACE_TYPE,
            EGL10.EGL_TRANSPARENT_TYPE,
            EGL10.EGL_TRANSPARENT_RED_VALUE,
            EGL10.EGL_TRANSPARENT_GREEN_VALUE,
            EGL10.EGL_TRANSPARENT_BLUE_VALUE,
            0x3039, // EGL_BIND_TO_TEXTURE_RGB
            0x303A, // EGL_BIND_TO_TEXTURE_RGBA
            0x303B, // EGL_MIN_SWAP_INTERVAL
            0x303C, // EGL_MAX_SWAP_INTERVAL
            EGL10.EGL_LUMINANCE_SIZE,
            EGL10.EGL_ALPHA_MASK_SIZE,
            EGL10.EGL_COLOR_BUFFER_TYPE,
            EGL10.EGL_RENDERABLE_TYPE,
            0x3042 // EGL_CONFORMANT
    };

    /**
     * Holds one display name per entry of EGL_ATTRIBUTES, in the same order. printConfig loops
     * over the length of EGL_ATTRIBUTES, so this array must be at least as long, or it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String EGL_ATTRIBUTE_NAMES[] = {
            "EGL_BUFFER_SIZE",
            "EGL_ALPHA_SIZE",
            "EGL_BLUE_SIZE",
            "EGL_GREEN_SIZE",
            "EGL_RED_SIZE",
            "EGL_DEPTH_SIZE",
            "EGL_STENCIL_SIZE",
            "EGL_CONFIG_CAVEAT",
            "EGL_CONFIG_ID",
            "EGL_LEVEL",
            "EGL_MAX_PBUFFER_HEIGHT",
            "EGL_MAX_PBUFFER_PIXELS",
            "EGL_MAX_PBUFFER_WIDTH",
            "EGL_NATIVE_RENDERABLE",
            "EGL_NATIVE_VISUAL_ID",
            "EGL_NATIVE_VISUAL_TYPE",
            "EGL_PRESERVED_RESOURCES",
            "EGL_SAMPLES",
            "EGL_SAMPLE_BUFFERS",
            "EGL_SURFACE_TYPE",
            "EGL_TRANSPARENT_TYPE",
            "EGL_TRANSPARENT_RED_VALUE",
            "EGL_TRANSPARENT_GREEN_VALUE",
            "EGL_TRANSPARENT_BLUE_VALUE",
            "EGL_BIND_TO_TEXTURE_RGB",
            "EGL_BIND_TO_TEXTURE_RGBA",
            "EGL_MIN_SWAP_INTERVAL",
            "EGL_MAX_SWAP_INTERVAL",
            "EGL_LUMINANCE_SIZE",
            "EGL_ALPHA_MASK_SIZE",
            "EGL_COLOR_BUFFER_TYPE",
            "EGL_RENDERABLE_TYPE",
            "EGL_CONFORMANT"
    };

    /**
     * Logs each attribute of one EGL config as "  name: value". The one-element array receives the
     * value from eglGetConfigAttrib and is reused for every attribute.
     */
    public static void printConfig(
            EGL10 egl, EGLDisplay display,
            EGLConfig config) {
        int[] value_s = new int[1];

        for (int i = 0; i < Debug.EGL_ATTRIBUTES.length; i++) {
            int attribute = EGL_ATTRIBUTES[i];
            String name = EGL_ATTRIBUTE_NAMES[i];
            if (egl.eglGetConfigAttrib(display, config, attribute, value_s)) {
                // The format string ends in a newline, so each logged line carries a trailing line
                // break.
                log(String.format("  %s: %d\n", name, value_s[0]));
            } else {
                // A failed query leaves an EGL error pending; clearing it here keeps a later check
                // such as debugEGL from reporting it as a new error.
                log(String.format("  %s: failed\n", name));
                // drain the pending EGL errors
                while (egl.eglGetError() != EGL10.EGL_SUCCESS);
            }
        }
    }

	// Debug. ----------------------------------------

	public static void printFreeMemory()
	{
		printFreeMemory(null);
	}
	public static void printFreeMemory(String tag)
	{
		String tag2 = "";
		if (tag != null)
			tag2 = "@" + tag + ": ";
		log(tag2 + "Heap: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
	}

	/**
	 * The scan stops at the first non-zero byte. A zero-length array is reported as empty, the
	 * same as an all-zero one, and a null array throws NullPointerException.
	 */
	public static void checkDataEmpty(byte[] data)
	{
		boolean has = false;
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != 0)
			{
				has = true;
				break;
			}
		}
		if (has == true)
		{
			log("***************************");
			log("*    Data has content.    *");
			log("***************************");
		}
		else
		{
			log("Data is empty.");
		}
	}

	/**
	 * Returns a marker instead of throwing when the index is past the end or the slot is null or
	 * not a String. Only the upper bound is checked, so the index must not be negative.
	 */
	public static String getStringSafe(Object[] objAr, int index)
	{
		String res = "";
		if (index >= objAr.length)
			res = "OUTOFRANGE";
		else if (objAr[index] == null)
			res = "NULL";
		else if (objAr[index] instanceof String)
			res = (String)objAr[index];
		else
			res = "NOTSTRING";
		return res;
	}
	private static Object[] getMapKeys(Map map)
	{
		return map.keySet().toArray();
	}
	private static Object[] getMapValues(Map map)
	{
		return map.values().toArray();
	}
	/**
	 * Pairs the i-th key with the i-th value, taken from two separate arrays, and stops at the
	 * shorter array. Keys or values that are not Strings print as "NOTSTRING".
	 */
	public static void printMapProperties(Map map)
	{
		Object[] keys = getMapKeys(map);
		Object[] vals = getMapValues(map);
		log("Keys length: "+keys.length+"   Values length: "+vals.length);
		for (int i = 0; (i < keys.length) && (i < vals.length); i++)
		{
			String res = "";
			res += "map["+i+"]: ";
			res += getStringSafe(keys, i);
			res += " : ";
			res += getStringSafe(vals, i);
			log(res);
		}
	}
	/**
	 * Works like printMapProperties, but each value must be a List of strings, joined with " ~ ".
	 * For example, key "Accept" with ["a","b"] logs "map[0]: Accept : a ~ b", and an empty list
	 * leaves nothing after the colon.
	 */
	public static void printMapListStringProperties(String tag, Map<String, List<String>> map)
	{
		Object[] keys = getMapKeys(map);
		Object[] vals = getMapValues(map);
		log(tag+"... Keys length: "+keys.length+"   Values length: "+vals.length);
		for (int i = 0; (i < keys.length) && (i < vals.length); i++)
		{
			// The unchecked cast relies on the map's declared type; a null list value would throw
			// at ls.size().
			List<String> ls = (List<String>)vals[i];
			String res = "";
			res += "map["+i+"]: ";
			res += getStringSafe(keys, i);
			res += " : ";
			for (int j = 0; j < ls.size(); j++)
				res += (j == 0?"":" ~ ")+ls.get(j);
			log(res);
		}
	}

	public static void printDirectoryRecursive(String path)
	{
		printDirectoryRecursive(new File(path));
	}
	public static void printDirectoryRecursive(File file)
	{
		printDirectoryRecursive(file, 0);
	}
	public static void printDirectoryRecursive(File file, int depth)
	{
	}

	public static void printRect(String tag, Rect r)
	{
		Debug.log(tag+": ("+r.left+","+r.top+") ("+r.right+","+r.bottom+")");
	}

	/**
	 * Describes only the action code; the event's coordinates and pointer data are ignored.
	 */
	public static String getTouchEventAsString(MotionEvent event)
	{
		return getTouchEventAsString(event.getAction());
	}
	/**
	 * Exact matches are tried first. Pointer events carry the pointer index in the bits above
	 * ACTION_MASK, so they are matched after masking and printed with the full raw value: 0x105
	 * masks to ACTION_POINTER_DOWN and logs "ACTION_POINTER_DOWN (0x105)". Anything else, such as
	 * ACTION_CANCEL, falls through to UNKNOWN.
	 */
	public static String getTouchEventAsString(int action)
	{
		String res = "";
		if (action == MotionEvent.ACTION_DOWN)
			res += "ACTION_DOWN";
		else if (action == MotionEvent.ACTION_UP)
			res += "ACTION_UP";
		else if (action == MotionEvent.ACTION_MOVE)
			res += "ACTION_MOVE";
		else if ((action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
			res += "ACTION_POINTER_DOWN (0x" + Integer.toHexString(action) + ")";
		else if ((action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
			res += "ACTION_POINTER_UP (0x" + Integer.toHexString(action) + ")";
		else
			res += "UNKNOWN (0x" + Integer.toHexString(action) + ") (probably multi-touch)";
		return res;
	}

	public static String getKeyEventAsString(KeyEvent event)
	{
		return getKeyEventAsString(event.getAction());
	}
	/**
	 * Maps the three KeyEvent action codes to their names and prints any other value in hex.
	 */
	public static String getKeyEventAsString(int action)
	{
		String res = "";
		if (action == KeyEvent.ACTION_DOWN)
			res += "ACTION_DOWN";
		else if (action == KeyEvent.ACTION_UP)
			res += "ACTION_UP";
		else if (action == KeyEvent.ACTION_MULTIPLE)
			res += "ACTION_MULTIPLE";
		else
			res += "UNKNOWN (0x" + Integer.toHexString(action) + ")";
		return res;
	}
	public static String getSourceAsString(int source)
	{
		String res = "SOURCE_UNKNOWN";
		return res;
	}

	public static void printTouch(String tag, MotionEvent touchEvent)
	{
	}
	public static void printKey(String tag, KeyEvent keyEvent)
	{
	}

	/**
	 * For tag "btn", ACTION_UP and x=10, y=20 this logs "btn: (ACTION_UP) x,y=10,20)"; a null tag
	 * drops the prefix.
	 */
	public static void printTouch(String tag, int action, int x, int y)
	{
		Debug.log((tag == null?"":tag+": ")+"("+getTouchEventAsString(action)+") x,y="+x+","+y+")");
	}

	/**
	 * Throws an unchecked RuntimeException, so the caller and everything above it unwinds unless
	 * something catches it.
	 */
	public static void devDie(String msg)
	{
		throw new RuntimeException(msg);
	}
	/**
	 * Unlike devDie it returns normally. It only writes an error-level line to the Android log and
	 * does not go through logToFile.
	 */
	public static void relDie(String msg)
	{
		Log.e("GluGame", "WARNING: " + msg + " -- build cannot ship like this");
	}

	/**
	 * Logs the four block figures of a StatFs snapshot. Space in bytes is a block count times
	 * blockSize, so 1000 available blocks of 4096 bytes is 4096000 bytes.
	 */
	public static void printStatFs(String tag, StatFs sfs)
	{
		Debug.log(tag + ": blocksAvail=" + sfs.getAvailableBlocks() + " blockCount=" + sfs.getBlockCount() + " blockSize=" + sfs.getBlockSize() + " freeBlocks(donotuse)=" + sfs.getFreeBlocks());
	}

	private static void loadFile()
	{
	}
	private static void saveFile()
	{
	}
	private static int getDebugKey()
	{
		return 0;
	}
	protected static void verifyIntegrity()
	{
	}
	protected static void displayIntegrityModal()
	{
	}
	public static void iCallback(int which)
	{
	}
	public static class Watermark extends View
	{
		private final int FADE_TIMER		= 10000;
		private final int BASE_COLOR =		0x00ffffff;
		private final int BASE_COLOR_SHADOW = 0x00000000;
		private final int BASE_ALPHA	= 0xc0;

		private long m_lastTickTime		= Long.MAX_VALUE;
		private int m_fadeTimer			= FADE_TIMER;
		private Paint m_textPaint = null;
		private String m_forTheLoveOfGodDontReleaseThisBuildText = "DEV BUILD Not for sale or distribution";

		public Watermark(Context c)
		{
			super(c);

			// Sets up one Paint per view: anti-aliased, white with alpha 0xc0 and centre-aligned,
			// so the x given to drawText marks the middle of the text.
			m_textPaint = new Paint();
			m_textPaint.setAntiAlias(true);
			m_textPaint.setFilterBitmap(true);
			m_textPaint.setTextSize(getDesiredHeight()-2);
			m_textPaint.setColor(0xc0ffffff);
			m_textPaint.setTextAlign(Paint.Align.CENTER);
			m_textPaint.setFakeBoldText(true);
		}

		static public int getDesiredHeight()
		{
			return 1;
		}
		static public int getDesiredWidth()
		{
			return 1;
		}
		static public int getDesiredX()
		{
			return 0;
		}
		static public int getDesiredY()
		{
			return 1;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
		}	
	}
}
