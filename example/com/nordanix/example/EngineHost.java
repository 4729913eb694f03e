/*
 * The Android host this plug-in runs in, here on Robolectric: it builds the game's activity and
 * hands it to the engine stand-in, answers binds for the Market's billing action with the billing
 * stand-in, and runs the main looper and every service start, as Android would.
 */
package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.nativelayer.NativeLayer;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Each instance clears the engine's messages and the native layer's calls, so a run sees only what
 * it caused itself.
 */
public class EngineHost {
	public final Activity activity;
	public final MarketBillingService billing;
	private final Map<String, ServiceController<Service>> m_services = new HashMap<String, ServiceController<Service>>();
	private int m_startId = 0;

	public EngineHost() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in calls made after construction find this activity as the engine's current
		// one.
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
		NativeLayer.calls.clear();
		billing = new MarketBillingService(activity.getApplication());
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MarketBillingService.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), billing);
	}

	/** Runs the main looper's work and each service start asked for, until none is left. */
	public void settle() {
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
			if (intent == null) {
				return;
			}
			// A bind to the Market lists its intent here too; the bind map above answers it.
			if (intent.getComponent() != null) {
				start(intent);
			}
		}
	}

	/** Settles until the condition holds, for work that other threads finish. */
	public void await(String what, BooleanSupplier condition) {
		// The wait fails after ten seconds, checking between 10 ms sleeps.
		long end = System.currentTimeMillis() + 10000;
		for (;;) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the threads that the owner's code started, such as a purchase's. */
	public void join(Class<?> owner) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads whose own class is nested in the owner match, since their names look
			// like Owner$...; a plain Thread running the owner's Runnable is not joined.
			if (thread.getClass().getName().startsWith(owner.getName() + "$")) {
				try {
					// Waits ten seconds at most per thread; one still running after that is left,
					// and the loop goes on.
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** A running service gets the intent; one that stopped itself is created anew first. */
	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<Service> service = m_services.get(name);
		// A service that stopped itself is built and created anew, as Android would, before it
		// gets the next start command.
		if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
			try {
				service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service " + name, e);
			}
			m_services.put(name, service);
		}
		// Start ids rise across all services, from 1.
		service.withIntent(intent).startCommand(0, ++m_startId);
	}
}
