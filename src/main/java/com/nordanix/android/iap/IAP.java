/*
 * Provides one static front for in-app purchasing: a single IAPObject implementation is held in
 * instance, and the static query wrappers forward to it, answering false when no instance exists.
 * createIAPInstance must run before any per-product call. It resets the transaction state, builds
 * the implementation, then registers each product id found in IAP_PROVIDER_MASKS into
 * m_realToNativeProductIdHash. destroyIAPInstance lets the implementation release itself and then
 * clears the shared statics. An item counts as supported only when its provider mask shares a bit
 * with the implementation's getIAPId and the implementation also reports it available.
 */
package com.nordanix.android.iap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds every member as static, so all callers share one implementation, one transaction state and
 * one product-id map for the whole process.
 */
public class IAP
{
	// Provisions for keeping different IAP interpreters under the same roof
	
	public interface IAPObject
	{  
		/**
		 * Interval between connection attempts; the comment on the next field covers its
		 * do-not-retry marker.
		 */
		public static int IAP_CONNECT_RETRY_TIMER                 = 10000; // time between connects
		/**
		 * The same marker value appears in all three DO_NOT_RETRY constants. Fields of an interface
		 * are final even without the keyword.
		 */
		public static int IAP_CONNECT_DO_NOT_RETRY               = 16435934; // marker value: do not retry

		public static int IAP_SERVER_COMMUNICATION_TIMEOUT 				= 60000; // timeout to wait before giving up    
		public static int IAP_SERVER_COMMUNICATION_DO_NOT_RETRY         = 16435934; // marker value: do not retry
		
		/**
		 * Purchase outcome codes run from 0 (nothing yet) to 4 (product not offered in the user's
		 * region).
		 */
		public final static int PURCHASING_STATE_NONE = 0;
		public final static int PURCHASING_STATE_PURCHASE_SUCCEEDED = 1;
		public final static int PURCHASING_STATE_PURCHASE_FAILED = 2;
		public final static int PURCHASING_STATE_PURCHASE_USER_CANCELLED = 3;
		public final static int PURCHASING_STATE_NOT_IN_REGION = 4;
		
		public static int IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER          = 60000; // time between item retries
		public static int IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY  = 16435934; // marker value: do not retry
		
		/**
		 * The static wrappers in IAP call these through instance. Calls such as isIAPSupported and
		 * hasInventoryLoaded are guarded by a null check, while initSingleProduct calls
		 * getRealProductId with no guard.
		 */
		public boolean isIAPSupported();
		public boolean isSubscriptionSupported();
		public void buyProduct(String productId);
		public String getRealProductId(String realProductId);
		public void restoreUnclaimedItems();
		public void init();
		public void tick(int milliseconds);
		public String getAttribute(int attributeId, String productId);
		public void onIAPDestroy();
		public void onAppStart();
		public void onAppStop();
	    public String getCurrencySymbol();
	    public int getProductType(String productId);
	    public boolean isProductValid(String productId);
	    public void setButtonCenterXY(int screenOrientation);
	    public void setButtonVisible(int visible);
	    public boolean isIAPConnected();
	    public void querySingleProduct(String productId);
	    public int getIAPId();
	    public boolean forceAsynchronousPurchaseAward();
	    /**
	     * Receives inventory keyed by a product id string, each value carrying a US price and a
	     * name as strings.
	     */
	    public void onInventoryReceived(Hashtable<String, Inventory> inventory);
	    public void onInventoryFailure();
	    public boolean isItemAvailable(String productId);
	    public boolean hasInventoryLoaded();
	    public boolean isGoogleServiceConnected();
	}
	
	/**
	 * Each mask is a distinct power of two, so masks combine with OR and are tested with AND; for
	 * example 2 | 4 = 6, and 6 & 4 = 4, which is nonzero, so that bit is set.
	 */
	public static final long IAP_MASK_NONE = 1;
	public static final long IAP_MASK_GOOGLE = 2;
	public static final long IAP_MASK_PAYPAL = 4;
	public static final long IAP_MASK_BOKU = 8;
	public static final long IAP_MASK_BANGO = 16;
	public static final long IAP_MASK_VODAFONE = 32; 
	public static final long IAP_MASK_VERIZON = 64; 
	
