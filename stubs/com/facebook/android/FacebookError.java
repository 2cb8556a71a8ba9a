// Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError: an error that the
// Facebook service answered (thrown by Util.parseJson, reported by Facebook.authorize).
package com.facebook.android;

public class FacebookError extends Throwable {

	public FacebookError(String message) {
		super(message);
	}
}
