package zenvara.PicArts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs in to Facebook and opens the tabs (isloginflag true), or signs out (isloginflag false).
 * An upload from the editor (FullScreen.isLocalflag) gets RESULT_OK back instead of the tabs.
 */
public class PicArtsActivity extends Activity {

	// Placeholder: the stand-in sign-in does not check it.
	private static final String APP_ID = "000000000000000";

	/** The one session every Facebook screen and request shares. */
	public static Facebook facebook = new Facebook(APP_ID);

	/** Set by the caller before starting this activity. */
	public static boolean isloginflag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isloginflag) {
			facebook.logout(this);
			finish();
		}
		else if (facebook.isSessionValid())
			loggedIn();
		else
			facebook.authorize(this, new String[] {"user_photos", "friends_photos", "read_stream", "publish_stream"},
					new LoginDialogListener());
	}

	private void loggedIn() {
		if (FullScreen.isLocalflag) {
			FullScreen.isLocalflag = false;
			setResult(RESULT_OK);
		}
		else
			startActivity(new Intent(this, CreateTab.class));
		finish();
	}

	private class LoginDialogListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			loggedIn();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			// The editor's upload is over as well: it sees no session and says so.
			FullScreen.isLocalflag = false;
			Toast.makeText(PicArtsActivity.this, R.string._facebook_connection_failed, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/** Blocking download, so callers run it off the UI thread. Returns null if it is no image. */
	public static Bitmap downloadBitmap(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream is = conn.getInputStream();
		Bitmap bm = BitmapFactory.decodeStream(is);
		is.close();
		conn.disconnect();
		return bm;
	}
}
