/*
 * Adapter for a list of labels, each with a picture loaded from a URL. It draws a letter header
 * above the first row of each initial and supplies sections for fast scrolling. The constructor
 * maps each uppercase initial to a position and sorts the initials into sections. getView compares
 * a row's initial with the previous row's to decide on a header. It also starts a background
 * download whose bitmap is posted back through notifyFlag to the row's image view.
 */
package zenvara.PicArts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class BeatListAdapter extends BaseAdapter implements SectionIndexer{

	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView historyData;
	}

	private List<String> stringArray;
	private List<String> srcArray;

	Context context_;
	HashMap<String, Integer> alphaIndexer;
	String[] sections;

	/**
	 * arr and src are parallel. Every label must be non-empty, because substring(0, 1) throws on
	 * an empty one. Later positions overwrite earlier ones, so each initial maps to its last row:
	 * for ["Anna", "alex", "Bob"] the map is A→1, B→2 and sections is [A, B].
	 */
	public BeatListAdapter(Context context, List<String> arr, List<String> src) {
		mInflater = LayoutInflater.from(context);
		context_ = context;
		stringArray = arr;
		srcArray = src;
		alphaIndexer = new HashMap<String, Integer>();
		int size = arr.size();
		for (int x = 0; x < size; x++) {
			String ch = arr.get(x).substring(0, 1);
			ch = ch.toUpperCase();
			alphaIndexer.put(ch, x);
		}
		Set<String> sectionLetters = alphaIndexer.keySet();

		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	/**
	 * Styles the header and adds a TextView holding the label's uppercase first letter.
	 */
	private void setSection(LinearLayout header, String label) {

		TextView text = new TextView(context_);
		header.setBackgroundResource(R.drawable.sectionbg);
		text.setTextColor(Color.parseColor("#3B5998"));
		text.setText(label.substring(0, 1).toUpperCase());
		text.setTextSize(20);
		text.setPadding(5, 0, 0, 0);
		text.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(text);
	}

	public int getCount() {

		return stringArray.size();
	}

	/**
	 * Returns the position itself, not the label.
	 */
	public Object getItem(int position) {

		return position;
	}

	public long getItemId(int position) {

		return position;
	}
	
	private Handler notifyFlag = new Handler();

	/**
	 * Rows are always inflated anew, so a header filled or hidden for one row never carries over
	 * to another.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = mInflater.inflate(R.layout.history_list_view, null);
		LinearLayout header = (LinearLayout) view.findViewById(R.id.section);
		String label = stringArray.get(position);
		String src = srcArray.get(position);
		char firstChar = label.toUpperCase().charAt(0);

		// The first row always gets a header; a later row gets one only when its uppercase initial
		// differs from the row above, so each letter appears once only when rows are ordered by
		// initial.
		if (position == 0) {
			setSection(header, label);
		} else {
			String preLabel = stringArray.get(position - 1);
			char preFirstChar = preLabel.toUpperCase().charAt(0);
			if (firstChar != preFirstChar) {
				setSection(header, label);
			} else {
				header.setVisibility(View.GONE);
			}
		}
		TextView textView = (TextView) view.findViewById(R.id.historytext);
		textView.setText(label);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageViewProfile);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		try {
			downloadBitmap d = new downloadBitmap(imageView);
			d.execute(new String[] {
				src, String.valueOf(position)
			});
		} catch (RejectedExecutionException e) {
			Log.w("Tag", e.toString());
		}
		return view;
	}

	private class downloadBitmap extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;

		public downloadBitmap(ImageView imageView) {

			this.imageView = imageView;
		}

		/**
		 * The bitmap is posted even when null, so a failed download sets a null image on the view.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {

			notifyFlag.post(new updatedes(imageView, result));
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap bm = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				// A malformed URL throws MalformedURLException, an IOException, so it is logged
				// and yields a null bitmap.
				URL aURL = new URL(params[0]);
				conn = (HttpURLConnection) aURL.openConnection();
				conn.connect();
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);
				bm = BitmapFactory.decodeStream(bis);
			} catch (IOException e) {
				Log.e("BitmapUtil", e.toString());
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
	
	private class updatedes implements Runnable {
		private ImageView imageView;
		private Bitmap bitmap;
		
		public updatedes(ImageView imageView, Bitmap bitmap) {
			this.imageView = imageView;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Returns the last row of the previous section plus one, which is this section's first row
	 * when rows are grouped by initial: with A→1 and B→2, section 1 (B) starts at 1 + 1 = 2.
	 */
	public int getPositionForSection(int section) {
		if (section == 0) {
			return 0;
		} else {
			return alphaIndexer.get(sections[section - 1]) + 1;
		}
	}

	/**
	 * Every position reports section 0.
	 */
	public int getSectionForPosition(int arg0) {
		return 0;
	}

	/**
	 * Holds the sorted uppercase initials, which getPositionForSection indexes into.
	 */
	public Object[] getSections() {

		return sections;
	}
}
