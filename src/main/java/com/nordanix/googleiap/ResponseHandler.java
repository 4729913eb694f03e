/*
 * Passes the billing service's answers to whichever PurchaseObserver was last registered, through
 * static methods that any thread may call. Registration replaces the single static observer, and
 * each delivery reads it once and drops the answer, or only logs for the buy page, when none is
 * set. Purchase results are forwarded with a fixed quantity of one.
 */
package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Hands the billing service's answers to the one registered PurchaseObserver; answers that
 * arrive while none is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * A later register replaces the earlier observer; only one receives answers at a time.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the observer whichever one is passed in.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		// Copying the field to a local means the null check and the call use the same observer
		// even if unregister runs in between.
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}

	public static void checkSubscriptionSupportedResponse(boolean supported) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.onSubscriptionSupported(supported);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			// The buy page needs the observer's activity to start from, so without one the answer
			// is logged and lost.
			Debug.log("UI is not running");
			return;
		}
		observer.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * Called once for each verified order; every order is for a quantity of one.
	 */
	public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime, String developerPayload) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			// The quantity is always passed as 1; each order in the signed data arrives as its own
			// call.
			observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	public static void responseCodeReceived(Context context, RequestPurchase request,
			Consts.ResponseCode responseCode) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
