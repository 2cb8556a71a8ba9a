package zenvara.PicArts;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * The Friends tab. It shows one screen at a time (the friend list, a friend's albums, an album's
 * photos) so the screens opened from the list stay inside the tab.
 */
public class FriendGroup extends ActivityGroup 
{
	/**
	 * The running group. Its screens start their activities in its LocalActivityManager and cast
	 * it back to call replaceView.
	 */
	public static ActivityGroup group;
	
	/**
	 * The views shown so far; the last one is on screen.
	 */
	private ArrayList<View> history;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		history = new ArrayList<View>();
		group = this;
		
		View view = getLocalActivityManager().startActivity("FacebookFriendActivity", new Intent(this, FacebookFriendActivity.class)).getDecorView();
		replaceView(view);
	}
	
	public void replaceView(View v) 
	{
		history.add(v);
		setContentView(v);
	}
	
	/**
	 * Goes back to the view before the current one; the friend list, the first view, stays.
	 */
	public void back() 
	{
		if(history.size() > 1)
		{
			history.remove(history.size() - 1);
			setContentView(history.get(history.size() - 1));
		}
	}
}
