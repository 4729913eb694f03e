/*
 * Routes integer event IDs between native game code and the Java services. socialNetworkEvent
 * forwards to the Facebook or OpenFeint handler by network type, pushEvent drives the
 * embedded-push state, and notificationEvent drives the offline notification manager. Results
 * travel back through the native javaToNative methods, with the Facebook and OpenFeint wrappers
 * fixing the network type. The constant tables are the shared event vocabulary, so their values,
 * not their names, are what both sides compare.
 */
package com.nordanix.android;

import com.unity3d.player.UnityPlayer;

public class GluGServeCallback
{
  /**
   * Network types passed as socialType; socialNetworkEvent returns 0 for any other value.
   */
  public static final int ANDROID_SOCIAL_TYPE_FACEBOOK = 1;
  public static final int ANDROID_SOCIAL_TYPE_OPENFEINT = 2;

  /**
   * The NATIVE_ IDs and the SOCIAL_ IDs below are separate numberings, so a value such as 1 means
   * a different event in each table.
   */
  public final static int NATIVE_SOCIAL_EVENT_ERROR_CODE = 1;
  public final static int NATIVE_SOCIAL_EVENT_ERROR_DESCRIPTION = 2;
  public final static int NATIVE_SOCIAL_EVENT_ERROR_REASON = 3;

  public final static int NATIVE_SOCIAL_EVENT_LOGIN_STATUS = 4;
  public final static int NATIVE_SOCIAL_EVENT_DIALOG_STATUS = 5;

  public final static int NATIVE_SOCIAL_EVENT_REPORT_UID = 6;
  public final static int NATIVE_SOCIAL_EVENT_REPORT_SID = 7;

  public final static int NATIVE_SOCIAL_EVENT_REPORT_USERNAME = 8;

  public final static int NATIVE_SOCIAL_EVENT_LOAD_FRIENDS = 9;

  public final static int NATIVE_SOCIAL_EVENT_REPORT_FRIEND_NAME = 10;

  public final static int NATIVE_SOCIAL_EVENT_LOADPIC_DONE = 11;
  
  public final static int NATIVE_SOCIAL_EVENT_LOGOUT_STATUS = 12;
  
  public final static int NATIVE_SOCIAL_EVENT_REPORT_SCORE = 13;
  
  public final static int NATIVE_SOCIAL_EVENT_REPORT_ACHIEVEMENT = 14;

  public final static int SOCIAL_EVENT_LOGIN = 1;
  public final static int SOCIAL_EVENT_LOGOUT = 2;
  public final static int SOCIAL_EVENT_REQUEST_USER_INFO = 3;
  public final static int SOCIAL_EVENT_SEND_FEED = 4;

  public final static int SOCIAL_EVENT_SEND_INVITE = 5;

  public final static int SOCIAL_EVENT_REQUEST_LOAD_FRIENDS = 6;

  /**
   * REQUEST_FRIEND_PICS is 8 while SET_APP_ID is 7, so numbering does not follow declaration
   * order; only the values matter.
   */
  public final static int SOCIAL_EVENT_REQUEST_FRIEND_PICS = 8;
  public final static int SOCIAL_EVENT_SET_APP_ID = 7;
  public final static int SOCIAL_EVENT_FREE_ALL_FRIEND_PICS = 9;
  public final static int SOCIAL_EVENT_QUEUE_FEED_PROMPT = 10;
  public final static int SOCIAL_EVENT_QUEUE_FEED_HEADER = 11;
  public final static int SOCIAL_EVENT_QUEUE_FEED_BODY = 12;
  public final static int SOCIAL_EVENT_SUBMIT_QUEUED_FEED = 13;
  public final static int SOCIAL_EVENT_QUEUE_FRIEND_MESSAGE = 14;
  public final static int SOCIAL_EVENT_QUEUE_FRIEND_UID = 15;
  public final static int SOCIAL_EVENT_QUEUE_FRIEND_LINK = 16;
  public final static int SOCIAL_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK = 17;
  public final static int SOCIAL_EVENT_QUEUE_FRIEND_IMAGE_URL = 18;

  public final static int SOCIAL_EVENT_SUBMIT_QUEUED_FRIEND_FEED = 19;
  
  public final static int SOCIAL_EVENT_REQUEST_FRIEND_NAME_FROM_UID = 20;

  public final static int SOCIAL_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE = 21;

  public final static int SOCIAL_EVENT_SET_SECRET_ID = 22;
  
  public final static int SOCIAL_EVENT_SESSION_VALID = 23;
  
  public final static int SOCIAL_EVENT_QUEUE_FEED_CAPTION = 24;
  
  public static final int SOCIAL_EVENT_DISPLAY_ACHIEVEMENTS = 25;
  public static final int SOCIAL_EVENT_DISPLAY_LEADERBOARDS = 26;
  public final static int SOCIAL_EVENT_REPORT_SCORE = 27;

  public final static int SOCIAL_EVENT_ACHIEVEMENT_PROGRESS = 28;
  
  public final static int SOCIAL_EVENT_DISPLAY_FRIENDREGUEST = 29;


  /**
   * Friend data is addressed as a pair of slots, UID at index 0 and name at index 1.
   */
  public final static int SOCIAL_NUM_FRIENDS_INDEXES = 2;

  public static final int SOCIAL_FRIENDS_UID_INDEX =0;
  public static final int SOCIAL_FRIENDS_NAME_INDEX=1;