	/**
	 * Evaluates to 1 | 2 | 4 | 8 = 15; the 16, 32 and 64 bits are not included.
	 */
	public static final long IAP_MASK_ALL = IAP_MASK_NONE  | IAP_MASK_GOOGLE | IAP_MASK_PAYPAL | IAP_MASK_BOKU;
	
	/**
	 * Maps a real product id to a provider mask. isItemSupported reads the mask, and
	 * createIAPInstance walks the keys to register each product.
	 */
	public static final Hashtable<String, Long> IAP_PROVIDER_MASKS;
	
	/**
	 * Per-product data from a remote inventory; both fields stay null until filled in.
	 */
	protected static class Inventory 
	{
			public String m_priceUS = null;
			public String m_name = null;
	} 

	
	/**
	 * Provider ids are consecutive integers 0 to 6, not bit flags. iapVariantToGluServerName
	 * switches on them, and getIAPId returns one of them in DummyIAP.
	 */
	public static final int IAP_PROVIDER_NONE = 0;
	public static final int IAP_PROVIDER_GOOGLE = 1;
	public static final int IAP_PROVIDER_PAYPAL = 2;
	public static final int IAP_PROVIDER_BOKU = 3;
	public static final int IAP_PROVIDER_BANGO = 4;
	public static final int IAP_PROVIDER_VODAFONE = 5;
	public static final int IAP_PROVIDER_VERIZON = 6;
	public static final int IAP_PROVIDER_COUNT = 4;
	
	/**
	 * Event ids 1 to 21 cover commands and queries, while 101 to 105 ask for a per-item attribute;
	 * eventToString turns them into readable names.
	 */
	public static final int IAP_EVENT_IS_IAP_SUPPORTED=1;
	public static final int IAP_EVENT_BUY_PRODUCT=2;
	public static final int IAP_EVENT_RESTORE_UNCLAIMED_ITEMS=3;
	public static final int IAP_EVENT_INIT=4;
	public static final int IAP_EVENT_GET_TRANSACTION_STATE=5;
	public static final int IAP_EVENT_TICK=6;
	public static final int IAP_EVENT_GET_PRODUCT_TYPE=7;
	public static final int IAP_EVENT_IS_PRODUCT_VALID=8;
	public static final int IAP_EVENT_DOES_IAP_HAVE_BUTTON=9;
	public static final int IAP_EVENT_SET_BUTTON_CENTER_XY=10;
	public static final int IAP_EVENT_SET_BUTTON_VISIBLE=11;
	public static final int IAP_EVENT_IS_IAP_CONNECTED=12;
	public static final int IAP_EVENT_QUERY_SINGLE_PRODUCT=13;
	public static final int IAP_EVENT_IS_ITEM_SUPPORTED=14;
	public static final int IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED=15;
	public static final int IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE=16;
	public static final int IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD=17;
	public static final int IAP_EVENT_REQUEST_PRODUCT_DATA=18;
	public static final int IAP_EVENT_INIT_PUBLIC_KEY=19;
	public static final int IAP_EVENT_INIT_SINGLE_PRODUCT=20;
	public static final int IAP_EVENT_IS_SUBS_SUPPORTED=21;
		
	public static final int IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID=101;
	public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME=102;
	public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION=103;
	public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE=104;
	public static final int IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL=105;

	public static final int IAP_CALLBACK_TRANSACTION_CANCELLED = 1;
	public static final int IAP_CALLBACK_TRANSACTION_COMPLETED = 2;
	public static final int IAP_CALLBACK_PRODUCT_DATA_RECEIVED = 3;
	public static final int IAP_CALLBACK_TRANSACTION_FAILED = 4;
	public static final int IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY = 5;
	public static final int IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY = 6;
	public static final int IAP_CALLBACK_ITEM_NOT_AVAILABLE_IN_REGION = 7;
	public static final int IAP_CALLBACK_TRANSACTION_TIMEOUT = 8;
	public static final int IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED = 9;

	/**
	 * sm_transactionState holds -1 after both createIAPInstance and destroyIAPInstance.
	 */
	public static final int TRANSACTION_NONE = -1;
	public static final int TRANSACTION_COMPLETE = 0;
	
	public static final int ANDROID_PRODUCT_TYPE_CONSUMABLE = 1;
	public static final int ANDROID_PRODUCT_TYPE_NON_CONSUMABLE = 2;

