package zenvara.PicArts;

import android.app.ActivityGroup;
import android.os.Bundle;

/**
 * The Albums tab: the album list, then an album's photos, one at a time.
 */
public class AlbumGroup extends TabGroup 
{
	/**
	 * The running group. Its screens start their activities in its LocalActivityManager and cast
	 * it back to call replaceView.
	 */
	public static ActivityGroup group;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		group = this;
		showFirst("AlbumDisplay", AlbumDisplay.class);
	}
}
