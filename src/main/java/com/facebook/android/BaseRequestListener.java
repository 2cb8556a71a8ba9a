package com.facebook.android;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

import java.io.IOException;

/**
 * The listener every Facebook request of the app extends: the app handles onComplete, and a
 * failed request is only logged.
 */
public abstract class BaseRequestListener implements RequestListener {

	@Override
	public void onIOException(IOException e, final Object state) {
		Log.e("Facebook", "Request failed", e);
	}
}
