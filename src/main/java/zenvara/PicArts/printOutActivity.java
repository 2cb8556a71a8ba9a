/*
 * Opens a print-order web page in a WebView with JavaScript, zoom controls, file access, DOM
 * storage and web database support switched on.
 */
package zenvara.PicArts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class printOutActivity extends Activity{
	@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printout);
		WebView main=(WebView) findViewById(R.id.webView1);
		WebSettings webSettings = main.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		// Web database files are kept under /sdcard.
		webSettings.setDatabasePath("/sdcard");
		main.loadUrl("https://www.printorders.example/index.php/Order/create");
	}
}
