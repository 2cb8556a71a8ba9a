package zenvara.PicArts;

import android.app.ActivityGroup;
import android.os.Bundle;

/**
 * The Friends tab: the friend list, a friend's albums, an album's photos, one at a time.
 */
public class FriendGroup extends TabGroup 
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
		showFirst("FacebookFriendActivity", FacebookFriendActivity.class);
	}
}
