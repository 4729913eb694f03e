/*
 * Stand-in for the Facebook SDK's session class (a sign-in service, not rebuilt). Sign-in and
 * dialogs complete at once unless the host asks for another outcome; the graph answers the
 * paths ("me", "me/friends") from data the host puts in; a dialog reply carries a post_id.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** How the next sign-in or dialog ends. */
	public enum Outcome { COMPLETE, CANCEL, DIALOG_ERROR, FACEBOOK_ERROR, NO_POST_ID }

	public static volatile Outcome nextOutcome = Outcome.COMPLETE;
	public static volatile String lastDialogAction;
	public static volatile Bundle lastDialogParams;

	private static final Map<String, JSONObject> sGraph = new ConcurrentHashMap<String, JSONObject>();
	private static int sPostCount = 0;

	private final String m_appId;
	private volatile String m_accessToken;

	public Facebook(String appId) {
		m_appId = appId;
	}

	public static void putGraph(String path, JSONObject data) {
		sGraph.put(graphKey(path), data);
	}

	static JSONObject getGraph(String path) {
		return sGraph.get(graphKey(path));
	}

	private static String graphKey(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public boolean isSessionValid() {
		return m_accessToken != null;
	}

	public void authorize(Activity activity, DialogListener listener) {
		if (endedWithoutReply(listener)) {
			return;
		}
		m_accessToken = m_appId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", m_accessToken);
		listener.onComplete(values);
	}

	public String logout(Context context) {
		m_accessToken = null;
		return "true";
	}

	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		lastDialogAction = action;
		lastDialogParams = params;
		boolean withPost = nextOutcome != Outcome.NO_POST_ID;
		if (endedWithoutReply(listener)) {
			return;
		}
		Bundle values = new Bundle();
		if (withPost) {
			JSONObject me = getGraph("me");
			values.putString("post_id", (me == null ? "0" : me.optString("id")) + "_" + (++sPostCount));
		}
		listener.onComplete(values);
	}

	/** Takes the outcome asked for; true when it ended the dialog without a reply. */
	private static boolean endedWithoutReply(DialogListener listener) {
		Outcome outcome = nextOutcome;
		nextOutcome = Outcome.COMPLETE;
		if (outcome == Outcome.CANCEL) {
			listener.onCancel();
		} else if (outcome == Outcome.DIALOG_ERROR) {
			listener.onError(new DialogError("dialog failed"));
		} else if (outcome == Outcome.FACEBOOK_ERROR) {
			listener.onFacebookError(new FacebookError("request refused"));
		} else {
			return false;
		}
		return true;
	}
}
