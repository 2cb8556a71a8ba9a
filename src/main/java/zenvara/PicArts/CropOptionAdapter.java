/*
 * Fills the crop-app chooser list: each row is a recycled or freshly inflated crop_selector view,
 * filled from the CropOption at its position, with the icon in iv_icon and the title in tv_name.
 */
package zenvara.PicArts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the crop-app chooser: each row shows the app's icon and label (layout crop_selector).
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {
	private ArrayList<CropOption> mOptions;
	private LayoutInflater mInflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, R.layout.crop_selector, options);
		mOptions = options;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		// A recycled row still holds the last app it showed, so both fields are set on every call,
		// not only after inflating.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.crop_selector, group, false);
		CropOption item = mOptions.get(position);
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
		return convertView;
	}
}
