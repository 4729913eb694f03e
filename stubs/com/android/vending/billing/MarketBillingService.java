/*
 * Stand-in for the Market's in-app billing service (a billing service, not rebuilt). It answers
 * each request of the version 1 and 2 protocol with RESPONSE_CODE and REQUEST_ID, then broadcasts
 * that request's RESPONSE_CODE to the app, as the Market does. It answers unpaid: a purchase
 * request gets a buy page that takes no payment, and the purchase's RESPONSE_CODE is RESULT_ERROR.
 * Only a test's own call (setPurchaseAnswer) may set another answer. It has no purchases, so it
 * never sends PURCHASE_STATE_CHANGED.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;

	/** Every request received, oldest first. */
	public final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

	private final Context m_context;
	private long m_nextRequestId = 1;
	private volatile boolean m_billingSupported = true;
	private volatile int m_purchaseAnswer = RESULT_ERROR;

	public MarketBillingService(Context context) {
		m_context = context;
	}

	public void setBillingSupported(boolean supported) {
		m_billingSupported = supported;
	}

	/** For a test only: the RESPONSE_CODE that purchases are answered with. */
	public void setPurchaseAnswer(int responseCode) {
		m_purchaseAnswer = responseCode;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		String method = request.getString("BILLING_REQUEST");
		int apiVersion = request.getInt("API_VERSION");
		boolean subscription = "subs".equals(request.getString("ITEM_TYPE"));
		Bundle response = new Bundle();
		int code;
		if (!m_context.getPackageName().equals(request.getString("PACKAGE_NAME"))
				|| apiVersion < 1 || apiVersion > 2 || (subscription && apiVersion < 2)) {
			code = RESULT_DEVELOPER_ERROR;
		} else if (!m_billingSupported) {
			code = RESULT_BILLING_UNAVAILABLE;
		} else if ("CHECK_BILLING_SUPPORTED".equals(method)
				|| "REQUEST_PURCHASE".equals(method) || "RESTORE_TRANSACTIONS".equals(method)
				|| "GET_PURCHASE_INFORMATION".equals(method) || "CONFIRM_NOTIFICATIONS".equals(method)) {
			code = RESULT_OK;
		} else {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		}

		long requestId = m_nextRequestId++;
		response.putLong("REQUEST_ID", requestId);
		int answer = code;
		if ("REQUEST_PURCHASE".equals(method) && code == RESULT_OK) {
			Intent buyPage = new Intent("com.android.vending.billing.BUY")
					.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_context, (int) requestId, buyPage, 0));
			answer = m_purchaseAnswer;
		}
		m_context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.setPackage(m_context.getPackageName())
				.putExtra("request_id", requestId)
				.putExtra("response_code", answer));
		return response;
	}
}