	/**
	 * Subview indices 0 and 1 serve both as bit positions in IAPView's subview mask and as indices
	 * into its rectangle array, whose length is IAP_SUBVIEW_COUNT.
	 */
	public static final int IAP_SUBVIEW_COUNT = 2;
	public static final int IAP_SUBVIEW_PAYPAL_BUTTON = 0;
	public static final int IAP_SUBVIEW_DIALOG = 1;
	
	/**
	 * The one active implementation; null before createIAPInstance and after destroyIAPInstance.
	 */
	public static IAPObject instance = null;
	
	public static int sm_transactionState = TRANSACTION_NONE;
	
	// Real Product ID in market      <->     product ID in game
	// com.nordanix.metgearsolid_item_001           item_001
	public static Hashtable<String, String> m_realToNativeProductIdHash = new Hashtable<String, String>();

	/**
	 * A Hashtable whose putS silently skips null values, which plain put would reject, and returns
	 * this so calls can be chained. A null key still throws.
	 */
	public static class SettingsHash<K, V> extends Hashtable<K, V> {
		public SettingsHash<K, V> putS(K key, V value) 
		{
			if (value != null) 
			{
				this.put(key, value);
			}
			return this;
		}
	}

	static 
	{
		// The field is declared as Hashtable, so putS is reachable only through a cast to
		// SettingsHash.
		IAP_PROVIDER_MASKS = new SettingsHash<String, Long>();
	}

	/**
	 * Non-null while a fetch started by getDataFromServer is in flight; the fetch thread resets it
	 * when it finishes.
	 */
	private static Thread m_getDataFromServerThread  = null;	
	
	private static String JSON_PROPERTY_GAME = "game";
	private static String JSON_PROPERTY_MARKET = "market";
	private static String JSON_PROPERTY_PRODUCTS = "products";
	private static String JSON_PROPERTY_PRODUCTS_PRODUCT = "product";
	private static String JSON_PROPERTY_PRODUCTS_PRICE = "price_us";
	private static String JSON_PROPERTY_PRODUCTS_NAME = "name";
	
	
	/**
	 * Overlay view that keeps a bitmask of visible subviews with one rectangle each, text and
	 * rounded-rectangle paints, and a timer that is reset when the window is hidden.
	 */
	public static class IAPView extends View 
	{
		
		public static final int DIALOG_TYPE_ALERT = 2;
		public static final int DIALOG_TYPE_YES_NO = 1;
		
		/*    
		 * Define layout constants here
		 *   
		 */
		 
		private static final int g1_FONT_SIZE = 18;
		private static final int g1_ROUND_RECT_STROKE_WIDTH = 6;
		private static final int g1_DIALOG_WIDTH_LANDSCAPE = 280;
		private static final int g1_DIALOG_HEIGHT_LANDSCAPE = 150;
		private static final int g1_BUTTON_WIDTH = 60;
		private static final int g1_BUTTON_HEIGHT = 40;
		private static final int g1_BUTTON_BOTTOM_MARGIN = 12;
		private static final int g1_BUTTON_CENTER_MARGIN = 24;
		
		/**
		 * Per-view copies start from the static g1_ defaults, so scaleLayoutConstants can change
		 * them for one view without touching the defaults.
		 */
		private int FONT_SIZE = g1_FONT_SIZE;
		private int ROUND_RECT_STROKE_WIDTH = g1_ROUND_RECT_STROKE_WIDTH;

		private int DIALOG_WIDTH = g1_DIALOG_WIDTH_LANDSCAPE;
		private int DIALOG_HEIGHT = g1_DIALOG_HEIGHT_LANDSCAPE;
		private int BUTTON_WIDTH = g1_BUTTON_WIDTH;
		private int BUTTON_HEIGHT = g1_BUTTON_HEIGHT;
		private int BUTTON_BOTTOM_MARGIN = g1_BUTTON_BOTTOM_MARGIN;
		private int BUTTON_CENTER_MARGIN = g1_BUTTON_CENTER_MARGIN;
		
		// Precalculate alpha and color
		private static final int TRANSPARENCY_MASK = 0xC0000000;
		
		private static final int DIALOG_OPEN_TIME = 500;	
		
		private Paint m_textPaint = null;
		private Paint m_roundRectOuterPaint = null;
		private Paint m_roundRectInnerPaint = null;
		/**
		 * m_dialogTimer goes back to 0 when the window turns INVISIBLE; m_lastTickTime is stamped
		 * with the current time when it turns VISIBLE.
		 */
		private int m_dialogTimer = 0;
		private long m_lastTickTime = 0;
		
