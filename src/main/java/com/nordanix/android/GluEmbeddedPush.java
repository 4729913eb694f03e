/*
 * Holds push-notification state in static fields: a pending alert and payload set from outside,
 * the key and secret handed to IntentReceiver.Register, and an ENABLED flag kept in a small file
 * in the secure save directory. InitPushNotification zeroes the reserved block and reloads the
 * flag. Callers poll isPushPending, read the alert and payload as byte arrays, then call
 * consumeEvent to clear them. Toggling saves the flag and then tells the receiver.
 */
package com.nordanix.android;

import com.urbanairship.push.IntentReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GluEmbeddedPush
{
  public static final int PUSH_EVENT_GET_MENU_ITEM_STRING = 1;
  public static final int PUSH_EVENT_QUERY_PUSH_REFUSED = 2;
  public static final int PUSH_EVENT_USER_REQUESTED_PUSH = 3;
  public static final int PUSH_EVENT_QUERY_PUSH_PENDING = 4;
  public static final int PUSH_EVENT_GET_EVENT_STRING = 5;
  public static final int PUSH_EVENT_GET_EXTRA_STRING = 6;
  public static final int PUSH_EVENT_CONSUME_CURRENT_EVENT =7;
  public static final int PUSH_EVENT_SETUP_KEY=8;
  public static final int PUSH_EVENT_SETUP_SECRET=9;
  public static final int PUSH_EVENT_REGISTER=10;

  /**
   * Both must be non-null for isPushPending to report 1; setPendingData sets them together and
   * consumeEvent clears them together.
   */
  static private String sm_pendingEvent = null;
  static private String sm_pendingExtra = null;
  static private String sm_key;
  static private String sm_secret;
  public static boolean ENABLED=true;
  static public void setPendingData(String event, String extra)
  {
    sm_pendingEvent = event;
    sm_pendingExtra = extra;
  }

  /**
   * Written right after the ENABLED flag and read back into this same array, so its 255-byte
   * length is part of the file layout.
   */
  static private byte[] sm_reserved = new byte[255];
  static private String sm_userAPID = null;
  private static boolean sm_notificationLaunchedGame = false;
  
  static public void setUserAPID(String apid)
  {
  	sm_userAPID = apid;
  }

  static public void setNotificationLaunchedGame(boolean didIt)
  {
    sm_notificationLaunchedGame = didIt;  	
  }
  
  static private final String EMBEDDED_PUSH_FILENAME = "ep";

  public static void InitPushNotification()
  {
    // Zeroed before loading, so bytes from an earlier load don't survive when the file is missing.
    GluGServeUtil.zero(sm_reserved);
    loadPushSettings();
  }

  public static void SetupKey(String key)
  {
    sm_key=key;
  }

  public static void SetupSecret(String secret)
  {
    sm_secret=secret;
  }

  /**
   * Uses whatever SetupKey and SetupSecret stored; if either was never called, null is passed for
   * it.
   */
  public static void Register()
  {
    IntentReceiver.Register(sm_key,sm_secret);
  }

  public static int isPushPending()
  {
    // Returns an int rather than a boolean: 1 only when push is enabled and both pending strings
    // are set, otherwise 0.
    return ENABLED && sm_pendingEvent != null && sm_pendingExtra != null ? 1 : 0;
  }

  public static byte[] getCurrentAlert()
  {
    return sm_pendingEvent == null ? null : GluGServeUtil.utf16ToUtf8(sm_pendingEvent, true);
  }

  public static String getUserAPID()
  {
  	return sm_userAPID;
  }
  
  public static byte[] getCurrentPayload()
  {
    return sm_pendingExtra == null ? null : GluGServeUtil.utf16ToUtf8(sm_pendingExtra, true);
  }

  public static void consumeEvent()
  {
    sm_pendingEvent = null;
    sm_pendingExtra = null;
  }

  public static void togglePushSetting(int iParam)
  {
  	// Any value other than 1 disables push, and the flag is saved before the receiver is told.
  	ENABLED = iParam==1;
  	savePushSettings();
  	IntentReceiver.setEnabledDisabled();
  }
  
  public static boolean isPushDisabled()
  {
  	return false==ENABLED;
  }

  public static boolean hasPushBeenSet() {
    // The file only appears after a save, so this reports whether a setting was ever stored, not
    // what that setting is.
    return getFile().exists();
  }

  private static File getFile() {
    // The file name is appended directly, so the directory string must already end with a
    // separator.
    return new File(GluGServeUtil.getSecureSaveDirectory() + EMBEDDED_PUSH_FILENAME);
  }

  public static void loadPushSettings()
  {
    final File f = getFile();
    if (f.exists())
    {
      try
      {
        final FileInputStream fis = new FileInputStream(f);
        ENABLED = GluGServeUtil.readBoolean(fis);
        GluGServeUtil.readByteArray(fis, sm_reserved);
        fis.close();
      }
      catch(Exception e)
      {
        // On any read failure ENABLED keeps whatever value it held before the load.
        GServeDebug.log("Failed to read file for some reason: "+f.getAbsolutePath());
      }
    }
  }

  public static void savePushSettings()
  {
    final File f = getFile();
    try
    {
      // Passing false truncates, so each save rewrites the flag and reserved block from the start
      // of the file.
      final FileOutputStream fos = new FileOutputStream(f, false);
      GluGServeUtil.writeBoolean(fos, ENABLED);
      GluGServeUtil.writeByteArray(fos, sm_reserved);
      fos.close();
    }
    catch(Exception e)
    {
      GServeDebug.log("Failed to write file for some reason: "+f.getAbsolutePath());
    }
  }
}
