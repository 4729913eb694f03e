/*
 * Stand-in for the AdMarvel helpers: the reasons an ad request can fail.
 */
package com.admarvel.android.ads;

public class Utils {
	public enum ErrorReason { NO_AD_FOUND, NETWORK_CONNECTIVITY_ERROR }
}
