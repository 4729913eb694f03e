/*
 * Compile-time build switches; Debug.DEBUG is derived from DEBUG.
 */
package com.nordanix.android.iap;

//****************************************************************
public final class GenSettings
{
	public static final boolean DEBUG = true;
	public static final boolean MARKET_ENABLE = true;
}
