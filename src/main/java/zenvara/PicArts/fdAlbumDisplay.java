/*
 * Lists a Facebook owner's photo albums with cover, name and photo count, and opens a tapped
 * album's photos. onCreate sends one FQL multiquery for albums and their cover photos through
 * AsyncFacebookRunner. The listener parses the reply off the UI thread into lists indexed by row,
 * then posts Runnables to the UI thread to show the list or a "no album" note. Covers download per
 * row in an AsyncTask. A tap writes a photo query into PhotoDisplayTest's static field and starts
 * that screen inside FriendGroup. The static owner must be set before this activity is created,
 * since onCreate builds the query from it.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fdAlbumDisplay extends ActivityGroup {
	
	
	/**
	 * Album owner id, pasted unquoted into the FQL query in onCreate.
	 */
	public static String owner=null;
	
	private myAdapter adapter;

	/**
	 * Row position indexes all four lists alike: name, cover URL, album id and photo count.
	 */
	private ArrayList<String> namelist;
	private ArrayList<String> coversrclist;
	private ArrayList<String> albumId;
	private ArrayList<Integer> numberlist;
	
	private ListView al;
	private TextView albumno;
	private ProgressBar progressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);

		namelist = new ArrayList<String>();
		coversrclist = new ArrayList<String>();
		albumId = new ArrayList<String>();
		numberlist=new ArrayList<Integer>();
		progressBar = (ProgressBar) this
				.findViewById(R.id.progressBarAlbum);
		al = (ListView) this.findViewById(R.id.Albumlist);

		albumno = (TextView) findViewById(R.id.albumnofound);
		albumno.setVisibility(View.INVISIBLE);

		Bundle params = new Bundle();
		JSONObject jsonFQL=new JSONObject();
		try{
		// query2 refers to query1's results by #query1, so both must go out together as one
		// multiquery.
		jsonFQL.put("query1", "SELECT aid, name, cover_pid,size FROM album WHERE owner="+owner);
		jsonFQL.put("query2", "SELECT pid, src FROM photo WHERE pid IN (SELECT cover_pid FROM #query1)");
		}catch(JSONException e){
			e.printStackTrace();
		}
		params.putString("method", "fql.multiquery");
		params.putString("queries", jsonFQL.toString());
		
		Log.v("Tag", params.getString("queries"));
		AsyncFacebookRunner mAsync = new AsyncFacebookRunner(
				PicArtsActivity.facebook);
		// The request runs off the UI thread; the reply arrives in
		// AlbumRequestListener.onComplete.
		mAsync.request(null, params, new AlbumRequestListener());
		
		
		// The adapter holds the same lists the listener fills later; it is attached to the
		// ListView only in change.
		adapter = new myAdapter(this, coversrclist, namelist);

	}
	/**
	 * Created while the activity is built on the UI thread, so Runnables posted from the request
	 * thread run there and may touch views.
	 */
	private Handler handler = new Handler();

	private class updatenofound implements Runnable {
		public void run() {
			albumno.setVisibility(View.VISIBLE);
		}
	}
	private class AlbumRequestListener extends BaseRequestListener {
		public void onComplete(final String response, final Object state) {
			// The reply is a bare JSON array of query results, wrapped as {"data": ...} so
			// Util.parseJson can read it as an object.
			String p = "{\"data\":" + response + "}";
			Log.v("TAG", p);
			// An unreadable or error reply leaves these empty: no album is listed, the spinner stops.
			JSONObject j = new JSONObject();
			try {
				j = Util.parseJson(p);
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray ja=new JSONArray();
			try {
				ja=j.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try{
				// Result 0 is read as query1's albums and result 1 as query2's cover photos.
				if (ja.getJSONObject(0).getJSONArray("fql_result_set").length()==0) {
					Log.v("Tag","No photo found!");
					handler.post(new updatenofound());
					
				}
				for(int i=0;i<ja.getJSONObject(0).getJSONArray("fql_result_set").length();i++)
				{
					JSONObject item=null;
					try {
						item = ja.getJSONObject(0).getJSONArray("fql_result_set").getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						String name = item.getString("name");
						int pn=item.getInt("size");
						namelist.add(name);
						albumId.add(item.getString("aid"));
						numberlist.add(pn);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					String src = null;
					try {
						// The cover is the query2 row whose pid is the album's cover_pid. No such
						// row leaves src null, which downloadBitmap skips.
						JSONArray covers = ja.getJSONObject(1).getJSONArray("fql_result_set");
						for(int k=0;k<covers.length();k++)
							if(covers.getJSONObject(k).getString("pid").equals(item.getString("cover_pid")))
								src = covers.getJSONObject(k).getString("src");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					coversrclist.add(src);
				}
				// Posted even when there are no albums, so the spinner is hidden in every case
				// that reaches this point.
				handler.post(new change());
			}catch(JSONException e){
				e.printStackTrace();
				// A reply without the expected results lands here and still hides the spinner
				// through change.
				handler.post(new change());
			}
		}	
	}

	private class myAdapter extends BaseAdapter {
		private ArrayList<String> srclist;
		private ArrayList<String> namelist;

		private Context context;

		public myAdapter(Context c, ArrayList<String> src, ArrayList<String> ni) {
			context = c;
			srclist = src;
			namelist = ni;
		}

		@Override
		public int getCount() {
			// The row count follows namelist, which the listener fills.
			return namelist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return namelist.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; the click handler works from the position instead.
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View gall = ((Activity) context)
					.getLayoutInflater().inflate(R.layout.albumentry, null);
			ImageView img = (ImageView) gall
					.findViewById(R.id.imageViewPreview);
			TextView name=(TextView) gall.findViewById(R.id.textViewName);
			TextView pnumber=(TextView) gall.findViewById(R.id.textViewPNum);

			// Starts a new download each time a row is built, e.g. when it scrolls back into view.
			new downloadBitmap(img).execute(srclist.get(arg0),
					String.valueOf(arg0));
			
			name.setText(this.namelist.get(arg0));
			pnumber.setText("("+String.valueOf(numberlist.get(arg0))+")");
			return gall;
		}
	}

	private class change implements Runnable {
		public void run() {
			al.setAdapter(adapter);
			al.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					// The tapped row's position is its album's index, also among albums of the
					// same name.
					String aid=albumId.get(arg2);
					// The album id is quoted as a string in the query PhotoDisplayTest will run.
					PhotoDisplayTest.query="SELECT pid, src, src_big, owner FROM photo WHERE aid='"+aid+"'";
					goToDisplay();
				}});
			
			progressBar.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs PhotoDisplayTest inside FriendGroup's LocalActivityManager under the id "Photodisplay".
	 * With FLAG_ACTIVITY_CLEAR_TOP an activity already under that id is finished and started anew,
	 * so it runs the new query. The new window's decor view is then handed to
	 * FriendGroup.replaceView.
	 */
	private void goToDisplay() {
		Intent it=new Intent(this,
				PhotoDisplayTest.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CreateTab.showfdphoto=true;
		Window v = FriendGroup.group.getLocalActivityManager().startActivity(
				"Photodisplay", it);
		((FriendGroup) FriendGroup.group).replaceView(v.getDecorView());
	}
	
	@Override
	public void onBackPressed() {
		Log.v("Tag","herer!");
		super.onBackPressed();
	}
	
	/**
	 * Fetches one cover image over HTTP and sets it on its row's ImageView.
	 */
	private class downloadBitmap extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;

		public downloadBitmap(ImageView iView) {
			imageView = iView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			BufferedInputStream buf=null;
			// An album without a matching cover row has a null URL and makes no request.
			if (params[0] == null)
				return bmp;
			try {
				URL Url = new URL(params[0]);
				urlConnection = (HttpURLConnection) Url
						.openConnection();
				urlConnection.connect();
				in = urlConnection.getInputStream();
				buf=new BufferedInputStream(in);
				bmp = BitmapFactory.decodeStream(buf);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(buf!=null){
						buf.close();
					}
					if(in!=null){
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The connection is released only after both streams are closed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// A failed or skipped download leaves the ImageView as the layout set it.
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
			}
		}
	}

}
