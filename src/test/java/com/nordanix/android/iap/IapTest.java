/*
 * Drives the in-app purchase bridge end to end under Robolectric through numbered IAPJava.iapEvent
 * events, with EngineHost supplying the activity and an in-process Market billing service. Tests
 * start the bridge, tick it with elapsed milliseconds and fake the Market's IN_APP_NOTIFY and
 * PURCHASE_STATE_CHANGED broadcasts. They then check the billing requests the service recorded,
 * the messages sent to the engine object "Shop", the log and the secure save files. The refund and
 * restore tests destroy the instance and init again to model a new session.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.example.EngineHost;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.Security;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
	/**
	 * The engine payload for a failed purchase, compared whole.
	 */
	private static final String FAILED = "<UnityIAP_Key=BuyProductState>BP_FAILED</UnityIAP_Key>";
	private EngineHost host;

	@Before
	public void setUp() {
		host = new EngineHost();
		// The key is static and two tests set it, so it is cleared before each test to keep one
		// test's verification state out of the next.
		Security.BASE64_ENCODED_PUBLIC_KEY = null;
	}

	@After
	public void tearDown() {
		// Destroying the instance after each test lets the next init build a fresh one.
		IAP.destroyIAPInstance();
	}

	private static int iap(int event, int intParam, String param) {
		// Passes the event number, an int and the text as bytes in the default charset; null text
		// stays null.
		return IAPJava.iapEvent(event, intParam, param == null ? null : param.getBytes());
	}

	/** Init, then one tick that runs the queued support checks and one that may restore. */
	private void init() {
		iap(4, 0, "Shop");
		host.settle();
		// A tick passes elapsed milliseconds in intParam; the settle after each lets the work it
		// queued finish.
		iap(6, 100, null);
		host.settle();
		iap(6, 100, null);
		host.settle();
	}

	private List<Bundle> requests(String method) {
		List<Bundle> ret = new ArrayList<Bundle>();
		// The billing service appends to this synchronized list, and such a list has to be locked
		// by hand while it is iterated.
		synchronized (host.billing.requests) {
			for (Bundle request : host.billing.requests) {
				if (method.equals(request.getString("BILLING_REQUEST"))) {
					ret.add(request);
				}
			}
		}
		return ret;
	}

	private List<String> engine(String method) {
		List<String> ret = new ArrayList<String>();
		synchronized (UnityPlayer.messages) {
			for (String[] message : UnityPlayer.messages) {
				// Each message holds the target object, the method and the payload; only messages
				// to "Shop" count.
				if (message[0].equals("Shop") && message[1].equals(method)) {
					ret.add(message[2]);
				}
			}
		}
		return ret;
	}

	private void buy(String product) {
		iap(2, 0, product);
		// The host's join on GluGoogleIAP and the settle let the buy's work finish before the test
		// checks what reached the billing service.
		host.join(GluGoogleIAP.class);
		host.settle();
	}

	private void tickUntilAnswered() {
		// Ticks 100 ms at a time until the engine gets a purchase answer; the text names what is
		// being waited for.
		host.await("the purchase answer", () -> {
			iap(6, 100, null);
			return !engine("Callback_BuyProductComplete").isEmpty();
		});
	}

	private void market(String action, Intent extras) {
		// The broadcast is limited to the app's own package, and settling lets the receivers
		// handle it before the caller checks.
		host.activity.sendBroadcast(extras.setAction(action).setPackage(host.activity.getPackageName()));
		host.settle();
	}

	/** The Market's answer to GET_PURCHASE_INFORMATION, here unsigned. */
	private void purchaseStateChanged(long nonce, int purchaseState, String productId, String signature) throws Exception {
		// The notificationId "n-1" matches the id notifyAndGetNonce announces, and the
		// purchaseTime is what the refund log is later read back against.
		JSONObject order = new JSONObject().put("notificationId", "n-1").put("orderId", "o-1")
				.put("productId", productId).put("purchaseState", purchaseState).put("purchaseTime", 1700000000000L);
		String signed = new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
		market("com.android.vending.billing.PURCHASE_STATE_CHANGED",
				new Intent().putExtra("inapp_signed_data", signed).putExtra("inapp_signature", signature));
	}

	/** The nonce of the purchase information asked for after an IN_APP_NOTIFY. */
	private long notifyAndGetNonce() {
		market("com.android.vending.billing.IN_APP_NOTIFY", new Intent().putExtra("notification_id", "n-1"));
		List<Bundle> asked = requests("GET_PURCHASE_INFORMATION");
		// The newest GET_PURCHASE_INFORMATION must ask for the announced id; its nonce is what the
		// reply has to echo.
		assertEquals("n-1", asked.get(asked.size() - 1).getStringArray("NOTIFY_IDS")[0]);
		return asked.get(asked.size() - 1).getLong("NONCE");
	}

	@Test
	public void initFindsBillingSupportedAndAnswersTheQueries() {
		init();
		// Init sends two support checks.
		assertEquals(2, requests("CHECK_BILLING_SUPPORTED").size());
		// With billing supported these queries answer as below; the unsupported test shows events
		// 1, 21 and 16 turning to 0.
		assertEquals(1, iap(1, 0, null));
		assertEquals(1, iap(21, 0, null));
		assertEquals(1, iap(16, 0, null));
		assertEquals(-1, iap(5, 0, null));
		assertEquals(1, iap(7, 0, "gem"));
		assertEquals(1, iap(8, 0, "gem"));
		assertEquals(0, iap(9, 0, null));
		assertEquals(1, iap(12, 0, null));
		assertEquals(1, iap(15, 0, null));
		assertEquals(0, iap(14, 0, "gem"));
	}

	@Test
	public void unsupportedBillingAnswersNoAndFailsABuyAtOnce() {
		host.billing.setBillingSupported(false);
		init();
		assertEquals(0, iap(1, 0, null));
		assertEquals(0, iap(21, 0, null));
		assertEquals(0, iap(16, 0, null));
		// Without a settle or tick the failure is already there, and no REQUEST_PURCHASE is sent.
		iap(2, 0, "gem");
		assertEquals(1, engine("Callback_BuyProductComplete").size());
		assertEquals(FAILED, engine("Callback_BuyProductComplete").get(0));
		assertTrue(requests("REQUEST_PURCHASE").isEmpty());
	}

	@Test
	public void aBuyAnsweredUnpaidFails() {
		init();
		// A buy made while another is pending is not sent, so only the first product reaches the
		// service, lower-cased from "Gem_Pack" to "gem_pack".
		iap(2, 0, "Gem_Pack");
		buy("other");
		// The billing service answers purchases with RESULT_ERROR by default, which ends as
		// BP_FAILED, reported once.
		tickUntilAnswered();
		assertEquals(1, requests("REQUEST_PURCHASE").size());
		assertEquals("gem_pack", requests("REQUEST_PURCHASE").get(0).getString("ITEM_ID"));
		assertEquals(1, engine("Callback_BuyProductComplete").size());
		assertEquals(FAILED, engine("Callback_BuyProductComplete").get(0));
	}

	@Test
	public void aCancelledBuyIsReportedAsCancelled() {
		init();
		// The ordinal of the bridge's response code is what the service broadcasts as
		// response_code.
		host.billing.setPurchaseAnswer(Consts.ResponseCode.RESULT_USER_CANCELED.ordinal());
		buy("gem");
		tickUntilAnswered();
		assertEquals("<UnityIAP_Key=BuyProductState>BP_CANCELLED</UnityIAP_Key>", engine("Callback_BuyProductComplete").get(0));
	}

	@Test
	public void aPurchaseWithNoAnswerTimesOut() {
		init();
		host.billing.setPurchaseAnswer(Consts.ResponseCode.RESULT_OK.ordinal());
		buy("gem");
		// With RESULT_OK the service sends no purchase state, so only time ends the purchase:
		// 59000 ms of ticks is not enough, 60000 in total fails it.
		iap(6, 59000, null);
		assertTrue(engine("Callback_BuyProductComplete").isEmpty());
		iap(6, 1000, null);
		assertEquals(FAILED, engine("Callback_BuyProductComplete").get(0));
	}

	@Test
	public void aCancelledOrderDuringAPurchaseFailsIt() throws Exception {
		init();
		host.billing.setPurchaseAnswer(Consts.ResponseCode.RESULT_OK.ordinal());
		buy("gem");
		// The reply echoes the nonce that was asked for and reports the order cancelled.
		purchaseStateChanged(notifyAndGetNonce(), Consts.PurchaseState.CANCELED.ordinal(), "gem", null);
		iap(6, 100, null);
		assertEquals(FAILED, engine("Callback_BuyProductComplete").get(0));
		// The cancelled order's notification is confirmed by its id.
		assertEquals("n-1", requests("CONFIRM_NOTIFICATIONS").get(0).getStringArray("NOTIFY_IDS")[0]);
	}

	@Test
	public void ordersThatFailTheCheckAwardNothing() throws Exception {
		init();
		host.billing.setPurchaseAnswer(Consts.ResponseCode.RESULT_OK.ordinal());
		buy("gem");
		// Sets a verification key; after this each of the three replies below is refused.
		iap(19, 0, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnotarealkey");
		// A signed reply whose signature the check does not accept.
		purchaseStateChanged(notifyAndGetNonce(), Consts.PurchaseState.PURCHASED.ordinal(), "gem", "c2lnbmF0dXJl");
		// A nonce the bridge never asked with.
		purchaseStateChanged(424242L, Consts.PurchaseState.CANCELED.ordinal(), "gem", null);
		// A matching nonce, but no signature while a key is set.
		purchaseStateChanged(notifyAndGetNonce(), Consts.PurchaseState.PURCHASED.ordinal(), "gem", null);
		iap(6, 100, null);
		assertTrue(engine("Callback_BuyProductComplete").isEmpty());
		assertTrue(requests("CONFIRM_NOTIFICATIONS").isEmpty());
		// Nothing is granted: no purchase answer, no confirmation and no giapa.dat written.
		assertFalse(new File(GluUtil.getSecureSaveDirectory() + "giapa.dat").exists());
	}

	@Test
	public void restoreRunsOnceAcrossSessions() {
		init();
		assertEquals(1, requests("RESTORE_TRANSACTIONS").size());
		// The restore leaves db_initialized in the activity's preferences, which outlive the IAP
		// instance.
		assertTrue(host.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		iap(6, 100, null);
		host.settle();
		IAP.destroyIAPInstance();
		init();
		iap(6, 100, null);
		// Because the flag is set, the second session's init and tick send no further restore.
		assertEquals(1, requests("RESTORE_TRANSACTIONS").size());
	}

	@Test
	public void keyProductDataAndProductIds() {
		init();
		iap(19, 0, "BASE64KEY");
		// Event 19 stores the text as the static key.
		assertEquals("BASE64KEY", Security.BASE64_ENCODED_PUBLIC_KEY);
		// Event 18 answers 0 and passes the product XML on to the engine unchanged.
		assertEquals(0, iap(18, 0, "<products/>"));
		assertEquals("<products/>", engine("Callback_RequestProductDataComplete").get(0));
		iap(20, 0, "Gem_Pack");
		// Event 20 maps the lower-cased id to the id as given.
		assertEquals("Gem_Pack", IAP.m_realToNativeProductIdHash.get("gem_pack"));
	}

	private File refundLog() {
		return new File(GluUtil.getSecureSaveDirectory() + "giapr.dat");
	}

	private void refund() throws Exception {
		init();
		purchaseStateChanged(notifyAndGetNonce(), Consts.PurchaseState.REFUNDED.ordinal(), "gem", null);
		// Destroying ends the session before the refund is handed on, so the refund remains only
		// in the log file.
		IAP.destroyIAPInstance();
	}

	private static int refundsHandedOn() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GluGame")) {
			// Each hand-on of gem's refund logs this entry line, so counting the lines counts the
			// hand-ons.
			if (item.msg.startsWith("Entering IAPJava.iapCallbackEvent(REMOVE_ITEM_ASYNCHRONOUSLY, 0, gem")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void aRefundIsLoggedAndHandedOnAtTheNextSession() throws Exception {
		refund();
		// The file carries a CRC32 that the check recomputes.
		assertTrue(GluUtil.verifySecureFile(refundLog()));
		try (FileInputStream in = GluUtil.getFISCrc32(refundLog())) {
			// The record holds the product id, then the order's purchase time, then a boolean that
			// is false at this point.
			assertEquals("gem", GluUtil.readString(in));
			assertEquals(1700000000000L, GluUtil.readLong(in));
			assertFalse(GluUtil.readBoolean(in));
		}
		// The refund is not handed on in the session that received it.
		assertEquals(0, refundsHandedOn());

		init();
		// The next session hands it on after a 60000 ms tick.
		iap(6, 60000, null);
		assertEquals(1, refundsHandedOn());
		IAP.destroyIAPInstance();
		init();
		iap(6, 60000, null);
		// A third session does not hand it on again.
		assertEquals(1, refundsHandedOn());
	}

	@Test
	public void aTamperedLogIsDropped() throws Exception {
		refund();
		try (RandomAccessFile file = new RandomAccessFile(refundLog(), "rw")) {
			// Changing one byte makes the CRC check fail.
			file.seek(8);
			file.write('h');
		}
		init();
		iap(6, 60000, null);
		assertEquals(0, refundsHandedOn());
		// A log that fails the check is deleted, and none of its refunds is handed on.
		assertFalse(refundLog().exists());
	}
}