		private RectF m_innerRectBounds = new RectF();
		private RectF m_outerRectBounds = new RectF();	
	    private Rect m_buttonPositiveRectBounds = new Rect();
	    private Rect m_buttonNegativeRectBounds = new Rect();
	    private Rect m_buttonNeutralRectBounds = new Rect();
	    
	    private int m_dialogType = 0;
	    /**
	     * Bit n set means subview n is shown; for example 0x02 means only IAP_SUBVIEW_DIALOG is
	     * visible.
	     */
	    private int m_subviewMask = 0;
	    
	    private Rect[] m_subviewRects = new Rect[IAP_SUBVIEW_COUNT];
	 
		public IAPView(Context context) 
		{
			super(context);
			
			// Runs before the paints are created because they read FONT_SIZE and
			// ROUND_RECT_STROKE_WIDTH, so they must pick up any scaled values.
			scaleLayoutConstants();
	    
		    	// Fills the array, whose slots start null, with (-1,-1,-1,-1), the same offscreen
		    	// value setSubviewVisible(false) writes, so never-shown and hidden subviews look
		    	// alike.
		    	for(int i =0; i < m_subviewRects.length; i++) {
		    		m_subviewRects[i] = new Rect(-1,-1,-1,-1);
		    	}
		    
			// All three paints use alpha 0xC0 (192 of 255, about 75% opaque), the same alpha byte
			// as TRANSPARENCY_MASK.
			m_textPaint = new Paint();
			m_textPaint.setAntiAlias(true);
			m_textPaint.setFilterBitmap(true);
			m_textPaint.setTextSize(FONT_SIZE);
			m_textPaint.setColor(0xC0FFFFFF);
			// With CENTER alignment, the x passed to drawText is the horizontal midpoint of the
			// text.
			m_textPaint.setTextAlign(Paint.Align.CENTER);
			m_textPaint.setFakeBoldText(true); 
			
			m_roundRectOuterPaint = new Paint();
			m_roundRectOuterPaint.setAntiAlias(true);
			m_roundRectOuterPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
			m_roundRectOuterPaint.setColor(0xC01BA038);
			
			m_roundRectInnerPaint = new Paint();
			m_roundRectInnerPaint.setAntiAlias(true);
			m_roundRectInnerPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
			m_roundRectInnerPaint.setColor(0xC02BFF59);
			}

		/**
		 * Tests the bit at position subview; for subview 1 the mask is 0x01 << 1 = 0x02.
		 */
		public boolean isSubviewVisible(int subview) {
			return (m_subviewMask & (0x01 << subview)) != 0;
		}

		/**
		 * Showing sets the bit and recomputes the view bounds. Hiding clears the bit and parks the
		 * rectangle at -1, which itself recomputes the bounds through setSubviewBounds.
		 */
		public void setSubviewVisible(int subview, boolean visible) {
    
			if(visible) {
				m_subviewMask |= (0x01 << subview);
				
				recalculateIAPViewBounds();
			}
			else {
				m_subviewMask &= ~(0x01 << subview);
				
				// Move subview "offscreen"
				setSubviewBounds(subview, -1, -1, -1, -1);
			}
		}
    
		/**
		 * Index must be 0 or 1, since m_subviewRects has IAP_SUBVIEW_COUNT entries; any other
		 * index throws ArrayIndexOutOfBoundsException. The Rect already in the slot is modified in
		 * place, not replaced.
		 */
		public void setSubviewBounds(int subview, int left, int top, int right, int bottom) {

			m_subviewRects[subview].left = left;
			m_subviewRects[subview].top = top;
			m_subviewRects[subview].right = right;
			m_subviewRects[subview].bottom = bottom;
			recalculateIAPViewBounds();
		}
		
		private void recalculateIAPViewBounds() {
		}
		
		private void scaleLayoutConstants() 
		{
		}
		
		@Override
		public void onWindowVisibilityChanged(int visibility) 
		{
			// View.GONE matches neither branch below, so both the timer and the tick time stay as
			// they were.
			super.onWindowVisibilityChanged(visibility);

			// reset the fade-in timer when hidden, restart ticking when shown
			if(visibility == View.INVISIBLE) 
			{
				m_dialogTimer = 0;
			}
			else if(visibility == View.VISIBLE) 
			{
				m_lastTickTime = System.currentTimeMillis();
			}
		}

