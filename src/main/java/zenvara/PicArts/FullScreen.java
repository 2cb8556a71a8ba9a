/*
 * Full-screen photo editor: it loads one picture, lets the user pick a tool from pop-up menus,
 * previews the tool's result, and then commits or discards it, keeping an undo history of up to
 * five committed pictures as files. Each tool is a value of CURRENT_STATE; ChangeLayout swaps the
 * bars for it, a slider, gesture strip or choice row sets Value1..Value3 or ColorMode, and
 * ProcessTask runs UpdateImage off the UI thread, which always re-reads the committed file
 * filepaths[currentpath] and hands its pixels to NativeLib. Done (DoneTask) writes the preview as
 * a new history entry, while Cancel or the back key reloads the committed file. The artistic tool
 * instead drives the native painter step by step on its own thread, and crop hands the picture to
 * an external crop app whose output file takes the next history slot. The share menu saves, sends
 * or uploads the picture, going through a Facebook login in PicArtsActivity first when no session
 * is valid.
 */
package zenvara.PicArts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The undo history lives in the static fields filepaths and currentpath, so it is shared by every
 * instance of this screen and stays after one is destroyed.
 */
public class FullScreen extends Activity{
	ImageViewTouch ImageViewFull;
	ImageView GestureView, Choice1Image, Choice2Image, Choice3Image, Choice4Image;
	ImageButton CropButton, MixerButton, EnhancementButton, FilterButton, BackButton, ShareButton, LeftButton, RightButton, UndoButton, RedoButton;
	Button CancelButton, DoneButton, ChannelButton;
	TextView ParameterName, FunctionTitle, ParameterValue, ChannelValue;
	TextView Choice1Name, Choice2Name, Choice3Name, Choice4Name;
	FrameLayout Choice4Frame;
	/**
	 * Each menu's item ids are the values its click listener switches on; for example, Mixer item
	 * 3 selects BC_STATE.
	 */
	QuickAction MixerQuickAction, EnhancementQuickAction, EffectQuickAction, CropQuickAction, ShareAction, LoadAction;
	/**
	 * Only one top bar and one bottom bar are meant to be visible at a time; ChangeTopBar and
	 * ChangeBottomBar pick them by code.
	 */
	RelativeLayout Function_TopBar, Slide_BottomBar, SingleSlide_BottomBar;
	TableRow Main_TopBar, Main_BottomBar, TwoButton_BottomBar;
	HorizontalScrollView Choice_BottomBar;
	
	/**
	 * Created along with the activity, so runnables posted to it run on the UI thread;
	 * UploadListener uses it to close the upload dialog from the Facebook callback thread.
	 */
	private Handler mRunOnUi = new Handler();
	
	/**
	 * False while the native painter runs; onKeyDown then swallows the back key so the user cannot
	 * leave the tool mid-painting.
	 */
	boolean BackPress_Enable = true;
	/**
	 * True from ProcessTask.onPreExecute until its onPostExecute; releasing the slider or tapping
	 * the gesture strip starts no new preview while it is set.
	 */
	boolean Busy = false;
	/**
	 * Paths of committed pictures, oldest first, with at most five entries. Entries
	 * 0..filepathSize-1 are filled, and those after currentpath are redo steps.
	 */
	static String[] filepaths = new String[5];
	public static int currentpath = 0;  //caution: this number is from 0!!!
	/**
	 * Count of filled entries in filepaths, from 1 to 5. Redo is possible while currentpath + 1 <
	 * filepathSize.
	 */
	int filepathSize;
	
	/**
	 * Message shown by the ProcessTask progress dialog; ChangeLayout sets it for each tool.
	 */
	String process = "";
	/**
	 * Tool parameters as percentages from 0 to 100. Most tools map them with Value*2-100, so the
	 * starting value of 50 passes 0 to the native filter.
	 */
	int Value1 = 50, Value2 = 50, Value3 = 50;
	/**
	 * Step state reported by the native painter; the painting loop runs until it reads 2.
	 */
	int current_state;
	/**
	 * In the mixer, hue/saturation and brightness/contrast tools, ColorMode is the channel 1..3
	 * whose Value1..Value3 the gestures edit. In the choice-row tools it is the index 0..3 of the
	 * tapped choice.
	 */
	int ColorMode, FB_MODE;
	ProgressCircle progressBarDownload;
	ProgressBar PaintingProgressBar;
	LinearLayout PaintingProgressLayout;
	
	/**
	 * Active tool, one of the *_STATE constants; MAIN_STATE means no tool is open and the picture
	 * on screen is the committed one.
	 */
	int CURRENT_STATE = 0;
	
	/*CONSTANT STATES START*/
	final int MAIN_STATE = 12;
	/**
	 * The state values only have to differ from one another, because they are compared with == and
	 * used as switch labels.
	 */
	final int RGB_STATE = 13;
	final int HS_STATE = 14;
	final int BC_STATE = 15;
	final int BW_STATE = 16;
	final int HDR_STATE = 17;
	final int BLUR_STATE = 18;
	final int ADD_TEXTURE_STATE = 19;
	final int SHARPEN_STATE = 20;
	final int SKETCHING_STATE = 21;
	final int GREETING_STATE = 22;
	final int EMBOSSING_STATE = 23;
	final int LOMOGRAPHY_STATE = 24;
	final int ARTISTIC_STATE = 25;
	final int THREE_D_STATE = 26;
	final int ROTATE_STATE = 27;
	final int FLIP_STATE = 28;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int FACEBOOK_INTENT = 32665;
	final int UPLOAD_FB = 33;
	final int SHARE_FB = 32;
	final int CROP_INTENT = 6543;
	/*CONSTANT STATES END*/
	Bitmap editBitmap;
	ProgressDialog dialog;
	/**
	 * A new instance is made for each UpdateImage run and for each painting; the painter thread
	 * keeps using the one createDialog made.
	 */
	NativeLib nativeLib;
	/**
	 * Upload parameters kept while the Facebook login activity runs; onActivityResult posts them
	 * once a session is valid.
	 */
	Bundle save;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	URL inputURL;
	
