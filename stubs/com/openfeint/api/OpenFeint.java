/*
 * Stand-in for the OpenFeint social service (not rebuilt). The host puts in the account that
 * signs in at the next login, with its friends; the sign-in dashboard closes on the main looper,
 * with that account signed in, or with nobody when there is none.
 */
package com.openfeint.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public class OpenFeint {
	/** The account that signs in at the next login; null abandons the login. */
	public static volatile CurrentUser account;
	/** The settings given at initialization. */
	public static volatile OpenFeintSettings settings;

	private static volatile OpenFeintDelegate sDelegate;
	private static volatile CurrentUser sCurrentUser;

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings ofSettings, OpenFeintDelegate delegate) {
		settings = ofSettings;
		sDelegate = delegate;
		sCurrentUser = null;
	}

	public static void setDelegate(OpenFeintDelegate delegate) {
		sDelegate = delegate;
	}

	public static boolean isUserLoggedIn() {
		return sCurrentUser != null;
	}

	public static CurrentUser getCurrentUser() {
		return sCurrentUser;
	}

	public static void customLogin() {
		sDelegate.onDashboardAppear();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (account != null) {
					sCurrentUser = account;
					sDelegate.userLoggedIn(sCurrentUser);
				}
				sDelegate.onDashboardDisappear();
			}
		});
	}

	public static void logoutUser() {
		User user = sCurrentUser;
		sCurrentUser = null;
		if (user != null) {
			sDelegate.userLoggedOut(user);
		}
	}
}
