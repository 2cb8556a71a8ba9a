/*
 * Robolectric tests of the ways WelcomeActivity hands an image to the FullScreen editor: its own
 * start, the gallery picker, the camera, and VIEW or SEND intents from other apps. Each test
 * drives Welcome, takes the Intent it started, and opens the editor from it with editor(). Media
 * resolves every URI built by media() to that file's absolute path, so picked or sent images map
 * back to real files. WelcomeActivity.filepath and FullScreen.filepaths and currentpath are static
 * and outlive each activity, which is why filepath is cleared before a launch that should set it.
 */
package zenvara.PicArts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Welcome screen: start, gallery, camera, and images handed on by other apps. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	/** A MediaStore-like provider: the path of content://picarts.test.media/<path> is the file. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The projection, selection and order are ignored: the cursor always holds one DATA row
		 * whose value is the URI's path.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { uri.getPath() });
			return c;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Insert, delete and update change nothing; the tests only read through this provider.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	File ext;

	@Before
	public void setUp() {
		ext = Environment.getExternalStorageDirectory();
		// Registers Media under the authority that media() writes into its URIs; it must happen
		// before an activity resolves one of them.
		Robolectric.setupContentProvider(Media.class, "picarts.test.media");
	}

	static Uri media(File f) {
		// The absolute path begins with '/', so it follows the authority directly and comes back
		// unchanged from uri.getPath().
		return Uri.parse("content://picarts.test.media" + f.getAbsolutePath());
	}

	static FullScreen editor(Intent it) {
		// Fails unless the Intent targets FullScreen, then runs the editor through setup so it is
		// created, started and resumed.
		assertEquals(FullScreen.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(FullScreen.class, it).setup().get();
	}

	@Test
	public void startShowsControlsAndClearsTemp() throws Exception {
		File old = new File(ext, "PicArts/temp/old.jpg");
		EditorTest.photo(old, 8, 8);
		Activity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, ((ImageView) a.findViewById(R.id.imageViewIV)).getVisibility());
		assertTrue(((ImageButton) a.findViewById(R.id.button1)).isShown());
		assertTrue(((ImageButton) a.findViewById(R.id.button2)).isShown());
		// Starting Welcome deletes files left in PicArts/temp.
		assertFalse(old.exists());
	}

	@Test
	public void galleryTurnsExifPhotoUprightAndOpensEditor() throws Exception {
		File wide = EditorTest.photo(new File(ext, "DCIM/wide.jpg"), 96, 64);
		ExifInterface exif = new ExifInterface(wide.getAbsolutePath());
		// EXIF orientation 6 means the picture must be turned 90° clockwise, so the 96x64 photo is
		// 64x96 when upright.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		EditorTest.tap(w.findViewById(R.id.button1), 5, 5);
		ShadowActivity sw = shadowOf(w);
		Intent pick = sw.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/jpeg", pick.getType());
		sw.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media(wide)));
		Intent it = sw.getNextStartedActivity();
		Bitmap saved = BitmapFactory.decodeFile(it.getStringExtra("data"));
		assertEquals(new File(ext, "PicArts/temp/temp.jpg").getPath(), it.getStringExtra("data"));
		// The upright 64x96 image is scaled to a height of 1024: 64 × 1024 / 96 = 682.67, which
		// comes out as 683.
		assertEquals(683, saved.getWidth());
		assertEquals(1024, saved.getHeight());
		// upright: the photo's left column (dark red) is now its top row
		assertTrue(EditorTest.red(saved, 0, 0, 683, 40) < EditorTest.red(saved, 0, 984, 683, 1024));
		FullScreen f = editor(it);
		assertEquals(1024, EditorTest.shown(f).getHeight());
		// The editor has written the image it opened as the first entry of FullScreen.filepaths.
		assertTrue(new File(FullScreen.filepaths[0]).exists());
	}

	@Test
	public void cameraPhotoIsScaledAndOpensEditor() throws Exception {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		EditorTest.tap(w.findViewById(R.id.button2), 5, 5);
		ShadowActivity sw = shadowOf(w);
		Intent shoot = sw.getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", shoot.getAction());
		// The "output" extra names the file the camera is to fill; the test writes the photo there
		// in its place.
		Uri out = shoot.getParcelableExtra("output");
		EditorTest.photo(new File(out.getPath()), 48, 64);
		// The result carries no data, so Welcome has to read the file it named in "output".
		sw.receiveResult(shoot, Activity.RESULT_OK, null);
		FullScreen f = editor(sw.getNextStartedActivity());
		// The 48x64 photo is scaled by 16 to 768x1024.
		assertEquals(768, EditorTest.shown(f).getWidth());
		assertEquals(1024, EditorTest.shown(f).getHeight());

		// The Welcome is made again (the device turned) while the camera app has the photo.
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		EditorTest.tap(c.get().findViewById(R.id.button2), 5, 5);
		shoot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		EditorTest.photo(new File(((Uri) shoot.getParcelableExtra("output")).getPath()), 64, 48);
		// A new Welcome takes the result, so the output path must outlast the recreation for the
		// photo to be found.
		w = c.recreate().get();
		shadowOf(w).receiveResult(shoot, Activity.RESULT_OK, null);
		assertEquals(1024, EditorTest.shown(editor(shadowOf(w).getNextStartedActivity())).getWidth());
	}

	@Test
	public void viewAndSendFromOtherAppsOpenEditor() throws Exception {
		File pic = EditorTest.photo(new File(ext, "Download/pic.jpg"), 64, 48);
		ActivityController<WelcomeActivity> view = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, media(pic))).setup();
		// A VIEW intent makes Welcome start the editor and finish at once.
		assertTrue(view.get().isFinishing());
		Intent it = shadowOf(view.get()).getNextStartedActivity();
		assertEquals(pic.getAbsolutePath(), it.getStringExtra("intent_data"));
		assertEquals(1024, EditorTest.shown(editor(it)).getWidth());
		// The finished Welcome is destroyed once the editor is up; the editor's history stays.
		view.pause().stop().destroy();
		assertTrue(new File(FullScreen.filepaths[0]).exists());

		// Cleared so the assertion after the SEND launch shows that launch set the path.
		WelcomeActivity.filepath = null;
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media(pic));
		ActivityController<WelcomeActivity> w = Robolectric.buildActivity(WelcomeActivity.class, send).setup();
		assertEquals(pic.getAbsolutePath(), WelcomeActivity.filepath);
		it = shadowOf(w.get()).getNextStartedActivity();
		assertTrue(it.getBooleanExtra("isLocal", false));
		// A SEND launch is marked isLocal and carries no intent_data; its path is only in the
		// static filepath checked above.
		assertNull(it.getStringExtra("intent_data"));
		FullScreen f = editor(it);
		w.pause().stop().destroy();
		assertEquals(1024, EditorTest.shown(f).getWidth());
		assertEquals(768, EditorTest.shown(f).getHeight());
		assertEquals(0, FullScreen.currentpath);
		assertTrue(new File(FullScreen.filepaths[0]).exists());
		// Choosing the first item of the share control saves the image to the gallery, as the
		// toast shows.
		EditorTest.pick(f.ShareButton, 0);
		assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());

		// A file URI, which no provider answers, names its file itself.
		WelcomeActivity.filepath = null;
		// putExtra replaces the content URI with a file URI, so the path is read from the URI
		// itself.
		Robolectric.buildActivity(WelcomeActivity.class, send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic))).setup();
		assertEquals(pic.getAbsolutePath(), WelcomeActivity.filepath);
	}
}
