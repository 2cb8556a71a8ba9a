/*
 * Hosts four tabs (albums, friends, my photos and news feed), each running its own activity, with
 * hand-built TextView indicators whose backgrounds are swapped to show which one is pressed.
 * Static fields here are shared with the tab screens, and onBackPressed reads currentTab and the
 * show flags to decide whether back steps within a tab's group or leaves. The activity also
 * receives camera, gallery and crop results, stores the chosen image path in
 * WelcomeActivity.filepath, and then replaces itself with FullScreen.
 */
package zenvara.PicArts;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

//The tab to change between different group activities
public class CreateTab extends TabActivity 
{
	
	/**
	 * Static so the tab screens and their groups can reach the host; it is assigned in onCreate,
	 * so it is null before this activity is created.
	 */
	public static TabHost tabHost;
	//0 for albums, 1 for friends, 2 for my photos, 3 for news feed
	//some variables to use in the photo display activities 
	public static boolean showphoto = false;
	public static boolean showfdphoto = false;
	public static boolean showalbum = false;
	
	/**
	 * Index of the selected tab, 0 to 3 in the order the tabs are added; it starts at 2 to match
	 * setCurrentTab(2) in onCreate.
	 */
	public static int currentTab = 2;
	
	/**
	 * True on API level 11 and up, where the two outer buttons use the drawables ending in 11; the
	 * middle buttons use the same drawables on all levels.
	 */
	private boolean largethan11;
	
