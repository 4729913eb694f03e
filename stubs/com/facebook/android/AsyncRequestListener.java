/*
 * Stand-in for the listener the Facebook graph runner answers: the reply as JSON, or wrapUp(false)
 * when the request failed.
 */
package com.facebook.android;

import org.json.JSONObject;

public interface AsyncRequestListener {
	void onComplete(JSONObject json);
	void wrapUp(boolean success);
}
