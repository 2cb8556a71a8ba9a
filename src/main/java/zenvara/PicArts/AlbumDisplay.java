/*
 * Lists a user's photo albums and opens a chosen album's photos inside the enclosing activity
 * group. onCreate sends one FQL multiquery through the asynchronous Facebook runner. The first
 * query fetches the albums of the id in owner, and the second fetches those albums' cover photos.
 * The reply callback fills four parallel lists that share one index per album, then posts to the
 * main-thread handler, which attaches the adapter, wires row taps and hides the spinner. Each
 * row's cover is downloaded by its own AsyncTask, and a tap sets the photo query and swaps
 * PhotoDisplayTest's view into AlbumGroup.
 */
package zenvara.PicArts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDisplay extends ActivityGroup {
	
	/**
	 * Read only when onCreate builds the query, so it must hold the owner's id before the activity
	 * is created; it is joined into the query as text, and a null becomes the word null.
	 */
	public static String owner = null;
	
	/**
	 * namelist, coversrclist, albumId and numberlist run in parallel: index i in each belongs to
	 * the i-th album row.
	 */
	private ArrayList<String> namelist;
	private ArrayList<String> coversrclist;
	private ArrayList<String> albumId;
	private ArrayList<Integer> numberlist;
	
	/**
	 * Built on the main thread with the activity, so runnables posted from the request callback
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ListView albumlist;
	private myAdapter adapter;
	private ProgressBar progressBar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.album);
    	
    	namelist = new ArrayList<String>();
		coversrclist = new ArrayList<String>();
		albumId = new ArrayList<String>();
		numberlist = new ArrayList<Integer>();
    	
    	progressBar = (ProgressBar) findViewById(R.id.progressBarAlbum);    	
    	albumlist = (ListView) findViewById(R.id.Albumlist);
    	
    	Bundle params = new Bundle();
		JSONObject jsonFQL = new JSONObject();
		try {
			jsonFQL.put("query1", "SELECT aid, name, cover_pid,size FROM album WHERE owner=" + owner);
			// #query1 lets this query reuse query1's cover_pid values, so both result sets come
			// back in one reply.
			jsonFQL.put("query2", "SELECT pid, src FROM photo WHERE pid IN " +
				        "(SELECT cover_pid FROM #query1)");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		params.putString("method", "fql.multiquery");
		params.putString("queries", jsonFQL.toString());
		Log.v("Tag", params.getString("queries"));
		
	    // The runner sends the request and calls the listener off the main thread, so the listener
	    // reaches views only through handler.
	    AsyncFacebookRunner mAsync = new AsyncFacebookRunner(PicArtsActivity.facebook);  
	    mAsync.request(null, params, new AlbumRequestListener());   
	    Log.v("Tag","Starting requesting albums");
		
		// Creating it after the request starts still works, because only the runnable posted to
		// the main thread reads it, and that runnable cannot run until onCreate returns.
		adapter = new myAdapter(this, coversrclist, namelist);
    }

	@Override
	public void onDestroy() {

		super.onDestroy();
		this.finish();
	}

	private class AlbumRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {

			// The multiquery reply is a bare JSON array; making it the value of data lets
			// Util.parseJson return an object.
			String temp = "{\"data\":" + response + "}";
			Log.v("TAG", temp);
			// An unreadable or error reply leaves these empty: no album is listed, the spinner stops.
			JSONObject json = new JSONObject();
			try {
				json = Util.parseJson(temp);
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray data = new JSONArray();
			try {
				data = json.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}


			try {
				// Element 0 is taken as the album rows and element 1 as the cover rows.
				final int length = data.getJSONObject(0).getJSONArray("fql_result_set").length();
				for (int i=0; i < length; i++) {
					JSONObject album = null;
					try {
						album = data.getJSONObject(0).getJSONArray("fql_result_set").getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {	
						String name = album.getString("name");
						int photoNumber = album.getInt("size");
						namelist.add(name);
						albumId.add(album.getString("aid"));
						numberlist.add(photoNumber);
					} catch (JSONException e1) {
						e1.printStackTrace();
						continue;
					}
					// When no cover row matches, src stays null but is still added, keeping
					// coversrclist aligned; that row's download then returns nothing. With several
					// matches the last one wins, because the loop does not stop early.
					String src = null;
					try {
						// The cover is the row of query2's result whose pid is the album's cover_pid.
						JSONArray covers = data.getJSONObject(1).getJSONArray("fql_result_set");
						for (int k = 0; k < covers.length(); k++)
							if (covers.getJSONObject(k).getString("pid").equals(album.getString("cover_pid")))
								src = covers.getJSONObject(k).getString("src");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					coversrclist.add(src);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				return;
			}
			
			// The lists are full by the time this runs on the main thread, so notifyDataSetChanged
			// shows every collected album.
			class change implements Runnable {
				@Override
				public void run() {
					albumlist.setAdapter(adapter);
					albumlist.setOnItemClickListener(new AdapterView.OnItemClickListener () {
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// The tapped row's position is its album's index, also among albums of
							// the same name.
							String aid = albumId.get(arg2);
							Log.d("get", Integer.toString(arg2));
							// Set before goToDisplay, so the static holds the chosen album's aid
							// when PhotoDisplayTest is started.
							PhotoDisplayTest.query = "SELECT pid, src, src_big, owner FROM photo WHERE aid='" + aid + "'";
							goToDisplay();							
						}
					});
					progressBar.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			}
			handler.post(new change());
		}
	}
	
	/**
	 * Stores this activity and the photo flag in CreateTab's statics before switching the group's
	 * view.
	 */
	private void goToDisplay() {
		Intent i = new Intent(this, PhotoDisplayTest.class);
		CreateTab.childc = this;
		CreateTab.showphoto = true;
		replaceContentView("photodisplay", i);
	}

	/**
	 * Starts PhotoDisplayTest in AlbumGroup's local activity manager under the id "Photodisplay"
	 * with FLAG_ACTIVITY_CLEAR_TOP, then hands that window's decor view to the group to show in
	 * place of the album list.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		View view = AlbumGroup.group
				.getLocalActivityManager()
				.startActivity(
						"Photodisplay",
						new Intent(this, PhotoDisplayTest.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
        ((AlbumGroup) AlbumGroup.group).replaceView(view);
    }
	
	
	/**
	 * Fetches one cover over HTTP off the main thread. A null URL or an IOException yields a null
	 * bitmap, which leaves the image view as inflated.
	 */
	private class downloadBitmap extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;

		public downloadBitmap(ImageView imageView) {

			this.imageView = imageView;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if (result != null) {
				imageView.setImageBitmap(result);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap bm = null;
			if (params[0] == null) return null;
			HttpURLConnection conn = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				URL aURL = new URL(params[0]);
				conn = (HttpURLConnection) aURL.openConnection();
				conn.connect();
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);
				bm = BitmapFactory.decodeStream(bis);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (bis != null) bis.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) conn.disconnect();
			return bm;
		}
	}
	
	/**
	 * Names and cover URLs come from the lists passed in, and photo counts come from the outer
	 * numberlist, all at the same position; getCount follows namelist.
	 */
	private class myAdapter extends BaseAdapter {
		private ArrayList<String> srclist;
		private ArrayList<String> namelist;
		private Context context;

		public myAdapter(Context context_, ArrayList<String> list, ArrayList<String> name) {
			context = context_;
			srclist = list;
			namelist = name;
		}

		@Override
		public int getCount() {
			return namelist.size();
		}

		@Override
		public Object getItem(int position) {
			return namelist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and starts a new download, so a row scrolled back
			// into view fetches its cover again.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View ret = inflater.inflate(R.layout.albumentry, null);
			ImageView i1 = (ImageView) ret.findViewById(R.id.imageViewPreview);
			TextView t1 = (TextView) ret.findViewById(R.id.textViewName);
			TextView t2 = (TextView) ret.findViewById(R.id.textViewPNum);
			try {
				downloadBitmap d = new downloadBitmap(i1);
				d.execute(new String[] {
					srclist.get(position), String.valueOf(position)
				});
			} catch (RejectedExecutionException e) {
				Log.w("Tag", e.toString());
			}
			t1.setText(namelist.get(position));
			t2.setText("(" + numberlist.get(position) + ")");
			return ret;
		}
	}
}