	public static Context childc;
	public static Context childfd;
	public static Context childfdalbum;
	public static Context display;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, since Android refuses window features requested after
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN
	    		);
	    
	    setContentView(R.layout.tabview);
	    
	    tabHost = getTabHost();
	    
	    AlbumDisplay.owner = "me()";
	
	    LayoutInflater.from(this).inflate(R.layout.tabcontent, tabHost.getTabContentView(), true);
       
	    Intent albumintent = new Intent(this, AlbumGroup.class);
	    Intent friendintent = new Intent(this, FriendGroup.class);
	    
	    // Stored in a static before the my-photos tab is added and selected; it selects photos in
	    // which the current user is tagged.
	    PhotoDisplayActivity.query = "SELECT pid, src, src_big, owner FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject=me())";
	    
	    Intent myphoto = new Intent(this, PhotoDisplayActivity.class);
	    Intent newsphoto = new Intent(this, PhotoDisplayNewsFeed.class);
	    
	    if(android.os.Build.VERSION.SDK_INT >= 11) 
		{
			largethan11 = true;
		}
	    else
	    {
	    	largethan11 = false;
	    }
	    
	    
	    album = new TextView(this);
	    album.setText("Albums");
	    album.setPadding(0, 5, 5, 0);
		if(!largethan11)
	    {
	    	album.setBackgroundResource(R.drawable.buttonleft);	    	
	    }
	    else
	    {
	    	album.setBackgroundResource(R.drawable.buttonleft11);
	    }
	    
	    album.setTextSize(15);
	    album.setGravity(Gravity.CENTER);
	    album.setTextColor(Color.WHITE);
	    
	    fd = new TextView(this);
	    fd.setText("Friends");
	    fd.setPadding(0, 5, 5, 0);
	    fd.setBackgroundResource(R.drawable.buttonmiddle);
	    fd.setTextSize(15);
	    fd.setGravity(Gravity.CENTER);
	    fd.setTextColor(Color.WHITE);
	    
	    myph = new TextView(this);
	    myph.setText("My Photos");
	    myph.setPadding(0, 5, 5, 0);
	    // Starts in its pressed look because tab 2 is the one selected at start.
	    myph.setBackgroundResource(R.drawable.buttonmiddlepressed);
	    myph.setTextSize(15);
	    myph.setGravity(Gravity.CENTER);
	    myph.setTextColor(Color.WHITE);
	    
	    news = new TextView(this);
	    news.setText("News Feed");
	    news.setPadding(0, 5, 5, 0);
	    
	    if(!largethan11)
	    {
	    	news.setBackgroundResource(R.drawable.buttonright);	    	
	    }
	    else
	    {
	    	news.setBackgroundResource(R.drawable.buttonright11);
	    }
	    news.setTextSize(15);
	    news.setGravity(Gravity.CENTER);
	    news.setTextColor(Color.WHITE);
	    
        // Added in this order, so tab indices 0 to 3 match the numbering used by currentTab and
        // the listener.
        tabHost.addTab(tabHost.newTabSpec("albumtab").setIndicator(album).setContent(albumintent));
        tabHost.addTab(tabHost.newTabSpec("friendtab").setIndicator(fd).setContent(friendintent));
        tabHost.addTab(tabHost.newTabSpec("phototab").setIndicator(myph).setContent(myphoto));
        tabHost.addTab(tabHost.newTabSpec("newstab").setIndicator(news).setContent(newsphoto));
    
        tabHost.setCurrentTab(2);
        // The listener is not told of this first selection, so an earlier tab screen's value is
        // put back to match it here.
        currentTab = 2;
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
        {
		     public void onTabChanged(String tabId) 
		     {
		    	 Log.v("Tag", tabId);
		    	 // Resets the button of the tab being left, since currentTab still holds the old
		    	 // index here. The cases fall through, so each one also resets every button to its
		    	 // right: leaving tab 1 resets friends, my photos and news feed, and leaving tab 0
		    	 // resets all four.
		    	 switch(currentTab) 
		    	 {
		    	 	case 0:
		    	 		if(!largethan11)
		    	 		{
		    	 			album.setBackgroundResource(R.drawable.buttonleft);
			    	 		fd.setBackgroundResource(R.drawable.buttonmiddle);
			    	 		myph.setBackgroundResource(R.drawable.buttonmiddle);		    	 			
		    	 		}
		    	 		else
		    	 		{
		    	 			album.setBackgroundResource(R.drawable.buttonleft11);
			    	 		fd.setBackgroundResource(R.drawable.buttonmiddle);
			    	 		myph.setBackgroundResource(R.drawable.buttonmiddle);		    	 			
		    	 		}
		    	 		
		    	 	case 1:
		    	 		fd.setBackgroundResource(R.drawable.buttonmiddle);
		    	 		myph.setBackgroundResource(R.drawable.buttonmiddle);
		    	 	case 2:
		    	 		myph.setBackgroundResource(R.drawable.buttonmiddle);
		    	 	case 3:
		    	 		if(!largethan11)
		    	 		{
		    	 			news.setBackgroundResource(R.drawable.buttonright);	    	 			
		    	 		}
		    	 		else
		    	 		{
		    	 			news.setBackgroundResource(R.drawable.buttonright11);
		    	 		}
		    
		    	 }
		    	 
		    	 // Next the new tab's button is pressed and currentTab is updated; moving from my
		    	 // photos to news feed runs cases 2 and 3 above, then sets currentTab to 3 with
		    	 // the pressed right-hand drawable.
		    	 if(tabId.equals("albumtab"))
		    	 {
		    		 currentTab = 0;
		    		 
     	 			if(!largethan11)
     	 			{
     	 				album.setBackgroundResource(R.drawable.buttonleftpressed);	    	 				    	 				
     	 			}
     	 			else
     	 			{
     	 				album.setBackgroundResource(R.drawable.buttonleftpressed11);
     	 			}
		    	 }
		    	 
		    	 if(tabId.equals("friendtab"))
		    	 {
		    		 currentTab = 1;
		    		 fd.setBackgroundResource(R.drawable.buttonmiddlepressed);
		    	 }
		    	 
		    	 if(tabId.equals("phototab"))
		    	 {
		    		 currentTab = 2;
		    		 myph.setBackgroundResource(R.drawable.buttonmiddlepressed);
		    	 }
		    	
		    	 if(tabId.equals("newstab"))
		    	 {
		    		 currentTab = 3;
			    	 
			    	 if(!largethan11)
			    	 {
			    		news.setBackgroundResource(R.drawable.buttonrightpressed);			    	 		    	 			
			    	 }
			    	 else
			    	 {
			    		news.setBackgroundResource(R.drawable.buttonrightpressed11); 
			    	 }
		    	 }
		     }
        });
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		 Log.v("Tag", "Configuration changed!");
		 super.onConfigurationChanged(newConfig);

		 // Passes the change on to each photo screen whose static instance is set, skipping any
		 // that are null.
		 if(PhotoDisplayActivity.fdp != null)
			 PhotoDisplayActivity.fdp.onConfigurationChanged(newConfig);
		 if(PhotoDisplayTest.albft != null)
			 PhotoDisplayTest.albft.onConfigurationChanged(newConfig);
		 if(PhotoDisplayNewsFeed.newsp != null)
			 PhotoDisplayNewsFeed.newsp.onConfigurationChanged(newConfig);
	}
	/**
	 * These request codes tie each result in onActivityResult to the screen that was started:
	 * camera, gallery pick and crop.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 111;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 123;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
	//This function will help to receive the information after finishing the edit
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == PHOTO_REQUEST_TAKEPHOTO && resultCode == RESULT_OK) 
		{
			// The camera is expected to have written temp.jpg at the storage root. It is handed on
			// to the crop screen; a cancelled or failed capture opens nothing.
			File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
			
			startPhotoZoom(Uri.fromFile(picture));
		}
		// Any result code is handled here; only a missing intent or URI ends the flow without
		// opening anything.
		if (requestCode == PHOTO_REQUEST_GALLERY)
		{
			//在这须要做的是获取到所读取的RUI对应的图片的路径
	    	//没有找到合适文件的话就直接返回
	           
			if (data == null)
	        	return;

	        Uri originalUri = data.getData(); //获得图片的uri 
	        if(originalUri == null)
	        	return;
	        Log.v("Tag", "The path from originalUri is " + originalUri.getPath());
	            
	        // The picked image's path is passed through a static field, and FullScreen is started
	        // with isLocal true once this activity has been set to finish.
	        WelcomeActivity.filepath = getRealPathFromURI(originalUri);
	        Intent i = new Intent(this, FullScreen.class);
	        i.putExtra("isLocal", true);
	        this.finish();	        
	        startActivity(i);
		}
		// Crop result: any non-null intent counts, and the image is taken from temp_c.jpg, the
		// file named as output in startPhotoZoom.
		if (requestCode == PHOTO_REQUEST_CUT) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			
			if (data != null)
			{
				Intent i = new Intent(this, FullScreen.class);
		        WelcomeActivity.filepath = Environment.getExternalStorageDirectory() + "/temp_c.jpg";
		        i.putExtra("isLocal", true);
		        Log.v("Tag", "Evyerthing went fine here!");
		        this.finish();		        
		        startActivity(i);
			}
		}
	}
    
    private TextView album;
    private TextView fd;
    private TextView myph;
    private TextView news;
    
	/**
	 * Opens the crop screen on the given image. The cropped picture is written to temp_c.jpg at
	 * the storage root, and with return-data false no bitmap comes back in the result; the answer
	 * arrives under PHOTO_REQUEST_CUT.
	 */
	public void startPhotoZoom(Uri uri) 
	 {
		 Intent intent = new Intent("com.android.camera.action.CROP");
		 intent.setDataAndType(uri, "image/*");
		 // crop为true是设置在开启的intent中设置显示的view可以剪裁
		 intent.putExtra("crop", "true");

		 intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp_c.jpg")));

		 intent.putExtra("return-data", false);
		 
		 startActivityForResult(intent, PHOTO_REQUEST_CUT);
	 }
	
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    // Only the first row's DATA column is read. managedQuery ties the cursor to this
	    // activity's lifecycle. A URI with no DATA row, such as a file URI or one from a provider
	    // without that column, gives its own path.
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    if (column_index < 0 || !cursor.moveToFirst())
	    	return contentUri.getPath();
	    return cursor.getString(column_index);
	}
	 
	 @Override
	 public void onBackPressed()
	 { 
		 // This is only a hint to the runtime, and a collection is not guaranteed.
		 System.gc();
		 
		 // Back leaves on tabs 2 and 3, on tab 0 when no photo is shown, and on tab 1 when no
		 // album is shown. Otherwise it steps back in the group: on tab 1 with showalbum and
		 // showfdphoto both set, the first back clears showfdphoto, the second clears showalbum,
		 // and the third leaves.
		 if((!showphoto && currentTab == 0) || (!showalbum && currentTab == 1) || currentTab == 2 || currentTab == 3)
		 {
			 super.onBackPressed();
		 }
		 else
		 {
			 if(childfdalbum == childc)
			     Log.v("Tag", "error!!");
			 
			 if(showfdphoto && showalbum && currentTab == 1)
			 {
				 ((FriendGroup)FriendGroup.group).back();
				 showfdphoto = false; 
			 }
			 else if(currentTab == 0)
			 {
				 Log.v("Tag", "back my album");
				 showphoto = false;
				 ((AlbumGroup)AlbumGroup.group).back();
			 }
			 else if(showalbum && !showfdphoto  && currentTab == 1)
			 {
				 ((FriendGroup)FriendGroup.group).back();
				 showalbum = false; 
			 }
			 else
			 {
				 Log.v("Tab", "tab back");
			 }
		 }
	 }

	 /**
	  * The tabs' window gets every key first. The back key stops here, wherever the focus is in the
	  * tabs' screens, and runs onBackPressed when it is let go.
	  */
	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event)
	 {
		 if(event.getKeyCode() != KeyEvent.KEYCODE_BACK)
			 return super.dispatchKeyEvent(event);
		 // Acting only on the release gives one back per press, while down and repeat events are
		 // still consumed by the true below.
		 if(event.getAction() == KeyEvent.ACTION_UP)
			 onBackPressed();
		 return true;
	 }

	 /**
	  * Clears the login flag before starting the login screen, then closes this activity.
	  */
	 public void logout()
	 {
			Intent i = new Intent(this, PicArtsActivity.class);
			PicArtsActivity.isloginflag = false;
			startActivity(i);
			this.finish();
	 }
	 
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	  getMenuInflater().inflate(R.menu.main_menu, menu);
	  
	  // Handlers are bound by position in main_menu: item 0 logs out, and item 1 only closes this
	  // activity.
	  menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	  {
			public boolean onMenuItemClick(MenuItem item) 
			{
				logout();
				return true;
			}
	  });
	  
	  menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	  {
			public boolean onMenuItemClick(MenuItem item) 
			{
				finish();
				return true;
			}
	  });
	  
	  return true;
	 }
}
