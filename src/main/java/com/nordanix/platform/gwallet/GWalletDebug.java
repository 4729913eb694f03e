/*
 * Writes debug messages at info level while DEBUG is true; the exception form also appends the
 * exception and prints its stack trace.
 */
package com.nordanix.platform.gwallet;

import android.util.Log;

public class GWalletDebug {
  public static final boolean DEBUG = true;

  public static void DDD(final String a_tag, final String a_msg) {
    if (DEBUG) {
      Log.i(a_tag, a_msg);
    }
  }

  public static void DDD(final String a_tag, final String a_msg, final Exception a_e) {
    if (DEBUG) {
      Log.i(a_tag, a_msg + " " + a_e);
      a_e.printStackTrace();
    }
  }
}
