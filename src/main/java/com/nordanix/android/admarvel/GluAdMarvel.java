package com.nordanix.android.admarvel;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;

import java.util.HashMap;

/*
	Glu AdMarvel module
*/

public class GluAdMarvel implements AdMarvelView.AdMarvelViewListener
{
	public GluAdMarvel(Activity activity, int smallBannerID, int largeBannerID) throws InterruptedException
	{
		Log.d(TAG, "init");
		
		m_activity = activity;
		m_smallBannerID = Integer.toString(smallBannerID);
		m_largeBannerID = Integer.toString(largeBannerID);

		m_showBanner = false;
		m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
		// A negative timer makes the first tick() call updateBannerState() straight away, so the
		// first ad is requested on the first tick rather than after a full refresh period.
		m_refreshTimer = -100;
		
		m_targetParams = new HashMap<String, String>();

	  	// Determine unique device id ("IMEI" or "hardware serial number")

	  	String uniqueDeviceId = null;
	  
	  	boolean use_imei_first = true;

	  	if (use_imei_first)
		{
			// STEP #1: determine "IMEI" (unique device id)
		  
			Log.d(TAG, "Trying to get unique device id...");
		  
			TelephonyManager telephonyManager =
				(TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		  
			if (telephonyManager != null) uniqueDeviceId = telephonyManager.getDeviceId();
		}
		
	  	// STEP #2 (incase #1 fails): determine hardware device serial number (unique device id) 
	  
	  	if (uniqueDeviceId == null)
		{
	  		Log.d(TAG, "Trying to get hardware serial number...");
			
			// Looked up by reflection, the field may be missing
			try {
				// android.os.Build.SERIAL is read by reflection, so on platforms without the field
				// the exception is caught and the id stays null.
				uniqueDeviceId = (String)Class.forName("android.os.Build")
					.getField(new String("SERIAL")).get(null);
			} catch (Throwable e) {
				uniqueDeviceId = null;
			}
		}
		
		if (uniqueDeviceId != null)
		{
			Log.d(TAG, "Use following device id: " + uniqueDeviceId.toLowerCase());
			// The id is lowercased before it is sent as a targeting parameter.
			m_targetParams.put("IMEI_ID", uniqueDeviceId.toLowerCase());
		}
		else
		{
			Log.d(TAG, "Couldn't get device id, IMEI_ID hasn't been assigned");
		}
		
		m_bannerX = 0;
		m_bannerY = 0;
		m_bannerPos = ADMARVEL_POSITION_TOPLEFT;

		// isInitialized is static and shared by every instance, so it is cleared before the
		// UI-thread job is posted; otherwise a value left by an earlier instance would end the
		// wait below at once.
		synchronized (this) {isInitialized = false;}
		
		// Make sure all the Admarvel banner operations are performed within Android's UI thread
	  
		Runnable r = new Runnable()
		{
			public void run ()
			{
				createAdMarvelView ();
			}
		};
	  
		// The constructor must not be called on the UI thread: the runnable only runs once that
		// thread is free, and the loop below polls until it does, so calling from the UI thread
		// would spin forever.
		m_activity.runOnUiThread(r);
	  
		// Wait until creation of AdMarvel view is confirmed

		boolean isTimeToWakeUpAndSmellTheCoffee = false;
		boolean wasInterrupted = false;

		try
		{
			// The loop has no timeout; it ends only when createAdMarvelView sets isInitialized,
			// which it does on both success and exception.
			while (! isTimeToWakeUpAndSmellTheCoffee)
			{
				// Lock the other threads while checking if the AdMarvel view has been initialized
				synchronized (this)
				{
					if (isInitialized) isTimeToWakeUpAndSmellTheCoffee = true;
				}

				try 
				{
					Thread.sleep (10);
				} catch (InterruptedException e) {
					Log.d(TAG, "GluAdMarvel caught InterruptedException: " + e.getMessage());
					// An interrupt does not end the wait; it is only remembered and re-raised in
					// the finally block, so the constructor never actually throws
					// InterruptedException.
					wasInterrupted = true;
				}
	    	}
		}
		finally
		{
			// Restore the interrupt status on the way out.
			if (wasInterrupted) Thread.currentThread().interrupt ();
		}
	}

	// Public functions
	
	public void tick (int msSinceLastCall)
	{
		if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH)
		{
			// The timer is only decremented while it is non-negative, so once it goes below zero,
			// each later tick retries the fetch until updateBannerState moves the state on.
			if (m_refreshTimer >= 0) m_refreshTimer -= msSinceLastCall;

			if (m_refreshTimer < 0) updateBannerState ();
		}
	}
  
	public void showAd (int adPosition, int x, int y)
	{
		Log.d(TAG, "showAd (" + x + ", " + y + ")");
		
		m_bannerX = x;
		m_bannerY = y;
		m_bannerPos = adPosition;
		m_showBanner = true;
		
		updateBannerState ();
	}

