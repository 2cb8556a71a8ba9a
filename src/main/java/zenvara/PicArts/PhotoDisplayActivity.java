/*
 * Shows the photos returned by an FQL query as a grid of square thumbnails, four per list row. A
 * click opens a full-size view and a long press opens an enlarged dialog. The query response fills
 * the static src (thumbnail URL) and big (full-size URL) lists in step, then init downloads the
 * first 40 thumbnails, and the scroll listener starts loadnew for 8 more each time the list end is
 * reached. Thumbnails join pic in the order their downloads finish, so posi records for each pic
 * index the source index it came from, and every full-size lookup goes through posi. Background
 * results reach the UI through Runnables posted on notifyFlag, while updateFlag and updateFlag1
 * decide when another batch may start.
 */
package zenvara.PicArts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDisplayActivity extends ActivityGroup {
	private ListView listView;
	private ProgressDialog pdialog;
	/**
	 * Downloaded thumbnails in completion order; the adapter reads this same list object, so each
	 * add followed by notifyDataSetChanged shows the new tile.
	 */
	private ArrayList<Bitmap> pic;
	/**
	 * Set in onCreate to the same list object as src, so entries the query response adds are
	 * visible here without copying.
	 */
	private ArrayList<String> sourceUrls;
	private MyAdapter adapter;
	private myDialog dialog;
	private int screen_width;
	/**
	 * Filled in step with big: an entry is added to both lists or to neither, so index k of big is
	 * the full-size URL of the thumbnail at index k here.
	 */
	public static ArrayList<String> src;// the most primitive list
	public static ArrayList<String> big;// the full screen list
	// Handle to use to register async tasks on the UI thread
	private Handler notifyFlag = new Handler();
	/**
	 * Assigned in onCreate, so each newly created instance replaces the previous one here.
	 */
	public static PhotoDisplayActivity fdp;

	// These two add at the end of list when updating
	private ProgressBar footerProgress;
	private TextView description;
	/**
	 * Full-size URL for the enlarged dialog; loadPhoto sets it and downloadbp reads it in the
	 * background, so a later loadPhoto call overwrites it.
	 */
	private String url;
	private ProgressBar downloadProgress;
	/**
	 * Indexed by pic position and holding that bitmap's index in src and big; sized in init to the
	 * number of source URLs and filled at counter_p as downloads succeed.
	 */
	private int[] posi;
	/**
	 * updateFlag1 starts false, so no scroll can start a batch before the first 40 downloads reach
	 * index 39.
	 */
	private boolean updateFlag1 = false, updateFlag = true;
	// counter_a: next source index to load; counter_p: next free slot in posi
	private int counter_a = 40, counter_p = 0;
	/**
	 * Side in pixels of each square tile, a quarter of the screen width so four fit a row: 480
	 * wide gives 120.
	 */
	private int image_size;
	/**
	 * Query text sent by requestphoto, which onCreate calls, so it has to hold the query before
	 * this activity is created.
	 */
	public static String query;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		Display display = getWindowManager().getDefaultDisplay();
		fdp = this;
		this.screen_width = display.getWidth();
		this.image_size = screen_width / 4;
		Log.v("Tag", "This is new one!");
		// Both lists are replaced before the request goes out, so a new instance starts empty and
		// the listener fills them after the request returns.
		PhotoDisplayActivity.src = new ArrayList<String>();
		PhotoDisplayActivity.big = new ArrayList<String>();
		// pic, adapter and sourceUrls are set after this call; the response reaches them only
		// through Runnables posted to the UI thread, which run after onCreate returns.
		requestphoto();

		pic = new ArrayList<Bitmap>();
		adapter = new MyAdapter(PhotoDisplayActivity.this, pic);
		this.sourceUrls = src;
		this.listView = (ListView) this.findViewById(R.id.listViewPic);
		RelativeLayout footer = (RelativeLayout) LayoutInflater
				.from(PhotoDisplayActivity.this).inflate(R.layout.list_foot,
						null);
		// The footer counts as one extra item in the totalItemCount the scroll listener receives.
		listView.addFooterView(footer);// add 2 views into the bottom
		footerProgress = (ProgressBar) footer.findViewById(R.id.progressBar1);
		footerProgress.setVisibility(View.VISIBLE);
		description = (TextView) footer.findViewById(R.id.textView1);
		description.setTextColor(Color.GRAY);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new UpdateScrollListner(this));
	}

	/**
	 * Serves rows of four thumbnails from pic; each tile's view ID equals its pic index, which the
	 * click handlers pass on.
	 */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener,
			View.OnLongClickListener {
		private Context context;
		private ArrayList<Bitmap> srclist;

		public MyAdapter(Context context, ArrayList<Bitmap> list) {
			this.context = context;
			this.srclist = list;
		}

		public int getCount() {
			// Rows are pic's size divided by four, rounded up: 10 bitmaps give 2 full rows plus 1
			// partial row, so 3.
			return (srclist.size() % 4 == 0) ? (srclist.size() / 4)
					: (srclist.size() / 4 + 1);
		}

		public Object getItem(int position) {
			// No item object is exposed; getView builds rows straight from srclist.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each tile gets
			// its size, listeners and visibility afresh.
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.photorow, null);
			FrameLayout.LayoutParams screen = new FrameLayout.LayoutParams(
					image_size, image_size);
			ImageView imageView1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			ImageView imageView2 = (ImageView) convertView
					.findViewById(R.id.imageView2);
			ImageView imageView3 = (ImageView) convertView
					.findViewById(R.id.imageView3);
			ImageView imageView4 = (ImageView) convertView
					.findViewById(R.id.imageView4);
			// Set the ID of the image based on its index
			imageView1.setId(position * 4);
			imageView2.setId(position * 4 + 1);
			imageView3.setId(position * 4 + 2);
			imageView4.setId(position * 4 + 3);
			// Set the layout parameters of the ImageViews
			imageView1.setLayoutParams(screen);
			imageView2.setLayoutParams(screen);
			imageView3.setLayoutParams(screen);
			imageView4.setLayoutParams(screen);
			imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Check to see if the srcList has an image for the imageView
			// before loading. If there is no image, set visibility to invisible
			if (srclist.size() > position * 4) {
				// Each nested test hides the rest of a partial last row: with 10 bitmaps, row 2
				// shows IDs 8 and 9, and tiles 10 and 11 become invisible.
				imageView1.setImageBitmap(srclist.get(position * 4));
				if (srclist.size() > position * 4 + 1) {
					imageView2.setImageBitmap(srclist.get(position * 4 + 1));
					if (srclist.size() > position * 4 + 2) {
						imageView3.setImageBitmap(srclist.get(position * 4 + 2));
						if (srclist.size() > position * 4 + 3) {
							imageView4
									.setImageBitmap(srclist.get(position * 4 + 3));
						} else {
							imageView4.setVisibility(View.INVISIBLE);
						}
					} else {
						imageView3.setVisibility(View.INVISIBLE);
						imageView4.setVisibility(View.INVISIBLE);
					}
				} else {
					imageView2.setVisibility(View.INVISIBLE);
					imageView3.setVisibility(View.INVISIBLE);
					imageView4.setVisibility(View.INVISIBLE);
				}
			}

			imageView1.setOnClickListener(this);
			imageView2.setOnClickListener(this);
			imageView3.setOnClickListener(this);
			imageView4.setOnClickListener(this);

			imageView1.setOnLongClickListener(this);
			imageView2.setOnLongClickListener(this);
			imageView3.setOnLongClickListener(this);
			imageView4.setOnLongClickListener(this);

			return convertView;
		}

		// This is the onClick handler for the ImageViews in each row
		public void onClick(View v) {
			displayBig(v.getId());
		}

		/**
		 * Opens the dialog only when none exists yet or the previous one is closed; returning true
		 * consumes the long press so no click fires after it.
		 */
		public boolean onLongClick(View v) {
			if (dialog == null) {
				try {
					loadPhoto(v.getId());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (!dialog.isShowing()) {
					try {
						loadPhoto(v.getId());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}

	/**
	 * Maps the tile's pic index to its source index through posi, then starts FullScreen with that
	 * full-size URL under the fb_data extra.
	 */
	private void displayBig(int ID) {
		Log.v("TAG",
				String.valueOf(ID) + " " + String.valueOf(big.size()));
		if (ID < big.size()) {
			Intent i = new Intent(PhotoDisplayActivity.this, FullScreen.class);
			i.putExtra("fb_data", big.get(posi[ID]));
			startActivity(i);
		}
	}

	/**
	 * Sends the query as an fql.query call through AsyncFacebookRunner with the instance held by
	 * PicArtsActivity; the result arrives in PhotoRequestListener.onComplete.
	 */
	public void requestphoto() {
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", PhotoDisplayActivity.query);
		Log.v("Tag", params.getString("query"));
		AsyncFacebookRunner mAsync = new AsyncFacebookRunner(
				PicArtsActivity.facebook);
		mAsync.request(null, params, new PhotoRequestListener());
	}

	public class PhotoRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(String response, Object state) {
			// Stays empty when the response cannot be parsed, so it reads as one without "data".
			JSONObject json = new JSONObject();

			// Template for the response
			String template = "{\"data\":%s}";
			// Set the FBData to the new template filled with the first
			// response
			String FBData = String.format(template, response);

			// Only a response that is a JSON array gives a data array after wrapping, e.g.
			// [{"src":...}] becomes {"data":[{"src":...}]}.
			Log.v("Tag", "The reposne of my photo is " + FBData);

			try {
				// The response is parsed in to a JSONObject
				json = Util.parseJson(FBData);
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray data = null;
			try {
				data = json.getJSONArray("data");
			} catch (JSONException e) {
				// A response that is unreadable or without a "data" array shows a toast and issues
				// the same query again.
				notifyFlag.post(new warn());
				return;
			}
			// Get the number of elements in the array
			int size = data.length();
			// Entries are appended to the static lists, which init later reads through sourceUrls.
			for (int i = 0; i < size; i++) {
				JSONObject photo = null;

				try {
					photo = data.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// src is read first and big is added before src, so an entry lacking either
					// key adds to neither list and the two lists keep matching indices.
					String url = photo.getString("src");
					PhotoDisplayActivity.big.add(photo.getString("src_big"));
					PhotoDisplayActivity.src.add(url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.v("Tag", "Evyer data proceesed!");
			// Hands off to the UI thread, which starts init to download the first batch.
			notifyFlag.post(new AsyncThread());

		}

	}

	/**
	 * Runs on the UI thread through notifyFlag, so init is started from there.
	 */
	public class AsyncThread implements Runnable {
		public void run() {
			new init().execute("");
		}
	}

	/**
	 * Downloads one thumbnail: params[0] is its URL and params[1] its batch index as text; init
	 * passes real indices and loadnew always passes 0.
	 */
	private class downloadBitmap extends AsyncTask<String, Void, Bitmap> {

		private int IdofPic;

		@Override
		protected Bitmap doInBackground(String... params) {

			// indexOf returns the first match, so a URL listed twice maps to its first index.
			this.IdofPic = sourceUrls.indexOf(params[0]);
			InputStream in = null;
			BufferedInputStream buf = null;
			Bitmap bp = null;
			HttpURLConnection httpConnection = null;

			try {
				URL url = new URL(params[0]);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.connect();
				in = httpConnection.getInputStream();
				buf = new BufferedInputStream(in);

				bp = BitmapFactory.decodeStream(buf);
			} catch (IOException e) {
				Log.e("BitmapUtil", e.toString());
				e.printStackTrace();
			} finally {
				try {
					if (buf != null)
						buf.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpConnection.disconnect();

			// Index 39 is the last of init's 40 downloads; its background step finishing, with or
			// without a bitmap, posts change to enable loading on scroll, while other first-batch
			// downloads may still be running.
			if (Integer.parseInt(params[1]) == 39) {
				notifyFlag.post(new change());
			}
			return bp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Failed downloads leave pic and posi untouched, so pic indices stay dense and
			// counter_p equals pic's size.
			if (result != null) {
				posi[counter_p++] = IdofPic;
				pic.add(result);
				notifyFlag.post(new singlepicchange());
			}
			// Any single finished download reopens loading, even while the rest of its batch is
			// still running.
			updateFlag = true;
		}
	}// End downloadBitmap class

	/**
	 * Runs on the UI thread after index 39's download: refreshes the grid, hides the footer
	 * spinner and enables loading on scroll.
	 */
	private class change implements Runnable {
		public void run() {
			adapter.notifyDataSetChanged();
			footerProgress.setVisibility(View.GONE);
			updateFlag1 = true;
		}
	}

	private class UpdateScrollListner implements AbsListView.OnScrollListener {

		/**
		 * Starts true so the first growth of totalItemCount only records the count; a load becomes
		 * possible after that.
		 */
		private boolean loading = true;
		/* the last total-item */
		private int previousTotal = 0;

		Context context;

		public UpdateScrollListner(Context context) {
			this.context = context;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Loading more needs both flags: updateFlag1 is set once the first batch reaches index
			// 39 and cleared once sources run out; updateFlag is cleared by loadnew and set again
			// by each finished download, failed or not.
			if (updateFlag && updateFlag1) {
				// Unlocks only once the list has grown past the count seen at the last load, so
				// staying at the end does not start a second batch before new rows arrive.
				if (loading && (totalItemCount > previousTotal)) {
					loading = false;
					previousTotal = totalItemCount;
				}

				// Fires when the last item is visible: 13 items (12 rows plus footer), 6 visible
				// and first visible 7 gives 13 − 6 = 7 ≤ 7.
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
					// This setting locks onScroll so that when the end is
					// reached, the update only happens one time.
					loading = true;
					new loadnew(context).execute("");
				}

			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// nothing to do here
		}
	}

	/**
	 * Starts the next batch of up to 8 thumbnail downloads from counter_a, showing the footer
	 * spinner while it queues them.
	 */
	private class loadnew extends AsyncTask<String, Void, String> {
		Context context;
		public loadnew(Context context) {
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			Log.v("Tag", "Update start!");
			// Cleared on the UI thread before the background step runs, so scroll callbacks in
			// between cannot start a second batch.
			updateFlag = false;
			footerProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("Tag", "Update stop!");

			// Runs once the downloads are queued, not finished, so the spinner can hide before
			// their tiles appear.
			footerProgress.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... arg0) {

			updateFlag = false;
			for (int i = 0; i < 8; i++) {
				// Each missing index posts its own warning: with 3 URLs left, 3 downloads start
				// and 5 warnings are posted.
				if (counter_a < sourceUrls.size()) {
					new downloadBitmap().execute(sourceUrls.get(counter_a),
							"0");
					counter_a++;
				} else {
					notifyFlag.post(new warning(context));
				}
			}

			Log.v("tag", "add one time");
			return null;
		}

	}// End loadnew class

	/**
	 * Marks the source list exhausted: clearing updateFlag1 stops onScroll from starting batches,
	 * and the footer text replaces the spinner.
	 */
	private class warning implements Runnable {
		public warning(Context context) {

		}

		public void run() {
			// get rid of the update lock at the last poition
			updateFlag1 = false;
			footerProgress.setVisibility(View.GONE);
			description.setVisibility(View.VISIBLE);
			description.setTextColor(Color.GRAY);
			description.setText("Photo all loaded");
		}
	}

	/**
	 * Starts downloads of source indices 0 to 39; posi is sized here to the full source count,
	 * which bounds how many thumbnails can be recorded.
	 */
	private class init extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			posi = new int[sourceUrls.size()];
			for (int i = 0; i < 40; i++) {
				if (i < sourceUrls.size()) {
					new downloadBitmap().execute(sourceUrls.get(i), String
							.valueOf(i));
				} else {
					// With fewer than 40 URLs no download has index 39, so change does not run;
					// the grid is refreshed and the end-of-list state shown instead.
					notifyFlag.post(new singlepicchange());
					notifyFlag.post(new warning(PhotoDisplayActivity.this));
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}

	/**
	 * Refreshes the grid after each added bitmap, hiding the list around notifyDataSetChanged and
	 * then showing it again.
	 */
	private class singlepicchange implements Runnable {
		@Override
		public void run() {
			listView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Recomputes the tile size from the new width and reattaches the adapter so every row is
	 * rebuilt at that size.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("Tag", "Configuration changed!");
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay();
		this.screen_width = display.getWidth();
		this.image_size = this.screen_width / 4;
		listView.setAdapter(adapter);
	}

	/**
	 * Shows the full-size photo behind a pic index in a dialog sized from that thumbnail's aspect
	 * ratio, while downloadbp fetches the image into it.
	 */
	public boolean loadPhoto(int index) throws MalformedURLException,
			IOException {
		long starttime = System.currentTimeMillis();
		pdialog = new ProgressDialog(AlbumGroup.group);
		pdialog.setMessage("Downloading...");
		pdialog.setIndeterminate(true);
		pdialog.show();
		Log.v("Tag", String.valueOf(pdialog.isShowing()));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
		downloadProgress = (ProgressBar) layout.findViewById(R.id.progressBardl);
		// Set before downloadbp starts, because its background step reads this field rather than a
		// parameter.
		url = big.get(posi[index]);
		new downloadbp().execute(image);
		// The image carries its pic index so the touch handler can step to the next one.
		image.setId(index);
		image.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Touching the enlarged image closes this dialog and opens the next photo while
				// another loaded photo follows.
				if (v.getId() + 1 < counter_p) {
					dialog.dismiss();
					try {
						loadPhoto(v.getId() + 1);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

		});
		System.gc();

		// The ratio is taken from the thumbnail already in pic, because the full-size image
		// downloads asynchronously: a 120×90 thumbnail gives 0.75.
		float width = pic.get(index).getWidth();
		float height = pic.get(index).getHeight();
		float ratio = height / width;
		dialog = new myDialog(AlbumGroup.group, ratio);
		dialog.setContentView(layout);

		WindowManager windowManager = getWindowManager();
		Display d = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();

		// Portrait: 80% of the screen width, with the height scaled by the ratio, so 480 wide and
		// 0.75 give 384×288. Landscape: 80% of the height, with the width divided by the ratio, so
		// 480 high gives 512×384.
		if (d.getWidth() < d.getHeight()) {
			p.width = (int) (d.getWidth() * 0.8F);
			p.height = (int) ((d.getWidth() * 0.8F) * ratio);
		} else {
			p.width = (int) ((d.getHeight() * 0.8F) / ratio);
			p.height = (int) (d.getHeight() * 0.8F);
		}
		Log.v("Tag",
				"The comsumed time is "
						+ String.valueOf(System.currentTimeMillis()
								- starttime));
		pdialog.dismiss();
		dialog.show();
		dialog.getWindow().setAttributes(p);
		return true;
	}

	/**
	 * Fetches the full-size image at the url field for the dialog's ImageView, showing
	 * downloadProgress meanwhile, and hands the bitmap to the UI thread through updatep.
	 */
	private class downloadbp extends AsyncTask<ImageView, Void, Void> {
		@Override
		protected void onPreExecute() {
			downloadProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(ImageView... params) {
			try {
				URL address = new URL(url);
				Bitmap bp = PicArtsActivity.downloadBitmap(address);
				// On a URL or IO error nothing is posted, so the image stays empty and only the
				// progress bar is hidden.
				notifyFlag.post(new updatep(params[0], bp));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			downloadProgress.setVisibility(View.INVISIBLE);
		}
	}

	private class updatep implements Runnable {
		private ImageView image;
		private Bitmap bp;

		public updatep(ImageView i, Bitmap b) {
			image = i;
			this.bp = b;
		}

		@Override
		public void run() {
			image.setImageBitmap(bp);
		}

	}

	/**
	 * Dialog themed with mydialogstyle that closes on a touch outside it.
	 */
	private class myDialog extends Dialog {

		public myDialog(Context context, float ratio) {
			super(context, R.style.mydialogstyle);
			this.setCanceledOnTouchOutside(true);
		}

	}// end of myDialog class

	/**
	 * Runs on the UI thread when the response has no data array: shows a toast and calls
	 * requestphoto again, whose result returns to PhotoRequestListener.
	 */
	private class warn implements Runnable {
		public void run() {
			Toast.makeText(PhotoDisplayActivity.this,
					"Facebook doesn't return correct data, will be refreshing....", Toast.LENGTH_SHORT).show();
			requestphoto();
		}
		
	}
}
