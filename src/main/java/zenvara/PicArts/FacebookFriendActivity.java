/*
 * Shows the user and their friends as a filterable list and opens a chosen friend's albums inside
 * the friends tab group. onCreate sends an FQL query asynchronously, and FriendRequestListener
 * parses the reply into parallel lists of ids, names and small picture URLs. It then posts
 * updateThread to UIHandler, which hides the spinner and inflates the list through a ViewStub.
 * Each edit of the filter text rebuilds the list from filtered copies, and a row click maps the
 * name back to an id, stores it in fdAlbumDisplay.owner and swaps the group's view to the album
 * screen.
 */
package zenvara.PicArts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendActivity extends ActivityGroup 
{
	/**
	 * Static and shared by every instance; setUIElements clears these and refills them from the
	 * caller's lists before each new adapter is built on them.
	 */
	private static final List<String> historyScheduleData = new ArrayList<String>();    
    private static final List<String> srcScheduleData = new ArrayList<String>();

    /**
     * Filled in reply order, so one index picks the same person across fd, fdId and pic_src when
     * every row has all three fields; these lists are appended to and never cleared.
     */
    private List<String> fd;
    private List<String> fdId;
    private List<String> pic_src;
    
    private FrameLayout layoutfd;
    private ViewStub viewStub;
    
    private EditText filter;
    
    ListView historyListView;
    
    private ProgressBar fdProgress;
    
    private updateThread ut;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.fbfd);
	
		fdProgress = (ProgressBar) findViewById(R.id.progressBarfd);
	    
		fd = new ArrayList<String>();
		fdId = new ArrayList<String>();
		
		pic_src = new ArrayList<String>();

		layoutfd = (FrameLayout) findViewById(R.id.FrameFd);
		
		filter = (EditText) findViewById(R.id.editText1);
		
		//Here to add listenr to the edit text
		filter.addTextChangedListener(new TextWatcher()
		{
			
			
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) 
			{
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) 
			{
				// Drops the list inflated last time before a new one is added.
				layoutfd.removeAllViews();
					
				//copy the fd list and src list 
				final List<String> tempHistoryList = new ArrayList<String>();
				final List<String> tempSrcList = new ArrayList<String>();
				
				// The copies are filtered, so fd and pic_src keep everyone for the next change of
				// text.
				tempHistoryList.addAll(fd);
				tempSrcList.addAll(pic_src);
				
				Log.v("Tag", " The size of namelist is " + String.valueOf(tempHistoryList.size()) + 
						" The size of srclist is " + String.valueOf(tempSrcList.size()));
				
				//update the views according to arg0
				for(String data:fd)
				{
					// A case-insensitive substring test: empty text keeps everyone, because
					// indexOf of an empty string is 0, and "ann" keeps "Joanna".
					if(data.toLowerCase().indexOf(arg0.toString().toLowerCase()) == -1)
					{
						// The picture is removed by the name's index before the name itself so
						// both copies stay aligned; removing the name first would shift that
						// index.
						tempSrcList.remove(tempHistoryList.indexOf(data));
						tempHistoryList.remove(data);
					}
				}
				
				Log.v("Tag", " The size of namelist is " + String.valueOf(tempHistoryList.size()) + 
						" The size of srclist is " + String.valueOf(tempSrcList.size()));
				
				viewStub = new ViewStub(FacebookFriendActivity.this, R.layout.history_schedule);
		        viewStub.setOnInflateListener(new ViewStub.OnInflateListener()
		        {
		            @Override
		            public void onInflate(ViewStub stub, View inflated) 
		            {
		                setUIElements(inflated, tempHistoryList, tempSrcList);
		            }
		        });
		        layoutfd.addView(viewStub);
		        // Inflating replaces the stub with the list layout and calls the listener above,
		        // which fills it with the filtered copies.
		        viewStub.inflate();
			}
			
		});	    
		
	    // Asks for the user and every friend, with name and small picture, sorted by name, through
	    // the fql.query REST method.
	    Bundle params = new Bundle();
	    params.putString("method", "fql.query");
	    params.putString("query", "SELECT uid, name, pic_small FROM user WHERE uid = me() OR uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY name");
	    Log.v("Tag", params.getString("query"));
	    
	    AsyncFacebookRunner mAsync = new AsyncFacebookRunner(PicArtsActivity.facebook);
	    
	    // The reply comes back on the runner's own thread, in FriendRequestListener.onComplete.
	    mAsync.request(null, params, new FriendRequestListener());	    
	}
	
	public void setViewStub()
	{
		viewStub = new ViewStub(this, R.layout.history_schedule);
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener()
        {
            @Override
            public void onInflate(ViewStub stub, View inflated) 
            {
                setUIElements(inflated, fd, pic_src);
                Log.v("Tag", "Arrive here!");
            }
        });
        layoutfd.addView(viewStub);
        viewStub.inflate();
	}
	
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted to it can touch views.
	 */
	final Handler UIHandler = new Handler();
	
    /**
     * A null view does nothing. Otherwise the list is looked up in the activity's window rather
     * than in v, and bound to the static copies.
     */
    private void setUIElements(View v, List<String> historyLists, List<String> srcList)   
    {
        if(v != null)
        {
        	//set the LV here 
        	historyScheduleData.clear();
        	historyScheduleData.addAll(historyLists);
        	             
        	srcScheduleData.clear();
        	srcScheduleData.addAll(srcList);                     
        	            
        	historyListView = (ListView) findViewById(R.id.historylist);             
        	historyListView.setAdapter(new BeatListAdapter(this, historyScheduleData, srcScheduleData));             
        	historyListView.setFastScrollEnabled(true);                  
        	historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()                 
        	{                       
        		@Override                     
        		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)                       
        		{              
        			Log.v("Tag", ((TextView)((LinearLayout)((LinearLayout)arg1).getChildAt(1)).getChildAt(1)).getText().toString());
        				
        			// The name TextView is the second child of the row's second child. Its text is
        			// looked up in fd to get the id at the same index in fdId, so two friends with
        			// the same name both give the first one's id.
        			fdAlbumDisplay.owner = fdId.get(fd.indexOf(((TextView)((LinearLayout)((LinearLayout)arg1).getChildAt(1)).getChildAt(1)).getText().toString()));                        
        			
        			// Hides the keyboard the filter may have raised before the view is swapped.
        			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(filter.getWindowToken(), 0);
        			
        			gotodisplay();                    
        		}               
        	});                     
        	this.registerForContextMenu(historyListView);
        
        }
    }               

    /**
     * Sets showalbum so back on the friends tab goes through FriendGroup.back(), then runs
     * fdAlbumDisplay in FriendGroup's local activity manager under the id Photodisplay and shows
     * its window in place of this screen.
     */
    protected void gotodisplay()
	{
		CreateTab.showalbum = true;
		
		final Intent pDisplay = new Intent(FacebookFriendActivity.this, fdAlbumDisplay.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window window = FriendGroup.group.getLocalActivityManager().startActivity("Photodisplay", pDisplay);	    
        View view = window.getDecorView();
        ((FriendGroup)FriendGroup.group).replaceView(view);		
	}
    
	private class FriendRequestListener extends BaseRequestListener 
	{
		
		@Override
		public void onComplete(final String response, final Object state) 
		{	     
	        // An unreadable or error reply leaves these empty, so the list shows no one.
	        JSONObject jsonData = new JSONObject();
	        
	        Log.v("Tag", response);
	        
	        // The reply is a bare JSON array, so it is wrapped as the data field of an object that
	        // Util.parseJson can read.
	        String s = "{\"data\":" + response + "}";
	        
	        try 
	        {
	        	jsonData = Util.parseJson(s);	        	
	        } 
	        catch (FacebookError e) 
	        {
	            e.printStackTrace();
	        } 
	        catch (JSONException e) 
	        {
	            e.printStackTrace();
	        }
	        
	        JSONArray d = new JSONArray();
	        try 
	        {
	        	d = jsonData.getJSONArray("data");
	        } 
	        catch (JSONException e) 
	        {
	        	e.printStackTrace();
	        }
	        
        	int l = d.length();
	        
	        for (int i = 0; i < l; i++) 
	        {
	        	JSONObject friend = null;
	        	String uid;
				try 
				{
					friend = d.getJSONObject(i);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				try 
				{
					uid = friend.getString("uid");
					fdId.add(uid);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
	        	String name;
	        	try 
	        	{
					name = friend.getString("name");
					fd.add(name);
				} 
	        	catch (JSONException e) 
				{
					e.printStackTrace();
				}
	            
	            String src;
	            try 
				{
					src = friend.getString("pic_small");
					pic_src.add(src);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
	        }            
	        // Posted to UIHandler because view work must run on the main thread.
	        ut = new updateThread(null);
	        
	        UIHandler.post(ut);
		}
	}
	
	public class updateThread implements Runnable
	{
		public updateThread(String fn)
		{
		}
		
	    public void run()
	    {
	    	fdProgress.setVisibility(View.GONE);
	    	
	    	setViewStub();
	    }
	}
}