	public void hideAd ()
	{
		m_showBanner = false;
		updateBannerState ();
	}

	public boolean isVisible ()
	{
		// m_view is created asynchronously, but the constructor waits for it; if creation failed,
		// it can still be null here, and no banner is visible.
		return m_view != null && m_view.isShown ();
	}

	// AdMarvel view listener functions
	
	/**
   	* Action to perform when an AdMarvel Ad is successfully loaded onto the View.
   	*/	
	public void onReceiveAd(AdMarvelView view)
	{
		Log.d(TAG, "onReceiveAd");
		m_bannerState = ADMARVEL_STATE_LOADED;
		updateBannerState ();
	}

	/**
   	* Action to perform if there is an error loading an Ad onto the View.
   	*/	
	public void onFailedToReceiveAd(AdMarvelView view, int errorCode, Utils.ErrorReason errorReason)
	{
		Log.d(TAG, "onFailedToReceiveAd");
		m_bannerState = ADMARVEL_STATE_FAILED;
		updateBannerState ();
	}

	/**
   	* Action to perform when a banner Ad is clicked (not launched). Only relevant for banner ads.
   	*/	
	public void onClickAd(AdMarvelView view, String string)
	{
		Log.d(TAG, "onClickAd");
	}

	/**
   	* Action to perform right before an AdMarvel Ad is requested.
   	*/	
	public void onRequestAd(AdMarvelView view)
	{
		Log.d(TAG, "onRequestAd");
	}

	/** Action to perform when an AdMarvel Ad is expanded from the initial banner view to a fullscreen 
     	*  window. Only relevant for AdMarvel full ads.
     	*/	
	public void onExpand()
	{
		Log.d(TAG, "onExpand");
	}

   	/** Action to perform when an AdMarvel Ad is closed and returns to the initial banner view/state.
     	*  Only relevant for AdMarvel full ads.
  	*/	
	public void onClose()
	{
		Log.d(TAG, "onClose");
	}
	
	////////////////////////////////////////////////////////////////////////////
	// private code
	////////////////////////////////////////////////////////////////////////////

	// AdMarvel possible banner states
	private static final int ADMARVEL_STATE_UNKNOWN 	= 0;
	private static final int ADMARVEL_STATE_LOADED 		= 1;
	private static final int ADMARVEL_STATE_FAILED 		= 2;
	private static final int ADMARVEL_STATE_WAIT_REFRESH 	= 3;

	// AdMarvel possible banner position values
	private static final int ADMARVEL_POSITION_TOPLEFT		= 0;
	private static final int ADMARVEL_POSITION_TOP			= 1;
	private static final int ADMARVEL_POSITION_TOPRIGHT		= 2;
	private static final int ADMARVEL_POSITION_MIDDLELEFT	= 3;
	private static final int ADMARVEL_POSITION_MIDDLE		= 4;
	private static final int ADMARVEL_POSITION_MIDDLERIGHT	= 5;
	private static final int ADMARVEL_POSITION_BOTTOMLEFT	= 6;
	private static final int ADMARVEL_POSITION_BOTTOM		= 7;
	private static final int ADMARVEL_POSITION_BOTTOMRIGHT	= 8;
	private static final int ADMARVEL_POSITION_FULLSCREEN	= 9;
  
	// AdMarvel partner ID
	private static final String ADMARVEL_PARTNER_ID = "YOUR_ADMARVEL_PARTNER_ID";
  
	private static final int ADMARVEL_BACKGROUND_COLOR = 0x000000;
	private static final int ADMARVEL_TEXT_BACKGROUND_COLOR = 0x726D6D;
	private static final int ADMARVEL_TEXT_BORDER_COLOR = 0x000000;
	private static final int ADMARVEL_TEXT_FONT_COLOR = 0x000000;

	private static final int ADMARVEL_REFRESH_TIMER_FREQ = 15000; // milliseconds
	private static final int ADMARVEL_REFRESH_TIMER_RARE = ADMARVEL_REFRESH_TIMER_FREQ * 2;
  
	private static final int ADMARVEL_RETRY_TIMER = ADMARVEL_REFRESH_TIMER_FREQ;

	private static final String TAG = "GluAdMarvel";
	
	private static boolean 			isInitialized 		= false;
	private static AdMarvelView		m_view 			= null;
	private static LinearLayout		m_linearLayout      = null;

	private static Activity    		m_activity    		= null;
	private static String			m_smallBannerID		= null;
	private static String			m_largeBannerID		= null;
	private static boolean			m_isTabletSize		= false;
	private static boolean			m_showBanner 		= false;
	private static int				m_bannerState 		= ADMARVEL_STATE_WAIT_REFRESH;
	private static int				m_refreshTimer 		= ADMARVEL_REFRESH_TIMER_FREQ;
	private static int				m_bannerX   		= 0;
	private static int				m_bannerY   		= 0;
	private static int				m_bannerPos 		= 0;
	
