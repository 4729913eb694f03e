/*
 * Stand-in for the Facebook SDK's asynchronous graph runner: answers each request on its own
 * thread from the graph data given to Facebook, and fails it when there is no session or no data.
 */
package com.facebook.android;

import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook m_facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		m_facebook = facebook;
	}

	public void request(final String graphPath, final AsyncRequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				JSONObject data = m_facebook.isSessionValid() ? Facebook.getGraph(graphPath) : null;
				if (data == null) {
					listener.wrapUp(false);
				} else {
					listener.onComplete(data);
				}
			}
		}.start();
	}
}
