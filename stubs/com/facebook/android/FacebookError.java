/*
 * Stand-in for the Facebook SDK's server-side error.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
