/*
 * Debug logging helpers. When DEBUG is set, String messages go to the Android log under one fixed
 * tag, exceptions also print their stack trace, and the char-array form writes to standard output
 * instead.
 */
package com.nordanix.android;

import android.util.Log;

public class GServeDebug {
  public static final boolean DEBUG = true;

  public static void log(final char[] a_msg) {
    if (DEBUG) {
      System.out.print("GServe Unity: ");
      System.out.println(a_msg);
    }
  }

  public static void log(final String a_tag, final Exception a_e) {
    if (DEBUG) {
      Log.i("GServe Unity", a_tag + " " + a_e);
      a_e.printStackTrace();
    }
  }
  
  public static void log(final String a_msg) {
    if (DEBUG) {
      Log.i("GServe Unity", a_msg);
    }
  }
  
  public static void log(final String a_class, final String a_msg) {
    if(DEBUG) {
      Log.i("GServe Unity", a_class + ": " + a_msg);
    }
  }
}
