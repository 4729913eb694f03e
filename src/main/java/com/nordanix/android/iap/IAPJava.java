/*
 * Bridges a Unity game and an in-app purchase layer by passing integer-coded events in both
 * directions. Unity calls iapEvent, which runs a query or action on the IAP class or its instance
 * and answers 1 or 0. The purchase side calls iapCallbackEvent, directly or through
 * iapCallbackEventS, which logs the event and, for purchase outcomes, sends a tagged text message
 * to a Unity object. The INIT event must come first: it stores the target object's name in
 * m_callbackObjectName and creates the IAP instance. Until then, most other events do nothing.
 */
package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;
import com.unity3d.player.UnityPlayer;

public class IAPJava {
	public static final int ANDROID_OS_1_0   =  1;
	public static final int ANDROID_OS_1_1   =  2;
	public static final int ANDROID_OS_1_5   =  3;
	public static final int ANDROID_OS_1_6   =  4;
	public static final int ANDROID_OS_2_0   =  5;
	public static final int ANDROID_OS_2_0_1 =  6;
	public static final int ANDROID_OS_2_1   =  7;
	public static final int ANDROID_OS_2_2   =  8;
	public static final int ANDROID_OS_2_3   =  9;
	public static final int ANDROID_OS_2_3_3 = 10;
	public static final int ANDROID_OS_3_0   = 11;
	public static final int ANDROID_OS_3_1   = 12;

	/**
	 * Overwritten with UnityPlayer.currentActivity at the start of every iapEvent call.
	 */
	public static Activity m_activity;
	/**
	 * Name of the Unity object that receives UnitySendMessage calls. Set from the INIT event's
	 * parameter and used by BuyProductComplete and the product-data reply.
	 */
	public static String m_callbackObjectName;
	void AppendProduct(String message, String productIdentifier) {
		if (productIdentifier != null)
		{
			message += "<UnityIAP_Key=Product>";
			message += "<UnityIAP_Key=Description></UnityIAP_Key>";
			message += "<UnityIAP_Key=Title></UnityIAP_Key>";
			message += "<UnityIAP_Key=ProductIdentifier>" + productIdentifier + "</UnityIAP_Key>";
			message += "<UnityIAP_Key=Price></UnityIAP_Key>";
			message += "<UnityIAP_Key=CurrencySymbol></UnityIAP_Key>";
			message += "<UnityIAP_Key=LocaleIdentifier></UnityIAP_Key>";
			message += "</UnityIAP_Key>";
		}
	}
	
	/**
	 * Returns message with one Transaction block appended, in which only ProductIdentifier is
	 * filled and every other key is empty. For "gem" the block holds
	 * <UnityIAP_Key=ProductIdentifier>gem</UnityIAP_Key>. A null identifier returns message
	 * unchanged.
	 */
	static String AppendTransaction(String message, String productIdentifier) {
		if (productIdentifier != null)
		{
			message += "<UnityIAP_Key=Transaction>";
			message += "<UnityIAP_Key=TransactionState>";
			message += "</UnityIAP_Key>";
			message += "<UnityIAP_Key=ProductIdentifier>" + productIdentifier + "</UnityIAP_Key>";
			message += "<UnityIAP_Key=TransactionIdentifier></UnityIAP_Key>";
			message += "<UnityIAP_Key=ErrorDescription></UnityIAP_Key>";
			message += "<UnityIAP_Key=ReceiptDescription></UnityIAP_Key>";
			
			message += "<UnityIAP_Key=Date></UnityIAP_Key>";
			
			message += "</UnityIAP_Key>";
		}
		return message;		
	}	

	enum SyncTransactionsState { ST_COMPLETE, ST_FAILED };
	
	enum RequestProductDataState { RPD_COMPLETE, RPD_TIMEDOUT, RPD_FAILED };

	enum BuyProductState { BP_COMPLETE, BP_CANCELLED, BP_FAILED };	
	
	/**
	 * Sends Callback_BuyProductComplete with a BuyProductState tag followed by an optional
	 * transaction block. For example, BP_CANCELLED with a null id sends just
	 * <UnityIAP_Key=BuyProductState>BP_CANCELLED</UnityIAP_Key>.
	 */
	static void BuyProductComplete(BuyProductState bp, String productIdentifier) {
		String name = "Callback_BuyProductComplete";
		String message = "";
		
		message += "<UnityIAP_Key=BuyProductState>";
		switch(bp) {
			case BP_COMPLETE:
				message += "BP_COMPLETE";
				break;
			case BP_CANCELLED:
				message += "BP_CANCELLED";
				break;
			case BP_FAILED:
				message += "BP_FAILED";
				break;
			default:
				message += "BP_UNKNOWN";
				break;
		}
		message += "</UnityIAP_Key>";
		
		message = AppendTransaction(message, productIdentifier);
		
		UnityPlayer.UnitySendMessage(m_callbackObjectName, name, message);
	}
	
