/*
 * Start screen that takes an image from a share, a viewer request, the gallery or the camera and
 * passes it to FullScreen. A share (ACTION_SEND) or view (ACTION_VIEW) intent is turned into a
 * file path, stored in the static filepath, and forwarded before the screen finishes. Otherwise
 * three touch buttons open PicArtsActivity, a JPEG picker or the camera app. onActivityResult
 * reads the picture's EXIF orientation, decodes it subsampled, scales it to a 1024-pixel long side
 * and rotates it upright. It then writes it as PicArts/temp/temp.jpg and sends that path to
 * FullScreen under "data". The temp folder is cleared on a fresh onCreate and in onDestroy.
 */
package zenvara.PicArts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WelcomeActivity extends Activity {

	private ImageView login;
	/**
	 * Public static flag, set back to false whenever a shared or viewed image is forwarded.
	 */
	public static boolean isauto=false;
	/**
	 * Public static path of the image to edit, replaced by the resolved path of a shared or viewed
	 * image; being static, it outlives this activity.
	 */
	public static String filepath=Environment.getExternalStorageDirectory()+"/temp_c.jpg";
	/**
	 * The camera's output, the same file at every start, so a Welcome made again while the camera
	 * app was open still finds the photo.
	 */
	File Camerafile=new File(Environment.getExternalStorageDirectory()+"/PicArts/temp","temp.jpg");
	
	/**
	 * Request codes that tell onActivityResult which flow returned, camera or album.
	 */
	final int CAMERA_INTENT=101;
	final int ALBUM_INTENT=102;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
		// A Welcome that handed a shared or viewed photo to the editor closes right away, while
		// the editor's history still lives in PicArts/temp, so it keeps the folder; so does one
		// that is made again at once, which may still wait for the camera's photo.
		String action=getIntent().getAction();
		if(Intent.ACTION_SEND.equals(action)||Intent.ACTION_VIEW.equals(action)||isChangingConfigurations())
			return;
		File path=new File(Environment.getExternalStorageDirectory()+"/PicArts/temp");
		DeleteRecursive(path);
	}
	
	/**
	 * Empties a directory depth first before deleting it, since File.delete fails on a directory
	 * that still has entries. A path that does not exist is neither a directory nor deletable, so
	 * nothing happens and nothing is thrown.
	 */
	void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears camera and album copies left over from an earlier run, so a stale temp.jpg is
		// never picked up. A Welcome made again from its saved state keeps them: the camera app
		// may have written its photo there meanwhile.
		File path=new File(Environment.getExternalStorageDirectory()+"/PicArts/temp");
		if(savedInstanceState==null)
			DeleteRecursive(path);
		// Asks the media scanner to rescan the storage root, so files added or removed there can
		// show up in gallery apps.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
		Intent intent=getIntent();
		String action=intent.getAction();
		Uri uri=null;
		// A share carries its image as the EXTRA_STREAM URI. FullScreen gets no path extra here,
		// so the path reaches it only through the static filepath.
		if(Intent.ACTION_SEND.equals(action))
		{
			uri=intent.getParcelableExtra(Intent.EXTRA_STREAM);
			filepath=getRealPathFromURI(uri);
			Intent it=new Intent(WelcomeActivity.this,FullScreen.class);
			it.putExtra("isLocal", true);
			startActivity(it);
			isauto=false;
			finish();
		}
		// A view request carries its URI as the intent data; the resolved path goes both into
		// filepath and into the "intent_data" extra.
		if(Intent.ACTION_VIEW.equals(action))
		{
			uri=intent.getData();
			Log.v("Tag","The path under actiont_view is "+this.getRealPathFromURI(uri));
			filepath=this.getRealPathFromURI(uri);
			Intent it=new Intent(WelcomeActivity.this,FullScreen.class);
			it.putExtra("isLocal", true);
			it.putExtra("intent_data", filepath);
			Log.v("Tag","Evyerthing went fine here!");
			startActivity(it);
			isauto=false;
			finish();
		}
		
		// Window features must be requested before setContentView, or Android throws, so this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		setContentView(R.layout.welcome);
		login = (ImageView) findViewById(R.id.imageViewIV);
		
		// Each button shows a highlight on ACTION_DOWN and clears it and acts on ACTION_UP.
		login.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction()==MotionEvent.ACTION_DOWN)
					login.setBackgroundResource(R.drawable.buttonbackground);
				if(arg1.getAction()==MotionEvent.ACTION_UP){
					login.setBackgroundColor(Color.TRANSPARENT);
					login();
				}
				// Returning true consumes ACTION_DOWN, which is what lets the same listener
				// receive the ACTION_UP that triggers the action.
				return true;
			}});
		ImageButton gallery=(ImageButton) findViewById(R.id.button1);
		ImageButton camera=(ImageButton) findViewById(R.id.button2);
		gallery.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					gallery.setBackgroundResource(R.drawable.buttonbackground);
				if(event.getAction()==MotionEvent.ACTION_UP){
					// Offers only openable JPEG content, so the result can be read as a file and
					// carries EXIF data.
					Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
	                getImage.addCategory(Intent.CATEGORY_OPENABLE);
	                getImage.setType("image/jpeg");
	                gallery.setBackgroundColor(Color.TRANSPARENT);
	                startActivityForResult(getImage, ALBUM_INTENT);
				}
				return true;
			}});
		
		
		camera.setOnTouchListener(new OnTouchListener(){

			@SuppressLint("SdCardPath")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					camera.setBackgroundResource(R.drawable.buttonbackground);
				if(event.getAction()==MotionEvent.ACTION_UP){
					camera.setBackgroundColor(Color.TRANSPARENT);
					loadFromCamera();
				}
				return true;
			}});
	}
	/**
	 * Both flows run only on RESULT_OK; a cancelled camera or picker does nothing. Any exception
	 * along the way, I/O or otherwise, ends in the load-failure toast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case CAMERA_INTENT:
			if(resultCode==RESULT_OK){
				try{
					Intent it=new Intent(WelcomeActivity.this,FullScreen.class);
					// The camera app wrote its photo to Camerafile, the output URI passed in
					// loadFromCamera.
					ExifInterface exif = new ExifInterface(Camerafile.getAbsolutePath());
					int degree = 0;
					int ex=exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
					// Orientation values not listed, such as the mirrored ones, keep degree at 0,
					// so those images are only scaled.
					switch(ex) {
									
						case ExifInterface.ORIENTATION_ROTATE_90:
								degree = 90;
								break;
						case ExifInterface.ORIENTATION_ROTATE_180:
								degree = 180;
								break;
						case ExifInterface.ORIENTATION_ROTATE_270:
								degree = 270;
								break;
						case ExifInterface.ORIENTATION_NORMAL:
								degree = 0;
								break;
								
			}
			// decodeFile returns null when the file cannot be read; the getHeight call then throws
			// and the catch shows the toast.
			Bitmap editBitmap = decodeFile(new File(Camerafile.getAbsolutePath()));
			// Images smaller than 1024 are scaled up, e.g. a 512 long side gives 2.0.
			float sca=downsamplerate(editBitmap.getHeight(),editBitmap.getWidth());
			// Scaling gives the long side exactly 1024 whatever size the decoder returned, e.g.
			// 2000x1500 gives sca 0.512 and a 1024x768 bitmap.
			Matrix matrix1 = new Matrix();
            matrix1.setScale(sca, sca);
            editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(),
                    editBitmap.getHeight(), matrix1, true);
            System.gc();
			// Rotating after scaling keeps the long side at 1024: 1024x768 turned 90 degrees
			// becomes 768x1024.
			Matrix matrix = new Matrix();
	        matrix.postRotate(degree);
	        editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(),
	                editBitmap.getHeight(), matrix, true);
	        System.gc();
            // Overwrites the camera's photo in place with the upright, scaled image at JPEG
            // quality 100, dropping its EXIF orientation.
            FileOutputStream os = new FileOutputStream(Camerafile);
            editBitmap.compress(CompressFormat.JPEG, 100, os);
            os.close();
            System.gc();
					// FullScreen receives the image's path as the string "data" extra, not the
					// bitmap.
					it.putExtra("data", Camerafile.toString());
					this.startActivity(it);
				}catch(Exception e){
					Toast.makeText(this, this.getString(R.string._fail_to_load), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			break;
		case ALBUM_INTENT:
			if(resultCode==RESULT_OK){
				try{
					Log.d("data.getData()", this.getRealPathFromURI(data.getData()));
					// The picked URI must resolve to a readable file path, because ExifInterface
					// and decodeFile here both open it as a file.
					ExifInterface exif = new ExifInterface(this.getRealPathFromURI(data.getData()));
					int degree = 0;
					int ex=exif.getAttributeInt(
		                            ExifInterface.TAG_ORIENTATION,
		                            ExifInterface.ORIENTATION_NORMAL);
					switch(ex) {
									
						case ExifInterface.ORIENTATION_ROTATE_90:
								degree = 90;
								break;
						case ExifInterface.ORIENTATION_ROTATE_180:
								degree = 180;
								break;
						case ExifInterface.ORIENTATION_ROTATE_270:
								degree = 270;
								break;
						case ExifInterface.ORIENTATION_NORMAL:
								degree = 0;
								break;
								
					}
					Bitmap editBitmap = decodeFile(new File(this.getRealPathFromURI(data.getData())));
					float sca=downsamplerate(editBitmap.getHeight(),editBitmap.getWidth());
					Matrix matrix1 = new Matrix();
		            matrix1.setScale(sca, sca);
		            editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(),
		                    editBitmap.getHeight(), matrix1, true);
		            System.gc();
					Matrix matrix = new Matrix();
			        matrix.postRotate(degree);
			        editBitmap = Bitmap.createBitmap(editBitmap, 0, 0, editBitmap.getWidth(),
			                editBitmap.getHeight(), matrix, true);
			        System.gc();
			        
			        // The album image is written as a copy to the same temp.jpg the camera uses;
			        // the picked original is left unchanged. mkdirs is needed since onCreate may
			        // have deleted the folder.
			        File path=new File(Environment.getExternalStorageDirectory()+"/PicArts/temp");
					path.mkdirs();
		            FileOutputStream os = new FileOutputStream(new File(path,"temp.jpg"));
		            editBitmap.compress(CompressFormat.JPEG, 100, os);
		            os.close();
		            System.gc();
		            Intent it=new Intent(WelcomeActivity.this,FullScreen.class);
		            it.putExtra("data",new File(path,"temp.jpg").toString());
		            this.startActivity(it);
				}catch(Exception e){
					Toast.makeText(this, this.getString(R.string._fail_to_load), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			break;
		}
	}
	/**
	 * Asks a crop activity, by the "com.android.camera.action.CROP" action, to write its result to
	 * temp_c.jpg in the storage root, the same path filepath starts with. return-data false asks
	 * for the file rather than a bitmap in the result.
	 */
	public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");


        intent.putExtra("output", Uri.fromFile(new File(
                        Environment.getExternalStorageDirectory(), "temp_c.jpg")));
        intent.putExtra("return-data", false);

        startActivityForResult(intent, PHOTO_RESULT);
    }
	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column, taking the first
	 * row. The cursor is managed by the activity lifecycle. A URI with no DATA row, such as a file
	 * URI or one from a provider without that column, gives its own path.
	 */
	public String getRealPathFromURI(Uri contentUri) {


        String[] proj = { MediaColumns.DATA };

        Cursor cursor = managedQuery(contentUri,
                        proj,
                        null,
                        null,
                        null);

        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaColumns.DATA);
        if (column_index < 0 || !cursor.moveToFirst())
        	return contentUri.getPath();

        return cursor.getString(column_index);
	}
	
	/**
	 * Sets PicArtsActivity's static isloginflag before starting it, so the flag is already true
	 * when that activity is created.
	 */
	public void login(){
		Intent intent = new Intent(WelcomeActivity.this,
				PicArtsActivity.class);
		PicArtsActivity.isloginflag = true;
		WelcomeActivity.this.startActivity(intent);
	}
	private static final int PHOTO_RESULT = 3;
	/**
	 * Has the camera app save its photo to Camerafile instead of returning a thumbnail. The folder
	 * is created first, since a fresh onCreate deletes it.
	 */
	private void loadFromCamera(){
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File path=new File(Environment.getExternalStorageDirectory()+"/PicArts/temp");
		path.mkdirs();
		intent.putExtra("output", Uri.fromFile(Camerafile));
		startActivityForResult(intent, CAMERA_INTENT);

	}
	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a subsample
	 * factor taken from the long side.
	 */
	private Bitmap decodeFile(File f) {
        Bitmap b = null;

        int REQUIRED_SIZE = 1024;

        try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills
                // outWidth and outHeight.
                o.inJustDecodeBounds = true;

                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);
                fis.close();

                int scale = 1;
                int longside=Math.max(o.outWidth, o.outHeight);
                if (longside> REQUIRED_SIZE)
                			scale = (int) Math.floor(longside/ REQUIRED_SIZE);
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                // The first stream has been read to its end, so the file is opened again for the
                // real decode.
                FileInputStream fis1 = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis1, null, o2);
                fis1.close();

        } catch (IOException e) {
        }
        // Null when the file cannot be opened or read.
        return b;
	}
	
	private float downsamplerate(int height, int width)
    {
    	// Factor that maps the longer side to 1024, e.g. 1333 gives about 0.768, 512 gives 2.0.
    	return 1024.0f/Math.max(height, width);
    }
}
