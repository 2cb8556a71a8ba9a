/*
 * Constructing one sends an asynchronous POST to a fixed Graph likes edge through the shared
 * session, and the listener only logs the reply.
 */
package zenvara.PicArts;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;

public class LikeThisObject 
{
	public LikeThisObject()
	{
   	 	// Post a like to the page
	    Bundle params = new Bundle();
   	 	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(PicArtsActivity.facebook);  
	    
	    // Sent with no parameters and a null state; the reply arrives on the runner's thread.
	    mAsyncRunner.request("19292868552/likes", params, "POST", new LikeListener(), null);	
	}
	
	private class LikeListener extends BaseRequestListener 
	{
	  //do communication while receiving data from server
		@Override
        public void onComplete(final String response, final Object state) 
        {	        	     
        	Log.v("Tag", response);
        	Log.v("TAG", "u LIKE PICARTS");
        }
	}
}
