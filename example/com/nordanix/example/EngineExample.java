/*
 * The start: does the engine's part and no more. It sets up the activity, calls GServeInit, gives
 * the stand-ins their input, sends events through the plug-in's entry points as the native layer
 * does, and lets the stand-ins print what the engine (UnitySendMessage) and the native layer
 * receive. Run it with: mvn -q -Pexample test
 */
package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.admarvel.android.ads.AdMarvelView;
import com.facebook.android.Facebook;
import com.nordanix.android.GluGServeCallback;
import com.nordanix.android.GluGServeUtil;
import com.nordanix.android.OfflineNotificationManager;
import com.nordanix.android.admarvel.GluAdMarvel;
import com.nordanix.android.iap.GluGoogleIAP;
import com.nordanix.android.iap.IAP;
import com.nordanix.android.iap.IAPJava;
import com.nordanix.nativelayer.NativeLayer;
import com.unity3d.player.UnityPlayer;
import com.urbanairship.push.IntentReceiver;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	private static boolean nativeGot(int type, int event) {
		synchronized (NativeLayer.calls) {
			for (NativeLayer.Call call : NativeLayer.calls) {
				if (call.type == type && call.event == event) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void run() throws Exception {
		EngineHost host = new EngineHost();
		System.out.println("== GServeInit");
		GluGServeUtil.GServeInit();
		host.settle();

		System.out.println("== Facebook: app id, login as a user with two friends, friends fetched");
		Facebook.putGraph("/me", new JSONObject("{\"id\":\"1001\",\"name\":\"Ada Player\"}"));
		Facebook.putGraph("me/friends", new JSONObject(
				"{\"data\":[{\"id\":\"2002\",\"name\":\"zoe\"},{\"id\":\"2003\",\"name\":\"Bob\"}]}"));
		// Event 7 hands over the app id first; FacebookTest shows that a login without it sends
		// nothing.
		GluGServeCallback.socialNetworkEvent(1, 7, 0, null, "164529".toCharArray());
		GluGServeCallback.socialNetworkEvent(1, 1, 0, null, null);
		// The login finishes on another thread, so the run waits for native event (1, 4) instead
		// of settling once.
		host.await("the login", () -> nativeGot(1, 4));
		GluGServeCallback.socialNetworkEvent(1, 6, 0, null, null);
		host.await("the friends", () -> nativeGot(1, 9));

		System.out.println("== A push arrives; its alert is read back with pushEvent 5");
		host.activity.sendBroadcast(new Intent(IntentReceiver.ACTION_PUSH_RECEIVED)
				.setPackage(host.activity.getPackageName())
				.putExtra(IntentReceiver.EXTRA_ALERT, "Your energy is full")
				.putExtra(IntentReceiver.EXTRA_PAYLOAD, "{\"energy\":5}"));
		host.settle();
		// The last byte of the answer is the terminating zero, which the print leaves out.
		byte[] alert = GluGServeCallback.pushEvent(5, 0, null);
		System.out.println("pushEvent(5) -> \"" + new String(alert, 0, alert.length - 1, StandardCharsets.UTF_8) + "\"");

		System.out.println("== Local notifications: enabled, one instant, one due a second later");
		GluGServeCallback.notificationEvent(10, 0, 0, null, null);
		host.settle();
		GluGServeCallback.notificationEvent(13, 1, 0, null, null);
		GluGServeCallback.notificationEvent(4, 0, 0, "Come back and play".toCharArray(), null);
		NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("system notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		GluGServeCallback.notificationEvent(5, 1000, 0, "Your crops are ready".toCharArray(), "crops".toCharArray());
		// The notification was scheduled 1000 ms ahead; sleeping 1100 ms puts it past due before
		// the screen-on broadcast and the wait for native event (1, 0).
		Thread.sleep(1100);
		host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).setPackage(host.activity.getPackageName()));
		host.await("the due notification", () -> nativeGot(1, 0));
		OfflineNotificationManager.unloadONMService();

		System.out.println("== In-app purchase: init, billing found supported after ticks, a buy answered unpaid");
		IAPJava.iapEvent(4, 0, "IAPCallbacks".getBytes());
		host.settle();
		IAPJava.iapEvent(6, 100, null);
		host.settle();
		System.out.println("iapEvent(1) IAP supported -> " + IAPJava.iapEvent(1, 0, null));
		IAPJava.iapEvent(2, 0, "gem_pack_1".getBytes());
		// The purchase runs on a thread of a GluGoogleIAP nested class; it is joined before the
		// answer is waited for.
		host.join(GluGoogleIAP.class);
		host.await("the purchase answer", () -> {
			IAPJava.iapEvent(6, 100, null);
			return !UnityPlayer.messages.isEmpty();
		});
		IAP.destroyIAPInstance();

		System.out.println("== Ad banner: created, ticked, shown at the bottom");
		GluAdMarvel ad = new GluAdMarvel(host.activity, 101, 202);
		ad.tick(16);
		host.settle();
		ad.showAd(7, -1, -1);
		host.settle();
		System.out.println("ad requested for site " + AdMarvelView.lastSiteId + " with " + AdMarvelView.lastTargetParams
				+ "; banner visible: " + ad.isVisible());
	}
}
