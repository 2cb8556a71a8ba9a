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

/**
 * This class is to handle the news feed photos on activity group. It refreshes the
 * activity when user rotate the device. It automatically loads 40 photos when it 
 * first creates. If it doesn't reach the end of news feed, will automatically load
 * more photos - 8 more each time. 
 */

public class PhotoDisplayNewsFeed extends ActivityGroup {

	/** All the photo URL will be stored in the list at first. 
	 * "The big" stores photos with fit resolution of display. While "src" 
	 * stores photos with smaller resolution and that will be used to display in
	 * activity.*/
	private ArrayList<String> srcUrls; 

	private ArrayList<Bitmap> pic;

	private int counter_a = 40;
	private int counter_p = 0;
	private int image_size;
	private int screen_width;
	private int[] positions;
	private boolean updateFlag = true;
	private boolean updateFlag1 = false;
	private myDialog photoDialog;
	private ProgressBar downloadProgress;

	public static PhotoDisplayNewsFeed newsp;
	private ListView listView;
	private String url;
	private MyAdapter adapter;
	private TextView footerText;

	private ProgressBar footerProgress;

	private AsyncFacebookRunner mAsync;

	public ArrayList<String> big;
	public ArrayList<String> src;

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.v("Tag","Configuration changed!");
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay();
		screen_width = display.getWidth();
		// Four thumbnails per row. Example: a width of 720 gives 180-pixel squares.
		image_size = screen_width/4;
		// Setting the adapter again rebuilds the rows, so they pick up the new image_size.
		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.v("Tag","This activity is finish");
	}

	@SuppressWarnings("deprecation")	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		CreateTab.display = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test);

		newsp = this;
		Display display = getWindowManager().getDefaultDisplay();
		screen_width = display.getWidth();
		image_size = screen_width/4;
		Log.v("Tag","This is new one!");
		
		src = new ArrayList<String> ();
		big = new ArrayList<String> ();

		requestphoto(); 

		pic = new ArrayList<Bitmap>();

		adapter = new MyAdapter(this, pic);
		// srcUrls and src are the same list object. The request is asynchronous, so the list is
		// filled later, in onComplete.
		srcUrls = src;

		listView = (ListView) findViewById(R.id.listViewPic);

		RelativeLayout footer = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.list_foot, null);
		listView.addFooterView(footer);

		footerProgress = (ProgressBar) footer.findViewById(R.id.progressBar1);
		footerProgress.setVisibility(View.VISIBLE);

		footerText = (TextView) footer.findViewById(R.id.textView1);
		footerText.setTextColor(Color.GRAY);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new UpdateScrollListner(this));
	}

	/** This function sets the parameters of request to Facebook. It sets the 
	 * query to acquire the source of the photo. Use asynchronous request class
	 * to get an asynchronous fashion.*/
	private void requestphoto(){
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", query);
		Log.v("Tag",params.getString("query"));
		mAsync = new AsyncFacebookRunner(PicArtsActivity.facebook);
		mAsync.request(null, params, 
				new PhotoRequestListener());
	}
	
	public String query = "SELECT post_id, attachment FROM stream WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') AND is_hidden = 0 limit 100";

	public class PhotoRequestListener extends BaseRequestListener{
		@Override
		public void onComplete(final String response, final Object state){
			Log.v("Tag",response);
			// The FQL response is a bare JSON array. Wrapping it under "data" lets it be parsed as
			// an object and read by key.
			String s = "{\"data\":" + response + "}";
			// Stays empty when the response cannot be parsed, so it reads as one without data.
			JSONObject json = new JSONObject();

			try {
				json = Util.parseJson(s);
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray data = null;

			/** Sometimes there will be exception saying that JSONArray can't be accessed by key
			 * data. In this case it should call for requesting photo again.*/
			try{
				data = json.getJSONArray("data");
			}catch(JSONException e){
				// Re-requests the feed through warn, on the UI thread.
				notifyFlag.post(new warn());
				return ;
			}

			int size = data.length();

			for(int j = 0; j< size ; j++){
				
				JSONObject obj = null;
				try {
					obj = data.getJSONObject(j);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				JSONObject attach = null;
				try {
					attach = obj.getJSONObject("attachment");
				} catch (JSONException e4) {
					e4.printStackTrace();
				}
				
				// A post without an attachment object has no photos.
				if(attach == null) continue;

				JSONArray media = null;
				try {
					media = attach.getJSONArray("media");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				if(media == null) continue;
				
				int capacity = media.length();
				
				for(int i = 0; i < capacity; i++){
					
					JSONObject photo_j = null;

					try {
						photo_j = media.getJSONObject(i).getJSONObject("photo");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					if(photo_j == null) continue;

					Log.v("Tag","It has photo!");
					
					JSONArray imgs = null;

					try {
						imgs = photo_j.getJSONArray("images");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String srcurl = null;
					String bigurl = null;

					if(imgs == null) continue;

					// With a single image, the same URL serves as both the thumbnail and the large
					// photo. Otherwise entry 0 is the thumbnail and entry 1 the large photo.
					if(imgs.length() == 1){
						try {
							srcurl = imgs.getJSONObject(0).getString("src");
							bigurl = srcurl;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else{
						try {
							srcurl = imgs.getJSONObject(0).getString("src");
							bigurl = imgs.getJSONObject(1).getString("src");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// big and src are always appended together, so the same index refers to the
					// same photo in both lists.
					if(src == null || bigurl == null) continue;
					big.add(bigurl);
					src.add(srcurl);

				}	
			}
			notifyFlag.post(new AsyncThread());
		}
	}

	/** Starts to download photo */
	public class AsyncThread implements Runnable{

		public void run() {
			new init().execute("");
		}
	}
	
	/** Initiation of acquiring photos. When news feed is first called, it starts 
	 * downloading the first 40 photos asynchronously, each one by a downloadBitmap
	 * task that returns a Bitmap to be displayed on screen.
	 */
	private class init extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPostExecute(String result){
		}
		
		@Override
		protected String doInBackground(String... params) {
			// positions is sized from the URL count at this moment. Every successful download,
			// including those started later by loadnew, takes the next slot through counter_p.
			positions = new int[srcUrls.size()];
			for(int i = 0; i< 40 ; i++){
				if(i >= srcUrls.size()) {
					notifyFlag.post(new singlepicchange());
					notifyFlag.post(new warning(PhotoDisplayNewsFeed.this));
					break;
				}
				new downloadBitmap().execute(srcUrls.get(i),String.valueOf(i));
			}
			
			return null;
		}
	}

	/** When displaying large photos, use the first list */
	private void displayBig(int ID){
		Log.v("TAG",ID +" "+ big.size());
		// IDs past the end of big are ignored. Otherwise the display index is mapped through
		// positions to the large URL.
		if(ID < big.size()){
			Intent i = new Intent(this, FullScreen.class);
			i.putExtra("fb_data", big.get(positions[ID]));
			startActivity(i);
		}
	}

	private class downloadBitmap extends AsyncTask<String,Void,Bitmap>{

		private int IdofPic;
		
		@Override
		protected void onPostExecute(Bitmap result){
			if(result!=null){
				// Downloads finish in any order, so pic is filled in completion order. positions
				// maps a pic index to the srcUrls/big index of the same photo. Example: if URL 5
				// finishes first, positions[0] = 5.
				positions[counter_p++] = IdofPic;
				pic.add(result);

				notifyFlag.post(new singlepicchange());
			}
			// Any finished download, failed or not, from the first 40 or from a batch, allows the
			// scroll listener to load more photos again.
			updateFlag = true;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			// indexOf returns the first match, so a URL that appears twice always maps to its
			// first index.
			IdofPic = srcUrls.indexOf(params[0]);
			
			/** Declared before the try so that they are accessible in "finally".*/
			HttpURLConnection conn = null;
			BufferedInputStream in = null;
			InputStream is = null;
			Bitmap bitmap = null;

			try {		
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.connect();
				is = conn.getInputStream();
				in = new BufferedInputStream(is);
				bitmap = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Log.e("BitmapUtil", e.toString());
				e.printStackTrace();
			} finally{
				/** Close the streams whether or not an exception occurred */
				try {
					if(in != null){
						in.close();
					}
					if(is != null){
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The connection is closed outside the finally block. Streams are closed in finally
			// even after an IOException, in which case null is returned and nothing is added.
			conn.disconnect();
			
			// Only the initial task for index 39 ends the first batch. loadnew always passes "0",
			// so its downloads never post change. With fewer than 40 URLs, change is never posted,
			// and warning takes its place.
			if(Integer.parseInt(params[1]) == 39) notifyFlag.post(new change());
			return bitmap;
		}
	}

	private class change implements Runnable{
		public void run(){
			adapter.notifyDataSetChanged();
			
			/** Now it finishes the loading of first 40 photos so that we can make the progressbar
			 * disappear and allow loading more photos on scrolling.
			 */
			footerProgress.setVisibility(View.GONE);
			updateFlag1 = true;
		}
	}

	private class singlepicchange implements Runnable{
		public void run(){
			// The list is hidden while the adapter is notified and then shown again.
			listView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		}
	}

	/** To implement the dialog when user long-presses on a photo */
	private class myDialog extends Dialog{

		public myDialog(Context context, float ratio) {
			super(context,R.style.mydialogstyle);
			super.setCanceledOnTouchOutside(true);
		}
	}

	/** Shows the photos in rows of four */
	private class MyAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener{

		private Context context;
		private ArrayList<Bitmap> srclist;

		public MyAdapter(Context context, ArrayList<Bitmap> list) {
			this.context = context;
			srclist = list;
		}	

		@Override
		public int getCount() {	
			// Number of rows is size/4 rounded up. Example: 10 bitmaps give 2 full rows plus 1 row
			// of two, so 3.
			return srclist.size()%4 == 0 ? srclist.size() / 4 :
				srclist.size() / 4 + 1;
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
			final Activity activity = (Activity) context;
			LayoutInflater inflater = activity.getLayoutInflater();
			final View itemView = inflater.inflate(R.layout.photorow, null);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(image_size, image_size);
			ImageView imageV1 = (ImageView) itemView.findViewById(R.id.imageView1);
			ImageView imageV2 = (ImageView) itemView.findViewById(R.id.imageView2);
			ImageView imageV3 = (ImageView) itemView.findViewById(R.id.imageView3);
			ImageView imageV4 = (ImageView) itemView.findViewById(R.id.imageView4);

			// Each view id equals the index of its bitmap in pic. displayBig and loadPhoto rely on
			// this to find the photo through positions. Example: row 2, third slot gets id 2*4+2 =
			// 10.
			imageV1.setId(position*4);
			imageV2.setId(position*4+1);
			imageV3.setId(position*4+2);
			imageV4.setId(position*4+3);

			imageV1.setLayoutParams(params);
			imageV2.setLayoutParams(params);
			imageV3.setLayoutParams(params);
			imageV4.setLayoutParams(params);

			imageV1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageV2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageV3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageV4.setScaleType(ImageView.ScaleType.CENTER_CROP);

			if(srclist.size() > position*4){
				imageV1.setImageBitmap(srclist.get(position*4));
				if(srclist.size() > position*4+1){
					imageV2.setImageBitmap(srclist.get(position*4+1));
					if(srclist.size() > position*4+2){
						imageV3.setImageBitmap(srclist.get(position*4+2));
						if(srclist.size() > position*4+3){
							imageV4.setImageBitmap(srclist.get(position*4+3));
						}
						else{
							imageV4.setVisibility(View.INVISIBLE);
						}
					}
					else{ imageV3.setVisibility(View.INVISIBLE);
					imageV4.setVisibility(View.INVISIBLE);
					}
				}
				else{ imageV2.setVisibility(View.INVISIBLE);
				imageV3.setVisibility(View.INVISIBLE);
				imageV4.setVisibility(View.INVISIBLE);
				}
			}
			imageV1.setOnClickListener(this);
			imageV2.setOnClickListener(this);
			imageV3.setOnClickListener(this);
			imageV4.setOnClickListener(this);
			imageV1.setOnLongClickListener(this);
			imageV2.setOnLongClickListener(this);
			imageV3.setOnLongClickListener(this);
			imageV4.setOnLongClickListener(this);

			return itemView;
		}

		@Override
		public void onClick(View v) {
			displayBig(v.getId());
		}

		@Override
		public boolean onLongClick(View v) {
			// A new dialog opens only when none exists or the current one is hidden, so repeated
			// long presses don't stack dialogs.
			if(photoDialog == null){
				try {
					loadPhoto(v.getId());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if(!photoDialog.isShowing()){
				try {
					loadPhoto(v.getId());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}

	/** Loads more photos by loadnew when the user scrolls to the end of the list,
	 * once the first photos have been loaded.
	 */
	@SuppressWarnings("unused")
	private class UpdateScrollListner implements AbsListView.OnScrollListener{

		private boolean loading = true;
		private int previousTotal = 0;
		Context c;

		public UpdateScrollListner (Context context){
			c = context;
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Scroll loading runs only after the first 40 have loaded (updateFlag1) and while no
			// batch is waiting on its first bitmap (updateFlag).
			if(!updateFlag || !updateFlag1) return ;

			// loading is cleared only once the item count has grown past the last recorded total,
			// so one end-of-list position starts one batch, not one per scroll event.
			if (loading == true && totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}

			if (!loading 
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
				loading = true;

				/** Run and execute the asynchronous thread */
				new loadnew(c).execute("");
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/** The instance to handle asynchronous request of second and following photos */
	private class loadnew extends AsyncTask<String, Void, String> {

		Context c;
		
		public loadnew(Context context){
			c = context;
		}

		@Override
		protected void onPreExecute(){
			Log.v("Tag","Update start!");
			updateFlag = false;
			footerProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result){
			Log.v("Tag","Update stop!");
			footerProgress.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... arg0) { 
			// Cleared here as well as in onPreExecute, so scrolling cannot start a second batch
			// while this one is queued.
			updateFlag = false;
			// Each batch starts up to 8 downloads from counter_a, which begins at 40, just after
			// the initial batch. Once the URLs run out, warning is posted once for each remaining
			// iteration.
			for(int i = 0; i< 8 ; i++){
				if(counter_a < srcUrls.size()){
					new downloadBitmap().execute(srcUrls.get(counter_a),"0");
					counter_a++;
				}else{
					notifyFlag.post(new warning(c));
				}
			}
			Log.v("tag", "add one time");
			return null;
		}
	}

	private class updatep implements Runnable{
		private Bitmap bp;
		private ImageView image;
		public updatep(ImageView imageView, Bitmap bitmap){
			image = imageView;
			bp = bitmap;
		}
		public void run(){
			image.setImageBitmap(bp);
		}
	}

	private class downloadbp extends AsyncTask<ImageView, Void, Void>{
		@Override
		protected void onPreExecute(){
			downloadProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(ImageView... params) {
			try {
				Bitmap bp = PicArtsActivity.downloadBitmap(new URL(url));
				notifyFlag.post(new updatep(params[0],bp));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			downloadProgress.setVisibility(View.INVISIBLE);
		}
	}

	private ProgressDialog pdialog;

	/** Loads the large photo when onlongclick and shows it in a dialog sized to
	 * the photo's ratio. Touching the image moves on to the next photo.
	 */
	public boolean loadPhoto(int index) throws MalformedURLException, IOException{
		long starttime = System.currentTimeMillis();
		pdialog = new ProgressDialog(this);
		pdialog.setMessage("Downloading...");
		pdialog.setIndeterminate(true);
		pdialog.show();
		Log.v("Tag",String.valueOf(pdialog.isShowing()));
		LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView imageView = (ImageView) layout.findViewById(R.id.fullimage);
		downloadProgress = (ProgressBar) layout.findViewById(R.id.progressBardl);
		url = big.get(positions[index]);
		downloadbp download = new downloadbp();
		download.execute(new ImageView[]{imageView});
		imageView.setId(index);
		imageView.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touching the image dismisses this dialog and opens the next photo in
						// display order. Nothing happens on the last downloaded photo.
						if(v.getId()+1 < counter_p){
							photoDialog.dismiss();
							try {
								loadPhoto(v.getId()+1);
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
		// The ratio comes from the thumbnail already in pic, so the dialog is sized before the
		// large photo has downloaded.
		float width = pic.get(index).getWidth();
		float height = pic.get(index).getHeight();
		float ratio = height/width;
		photoDialog = new myDialog(this, ratio);
		photoDialog.setContentView(layout);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams lp = photoDialog.getWindow().getAttributes();

		if(display.getWidth()<display.getHeight()){
			// The dialog takes 80% of the shorter side, and the other side is scaled by the
			// photo's height/width ratio. Example: 720x1280 portrait, photo 400x300 (ratio 0.75)
			// gives 576x432. Landscape 1280x720 gives 576/0.75 = 768 wide by 576 high.
			lp.width = (int)(display.getWidth()*0.8F);
			lp.height = (int)(display.getWidth()*0.8F*ratio);
		}
		else{
			lp.width = (int)(display.getHeight()*0.8F/ratio);
			lp.height = (int)(display.getHeight()*0.8F);
		}
		Log.v("Tag","The comsumed time is " + String.valueOf(System.currentTimeMillis() - starttime));
		pdialog.dismiss();
		photoDialog.show();
		// The size is applied after show().
		photoDialog.getWindow().setAttributes(lp); 
		return true;
	}

	private class warn implements Runnable{

		@Override
		public void run() {
			Toast.makeText(PhotoDisplayNewsFeed.this, "Facebook doesn't return correct data, will be refreshing....", Toast.LENGTH_SHORT).show();
			requestphoto();
		}
	}
	private class warning implements Runnable{

		public warning(Context context){
		}

		@Override
		public void run() {
			// All URLs are used, so scroll loading stops and the footer shows the final text.
			updateFlag1 = false;
			footerProgress.setVisibility(View.GONE);
			footerText.setVisibility(View.VISIBLE);
			footerText.setTextColor(Color.GRAY);
			footerText.setText("Photo all loaded");
		}
	}

	/**
	 * Created when the activity is constructed, on the main thread. Runnables posted from
	 * background tasks therefore run on the UI thread, where views may be touched.
	 */
	private Handler notifyFlag = new Handler();
}