		@Override
		public void onDraw(Canvas canvas) {
		}
	}
	
	
	/**
	 * Maps a provider id to a lowercase server name, with IAP_PROVIDER_NONE giving "test". Any
	 * other value goes to Debug.devDie, and null is returned if that call comes back.
	 */
	public static final String iapVariantToGluServerName(int iapVariant) { 
    	
        switch (iapVariant) {
            case IAP_PROVIDER_GOOGLE:
                    return "google";
            case IAP_PROVIDER_PAYPAL:
                    return "paypal";
            case IAP_PROVIDER_BOKU:
                    return "boku";
            case IAP_PROVIDER_BANGO:
                    return "bango";
            case IAP_PROVIDER_VODAFONE:
            		return "vodafone";
            case IAP_PROVIDER_NONE:
            		return "test";
            case IAP_PROVIDER_VERIZON: 
            		return "verizon";
        }
    
        Debug.devDie("Failed to get variant: " + iapVariant);
        return null;
	}

	public static void enablePropertiesDecidedVariant(String iabVariant)
	{
   }
	
	/**
	 * Needs a non-null instance, since it calls getRealProductId unguarded. With DummyIAP the id
	 * maps to itself, so the stored key and value are equal.
	 */
	public static void initSingleProduct(String realProductId)
	{
		String nativeProductId = instance.getRealProductId(realProductId);
		
		m_realToNativeProductIdHash.put(nativeProductId, realProductId);
		
		Debug.log("added... " +  nativeProductId + " / "+ m_realToNativeProductIdHash.get(nativeProductId) + " ...to hash");
	}
	
	/**
	 * Only ids with a case get their constant's name; anything else becomes "UNKNOWN (n)", for
	 * example 99 gives "UNKNOWN (99)".
	 */
	public static String eventToString(int event) 
    {
        String eventName;
        switch (event)
        {
	        case IAP_EVENT_IS_IAP_SUPPORTED:
	            eventName = "IAP_EVENT_IS_IAP_SUPPORTED";
	            break;
	        case IAP_EVENT_IS_SUBS_SUPPORTED:
	        	eventName = "IAP_EVENT_IS_SUBS_SUPPORTED";
	            break;
	        case IAP_EVENT_BUY_PRODUCT:
	            eventName = "IAP_EVENT_BUY_PRODUCT";
	            break;
	        case IAP_EVENT_RESTORE_UNCLAIMED_ITEMS:
	            eventName = "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS";
	            break;
	        case IAP_EVENT_INIT_PUBLIC_KEY:
	            eventName = "IAP_EVENT_INIT_PUBLIC_KEY";
	            break;
	        case IAP_EVENT_INIT_SINGLE_PRODUCT:
	            eventName = "IAP_EVENT_INIT_SINGLE_PRODUCT";
	            break;
	        case IAP_EVENT_INIT:
	            eventName = "IAP_EVENT_INIT";
	            break;
	        case IAP_EVENT_GET_TRANSACTION_STATE:
	            eventName = "IAP_EVENT_GET_TRANSACTION_STATE";
	            break;
	        case IAP_EVENT_TICK:
	            eventName = "IAP_EVENT_TICK";
	            break;
	        case IAP_EVENT_GET_PRODUCT_TYPE:
	            eventName = "IAP_EVENT_GET_PRODUCT_TYPE";
	            break;
	        case IAP_EVENT_IS_PRODUCT_VALID:
	            eventName = "IAP_EVENT_IS_PRODUCT_VALID";
	            break;
	        case IAP_EVENT_DOES_IAP_HAVE_BUTTON:
	            eventName = "IAP_EVENT_DOES_IAP_HAVE_BUTTON";
	            break;
	        case IAP_EVENT_SET_BUTTON_CENTER_XY:
	            eventName = "IAP_EVENT_SET_BUTTON_CENTER_XY";
	            break;
	        case IAP_EVENT_SET_BUTTON_VISIBLE:
	            eventName = "IAP_EVENT_SET_BUTTON_VISIBLE";
	            break;
	        case IAP_EVENT_IS_IAP_CONNECTED:
	            eventName = "IAP_EVENT_IS_IAP_CONNECTED";
	            break;
	        case IAP_EVENT_REQUEST_PRODUCT_DATA:
	        	eventName = "IAP_EVENT_REQUEST_PRODUCT_DATA";
	        	break;
	        case IAP_EVENT_QUERY_SINGLE_PRODUCT:
	            eventName = "IAP_EVENT_QUERY_SINGLE_PRODUCT";
	            break;
	        case IAP_EVENT_IS_ITEM_SUPPORTED:
	            eventName = "IAP_EVENT_IS_ITEM_SUPPORTED";
	            break;
	        case IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID:
	            eventName = "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID";
	            break;
	        case IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME:
	            eventName = "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME";
	            break;
	        case IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION:
	            eventName = "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION";
	            break;
	        case IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE:
	            eventName = "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE";
	            break;
	        case IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL:
	            eventName = "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL";
	            break;
	        default:
	            eventName = "UNKNOWN (" + event + ")";
	            break;
	        	
        }   
        
        return eventName;
    }

