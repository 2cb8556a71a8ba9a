/*
 * Drives the editor activity FullScreen and the print page under Robolectric, judging each tool by
 * the bitmap it shows or the history files it leaves. Helpers write a test JPEG to external
 * storage, open the editor on it, pick QuickAction rows and tap the gesture area. They then pump
 * the paused main looper until the background preview work posts its result. Most tests commit
 * with done, which checks that the static history shared by every editor instance
 * (FullScreen.filepaths and currentpath) moved forward one entry. The Facebook tests set
 * picarts.fb system properties and serve a photo from a local HttpServer.
 */
package zenvara.PicArts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor and the print-order page. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/** A JPEG with a red ramp left to right, a green ramp top to bottom and blue 8-pixel blocks. */
	static File photo(File f, int w, int h) throws Exception {
		// Each channel changes in its own way, so turns, flips and colour changes all show in
		// pixel checks: with w = 64, x = 0 gives red 0 and x = 63 gives 63 * 255 / 63 = 255, and
		// blue alternates 0 and 255 in 8-pixel blocks. Both w and h must be at least 2, or the
		// ramps divide by zero.
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = Color.rgb(x * 255 / (w - 1), y * 255 / (h - 1), (x / 8 + y / 8) % 2 * 255);
		// The target folder may not exist yet, such as a fresh external storage root or a crop's
		// output slot.
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, os);
		}
		return f;
	}

	/**
	 * Mean red over the half-open rectangle [x0, x1) by [y0, y1); the whole 64x48 test image is 0,
	 * 0, 64, 48, which is 3072 pixels. An empty rectangle divides by zero.
	 */
	static int red(Bitmap b, int x0, int y0, int x1, int y1) {
		long sum = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				sum += Color.red(b.getPixel(x, y));
		return (int) (sum / ((x1 - x0) * (y1 - y0)));
	}

	/**
	 * Assumes the editor's view holds a BitmapDrawable; any other drawable fails the cast.
	 */
	static Bitmap shown(FullScreen a) {
		return ((BitmapDrawable) a.ImageViewFull.getDrawable()).getBitmap();
	}

	/**
	 * The main looper is paused, so posted work runs only when it is idled here.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to a minute. Each round idles the main looper so results posted from background
	 * threads are delivered, then sleeps so those threads can move on.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	/** A tap well after the one before, so that the two are not a double tap. */
	static void tap(View v, float x, float y) {
		// Moving the paused clock on by the full double-tap timeout also runs any tasks due in
		// that span before the new tap starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point make a single tap, well short of a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Every call writes the same in.jpg, so opening a second editor overwrites the first editor's
	 * source photo. setup takes the activity through create, start and resume.
	 */
	static FullScreen open(int w, int h) throws Exception {
		File in = photo(new File(Environment.getExternalStorageDirectory(), "in.jpg"), w, h);
		return Robolectric.buildActivity(FullScreen.class, new Intent().putExtra("data", in.getPath())).setup().get();
	}

	/** Opens a button's QuickAction and clicks its item; returns the (closed) pop-up. */
	static PopupWindow pick(View button, int item) {
		// A row's index in tracks is its order of adding in QuickAction, so item picks the menu
		// entry. Clicking a row dismisses the window, which the next assertion checks.
		button.performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		((ViewGroup) w.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
		assertFalse(w.isShowing());
		idle();
		return w;
	}

	/** Runs the action that starts a ProcessTask and waits for its preview. */
	static Bitmap process(FullScreen a, Runnable action) throws InterruptedException {
		// The wait ends only when a different drawable is shown and Busy is clear, so an action
		// that leaves the image unchanged times out.
		Drawable before = a.ImageViewFull.getDrawable();
		action.run();
		idle();
		waitFor(() -> !a.Busy && a.ImageViewFull.getDrawable() != before);
		return shown(a);
	}

	static void done(FullScreen a) throws InterruptedException {
		// Five history slots, 0 to 4: a commit moves to the next slot, and from slot 4 it stays at
		// 4. For example, currentpath 2 expects 3, with four entries in use.
		int path = Math.min(FullScreen.currentpath + 1, 4);
		a.DoneButton.performClick();
		waitFor(() -> a.Main_TopBar.getVisibility() == View.VISIBLE);
		assertEquals(path, FullScreen.currentpath);
		assertEquals(path + 1, a.filepathSize);
		assertTrue(new File(FullScreen.filepaths[path]).exists());
	}

	/**
	 * A down followed by an up, as a real key press reaches the activity.
	 */
	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static boolean same(Bitmap x, Bitmap y) {
		return x.getWidth() == y.getWidth() && x.getHeight() == y.getHeight() && x.sameAs(y);
	}

	@Test
	public void mixerTools() throws Exception {
		// Each mixer tool is picked, changed and committed in turn, so each later tool starts from
		// the result of the one before.
		FullScreen a = open(64, 48);
		Bitmap original = shown(a);
		PopupWindow menu = pick(a.MixerButton, 0);
		// The mixer button sits on the top bar, so its menu drops below it with the up arrow
		// showing.
		assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.arrow_up).getVisibility());
		assertEquals(View.GONE, menu.getContentView().findViewById(R.id.arrow_down).getVisibility());
		assertEquals(View.VISIBLE, a.Slide_BottomBar.getVisibility());
		// Three clicks go once round the channels and end on Red, the channel the tap below sets.
		String[] channels = { "Green", "Blue", "Red" };
		for (String c : channels) {
			a.ChannelButton.performClick();
			assertEquals(c, a.ChannelButton.getText().toString());
		}
		// a tap at three quarters of the screen width sets red to 75% before its preview runs
		float width = a.getResources().getDisplayMetrics().widthPixels;
		Bitmap redder = process(a, () -> tap(a.GestureView, width * 0.75f, 100));
		assertEquals("75%", a.ChannelValue.getText().toString());
		// The +20 margin is on the mean red of the whole image.
		assertTrue(red(redder, 0, 0, 64, 48) > red(original, 0, 0, 64, 48) + 20);
		done(a);

		// Hue/Saturation and Brightness/Contrast: the second channel is Value2, which a tap then sets
		String[][] cycles = { { "Hue", "Saturation" }, { "Brightness", "Contrast" } };
		// i runs from 1 because menu rows 1 and 2 are the two paired tools; cycles is indexed from
		// 0.
		for (int i = 1; i <= 2; i++) {
			pick(a.MixerButton, i);
			assertEquals(cycles[i - 1][0], a.ChannelButton.getText().toString());
			a.ChannelButton.performClick();
			assertEquals(cycles[i - 1][1], a.ChannelButton.getText().toString());
			// A quarter of the screen width sets the second value to 25.
			process(a, () -> tap(a.GestureView, width * 0.25f, 100));
			assertEquals(25, a.Value2);
			a.ChannelButton.performClick();
			assertEquals(cycles[i - 1][0], a.ChannelButton.getText().toString());
			done(a);
		}

		pick(a.MixerButton, 3);
		assertEquals(View.VISIBLE, a.SingleSlide_BottomBar.getVisibility());
		// A tap at x = 170 moves the seek bar off its start value of 50, which forces a new
		// preview.
		Bitmap bw = process(a, () -> tap(a.ParameterSeekBar, 170, 5));
		assertEquals(a.ParameterSeekBar.getProgress() + "%", a.ParameterValue.getText().toString());
		assertNotEquals(50, a.ParameterSeekBar.getProgress());
		HashSet<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				colours.add(bw.getPixel(x, y));
		// Exactly two distinct pixel values means every pixel fell on one side or the other of the
		// threshold.
		assertEquals(2, colours.size());
		done(a);
	}

	@Test
	public void enhancementTools() throws Exception {
		FullScreen a = open(64, 48);
		// Each of the four enhancement rows must change the image and be committed before the next
		// one runs.
		for (int i = 0; i < 4; i++) {
			int item = i;
			Bitmap before = shown(a);
			Bitmap after = process(a, () -> pick(a.EnhancementButton, item));
			assertFalse(same(before, after));
			done(a);
		}
		// A history file that can no longer be read gives no preview: the tool closes and says so.
		new File(FullScreen.filepaths[FullScreen.currentpath]).delete();
		// process cannot be used here because no new drawable ever appears, so the wait is on Busy
		// alone.
		pick(a.EnhancementButton, 0);
		waitFor(() -> !a.Busy);
		assertEquals("Failed to load the image", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.Main_TopBar.getVisibility());
	}

	@Test
	public void effectTools() throws Exception {
		FullScreen a = open(64, 48);
		View[] choices = { a.Choice1Image, a.Choice2Image, a.Choice3Image, a.Choice4Image };
		// Rows 0, 2 and 4 offer a choice bar; row 4 has only three choices, so its fourth frame is
		// hidden. Row 3 is covered by the painting test.
		int[] items = { 0, 2, 4 };
		for (int item : items) {
			pick(a.FilterButton, item);
			assertEquals(View.VISIBLE, a.Choice_BottomBar.getVisibility());
			assertEquals(item == 4 ? View.GONE : View.VISIBLE, a.Choice4Frame.getVisibility());
			Bitmap[] results = new Bitmap[item == 4 ? 3 : 4];
			// Every choice must give a different result from the choices before it in the same
			// tool.
			for (int c = 0; c < results.length; c++) {
				results[c] = process(a, choices[c]::performClick);
				for (int d = 0; d < c; d++)
					assertFalse(same(results[c], results[d]));
			}
			done(a);
		}
		// Row 1 applies as soon as it is picked, with no choice bar, so the pick itself is the
		// action waited on.
		Bitmap before = shown(a);
		assertFalse(same(before, process(a, () -> pick(a.FilterButton, 1))));
		done(a);
	}

	@Test
	public void artisticPaintsStepByStepWithControlsLocked() throws Exception {
		FullScreen a = open(64, 48);
		Bitmap original = shown(a);
		pick(a.FilterButton, 3);
		// The second choice asks for confirmation first; the dialog's message names Oil Paint.
		a.Choice2Image.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Oil Paint"));
		// Idling lets the dialog finish showing before its positive button is pressed.
		idle();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running one task at a time catches the painting while it is still in progress, where a
		// full idle could run it to the end. The cap of 20 keeps the loop finite.
		for (int i = 0; i < 20 && a.DoneButton.isClickable(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(a.CancelButton.isClickable());
		assertFalse(a.Choice1Image.isClickable());
		assertEquals(View.VISIBLE, a.PaintingProgressLayout.getVisibility());
		// Back during the painting neither leaves the tool nor closes the activity.
		back(a);
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.Function_TopBar.getVisibility());
		// The painting ends with the bar at 100, the progress layout hidden and the controls
		// clickable again.
		waitFor(() -> a.DoneButton.isClickable());
		assertEquals(100, a.PaintingProgressBar.getProgress());
		assertEquals(View.GONE, a.PaintingProgressLayout.getVisibility());
		assertTrue(a.Choice1Image.isClickable());
		done(a);
		assertFalse(same(original, shown(a)));
	}

	@Test
	public void rotateAndFlip() throws Exception {
		// Rotations and flips run without ProcessTask, so the new bitmap is shown at once after
		// each click.
		FullScreen a = open(64, 48);
		Bitmap original = shown(a);
		// The crop button sits on the bottom bar, so its menu rises above it with the down arrow
		// showing.
		PopupWindow menu = pick(a.CropButton, 1);
		assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.arrow_down).getVisibility());
		assertEquals(View.VISIBLE, a.TwoButton_BottomBar.getVisibility());
		a.LeftButton.performClick();
		Bitmap turned = shown(a);
		// Turning the 64x48 image gives 48 wide and 64 high.
		assertEquals(48, turned.getWidth());
		// clockwise: the top-left corner goes to the top right
		assertEquals(original.getPixel(0, 0), turned.getPixel(47, 0));
		// the image is fitted into the view, centred and whole
		RectF r = new RectF(0, 0, 48, 64);
		// The fit maps the 48x64 bounds; for a 480x800 view the scale is min(480/48, 800/64) = 10,
		// giving 480x640 with 80 pixels above and below. The larger ratio is then 1, and the
		// centres match.
		a.ImageViewFull.getImageMatrix().mapRect(r);
		assertEquals(1f, Math.max(r.width() / a.ImageViewFull.getWidth(), r.height() / a.ImageViewFull.getHeight()), 0.01f);
		assertEquals(a.ImageViewFull.getWidth() / 2f, r.centerX(), 0.5f);
		assertEquals(a.ImageViewFull.getHeight() / 2f, r.centerY(), 0.5f);
		// Turning back the other way is lossless, so the exact original returns.
		a.RightButton.performClick();
		assertTrue(same(original, shown(a)));
		done(a);
		original = shown(a);
		// Row 2 flips: Left flips top to bottom, so (5, 0) moves to (5, 47). Right then flips that
		// result left to right, so the original (0, 0) ends at (63, 47).
		pick(a.CropButton, 2);
		a.LeftButton.performClick();
		assertEquals(original.getPixel(5, 0), shown(a).getPixel(5, 47));
		a.RightButton.performClick();
		assertEquals(original.getPixel(0, 0), shown(a).getPixel(63, 47));
		done(a);
	}

	@Test
	public void cropWithNoOneOrTwoCropApps() throws Exception {
		FullScreen a = open(64, 48);
		// With no app that handles the crop action, the editor only toasts and takes no history
		// slot.
		pick(a.CropButton, 0);
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.filepathSize);

		ComponentName one = new ComponentName("com.crop.one", "com.crop.one.Crop");
		ComponentName two = new ComponentName("com.crop.two", "com.crop.two.Crop");
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(one);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(one, filter);
		// With a single app there is no chooser. The request reads the current entry's file and
		// writes into the next slot's path.
		pick(a.CropButton, 0);
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(one, crop.getComponent());
		assertEquals(Uri.fromFile(new File(FullScreen.filepaths[0])), crop.getData());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(out.getPath(), FullScreen.filepaths[1]);
		// Writes the 32x32 result that a crop app would leave in the output file.
		photo(new File(out.getPath()), 32, 32);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(32, shown(a).getWidth());
		assertEquals(1, FullScreen.currentpath);
		assertEquals(255, a.UndoButton.getImageAlpha());

		// A crop that is not done, backed out of or with its chooser cancelled, gives its slot back.
		pick(a.CropButton, 0);
		// A cancelled result leaves the history as it was after the first crop.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, FullScreen.currentpath);
		assertEquals(2, a.filepathSize);
		// With two apps a chooser dialog appears, and cancelling it also takes no slot.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(two);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(two, filter);
		pick(a.CropButton, 0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals(1, FullScreen.currentpath);
		assertEquals(2, a.filepathSize);
		pick(a.ShareButton, 0);
		assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());
		pick(a.CropButton, 0);
		// The chooser's adapter has one row per app; clicking a row starts that row's app for a
		// result.
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		ListAdapter apps = (ListAdapter) chooser.getAdapter();
		assertEquals(2, apps.getCount());
		assertNotNull(apps.getView(1, null, null).findViewById(R.id.iv_icon));
		assertEquals(((CropOption) apps.getItem(1)).title,
				((TextView) apps.getView(1, null, null).findViewById(R.id.tv_name)).getText());
		chooser.clickOnItem(1);
		assertEquals(((CropOption) apps.getItem(1)).appIntent.getComponent(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent());
	}

	/** Rotates once and commits: consecutive history entries alternate between 64x48 and 48x64. */
	static void rotateDone(FullScreen a) throws InterruptedException {
		// Rotating before each commit makes neighbouring entries differ in width, which step
		// relies on.
		pick(a.CropButton, 1);
		a.LeftButton.performClick();
		done(a);
	}

	/**
	 * The shown width must match the width of the entry's file, so loading the wrong entry is
	 * caught.
	 */
	static void step(FullScreen a, View button, int path) throws InterruptedException {
		button.performClick();
		waitFor(() -> FullScreen.currentpath == path);
		assertEquals(BitmapFactory.decodeFile(FullScreen.filepaths[path]).getWidth(), shown(a).getWidth());
	}

	@Test
	public void undoRedoOverTheFiveEntryHistory() throws Exception {
		FullScreen a = open(64, 48);
		// With a single entry both buttons are dimmed, at alpha 100, and clicking them leaves
		// currentpath at 0.
		assertEquals(100, a.UndoButton.getImageAlpha());
		assertEquals(100, a.RedoButton.getImageAlpha());
		a.UndoButton.performClick();
		a.RedoButton.performClick();
		idle();
		assertEquals(0, FullScreen.currentpath);
		// Four commits fill all five slots, 0 to 4.
		for (int i = 0; i < 4; i++)
			rotateDone(a);
		assertTrue(a.UndoButton.isClickable());
		assertFalse(a.RedoButton.isClickable());
		for (int p = 3; p >= 0; p--)
			step(a, a.UndoButton, p);
		assertFalse(a.UndoButton.isClickable());
		assertTrue(a.RedoButton.isClickable());
		for (int p = 1; p <= 4; p++)
			step(a, a.RedoButton, p);
		assertFalse(a.RedoButton.isClickable());
		assertEquals(255, a.UndoButton.getImageAlpha());

		// A commit with a full history deletes the oldest file and shifts each path down one slot,
		// with the new file at slot 4. The five names stay distinct because temp names are never
		// reused.
		String[] old = FullScreen.filepaths.clone();
		rotateDone(a);
		assertFalse(new File(old[0]).exists());
		for (int i = 0; i < 4; i++)
			assertEquals(old[i + 1], FullScreen.filepaths[i]);
		assertTrue(new File(FullScreen.filepaths[4]).exists());
		assertEquals(5, new HashSet<String>(java.util.Arrays.asList(FullScreen.filepaths)).size());

		// Undoing to slot 2 and committing drops the redo entries: slot 3 gets the new file, the
		// old slot-4 file is deleted and redo is disabled.
		old = FullScreen.filepaths.clone();
		step(a, a.UndoButton, 3);
		step(a, a.UndoButton, 2);
		rotateDone(a);
		assertEquals(4, a.filepathSize);
		assertFalse(a.RedoButton.isClickable());
		assertFalse(new File(old[4]).exists());
		assertTrue(new File(FullScreen.filepaths[3]).exists());
	}

	@Test
	public void shareMenu() throws Exception {
		// Only .jpg files count, so the temp subfolder under PicArts is ignored.
		FullScreen a = open(64, 48);
		File gallery = new File(Environment.getExternalStorageDirectory(), "PicArts");
		// Two saves of the same image give two files, the second under a numbered name.
		pick(a.ShareButton, 0);
		pick(a.ShareButton, 0);
		assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());
		assertEquals(2, gallery.listFiles((d, n) -> n.endsWith(".jpg")).length);

		// The share chooser wraps a send intent whose stream is the current history file.
		pick(a.ShareButton, 1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(FullScreen.filepaths[0])), send.getParcelableExtra(Intent.EXTRA_STREAM));
		pick(a.ShareButton, 2);
		assertEquals(a.getString(R.string._fbapp_link), shadowOf(a).getNextStartedActivity().getDataString());
		pick(a.ShareButton, 4);
		assertEquals("http://www.facebook.com/ExamplePage", shadowOf(a).getNextStartedActivity().getDataString());

		// Printing saves a third gallery copy once confirmed, then opens the order page.
		pick(a.ShareButton, 5);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, gallery.listFiles((d, n) -> n.endsWith(".jpg")).length);
		assertEquals("http://www.shop.example/index.php/Order/create", shadowOf(a).getNextStartedActivity().getDataString());
	}

	/**
	 * Share row 3 asks for a caption in an EditText dialog, and its positive button starts the
	 * upload.
	 */
	static void upload(FullScreen a, String caption) {
		pick(a.ShareButton, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(caption);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void uploadSignsInFirstThenPosts() throws Exception {
		// The picarts.fb properties set up the Facebook session for this test. The photos folder's
		// file count shows how many posts were made.
		File photos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fb");
		photos.mkdirs();
		System.setProperty("picarts.fb.account", "1");
		System.clearProperty("picarts.fb.data");
		System.setProperty("picarts.fb.photos", photos.getPath());
		System.setProperty("picarts.fb.port", "0");
		// Signing out first makes the first upload go through the sign-in activity, and the flag
		// is cleared so no earlier upload is still pending.
		PicArtsActivity.facebook.logout(RuntimeEnvironment.getApplication());
		FullScreen.isLocalflag = false;
		FullScreen a = open(64, 48);
		// With no account the sign-in fails, and so does the upload.
		System.clearProperty("picarts.fb.account");
		upload(a, "first");
		Dialog uploading = ShadowDialog.getLatestDialog();
		// Without a session the upload starts PicArtsActivity for a result, and that activity
		// finishes as soon as its sign-in fails.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(Robolectric.buildActivity(PicArtsActivity.class, login).setup().get().isFinishing());
		shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		assertFalse(uploading.isShowing());
		System.setProperty("picarts.fb.account", "1");
		upload(a, "first");
		login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PicArtsActivity.class.getName(), login.getComponent().getClassName());
		// With an account the sign-in answers the editor's upload with RESULT_OK instead of
		// opening the tabs.
		Activity signIn = Robolectric.buildActivity(PicArtsActivity.class, login).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		waitFor(() -> "Posted to Facebook".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, photos.list().length);
		shadowOf(a).clearNextStartedActivities();
		// With the session still valid, the second upload starts no sign-in and posts straight
		// away.
		upload(a, "second");
		assertNull(shadowOf(a).getNextStartedActivity());
		waitFor(() -> photos.list().length == 2);
		PicArtsActivity.facebook.logout(RuntimeEnvironment.getApplication());
	}

	@Test
	public void facebookPhotoDownloadsWithProgressCircle() throws Exception {
		// The latch holds the server's reply so that the progress circle can be seen while the
		// download waits.
		File jpeg = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "fb.jpg"), 40, 30);
		byte[] body = Files.readAllBytes(jpeg.toPath());
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.jpg", ex -> {
			try { release.await(); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The photo edited before leaves a history that the downloaded one replaces.
		rotateDone(open(64, 48));
		// The server is stopped even if an assertion fails.
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.jpg";
			// A URL in the fb_data extra makes the editor download its photo instead of reading a
			// file.
			FullScreen a = Robolectric.buildActivity(FullScreen.class, new Intent().putExtra("fb_data", url)).setup().get();
			assertEquals(View.VISIBLE, a.progressBarDownload.getVisibility());
			release.countDown();
			// After the download the history is one entry holding the 40x30 photo, so undo is off.
			waitFor(() -> a.progressBarDownload.getVisibility() == View.INVISIBLE);
			assertEquals(40, shown(a).getWidth());
			assertEquals(30, BitmapFactory.decodeFile(FullScreen.filepaths[0]).getHeight());
			assertFalse(a.UndoButton.isClickable());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shareSaveAndPrintWithNoPictureYet() throws Exception {
		// The app's first Facebook photo, whose download fails: there is no history entry at all.
		java.util.Arrays.fill(FullScreen.filepaths, null);
		// Binding and then closing a socket leaves a free port with nothing listening, so the
		// download is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/p.jpg";
		FullScreen a = Robolectric.buildActivity(FullScreen.class, new Intent().putExtra("fb_data", url)).setup().get();
		waitFor(() -> a.progressBarDownload.getVisibility() == View.INVISIBLE);
		pick(a.ShareButton, 1);
		assertEquals("Failed to load the image", ShadowToast.getTextOfLatestToast());
		pick(a.ShareButton, 0);
		assertEquals("Failed to save the image", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the last check see only the toast that printing gives.
		ShadowToast.reset();
		pick(a.ShareButton, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Failed to save the image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backButtonAndBackKey() throws Exception {
		// Back inside a tool cancels it and restores the unturned 64-wide image; a second back
		// closes the editor, as the on-screen back button does.
		FullScreen a = open(64, 48);
		pick(a.CropButton, 1);
		a.LeftButton.performClick();
		back(a);
		assertEquals(View.VISIBLE, a.Main_TopBar.getVisibility());
		assertEquals(64, shown(a).getWidth());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
		FullScreen b = open(64, 48);
		b.BackButton.performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void printOutLoadsOrderPage() {
		// The page opens with the order URL loaded into webView1.
		Activity p = Robolectric.buildActivity(printOutActivity.class).setup().get();
		assertEquals("https://www.printorders.example/index.php/Order/create",
				shadowOf((WebView) p.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
