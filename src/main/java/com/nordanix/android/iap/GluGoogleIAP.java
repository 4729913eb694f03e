/*
 * Runs in-app purchasing against the Market billing service for a game layer that is reached
 * through IAPJava callbacks. Each billing call is wrapped as a BillingRequest subclass. A request
 * runs at once when the service binder is connected; otherwise the service is bound and the
 * request is queued in m_pendingRequests until tick replays it. Billing results arrive as intents
 * in onStart, are verified, and are passed through ResponseHandler to GluPurchaseObserver, which
 * sets m_purchasingState and records purchases and refunds in two GIAPSaveFile logs. tick, driven
 * with elapsed milliseconds, turns that state into success, failure, cancel or timeout callbacks
 * and polls the logs to hand stored items to the game, with ITEM_MANAGEMENT_LOCK shared by tick
 * and the billing callbacks.
 */
package com.nordanix.android.iap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Plays two roles: the system may create it as an Android Service to deliver billing intents,
 * while the constructor that takes an IAP builds the working instance that instance points to. All
 * working state is static, so whichever object the system starts still acts on that shared state.
 */
public class GluGoogleIAP extends Service implements ServiceConnection, IAP.IAPObject {
	/**
	 * Set by the working constructor; the static request classes and the save files call back
	 * through it, so it must be set before any request runs.
	 */
	public static GluGoogleIAP instance = null;

	private static final String DEFAULT_LANGUAGE = "en";
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Binder proxy to the billing service; null until onServiceConnected, and null again after a
	 * disconnect or a RemoteException, which makes runIfConnected report false.
	 */
	private static IMarketBillingService m_billingService;
	/**
	 * Requests waiting for the binder, replayed in FIFO order by runPendingRequests from tick.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests;
	/**
	 * Sent requests keyed by the request ID the service returned, so RESPONSE_CODE intents can be
	 * matched back to them; an entry is removed once its response arrives.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;
	private static Handler m_handler;
	private static GluPurchaseObserver m_purchaseObserver;
	/**
	 * Becomes true when the observer receives either support result; tick waits for it before
	 * restoring transactions.
	 */
	private static boolean m_billingVerified;
	/**
	 * Starts true so a purchase can be attempted before the support check answers; cleared by init
	 * or by the observer when support is denied.
	 */
	private static boolean m_billingSupported;
	private static boolean m_subscriptionSupported;
	/**
	 * Countdown timers in milliseconds, decremented by tick; each one is off while it equals its
	 * DO_NOT_RETRY constant.
	 */
	private static int m_initRetryTimer;
	/**
	 * While this is not the DO_NOT_RETRY value, a purchase is in progress; transactionInProgress
	 * and the observer rely on that.
	 */
	private static int m_purchaseTimeoutTimer;
	private static int m_asynchronousItemGiveTimer;
	private static int m_asynchronousItemRemoveTimer;
	/**
	 * One of the PURCHASING_STATE constants, written by the billing callbacks and the purchase
	 * thread and read by tick to finish the current purchase.
	 */
	private static int m_purchasingState;
	/**
	 * Set once a restore has been sent, queued or found unnecessary, which stops tick from asking
	 * again; the in-progress flag below blocks a second request while one is outstanding.
	 */
	private static boolean m_restoredTransactions;
	private static boolean m_restoreTransactionsInProgress;
	/**
	 * Lower-cased product ID of the purchase being made; used to match the PURCHASED notice to the
	 * current transaction and sent with the outcome callbacks.
	 */
	private static String m_savedProductId;
	private static boolean m_initialized;
	/**
	 * Non-null while the delayed purchase thread exists, which makes buyProduct ignore a second
	 * purchase.
	 */
	private static Thread m_buyProductThread;
	/**
	 * Persistent logs of purchases to award and refunds to remove; each record carries a consumed
	 * flag so that it is handled once.
	 */
	private static GIAPSaveFile m_purchasedItemLog;
	private static GIAPSaveFile m_refundedItemLog;
	/**
	 * Set when the purchase request is sent and cleared when tick awards the item.
	 */
	private static boolean m_purchasePending = false;
	private static final String GOOGLE_IAP_FAILED_STRING = "~";
	/**
	 * Guards m_purchasingState, the purchase timer and the item logs between tick,
	 * checkResponseCode and the observer's purchase-state callback.
	 */
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();

	/**
	 * Constructor used when the system creates the service.
	 */
	public GluGoogleIAP() {
		// Leaves the statics alone so that a copy created by the system does not reset the working
		// instance's state.
		super();
		Debug.log("ggiap instantiated by system. (don't initialize anything)");
	}
	/**
	 * Creates the working instance and registers it with IAP.
	 */
	public GluGoogleIAP(IAP fake) {
		super();
		// Must run first: it resets all shared state and creates both logs, which init and tick
		// use later.
		initStatics();
		Debug.log("ggiap instantiated intentionally");
		// Registers this object as the active IAP backend and as the instance that the nested
		// request classes call back through.
		IAP.instance = this;
		GluGoogleIAP.instance = this;
		// Borrows the activity as base context so that context calls such as bindService and
		// unbindService work on an object the system did not start.
		attachBaseContext(IAPJava.m_activity);
	}
	/**
	 * Resets every static to its starting value. The give timer starts armed, so the first tick
	 * polls the purchase log, while the remove timer starts off.
	 */
	private void initStatics() {
		Debug.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = null;
		m_purchaseObserver = null;
		m_billingVerified = false;
		m_billingSupported = true;
		m_subscriptionSupported = true;
		//the DO_NOT_RETRY values mark a disabled timer
		m_initRetryTimer = IAP_CONNECT_DO_NOT_RETRY;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_asynchronousItemGiveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;
		m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;
		m_savedProductId = null;
		m_initialized = false;
		m_buyProductThread = null;
		// Both logs are lazy; the files are read on first use, not here.
		m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}
	