	/**
	 * Maps purchase callbacks to Unity messages and always returns 1. The first switch only logs;
	 * the second decides what is sent to Unity. PRODUCT_DATA_RECEIVED, REMOVE_ITEM_ASYNCHRONOUSLY,
	 * ITEM_NOT_AVAILABLE_IN_REGION and the notify event are logged but send nothing.
	 */
	public static int iapCallbackEvent(int event, int intParam, byte[] param) {
		String sParam = "";
		if (param != null)
		{
			// Decoded with the platform default charset. trim() also drops the trailing zero byte
			// that iapCallbackEventS appends, since it removes every char up to U+0020.
			sParam = new String(param).trim();
		}
		
		switch(event) {
			case IAP.IAP_CALLBACK_TRANSACTION_CANCELLED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_TRANSACTION_COMPLETED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_COMPLETED, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_PRODUCT_DATA_RECEIVED:
				Debug.log("Entering IAPJava.iapCallbackEvent(PRODUCT_DATA_RECEIVED, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_TRANSACTION_FAILED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_FAILED, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY:
				Debug.log("Entering IAPJava.iapCallbackEvent(ADD_ITEM_ASYNCHRONOUSLY, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY:
				Debug.log("Entering IAPJava.iapCallbackEvent(REMOVE_ITEM_ASYNCHRONOUSLY, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_ITEM_NOT_AVAILABLE_IN_REGION:
				Debug.log("Entering IAPJava.iapCallbackEvent(ITEM_NOT_AVAILABLE_IN_REGION, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_TIMEOUT, " + intParam + ", " + sParam);
				break;
			case IAP.IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + intParam + ", " + sParam);
				break;
			default:
				break;
		}
		
		int ret = 1;
		switch(event) {
			case IAP.IAP_CALLBACK_TRANSACTION_CANCELLED:
				// Cancelled, failed and timed-out outcomes pass a null id, so their message
				// carries no transaction block. A completed or asynchronously added item passes
				// the decoded parameter as its product id.
				BuyProductComplete(BuyProductState.BP_CANCELLED, null);
				break;
			case IAP.IAP_CALLBACK_TRANSACTION_COMPLETED:
			case IAP.IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY:
				BuyProductComplete(BuyProductState.BP_COMPLETE, sParam);
				break;
			case IAP.IAP_CALLBACK_TRANSACTION_FAILED:
			case IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT:
				BuyProductComplete(BuyProductState.BP_FAILED, null);
				break;
		}
		
		return ret;
	}

	/**
	 * Accepts a String and reuses the byte-array entry point. A null param reaches
	 * iapCallbackEvent as null, so sParam stays "". Chars above 0xFF lose their high byte, so such
	 * text does not decode back to the same string.
	 */
	public static int iapCallbackEventS(int event, int lParam, String param) {
		Debug.log("iapCallbackEvent - "+event+", param - "+param);
		// Each char is cut down to its low byte and a trailing zero is added
		byte[] byteArray = null;
		if(param != null){
			char[] stringArray = param.toCharArray();
			int length = stringArray.length;
			byteArray = new byte[length + 1];
			for(int i=0;i<length;++i){
				byteArray[i] = (byte)stringArray[i];
			}
			// The zero terminator is later stripped again by trim() in iapCallbackEvent.
			byteArray[length] = 0;
			return iapCallbackEvent(event, lParam, byteArray);
		}

		return iapCallbackEvent(event, lParam, null);
	}


    /**
     * Returns 1 or 0 as a yes/no answer for query events. Action events return 0.
     * GET_TRANSACTION_STATE and GET_PRODUCT_TYPE return the IAP value directly instead.
     */
    public static int iapEvent(int event, int intParam, byte[] param)
    {
    	int ret = 1;
        m_activity = UnityPlayer.currentActivity;
        String paramS = null;
        if (param != null) 
        {
            // Unlike the callback path, a null param stays null here rather than becoming "".
            paramS = new String(param).trim();
        }
    	
		// Only log events that "stick" out...//
		switch(event){
			case IAP.IAP_EVENT_TICK:
			case IAP.IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD:
			case IAP.IAP_EVENT_IS_IAP_SUPPORTED:
			case IAP.IAP_EVENT_IS_SUBS_SUPPORTED:
				break;
			default:
		        Debug.log("Entering IAPJava.iapEvent(" + IAP.eventToString(event) + ", " + intParam + ", " + paramS + ") m_activity - " + m_activity.toString());			
		}

        // These three events are answered before the instance check, so they work before INIT.
        if (event == IAP.IAP_EVENT_IS_IAP_SUPPORTED) {
        	boolean bSupported = IAP.isIAPSupported();
        	if (bSupported == false) { ret = 0; }
        } else if (event == IAP.IAP_EVENT_IS_SUBS_SUPPORTED) {
        	boolean bSupported = IAP.isSubscriptionSupported();
        	if (bSupported == false) { ret = 0; }
        } else if (event == IAP.IAP_EVENT_REQUEST_PRODUCT_DATA) {
        	// Forwards paramS to Unity unchanged as the product-data result, without calling into
        	// IAP.
        	UnityPlayer.UnitySendMessage(m_callbackObjectName, "Callback_RequestProductDataComplete", paramS);
        	ret = 0;
        } else if (IAP.instance == null) {
        	// Without an instance only the init event is handled
        	if (event == IAP.IAP_EVENT_INIT) {
        		// The callback name is stored before init() runs, so any message sent from then on
        		// goes to that object.
        		m_callbackObjectName = paramS;
        		IAP.createIAPInstance();
        		IAP.instance.init();
        	}
        	// With no instance, every event except INIT returns 0 and has no effect.
        	ret = 0;
        } else {
        	if (event == IAP.IAP_EVENT_BUY_PRODUCT) {
        		IAP.instance.buyProduct(paramS);
        	} else if (event == IAP.IAP_EVENT_RESTORE_UNCLAIMED_ITEMS) {
        		IAP.instance.restoreUnclaimedItems();
        	} else if (event == IAP.IAP_EVENT_INIT) {
        		// A repeated INIT with a live instance repeats the same steps: store the name,
        		// create the instance and call init().
        		m_callbackObjectName = paramS;
        		IAP.createIAPInstance();
        		IAP.instance.init();
        	} else if (event == IAP.IAP_EVENT_GET_TRANSACTION_STATE) {
        		return IAP.getTransactionState();
        	} else if (event == IAP.IAP_EVENT_TICK) {
        		IAP.instance.tick(intParam);
        	} else if (event == IAP.IAP_EVENT_GET_PRODUCT_TYPE) {
        		return IAP.instance.getProductType(paramS);
        	} else if (event == IAP.IAP_EVENT_IS_PRODUCT_VALID) {
        		boolean bSupported = IAP.instance.isProductValid(paramS);
        		if (bSupported == false) { ret = 0; }
        		return ret;
        	} else if (event == IAP.IAP_EVENT_DOES_IAP_HAVE_BUTTON) {
        		boolean bSupported = IAP.doesIAPHaveButton();
        		if (bSupported == false) { ret = 0; }
        		return ret;
        	} else if (event == IAP.IAP_EVENT_SET_BUTTON_CENTER_XY) {
        		IAP.instance.setButtonCenterXY(intParam);
        	} else if (event == IAP.IAP_EVENT_SET_BUTTON_VISIBLE) {
        		IAP.instance.setButtonVisible(intParam);
        	} else if (event == IAP.IAP_EVENT_IS_IAP_CONNECTED) {
        		boolean bConnected = IAP.instance.isIAPConnected();
        		if (bConnected == false) { ret = 0; }
        		return ret;
        	} else if (event == IAP.IAP_EVENT_QUERY_SINGLE_PRODUCT) {
        		IAP.instance.querySingleProduct(paramS);
        	} else if (event == IAP.IAP_EVENT_IS_ITEM_SUPPORTED) {
        		boolean bSupported = IAP.nativeIsItemSupported(paramS);
        		if (bSupported == false) { ret = 0; }
        		return ret;
        	} else if (event == IAP.IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED) {
        		boolean bHasInventoryLoaded = IAP.hasInventoryLoaded();
        		if (bHasInventoryLoaded == false) { ret = 0; }
        		return ret;
        	} else if (event == IAP.IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE) {
        		boolean bConnected = IAP.isGoogleServiceConnected();
        		if (bConnected == false) { ret = 0; }
        		return ret;
        	} else if (event == IAP.IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD) {
        		IAP.instance.forceAsynchronousPurchaseAward();
        	} else if (event == IAP.IAP_EVENT_INIT_PUBLIC_KEY) {
				// Reached only once an instance exists, so a public key sent before INIT is
				// ignored.
				Security.BASE64_ENCODED_PUBLIC_KEY = paramS;
        	} else if (event == IAP.IAP_EVENT_INIT_SINGLE_PRODUCT) {
                IAP.initSingleProduct(paramS);
            }
        	// Action events that fall through here always report 0, whatever the IAP call did.
        	ret = 0;
        }
        	
        return ret;
    }
}
