/*
 * Stand-in for the push service's receiver (Urban Airship, not rebuilt). Register(key, secret)
 * signs the app up: the service answers with a registration broadcast carrying a new APID. An
 * arriving push is a broadcast with its alert and extra, handed to GluEmbeddedPush; the service
 * drops pushes while the user has push turned off.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.GluEmbeddedPush;
import com.nordanix.android.GluGServeCallback;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class IntentReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_PAYLOAD = "com.urbanairship.push.EXTRA";

	/** The application key and secret of the last registration. */
	public static volatile String registeredKey;
	public static volatile String registeredSecret;
	private static volatile boolean sEnabled = true;

	public static void Register(String key, String secret) {
		registeredKey = key;
		registeredSecret = secret;
		if (key == null || secret == null) {
			return;
		}
		Context context = UnityPlayer.currentActivity;
		context.sendBroadcast(new Intent(ACTION_REGISTRATION_FINISHED).setPackage(context.getPackageName())
				.putExtra(EXTRA_APID, UUID.randomUUID().toString()));
	}

	public static void setEnabledDisabled() {
		sEnabled = !GluEmbeddedPush.isPushDisabled();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION_FINISHED.equals(action)) {
			GluEmbeddedPush.setUserAPID(intent.getStringExtra(EXTRA_APID));
		} else if (ACTION_PUSH_RECEIVED.equals(action) && sEnabled) {
			GluEmbeddedPush.setPendingData(intent.getStringExtra(EXTRA_ALERT), intent.getStringExtra(EXTRA_PAYLOAD));
			GluGServeCallback.SendPushNotification();
		} else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			GluEmbeddedPush.setNotificationLaunchedGame(true);
		}
	}
}
