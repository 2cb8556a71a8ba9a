/*
 * Drives the app's tabbed Facebook screens in Robolectric against seeded data, starting each time
 * from the Welcome screen's login. seed runs once and writes a SQL script of users, friends,
 * albums, photos, tags and news-feed posts into a temporary folder, with a PNG for nearly every
 * photo URL. setUp points the picarts.fb.* properties at that folder and resets the static state
 * the screens share: the current tab, the last photo displays, the session and isLocalflag. signIn
 * goes from Welcome through PicArtsActivity to CreateTab and keeps that controller in tabs.
 * waitFor idles the main looper until the background replies arrive, and the helpers read rows,
 * cells and dialogs from the screens.
 */
package zenvara.PicArts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Facebook tabs and the uploads adapter, each run from the Welcome screen's login through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/** Made once: downloads that a finished test left queued still find their files. */
	static File dir;
	/**
	 * Holds the INSERT statements that row appends; seed writes it to seed.sql once, at the end.
	 */
	static StringBuilder sql = new StringBuilder();

	/**
	 * Kept so that rotationResizesTheOpenDisplays can send a configuration change to the running
	 * tabs.
	 */
	ActivityController<CreateTab> tabs;
	/**
	 * Kept so that menuExitAndLogout can check that logout leaves the Welcome screen running.
	 */
	WelcomeActivity welcome;

	@Before
	public void setUp() throws Exception {
		// Makes the tabs open on index 2, the user's own photos, whose tab the tests expect to be
		// pressed after signIn.
		CreateTab.currentTab = 2;
		CreateTab.showphoto = CreateTab.showfdphoto = CreateTab.showalbum = false;
		// These statics point at the last display of each kind; clearing them stops a test from
		// reading a previous test's screen.
		PhotoDisplayActivity.fdp = null;
		PhotoDisplayTest.albft = null;
		PhotoDisplayNewsFeed.newsp = null;
		PicArtsActivity.facebook.logout(RuntimeEnvironment.getApplication());
		FullScreen.isLocalflag = false;
		// Seeds only once per JVM run, so the folder and its files stay in place for downloads
		// that earlier tests left queued.
		if (dir == null)
			seed();
		System.setProperty("picarts.fb.account", "1");
		System.setProperty("picarts.fb.photos", dir.getPath());
		System.setProperty("picarts.fb.port", "18765");
		System.setProperty("picarts.fb.data", new File(dir, "seed.sql").getPath());
	}

	static void seed() throws Exception {
		dir = Files.createTempDirectory("tabs").toFile();
		dir.deleteOnExit();
		// Me (1) and three friends; Anna has an empty album and one with a cover, Dan has none.
		row("user (uid, name, pic_small)", "1, 'Carl Me', '" + url("u1") + "'", "2, 'Anna Bell', '" + url("u2") + "'",
				"3, 'Dan Brown', '" + url("u3") + "'", "4, 'Alan Ray', '" + url("u4") + "'");
		row("friend (uid1, uid2)", "1, 2", "1, 3", "1, 4");
		// Cover 0 marks an empty album. User 1 has three albums (Trip, Empty and the upload
		// album); the upload album's cover up0 is redrawn 12 pixels wide, so its cover can be told
		// apart from 8-pixel thumbnails.
		row("album (aid, owner, name, cover_pid, size)", "'a1', 1, 'Trip', 'p2', 2", "'a3', 1, 'Empty', 0, 0",
				"'a4', 2, 'Drafts', 0, 0", "'a2', 2, 'Beach', 'p3', 1", "'a9', 1, 'PicArts - Sketch Studio Photos', 'up0', 5");
		photo("p1", "a1");
		photo("p2", "a1");
		photo("p3", "a2");
		// Photos whose thumbnails the server does not have: the last of Trip, the first upload.
		row("photo (pid, aid, owner, src, src_big)", "'gone1', 'a1', 1, '" + url("gone") + "', ''", "'gone9', 'a9', 1, '" + url("gone") + "', ''");
		// Five uploads, up0 to up4, plus gone9, whose thumbnail is never served.
		for (int i = 0; i < 5; i++)
			photo("up" + i, "a9");
		// Overwrites the 8-pixel up0.png that photo() wrote with a 12-pixel one.
		png("up0", 12);
		// 48 photos that tag user 1, in an album absent from the album table. At four per row they
		// make 12 rows: 10 from the first 40 and 2 from the 8 loaded on scroll.
		for (int i = 0; i < 48; i++) {
			photo("t" + i, "a0");
			row("photo_tag (pid, subject)", "'t" + i + "', 1");
		}
		row("stream_filter (uid, filter_key, type)", "1, 'nf', 'newsfeed'");
		// s2 is hidden, s3 has only a link, s5's image is never served and s6 has no media, so the
		// news tab expects one row whose third cell stays invisible.
		row("stream (post_id, filter_key, is_hidden, attachment)", feed("s1", 0, "[{\"src\":\"" + url("n1") + "\"},{\"src\":\"" + url("n1_b") + "\"}]"),
				feed("s2", 1, "[{\"src\":\"" + url("n2") + "\"}]"), "'s3', 'nf', 0, '{\"media\":[{\"type\":\"link\"}]}'",
				feed("s4", 0, "[{\"src\":\"" + url("n4") + "\"}]"), feed("s5", 0, "[{\"src\":\"" + url("gone") + "\"}]"), "'s6', 'nf', 0, '[]'");
		// No PNG is written for "gone", so every URL that uses that name fails to download.
		for (String n : new String[] {"u1", "u2", "u3", "u4", "n1", "n1_b", "n2", "n4"})
			png(n, 8);
		Files.write(file("seed.sql").toPath(), sql.toString().getBytes("UTF-8"));
	}

	static File file(String name) {
		File f = new File(dir, name);
		// deleteOnExit removes files in reverse order of registration; dir was registered first,
		// so it is removed after the files inside it.
		f.deleteOnExit();
		return f;
	}

	static String url(String name) {
		return "http://127.0.0.1:18765/" + name + ".png";
	}

	static void row(String table, String... values) {
		for (String v : values)
			sql.append("INSERT INTO ").append(table).append(" VALUES (").append(v).append(");\n");
	}

	static void photo(String pid, String aid) throws Exception {
		// Every photo is owned by user 1, with a thumbnail at pid.png and a large version at
		// pid_b.png.
		row("photo (pid, aid, owner, src, src_big)", "'" + pid + "', '" + aid + "', 1, '" + url(pid) + "', '" + url(pid + "_b") + "'");
		png(pid, 8);
		// Thumbnails are 8 pixels wide and large versions 16, so the tests tell them apart by
		// width.
		png(pid + "_b", 16);
	}

	static String feed(String post, int hidden, String images) {
		// Builds a stream row whose attachment JSON holds the given images under
		// media[0].photo.images.
		return "'" + post + "', 'nf', " + hidden + ", '{\"media\":[{\"photo\":{\"images\":" + images + "}}]}'";
	}

	static void png(String name, int width) throws Exception {
		// Height is three quarters of the width: 8 gives 6, 12 gives 9 and 16 gives 12.
		Bitmap b = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3b9859);
		FileOutputStream out = new FileOutputStream(file(name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Touches the Welcome screen's login image; PicArtsActivity signs in and opens the tabs. */
	CreateTab signIn() {
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View login = welcome.findViewById(R.id.imageViewIV);
		login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The intent the Welcome screen started drives PicArtsActivity, which signs in and starts
		// the tabs.
		Activity login2 = Robolectric.buildActivity(PicArtsActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		// Fails when another test run holds the stand-in's port.
		assertTrue(PicArtsActivity.facebook.isSessionValid());
		// setup() runs the tabs through their start; the controller stays in tabs for later
		// configuration changes.
		tabs = Robolectric.buildActivity(CreateTab.class, shadowOf(login2).getNextStartedActivity()).setup();
		return tabs.get();
	}

	/** Runs the main looper until the background answers make the condition true. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 1000 rounds of idling plus 10 ms, about 10 seconds; the final assertion reports
		// a timeout as a failure.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	void tab(int index) {
		// Idling after the click lets the chosen tab create its activity before the test reads it.
		tabs.get().getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Activity child(ActivityGroup group, String id) {
		return group.getLocalActivityManager().getActivity(id);
	}

	/** The view a group shows now. */
	static View shown(ActivityGroup group) {
		// The first child of the group's content view is the screen the group shows now; tests
		// compare it by identity after each navigation or back.
		return ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The width of an album row's cover, 0 while it shows none. */
	static int cover(View row) {
		ImageView i = (ImageView) row.findViewById(R.id.imageViewPreview);
		return i.getDrawable() == null ? 0 : ((BitmapDrawable) i.getDrawable()).getBitmap().getWidth();
	}

	/** Presses back as the device does: the tabs get the window's keys; the focus is in a tab's screen. */
	static void back(CreateTab t, View focus) {
		assertTrue(focus.requestFocus());
		EditorTest.back(t);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Cell (0..3) of a photo row, in its own FrameLayout. */
	static ImageView cell(ListView list, int row, int cell) {
		// Each row holds up to four FrameLayouts, each holding one ImageView.
		return (ImageView) ((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(cell)).getChildAt(0);
	}

	static ListView photos(Activity display, final int rows) throws Exception {
		final ListView list = (ListView) display.findViewById(R.id.listViewPic);
		// The count includes the footer row, hence rows + 1; the wait also requires at least one
		// laid-out child.
		waitFor(() -> list.getAdapter().getCount() == rows + 1 && list.getChildCount() > 0);
		return list;
	}

	/** The dialog's picture (loadPhoto gives it the photo's index as id). */
	static ImageView enlarged(Dialog dialog) {
		return (ImageView) ((ViewGroup) dialog.findViewById(R.id.layout_root)).getChildAt(0);
	}

	static View footer(ListView list) {
		// The footer is the adapter's last position, built here on its own so its texts and
		// progress can be read.
		return ((HeaderViewListAdapter) list.getAdapter()).getView(list.getAdapter().getCount() - 1, null, list);
	}

	String nextStarted() {
		// Takes the next intent the application started, checks that it opens FullScreen and
		// returns the fb_data extra, the URL handed to the editor.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("fb_data");
	}

	static ListView rows(Activity a, int id, final int count) throws Exception {
		final ListView list = (ListView) a.findViewById(id);
		// Waits until the adapter and the laid-out children both reach count, so getChildAt works
		// for every row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list;
	}

	/** Opens the Friends tab and waits for its list of all four people. */
	Activity friendsTab() throws Exception {
		tab(1);
		Activity friends = child(FriendGroup.group, "FacebookFriendActivity");
		waitFor(() -> friends.findViewById(R.id.historylist) != null);
		rows(friends, R.id.historylist, 4);
		return friends;
	}

	@Test
	public void albumsOpenPhotosEditorAndEnlargedDialog() throws Exception {
		signIn();
		tab(0);
		// User 1's three albums: Trip, Empty, and the upload album at index 2.
		ListView albums = rows(child(AlbumGroup.group, "AlbumDisplay"), R.id.Albumlist, 3);
		final View trip = albums.getChildAt(0);
		assertEquals("Trip", text(trip, R.id.textViewName));
		assertEquals("(2)", text(trip, R.id.textViewPNum));
		// Each album shows the photo its cover_pid names; the empty one shows none.
		waitFor(() -> cover(albums.getChildAt(2)) == 12);
		assertEquals(8, cover(trip));
		assertEquals(0, cover(albums.getChildAt(1)));
		albums.performItemClick(trip, 0, 0);
		// Trip names p1, p2 and gone1, which fit in one row of four.
		ListView list = photos(PhotoDisplayTest.albft, 1);
		assertSame(PhotoDisplayTest.albft.getWindow().getDecorView(), shown(AlbumGroup.group));
		assertEquals("Photo all loaded", text(footer(list), R.id.textView1));
		// gone1's thumbnail never downloads, so the third cell stays invisible.
		assertEquals(View.INVISIBLE, cell(list, 0, 2).getVisibility());
		cell(list, 0, 0).performClick();
		assertEquals(url("p1_b"), nextStarted());
		// Long press: the enlarged photo; a tap on it moves to the next one.
		cell(list, 0, 0).performLongClick();
		final Dialog first = ShadowDialog.getLatestDialog();
		final ImageView big = enlarged(first);
		// The dialog shows p1's large version, which is 16 pixels wide.
		waitFor(() -> big.getDrawable() != null && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 16);
		touch(big);
		assertFalse(first.isShowing());
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(next.isShowing());
		// The next dialog's picture has id 1, p2's index in the album.
		assertEquals(1, enlarged(next).getId());
		// The last downloaded photo has no next one, though the album names one more.
		touch(enlarged(next));
		assertTrue(next.isShowing());
	}

	static void touch(View v) {
		// Sends only ACTION_DOWN, which is enough for the enlarged picture to move on.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void friendsWithHeadersOpenAlbumsPhotosAndEditor() throws Exception {
		signIn();
		ListView list = rows(friendsTab(), R.id.historylist, 4);
		// People are sorted by name (Alan, Anna, Carl, Dan), and only the first name under each
		// letter shows a section header.
		assertEquals("Alan Ray", text(list.getChildAt(0), R.id.historytext));
		assertEquals("A", ((TextView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.section)).getChildAt(0)).getText());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.section).getVisibility());
		assertEquals("Anna Bell", text(list.getChildAt(1), R.id.historytext));
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Anna's two albums: Drafts, which is empty, at index 0 and Beach at index 1.
		ListView albums = rows(child(FriendGroup.group, "Photodisplay"), R.id.Albumlist, 2);
		assertEquals("Beach", text(albums.getChildAt(1), R.id.textViewName));
		waitFor(() -> cover(albums.getChildAt(1)) == 8);
		assertEquals(0, cover(albums.getChildAt(0)));
		albums.performItemClick(albums.getChildAt(1), 1, 1);
		ListView photos = photos(PhotoDisplayTest.albft, 1);
		assertSame(PhotoDisplayTest.albft.getWindow().getDecorView(), shown(FriendGroup.group));
		cell(photos, 0, 0).performClick();
		assertEquals(url("p3_b"), nextStarted());
	}

	@Test
	public void friendFilterIsCaseInsensitiveAndEmptyKeepsAll() throws Exception {
		signIn();
		Activity friends = friendsTab();
		EditText filter = (EditText) friends.findViewById(R.id.editText1);
		filter.setText("bE");
		// "bE" matches only "Anna Bell" once case is ignored.
		ListView list = rows(friends, R.id.historylist, 1);
		assertEquals("Anna Bell", text(list.getChildAt(0), R.id.historytext));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Picking a friend stores that friend's uid in the static owner.
		assertEquals("2", fdAlbumDisplay.owner);
		// The list behind the friend's albums is rebuilt at once.
		filter.setText("");
		assertEquals(4, ((ListView) friends.findViewById(R.id.historylist)).getAdapter().getCount());
	}

	@Test
	public void backFromFriendPhotosToAlbumsToFriends() throws Exception {
		CreateTab t = signIn();
		tab(3);
		Activity friends = friendsTab();
		// Three backs follow: photos to albums, albums to the friend list, and from the list the
		// tabs finish.
		ListView list = rows(friends, R.id.historylist, 4);
		View friendList = shown(FriendGroup.group);
		list.performItemClick(list.getChildAt(1), 1, 1);
		ListView albums = rows(child(FriendGroup.group, "Photodisplay"), R.id.Albumlist, 2);
		View albumView = shown(FriendGroup.group);
		albums.performItemClick(albums.getChildAt(1), 1, 1);
		back(t, photos(PhotoDisplayTest.albft, 1));
		assertSame(albumView, shown(FriendGroup.group));
		back(t, albums);
		assertSame(friendList, shown(FriendGroup.group));
		assertFalse(t.isFinishing());
		back(t, friends.findViewById(R.id.editText1));
		assertTrue(t.isFinishing());
	}

	@Test
	public void friendWithoutAlbumsShowsNoAlbum() throws Exception {
		signIn();
		ListView list = rows(friendsTab(), R.id.historylist, 4);
		assertEquals("Dan Brown", text(list.getChildAt(3), R.id.historytext));
		list.performItemClick(list.getChildAt(3), 3, 3);
		final Activity albums = child(FriendGroup.group, "Photodisplay");
		// Dan owns no album, so the screen ends with its "No album" text shown.
		waitFor(() -> albums.findViewById(R.id.albumnofound).getVisibility() == View.VISIBLE);
		assertEquals("No album", text(albums.getWindow().getDecorView(), R.id.albumnofound));
		assertEquals(View.GONE, albums.findViewById(R.id.progressBarAlbum).getVisibility());
	}

	@Test
	public void myPhotosLoad40ThenEightMorePerScroll() throws Exception {
		signIn();
		// Ten rows hold the first 40 tagged photos.
		ListView list = photos(PhotoDisplayActivity.fdp, 10);
		final View footer = footer(list);
		// The first 40 are in when the footer's progress goes.
		waitFor(() -> footer.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		cell(list, 0, 1).performClick();
		// Photos come in pid order, so row 0, cell 1 is t1, and a tap opens its large version.
		assertEquals(url("t1_b"), nextStarted());
		// The last of the 40 downloaded has no next one yet.
		PhotoDisplayActivity.fdp.loadPhoto(39);
		Dialog last = ShadowDialog.getLatestDialog();
		touch(enlarged(last));
		assertTrue(last.isShowing());
		last.dismiss();
		// Scrolling to row 10 loads the remaining 8 photos, making 12 rows.
		list.setSelection(10);
		photos(PhotoDisplayActivity.fdp, 12);
		// The footer text stays empty while more photos may come.
		assertEquals("", text(footer, R.id.textView1));
		list.setSelection(12);
		waitFor(() -> "Photo all loaded".equals(text(footer, R.id.textView1))
				&& cell(list, 11 - list.getFirstVisiblePosition(), 3).getVisibility() == View.VISIBLE);
		// 12 photo rows plus the footer.
		assertEquals(13, list.getAdapter().getCount());
	}

	@Test
	public void newsFeedShowsAttachedPhotos() throws Exception {
		signIn();
		tab(3);
		// The news feed gives one row, holding the photos of s1 and s4.
		ListView list = photos(PhotoDisplayNewsFeed.newsp, 1);
		waitFor(() -> cell(list, 0, 1).getDrawable() != null);
		assertEquals(View.INVISIBLE, cell(list, 0, 2).getVisibility());
		cell(list, 0, 0).performClick();
		assertEquals(url("n1_b"), nextStarted());
		cell(list, 0, 1).performClick();
		assertEquals(url("n4"), nextStarted());
		// The long press enlarges the last photo shown, which has no next.
		cell(list, 0, 1).performLongClick();
		Dialog last = ShadowDialog.getLatestDialog();
		touch(enlarged(last));
		assertTrue(last.isShowing());
	}

	@Test
	public void tabStylesAndBackInsideAlbums() throws Exception {
		CreateTab t = signIn();
		TextView albumTab = (TextView) t.getTabHost().getTabWidget().getChildTabViewAt(0);
		TextView photoTab = (TextView) t.getTabHost().getTabWidget().getChildTabViewAt(2);
		// Index 2 is current after signIn, so the photo tab shows its pressed style.
		assertEquals(R.drawable.buttonmiddlepressed, shadowOf(photoTab.getBackground()).getCreatedFromResId());
		tab(0);
		// Selecting album tab 0 gives it the pressed style and puts the photo tab back to its
		// unpressed style.
		assertEquals(R.drawable.buttonleftpressed11, shadowOf(albumTab.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.buttonmiddle, shadowOf(photoTab.getBackground()).getCreatedFromResId());
		ListView albums = rows(child(AlbumGroup.group, "AlbumDisplay"), R.id.Albumlist, 3);
		View albumList = shown(AlbumGroup.group);
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		ListView photos = photos(PhotoDisplayTest.albft, 1);
		assertNotSame(albumList, shown(AlbumGroup.group));
		back(t, photos);
		assertSame(albumList, shown(AlbumGroup.group));
		assertFalse(t.isFinishing());
		tab(2);
		// Leaving the album tab puts it back to its unpressed left style.
		assertEquals(R.drawable.buttonleft11, shadowOf(albumTab.getBackground()).getCreatedFromResId());
		back(t, photos(PhotoDisplayActivity.fdp, 10));
		// Back on the photo tab, whose screen opened no deeper screen, finishes the tabs.
		assertTrue(t.isFinishing());
	}

	@Test
	public void menuExitAndLogout() throws Exception {
		CreateTab t = signIn();
		RoboMenu menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		// Item 1 is Exit and item 0 is Logout.
		assertEquals("Exit", menu.getItem(1).getTitle());
		((RoboMenuItem) menu.getItem(1)).click();
		assertTrue(t.isFinishing());
		t = signIn();
		menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		assertEquals("Logout", menu.getItem(0).getTitle());
		((RoboMenuItem) menu.getItem(0)).click();
		assertTrue(t.isFinishing());
		// Logout starts PicArtsActivity, which ends the session and finishes, leaving the Welcome
		// screen running.
		Activity logout = Robolectric.buildActivity(PicArtsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertFalse(PicArtsActivity.facebook.isSessionValid());
		assertTrue(logout.isFinishing());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void rotationResizesTheOpenDisplays() throws Exception {
		signIn();
		tab(3);
		ListView news = photos(PhotoDisplayNewsFeed.newsp, 1);
		tab(2);
		ListView mine = photos(PhotoDisplayActivity.fdp, 10);
		int width = tabs.get().getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(width / 4, cell(mine, 0, 0).getLayoutParams().width);
		// In landscape, the same photo display stays in place and its cells are resized to a
		// quarter of the new, wider width.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = tabs.get().getResources().getConfiguration();
		tabs.configurationChange(land);
		shadowOf(Looper.getMainLooper()).idle();
		int turned = tabs.get().getWindowManager().getDefaultDisplay().getWidth();
		assertTrue(turned > width);
		assertSame(PhotoDisplayActivity.fdp, child(tabs.get(), "phototab"));
		assertEquals(turned / 4, cell(mine, 0, 0).getLayoutParams().width);
		// A news row built after the change gets the new quarter width too.
		assertEquals(turned / 4, ((ImageView) ((ViewGroup) ((ViewGroup) news.getAdapter().getView(0, null, news)).getChildAt(0)).getChildAt(0)).getLayoutParams().width);
	}

	@Test
	public void errorRepliesStopTheSpinners() throws Exception {
		// Signed out, as when the session has expired: every request is answered with an error.
		Activity albums = Robolectric.buildActivity(AlbumDisplay.class).setup().get();
		// These screens are built without signIn, so each request they send fails.
		Activity friendAlbums = Robolectric.buildActivity(fdAlbumDisplay.class).setup().get();
		Activity friends = Robolectric.buildActivity(FacebookFriendActivity.class).setup().get();
		ListView list = new ListView(albums);
		list.setAdapter(new selfPhotoAdapter(albums, list));
		View footer = footer(list);
		// The album and friend spinners must be GONE and the uploads footer's progress INVISIBLE.
		waitFor(() -> albums.findViewById(R.id.progressBarAlbum).getVisibility() == View.GONE
				&& friendAlbums.findViewById(R.id.progressBarAlbum).getVisibility() == View.GONE
				&& friends.findViewById(R.id.progressBarfd).getVisibility() == View.GONE
				&& footer.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void unreadableRepliesAreAskedForAgain() throws Exception {
		signIn();
		tab(3);
		photos(PhotoDisplayNewsFeed.newsp, 1);
		tab(0);
		ListView albums = rows(child(AlbumGroup.group, "AlbumDisplay"), R.id.Albumlist, 3);
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		photos(PhotoDisplayTest.albft, 1);
		// A reply cut off on its way.
		String cut = "[{\"pid\":";
		// Each display's own PhotoRequestListener gets the truncated reply as if the server had
		// sent it.
		Runnable[] replies = { () -> PhotoDisplayActivity.fdp.new PhotoRequestListener().onComplete(cut, null),
				() -> PhotoDisplayTest.albft.new PhotoRequestListener().onComplete(cut, null),
				() -> PhotoDisplayNewsFeed.newsp.new PhotoRequestListener().onComplete(cut, null) };
		for (Runnable reply : replies) {
			// Cleared first, so the assertion sees the toast from this reply and not from the one
			// before.
			ShadowToast.reset();
			reply.run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Facebook doesn't return correct data, will be refreshing....", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void cancelledCaptureOpensNothingAndAFileUriPickOpensTheEditor() throws Exception {
		CreateTab t = signIn();
		shadowOf((Activity) t).clearNextStartedActivities();
		// A cancelled result for request 111 must start nothing.
		t.onActivityResult(111, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf((Activity) t).getNextStartedActivityForResult());
		File pic = EditorTest.photo(new File(dir, "picked.jpg"), 8, 8);
		// Request 123 with a file: Uri stores the file's path in WelcomeActivity.filepath and
		// opens FullScreen, which nextStarted checks.
		t.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		assertEquals(pic.getPath(), WelcomeActivity.filepath);
		nextStarted();
	}

	@Test
	public void selfPhotoAdapterRowsOfFourAndNoUploads() throws Exception {
		CreateTab t = signIn();
		ListView list = new ListView(t);
		final selfPhotoAdapter adapter = new selfPhotoAdapter(t, list);
		list.setAdapter(adapter);
		final View footer = footer(list);
		// Of the six upload-album photos, gone9 fails, leaving up0 to up4: five photos in rows of
		// four make 2 rows.
		waitFor(() -> adapter.getCount() == 2 && "Photos all loaded".equals(text(footer, R.id.textView1)));
		// The photo whose download failed gets no cell, and the last one shown has no next.
		assertTrue(((BitmapDrawable) ((ImageView) adapter.getView(0, null, list).findViewById(0)).getDrawable()).getBitmap() != null);
		// Index 4 is up4, the last photo shown.
		adapter.loadPhoto(4);
		Dialog last = ShadowDialog.getLatestDialog();
		touch(enlarged(last));
		assertTrue(last.isShowing());
		// Dan has uploaded nothing through the app.
		PicArtsActivity.facebook.logout(t);
		// Account 3 is Dan, who owns no album.
		System.setProperty("picarts.fb.account", "3");
		t = signIn();
		ListView none = new ListView(t);
		none.setAdapter(new selfPhotoAdapter(t, none));
		final View footer2 = footer(none);
		waitFor(() -> text(footer2, R.id.textView1).startsWith("You havn't uploaded any photos"));
		// Only the footer remains: no photo rows.
		assertEquals(0, none.getAdapter().getCount() - 1);
	}
}
