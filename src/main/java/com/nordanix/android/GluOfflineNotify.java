/*
 * Receives system and app broadcasts and keeps the offline notification service in step with them.
 * Each broadcast first points the manager's save directory at the app's private etc folder, then
 * branches on the action. Boot and the two app-specific actions load or unload the service
 * according to the stored enabled flag, shutdown unloads it, and screen-on asks an existing
 * manager to process its queue at the current time.
 */
package com.nordanix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GluOfflineNotify extends BroadcastReceiver
{
  /**
   * processReceive is static, so other code can run the same handling without a receiver instance.
   */
  public void onReceive(final Context context, final Intent intent)
  {
    processReceive(context, intent);
  }
  
  public static void processReceive(final Context context, final Intent intent)
  {
    GServeDebug.log("GluOfflineNotify.onReceive()");
    // Set on every broadcast, before any action branch runs.
    OfflineNotificationManager.m_saveDirectory = GluGServeUtil.filePathWithEnder(context.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
    if(intent != null)
    {
      final String sAction = intent.getAction();
      GServeDebug.log("GluOfflineNotify action=" + sAction);
      if (sAction.equals("android.intent.action.BOOT_COMPLETED"))
      {
        GServeDebug.log("GluOfflineNotify.onReceive(BOOT_COMPLETED)");
        if(OfflineNotificationManager.getONMEnabled())
        {
          OfflineNotificationManager.loadONMService(context);
        }
      }
      else if (sAction.equals("android.intent.action.ACTION_SHUTDOWN"))
      {
        GServeDebug.log("GluOfflineNotify.onReceive(ACTION_SHUTDOWN)");

        OfflineNotificationManager.unloadONMService();
      }
      else if (sAction.equals("android.intent.action.SCREEN_ON"))
      {
        GServeDebug.log("GluOfflineNotify.onReceive(SCREEN_ON)");
        if (OfflineNotificationManager.instance != null){
            // The queue is processed against wall-clock time in milliseconds, and nothing happens
            // when no manager exists yet.
            OfflineNotificationManager.instance.processNotificationQueue(
              java.lang.System.currentTimeMillis());
        }
      }
      else if (sAction.equals("com.nordanix.android.ONM_TOGGLED_BY_USER"))
      {
        GServeDebug.log("GluOfflineNotify.onReceive(com.nordanix.android.ONM_TOGGLED_BY_USER)");
        // The stored flag is written back as read, then the service is loaded or unloaded to match
        // it.
        if(OfflineNotificationManager.getONMEnabled())
        {
          // m_onmEnabled is static, so this works with no manager created.
          OfflineNotificationManager.instance.m_onmEnabled = 1;
          OfflineNotificationManager.saveONMEnabled();
          OfflineNotificationManager.loadONMService(context);
        }
        else
        {
          OfflineNotificationManager.instance.m_onmEnabled = 0;
          OfflineNotificationManager.saveONMEnabled();
          OfflineNotificationManager.unloadONMService();
        }
      }
      else if (sAction.equals("com.nordanix.android.GAME_QUIT"))
      {
        // GAME_QUIT applies the same load-or-unload rule as the user toggle action above.
        GServeDebug.log("OfflineNotificationManager.getONMEnabled("+OfflineNotificationManager.getONMEnabled()+")");
        if(OfflineNotificationManager.getONMEnabled())
        {
          OfflineNotificationManager.instance.m_onmEnabled = 1;
          OfflineNotificationManager.saveONMEnabled();
          OfflineNotificationManager.loadONMService(context);
        }
        else
        {
          OfflineNotificationManager.instance.m_onmEnabled = 0;
          OfflineNotificationManager.saveONMEnabled();
          OfflineNotificationManager.unloadONMService();
        }
      }
    }
  }
}
