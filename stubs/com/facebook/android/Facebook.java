// Stand-in for the Facebook Android SDK's com.facebook.android.Facebook (the session). Sign-in is
// not rebuilt: authorize signs in at once as the account named by the system property
// picarts.fb.account, loads that session's data (picarts.fb.data) into LocalService's database and
// starts PhotoServer. With no account set it reports an error instead.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

	/** The signed-in uid and the session's data; both null when signed out. */
	String uid;
	SQLiteDatabase db;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String account = System.getProperty("picarts.fb.account");
		if (account == null) {
			listener.onFacebookError(new FacebookError("No Facebook account set (picarts.fb.account)"));
			return;
		}
		try {
			db = LocalService.open(System.getProperty("picarts.fb.data"));
			PhotoServer.start();
		} catch (IOException e) {
			listener.onFacebookError(new FacebookError(e.toString()));
			return;
		}
		uid = account;
		listener.onComplete(new Bundle());
	}

	/** Sign-in ends inside authorize, so there is no login activity result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return uid != null;
	}

	public void logout(Context context) {
		uid = null;
		if (db != null)
			db.close();
		db = null;
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);
	}
}