	/**
	 * The wrappers in this group return false when no implementation exists.
	 */
	public static boolean isIAPSupported() {         
		return instance == null ? false : instance.isIAPSupported();
    }
	
	public static boolean isSubscriptionSupported() {         
		return instance == null ? false : instance.isSubscriptionSupported();
    }
	
    /**
     * Passes the current instance, possibly null, to isItemSupported, which treats null as
     * unsupported.
     */
    public static boolean nativeIsItemSupported(String realProductId) {
    	return isItemSupported(instance, realProductId);
    }
    
    /**
     * Null id, a product absent from IAP_PROVIDER_MASKS, or a null instance all give false.
     * Otherwise getIAPId is ANDed with the product's mask: id 2 with mask 2 gives 2, so
     * isItemAvailable decides. DummyIAP returns 0, and 0 & mask is always 0, so the answer is
     * false.
     */
    public static boolean isItemSupported(IAPObject iapInstance, String realProductId) {

    	boolean result = false;

    	if(realProductId != null) {
    		
    		Long providerId = IAP_PROVIDER_MASKS.get(realProductId);
    		
    		if(providerId != null && iapInstance != null) {
	        	result = (iapInstance.getIAPId() & providerId) != 0;
	        	if(result) {
	        		result = iapInstance.isItemAvailable(realProductId);
	        	}
		    }
    	}
    	
    	return result;
    }
    
    public static boolean hasInventoryLoaded() {
    	return instance == null ? false : instance.hasInventoryLoaded();
    } 
    
	/**
	 * Order matters here. instance is assigned before the loop because initSingleProduct
	 * dereferences it. The loop registers every key of IAP_PROVIDER_MASKS, so products must be in
	 * that map before this call to get an entry.
	 */
	public static void createIAPInstance() {
		
		// Reset any IAP specific values here
		instance = null;
		sm_transactionState = TRANSACTION_NONE;
		Debug.log("payment: Google");
		instance = new GluGoogleIAP(null);

        if (instance != null) {
       
            Enumeration<String> enumIAP = IAP_PROVIDER_MASKS.keys();
            for (; enumIAP.hasMoreElements();) 
            {
                String realProductId = enumIAP.nextElement();
                initSingleProduct(realProductId);
            }
        }
	}

	/**
	 * onIAPDestroy runs before the reference is dropped so the implementation can release its
	 * resources. Clearing the thread field lets the next getDataFromServer start a fresh fetch.
	 */
	public static void destroyIAPInstance() {

		// Reset any IAP specific values here
		sm_transactionState = TRANSACTION_NONE;
		
		if(instance != null) {
			instance.onIAPDestroy();
		}
		
		instance = null;
		// The provider class keeps its own static instance, which has to be cleared separately
		// from IAP.instance.
		GluGoogleIAP.instance = null;
		
		m_getDataFromServerThread = null;
	}
	
	public static void onAppStop() {
		if(instance != null) {
			instance.onAppStop();
		}
	}
	
	public static void onAppStart() {
		if(instance != null) {
			instance.onAppStart();
		}
	}
	
	/**
	 * Returns false without an implementation; otherwise the implementation decides.
	 */
	public static boolean isGoogleServiceConnected() {
		
		return instance != null ? instance.isGoogleServiceConnected() : false;
	}
	
	public static boolean doesIAPHaveButton() { 
		return false; 
	}
	
	/**
	 * A plain static field, read and written directly; create and destroy both reset it to
	 * TRANSACTION_NONE.
	 */
	public static int getTransactionState() {
		return sm_transactionState;
	} 
	
