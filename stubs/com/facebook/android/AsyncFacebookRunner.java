/*
 * Stand-in for the Facebook SDK's background request runner (a sign-in service is not rebuilt
 * here): runs Facebook.request on its own thread and reports to the listener.
 */
package com.facebook.android;

import java.io.IOException;

public class AsyncFacebookRunner {
	private final Facebook fb;

	public interface RequestListener {
		void onComplete(String response);
		void onIOException(IOException e);
		void onFacebookError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(fb.request(graphPath));
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
