/*
 * Runs a background Android service that keeps a saved queue of scheduled local notifications and
 * shows each one when its display time arrives. Callers use handleEvent with numeric event codes
 * to add, remove, clear or fire notifications, read or clear the last shown payload, and switch an
 * enabled flag that is kept in its own file. Every change to the queue rewrites the queue file. A
 * polling thread started in onCreate calls processNotificationQueue, then sleeps until the
 * earliest pending display time, or for at most 20 seconds. That thread and the callers share the
 * queue and the last payload under the service object's monitor.
 */
package com.nordanix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class OfflineNotificationManager extends Service {
    /**
     * Action strings for intents passed to GluOfflineNotify.processReceive: one after the user
     * switches notifications on or off, one when the game quits.
     */
    public static final String INTENT_ACTION_ONM_TOGGLED = "com.nordanix.android.ONM_TOGGLED_BY_USER";
    public static final String INTENT_ACTION_GAME_QUIT = "com.nordanix.android.GAME_QUIT";
    public static final String INTENT_PARAM_TOGGLED = "toggled";

    private static final String FILENAME = "onm";
    private static final int SLEEP_TIMER = 1000 * 20; // 20 seconds

    /**
     * Set in onCreate and cleared on destroy or unload; the static helpers and the polling loop
     * treat null as "service not running".
     */
    public static OfflineNotificationManager instance = null;
    /**
     * Set only by the SET_GAME_STATUS event; while true and the game is not paused, due
     * notifications go to the game instead of the system notification path.
     */
    private static boolean m_gameLanched = false;

    /**
     * Payload of the most recently displayed notification, read by HAS_PAYLOAD and reset by
     * CLEAR_PAYLOAD.
     */
    private String m_lastPayload = null;
    /**
     * Path prefix that file names are joined to directly; it is filled in onCreate, or lazily by
     * getONMEnabledFilename when the service never started.
     */
    static String m_saveDirectory = null;

    /**
     * Pending notifications in the order they were added; null until loadFile runs, so onCreate
     * must load the file before the thread starts.
     */
    private Vector<ONMObject> m_objects = null;

    // 50 millisecond window
    private Thread m_notificationThread = new Thread() {
        @Override
        public void run() {
            // Only run this if we haven't been shutdown.
            while ((instance != null) && (m_notificationThread != null)) {
                // Example: with now=1000 and one entry due at 6000, nextNotificationCheck drops
                // from 20950 to 6000, so the sleep is 6000-1000+50 = 5050 ms; with an empty queue
                // it is 20000 ms.
                long now = System.currentTimeMillis();

                instance.processNotificationQueue(now);

                // find next notification time
                // default to the next regular tick
                long nextNotificationCheck = now + SLEEP_TIMER - 50;

                // The queue is scanned under the same monitor as the synchronized methods, so
                // handleEvent cannot change it during the scan.
                synchronized (OfflineNotificationManager.this) {
                    for (int i = 0; i < m_objects.size(); ++i) {
                        if (nextNotificationCheck > m_objects.elementAt(i).displayAt)
                            nextNotificationCheck = m_objects.elementAt(i).displayAt;
                    }
                }

                GluGServeUtil.sleep(nextNotificationCheck - now + 50);
            }
        }
    };

    /**
     * Event codes accepted by handleEvent; the enable and disable codes are public so other
     * classes can pass them.
     */
    private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION                = 1;
    private static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATION             = 2;
    private static final int NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS        = 3;
    private static final int NOTIFICATION_EVENT_INSTANT_NOTIFICATION            = 4;
    private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW = 5;
    private static final int NOTIFICATION_EVENT_HAS_PAYLOAD                     = 6;
    private static final int NOTIFICATION_EVENT_GET_PAYLOAD_HASH                = 7;
    private static final int NOTIFICATION_EVENT_CLEAR_PAYLOAD                   = 8;
    private static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD = 9;
    public static final int NOTIFICATION_EVENT_SET_ENABLED                     = 10;
    public static final int NOTIFICATION_EVENT_SET_DISABLED                    = 11;
    private static final int NOTIFICATION_EVENT_GET_ENABLED_STATUS              = 12;
    private static final int NOTIFICATION_EVENT_SET_GAME_STATUS                 = 13;

    /**
     * Routes a GAME_QUIT intent through GluOfflineNotify using the service's application; it does
     * nothing when the service is not running.
     */
    public static void handleGameLetDestroy() {
        if(instance != null) {
            GluOfflineNotify.processReceive(instance.getApplication(), new Intent(INTENT_ACTION_GAME_QUIT));
        }
    }

    private String getSecureSaveDirectory() {
        // Reads the instance field, so it works only after onCreate has assigned it.
        String path = instance.getApplication().getDir("etc", Context.MODE_PRIVATE).getAbsolutePath();
        return GluGServeUtil.filePathWithEnder(path);
    }

    public void onCreate() {
        // Order matters: instance is needed by getSecureSaveDirectory, the directory by loadFile,
        // and the loaded queue by the thread.
        instance = this;
        m_saveDirectory = getSecureSaveDirectory();
        loadFile();
        m_notificationThread.start();
    }

    public void onDestroy() {
        // The thread stops at its next loop check, after its current sleep ends; it is not
        // interrupted.
        destroyNotificationThread();
        instance = null;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void loadONMService(Context context) {
        // instance is set only once onCreate runs, so calls made before that can request the
        // service more than once.
        if (instance == null) {
            Intent onmService = new Intent(context, OfflineNotificationManager.class);
            context.startService(onmService);
            GServeDebug.log("######### Local Notification Start");
        }
    }

    public static void unloadONMService() {
        if (instance != null) {
            GServeDebug.log("######### Local Notification Shutdown");
            // Does the same shutdown work as onDestroy and also stops the service.
            instance.destroyNotificationThread();
            instance.stopSelf();
            instance = null;
        }
    }

    /**
     * One queued notification; displayAt and expiresAt are wall-clock milliseconds, compared with
     * System.currentTimeMillis.
     */
    private static class ONMObject {
        private long displayAt;
        private long expiresAt;
        private String message;
        private String payload;

        private ONMObject(long d, long e, String m, String p) {
            displayAt = d;
            expiresAt = e;
            message = m;
            payload = p;
        }
    }

    private void printNotification(ONMObject o, String header) {
        GServeDebug.log(header  +
                " exp="   + o.expiresAt +
                "  time=" + o.displayAt  +
                "  now="  + System.currentTimeMillis() +
                "  msg="  + o.message +
                "  payload=" + o.payload);
    }

    public synchronized void destroyNotificationThread() {
        // Clearing the field is the only stop signal the polling loop checks.
        m_notificationThread = null;
    }

    public synchronized void processNotificationQueue(long now) {
        GServeDebug.log("ONM ticking...now="+now);
        boolean modified = false;

        // Removing at index i shifts the next element down into slot i, so i steps back to
        // examine it in the same tick.
        for (int i = 0; i < m_objects.size(); ++i) {
            ONMObject obj = m_objects.elementAt(i);

            // Expiry is checked first, so an entry whose expiry has passed is dropped even if it
            // is also due, and is never shown.
            if (obj.expiresAt <= now) {
                printNotification(obj, "Notification expired. Removing...");
                m_objects.removeElementAt(i--);
                modified = true;
                continue;
            }

            if (obj.displayAt <= now) {
                m_lastPayload = obj.payload; // record the last display for return codes
                m_objects.removeElementAt(i--);
                modified = true;

                printNotification(obj, "Ready to display notification...");

                // isGamePaused returning 0 counts as running, so the game receives the
                // notification; otherwise the system path shows it.
                if (m_gameLanched && GluGServeCallback.isGamePaused() == 0) {
                    printNotification(obj, "send to unity ...");
                    GluGServeCallback.SendLocalNotification();
                } else {
                    printNotification(obj, "send notification...");
                    // The cast keeps only the low 32 bits of the millisecond timestamp as the
                    // notification number.
                    GluGServeUtil.sendNotification(obj.message, obj.payload, (int)obj.displayAt);
                }
            }
        }

        // Writes once per tick, and only when entries were removed.
        if (modified)
            saveFile();
    }

    public synchronized int handleEvent(int event, long displayAt, long expires, char[] messageChars, char[] payloadChars) {
        // A missing message becomes empty, a zero expiry means never expires, and a missing
        // payload falls back to the message text.
        String message = (messageChars == null) ? "" : new String(messageChars);
        long expiresAt = (expires != 0) ? expires : Long.MAX_VALUE;
        String payload = (payloadChars == null) ? message : new String(payloadChars);

        if(event == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW) {
            event = NOTIFICATION_EVENT_ADD_NOTIFICATION;
            // Turns a relative delay into an absolute time: a delay of 30000 at now=T gives
            // displayAt=T+30000, which is then handled as a normal add.
            displayAt = System.currentTimeMillis() + displayAt;
        }

        if(event == NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD) {
            // not hooked up yet
            return 0;
        }

        // Every event except add and remove is handled in this branch and returns here; only
        // HAS_PAYLOAD, GET_ENABLED_STATUS, a successful remove-all and a sent instant notification
        // return 1.
        if ((event != NOTIFICATION_EVENT_ADD_NOTIFICATION) && (event != NOTIFICATION_EVENT_REMOVE_NOTIFICATION))
        {
            if (event == NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS) { // remove all notifications
                if (m_objects.size() > 0) {
                    m_objects.removeAllElements();
                    saveFile();
                    return 1;
                }

                return 0;
            } else {
                if (event == NOTIFICATION_EVENT_INSTANT_NOTIFICATION) { // send the notification immediately
                    if (messageChars == null) {
                        GServeDebug.log("Null message when attempting instant notification.");
                        return 0;
                    }

                    GluGServeUtil.sendNotification(message, payload, 123);
                    return 1;
                } else if(event == NOTIFICATION_EVENT_HAS_PAYLOAD) {
                    // return code is whether or not there is a payload to deal with
                   return m_lastPayload == null ? 0 : 1;
                } else if(event == NOTIFICATION_EVENT_GET_PAYLOAD_HASH) {
                    // not supported
                } else if(event == NOTIFICATION_EVENT_CLEAR_PAYLOAD) {
                    m_lastPayload = null;
                } else if(event == NOTIFICATION_EVENT_SET_ENABLED || event == NOTIFICATION_EVENT_SET_DISABLED) {
                    // The value is cached in the static field before saveONMEnabled runs, since
                    // saving refuses the unknown value -1.
                    m_onmEnabled = (event == NOTIFICATION_EVENT_SET_ENABLED) ? 1 : 0;
                    saveONMEnabled();

                    // Needs a current Unity activity to reach the application context.
                    GluOfflineNotify.processReceive(UnityPlayer.currentActivity.getApplication(),
                            new Intent(INTENT_ACTION_ONM_TOGGLED));
                } else if(event == NOTIFICATION_EVENT_GET_ENABLED_STATUS) {
                    return getONMEnabled() ? 1 : 0;
                } else if(event == NOTIFICATION_EVENT_SET_GAME_STATUS) {
                    // The displayAt argument carries the game status here: any positive value
                    // means launched, and zero or less also triggers the game-quit handling.
                    m_gameLanched = (displayAt > 0);
                    if(!m_gameLanched)
                        handleGameLetDestroy();
                }

                return 0;
            }
        }

        if ((event == NOTIFICATION_EVENT_ADD_NOTIFICATION) || (event == NOTIFICATION_EVENT_REMOVE_NOTIFICATION)) {
            if(messageChars == null) {
                GServeDebug.log("Null message when adding/removing notification.  e="+event);
                return 0;
            }

            // Check if it's an exact repeat
            int index = -1;
            for (int i = 0; i < m_objects.size(); ++i) {
                ONMObject obj = m_objects.elementAt(i);
                // Matching compares message and both times but not payload, so two adds that
                // differ only in payload count as duplicates.
                if ((obj.message.equals(message)) && (displayAt == obj.displayAt) && (expiresAt == obj.expiresAt)) {
                    index = i;
                    break;
                }
            }

            // Remove succeeds only on an exact match and add only when no match exists; each
            // success saves the file and returns 1.
            if ((index != -1) && (event == NOTIFICATION_EVENT_REMOVE_NOTIFICATION)) {
                GServeDebug.log("Removing a notification..."+message);
                m_objects.removeElementAt(index);
                saveFile();
                return 1;
            } else if ((index == -1) && (event == NOTIFICATION_EVENT_ADD_NOTIFICATION)) {
                GServeDebug.log("Adding a notification..."+message);
                m_objects.addElement(new ONMObject(displayAt, expiresAt, message, payload));
                saveFile();
                return 1;
            }

            if (event == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
                // Repeated removal
                GServeDebug.log("Attempting to remove notification that doesn't exist.");
                return 0;
            }

            // Exact duplicate
            GServeDebug.log("Attempting to add a duplicate notification.");
        }

        return 0;
    }

    private void loadFile() {
        File f = new File(m_saveDirectory + FILENAME);

        m_objects = new Vector<ONMObject>();

        GServeDebug.log("Loading notification file...");
        if (!f.exists()) {
            GServeDebug.log("...is what this would say if the file existed.");
        } else {
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);


                // Each record is two longs then two strings, the same order saveFile writes;
                // reading goes on while the stream reports bytes left.
                while (fis.available() > 0) {
                    long displayAt = GluGServeUtil.readLong(fis);
                    long expiresAt = GluGServeUtil.readLong(fis);
                    String message = GluGServeUtil.readString(fis);
                    String payload = GluGServeUtil.readString(fis);

                    m_objects.addElement(new ONMObject(displayAt, expiresAt, message, payload));
                }
            } catch (Exception ex) {
                // On failure the method returns, and the records read before the error stay in the
                // queue.
                GServeDebug.log("Exception reading onm: " + ex, ex);

                return;
            }

            try {
                fis.close();
            } catch (Exception ex) {
            }
        }
    }

    private void saveFile() {
        File f = new File(m_saveDirectory + FILENAME);
        FileOutputStream fos;

        GServeDebug.log("Saving notification file...");

        try {
            // Overwrites the whole file with the full current queue, so an empty queue leaves an
            // empty file.
            fos = new FileOutputStream(f, false/*!append*/);

            for (int i = 0; i < m_objects.size(); ++i) {
                GluGServeUtil.writeLong(fos, m_objects.elementAt(i).displayAt);
                GluGServeUtil.writeLong(fos, m_objects.elementAt(i).expiresAt);
                GluGServeUtil.writeString(fos, m_objects.elementAt(i).message);
                GluGServeUtil.writeString(fos, m_objects.elementAt(i).payload);
            }
        } catch (Exception ex) {
            GServeDebug.log("Exception writing onm: " + ex, ex);

            return;
        }

        try {
            fos.close();
        } catch (Exception ex) {
        }
    }

    private static final String ONM_SETTING_FILENAME = "onm_on";
    /**
     * -1 means not yet known, 0 disabled, and any other value enabled.
     */
    public static int m_onmEnabled = -1;

    public static String getONMEnabledFilename() {
        // Lets the enabled flag be read or written before the service has set the directory.
        if (m_saveDirectory == null) m_saveDirectory = GluGServeUtil.getSecureSaveDirectory();
        return m_saveDirectory + ONM_SETTING_FILENAME;
    }

    public static boolean getONMEnabled() {
        // The cached value is used only while the service runs; otherwise the file is read every
        // time.
        if ((instance != null) && (m_onmEnabled != -1))
            return (m_onmEnabled != 0);

        File f = new File(getONMEnabledFilename());

        // A missing or empty settings file means disabled.
        if ((!f.exists()) || (f.length() == 0)) {
            return false;
        }

        try{
            FileInputStream fis = new FileInputStream(f);
            int retI = GluGServeUtil.readInt(fis);
            fis.close();

            // Caches only when the service exists, so a read made with no service running does not
            // fix the value for a later service.
            if (instance != null)
                m_onmEnabled = retI;

            if (retI == 0) {
                return false;
            }
        } catch (Exception ex) {
            GServeDebug.log("Exception reading onm enabled file.", ex);
            return false;
        }

        return true;
    }

    public static void saveONMEnabled() {
        // Saving requires a known value; otherwise nothing is written.
        if (m_onmEnabled == -1) {
            GServeDebug.log("Invalid call to saveONMEnabled()");
            return;
        }

        File f = new File(getONMEnabledFilename());

        try {
            FileOutputStream fos = new FileOutputStream(f, false/*!append*/);
            // Writes the flag as a single int, the form getONMEnabled reads back with readInt.
            GluGServeUtil.writeInt(fos, m_onmEnabled);
            fos.close();
        } catch (Exception ex) {
            GServeDebug.log("Exception saving onm enabled file.", ex);
        }
    }

}