	/**
	 * File URI of the committed picture, which is the input to the crop app.
	 */
	Uri mImageCaptureUri;
	static boolean isLocalflag = false;
	/**
	 * The order of calls matters: views and bars must be found before handleInitialization calls
	 * ChangeLayout and CheckButtons, and the menus must exist before DeclareOnClickListeners
	 * attaches listeners to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fullscreen);
		ImageViewFull = (ImageViewTouch) findViewById(R.id.imageViewfull);
		progressBarDownload = (ProgressCircle) findViewById(R.id.progressBarDownload);
		progressBarDownload.setVisibility(View.INVISIBLE);
		ChannelValue = (TextView) findViewById(R.id.ChannelValue);
		FunctionTitle = (TextView) findViewById(R.id.FunctionTitle);
		GestureView= (ImageView) findViewById(R.id.GestureView);
		ParameterName = (TextView) findViewById(R.id.ParameterName);
		ParameterValue = (TextView) findViewById(R.id.ParameterValue);
		ParameterSeekBar = (SeekBar) findViewById(R.id.ParameterSeekBar);
		Choice1Name = (TextView) findViewById(R.id.Choice1Name);
		Choice2Name = (TextView) findViewById(R.id.Choice2Name);
		Choice3Name = (TextView) findViewById(R.id.Choice3Name);
		Choice4Name = (TextView) findViewById(R.id.Choice4Name);
		Choice4Frame = (FrameLayout) findViewById(R.id.choice4frame);
		PaintingProgressBar = (ProgressBar) findViewById(R.id.PaintingProgressBar);
		
		
		PaintingProgressLayout = (LinearLayout) findViewById(R.id.ProgressLayout);
		
		setupActionItem();
		DeclareButtons();
		DeclareBars();
		// Loads the starting picture from the intent and resets the undo history to that one
		// entry.
		handleInitialization();
		//Check the number of pictures that user has returned to
		
		CheckButtons();
		// Listeners are attached last, so the slider resets made by the first ChangeLayout do not
		// reach the seek bar listener.
		DeclareOnClickListeners();
		
	}
	/**
	 * Builds the five pop-up menus. Item ids start at 1 in each menu and are matched in the
	 * listeners set up in DeclareOnClickListeners.
	 */
	private void setupActionItem(){
		ActionItem CroppingItem = new ActionItem(1, getString(R.string._crop));
		ActionItem RotateItem = new ActionItem(2, getString(R.string._rotate));
		ActionItem FlipItem = new ActionItem(3, getString(R.string._flip));
		CropQuickAction = new QuickAction(this, 1);
		CropQuickAction.addActionItem(CroppingItem);
		CropQuickAction.addActionItem(RotateItem);
		CropQuickAction.addActionItem(FlipItem);
		
		ActionItem RGBItem = new ActionItem(1, getString(R.string._red) + "/" + getString(R.string._green) + "/" +
	    		getString(R.string._blue));
		ActionItem HSItem = new ActionItem(2, getString(R.string._hue) + "/" +
	    		getString(R.string._saturation));
		ActionItem BCItem = new ActionItem(3, getString(R.string._brightness) + "/" +
	    		getString(R.string._contrast));
		ActionItem ThresholdItem = new ActionItem(4, getString(R.string._black) + "/" + getString(R.string._white));
		//set up mixer quick action
		MixerQuickAction = new QuickAction(this, 1);
		MixerQuickAction.addActionItem(RGBItem);
		MixerQuickAction.addActionItem(HSItem);
		MixerQuickAction.addActionItem(BCItem);
		MixerQuickAction.addActionItem(ThresholdItem);
		
				
		ActionItem HDRItem = new ActionItem(1, getString(R.string._hdr));
		ActionItem BlurItem = new ActionItem(2, getString(R.string._blurring));
		ActionItem NoiseItem = new ActionItem(3, getString(R.string._adding_texture));
		ActionItem SharpenItem = new ActionItem(4, getString(R.string._sharpening));
		EnhancementQuickAction = new QuickAction(this, 1);
		EnhancementQuickAction.addActionItem(HDRItem);
		EnhancementQuickAction.addActionItem(BlurItem);
		EnhancementQuickAction.addActionItem(NoiseItem);
		EnhancementQuickAction.addActionItem(SharpenItem);
				
		ActionItem EmbossItem = new ActionItem(1, getString(R.string._embossing));
		ActionItem SketchItem = new ActionItem(2, getString(R.string._sketching));
		ActionItem LomographyItem = new ActionItem(3, getString(R.string._lomography));
		ActionItem PainterItem = new ActionItem(4, getString(R.string._artistic_effect));
		ActionItem OneViewtoTwoViewitem = new ActionItem(5, getString(R.string._3d_effect));
		EffectQuickAction = new QuickAction(this, 1);
		EffectQuickAction.addActionItem(EmbossItem);
		EffectQuickAction.addActionItem(SketchItem);
		EffectQuickAction.addActionItem(LomographyItem);
		EffectQuickAction.addActionItem(PainterItem);
		EffectQuickAction.addActionItem(OneViewtoTwoViewitem);
		
		ActionItem SaveItem = new ActionItem(1, getString(R.string._save_photo));
		ActionItem ShareItem = new ActionItem(2, getString(R.string._share_photo));
		ActionItem RateItem = new ActionItem(3, getString(R.string._rate_this_app));
		// The Facebook items and the print item carry an icon as well as a label.
		ActionItem UploadFBItem = new ActionItem(4, getString(R.string._upload), getResources().getDrawable(R.drawable.facebook));
		ActionItem LikeFBItem = new ActionItem(5, getString(R.string._be_our_fans), getResources().getDrawable(R.drawable.facebook));
		ActionItem PrintItem = new ActionItem(6, getString(R.string._print_and_paint), getResources().getDrawable(R.drawable.websiteicon));
				
		ShareAction = new QuickAction(this, 1);
		ShareAction.addActionItem(SaveItem);
		ShareAction.addActionItem(ShareItem);
		ShareAction.addActionItem(RateItem);
		ShareAction.addActionItem(UploadFBItem);
		ShareAction.addActionItem(LikeFBItem);
		ShareAction.addActionItem(PrintItem);
	}
	/**
	 * Only asks for a collection. The history files and the static filepaths entries are not
	 * touched here.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}
	/**
	 * Depth-first: children are deleted before their directory, because File.delete removes a
	 * directory only once it is empty.
	 */
	void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
	/**
	 * Slider for tools with a single parameter. Its listener copies the progress into Value1 and
	 * the percent label.
	 */
	SeekBar ParameterSeekBar;
	//find top and bottom bars
	private void DeclareBars(){
		Main_TopBar = (TableRow) findViewById(R.id.Main_TopBar);
		Function_TopBar = (RelativeLayout) findViewById(R.id.Function_TopBar);
		Main_BottomBar = (TableRow) findViewById(R.id.Main_BottomBar);
		TwoButton_BottomBar = (TableRow) findViewById(R.id.TwoButton_BottomBar);
		Slide_BottomBar = (RelativeLayout) findViewById(R.id.Slide_BottomBar);
		Choice_BottomBar = (HorizontalScrollView) findViewById(R.id.Choice_BottomBar);
		SingleSlide_BottomBar = (RelativeLayout) findViewById(R.id.SingleSlide_BottomBar);
	}
	//find buttons
	private void DeclareButtons(){
		UndoButton = (ImageButton) findViewById(R.id.UndoButton);
		RedoButton = (ImageButton) findViewById(R.id.RedoButton);
		CropButton = (ImageButton) findViewById(R.id.CropButton);
		ShareButton = (ImageButton) findViewById(R.id.ShareButton);
		BackButton = (ImageButton) findViewById(R.id.BackButton);
		EnhancementButton = (ImageButton) findViewById(R.id.EnhancementButton);
		MixerButton = (ImageButton) findViewById(R.id.MixerButton);
		FilterButton = (ImageButton) findViewById(R.id.FilterButton);
		LeftButton = (ImageButton) findViewById(R.id.LeftButton);
		RightButton = (ImageButton) findViewById(R.id.RightButton);
		CancelButton = (Button) findViewById(R.id.CancelButton);
		DoneButton = (Button) findViewById(R.id.DoneButton);
		ChannelButton = (Button) findViewById(R.id.channelButton);
		Choice1Image = (ImageView) findViewById(R.id.Choice1Image);
		Choice2Image = (ImageView) findViewById(R.id.Choice2Image);
		Choice3Image = (ImageView) findViewById(R.id.Choice3Image);
		Choice4Image = (ImageView) findViewById(R.id.Choice4Image);
	}
	/**
	 * Code 0 shows the main top bar and 1 shows the tool bar; any other code leaves both as they
	 * are.
	 */
	private void ChangeTopBar(int code){
		switch(code){
			case 0:
				Main_TopBar.setVisibility(View.VISIBLE);
				Function_TopBar.setVisibility(View.GONE);
				break;
			case 1:
				Main_TopBar.setVisibility(View.GONE);
				Function_TopBar.setVisibility(View.VISIBLE);
				break;
		}
	}
	/**
	 * Codes: 0 main bar, 1 two buttons (rotate/flip), 2 channel slider bar with gesture strip, 3
	 * choice row, 4 no bottom bar (sharpen), 5 single slider with gesture strip. The reset to 50%
	 * happens for every code and may fire the seek bar listener, which then sets Value1 to 50.
	 */
	private void ChangeBottomBar(int code){
		ParameterSeekBar.setProgress(50);
		ParameterValue.setText("50%");
		switch(code){
			case 0:
				Main_BottomBar.setVisibility(View.VISIBLE);
				TwoButton_BottomBar.setVisibility(View.GONE);
				Slide_BottomBar.setVisibility(View.GONE);
				Choice_BottomBar.setVisibility(View.GONE);
				SingleSlide_BottomBar.setVisibility(View.GONE);
				GestureView.setVisibility(View.GONE);
				break;
			case 1:
				Main_BottomBar.setVisibility(View.GONE);
				TwoButton_BottomBar.setVisibility(View.VISIBLE);
				Slide_BottomBar.setVisibility(View.GONE);
				Choice_BottomBar.setVisibility(View.GONE);
				SingleSlide_BottomBar.setVisibility(View.GONE);
				GestureView.setVisibility(View.GONE);
				break;
			case 2:
				Main_BottomBar.setVisibility(View.GONE);
				TwoButton_BottomBar.setVisibility(View.GONE);
				Slide_BottomBar.setVisibility(View.VISIBLE);
				Choice_BottomBar.setVisibility(View.GONE);
				SingleSlide_BottomBar.setVisibility(View.GONE);
				GestureView.setVisibility(View.VISIBLE);
				break;
			case 3:
				Main_BottomBar.setVisibility(View.GONE);
				TwoButton_BottomBar.setVisibility(View.GONE);
				Slide_BottomBar.setVisibility(View.GONE);
				Choice_BottomBar.setVisibility(View.VISIBLE);
				SingleSlide_BottomBar.setVisibility(View.GONE);
				GestureView.setVisibility(View.GONE);
				break;
			case 4:
				Main_BottomBar.setVisibility(View.GONE);
				TwoButton_BottomBar.setVisibility(View.GONE);
				Slide_BottomBar.setVisibility(View.GONE);
				Choice_BottomBar.setVisibility(View.GONE);
				SingleSlide_BottomBar.setVisibility(View.GONE);
				GestureView.setVisibility(View.GONE);
				break;
			case 5:
				Main_BottomBar.setVisibility(View.GONE);
				TwoButton_BottomBar.setVisibility(View.GONE);
				Slide_BottomBar.setVisibility(View.GONE);
				Choice_BottomBar.setVisibility(View.GONE);
				SingleSlide_BottomBar.setVisibility(View.VISIBLE);
				GestureView.setVisibility(View.VISIBLE);
				break;
		}
	}
	private void DeclareOnClickListeners(){
		// Leaves the editor straight away; the history stays in the static fields.
		BackButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				System.gc();
				finish();
			}
		});
		// Rotate and flip transform editBitmap itself rather than the committed file, so presses
		// add up: two presses of 90 degrees give 180. Nothing is committed until Done.
		LeftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (CURRENT_STATE == ROTATE_STATE){
					Matrix matrix = new Matrix();
			        matrix.postRotate(90);//rotate for 90
					// Builds a new bitmap through the matrix with filtering, so width and height
					// swap after a quarter turn.
					editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, 
							editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
					ImageViewFull.setImageBitmapReset(editBitmap, true);
					System.gc();
				}
				else if (CURRENT_STATE == FLIP_STATE){
					Matrix matrix = new Matrix();
					// A y scale of -1 mirrors the picture top to bottom.
					matrix.preScale(1.0f, -1.0f);
					editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, 
							editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
					ImageViewFull.setImageBitmapReset(editBitmap, true);
					System.gc();
				}
			}
		});
		RightButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (CURRENT_STATE == ROTATE_STATE){
					Matrix matrix = new Matrix();
			        // A 270-degree turn is a quarter turn the other way from LeftButton.
			        matrix.postRotate(270);//rotate for 270
					editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, 
							editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
					ImageViewFull.setImageBitmapReset(editBitmap, true);
					System.gc();
				}
				else if (CURRENT_STATE == FLIP_STATE){
					Matrix matrix = new Matrix();
					// An x scale of -1 mirrors the picture left to right.
					matrix.preScale(-1.0f, 1.0f);
					editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, 
							editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
					ImageViewFull.setImageBitmapReset(editBitmap, true);
					System.gc();
				}
			}
		});
		
		ParameterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Value1 = ParameterSeekBar.getProgress();
				// Writes back the same value, so the slider, Value1 and the label always agree,
				// including when gestures move the slider.
				ParameterSeekBar.setProgress(Value1);
				ParameterValue.setText(Integer.toString(Value1) + "%");
			}

			public void onStartTrackingTouch(SeekBar arg0) {}
			// The preview runs only when the finger lifts, so a drag starts one task instead of
			// one per tick.
			public void onStopTrackingTouch(SeekBar arg0) {
				if (!Busy){
					new ProcessTask().execute();
				}
			}
		});
		gestureDetector = new GestureDetector(new MyGestureDetector());
		// Touches on the gesture strip go to MyGestureDetector, which turns their x position into
		// the active parameter.
		gestureListener = new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// A tap returns false here, so the view still handles the touch itself and fires
				// the click listener below.
				return gestureDetector.onTouchEvent(event);
			}
		};
		GestureView.setOnTouchListener(gestureListener);
		// The click runs the preview with the value the tap just set.
		GestureView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (!Busy){
					new ProcessTask().execute();
				}
			}
		});
		UndoButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				// The first entry has nothing before it; UndoImage checks this again before it
				// moves.
				if (currentpath > 0) {
					try
					{
						new UndoImage().execute();
						System.gc();				
					} 
					catch (OutOfMemoryError e) {}
					catch (Exception e) {}
				}
			}
		});
		RedoButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				// Only when a redo entry exists after the current one; for example currentpath 1
				// with filepathSize 3 can go forward to 2.
				if (currentpath + 1 < filepathSize)
				{
					new RedoImage().execute();
					System.gc();
				}
			}
		});
		MixerButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				MixerQuickAction.show(view);
			}
		});
		EnhancementButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				EnhancementQuickAction.show(view);
			}
		});
		FilterButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				EffectQuickAction.show(view);
			}
		});
		ShareButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				ShareAction.show2(v); 
				ShareAction.dismiss();
				ShareAction.show2(v);
			}
		});
		CropButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				CropQuickAction.show2(view);
				CropQuickAction.dismiss();
				CropQuickAction.show2(view);
			}
		});
		// Discards the preview by reloading the committed file, since the preview exists only in
		// editBitmap.
		CancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				CURRENT_STATE = MAIN_STATE;
				ChangeLayout();
				try {
					ResetImage();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		DoneButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
						// Commits editBitmap as a new history entry and returns to the main
						// layout.
						new DoneTask().execute();
			}
		});
		//set up listener
		MixerQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			// Items 1 to 3 reset all three channels to 50 so the tool opens neutral. Item 4 relies
			// on the slider reset in ChangeLayout for Value1.
			public void onItemClick(QuickAction source, int pos, int actionId) {		
				switch (actionId){
					case 1:
						CURRENT_STATE = RGB_STATE;
						Value1 = 50;
						Value2 = 50;
						Value3 = 50;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						ChangeLayout();
						break;
					case 2:
						CURRENT_STATE = HS_STATE;
						Value1 = 50;
						Value2 = 50;
						Value3 = 50;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						ChangeLayout();
						break;
					case 3:
						CURRENT_STATE = BC_STATE;
						Value1 = 50;
						Value2 = 50;
						Value3 = 50;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						ChangeLayout();
						break;
					case 4:
						CURRENT_STATE = BW_STATE;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						ChangeLayout();
						break;
				}
			}
		});
		// Items 1 to 4 preview at once with the default strength; Value1 is set after ChangeLayout
		// so it matches the 50% slider that ChangeLayout just reset. Sharpen takes no parameter.
		EnhancementQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			public void onItemClick(QuickAction source, int pos, int actionId) {			
				switch (actionId){
					case 1:
						CURRENT_STATE = HDR_STATE;
						ChangeLayout();
						Value1 = 50;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						new ProcessTask().execute();
						break;
					case 2:
						CURRENT_STATE = BLUR_STATE;
						ChangeLayout();
						Value1 = 50;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						new ProcessTask().execute();
						break;
					case 3:
						CURRENT_STATE = ADD_TEXTURE_STATE;
						ChangeLayout();
						Value1 = 50;
						ChannelValue.setText(Integer.toString(Value1) + "%");
						new ProcessTask().execute();
						break;
					case 4:
						CURRENT_STATE = SHARPEN_STATE;
						ChangeLayout();
						new ProcessTask().execute();
						break;
					case 5:
						CURRENT_STATE = GREETING_STATE;
						ChangeLayout();
						break;
				}
			}
		});
		
		// Only sketching previews at once. Embossing, lomography, artistic and 3D wait until a
		// choice image is tapped.
		EffectQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId){
					case 1:
						CURRENT_STATE = EMBOSSING_STATE;
						ChangeLayout();
						break;
					case 2:
						CURRENT_STATE = SKETCHING_STATE;
						ChangeLayout();
						Value1 = 50;
						new ProcessTask().execute();
						break;
					case 3:
						CURRENT_STATE = LOMOGRAPHY_STATE;
						ChangeLayout();
						break;
					case 4:
						CURRENT_STATE = ARTISTIC_STATE;
						ChangeLayout();
						break;
					case 5:
						CURRENT_STATE = THREE_D_STATE;
						ChangeLayout();
						break;
				}
			}
		});
		
		// Cycles the channel that gestures edit: red, green, blue, then red again in the mixer;
		// the two-channel tools toggle between 1 and 2. The label shows the stored value of the
		// newly chosen channel.
		ChannelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				switch (CURRENT_STATE){
					case RGB_STATE:
						if (ColorMode == 1){
							ChannelButton.setText(getString(R.string._green));
							ColorMode = 2;
							ChannelValue.setText(Integer.toString(Value2) + "%");
						}
						else if (ColorMode == 2){
							ChannelButton.setText(getString(R.string._blue));
							ColorMode = 3;	
							ChannelValue.setText(Integer.toString(Value3) + "%");
						}
						else if (ColorMode == 3){
							ChannelButton.setText(getString(R.string._red));
							ColorMode = 1;
							ChannelValue.setText(Integer.toString(Value1) + "%");
						}
						break;
					case HS_STATE:
						if (ColorMode == 1){
							ChannelButton.setText(getString(R.string._saturation));
							ColorMode = 2;
							ChannelValue.setText(Integer.toString(Value2) + "%");
						}	
						else if (ColorMode == 2){
							ChannelButton.setText(getString(R.string._hue));
							ColorMode = 1;
							ChannelValue.setText(Integer.toString(Value1) + "%");
						}
						break;
					case BC_STATE:
						if (ColorMode == 1){
							ChannelButton.setText(getString(R.string._contrast));
							ColorMode = 2;
							ChannelValue.setText(Integer.toString(Value2) + "%");
						}	
						else if (ColorMode == 2){
							ChannelButton.setText(getString(R.string._brightness));
							ColorMode = 1;
							ChannelValue.setText(Integer.toString(Value1) + "%");
						}
						break;
				}
				
			}
		});
		// Crop goes to an external app; rotate and flip open the two-button layout.
		CropQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId){
					case 1:
						doCrop();
						break;
					case 2:
						CURRENT_STATE = ROTATE_STATE;
						ChangeLayout();
						break;
					case 3:
						CURRENT_STATE = FLIP_STATE;
						ChangeLayout();
						break;
				} 
			}
		});
		ShareAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				// Every action works on the committed file, not on an uncommitted preview.
				String path = filepaths[currentpath];
				switch (actionId){
					case 1:
						try{
							// No picture yet, as while a download runs, fails as a missing file does.
							if (path == null)
								throw new FileNotFoundException();
							// Reloads editBitmap from the committed file before saving a gallery
							// copy of it.
							editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(path))));
							SubmissionStorage.saveImageToGallery("PicArts0000", editBitmap);
							Toast.makeText(FullScreen.this, getString(R.string._image_saved), Toast.LENGTH_SHORT).show();
							
							//To show the new added photo right away
							FullScreen.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
							FullScreen.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/PicArts"))));

						}catch (FileNotFoundException e) {
							Toast.makeText(FullScreen.this, getString(R.string._fail_to_save), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
					case 2:
						// Shares the committed file as a JPEG stream through the system chooser.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("image/jpeg");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string._extra_subject));
						sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string._extra_title));
						sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string._extra_text));
						if (path != null) {
							Uri uri = Uri.fromFile(new File(path));
							sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					    	startActivity(Intent.createChooser(sendIntent, getString(R.string._share_with)));
						} else {
					    // nothing to share
					    	Toast.makeText(FullScreen.this, getString(R.string._fail_to_load), Toast.LENGTH_SHORT).show();
						}
						System.gc();
						break;
					case 3:
						// The target comes from a string resource; if no app can open it, the
						// exception is ignored and nothing happens.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getString(R.string._fbapp_link)));
						try 
						{
							startActivity(intent);
						} catch (ActivityNotFoundException anfe) {}
						break;
					case 4://Upload
						// Asks for a caption, which becomes the message of the Facebook photo
						// post.
						AlertDialog.Builder editDialog = new AlertDialog.Builder(FullScreen.this);
				        editDialog.setTitle(getString(R.string._caption));
				        final EditText editText = new EditText(FullScreen.this);
				        editDialog.setView(editText);
				        editDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface arg0, int arg1) {
				            	uploadthisPhoto(editText.getText().toString());
				            	
				            }
				        });
				        editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface arg0, int arg1) {
				            	
				            }
				        });
				        editDialog.show();
						break;
					case 5://Like Our Fb Page
						// Opens the app's Facebook page in a browser.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExamplePage"));
						startActivity(browserIntent);
						break;
					case 6://Print & Paint

						// On OK, saves the committed picture to the gallery and then opens an
						// order page in the browser; the browser opens whether or not the save
						// worked.
						AlertDialog alertDialog = new AlertDialog.Builder(FullScreen.this).create();
						alertDialog.setTitle(getString(R.string._attention));
						alertDialog.setMessage(getString(R.string._printout));
						alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
						    	 try
								{
									if (filepaths[currentpath] == null)
										throw new FileNotFoundException();
									editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(filepaths[currentpath]))));
									SubmissionStorage.saveImageToGallery("PicArts0000", editBitmap);
									Toast.makeText(FullScreen.this, getString(R.string._image_saved), Toast.LENGTH_SHORT).show();
									
									
									//To show the new added photo right away
									FullScreen.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
									FullScreen.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/PicArts"))));
								
								}catch (FileNotFoundException e) {
									Toast.makeText(FullScreen.this, getString(R.string._fail_to_save), Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/index.php/Order/create"));
								startActivity(browserIntent);
						    } }); 
						alertDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
						    	 
						    	} }); 
						alertDialog.show();
						
						break;
				}
			}
		});
		// The four choice images set ColorMode to their position, 0 to 3, and run the active
		// choice tool; in the artistic tool they open the painter dialog instead.
		Choice1Image.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ColorMode = 0;
				switch (CURRENT_STATE){
				case EMBOSSING_STATE:
					new ProcessTask().execute();
					break;
				case LOMOGRAPHY_STATE:
					new ProcessTask().execute();
					break;
				case ARTISTIC_STATE:
					// The five 50s are the painter's default reality, speed, transparency,
					// curvature and length.
					createDialog(getString(R.string._impressionist), 50, 50, 50, 50, 50);
					break;
				case THREE_D_STATE:
					new ProcessTask().execute();
					break;
				}
			}
		});
		Choice2Image.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ColorMode = 1;
				switch (CURRENT_STATE){
					case EMBOSSING_STATE:
						new ProcessTask().execute();
						break;
					case LOMOGRAPHY_STATE:
						new ProcessTask().execute();
						break;
					case ARTISTIC_STATE:
						createDialog(getString(R.string._oil_paint), 50, 50, 50, 50, 50);
						break;
					case THREE_D_STATE:
						new ProcessTask().execute();
						break;
				}
			}
		});
		Choice3Image.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					ColorMode = 2;
					switch (CURRENT_STATE){
					case EMBOSSING_STATE:
						new ProcessTask().execute();
						break;
					case LOMOGRAPHY_STATE:
						new ProcessTask().execute();
						break;
					case ARTISTIC_STATE:
						createDialog(getString(R.string._pointillist), 50, 50, 50, 50, 50);
						break;
					case THREE_D_STATE:
						new ProcessTask().execute();
						break;
				}
			}
		});
		Choice4Image.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					ColorMode = 3;
					switch (CURRENT_STATE){
					case EMBOSSING_STATE:
						new ProcessTask().execute();
						break;
					case LOMOGRAPHY_STATE:
						new ProcessTask().execute();
						break;
					case ARTISTIC_STATE:
						createDialog(getString(R.string._water_color), 50, 50, 50, 50, 50);
						break;
					case THREE_D_STATE:
						new ProcessTask().execute();
						break;
				}
			}
		});

	}
	/**
	 * Asks the user to confirm a painting style, then runs the native painter. The five ints are
	 * passed unchanged to PainterPreProcessing.
	 */
	void createDialog(String title, final int defaultReality, final int defaultSpeed, final int defaultTransparency, final int defaultsCurvature, final int defaultsLength){
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setIcon(0);
		alertDialog.setMessage(getString(R.string._proceed) + " " + title + " " +
				getString(R.string._effect) + "?");
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string._ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				// Controls go off before painting starts and come back only through
				// Painting_Clickable when the painter thread finishes or runs out of memory.
				Painting_Nothing_Clickable();
			
				try {
					// Painting always starts from the committed file, not from a previous preview.
					editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(filepaths[currentpath]))));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				int[] pixels;
				int rowSize, colSize;
				nativeLib = new NativeLib();
				rowSize = editBitmap.getHeight();
				colSize = editBitmap.getWidth();
				pixels = new int[rowSize * colSize];
				// Pixels are copied row by row with a stride equal to the width, so pixel (x, y)
				// is at index y*colSize + x.
				editBitmap.getPixels(pixels, 0, colSize, 0, 0, colSize, rowSize);
				// ColorMode + 1 turns the choices 0..3 into the styles 1..4 the painter receives;
				// for example, oil paint is choice 1 and passes 2.
				nativeLib.PainterPreProcessing(pixels, rowSize, colSize, ColorMode + 1,defaultReality,defaultSpeed,defaultTransparency,defaultsCurvature,defaultsLength);
				PaintingProgressLayout.setVisibility(View.VISIBLE);
				Toast.makeText(FullScreen.this, getString(R.string._patient), Toast.LENGTH_LONG).show();
				// Reset so the loop in paintRunnable runs; a 2 left over from an earlier painting
				// would end it before the first step.
				current_state = 0;
				pixels = null;
				System.gc();
				PaintingProgressBar.setProgress(0);
				// The painter loop runs on a plain thread and sends every frame to the view
				// through post.
				new Thread(paintRunnable).start();
			} });
		
		
			
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string._cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			} });
		
		alertDialog.show();
	
	}
	// Runs the native painter step by step until it reports state 2 (finished)
	Runnable paintRunnable = new Runnable(){
		public void run() {
			try
			{
				while(current_state != 2)
				{
					// Each call advances the painting one step; the whole partial result is then
					// read back as a new bitmap.
					nativeLib.PainterProcessing();
					int[] result = nativeLib.GetPaintArray();
					// The native column count is the width and the row count is the height.
					editBitmap = Bitmap.createBitmap(result, nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(), Bitmap.Config.ARGB_8888);
					System.gc();
					PaintingProgressBar.setProgress(nativeLib.GetProgress());
					// The state is read after the step, so the post made on the final step is the
					// one that sees 2.
					current_state = nativeLib.GetPaintState();
					Log.d("current state", Integer.toString(current_state));
					result = null;
					System.gc();
					// View updates must run on the UI thread, so the bitmap is posted. The
					// controls come back on the post that sees state 2.
					ImageViewFull.post(new Runnable(){
						public void run(){
							ImageViewFull.setImageBitmapReset(editBitmap, false);
							if(current_state == 2){
								PaintingProgressLayout.setVisibility(View.GONE);
								Painting_Clickable();
							}
						}
					});
			}
			}catch (OutOfMemoryError e)
			{
				// The painting stops where it is: the controls come back and the user is told.
				ImageViewFull.post(new Runnable(){
					public void run(){
						PaintingProgressLayout.setVisibility(View.GONE);
						Painting_Clickable();
						Toast.makeText(FullScreen.this, "Your device is out of memory", Toast.LENGTH_SHORT).show();
					}
				});
			}
			// This runs after the loop, also when an OutOfMemoryError ended it early.
			nativeLib.PainterPostProcessing();
			System.gc();
		}
	};
	/**
	 * Makes the tool controls unclickable, dims the choice images to half alpha and blocks the
	 * back key for the length of the painting.
	 */
	public void Painting_Nothing_Clickable(){
		CancelButton.setClickable(false);
		DoneButton.setClickable(false);
		Choice1Image.setClickable(false);
		Choice2Image.setClickable(false);
		Choice3Image.setClickable(false);
		Choice4Image.setClickable(false);
		Choice1Image.setAlpha(128);
		Choice2Image.setAlpha(128);
		Choice3Image.setAlpha(128);
		Choice4Image.setAlpha(128);
		BackPress_Enable = false;
	}
	/**
	 * This undoes Painting_Nothing_Clickable. It is called from the UI thread once painting
	 * reaches state 2, or stops because memory ran out.
	 */
	public void Painting_Clickable(){
		CancelButton.setClickable(true);
		DoneButton.setClickable(true);
		Choice1Image.setClickable(true);
		Choice2Image.setClickable(true);
		Choice3Image.setClickable(true);
		Choice4Image.setClickable(true);
		Choice1Image.setAlpha(255);
		Choice2Image.setAlpha(255);
		Choice3Image.setAlpha(255);
		Choice4Image.setAlpha(255);
		BackPress_Enable = true;
	}
	/**
	 * Applies the bars, title, progress message and starting channel for CURRENT_STATE. A state
	 * with no case here changes nothing on screen.
	 */
	private void ChangeLayout(){	
		switch (CURRENT_STATE){
			case MAIN_STATE:
			{	
				ChangeTopBar(0);
				ChangeBottomBar(0);
				break;
			}
			case RGB_STATE:
			{	
				ChangeTopBar(1);
				ChangeBottomBar(2);
				FunctionTitle.setText(getString(R.string._mixer));
				ChannelButton.setText(getString(R.string._red));
				process = getString(R.string._mixing) + "...";
				// Starting on channel 1 makes gestures edit Value1 first, which matches the Red
				// label set on the channel button.
				ColorMode = 1;
				break;
			}	
			case HS_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(2);
				FunctionTitle.setText(getString(R.string._hue) + " / " + getString(R.string._saturation));
				ChannelButton.setText(getString(R.string._hue));
				process = getString(R.string._tuning) + "...";
				ColorMode = 1;
				break;
			}
			case BC_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(2);
				FunctionTitle.setText(getString(R.string._brightness) + " / " + getString(R.string._contrast));
				ChannelButton.setText(getString(R.string._brightness));
				process = getString(R.string._tuning) + "...";
				ColorMode = 1;
				break;
			}
			case BW_STATE:
			{
				ChangeTopBar(1);
				// Code 5 shows the single slider and the gesture strip, the two inputs that set
				// Value1.
				ChangeBottomBar(5);
				FunctionTitle.setText(getString(R.string._black) + " / " + getString(R.string._white));
				process = getString(R.string._tuning) + "...";
				ParameterName.setText(getString(R.string._black));
				break;
			}
			case HDR_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(5);
				FunctionTitle.setText(getString(R.string._hdr));
				process = getString(R.string._tuning) + "...";
				ParameterName.setText(getString(R.string._strength));
				break;
			}
			case BLUR_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(5);
				FunctionTitle.setText(getString(R.string._blurring));
				process = getString(R.string._blurring) + "...";
				ParameterName.setText(getString(R.string._strength));
				break;
			}
			case ADD_TEXTURE_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(5);
				FunctionTitle.setText(getString(R.string._adding_texture));
				process = getString(R.string._adding_texture) + "...";
				ParameterName.setText(getString(R.string._strength));
				break;
			}
			case SHARPEN_STATE:
			{
				ChangeTopBar(1);
				// Code 4 hides every bottom bar because sharpening has no parameter; only Cancel
				// and Done remain.
				ChangeBottomBar(4);
				FunctionTitle.setText(getString(R.string._sharpening));
				process = getString(R.string._sharpening) + "...";
				break;
			}
			case SKETCHING_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(5);
				FunctionTitle.setText(getString(R.string._sketching));
				process = getString(R.string._sketching) + "...";
				break;
			}
			case EMBOSSING_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(3);
				FunctionTitle.setText(getString(R.string._embossing));
				process = getString(R.string._embossing) + "....";
				ParameterName.setText(getString(R.string._strength));
				// Four-choice tools show the fourth frame; the 3D tool hides it because it offers
				// three anaglyph pairs.
				Choice4Frame.setVisibility(View.VISIBLE);
				Choice1Name.setText(getString(R.string._top_left));
				Choice2Name.setText(getString(R.string._top));
				Choice3Name.setText(getString(R.string._top_right));
				Choice4Name.setText(getString(R.string._bottom));
				Choice1Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.topleft));
				Choice2Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.top));
				Choice3Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.topright));
				Choice4Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.bottom));
				break;
			}
			case LOMOGRAPHY_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(3);
				FunctionTitle.setText(getString(R.string._lomography));
				process = getString(R.string._applying_lomo_effect) + "...";
				Choice4Frame.setVisibility(View.VISIBLE);
				Choice1Name.setText(getString(R.string._negative));
				Choice2Name.setText(getString(R.string._warm_glow));
				Choice3Name.setText(getString(R.string._sunset));
				Choice4Name.setText(getString(R.string._dark_pink));
				Choice1Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.negative));
				Choice2Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.warmglow));
				Choice3Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.sunset));
				Choice4Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.darkpink));
				break;
			}
			case ARTISTIC_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(3);
				FunctionTitle.setText(getString(R.string._artistic));
				Choice4Frame.setVisibility(View.VISIBLE);
				Choice1Name.setText(getString(R.string._impressionist));
				Choice2Name.setText(getString(R.string._oil_paint));
				Choice3Name.setText(getString(R.string._pointillist));
				Choice4Name.setText(getString(R.string._water_color));
				Choice1Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.impressionist));
				Choice2Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.oilpaint));
				Choice3Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.pointillist));
				Choice4Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.watercolor));
				break;
			}
			case THREE_D_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(3);
				FunctionTitle.setText(getString(R.string._3d_mode));
				process = getString(R.string._processing) + "...";
				Choice4Frame.setVisibility(View.GONE);
				Choice1Name.setText(getString(R.string._red) + " " + getString(R.string._cyan));
				Choice2Name.setText(getString(R.string._green) + " " + getString(R.string._magenta));
				Choice3Name.setText(getString(R.string._blue) + " " + getString(R.string._yellow));
				Choice1Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.redcyan));
				Choice2Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.greenmagenta));
				Choice3Image.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.blueyellow));
				break;
			}
			case ROTATE_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(1);
				FunctionTitle.setText(getString(R.string._rotate));
				// The same two buttons serve rotate and flip, so their icons are swapped here to
				// match what the click handlers do in each state.
				LeftButton.setImageResource(R.drawable.rotateclockwisebutton);
				RightButton.setImageResource(R.drawable.rotateanticlockwisebutton);
				break;
			}
			case FLIP_STATE:
			{
				ChangeTopBar(1);
				ChangeBottomBar(1);
				FunctionTitle.setText(getString(R.string._flip));
				LeftButton.setImageResource(R.drawable.flipverticalbutton);
				RightButton.setImageResource(R.drawable.fliphorizontalbutton);
				break;
			}
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Crop results are handled and returned here. The Facebook request code breaks out to the
		// upload code below, and any other code is ignored.
		switch (requestCode){
			case CROP_INTENT:
			{
				// Any other result leaves the image unchanged and gives back the history slot that
				// doCrop took for the crop's output.
				if (resultCode == RESULT_OK) {
					try {
						ResetImage();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				else
					GiveBackCropSlot();
				CheckButtons();
				return;
			}
			case FACEBOOK_INTENT:
				break;
			default:
				return;
		}
		//Facebook
		if (PicArtsActivity.facebook.isSessionValid()) {
            // Lets the SDK finish its login with the result of the activity.
            PicArtsActivity.facebook.authorizeCallback(requestCode, resultCode, data);
        }
		
		Log.v("Tag", "The result is back!");
		if (PicArtsActivity.facebook.isSessionValid()){
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(PicArtsActivity.facebook);
			// Posts the caption and JPEG bytes that uploadthisPhoto kept in save; UploadListener
			// closes the dialog when done.
			mAsyncRunner.request("me/photos", save, "POST", new UploadListener(), null);
		}else {
			// dialog is the upload progress dialog opened in uploadthisPhoto.
			dialog.dismiss();
			Toast.makeText(FullScreen.this, getString(R.string._upload_failed), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Sends the committed picture to an external crop app, reserving the next history slot for the
	 * app's output before it starts.
	 */
	private void doCrop()
	{
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
		// The input URI is taken before the history moves, so it points at the picture being
		// cropped.
		mImageCaptureUri = Uri.fromFile(new File(filepaths[currentpath]));
		//call the standard crop action intent (the user device may not support it)
    	Intent intent = new Intent("com.android.camera.action.CROP");
    	intent.setType("image/*");
    	// The number of apps that answer the crop action decides between launching one directly,
    	// showing a chooser, or showing a toast.
    	List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0); 
        int size = list.size();
    	if(size != 0)
    	{

    		intent.setData(mImageCaptureUri);
            
            intent.putExtra("noFaceDetection", true);
            // The cropped image is asked for at the EXTRA_OUTPUT file set below, which is the path
            // placed into the history.
            intent.putExtra("return-data", false);
            
            String filename = "temp0000";
            File path = new File(Environment.getExternalStorageDirectory() + "/PicArts/temp");
            path.mkdirs();
            File file = new File(path, filename + ".jpg");
            File directory = new File(Environment.getExternalStorageDirectory() + "/PicArts/temp");
            int count = 0;
            // Finds the first free name. If temp0000.jpg and temp0001.jpg exist, the loop tries
            // count 0 and 1 and stops at temp0002.jpg.
            if(file.exists())
                    do
                    {
                    	String extra = "";
                    	// Pads the number to four digits: count 7 gives temp0007, count 42 gives
                    	// temp0042, and counts from 1000 on get no padding.
                    	if(count < 10)
                    		extra = "000";
                    	else if(count >= 10 && count < 100)
                    		extra = "00";
                    	else if(count >= 100 && count < 1000)
                    		extra = "0";	
                        filename = "temp" + extra + Integer.toString(count);
                        file = new File(directory, filename + ".jpg");
                        count++;
                    } while(file.exists());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            
            // Same slot rule as DoneTask, but storing a path instead of saving a file. With the
            // history full (currentpath 4) the oldest file is deleted, entries shift down and the
            // new path takes slot 4. With redo entries, they are deleted and the history is cut
            // after the new slot. Otherwise the path is appended.
            if(currentpath >= 4)
    		{
    			new File(filepaths[0]).delete();
    			System.gc();
    			for(int i = 0; i < filepathSize - 1; i++)
    			{
    				filepaths[i] = filepaths[i + 1];
    			}
    			filepaths[currentpath] = file.getAbsolutePath();
    		}
    		else if(currentpath + 1 != filepathSize)
    		{
    			currentpath++;
    			for(int i = currentpath; i <= filepathSize - 1; i++)
    			{
    				new File(filepaths[i]).delete();
    				filepaths[i] = null;
    				System.gc();
    			}
    			filepaths[currentpath] = file.getAbsolutePath();
    			filepathSize = currentpath + 1;
    		}
    		else
    		{
    			currentpath++;
    			filepaths[currentpath] = file.getAbsolutePath();
    			filepathSize++;
    		}
             
            Intent i;
            // With one crop app there is nothing to choose, so it is launched directly.
            if (size == 1) {
                    i = new Intent(intent);
                    ResolveInfo res = list.get(0);

                    i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    startActivityForResult(i, CROP_INTENT);
            }else{
            	 // With several apps, each one gets a copy of the crop intent aimed at it, and the
            	 // chooser launches the one picked.
            	 for (ResolveInfo res : list) {
            		 final CropOption co = new CropOption();

            		 co.title 	= getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
            		 co.icon 	= getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
            		 co.appIntent= new Intent(intent);

            		 co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            		 cropOptions.add(co);
                 }
            	 CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
            	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose Crop App");
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item ) {
                        startActivityForResult( cropOptions.get(item).appIntent, CROP_INTENT);
                    }
            	 });
            	
            	// Cancelling the chooser gives back the history slot taken above. mImageCaptureUri is
            	// the current picture, so it stays.
            	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
                            GiveBackCropSlot();
                            CheckButtons();
                    }
                });
            	
            	AlertDialog alert = builder.create();
            	alert.show();
            }              
    	}
    	else
    	{
    		Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
    	}
	}
	/**
	 * A crop that is not done frees the newest history entry, which doCrop took for the crop's
	 * output, so the picture before the crop is the current entry again.
	 */
	private void GiveBackCropSlot()
	{
		filepaths[currentpath] = null;
		currentpath--;
		filepathSize--;
	}
	/**
	 * Picks the starting picture from the intent: a file path, optionally with EXIF rotation and
	 * resizing; or a plain file; or a URL that is downloaded. In each case the history is reset to
	 * that single picture.
	 */
	public void handleInitialization()
	{
		Intent intent = getIntent();
		CURRENT_STATE = MAIN_STATE;
		ChangeLayout();
		String picturePath = intent.getStringExtra("intent_data");
		// A local start without a path falls back to the path WelcomeActivity keeps.
		if (picturePath == null && intent.getBooleanExtra("isLocal", false))
			picturePath = WelcomeActivity.filepath;
		
		if (picturePath != null)
		{
			try {
				//Rotate the image properly
				ExifInterface exif = new ExifInterface(picturePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				float degree = 0;
				// Any other orientation, including the default, leaves the image unrotated.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
					degree = 180;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
					degree = 270;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
					degree = 90;
				}
				// Subsampled decode, so a large photo does not need full-size memory.
				editBitmap = decodeFile(new File(picturePath));
				
				// Scales the long side to 1024. A 1500x1000 decode gives 1024/1500 ≈ 0.68 and ends
				// at 1024x683; an 800-pixel side gives 1.28 and is enlarged.
				float scale = downsamplerate(editBitmap.getHeight(), editBitmap.getWidth());
				Matrix matrix2 = new Matrix();
				matrix2.setScale(scale, scale);
				editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), matrix2, true);
				System.gc();
				Matrix matrix = new Matrix();
				// Rotation happens after scaling, so it works on the smaller bitmap.
				matrix.postRotate(degree);
				editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(), editBitmap.getHeight(), matrix, true);
				System.gc();
				new File(Environment.getExternalStorageDirectory()+"/PicArts").mkdirs();
				// Clears every slot, then stores the starting picture as entry 0 with filepathSize
				// 1, so undo and redo both start disabled.
				for (int i = 0; i < 5; i++){
					filepaths[i] = null;
				}
				currentpath = 0;
				filepathSize = 1;
				filepaths[0] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				CURRENT_STATE = MAIN_STATE;
				ImageViewFull.setImageBitmapReset(editBitmap, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else 
		{
			// This path takes the file as it is, with no EXIF rotation or resizing.
			String data = intent.getStringExtra("data");
			if (data != null){
				Log.d("Data", data);
				try {
					editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(data))));
					for (int i = 0; i < 5; i++){
						filepaths[i] = null;
					}
					currentpath = 0;
					filepathSize = 1;
					filepaths[0] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
					CURRENT_STATE = MAIN_STATE;
					ImageViewFull.setImageBitmapReset(editBitmap, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				System.gc();
			}
			// Runs independently of the branch above; the download then replaces the picture and
			// the history once it finishes.
			String fb_data = intent.getStringExtra("fb_data");
			if(fb_data != null){
				try {
					inputURL = new URL(fb_data);
					new download().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Shows the committed picture again and drops any preview held in editBitmap.
	 */
	private void ResetImage() throws FileNotFoundException{
		editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(filepaths[currentpath]))));
		ImageViewFull.setImageBitmapReset(editBitmap, true);
	}
	/**
	 * Disabled buttons are dimmed to alpha 100 of 255 as well as made unclickable.
	 */
	private void CheckButtons()
	{
		if(currentpath == 0)
		{
			UndoButton.setClickable(false);
			UndoButton.setAlpha(100);
		}
		else
		{
			UndoButton.setClickable(true);
			UndoButton.setAlpha(255);
		}
		if((currentpath + 1) < filepathSize)
		{
			RedoButton.setClickable(true);
			RedoButton.setAlpha(255);
		}
		else
		{
			RedoButton.setClickable(false);
			RedoButton.setAlpha(100);
		}
	}
	/**
	 * Runs on the ProcessTask worker thread. Reads the committed file, passes its pixels to the
	 * native filter for CURRENT_STATE and leaves the preview in editBitmap. Since it always starts
	 * from the file, moving the slider again never stacks effects.
	 */
	private void UpdateImage(){
		// The old preview is dropped before decoding so both bitmaps are not held at once.
		editBitmap = null;
		System.gc();
		try {
			editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(filepaths[currentpath]))));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.gc();
		nativeLib = new NativeLib();
		System.gc();
		int Height, Width;
		int[] resultArray = null;
		int[] intArray = new int[editBitmap.getWidth() * editBitmap.getHeight()];
		if(editBitmap != null)
			editBitmap.getPixels(intArray, 0, editBitmap.getWidth(), 0, 0, editBitmap.getWidth(), editBitmap.getHeight());
		Height = editBitmap.getHeight();
		Width = editBitmap.getWidth();
		// The bitmap is released before the native call, so only the pixel arrays stay in memory
		// during filtering.
		editBitmap = null;
		System.gc();
		//Do image processing here
		if(intArray != null)
		{
			switch(CURRENT_STATE)
			{
			case RGB_STATE:
				// Maps each channel's 0..100 to -100..100; for example 75 gives 50 and the
				// starting 50 gives 0.
				resultArray = nativeLib.RGBMixer(intArray, Height, Width, Value1*2-100, Value2*2-100, Value3*2-100);
				break;
			case HS_STATE:
				// Only hue goes to native code; saturation is applied below in Java from Value2.
				resultArray = nativeLib.HueSaturation(intArray, Height, Width, Value1, 0);
				break;
			case BC_STATE:
				resultArray = nativeLib.BrightnessContrast(intArray, Height, Width, Value1*2-100, Value2*2-100);
				break;
			case BW_STATE:
				// Maps percent onto the 0..255 threshold with integer division: 50 gives 12750/100
				// = 127.
				resultArray = nativeLib.Threshold(intArray, Height, Width, Value1*255/100);
				break;
			case HDR_STATE:
				resultArray = nativeLib.HDR(intArray, Height, Width, Value1*2-100);
				break;
			case BLUR_STATE:
				resultArray = nativeLib.Blur(intArray, Height, Width, Value1*2-100);
				break;
			case ADD_TEXTURE_STATE:
				// Strength runs from 0 to 200; the starting 50 gives 100.
				resultArray = nativeLib.AddNoise(intArray, Height, Width, Value1*2);
				break;
			case SHARPEN_STATE:
				resultArray = nativeLib.Sharpen(intArray, Height, Width);
				break;
			case SKETCHING_STATE:
				// Half the percent, but never below 1: Value1 50 gives 25, and 0 or 1 gives 1.
				resultArray = nativeLib.Sketch(intArray, Height, Width, Math.max(1, Value1/2));
				break;
			case EMBOSSING_STATE:
				resultArray = nativeLib.Emboss(intArray, Height, Width, ColorMode);
				break;
			case LOMOGRAPHY_STATE:
				resultArray = nativeLib.Lomography(intArray, Height, Width, ColorMode);
				break;
			case THREE_D_STATE:
				// Strength is fixed at 50; ColorMode 0..2 selects red/cyan, green/magenta or
				// blue/yellow.
				resultArray = nativeLib.OneViewtoTwoView(intArray, Height, Width, 50, ColorMode);
				break;
			}
		}
		intArray = null;
		// A state with no case leaves resultArray null and editBitmap null, which ProcessTask
		// reports as a failure.
		if(resultArray != null)
		{
			// Sized by what the native side reports for its output rather than by the input size.
			editBitmap = Bitmap.createBitmap(resultArray, nativeLib.GetOutputColSize(), nativeLib.GetOutputRowSize(), Bitmap.Config.ARGB_8888);
		}
		// Draws the hue result through a saturation matrix. Value2 50 gives 0.5 (half saturation),
		// 0 gives grey and 100 leaves colours unchanged.
		if (CURRENT_STATE == HS_STATE)
		{
			Bitmap resultBitmap = Bitmap.createBitmap(editBitmap.getWidth(), editBitmap.getHeight(), editBitmap.getConfig());
			Canvas canvas = new Canvas(resultBitmap); 
			Paint paint = new Paint(); 
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(Value2/100f); 
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm); 
			paint.setColorFilter(f); 
			canvas.drawBitmap(editBitmap, 0, 0, paint);
			editBitmap = resultBitmap;
		}
		nativeLib = null;
		resultArray = null;
		System.gc();
		
	}
	
	/**
	 * Shows a non-cancelable progress dialog, runs UpdateImage in the background and shows the
	 * preview when it returns.
	 */
	class ProcessTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute(){
			dialog = new ProgressDialog(FullScreen.this);
			dialog.setMessage(process);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			Busy = true;
		}
		@Override
		protected Void doInBackground(Void... params){
			// A caught error ends UpdateImage early and leaves editBitmap null, which
			// onPostExecute checks for.
			try{
				UpdateImage();
			}
			catch(OutOfMemoryError e){
			}
			catch(NullPointerException e){
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			dialog.dismiss();
			// editBitmap stays null when UpdateImage stopped on an error that was caught. Then there
			// is no preview to commit: the user is told and the tool closes on the committed image.
			if(editBitmap != null)
				ImageViewFull.setImageBitmapReset(editBitmap, true);
			else {
				Toast.makeText(FullScreen.this, getString(R.string._fail_to_load), Toast.LENGTH_SHORT).show();
				CancelButton.performClick();
			}
			System.gc();
			Busy = false;
		}
	}
	
	/**
	 * The background step is empty; the decode runs in onPostExecute on the UI thread between
	 * showing and closing the dialog.
	 */
	class UndoImage extends AsyncTask<Void, Void, Void>
	{
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(FullScreen.this);
			dialog.setMessage(getString(R.string._loading) + "...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		protected Void doInBackground(Void... params){
			return null;
		}
		protected void onPostExecute(Void result){
			// Checked again because the button may have been pressed while the history was already
			// at the first entry.
			if(currentpath > 0)
			{
				currentpath--;
				try {
					editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(filepaths[currentpath]))));
					ImageViewFull.setImageBitmapReset(editBitmap, true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (OutOfMemoryError e){
					Toast.makeText(FullScreen.this, "Your device is out of memory", Toast.LENGTH_SHORT).show();
				}
			}
			Log.d("Test Undo", Integer.toString(currentpath));
			System.gc();
			// Undo and redo availability changes with currentpath, so the buttons are refreshed
			// after each move.
			CheckButtons();
			dialog.dismiss();
		}
	}
	
	/**
	 * Same pattern as UndoImage, stepping forward by one when a redo entry exists.
	 */
	class RedoImage extends AsyncTask<Void, Void, Void>
	{
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(FullScreen.this);
			dialog.setMessage(getString(R.string._crop) + "...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		protected Void doInBackground(Void... params){
			return null;
		}
		protected void onPostExecute(Void result)
		{
			try
			{
				if (currentpath + 1 < filepathSize){
					currentpath++;
					try {
						editBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(new File(filepaths[currentpath]))));
						ImageViewFull.setImageBitmapReset(editBitmap, true);
					}catch (OutOfMemoryError e){
						Toast.makeText(FullScreen.this, "Your device is out of memory", Toast.LENGTH_SHORT).show();
					}
					System.gc();
				}
				Log.d("Test Redo", Integer.toString(currentpath));
			}catch(Exception e){}
			CheckButtons();
			dialog.dismiss();
		}
	}
	/**
	 * Saves editBitmap as a new history entry in the background, then reloads it on the UI thread
	 * and returns to the main layout.
	 */
	class DoneTask extends AsyncTask<Void, Void, Void>{

		protected void onPreExecute(){
			dialog = new ProgressDialog(FullScreen.this);
			dialog.setMessage(getString(R.string._saving) + "...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		protected Void doInBackground(Void... params) {
			// A full history, with the current entry in the last slot: the oldest file is deleted,
			// entries 1..4 move to 0..3 and the new picture takes slot 4, so currentpath and
			// filepathSize stay the same.
			if (currentpath >= 4){
				try{
					new File(filepaths[0]).delete();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
				System.gc();
				for (int i = 0; i < filepathSize - 1; i++){
					filepaths[i] = filepaths[i + 1];
				}
				filepaths[currentpath] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
			}
			else if (currentpath + 1 != filepathSize){
				currentpath++;
				for (int i = currentpath; i <= filepathSize - 1; i++){
					try{
						new File(filepaths[i]).delete();
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					filepaths[i] = null;
					System.gc();
				}
				filepaths[currentpath] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				filepathSize = currentpath + 1;
			}
			else {
				// Otherwise the picture is appended: currentpath and filepathSize both grow by
				// one.
				currentpath++;
				filepaths[currentpath] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				filepathSize++;
			}
			Log.d("test", Integer.toString(currentpath));
			
			return null;
		}
		protected void onPostExecute(Void result){
			dialog.dismiss();
			CheckButtons();
			try {
				// Reloads from the saved file so editBitmap matches the committed copy on disk.
				ResetImage();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			CURRENT_STATE = MAIN_STATE;
			ChangeLayout();
			Log.d("test2", Integer.toString(currentpath));
			System.gc();
		}
	}

	/**
	 * Only scroll and single tap are handled. Both set the slider value for the active tool from
	 * the touch position; a tap sets it as the finger lifts, before the click that previews it.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int display_width = metrics.widthPixels;
				if (CURRENT_STATE == RGB_STATE || CURRENT_STATE == HS_STATE ||
						CURRENT_STATE == BC_STATE){
					switch(ColorMode){
						case 1:
							// Percent is the finger's x over the screen width: x 540 on a
							// 1080-pixel screen gives 50.
							Value1 = (int) ((e2.getX() / display_width) * 100.0f);
							ChannelValue.setText(Integer.toString(Value1) + "%");
							break;
						case 2:
							Value2 = (int) ((e2.getX() / display_width) * 100.0f);
							ChannelValue.setText(Integer.toString(Value2) + "%");
							break;
						case 3:
							Value3 = (int) ((e2.getX() / display_width) * 100.0f);
							ChannelValue.setText(Integer.toString(Value3) + "%");
							break;
					}
				}
				else if (CURRENT_STATE == HDR_STATE || CURRENT_STATE == BLUR_STATE ||
						CURRENT_STATE == BW_STATE || CURRENT_STATE == ADD_TEXTURE_STATE || CURRENT_STATE == SKETCHING_STATE){
					Value1 = (int) ((e2.getX() / display_width) * 100.0f);
					ParameterValue.setText(Integer.toString(Value1) + "%");
					ParameterSeekBar.setProgress(Value1);
				}
			return true;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int display_width = metrics.widthPixels;

			if (CURRENT_STATE == RGB_STATE || CURRENT_STATE == HS_STATE ||
					CURRENT_STATE == BC_STATE){
				switch(ColorMode){
				case 1:
					Value1 = (int) ((e.getX() / display_width) * 100.0f);
					ChannelValue.setText(Integer.toString(Value1) + "%");
					break;
				case 2:
					Value2 = (int) ((e.getX() / display_width) * 100.0f);
					ChannelValue.setText(Integer.toString(Value2) + "%");
					break;
				case 3:
					Value3 = (int) ((e.getX() / display_width) * 100.0f);
					ChannelValue.setText(Integer.toString(Value3) + "%");
					break;
				}
			}
			else if (CURRENT_STATE == HDR_STATE || CURRENT_STATE == BLUR_STATE ||
					CURRENT_STATE == BW_STATE || CURRENT_STATE == ADD_TEXTURE_STATE || CURRENT_STATE == SKETCHING_STATE){
				Value1 = (int) ((e.getX() / display_width) * 100.0f);
				ParameterValue.setText(Integer.toString(Value1) + "%");
				ParameterSeekBar.setProgress(Value1);
			}
		// Returning false leaves the tap to the view's own click handling.
		return false;
		}
		public boolean onTouchEvent(MotionEvent e1){
			return false;
		}
	}
	/**
	 * Inside a tool, back works like Cancel and reloads the committed picture. On the main layout
	 * it closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(BackPress_Enable)
			{
				if(CURRENT_STATE != MAIN_STATE)
				{
					CURRENT_STATE = MAIN_STATE;
					ChangeLayout();
					try {
						ResetImage();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				else
				{
					System.gc();
					finish();
				}
				flag = true;
			}
			else
				flag = false;
		}
		else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	/**
	 * Sends editBitmap as a full-quality JPEG with the caption to the user's Facebook photos.
	 * Without a valid session the request is kept in save and a login is started; onActivityResult
	 * finishes it.
	 */
	protected void uploadthisPhoto(String inputtext) {
		dialog = new ProgressDialog(FullScreen.this);
		dialog.setMessage(getString(R.string._uploading));
		dialog.setIndeterminate(true);
		dialog.show();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		editBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		Bundle params = new Bundle();
		// A null caption is replaced by a single space.
		params.putString("message", (inputtext == null) ? " ":inputtext);
		params.putByteArray("picture", data);
		if (PicArtsActivity.facebook.isSessionValid()){
	    	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(PicArtsActivity.facebook);
	    	mAsyncRunner.request("me/photos", params, "POST", new UploadListener(), null);
		}
		else{
			save = params;
			Log.v("Tag", "Here");
			Intent i = new Intent(this, PicArtsActivity.class);
			// Flags read by PicArtsActivity and elsewhere to tell a login started from this
			// screen.
			PicArtsActivity.isloginflag = true;
    		isLocalflag = true;
			startActivityForResult(i, FACEBOOK_INTENT);
		}
	}
	
	/**
	 * Looks up the file path of a media content URI from its DATA column, reading the first row of
	 * the result.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	/**
	 * Closes the upload dialog and confirms the post once the Graph request completes.
	 */
	private class UploadListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			// The callback arrives off the UI thread, so the dialog and toast are handled through
			// mRunOnUi.
			mRunOnUi.post(new Runnable(){
				public void run(){
					dialog.dismiss();
					Toast.makeText(FullScreen.this, getString(R.string._posted_to_facebook), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	//Resize Image down
	private Bitmap decodeFile(File f){
		Bitmap b = null;

		final int REQUIRED_SIZE = 1024;

		int scale = 1;
		
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			int maxsize = Math.max(o.outWidth, o.outHeight);
			if (maxsize > REQUIRED_SIZE) {
				// The integer division happens before the floor: a 3000-pixel side gives 3000/1024
				// = 2, and 2047 gives 1.
				scale = (int)Math.floor(maxsize / REQUIRED_SIZE);
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
		}
		return b; 
	}
	/**
	 * Scale factor that brings the longer side to exactly 1024, below 1 for larger pictures and
	 * above 1 for smaller ones.
	 */
	private float downsamplerate(int height, int width)
	{
		int maxsize = Math.max(height, width);
		float scale = 1024.0f/maxsize;
		return scale;
	}
	/*LOAD FACE FROM FACEBOOK START*/
	private class download extends AsyncTask<String, Integer, String>{

		InputStream is = null;
        BufferedInputStream in = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
		/**
		 * Progress comes in percent and is scaled so 100 reaches 360; for example 20 becomes 72.
		 */
		public void doProgress(int value){
			publishProgress(360 * value / 100);
		}
		@Override
		protected String doInBackground(String... sUrl) {
	       try{ 
	    	   urlConnection = (HttpURLConnection) inputURL.openConnection();
	    	   doProgress(20);
	           urlConnection.connect();
	           int length = 0;
	           is = urlConnection.getInputStream();
	           length = urlConnection.getContentLength();
	           in = new BufferedInputStream(is);
	           // A negative content length means the server gave no length; the user is told and
	           // the activity is asked to finish.
	           if (length < 0){
	        	   runOnUiThread(new Runnable(){
	        		   public void run(){
	        			   Toast.makeText(FullScreen.this, "Connection Failed, please try again!", Toast.LENGTH_SHORT).show();
	        		   }
	        	   });
	        	   finish();
	           }
	           long fileSize = 0;
	           // Progress moves in fixed milestones of 20, 40, 60, 80 and 100, not by bytes
	           // received.
	           doProgress(40);
	           byte data[] = new byte[1024];
	           int numRead = 0;
	           File temp = new File (Environment.getExternalStorageDirectory()+"/temp.jpg");
	           fos = new FileOutputStream(temp);
	           doProgress(60);
	           // Copies the response in 1 KB chunks until the stream ends.
	           while ((numRead = in.read(data)) != -1){
	        	   fileSize += numRead;
	        	   fos.write(data, 0, numRead);
	           }
	           doProgress(80);
	           fos.close();
	           System.gc();
		       
			   editBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/temp.jpg");
			   // The temporary file is deleted once decoded; the picture is kept as a history file
			   // below.
			   temp.delete();
	           doProgress(100);
	           // Clears the history and stores the downloaded picture as entry 0, as
	           // handleInitialization does for local files.
	           filepaths[0] = null;
				filepaths[1] = null;
				filepaths[2] = null;
				filepaths[3] = null;
				filepaths[4] = null;
				currentpath = 0;
				filepathSize = 1;
				filepaths[0] = SubmissionStorage.saveTempImageToGallery("temp0", editBitmap);
				CURRENT_STATE = MAIN_STATE;
	       } 
	       catch (IOException e) 
	       {
	    	   Log.e("BitmapUtil", e.toString());
	       } finally {
	           try {
	                if(in != null){
	                    in.close();
	                }
	                if(is != null){
	                    is.close();
	                }
	                if(fos != null){
	                    fos.close();
	                }
	            } catch (IOException e) {
	                Log.v("Tag", e.toString());
	            }
	       }
	       urlConnection.disconnect();
			
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBarDownload.setProgress(progress[0]);
			Log.d("Progress", progress[0].toString());
		}
		@Override
		protected void onPostExecute(String result){
			progressBarDownload.setVisibility(View.INVISIBLE);
			ImageViewFull.setImageBitmapReset(editBitmap, true);
			ChangeLayout();
			CheckButtons();
		}
		@Override
		protected void onPreExecute(){
			// The circle starts at 10 so something shows before the first milestone, which is 72.
			progressBarDownload.setProgress(10);
			progressBarDownload.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onCancelled(){
			Log.v("Tag", "AsyncTask cancelled");
			try{
                if(in != null){
                    in.close();
                }
                if(is != null){
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
	}
/*LOAD FACE FROM FACEBOOK END*/
	
}
