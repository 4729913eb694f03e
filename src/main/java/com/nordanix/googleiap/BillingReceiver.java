/*
 * Turns the Market's billing broadcasts into start commands for the GluGoogleIAP service. A notify
 * broadcast becomes a request for purchase information carrying only its notification id, the two
 * answer broadcasts keep their action and all extras, and any other action starts nothing.
 */
package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Hands the Market's billing broadcasts to the GluGoogleIAP service as the commands its
 * handleCommand reads.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent command = new Intent(context, GluGoogleIAP.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			command.setAction("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
			// Only the notification id is forwarded; the service fetches the order details with
			// it.
			command.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)
				|| "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			command.setAction(action);
			command.putExtras(intent);
		} else {
			// Unknown actions return before startService, so they never wake the service.
			return;
		}
		context.startService(command);
	}
}
