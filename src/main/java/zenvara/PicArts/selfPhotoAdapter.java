/*
 * Shows the signed-in user's photos from one named Facebook album as a list of rows holding four
 * square thumbnails, and opens a larger view of a photo on tap or long press. The constructor adds
 * a status footer and sends an FQL query. The reply listener fills the static src and big URL
 * lists, then posts to the handler so that init starts up to 40 thumbnail downloads. Each finished
 * download appends its bitmap to srclist and records in posi which src index it came from, so a
 * grid position k maps back to its photo through posi[k]. A tap opens FullScreen with the big URL,
 * and a long press opens a dialog that downloads the big photo itself.
 */
package zenvara.PicArts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class selfPhotoAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener{

	private Context context;

	/**
	 * Side of each square thumbnail in pixels, a quarter of the screen width so four fit in one
	 * row.
	 */
	private int image_size;

	/**
	 * Downloaded thumbnails in completion order, not query order; grid slot k shows srclist[k].
	 */
	private ArrayList<Bitmap> srclist;

	/**
	 * Big-photo URL that the next DownloadFullImageTask reads; loadPhoto sets it before starting
	 * the task.
	 */
	private String url;
	private ProgressBar downloadProgress;
	/**
	 * Last long-press dialog; onLongClick checks it so a second dialog is not opened over a
	 * showing one.
	 */
	private myDialog dialog;

	/**
	 * Sized by init to the number of photos; posi[k] is the src/big index of srclist[k].
	 */
	private int [] posi;

	/**
	 * Count of thumbnails downloaded so far, which is also the next free slot in posi; the
	 * dialog's touch handler stops advancing at it.
	 */
	private int counter_p = 0;

	private ProgressBar footerProgress;

	private TextView footerText;

	//photo info
	public static ArrayList<String> src;
	/**
	 * Filled in query order by PhotoRequestListener, so src[i] and big[i] describe the same photo;
	 * every new adapter replaces both lists.
	 */
	public static ArrayList<String> big;

	/**
	 * Bound to the looper of the thread that builds the adapter; background work posts runnables
	 * here to touch views and adapter state.
	 */
	private Handler notifyFlag = new Handler();


	/**
	 * The adapter starts with no rows because the query runs asynchronously; the footer spinner
	 * stays visible until a posted runnable hides it.
	 */
	public selfPhotoAdapter(Context context, ListView list){
		Display display=((Activity)context).getWindowManager().getDefaultDisplay();
		int screen_width=display.getWidth();
		image_size = screen_width/4;
		this.context = context;

		RelativeLayout footer = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.list_foot, null);
		list.addFooterView(footer);

		footerProgress = (ProgressBar) footer.findViewById(R.id.progressBar1);
		footerProgress.setVisibility(View.VISIBLE);
		footerText = (TextView) footer.findViewById(R.id.textView1);
		footerText.setTextColor(Color.WHITE);


		src = new ArrayList<String>();
		big = new ArrayList<String>();
		srclist = new ArrayList<Bitmap>();

		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		// Matches only albums owned by the current user whose name is exactly this title.
		params.putString("query", "SELECT pid, src, src_big FROM photo WHERE aid IN " +
		"(SELECT aid, name FROM album WHERE owner=me() AND name = 'PicArts - Sketch Studio Photos')");  
		Log.v("Tag",params.getString("query"));

		AsyncFacebookRunner mAsync = new AsyncFacebookRunner(PicArtsActivity.facebook);
		mAsync.request(null, params, new PhotoRequestListener());

	}

	public void notifychange(){
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// Rows are the thumbnail count divided by four, rounded up: 9 thumbnails give 2 full rows
		// plus 1 row holding a single image.
		return (srclist.size()%4==0)? srclist.size()/4 : srclist.size()/4+1;
	}

	@Override
	public Object getItem(int position) {
		// A row holds four photos, so clicks find their photo through view ids rather than through
		// getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity mactivity = (Activity)this.context;
		// A new row is inflated on every call and convertView is ignored, so the ids set below are
		// never left over from another row.
		convertView = mactivity.getLayoutInflater().inflate(R.layout.photorow, null);
			FrameLayout.LayoutParams relparams = new FrameLayout.LayoutParams(image_size,image_size);
			ImageView image0 = (ImageView)convertView.findViewById(R.id.imageView1);
			ImageView image1 = (ImageView)convertView.findViewById(R.id.imageView2);
			ImageView image2 = (ImageView)convertView.findViewById(R.id.imageView3);
			ImageView image3 = (ImageView)convertView.findViewById(R.id.imageView4);
			// Each image's id becomes its thumbnail index, for example 8 to 11 for row 2; onClick
			// and onLongClick read it back.
			image0.setId(position*4);
			image1.setId(position*4+1);
			image2.setId(position*4+2);
			image3.setId(position*4+3);
			image0.setLayoutParams(relparams);
			image1.setLayoutParams(relparams);
			image2.setLayoutParams(relparams);
			image3.setLayoutParams(relparams);
			image0.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Slots past the end of srclist are hidden: with 10 thumbnails, row 2 shows indices 8
			// and 9 and hides 10 and 11.
			if (srclist.size()>position*4){
				image0.setImageBitmap(srclist.get(position*4));
				if (srclist.size()>position*4+1){
				image1.setImageBitmap(srclist.get(position*4+1));
				if (srclist.size()>position*4+2){
					image2.setImageBitmap(srclist.get(position*4+2));
					if (srclist.size()>position*4+3){
						image3.setImageBitmap(srclist.get(position*4+3));
					}
					else image3.setVisibility(View.INVISIBLE);
				}
				else{
					image2.setVisibility(View.INVISIBLE);
					image3.setVisibility(View.INVISIBLE);
				}
				}
				else{
					image1.setVisibility(View.INVISIBLE);
					image2.setVisibility(View.INVISIBLE);
					image3.setVisibility(View.INVISIBLE);
				}
			}	
			image0.setOnClickListener(this);
			image1.setOnClickListener(this);
			image2.setOnClickListener(this);
			image3.setOnClickListener(this);
			image0.setOnLongClickListener(this);
			image1.setOnLongClickListener(this);
			image2.setOnLongClickListener(this);
			image3.setOnLongClickListener(this);
			

return convertView;
	}

	@Override
	public void onClick(View arg0) {

		displayBig(arg0.getId());

	}

	/**
	 * ID is a thumbnail index, and posi turns it into a big index: if src[5] finished downloading
	 * first, ID 0 opens big.get(posi[0]), which is big.get(5).
	 */
	private void displayBig(int ID){

		// The photo lists are handed over to PhotoDisplayTest's static fields; FullScreen gets the
		// big photo's URL as "fb_data", as from the other photo displays.
		PhotoDisplayTest.big = big;
		PhotoDisplayTest.src = src;
		
		if(ID<big.size()){
			Intent i = new Intent(context, FullScreen.class);
			i.putExtra("fb_data", big.get(posi[ID]));
			this.context.startActivity(i);
		}
	}

	/**
	 * Builds the dialog layout, starts the big-photo download into its image and shows the dialog,
	 * sized from the thumbnail, before the big photo arrives.
	 */
	public boolean loadPhoto(int index) throws MalformedURLException, IOException{

		LayoutInflater inflater = (LayoutInflater)((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog,(ViewGroup)((Activity) context).findViewById(R.id.layout_root));
		ImageView image = (ImageView)layout.findViewById(R.id.fullimage);
		this.downloadProgress = (ProgressBar)layout.findViewById(R.id.progressBardl);

		// Must be set before execute, since the task reads the field in doInBackground.
		this.url = big.get(posi[index]);
		new DownloadFullImageTask().execute(image);
		// The image carries its index so the touch handler can move to the next photo. It stops at
		// the last downloaded photo.
		image.setId(index);
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the image closes this dialog and opens the next downloaded photo.
				if(v.getId()+1<counter_p){
					dialog.dismiss();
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

		updatedialog(index,layout); 

		return true;
	}

	private void updatedialog(int index, View layout) {
		//calculate image proportion
		float w = srclist.get(index).getWidth();
		float h = srclist.get(index).getHeight();
		float pro = h/w;

		this.dialog=new myDialog(context,pro);
		this.dialog.setContentView(layout);

		//resize dialog
		WindowManager wm = ((Activity)context).getWindowManager();
		Display display=wm.getDefaultDisplay();
		WindowManager.LayoutParams params=this.dialog.getWindow().getAttributes();
		params.width=(int)(display.getWidth()*.80f);
		params.height=(int)(display.getWidth()*.80f*pro);

		this.dialog.show();
		this.dialog.getWindow().setAttributes(params);
	}

	/**
	 * Dialog with the app's custom style that closes on a touch outside it.
	 */
	private class myDialog extends Dialog{

		public myDialog(Context context, float pro) {
			super(context,R.style.mydialogstyle);
			this.setCanceledOnTouchOutside(true);

		}

	}

	/**
	 * A dialog opens only when none exists yet or the last one is hidden, so long presses made
	 * while one is showing do nothing; returning true consumes the press.
	 */
	@Override
	public boolean onLongClick(View arg0) {

		if(this.dialog==null){
			try {
				loadPhoto(arg0.getId());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(!this.dialog.isShowing()){
			try {
				loadPhoto(arg0.getId());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

/**
 * Fetches url into the ImageView passed to execute and toggles the progress bar from the most
 * recent loadPhoto layout.
 */
private class DownloadFullImageTask extends AsyncTask<ImageView, Void, Void>{
		/** Runs on the UI thread before doInBackground() */
	    protected void onPreExecute(){
	    	downloadProgress.setVisibility(View.VISIBLE);
	    }
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Void doInBackground(ImageView... params) {
	        URL tmp;
			try {
				tmp = new URL(url);
				Bitmap bp = PicArtsActivity.downloadBitmap(tmp);
				// The bitmap is handed to the handler because doInBackground runs off the UI
				// thread; on an exception nothing is posted and the image stays empty.
				notifyFlag.post(new updatep(params[0],bp));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return null;
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Void result) {
	        downloadProgress.setVisibility(View.INVISIBLE);
	    }
	}

/**
 * Carries one image and bitmap to the handler thread so the bitmap is set there.
 */
private class updatep implements Runnable{
	private ImageView image;
	private Bitmap bp;
	public updatep(ImageView image, Bitmap bp){
		this.image = image;
		this.bp = bp;
	}
	@Override
	public void run() {
		this.image.setImageBitmap(this.bp);
	}

}

private class PhotoRequestListener extends BaseRequestListener {
	/**
	 * Called when response get back
	 */
	@Override
	public void onComplete(final String response, final Object state) {
		
		Runnable update;

		// An empty array means the query found no photos, so the footer shows the no-photos
		// message instead.
		if(!response.equals("[]"))
		{
			// Wraps the bare array in an object so it can be parsed and read back under the key
			// data.
			String r = "{\"data\":"+response+"}";
			Log.v("Tag","The reponse for photo request is "+r);
			// An unreadable or error reply leaves these empty, so it reads as one without photos.
			JSONObject ja = new JSONObject();
			try {
				ja = Util.parseJson(r);
			} catch (FacebookError e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// get the 'data' array
			JSONArray da = new JSONArray();
			try {
				da = ja.getJSONArray("data");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			int length = da.length();

			for (int i=0; i<length; i++) {
				JSONObject o = null;
				try {
					o = da.getJSONObject(i);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try
				{
					// Both keys are read before either list grows, so a row missing one adds
					// nothing and src and big stay aligned.
					String src,big;
					src = o.getString("src");
					big = o.getString("src_big");
					selfPhotoAdapter.big.add(big);
					selfPhotoAdapter.src.add(src);
					
					Log.v("TAG","the size of src is "+selfPhotoAdapter.src);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Thumbnail downloads are started from the handler's thread through AsyncThread and
			// init.
			update = new AsyncThread();
			notifyFlag.post(update);
		}
		else{
			update = new nophotothread();
			notifyFlag.post(update);	
		}
	}
}

public class AsyncThread implements Runnable{
	@Override
	public void run() {
		new init().execute("");
	}
}

/**
 * Hides the spinner and tells the user that the album has no photos.
 */
private class nophotothread implements Runnable{
	@Override
	public void run() {
		footerProgress.setVisibility(View.INVISIBLE);
		footerText.setText("You havn't uploaded any photos via the app! Start uploading now!!");		
	}
}

/**
 * params[0] is a thumbnail URL and params[1] is its query index as a string.
 */
private class downloadBitmap extends AsyncTask<String, Void, Bitmap>{
	
	private int IdofPic;
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// onPostExecute runs on the UI thread in completion order, so posi[k] records which src
		// entry srclist[k] came from. A failed download adds nothing, so srclist holds no null.
		if(result != null){
			posi[counter_p++] = IdofPic;
			srclist.add(result);
			notifyFlag.post(new singlepicchange());
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		
		// indexOf returns the first match, so a URL that appears twice maps to its first index.
		IdofPic = src.indexOf(params[0]);

		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bm = null;
		try{

			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.connect();

			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);   
		} catch (IOException e) {
			Log.e("BitmapUtil",e.toString());
			e.printStackTrace();
		} finally {{
			try {
				if (bis != null){
					bis.close();
				}
				if (is != null){
					is.close();
				}       	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		}
		conn.disconnect();
		
		// the last of the first 40 downloads hides the footer progress
		if(Integer.parseInt(params[1])==39){
			notifyFlag.post(new change());
		}
		
		return bm;
	}
	
}

/**
 * Refreshes the grid and hides the footer spinner.
 */
private class change implements Runnable{
	@Override
	public void run() {
		notifychange();
		footerProgress.setVisibility(View.INVISIBLE);
	}
}

private class init extends AsyncTask<String, Void, String>{
	@Override
	protected String doInBackground(String... params) {
		// posi has room for every photo, but at most 40 downloads start, so only the first
		// counter_p slots are filled.
		posi = new int[src.size()];
		Log.v("Tag","srclist is "+String.valueOf(src.size()));
		// i grows only when a task is launched: with 25 photos, 25 tasks start and i = 25 posts
		// the refresh and the message and then breaks; with 40 or more, the loop ends at 40
		// without posting.
		for(int i = 0;i<40;){
			if(i<src.size()){
				Log.v("Tag","Starting aysntask download "+String.valueOf(i));
				new downloadBitmap().execute(src.get(i),String.valueOf(i));
				i++;	
			}
			else{
				notifyFlag.post(new singlepicchange());
				notifyFlag.post(new warning(context));
				break;
			}
		}
		return null;
	}
}

private class singlepicchange implements Runnable{
	@Override
	public void run() {
		notifychange();
	}
}

/**
 * Posted by init right after the last task is launched, so the text can appear before those
 * downloads finish.
 */
private class warning implements Runnable{
	public warning(Context context){
	}
	@Override
	public void run() {
		footerProgress.setVisibility(View.INVISIBLE);
		footerText.setVisibility(View.VISIBLE);
		footerText.setText("Photos all loaded");	
	}
}


}