	//callbacks/events from IAP
	@Override public final int getIAPId() { return 1; }
	/**
	 * Creates and registers the observer only on the first call, then checks billing and
	 * subscription support on every call. A check returns false only when the request could
	 * neither run nor be queued; in that case support is marked off and the retry timer is armed.
	 * The real support answer arrives later through the observer.
	 */
	@Override public void init() {
		Debug.log("init (google)");
		if (false == m_initialized) {
			// Registering makes ResponseHandler deliver billing results to this observer.
			m_purchaseObserver = new GluPurchaseObserver(m_handler);
			ResponseHandler.register(m_purchaseObserver);
			//start polling right away if items are still waiting to be handled
			if (m_purchasedItemLog.hasUnhandledItems()) {
				m_asynchronousItemGiveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;
			}
			if (m_refundedItemLog.hasUnhandledItems()) {
				m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;
			}
		}

		if (false == this.checkBillingSupported()) {
			m_billingSupported = false;
			m_initRetryTimer = IAP_CONNECT_RETRY_TIMER;
		}
		if (false == this.checkSubscriptionSupported()) {
			m_subscriptionSupported = false;
			m_initRetryTimer = IAP_CONNECT_RETRY_TIMER;
		}

		m_initialized = true;
	}
	@Override public final void onInventoryReceived(Hashtable<String, IAP.Inventory> inventory) {}
	@Override public final void onInventoryFailure() {}
	@Override public String getAttribute(int attribute, String productId) { return GOOGLE_IAP_FAILED_STRING; }
	@Override public final boolean isItemAvailable(String productId) { return true; }
	/**
	 * Lower-cases the ID but reports every product as consumable.
	 */
	@Override public int getProductType(String productId) {
		productId = this.getRealProductId(productId);
		Debug.log("this getting called? hope not...");
		return IAP.ANDROID_PRODUCT_TYPE_CONSUMABLE;
	}
	@Override public boolean isProductValid(String productId) {
		productId = this.getRealProductId(productId);
		Debug.log("or is this getting called? still hope not...");
		return true;
	}
	@Override public void setButtonVisible(int visible) {}
	@Override public void setButtonCenterXY(int packed_xy) {}
	@Override public boolean isIAPConnected() {
		return true;
	}
	/**
	 * Starts a purchase rather than a query; buyProduct lower-cases the ID itself.
	 */
	@Override public void querySingleProduct(String productId) {
		getRealProductId(productId);
		buyProduct(productId);
	}
	/**
	 * Reports the last known billing support flag, not the state of the binder connection.
	 */
	@Override public boolean isGoogleServiceConnected() {
		return m_billingSupported;
	}
	@Override public void restoreUnclaimedItems() {}
	@Override public final boolean hasInventoryLoaded() { return true; }
	/**
	 * Called with the elapsed milliseconds. It first drains queued requests or, once support is
	 * verified, starts a one-time restore of past transactions. Then, under the item lock, it
	 * finishes the current purchase from m_purchasingState and polls the two logs.
	 */
	@Override public void tick(int deltaMS) {
		if (m_pendingRequests.peek() != null) {
			this.runPendingRequests();
		}
		else if (false == m_restoredTransactions && true == m_billingSupported && true == m_billingVerified) {
			this.managedCallRestoreTransactions();
		}
		
		synchronized (ITEM_MANAGEMENT_LOCK) {
			//update purchase timer
			if (IAP_SERVER_COMMUNICATION_DO_NOT_RETRY != m_purchaseTimeoutTimer) {
				m_purchaseTimeoutTimer -= deltaMS;
				
				// Outcome states are checked before the timeout, so a success that lands on the
				// same tick the timer runs out is still awarded. Example: timer 500, delta 600 and
				// state SUCCEEDED gives the item rather than a timeout.
				if (PURCHASING_STATE_PURCHASE_SUCCEEDED == m_purchasingState) {
					m_purchasePending = false;
					// Marks the log record consumed and turns the timer off, which ends the
					// transaction.
					this.giveUserCurrentItem();
				} else if (PURCHASING_STATE_PURCHASE_FAILED == m_purchasingState) {
					this.currentItemFailed();
				} else if (PURCHASING_STATE_PURCHASE_USER_CANCELLED == m_purchasingState) {
					this.cancelCurrentItem();
				} else if (m_purchaseTimeoutTimer <= 0) {
					this.currentItemTimeout();
				}
			}
	
			//asynchronous process item poll timer
			if (IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY != m_asynchronousItemGiveTimer) {
				m_asynchronousItemGiveTimer -= deltaMS;
				// When the give timer runs out, logged purchases are awarded one at a time until
				// the game refuses one or none are left, and the timer is then rearmed, so polling
				// repeats for as long as tick runs.
				if (m_asynchronousItemGiveTimer <= 0) {
					boolean itemsAwarded = false;
					// tryGivingOneItem(false) returns false when the game declines; that record
					// stays first in line for the next poll.
					while (m_purchasedItemLog.hasUnhandledItems() && m_purchasedItemLog.tryGivingOneItem(false)) {
						itemsAwarded = true;
					}
					m_asynchronousItemGiveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;
					if (itemsAwarded) {
						// One notification per poll, however many items were awarded in it.
						IAPJava.iapCallbackEvent(IAP.IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED, 0, null);
					}
				}
			}
	
			//asynchronous refund poll timer
			if (IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY != m_asynchronousItemRemoveTimer) {
				m_asynchronousItemRemoveTimer -= deltaMS;
				// Refunds are applied until the log is empty or the game refuses one; a refusal
				// rearms the timer so the rest are retried later.
				if (m_asynchronousItemRemoveTimer <= 0) {
					while (m_refundedItemLog.hasUnhandledItems()) {
						if (!m_refundedItemLog.tryRefundingOneItem()) {
							//retry later
							m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;
							break;
						}
					}
				}
	
				// The timer can only be at or below zero here if every refund succeeded, so refund
				// polling is switched off; after a refusal the timer was rearmed and stays on.
				if (m_asynchronousItemRemoveTimer <= 0) {
					m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY;
				}
			}
		}
	}
	@Override public void onAppStart() {
		if (true == m_initialized) {
			// Re-registers the observer when the app starts again, pairing with the unregister in
			// onAppStop; nothing happens before init.
			ResponseHandler.register(m_purchaseObserver);
		}
	}
	@Override public void onAppStop() {
		if (true == m_initialized) {
			ResponseHandler.unregister(m_purchaseObserver);
		}
	}
	@Override public void onIAPDestroy() {
		ResponseHandler.unregister(null);
		// Drops the binding to the billing service; unbind tolerates not being bound.
		this.unbind();
	}
	@Override public boolean isIAPSupported() {
		// Below API level 4 the support flags are not consulted and both support queries answer
		// false.
		if (Build.VERSION.SDK_INT < 4) {
			return false;
		}
		return m_billingSupported;
	}
	@Override public boolean isSubscriptionSupported() {
		if (Build.VERSION.SDK_INT < 4) {
			return false;
		}
		return m_subscriptionSupported;
	}
	/**
	 * Ends one of four ways. A running purchase thread means the call is only logged. Unsupported
	 * billing reports failure at once. If unawarded logged purchases exist, they are forced to the
	 * game and no new purchase starts. Otherwise the timeout is armed, the state reset, and a
	 * thread sends the request after a one-second sleep while tick watches the state and the
	 * timer.
	 */
	@Override public void buyProduct(String productId) {
		String realProductId = getRealProductId(productId);
		// IAP receives the ID as given, while the billing request uses the lower-cased form.
		IAP.initSingleProduct(productId);
		if (null != m_buyProductThread) {
			Debug.log("Attempted to buy product while purchase in progress.");
		} else if (false == m_billingSupported) {
			IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, productId);
		} else if (this.forceAsynchronousPurchaseAward()) {
			//already handled...just, wait for it to finish processing the item
		} else {
			m_savedProductId = realProductId;
			// Arming the timer marks a transaction as in progress, which lets the observer match
			// the PURCHASED notice against m_savedProductId.
			m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_TIMEOUT;
			m_purchasingState = PURCHASING_STATE_NONE;
			m_buyProductThread = new Thread () {
				@Override public void run() {
					try {
						Thread.sleep(1000);
					}
					catch (Exception e) {
						Debug.log("Sleep for 1000 ms interrupted...somehow.", e);
					}
					// Reads m_savedProductId when the thread runs, after the sleep, rather than
					// capturing it when the thread is created.
					GluGoogleIAP.this.doBuyProduct(GluGoogleIAP.m_savedProductId);
					// Clearing the reference lets the next buyProduct through, whether or not the
					// request succeeded.
					m_buyProductThread = null;
				}
			};
			m_buyProductThread.start();
		}
	}
	//runs on the delayed purchase thread
	private void doBuyProduct(String realProductId) {
		Debug.log("Requesting purchase for " + realProductId);
		
		m_purchasePending = true;
		
		if (false == this.requestPurchase(realProductId)) {
			Debug.log("Request purchase failed for some reason. (probably bad connection)");
			m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
		}
	}
	/**
	 * Product IDs are handled in lower case from here on; for example "Gems_Monthly" becomes
	 * "gems_monthly", which RequestPurchase sends as a subscription because it ends in "monthly".
	 */
	@Override public String getRealProductId(String productId) {
		return productId.toLowerCase();
	}
	@Override public String getCurrencySymbol() {
		// Always formats with the English language and the US region, whatever the device settings
		// are.
		return IAP.getCurrencySymbol(DEFAULT_LANGUAGE, "US");
	}
	
	//gluiap specific callbacks
	private void giveUserCurrentItem() {
		m_purchasedItemLog.immediatelyGiveSpecificItem(m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}
	/**
	 * This and the two methods below end a purchase the same way: report the outcome with the
	 * saved ID, then clear the ID, turn the timer off and return the state to NONE so that tick
	 * stops acting.
	 */
	private void cancelCurrentItem() {
		IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_CANCELLED, 0, m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}
	private void currentItemFailed() {
		IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}
	private void currentItemTimeout() {
		IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT, 0, m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}
	/**
	 * The log skips an ID it already holds, so a restored transaction does not add a second
	 * record.
	 */
	private void storeItemToAdd(String realProductId, long longId) {
		m_purchasedItemLog.addItem(realProductId, longId);
	}
	private void storeItemToRemove(String realProductId, long longId) {
		m_refundedItemLog.addItem(realProductId, longId);
	}
	/**
	 * The game returns nonzero when it took the item; forceHandleIfTimedOut is sent as 1 or 0 in
	 * the callback's integer argument.
	 */
	private boolean asynchronousGiveUserItem(String realProductId, boolean forceHandleIfTimedOut) {
		return (0 != IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY, forceHandleIfTimedOut ? 1 : 0, realProductId));
	}
	private boolean asynchronousRemoveUserItem(String realProductId) {
		return (0 != IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY, 0, realProductId));
	}
	/**
	 * Awards every unhandled logged purchase with the force flag set. It throws if the game
	 * declines, because a declined record stays unhandled and the loop would never end. It returns
	 * true when anything was awarded, which makes buyProduct skip starting a new purchase.
	 */
	@Override public final boolean forceAsynchronousPurchaseAward() {
		boolean oldItemsProvided = false;
		while (m_purchasedItemLog.hasUnhandledItems()) {
			oldItemsProvided = true;
			if (false == m_purchasedItemLog.tryGivingOneItem(true)) {
				throw new RuntimeException("this MUST succeed. fix your native code.");
			}
		}
		if (oldItemsProvided) {
			IAPJava.iapCallbackEvent(IAP.IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED, 0, null);
		}
		
		return oldItemsProvided;
	}
	/**
	 * A transaction is in progress exactly while the purchase timer is armed.
	 */
	private boolean transactionInProgress() {
		return IAP_SERVER_COMMUNICATION_DO_NOT_RETRY != m_purchaseTimeoutTimer;
	}

	//dynamic billing service handling
	@Override public void onServiceConnected(ComponentName name, IBinder service) {
		Debug.log("GluGoogleIAP - on service connected");
		// The binder arrives asynchronously after bindService; queued requests run on the next
		// tick once this is set.
		m_billingService = IMarketBillingService.Stub.asInterface(service);
	}
	@Override public void onServiceDisconnected(ComponentName name) {
		Debug.log("on service disconnected");
		m_billingService = null;
	}
	/**
	 * Returning null refuses binding; billing intents reach this service through onStart instead.
	 */
	@Override public IBinder onBind(Intent intent) {
		Debug.log("on service bind");
		return null;
	}
	/**
	 * unbindService throws IllegalArgumentException when not bound; swallowing it lets teardown
	 * call this unconditionally.
	 */
	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			//not bound
		}
	}
	/**
	 * Restores past transactions at most once per install. The DB_INITIALIZED preference, written
	 * when a restore succeeds, skips the request. In that case both flags are left set so tick
	 * stops calling.
	 */
	private void managedCallRestoreTransactions() {
		if (m_restoreTransactionsInProgress) {
			//already running
		} else {
			Debug.log("managedCallRestoreTransactions() [FIXME: this is not complete]");
			m_restoreTransactionsInProgress = true;
			SharedPreferences prefs = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
			prefs.getBoolean(DB_INITIALIZED, false);
			if (! prefs.getBoolean(DB_INITIALIZED, false)) {
				// Takes the request result, which is true when the restore was sent or queued.
				m_restoredTransactions = restoreTransactions();
			} else {
				m_restoredTransactions = true;
				m_restoreTransactionsInProgress = false;
			}
		}
	}
	
	//Service related methods below...
	@Override public void onStart(Intent intent, int startId) {
		Debug.log("ggi ~~ onstart");
		// Proceeds only once the working instance and the activity both exist; earlier intents are
		// dropped, and the log line appears only when an activity already exists.
		if (null == instance || null == IAPJava.m_activity) {
			if (null != IAPJava.m_activity) {
				Debug.log("Unauthorized GluGoogleIAP service creation blocked.");
			}
			//else we're not yet ready
		} else {
			handleCommand(intent, startId);
		}
	}
	/**
	 * Each helper below wraps one request and returns runRequest's result, which is true when the
	 * request ran or was queued and false when binding failed. The billing answer itself arrives
	 * later through ResponseHandler or a broadcast.
	 */
	private boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}
	private boolean checkSubscriptionSupported() {
		return new CheckSubscriptionSupported().runRequest();
	}


	private boolean requestPurchase(String productId) {
		return new RequestPurchase(productId).runRequest();
	}

	private boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}
	
	private boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}
	

	/**
	 * The startId ties the request to the intent that triggered it, so that runPendingRequests can
	 * call stopSelf once a queued copy has run.
	 */
	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}
	private boolean getPurchaseInformation(int startId, String notifyId) {
		return new GetPurchaseInformation(startId, new String[] { notifyId }).runRequest();
	}

	/**
	 * Dispatches the four billing actions by name; any other action, and a null intent, is
	 * ignored.
	 */
	private void handleCommand(Intent intent, int startId) {
		if (null == intent) {
			if (null != IAPJava.m_activity) {
				Debug.log("Why the hell are we getting null intents here? GAH...");
			}
			//else we're not yet ready
		} else {
			String action = intent.getAction();
			Debug.log("handleCommand() action: " + action);
			if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				getPurchaseInformation(startId, notifyId);
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				purchaseStateChanged(startId, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// A missing request ID gives -1, which matches no sent request, because only IDs
				// of zero or more are stored.
				long requestId = intent.getLongExtra("request_id", -1);
				// A missing response code is read as RESULT_ERROR, so a matching purchase is
				// treated as failed.
				int responseCodeIndex = intent.getIntExtra("response_code",
						Consts.ResponseCode.RESULT_ERROR.ordinal());
				Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
				checkResponseCode(requestId, responseCode);
			}
		}
	}
	/**
	 * Verifies the signed data, passes each purchase to ResponseHandler, which reaches the
	 * observer that logs it, and then confirms the collected notification IDs to the service.
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		Debug.log("purchaseStateChanged(" + startId + ", " + signedData + ", " + signature + ")");
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		// A null result means verification failed; nothing is logged or confirmed.
		if (null == purchases) {
			return;
		}
		Debug.log("purchaseStateChanged.purchases___");
		ArrayList<String> notifyList = new ArrayList<String>();
		for (Security.VerifiedPurchase vp : purchases) {
			Debug.log("purchaseStateChanged.purchases "+vp.productId);
			// Only purchases carrying a notification ID are added to the confirmation list.
			if (vp.notificationId != null) {
				notifyList.add(vp.notificationId);
			}
			ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId,
					vp.orderId, vp.purchaseTime, vp.developerPayload);
		}

		if (!notifyList.isEmpty()) {
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			Debug.log("notifying purchases, count="+notifyIds.length);
			for(int e=0;e<notifyIds.length;e++) {
				Debug.log(e+"="+notifyIds[e]);
			}
			if (m_purchasedItemLog.isValid()) { //only confirm once the items were saved
				confirmNotifications(startId, notifyIds);
			}
		}
	}
	/**
	 * Matches a RESPONSE_CODE broadcast to its sent request. For a purchase, any code other than
	 * OK ends the current purchase as cancelled or failed, and tick then reports it. Unknown
	 * request IDs are ignored.
	 */
	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		Debug.log("received response for request " + requestId + ": " + responseCode);
		BillingRequest request = m_sentRequests.get(requestId);
		if (null != request) {
			//during our own buy process a non-OK response must end the purchase
			synchronized (ITEM_MANAGEMENT_LOCK) {
				if (request instanceof RequestPurchase) {
					if (responseCode != Consts.ResponseCode.RESULT_OK) {
						if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
							m_purchasingState = PURCHASING_STATE_PURCHASE_USER_CANCELLED;
						}
						else {
							m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
						}
					}
				}
			}
			// The request leaves m_sentRequests after its handler runs, so a repeated response for
			// the same ID is ignored.
			request.responseCodeReceived(responseCode);
			m_sentRequests.remove(requestId);
		}
	}
	
	/**
	 * Runs queued requests in order and stops at the first one that cannot run for lack of a
	 * binder; that request stays at the head and a bind is started for a later tick. When the
	 * queue empties, the service is stopped with the highest startId seen, and only if a request
	 * carried one: startIds -1, 3 and 5 stop with 5, while only -1 values leave it running.
	 */
	private void runPendingRequests() {
		Debug.log("runPendingRequests()");
		int maxStartId = -1;
		for (;;) {
			BillingRequest nextRequest = m_pendingRequests.peek();
			//got to the end
			if (nextRequest == null) {
				break;
			}
			if (nextRequest.runIfConnected()) {
				m_pendingRequests.remove();
				// Requests built with -1 never raise maxStartId above its -1 start.
				if (maxStartId < nextRequest.getStartId()) {
					maxStartId = nextRequest.getStartId();
				}
			} else {
				//not connected: bind and try again later
				Debug.log("short circuited out");
				bindToMarketBillingService();
				return;
			}
		}
		if (maxStartId >= 0) {
			Debug.log("stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
		Debug.log("end runPendingRequests()");
	}
	/**
	 * Returns bindService's result, or false when there is no activity yet or a SecurityException
	 * is thrown. True means a connection is on its way, not that the binder is ready.
	 */
	private boolean bindToMarketBillingService() {
		boolean bindResult;
		if (IAPJava.m_activity == null) {
			Debug.log("bindToMarketBillingService() before activity instantiated.");
			bindResult = false;
		} else {
			try {
				Debug.log("binding to Market billing service");
				Intent i = new Intent("com.android.vending.billing.MarketBillingService.BIND");
				// Service intents must be explicit from Android 5 on; the Market app serves this one.
				i.setPackage("com.android.vending");
				if (i == null) {
					Debug.log("Could not create market billing service intent...");
					return false;
				}
				bindResult = bindService(i, this, Context.BIND_AUTO_CREATE);
				if (bindResult) {
				} else {
					Debug.log("Could not bind to service.");
				}
			} catch (SecurityException ex) {
				Debug.log("Security exception: " + ex);
				bindResult = false;
			}
		}
		return bindResult;
	}

	/**
	 * The base class for all Market billing requests. Subclasses need only
	 * implement the run method, which sends the request and returns its
	 * request ID.
	 */
	public static abstract class BillingRequest {
		/**
		 * Request ID returned by run; only values of zero or more are tracked for a RESPONSE_CODE
		 * reply.
		 */
		protected long m_requestId;
		/**
		 * This is the startId from the Intent that started this task. We need
		 * it here so we can stop the service when the task is completed. This
		 * can be -1, which means that the task was not started with a startId
		 * so we shouldn't call stopSelf if the task completes.
		 */
		private final int m_startId;
		/**
		 * @param startId the startId from the Intent that started this task
		 */
		public BillingRequest(int startId) {
			m_startId = startId;
		}
		public int getStartId() {
			return m_startId;
		}
		/**
		 * Runs this request. If the billing service is not connected, binds
		 * to the service and queues the request instead.
		 */
		public boolean runRequest() {
			// Tries the binder first; if there is none, binds and queues this request for
			// runPendingRequests. Returns false only when binding fails, in which case nothing is
			// queued.
			if (runIfConnected()) {
				return true;
			}
			if (instance.bindToMarketBillingService()) {
				// we enqueue the request and it'll be run after we're connected
				Debug.log("Adding pending request...");
				m_pendingRequests.add(this);
				return true;
			}
			return false;
		}
		/**
		 * Runs the request if connected to the Market billing service.
		 * 
		 * @return true if the request was executed; false if the service is not
		 *         connected
		 */
		public boolean runIfConnected() {
			Debug.log(getClass().getSimpleName());
			if (m_billingService != null) {
				try {
					m_requestId = run();
					Debug.log("request id: " + m_requestId);
					// Only IDs of zero or more are stored for matching against RESPONSE_CODE
					// broadcasts.
					if (m_requestId >= 0) {
						m_sentRequests.put(m_requestId, this);
					}
					// A request that was sent counts as run, whatever ID came back.
					return true;
				} catch (RemoteException e) {
					// Ends in false, so runRequest falls back to binding and queuing, and
					// runPendingRequests leaves the request at the head and binds again.
					onRemoteException(e);
				}
			}
			return false;
		}
		/**
		 * Called when the remote billing service crashes.
		 */
		protected void onRemoteException(RemoteException e) {
			Debug.log("remote billing service crashed", e);
			// Clearing the binder makes every later request bind again before it can run.
			m_billingService = null;
		}
		/**
		 * The actual request that is run. Subclasses send a request to the
		 * Market billing service.
		 * 
		 * @return the request ID from the AIDL call or
		 *         {@link Consts#BILLING_RESPONSE_INVALID_REQUEST_ID} if there
		 *         is none
		 */
		protected abstract long run() throws RemoteException;
		/**
		 * Called when the server response code has been received for the
		 * request.
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
		/**
		 * This is a helper method that initializes a {@link Bundle} for a
		 * request.
		 */
		protected Bundle makeRequestBundle(String method, int requiredVersion) {
			// Every request names its method, its API version and this app's package; callers pass
			// version 2 for subscription calls.
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			Debug.log("makeRequestBundle.method - " + method);
			request.putInt("API_VERSION", requiredVersion);
			request.putString("PACKAGE_NAME", IAPJava.m_activity.getPackageName());
			Debug.log("makeRequestBundle.package - " + IAPJava.m_activity.getPackageName());
			return request;
		}
		protected void logResponseCode(String method, Bundle response) {
			// RESPONSE_CODE is read as an index into Consts.ResponseCode.
			Consts.ResponseCode responseCode = Consts.ResponseCode
					.valueOf(response.getInt("RESPONSE_CODE"));
			Debug.log(method + " received " + responseCode.toString());
		}
	}
	/**
	 * Wrapper class that checks if in-app billing is supported.
	 */
	public static class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			super(-1); // CHECK_BILLING_SUPPORTED doesn't need a startId
			Debug.log("~~ CheckBillingSupported");
		}
		/**
		 * The answer comes back in the response bundle and is forwarded to ResponseHandler, which
		 * reaches the observer's onBillingSupported.
		 */
		@Override
		protected long run() throws RemoteException {
			Debug.log("Running CheckBillingSupported");
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 1);
			Bundle response = m_billingService.sendBillingRequest(request);
			int responseCode = response
					.getInt("RESPONSE_CODE");
			Debug.log("CheckBillingSupported response code: "
					+ Consts.ResponseCode.valueOf(responseCode) + "  packageID=" + IAPJava.m_activity.getPackageName());
			// Supported only when the code equals RESULT_OK's ordinal; any other code, errors
			// included, reports unsupported.
			boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(billingSupported);
			// No RESPONSE_CODE broadcast is awaited for this check.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	/**
	 * Wrapper class that checks if subscriptions are supported.
	 */
	public static class CheckSubscriptionSupported extends BillingRequest {
		public CheckSubscriptionSupported() {
			super(-1); // CHECK_BILLING_SUPPORTED doesn't need a startId
			Debug.log("~~ CheckSubscriptionSupported");
		}
		@Override
		protected long run() throws RemoteException {
			Debug.log("Running CheckSubscriptionSupported");
			// Same request as the billing check, but at API version 2 with ITEM_TYPE subs, so the
			// answer covers subscriptions.
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 2);
			request.putString("ITEM_TYPE", "subs");
			Bundle response = m_billingService.sendBillingRequest(request);
			int responseCode = response
					.getInt("RESPONSE_CODE");
			Debug.log("CheckSubscriptionSupported response code: "
					+ Consts.ResponseCode.valueOf(responseCode) + "  packageID=" + IAPJava.m_activity.getPackageName());
			boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkSubscriptionSupportedResponse(billingSupported);
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	
	/**
	 * Wrapper class that confirms a list of notifications to the server.
	 */
	public static class ConfirmNotifications extends BillingRequest {
		/**
		 * Notification IDs to acknowledge, sent as given.
		 */
		final String[] m_notifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			m_notifyIds = notifyIds;
		}
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS", 1);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			// Returns the service's request ID so that the later RESPONSE_CODE is matched in
			// checkResponseCode; the base responseCodeReceived does nothing with it.
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Persistent list of purchases or refunds, loaded lazily and rewritten in full on every
	 * change. Records are never removed, only marked consumed, so their longIds also serve to drop
	 * duplicates that come back through restores.
	 */
	private static class GIAPSaveFile {
		private String m_filename = null;
		private Vector<GIAPSingleItem> m_items = new Vector<GIAPSingleItem>();
		private boolean m_loaded = false;
		/**
		 * Set when the last save threw; isValid reports its inverse.
		 */
		private boolean m_exceptionOnSave = false;
		
		public GIAPSaveFile(String filename) {
			m_filename = filename;
			//always call loadFile when you need to use the file.
		}

		public boolean isValid() {
			return !m_exceptionOnSave;
		}
		
		/**
		 * Uses longId, the purchase time, as the record's identity: an item whose longId is
		 * already logged is skipped, whether that record was consumed or not.
		 */
		public void addItem(String productId, long longId) {
			loadFile();

			for (int i = 0; i < m_items.size(); ++i) {
				if (m_items.elementAt(i).longId == longId) {
					return; //already handled, this is coming in through a restore process.
				}
			}
			
			GIAPSingleItem tmp = new GIAPSingleItem();
			tmp.productId = productId;
			tmp.longId = longId;
			tmp.consumed = false;
			m_items.add(tmp);
			
			saveFile();
		}
		
		/**
		 * Scans the whole list and is true when any record is unconsumed; loading here means
		 * callers get the file's contents on first use.
		 */
		public boolean hasUnhandledItems() {
			loadFile();
			
			boolean itemsLeft = false;
			for (int i = 0; i < m_items.size(); ++i) {
				if (!m_items.elementAt(i).consumed) {
					itemsLeft = true;
				}
			}
			
			return itemsLeft;
		}
		
		/**
		 * Awards the first unconsumed record with this product ID through TRANSACTION_COMPLETED,
		 * then marks it consumed and saves.
		 */
		public boolean immediatelyGiveSpecificItem(String productId) {
			if (! hasUnhandledItems()) {
				Debug.log("No items unhandled...bad call...");
				return false;
			}
			
			GIAPSingleItem item = getSpecificUnclaimedItem(productId);
			Debug.log("immediatelyGiveSpecificItem " + productId);
			IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_COMPLETED, 0, item.productId);
			item.consumed = true;
			saveFile();
			return true;
		}
		
		/**
		 * Offers the oldest unconsumed record to the game and marks it consumed only when the game
		 * accepts. Records go in log order, so a refused record blocks the ones behind it until
		 * the next attempt.
		 */
		public boolean tryGivingOneItem(boolean forceHandleIfTimedOut) {
			if (! hasUnhandledItems()) {
				Debug.log("No items to give...yeah wtf? o.o");
				return false;
			}
			
			if (! instance.asynchronousGiveUserItem(getTopItem().productId, forceHandleIfTimedOut)) {
				return false;
			}
			
			removeTopItem();
			
			return true;
		}

		/**
		 * Same as tryGivingOneItem but for removals, with no force flag.
		 */
		public boolean tryRefundingOneItem() {
			if (! hasUnhandledItems()) {
				Debug.log("No items to remove...fix your code.");
				return false;
			}
			
			if (! instance.asynchronousRemoveUserItem(getTopItem().productId)) {
				return false;
			}
			
			removeTopItem();
			
			return true;
		}
		
		/**
		 * Counts consumed records as well.
		 */
		public int getHistoricalCount() {
			return m_items.size();
		}
		
		/**
		 * Oldest unconsumed record by list order, which is the order records were added or read.
		 */
		private GIAPSingleItem getTopItem() {
			for (int i = 0; i < m_items.size(); ++i) {
				if (! m_items.elementAt(i).consumed) {
					return m_items.elementAt(i);
				}
			}
			Debug.log("No top item. Crashing now.");
			return null;
		}
		
		/**
		 * Needs an exact product ID match and skips consumed records.
		 */
		private GIAPSingleItem getSpecificUnclaimedItem(String productId) {
			for (int i = 0; i < m_items.size(); ++i) {
				if (m_items.elementAt(i).productId.equals(productId) && !m_items.elementAt(i).consumed) {
					return m_items.elementAt(i);
				}
			}
			Debug.log("No remaining of specific requested item. Crashing now.");
			return null;
		}
		
		/**
		 * Consumes the record that was just offered and writes the whole list at once.
		 */
		private void removeTopItem() {
			getTopItem().consumed = true;
			saveFile();
		}
		
		/**
		 * Reads the file at most once per object, because m_loaded is set before reading and a
		 * failed read keeps whatever records were parsed. Each record is a string, a long, a
		 * boolean and the 32-byte reserved block, read until the stream has nothing left.
		 */
		private void loadFile() {
			if (m_loaded) {
				return;
			} else {
				m_loaded = true;
			}
			
			Debug.log("Loading " + m_filename);
			try {
				File f = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				if (f.exists()) {
					FileInputStream fis = GluUtil.getFISCrc32(f);
					boolean read = false;
					while (0 < fis.available()) {
						read = true;
						GIAPSingleItem tmp = new GIAPSingleItem();
						tmp.productId = GluUtil.readString(fis);
						tmp.longId = GluUtil.readLong(fis);
						tmp.consumed = GluUtil.readBoolean(fis);
						GluUtil.readByteArray(fis, tmp.reserved);
						m_items.add(tmp);
						Debug.log("Loading " + tmp.productId + " " + tmp.longId + " " + tmp.consumed);
					}
					fis.close();
	
					// The integrity check runs only when a record was read; on failure the file is
					// deleted and the list emptied, so nothing from it is handled.
					if (read) {
						if (!GluUtil.verifySecureFile(f)) {
							Debug.log("File " + m_filename + " integrity failed.");
							f.delete();
							m_items.removeAllElements();
						}
					}
				}
			}
			catch (Exception ex) {
				Debug.log("Exception loading file " + m_filename + ". Come on, you can be cleaner than that.", ex);
			}
		}
		
		/**
		 * Writes every record, consumed ones included, to a temporary file and then passes the
		 * real path to GluUtil.saveSecureFile; the outcome goes into m_exceptionOnSave for
		 * isValid.
		 */
		private void saveFile() {
			Debug.log("Saving " + m_filename);
			
			try {
				File trueF = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				File f = GluUtil.getTmpSecureFile();
				
				FileOutputStream fos = new FileOutputStream(f, false);
				for (int i = 0; i < m_items.size(); ++i) {
					GluUtil.writeString(fos, m_items.elementAt(i).productId);
					GluUtil.writeLong(fos, m_items.elementAt(i).longId);
					GluUtil.writeBoolean(fos, m_items.elementAt(i).consumed);
					GluUtil.writeByteArray(fos, m_items.elementAt(i).reserved);
					Debug.log("Saving " + m_items.elementAt(i).productId + " " + m_items.elementAt(i).longId + " " + m_items.elementAt(i).consumed);
				}
				fos.close();
				
				GluUtil.saveSecureFile(trueF);
				m_exceptionOnSave = false;
			}
			catch (Exception ex) {
				Debug.log("Exception saving file " + m_filename + ". Come on, you can be cleaner than that.", ex);
				m_exceptionOnSave = true;
			}
		}

		@SuppressWarnings("unused")
		private void deleteFile() {
			Debug.log("Deleting no longer needed " + m_filename);
			
			File f = new File(GluUtil.getSecureSaveDirectory() + m_filename);
			f.delete();
		}
		
		private class GIAPSingleItem {
			private String productId = null;
			private boolean consumed = false;
			private long longId = 0;
			/**
			 * Fixed 32-byte block stored with every record, which keeps the layout that loadFile
			 * reads.
			 */
			private byte[] reserved = new byte[32];
			
			public GIAPSingleItem() {
				for (int i = 0; i < reserved.length; ++i)
					reserved[i] = 0;
			}
		}
	}

	/**
	 * Wrapper class that gets the current purchase information on the server
	 * for a list of notifications.
	 */
	public static class GetPurchaseInformation extends BillingRequest {
		/**
		 * A fresh nonce is made on each run and sent with the request; onRemoteException removes
		 * it from Security again when the call fails.
		 */
		long m_cryptographicNonce;
		final String[] m_notifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			m_notifyIds = notifyIds;
		}
		@Override
		protected long run() throws RemoteException {
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION", 1);
			request.putLong("NONCE", m_cryptographicNonce);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}
	}
	
	/**
	 * Receives billing events and updates the purchase state.
	 */
	private static class GluPurchaseObserver extends PurchaseObserver {
		/**
		 * @param handler the Handler on which the callbacks are handled
		 */
		public GluPurchaseObserver(Handler handler) {
			super(IAPJava.m_activity, handler);
		}
		/**
		 * Either support answer sets m_billingVerified, which lets tick start the restore.
		 */
		@Override
		public void onBillingSupported(boolean supported) {
			Debug.log("supported: " + supported);
			m_billingSupported = supported;
			m_billingVerified = true;
		}
		@Override
		public void onSubscriptionSupported(boolean supported) {
			Debug.log("sub supported: " + supported);
			m_subscriptionSupported = supported;
			m_billingVerified = true;
		}
		/**
		 * A PURCHASED notice for the product being bought sets SUCCEEDED for tick; any other
		 * purchase shows a message and waits in the log for the give poll. Either way the record
		 * is logged with the purchase time as its ID.
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState requestState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			synchronized(ITEM_MANAGEMENT_LOCK) {
				if (requestState == Consts.PurchaseState.PURCHASED) {
					if (instance.transactionInProgress() && itemId.equals(m_savedProductId)) {
						m_purchasingState = PURCHASING_STATE_PURCHASE_SUCCEEDED;
					} else {
						IAP.displayAsyncSuccessMessage();
					}
					instance.storeItemToAdd(itemId, purchaseTime);
				} else if (requestState == Consts.PurchaseState.REFUNDED) {
					// Refunds go to the refund log, keyed the same way as purchases.
					instance.storeItemToRemove(itemId, purchaseTime);
				} else if (requestState == Consts.PurchaseState.CANCELED) {
					Debug.log("Purchase failed to be processed.");
					// A cancelled purchase fails the current transaction whenever one is armed,
					// whatever its product; otherwise only a message is shown.
					if (instance.transactionInProgress()) {
						m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
					} else {
						IAP.displayAsyncFailureMessage();
					}
				}
			}
		}
		/**
		 * Ends the transaction early on a reply other than OK; RESULT_OK changes nothing, because
		 * the item comes later through onPurchaseStateChange.
		 */
		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Debug.log(request.m_productId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Debug.log("Purchase successfully sent to server.");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Debug.log("User cancelled.");
				m_purchasingState = PURCHASING_STATE_PURCHASE_USER_CANCELLED;
			} else {
				Debug.log("Purchase failed.");
				m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
			}
		}
		/**
		 * Only a successful restore writes DB_INITIALIZED, which makes
		 * managedCallRestoreTransactions skip every later restore.
		 */
		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			Debug.log("completed RestoreTransactions request = " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = IAPJava.m_activity
						.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();

				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends a purchase request to the Market billing service and starts the
	 * returned purchase intent.
	 */
	public static class RequestPurchase extends BillingRequest {
		public final String m_productId;
		public final String m_developerPayload;
		public RequestPurchase(String productId) {
			this(productId, null);
		}
		public RequestPurchase(String productId, String developerPayload) {
			super(-1); // the RequestPurchase request does not need a startId
			m_productId = productId;
			m_developerPayload = developerPayload;
		}
		@Override
		protected long run() throws RemoteException {
			//subscriptions ("monthly" items) need API version 2
			Bundle request = makeRequestBundle("REQUEST_PURCHASE", m_productId.endsWith("monthly") ? 2 : 1);
			request.putString("ITEM_ID", m_productId);
			Debug.log("run.m_productId - " + m_productId);
			// ITEM_TYPE subs uses the same suffix rule, so "coins_monthly" goes out at version 2
			// as a subscription while "coins" goes out at version 1 as a normal item.
			if (m_productId.endsWith("monthly")) {
				request.putString("ITEM_TYPE", "subs");
			}
			if (null != m_developerPayload) {
				request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
				Debug.log("run.m_developerPayload - ", m_developerPayload);
			}

			Bundle response = m_billingService.sendBillingRequest(request);
			PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
			// Without a purchase intent there is nothing to show, so the current purchase fails at
			// once and no request ID is tracked.
			if (null == pendingIntent) {
				Debug.log("Error with requestPurchase");
				instance.currentItemFailed();
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			Intent intent = new Intent();
			Debug.log("Starting RequestPurchase");
			// Hands the pending intent to ResponseHandler, which is where the purchase screen is
			// started from.
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			long requestIdTmp = response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			Debug.log("Done with RequestPurchase, requestId(this still valid?) = " + requestIdTmp);
			return requestIdTmp;
		}
		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}
	}
	
	/**
	 * Wrapper class that sends a RESTORE_TRANSACTIONS request to the Market
	 * Billing service.
	 */
	public static class RestoreTransactions extends BillingRequest {
		long m_cryptographicNonce;

		public RestoreTransactions() {
			super(-1); // RESTORE_TRANSACTIONS request does not need a startId
		}
		/**
		 * A fresh nonce per run goes into the request; onRemoteException removes it again when the
		 * call fails.
		 */
		@Override
		protected long run() throws RemoteException {
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS", 1);
			request.putLong("NONCE", m_cryptographicNonce);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}
		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}
	}
}