  static public void javaToNativeFacebook(int eventID, int iParam, byte[] buf, char[][] arrays) {
    javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_FACEBOOK, eventID, iParam, buf, arrays);
  }

  /**
   * Overloads without arrays pass null for stringArrays.
   */
  static public void javaToNativeFacebook(int eventID, int iParam, byte[] buf) {
    javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_FACEBOOK, eventID, iParam, buf, null);
  }

  static public void javaToNativeOpenFeint(int eventID, int iParam, byte[] buf, char[][] arrays) {
    javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_OPENFEINT, eventID, iParam, buf, arrays);
  }

  static public void javaToNativeOpenFeint(int eventID, int iParam, byte[] buf) {
    javaToNativeSocialNetwork(ANDROID_SOCIAL_TYPE_OPENFEINT, eventID, iParam, buf, null);
  }

  public static native void javaToNativeSocialNetwork(int soicalType, int eventID, int iParam, byte[] buf, char[][] stringArrays);

  /**
   * Returns the handler's int result unchanged; incoming string data is a single char array, while
   * the outgoing native call takes an array of char arrays.
   */
  public static int socialNetworkEvent(int socialType, int eventID, int iParam, byte[] buf, char[] stringArrays) {
    if(socialType == ANDROID_SOCIAL_TYPE_FACEBOOK) {
      return GluFBConnect.facebookEvent(eventID, iParam, buf, stringArrays);
    } else if(socialType == ANDROID_SOCIAL_TYPE_OPENFEINT) {
      return GluOpenFeint.openFeintEvent(eventID, iParam, buf, stringArrays);
    } else {
      return 0;
    }
  }


  /**
   * Message type 0 is used for push and 1 for local notifications, each with param 0.
   */
  public static void SendPushNotification()
  {
    GluGServeCallback.javaToNativeSendMessage(0, 0);
  }

  public static void SendLocalNotification()
  {
    GluGServeCallback.javaToNativeSendMessage(1, 0);
  }

  public static native void javaToNativeSendMessage(int a_messageType, int a_param);


  public static native int isGamePaused();


  /**
   * Returns the alert or payload bytes for GET_EVENT_STRING and GET_EXTRA_STRING, a single byte 1
   * when QUERY_PUSH_REFUSED finds push disabled, and null otherwise. For example,
   * QUERY_PUSH_REFUSED with push enabled leaves iRet at 0 and returns null rather than a zero
   * byte, so null doubles as false.
   */
  static public byte[] pushEvent(int event, int iParam, byte[] data)
  {
    int iRet=0;
    if(event==GluEmbeddedPush.PUSH_EVENT_SETUP_KEY)
    {
      // The key and secret bytes are decoded with the platform default charset.
      GluEmbeddedPush.SetupKey(new String(data));
    }
    else if(event==GluEmbeddedPush.PUSH_EVENT_SETUP_SECRET)
    {
      GluEmbeddedPush.SetupSecret(new String(data));
    }
    else if(event==GluEmbeddedPush.PUSH_EVENT_REGISTER)
    {
      // Register reads the stored key and secret, so it must come after both setup events.
      GluEmbeddedPush.Register();
    }
    else if(event==GluEmbeddedPush.PUSH_EVENT_GET_EVENT_STRING)
    {
      return GluEmbeddedPush.getCurrentAlert();
    }
    else if(event==GluEmbeddedPush.PUSH_EVENT_GET_EXTRA_STRING)
    {
      return GluEmbeddedPush.getCurrentPayload();
    }
    else if(event ==GluEmbeddedPush.PUSH_EVENT_QUERY_PUSH_REFUSED)
    {
    	iRet = GluEmbeddedPush.isPushDisabled() ? 1 : 0;
    }
    else if(event ==GluEmbeddedPush.PUSH_EVENT_USER_REQUESTED_PUSH)
    {
      GluEmbeddedPush.togglePushSetting(iParam);//0=disable 1=enable
    }
    // Only non-zero results become a one-byte array; the mask keeps the low 8 bits of iRet.
    return iRet==0 ? null : (new byte[]{(byte) (iRet&0xFF)});
  }
  
  /**
   * Enable and disable are handled here even when no manager instance exists; every other event
   * needs OfflineNotificationManager.instance and returns 0 with a log line when it is null.
   */
  public static int notificationEvent(int eventID, 
                                       long fireDate,
                                       long expirationDate, 
                                       char[] message, 
                                       char[] userData
                                       )
  {
    // 11 disables the offline notification service, 10 enables it
    if(eventID == OfflineNotificationManager.NOTIFICATION_EVENT_SET_DISABLED)
    {
      OfflineNotificationManager.m_onmEnabled = 0;
      OfflineNotificationManager.saveONMEnabled();
      OfflineNotificationManager.unloadONMService();
      return 0;
    }
    else if(eventID == OfflineNotificationManager.NOTIFICATION_EVENT_SET_ENABLED)
    {
      OfflineNotificationManager.m_onmEnabled = 1;
      // Enabling loads the service with the current Unity activity before saving the flag, whereas
      // disabling saves first and then unloads.
      OfflineNotificationManager.loadONMService(UnityPlayer.currentActivity);
      OfflineNotificationManager.saveONMEnabled();
      return 0;
    }
    else if(OfflineNotificationManager.instance == null)
    {
      GServeDebug.log("Notification mgr null.");
      return 0;
    }
    else
    {
      // The manager's own result is returned to the caller unchanged.
      return OfflineNotificationManager.instance.handleEvent(eventID, 
                                                fireDate, 
                                                expirationDate, 
                                                message, 
                                                userData);
    }
  }

}
