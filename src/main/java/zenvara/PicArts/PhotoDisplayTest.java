/*
 * Shows a grid of photo thumbnails, four per list row, for the photos returned by an FQL query
 * sent through the Facebook async request runner. onCreate sends the query, and its listener fills
 * the static src and big URL lists before starting init on the UI thread. init downloads
 * thumbnails for the first 40 entries. Each decoded bitmap is appended to thumbnails, and its
 * source index is recorded in posi so that taps can map a grid cell back to its big URL. Scrolling
 * to the bottom queues batches of eight more, gated by updateFlag and updateFlag1. Work from
 * background threads reaches the views through runnables posted to notifyFlag.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

public class PhotoDisplayTest extends ActivityGroup{
	
	/**
	 * Small-image URLs in reply order; big keeps the matching "src_big" URLs at the same indices.
	 */
	public static ArrayList<String> src;
	public static PhotoDisplayTest albft;
	public static ArrayList<String> big;
	/**
	 * FQL text read by requestphoto; it must be set before onCreate, which sends it at once.
	 */
	public static String query;
	private ListView photoList;
	private ArrayList<Bitmap> thumbnails;
	private ArrayList<String> sourceList;
	private int screen_width;
	/**
	 * Index in sourceList of the next URL for loadnew batches; it starts at 40 because init covers
	 * indices 0 to 39.
	 */
	private int counter_a = 40;
	/**
	 * Number of thumbnails decoded so far, which is also the next free slot in posi.
	 */
	private int counter_p = 0;
	/**
	 * False while loadnew queues a batch; every finished thumbnail download sets it true again.
	 */
	private boolean updateFlag = true;
	/**
	 * Set true by change once the download with index 39 ends, and false by warning when no URLs
	 * remain; scroll loading needs it true.
	 */
	private boolean updateFlag1 = false;
	private MyAdapter adapter;
	/**
	 * Maps a thumbnail position (a grid cell id) to its index in src and big, since downloads
	 * finish out of order.
	 */
	private int[] posi;
	private myDialog photoDialog;
	private ProgressBar fullProgress;
	private ProgressDialog pdialog;
	private ProgressBar footerProgress;
	private TextView description;
	/**
	 * Created with the activity, so posted runnables run on the UI thread, where view updates must
	 * happen.
	 */
	private Handler notifyFlag = new Handler();
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("Tag","This activity is finish");
	}

	private int image_size;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("Tag","Configuration changed!");
		super.onConfigurationChanged(newConfig);
			Display display = getWindowManager().getDefaultDisplay();
			screen_width = display.getWidth();
			// Four cells fill one row; a 480 px wide screen gives 120 px square cells.
			image_size = (screen_width / 4);
			// Setting the adapter again makes the list rebuild its rows with the new cell size.
			photoList.setAdapter(adapter);
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CreateTab.display = this;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.test);
		albft = this;
		
		Display display = getWindowManager().getDefaultDisplay();
		screen_width = display.getWidth();
		image_size = (screen_width / 4);
		Log.v("Tag","This is new one!");
		src = new ArrayList<String>();
		big = new ArrayList<String>();
		// The reply arrives later on another thread; the lists and views set up below are used by
		// the tasks that the reply starts.
		requestphoto();
		thumbnails = new ArrayList<Bitmap>();
		adapter = new MyAdapter(this, thumbnails);
		// Aliases the same list object as src, so URLs added by the listener are seen here.
		sourceList = src;
		photoList = (ListView) findViewById(R.id.listViewPic);
		// The footer row holds a progress bar, later replaced by the "Photo all loaded" text.
		RelativeLayout footer = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.list_foot,null);
		photoList.addFooterView(footer);
		footerProgress = (ProgressBar)footer.findViewById(R.id.progressBar1);
		footerProgress.setVisibility(View.VISIBLE);
		description = (TextView)footer.findViewById(R.id.textView1);
		description.setTextColor(Color.GRAY);
		photoList.setAdapter(adapter);
		photoList.setOnScrollListener(new UpdateScrollListner(this));
	}
	
	private void requestphoto(){
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", query);
		Log.v("Tag",params.getString("query"));
		AsyncFacebookRunner mAsync = new AsyncFacebookRunner(PicArtsActivity.facebook);
		// AsyncFacebookRunner runs the request on a worker thread and calls PhotoRequestListener
		// with the reply text.
		mAsync.request(null,params, new PhotoRequestListener());
	}
	
	public class PhotoRequestListener extends BaseRequestListener{

		@Override
		public void onComplete(final String response, final Object state) {
//			{"data":response}
			// Stays empty when the reply cannot be parsed, so it reads as one without "data".
			JSONObject jobj = new JSONObject();
			// The reply is a bare JSON array; wrapping it, as in {"data":[...]}, lets
			// Util.parseJson return an object whose "data" holds that array.
			String jdata = "{\"data\":"+response+"}";
			try{
				jobj = Util.parseJson(jdata);
			}catch(FacebookError e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
			JSONArray photoArray;
			try {
				photoArray = jobj.getJSONArray("data");
			} catch (JSONException e) {
				// Without a readable "data" array, as after an unreadable reply, warn shows a toast
				// and sends the same query again.
				notifyFlag.post(new warn());
				return;
			}
			int len = photoArray.length();
			for (int i = 0; i<len ;i++) {
				JSONObject httphead = null;
				try {
					httphead = photoArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					
					// "src" is read before anything is added, so an element missing either field
					// is added to neither list, and src and big stay index-aligned.
					String msc = httphead.getString("src");
					big.add(httphead.getString("src_big"));
					src.add(msc);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// init is an AsyncTask, so it is started from the UI thread through AsyncThread.
			notifyFlag.post(new AsyncThread());
		}
	}
	

	private class warn implements Runnable{

		@Override
		public void run() {
			Toast.makeText(PhotoDisplayTest.this, "Facebook doesn't return correct data, will be refreshing....",Toast.LENGTH_SHORT).show();
			requestphoto();
		}
		
	}
	
	/**
	 * Builds each row from four consecutive thumbnails and handles taps and long presses on the
	 * cells.
	 */
	private class MyAdapter extends BaseAdapter implements OnClickListener,OnLongClickListener {
		private Context context;
		private ArrayList<Bitmap> srclist;

		public MyAdapter(Context ownerContext, ArrayList<Bitmap> list) {
			this.context = ownerContext;
			srclist = list;
		}

		@Override
		public int getCount() {
			// Rounds up to whole rows: 10 thumbnails give 2 full rows plus 1 partial row, so 3.
			return (srclist.size() % 4 == 0 ? srclist.size() / 4 : srclist.size() / 4 + 1);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, so convertView is never reused.
			View itemView = ((Activity) context).getLayoutInflater().inflate(R.layout.photorow, null);
			final FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(image_size, image_size);
			final ImageView imageView1 = (ImageView) itemView.findViewById(R.id.imageView1);
			final ImageView imageView2 = (ImageView) itemView.findViewById(R.id.imageView2);
			final ImageView imageView3 = (ImageView) itemView.findViewById(R.id.imageView3);
			final ImageView imageView4 = (ImageView) itemView.findViewById(R.id.imageView4);
			// Cell id equals the thumbnail position; row 2, column 3 gets 2*4+2 = 10, which the
			// click handlers pass on.
			imageView1.setId(position * 4);
			imageView2.setId(position * 4 + 1);
			imageView3.setId(position * 4 + 2);
			imageView4.setId(position * 4 + 3);
			imageView1.setLayoutParams(cellParams);
			imageView2.setLayoutParams(cellParams);
			imageView3.setLayoutParams(cellParams);
			imageView4.setLayoutParams(cellParams);
			imageView1.setScaleType(ScaleType.CENTER_CROP);
			imageView2.setScaleType(ScaleType.CENTER_CROP);
			imageView3.setScaleType(ScaleType.CENTER_CROP);
			imageView4.setScaleType(ScaleType.CENTER_CROP);
			
			// Cells past the last thumbnail are hidden. With 10 thumbnails, row 2 shows cells 8
			// and 9, and cells 10 and 11 turn invisible.
			if (srclist.size() > position * 4) {//thumbnails
				imageView1.setImageBitmap(srclist.get(position * 4));
				if (srclist.size() > position * 4 + 1) {
					imageView2.setImageBitmap(srclist.get(position * 4 + 1));
					if (srclist.size() > position * 4 + 2) {
						imageView3.setImageBitmap(srclist.get(position * 4 + 2));
						if (srclist.size() > position * 4 + 3) {
							imageView4.setImageBitmap(srclist.get(position * 4 + 3));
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
			return itemView;
		}
		@Override
		public void onClick(View v) {
			displayBig(v.getId());
		}
		@Override
		public boolean onLongClick(View v) {
			// A long press opens a new image dialog only when none exists or the previous one is
			// no longer showing.
			if (photoDialog == null) {
				try {
					loadPhoto(v.getId());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (!photoDialog.isShowing()) {
					try {
						loadPhoto(v.getId());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Returning true consumes the long press, so onClick is not also fired.
			return true;
		}
	}
	
	/**
	 * Translates the cell id through posi to the big URL and sends it to FullScreen as the
	 * "fb_data" extra.
	 */
	private void displayBig(int ID) {
		Log.v("TAG",String.valueOf(ID)+" "+String.valueOf(big.size()));
		if(ID<big.size()){
			Intent intent = new Intent(this, FullScreen.class);
			intent.putExtra("fb_data", big.get(posi[ID]));
			startActivity(intent);
			Log.d("Checking","clicked");
		}
	}

	/**
	 * Shows a "Downloading..." dialog, builds the full-image dialog, and starts DownloadFullImage
	 * for the big URL. It then sizes the window from the thumbnail's aspect ratio and shows it
	 * before the big image has arrived.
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
		fullProgress = (ProgressBar) layout.findViewById(R.id.progressBardl);
		// url is assigned before the task starts because doInBackground reads this field.
		url = big.get(posi[index]);
		new DownloadFullImage().execute(image);

		// The image keeps its thumbnail position so the touch handler below can open position + 1.
		image.setId(index);
		image.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the full image moves on to the next thumbnail while one has been
				// downloaded.
				if(v.getId() + 1 < counter_p){
					photoDialog.dismiss();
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
		float width = thumbnails.get(index).getWidth();
		float height = thumbnails.get(index).getHeight();
		// Height over width of the thumbnail; a 130x97 thumbnail gives a ratio of about 0.746.
		float ratio = height / width;
		photoDialog = new myDialog(AlbumGroup.group, ratio);
		photoDialog.setContentView(layout);
		WindowManager vs = getWindowManager();
		Display s = vs.getDefaultDisplay();
		WindowManager.LayoutParams lp = photoDialog.getWindow().getAttributes();
		Log.v("Tag", "The width is " + String.valueOf(s.getWidth())
				+ " The height is " + String.valueOf(s.getHeight()));
		// The dialog takes 80% of the shorter screen side. In portrait at 480 px wide that is 384
		// x 286 (384 * 0.746); in landscape at 480 px high it is 384 / 0.746 wide, about 514.
		if (s.getWidth() < s.getHeight()) {
			lp.width = (int) (s.getWidth() * 0.8f);
			lp.height = (int) ((s.getWidth() * 0.8f) * ratio);
		} else {
			lp.width = (int) ((s.getHeight() * 0.8f) / ratio);
			lp.height = (int) (s.getHeight() * 0.8f);
		}

		long endtime = System.currentTimeMillis();
		Log.v("Tag", "The comsumed time is "
				+ String.valueOf((endtime - starttime)));

		// The download keeps running after this; fullProgress inside the dialog shows its progress
		// instead.
		pdialog.dismiss();
		photoDialog.show();
		// Sizes are applied after show() so the shown window uses them.
		photoDialog.getWindow().setAttributes(lp);
		return true;
	}

	/**
	 * Big-image URL shared between loadPhoto and the DownloadFullImage task it starts.
	 */
	private String url;

	public class AsyncThread implements Runnable {
		public void run() {
			new init().execute("");
		}
	}

	/**
	 * Queues one downloadBitmap per URL for indices 0 to 39, passing each index as text. With
	 * fewer URLs, for example 25, the loop stops at i = 25, refreshes the grid and posts warning.
	 */
	private class init extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			// Sized to the number of URLs known when the reply was parsed.
			posi = new int[sourceList.size()];
			for (int i = 0; i < 40; ++i) {
				if (i < sourceList.size())
					new downloadBitmap().execute(sourceList.get(i), String.valueOf(i));
				else{
					notifyFlag.post(new singlepicchange());
					notifyFlag.post(new warning(PhotoDisplayTest.this));
					break;
				}
			}
      return null;
    }

    protected void onPostExecute(String s) {
      super.onPostExecute(s);
    }
  }

  /**
   * Runs once the download with index 39 ends: it shows the new rows, hides the footer spinner and
   * allows scroll loading.
   */
  private class change implements Runnable{
    public void run() {
      adapter.notifyDataSetChanged();
      footerProgress.setVisibility(View.GONE);
      updateFlag1 = true;
    }
  }

	private class downloadBitmap extends AsyncTask<String, Void, Bitmap> {
		private int IdofPic;

		@Override
		protected Bitmap doInBackground(String... params) {
			// indexOf returns the first matching entry, and that index in src and big is what posi
			// records.
			IdofPic = sourceList.indexOf(params[0]);
			HttpURLConnection c = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			Bitmap bp = null;
			try {
				c = (HttpURLConnection) new URL(params[0]).openConnection();
				c.connect();
				is = c.getInputStream();
				bis = new BufferedInputStream(is);
				bp = BitmapFactory.decodeStream(bis);
				
			} catch (IOException e) {
				Log.e("BitmapUtil", e.toString());
				e.printStackTrace();
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close(); 
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			c.disconnect();
			// Only index 39 posts change, so scroll loading is enabled only when at least 40 URLs
			// were returned; batch downloads pass "0" and never match.
			if(Integer.parseInt(params[1]) == 39){
        notifyFlag.post(new change());
			}
			return bp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null){
				// Positions fill in completion order, so counter_p always equals thumbnails.size()
				// after the add.
				posi[counter_p++] = IdofPic;
				thumbnails.add(result);
            notifyFlag.post(new singlepicchange());
			}
			// Also reset when decoding failed, so a failed download still unblocks scroll loading.
			updateFlag = true;
		}
	}

	private class singlepicchange implements Runnable{
		@Override
		public void run() {
			// Hiding the list around notifyDataSetChanged makes it lay out its rows again with the
			// new thumbnail.
			photoList.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			photoList.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Queues up to eight more downloads starting at counter_a and posts warning for each step past
	 * the end. At counter_a 44 with 46 URLs, it queues 2 downloads and posts 6 warnings.
	 */
	private class loadnew extends AsyncTask<String, Void, String> {
		Context c;

		public loadnew(Context context){
			c = context;
		}
		protected void onPreExecute() {
			Log.v("Tag", "Update start!");
			updateFlag = false;
			footerProgress.setVisibility(View.GONE);
			super.onPreExecute();
		}

		protected void onPostExecute(String s) {
			Log.v("Tag", "Update stop!");
			footerProgress.setVisibility(View.GONE);
			super.onPostExecute(s);
		}

		protected String doInBackground(String... params) {
			updateFlag = false;
			for (int i = 0; i < 8; ++i) {
				if (counter_a < sourceList.size()){
					new downloadBitmap().execute(sourceList.get(counter_a), "0");
					counter_a++;
				}else{
					notifyFlag.post(new warning(c));
				}
			}
			Log.v("tag", "add one time");
			return null;
		}
	}

	/**
	 * previousTotal records the item count (rows plus footer) when the last load was seen to grow
	 * the list. A new batch starts only after the count has grown and the last item is visible;
	 * for example 11 items, 6 visible and a first visible index of 5 gives 11 - 6 <= 5.
	 */
	private class UpdateScrollListner implements OnScrollListener {
		Context context;
		private boolean loading = true;
		private int previousTotal = 0;

		public UpdateScrollListner(Context context) {
			this.context = context;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// updateFlag is set again after each finished download, failed or not, so a new batch
			// waits for at least one of its downloads.
			if (updateFlag && updateFlag1) {

				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;

					}
				}
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
					loading = true;
					new loadnew(this.context).execute("");
				}
			}
		}
	}
	
	/**
	 * Stops scroll loading and replaces the footer spinner with the "Photo all loaded" text.
	 */
	private class warning implements Runnable {
		public warning(Context context){
		}
		@Override
		public void run() {
			updateFlag1 = false;
			footerProgress.setVisibility(View.GONE);
			description.setVisibility(View.VISIBLE);
			description.setTextColor(Color.GRAY);
			description.setText("Photo all loaded");
		}
	}
	

	/**
	 * Downloads the image at url with PicArtsActivity.downloadBitmap and hands the bitmap to
	 * updatep on the UI thread, while the dialog's spinner stays visible.
	 */
	private class DownloadFullImage extends AsyncTask<ImageView, Void, Void> {

		@Override
		protected void onPreExecute() {
			fullProgress.setVisibility(View.VISIBLE);

		}

		@Override
		protected Void doInBackground(ImageView... params) {
			try {
				Bitmap bp = PicArtsActivity.downloadBitmap(new URL(url));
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
			fullProgress.setVisibility(View.INVISIBLE);
		}

	}

	private class updatep implements Runnable {
		private ImageView image;
		private Bitmap bp;

		public updatep(ImageView i, Bitmap b) {
			image = i;
			bp = b;
		}

		public void run() {
			image.setImageBitmap(bp);
		}
	}
	
	/**
	 * Dialog in the mydialogstyle theme that closes when touched outside its window.
	 */
	private class myDialog extends Dialog{

		public myDialog(Context context,float r){
			super(context,R.style.mydialogstyle);
			this.setCanceledOnTouchOutside(true);
		}
	}

}
