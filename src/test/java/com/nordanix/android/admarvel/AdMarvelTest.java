/*
 * Tests GluAdMarvel, built with site ids 101 and 202, by reading AdMarvelView's static lastSiteId
 * and lastTargetParams to see what was requested, and by setting failNextRequest to make a request
 * fail. Each test sets screen qualifiers before building the host and gives the telephony service
 * a device id. Requests are driven by tick with elapsed milliseconds. Placement is read from the
 * gravity and padding of the LinearLayout that holds the ad view.
 */
package com.nordanix.android.admarvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.nordanix.example.EngineHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdMarvelTest {
	private EngineHost host;

	@Before
	public void setUp() {
		// These statics outlive a test, so they are cleared first.
		AdMarvelView.failNextRequest = null;
		AdMarvelView.lastSiteId = null;
	}

	private GluAdMarvel create(String qualifiers) throws Exception {
		// The qualifiers are set before the host is built; a 320dp-wide screen leads to site 101,
		// and an 800dp-wide one leads to 202.
		RuntimeEnvironment.setQualifiers(qualifiers);
		host = new EngineHost();
		TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("35-AB12");
		return new GluAdMarvel(host.activity, 101, 202);
	}

	/**
	 * Depth-first search for the first AdMarvelView under a view, or null.
	 */
	private static AdMarvelView find(View view) {
		if (view instanceof AdMarvelView) {
			return (AdMarvelView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdMarvelView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private LinearLayout layout() {
		// The ad view's parent, whose gravity and padding the tests read for placement.
		return (LinearLayout) find(host.activity.getWindow().getDecorView()).getParent();
	}

	private void wifi(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the Wi-Fi network info in Robolectric's ConnectivityManager shadow as connected or
		// disconnected.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** True when the ticks asked for a new ad. */
	private boolean requestedAfter(GluAdMarvel ad, int ms) {
		// Clearing lastSiteId first means any value found afterwards came from this tick.
		AdMarvelView.lastSiteId = null;
		ad.tick(ms);
		return AdMarvelView.lastSiteId != null;
	}

	@Test
	public void aBannerIsRequestedShownAndHidden() throws Exception {
		GluAdMarvel ad = create("w320dp-h470dp");
		AdMarvelView view = find(host.activity.getWindow().getDecorView());
		assertNotNull(view);
		assertFalse(ad.isVisible());

		ad.tick(16);
		assertEquals("101", AdMarvelView.lastSiteId);
		// The device id is sent lower-cased under IMEI_ID.
		assertEquals("35-ab12", AdMarvelView.lastTargetParams.get("IMEI_ID"));
		host.settle();
		// Position 7 with -1 coordinates gives bottom-centre gravity.
		ad.showAd(7, -1, -1);
		host.settle();
		assertTrue(ad.isVisible());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, layout().getGravity());

		ad.hideAd();
		host.settle();
		assertFalse(ad.isVisible());
	}

	@Test
	public void aTabletScreenAsksForTheLargeBanner() throws Exception {
		GluAdMarvel ad = create("w800dp-h1280dp");
		ad.tick(16);
		assertEquals("202", AdMarvelView.lastSiteId);
	}

	@Test
	public void presetPositionsAndPlacement() throws Exception {
		GluAdMarvel ad = create("w320dp-h470dp");
		int[] gravities = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT, Gravity.FILL };
		// With both coordinates -1, positions 0 to 9 map in order to these gravities, with no
		// padding.
		for (int position = 0; position < gravities.length; position++) {
			ad.showAd(position, -1, -1);
			host.settle();
			assertEquals(gravities[position], layout().getGravity());
			assertEquals(0, layout().getPaddingLeft());
		}
		// Given coordinates, the ad goes top-left with them as its left and top padding.
		ad.showAd(0, 40, 60);
		host.settle();
		assertEquals(Gravity.TOP | Gravity.LEFT, layout().getGravity());
		assertEquals(40, layout().getPaddingLeft());
		assertEquals(60, layout().getPaddingTop());
		assertTrue(ad.isVisible());
	}

	@Test
	public void aFailedAdIsRetriedAfterFifteenSeconds() throws Exception {
		GluAdMarvel ad = create("w320dp-h470dp");
		// After a failed request no new one goes out before 15000 ms: 14999 ms is too few, and 2
		// more, 15001 in all, is enough.
		AdMarvelView.failNextRequest = Utils.ErrorReason.NO_AD_FOUND;
		assertTrue(requestedAfter(ad, 16));
		host.settle();
		assertFalse(requestedAfter(ad, 14999));
		assertTrue(requestedAfter(ad, 2));
	}

	@Test
	public void aShownAdIsRefreshedSoonerOnWifi() throws Exception {
		GluAdMarvel ad = create("w320dp-h470dp");
		wifi(true);
		// Once shown on Wi-Fi, the ad is requested again after 15000 ms; off Wi-Fi it waits 30000
		// ms, since 29999 ms is too few and 30001 ms is enough.
		ad.tick(16);
		host.settle();
		ad.showAd(0, -1, -1);
		assertFalse(requestedAfter(ad, 14999));
		assertTrue(requestedAfter(ad, 2));

		wifi(false);
		host.settle();
		ad.showAd(0, -1, -1);
		assertFalse(requestedAfter(ad, 29999));
		assertTrue(requestedAfter(ad, 2));
	}
}