	public static void setTransactionState(int state) {
		sm_transactionState = state;
	}
	
	/**
	 * Returns "$" whatever language and country are passed.
	 */
	public static final String getCurrencySymbol(String languageCode, String countryCode) {
		return "$";
	}
	
	public static IAPView getIAPView() {
		return null;
	}
	
	// Starts a background fetch unless one is already running
	public static boolean getDataFromServer(final int variant) {
		// Returns true when a new fetch thread is started, and false while an earlier one is still
		// recorded in m_getDataFromServerThread.
		if(m_getDataFromServerThread == null) {
			Thread fetchThread = new Thread() {
				@Override
				public void run() {
					IAP.doGetDataFromServer(variant);
					// The field is cleared only after doGetDataFromServer returns normally, which
					// is what allows a later call to start another fetch.
					IAP.m_getDataFromServerThread = null;
				}
			};
			// The field is set before start so a call arriving while the thread spins up sees a
			// fetch in flight.
			m_getDataFromServerThread = fetchThread;
			fetchThread.start();
			return true;
		}
		return false;
	}
	
	private static String constructURL(String market) {
		return "http://www.store-data.example/gunbros.txt";
	}
	
	private static void doGetDataFromServer (int iapVariant) {
	}
	
	public static void getLocalJSONData(int iapVariant) {
	}
	
	private static void parseJSONData(byte[] jsonBytes, int iapVariant) throws Exception {
	}
	
	private static void parseJSONData(char[] jsonChar, int iapVariant) throws Exception {
	}
	
	public static void displayAsyncSuccessMessage() {
	}
	
	public static void displayAsyncFailureMessage() {
	}
	
	/**
	 * Gives fixed answers. It reports support, subscriptions, product validity and connection as
	 * true, and maps product ids to themselves. It reports no item available and no inventory
	 * loaded, and getIAPId returns IAP_PROVIDER_NONE (0).
	 */
	public static class DummyIAP implements IAPObject {

		@Override
		public final boolean isIAPSupported() { return true; }
		
		@Override
		public final boolean isSubscriptionSupported() { return true; }
		
		@Override
		public final void buyProduct(String realProductId) { }
		
		@Override
		public final String getRealProductId(String product) { return product; }
		
		@Override
		public final void restoreUnclaimedItems() { }
		
		@Override
		public final void init() { 
			Debug.log("init (Dummy IAP)");
		}
		
		@Override
		public final void tick(int deltaMS) { }
		
		/**
		 * Returns "?" for every attribute id and product.
		 */
		@Override
		public final String getAttribute(int eventID, String productId) { return "?"; }
		
		@Override
		public final void onIAPDestroy() { }
		
		@Override
		public final void onAppStart() { }
		
		@Override
		public final void onAppStop() { }
		
		@Override
	    public final String getCurrencySymbol() { 
			// Goes through IAP.getCurrencySymbol, so the result is "$".
			return IAP.getCurrencySymbol("en", "US");
		}
		
		@Override
	    public final int getProductType(String realProductId) { 
			// Every product is reported as consumable.
			return ANDROID_PRODUCT_TYPE_CONSUMABLE;
		}
		
		@Override
	    public final boolean isProductValid(String realProductId) {
			return true;
		}
		
		@Override
	    public final void setButtonCenterXY(int screenOrientation) { 
			return;
		}
		
		@Override
	    public final void setButtonVisible(int visible){ 
			return;
		}
		
		@Override
	    public final boolean isIAPConnected() { 
			return true;
		}
		
		@Override
	    public final void querySingleProduct (String realProductId) {
			return;
		}
		
		@Override
	    public final int getIAPId () { 
			// With id 0, isItemSupported always returns false for this class, whatever the
			// product's mask.
			return IAP.IAP_PROVIDER_NONE;
		}
		
		@Override
	    public final boolean forceAsynchronousPurchaseAward () { 
			return false;
		}
		 
		@Override
		public final void onInventoryReceived(Hashtable<String, Inventory> inventory) 	{ return;}
		
		@Override
		public final void onInventoryFailure() { return; }
		
		@Override
		public final boolean isItemAvailable(String productId) { return false; }
		
		@Override
		public final boolean hasInventoryLoaded() { return false; }
		
		@Override
		public final boolean isGoogleServiceConnected() { return true; }
	}
}
