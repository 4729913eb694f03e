package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Receives the billing answers that ResponseHandler hands on, and opens the Market's buy page
 * from the activity.
 */
public abstract class PurchaseObserver {
	/**
	 * Buy pages are started from this activity for as long as the observer is registered.
	 */
	private final Activity m_activity;

	/**
	 * Every callback runs on the thread that delivers the answer; the handler is not used.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		m_activity = activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onSubscriptionSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Starts the buy page as part of the activity's task, so the Market's page returns to the
	 * game when it closes.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// Flag mask and values of 0 leave the intent's flags unchanged; a failed send is only
			// logged, and no callback is made.
			m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Debug.log("error starting buy page activity", e);
		}
	}
}
