package zenvara.PicArts;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

/**
 * A tab that shows one screen at a time (its first screen, then the screens opened from it) so the
 * screens opened from the first stay inside the tab.
 */
public abstract class TabGroup extends ActivityGroup 
{
	/**
	 * The views shown so far; the last one is on screen.
	 */
	private ArrayList<View> history = new ArrayList<View>();
	
	/**
	 * Starts the tab's first screen in the LocalActivityManager and shows it.
	 */
	protected void showFirst(String id, Class<?> first) 
	{
		replaceView(getLocalActivityManager().startActivity(id, new Intent(this, first)).getDecorView());
	}
	
	public void replaceView(View v) 
	{
		history.add(v);
		setContentView(v);
	}
	
	/**
	 * Goes back to the view before the current one; the first view stays.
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
