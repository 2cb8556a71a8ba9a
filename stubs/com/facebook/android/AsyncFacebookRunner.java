// Stand-in for the Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: each request
// runs on a thread of its own and is answered in process by LocalService (FQL and Graph POSTs)
// instead of over the network.
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;

public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(LocalService.answer(fb, graphPath, parameters), state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	public static interface RequestListener {

		/** The service's answer as text; runs on the request's thread. */
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);
	}
}