	private static HashMap<String, String> m_targetParams = null;

	public static final int MINIMUM_REASONABLE_DVGA_DIMENSION = 600;
	public static final int MINIMUM_REASONABLE_QXGA_DIMENSION = 1280;
	public static final int MINIMUM_REASONABLE_WVGA_DIMENSION = 480;

  	public void createAdMarvelView ()
	{
		Log.d(TAG, "createAdMarvelView");

		try
		{
			// Determine if the screen is tablet-sized (to make right selection between
			// small and large banner IDs) 

			WindowManager w = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);

			int screenWidth = w.getDefaultDisplay().getWidth();
			int screenHeight = w.getDefaultDisplay().getHeight();

			if (m_activity.getCurrentFocus () != null)
			{
				// When a view has focus, its height is used instead of the display height, both
				// for the tablet test and for the layout height.
				screenHeight = m_activity.getCurrentFocus().getHeight();
			}
		
			int smallerDimension = Math.min(screenWidth, screenHeight);
		
			// The tablet test uses the smaller side, so orientation does not matter: an 800x480
			// screen gives 480, which is under 600, so it gets the small banner ID.
			m_isTabletSize = (smallerDimension >= MINIMUM_REASONABLE_DVGA_DIMENSION);
		
			// Use layout width depending on the screen size (wider for tablets)

			if (m_isTabletSize)
			{
				// The layout width is fixed at 640 for tablets and 480 otherwise, whatever the
				// real screen width.
				screenWidth = 640;
			}
			else
		    {
		    	screenWidth = MINIMUM_REASONABLE_WVGA_DIMENSION;
		    }

			Log.d(TAG, "Screen dimensions: " + screenWidth + " x " + screenHeight + "; isTabletSize - " + m_isTabletSize);

			m_view = new AdMarvelView(m_activity);
			Log.d(TAG, "AdMarvelView created - " + m_view);

			m_view.setAdMarvelBackgroundColor(ADMARVEL_BACKGROUND_COLOR);
			m_view.setTextBackgroundColor(ADMARVEL_TEXT_BACKGROUND_COLOR);
			m_view.setTextBorderColor(ADMARVEL_TEXT_BORDER_COLOR);
			m_view.setTextFontColor(ADMARVEL_TEXT_FONT_COLOR);
			m_view.setListener(this);
		
			// The view and its layout start invisible; only displayBanner makes them visible, once
			// an ad has loaded or is requested to show.
			m_view.setVisibility(View.INVISIBLE);

			m_linearLayout = new LinearLayout(m_activity);

			ViewGroup.LayoutParams linearLayoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
			
			m_linearLayout.setLayoutParams(linearLayoutParams);
			m_linearLayout.setVisibility(View.INVISIBLE);
			m_linearLayout.setGravity(Gravity.CENTER);
			m_linearLayout.setPadding(0, 0, 0, 0);
			m_linearLayout.addView(m_view);

			ViewGroup.LayoutParams adMarvelParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
			m_activity.getWindow().addContentView(m_linearLayout, adMarvelParams);

			// Flag us done initializing
			synchronized (this) {isInitialized = true;}
		}
		catch (Exception e)
		{
			// Any failure still counts as done initializing so the constructor wait ends; m_view
			// or m_linearLayout may then be null, and later show or hide calls skip them.
			Log.d(TAG, "AdMarvel exception: " + e.getMessage());

			// Indicate we are done with the intialization of GluAdMarvel
			// (will continue running, just without banner displaying)
			synchronized (this) {isInitialized = true;}
		}

	}

	// Checks view state and sets it depending on whether it should be hidden or displayed
	// now; ad is pre-downloaded periodically
	private void updateBannerState ()
	{
		Log.d(TAG, "updateBannerState(" + m_showBanner + ", " + m_bannerState + ")");

		if (m_bannerState == ADMARVEL_STATE_LOADED && m_showBanner)
		{
			// A loaded ad only starts its refresh countdown while it is being shown; a hidden
			// loaded ad stays LOADED and is not replaced until it has been displayed.
			m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
			
			// Set up short or long refresh timer depending of is Wi-Fi available or not
			
			try
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)m_activity.getSystemService (Context.CONNECTIVITY_SERVICE);
				
				if (connectivityManager != null)
				{
					boolean isWFthere = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()
						|| connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();
					
					if (isWFthere)
					{
						Log.d(TAG, "Detected Wi-Fi class network");
						// With Wi-Fi or WiMAX the refresh is every 15000 ms; otherwise it is 30000
						// ms.
						m_refreshTimer = ADMARVEL_REFRESH_TIMER_FREQ;
					}
					else
					{
						Log.d(TAG, "No Wi-Fi class network found");
						m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;  // quite large/rare
					}
				}
				else
				{
					Log.d(TAG, "ConnectivityManager not found. Means no Wi-Fi"); 
					m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
				}
			}
			catch (Exception e)
			{
				// Any failure while checking the network, such as getNetworkInfo returning null
				// for a type the device lacks, falls back to the slower refresh.
				Log.d(TAG, "Caught exception: " + e.getMessage() + ". Means no Wi-Fi");
				m_refreshTimer = ADMARVEL_REFRESH_TIMER_RARE;
			}
		}

		if (m_bannerState == ADMARVEL_STATE_FAILED)
		{
			// schedule retry
			m_bannerState = ADMARVEL_STATE_WAIT_REFRESH;
			// After a failed load, the next request waits the same 15000 ms as a Wi-Fi refresh.
			m_refreshTimer = ADMARVEL_RETRY_TIMER;
		}

		// A negative timer is the signal to fetch: tick() counts it down, and the constructor
		// starts it at -100 so the first update fetches at once. After the request the state
		// becomes UNKNOWN, which tick() ignores until onReceiveAd or onFailedToReceiveAd moves it
		// on.
		if (m_bannerState == ADMARVEL_STATE_WAIT_REFRESH && m_refreshTimer < 0)
		{
			prefetchBanner ();
			m_bannerState = ADMARVEL_STATE_UNKNOWN;
		}

		if (! m_showBanner) hideBanner ();
		else displayBanner ();
	}
	
	private void displayBanner()
	{
		if (m_showBanner && m_linearLayout != null)
		{
			Runnable r = new Runnable()
			{
				public void run ()
				{
					// The pair x = -1, y = -1 selects one of the preset positions in m_bannerPos;
					// any other pair is used as a top-left pixel offset, applied through padding.
					if (m_bannerX == -1 && m_bannerY == -1)
					{
						// display pre-defined position
						switch (m_bannerPos)
						{
						   case ADMARVEL_POSITION_BOTTOMRIGHT: // bottom right
						      m_linearLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
						      break;
						   case ADMARVEL_POSITION_BOTTOM: // bottom center
						      m_linearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						      break;
						   case ADMARVEL_POSITION_BOTTOMLEFT: // bottom left
						      m_linearLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
						      break;
						   case ADMARVEL_POSITION_TOPRIGHT: // top right
						      m_linearLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
						      break;
						   case ADMARVEL_POSITION_TOP: // top center
						      m_linearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						      break;
						   case ADMARVEL_POSITION_TOPLEFT: // top left
						      m_linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
						      break;
						   case ADMARVEL_POSITION_MIDDLELEFT: // middle left
						      m_linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						      break;
						   case ADMARVEL_POSITION_MIDDLERIGHT: // middle right
						      m_linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
						      break;
						   case ADMARVEL_POSITION_MIDDLE: // center center
						      m_linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						      break;
						   // A position value outside 0 to 9 matches no case and keeps the
						   // previous gravity.
						   case ADMARVEL_POSITION_FULLSCREEN: // full screen
						      m_linearLayout.setGravity(Gravity.FILL);
						      break;
						}
				   
						m_linearLayout.setPadding(0, 0, 0, 0);
					}
					else
					{
						m_linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
						m_linearLayout.setPadding(m_bannerX, m_bannerY, 0, 0);
					}
				
					Log.d(TAG, "displayBanner(" + m_bannerX + ", " + m_bannerY + ")");
				  
					m_view.setVisibility(View.VISIBLE);
					m_linearLayout.setVisibility(View.VISIBLE);
				}
			};
			
			// All changes to the views are posted to the UI thread; the fields read inside the
			// runnable are read when it runs, not when it is posted.
			m_activity.runOnUiThread (r);
		}
	}
	
	// Hides the existing ad
	private void hideBanner ()
	{
		Log.d(TAG, "hideBanner");
		if (m_linearLayout == null) return;
      
		Runnable r = new Runnable()
		{
			public void run ()
			{
				m_view.setVisibility(View.INVISIBLE);
				m_linearLayout.setVisibility(View.INVISIBLE);
			}
		};

		m_activity.runOnUiThread (r);
	}

	// Pre-downloads new ad (will change shown ad upon next display)
	private void prefetchBanner ()
	{
		Log.d(TAG, "prefetchBanner");

		if (m_view != null)
		{
			// The tablet test made in createAdMarvelView decides which banner ID is sent with
			// every request.
			m_view.requestNewAd(m_targetParams, ADMARVEL_PARTNER_ID, m_isTabletSize ? m_largeBannerID : m_smallBannerID);
		}
	}
}
