/*
 * Exercises the app's Facebook sign-in and its requests against a local server that the
 * picarts.fb.* system properties configure. setUp fixes the account, seed data, photo folder and
 * port, and signs out so that each test starts with no session. Tests sign in through
 * loginFromWelcome, which taps the Welcome screen's login image and runs the PicArtsActivity that
 * tap starts. ask sends one request through AsyncFacebookRunner and blocks for the reply; fql and
 * albums build on it to send the same queries the app's screens send.
 */
package zenvara.PicArts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Me and my friends sorted by name; the seed gives three rows, with "Me Myself" sorting last.
	 */
	static final String FRIENDS = "SELECT uid, name, pic_small FROM user WHERE uid = me() OR uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY name";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Throwable {
		// Account "1" lets sign-in succeed; noAccountShowsFailureAndNoTabs clears this property to
		// make it fail.
		System.setProperty("picarts.fb.account", "1");
		System.setProperty("picarts.fb.data", new File(getClass().getResource("/fb/seed.sql").toURI()).getPath());
		// Uploads land in a fresh temporary folder per test, so the upload album never holds more
		// than one photo.
		System.setProperty("picarts.fb.photos", tmp.getRoot().getPath());
		System.setProperty("picarts.fb.port", "18765");
		// The Facebook object is static on PicArtsActivity, so a session from an earlier test
		// would survive without this logout.
		PicArtsActivity.facebook.logout(RuntimeEnvironment.getApplication());
		// editorUploadSignInReturnsToEditor sets this static flag to true; resetting it keeps the
		// other tests on the path that opens the tabs.
		FullScreen.isLocalflag = false;
	}

	/** Touches the Welcome screen's login image and runs the PicArtsActivity it starts. */
	static Activity loginFromWelcome() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// A down event followed by an up event at (1,1), making one full press.
		welcome.findViewById(R.id.imageViewIV).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		welcome.findViewById(R.id.imageViewIV).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The intent the Welcome screen started drives PicArtsActivity; getNextStartedActivity
		// removes it from the queue.
		return Robolectric.buildActivity(PicArtsActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
	}

	/** Sends a request as the app does and waits for its answer. */
	static String ask(String path, Bundle params, String method) throws Throwable {
		// Capacity 1 is enough: one request gives one reply, handed from the runner's thread to
		// this thread.
		final ArrayBlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
		new AsyncFacebookRunner(PicArtsActivity.facebook).request(path, params, method, new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				// Only onComplete fills the queue; if it is never called, poll returns null after
				// 10 seconds.
				answer.add(response);
			}
		}, null);
		return answer.poll(10, TimeUnit.SECONDS);
	}

	static JSONArray fql(String method, String key, String query) throws Throwable {
		Bundle params = new Bundle();
		params.putString("method", method);
		params.putString(key, query);
		// The reply is a bare JSON array, so it is wrapped as {"data": ...} for parseJson, which
		// takes an object. An error reply makes parseJson throw FacebookError, as the bad query in
		// queryAndMultiqueryAnswerSeededRows expects.
		return Util.parseJson("{\"data\":" + ask(null, params, "GET") + "}").getJSONArray("data");
	}

	static JSONArray albums() throws Throwable {
		// AlbumDisplay's multiquery, with CreateTab's owner "me()"
		JSONObject q = new JSONObject().put("query1", "SELECT aid, name, cover_pid,size FROM album WHERE owner=" + "me()")
				.put("query2", "SELECT pid, src FROM photo WHERE pid IN " + "(SELECT cover_pid FROM #query1)");
		// The multiquery reply is an array of {name, fql_result_set} objects in query order: index
		// 0 holds query1's albums and index 1 query2's cover photos.
		return fql("fql.multiquery", "queries", q.toString());
	}

	@Test
	public void loginImageSignsInAndOpensTabsAndLogoutSignsOut() {
		Activity login = loginFromWelcome();
		assertEquals(CreateTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Sign-in finishes the login activity after it starts the tabs, and leaves the session
		// valid.
		assertTrue(login.isFinishing() && PicArtsActivity.facebook.isSessionValid());
		// With isloginflag false, a fresh PicArtsActivity ends the session, which the next
		// assertion checks.
		PicArtsActivity.isloginflag = false;
		Robolectric.buildActivity(PicArtsActivity.class).setup();
		assertTrue(!PicArtsActivity.facebook.isSessionValid());
	}

	@Test
	public void noAccountShowsFailureAndNoTabs() {
		System.clearProperty("picarts.fb.account");
		Activity login = loginFromWelcome();
		assertEquals(login.getString(R.string._facebook_connection_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing() && !PicArtsActivity.facebook.isSessionValid());
	}

	@Test
	public void editorUploadSignInReturnsToEditor() {
		// Both flags are set as an upload from the editor would set them: the activity then
		// returns RESULT_OK instead of opening the tabs, and it clears isLocalflag.
		FullScreen.isLocalflag = true;
		PicArtsActivity.isloginflag = true;
		Activity login = Robolectric.buildActivity(PicArtsActivity.class).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!FullScreen.isLocalflag && PicArtsActivity.facebook.isSessionValid());
	}

	@Test
	public void queryAndMultiqueryAnswerSeededRows() throws Throwable {
		loginFromWelcome();
		JSONArray people = fql("fql.query", "query", FRIENDS);
		assertEquals(3, people.length());
		assertEquals("Alice Friend", people.getJSONObject(0).getString("name"));
		assertEquals("Me Myself", people.getJSONObject(2).getString("name"));
		JSONArray albums = albums();
		assertEquals("query1", albums.getJSONObject(0).getString("name"));
		JSONObject album = albums.getJSONObject(0).getJSONArray("fql_result_set").getJSONObject(0);
		assertEquals("Holidays", album.getString("name"));
		assertEquals(2, album.getInt("size"));
		// Cover photo URLs point at the photo server on the port set in setUp.
		assertEquals("http://127.0.0.1:18765/p2.jpg", albums.getJSONObject(1).getJSONArray("fql_result_set").getJSONObject(0).getString("src"));
		try {
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			params.putString("query", "SELECT nothing FROM nowhere");
			Util.parseJson(ask(null, params, "GET"));
			// Reached only if the reply to an unknown column and table parses without a
			// FacebookError.
			fail();
		} catch (FacebookError expected) {
		}
	}

	@Test
	public void uploadIsStoredWhereTheAlbumsTabFindsIt() throws Throwable {
		loginFromWelcome();
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		Bundle params = new Bundle();
		params.putString("message", "my sketch");
		params.putByteArray("picture", jpeg.toByteArray());
		// The POST answers with the new photo's id.
		String id = Util.parseJson(ask("me/photos", params, "POST")).getString("id");
		JSONArray albums = albums();
		// Row 1 of query1 is the album that uploads go into; with just this one photo in it, its
		// size is 1 and its cover is the new id.
		JSONObject album = albums.getJSONObject(0).getJSONArray("fql_result_set").getJSONObject(1);
		assertEquals("PicArts - Sketch Studio Photos", album.getString("name"));
		assertEquals(1, album.getInt("size"));
		assertEquals(id, album.getString("cover_pid"));
		String src = albums.getJSONObject(1).getJSONArray("fql_result_set").getJSONObject(1).getString("src");
		// selfPhotoAdapter's query: a subquery after IN naming two columns
		assertEquals(src, fql("fql.query", "query", "SELECT pid, src, src_big FROM photo WHERE aid IN " +
				"(SELECT aid, name FROM album WHERE owner=me() AND name = 'PicArts - Sketch Studio Photos')").getJSONObject(0).getString("src_big"));
		// The served length equals the JPEG's byte count, so the stored file is exactly the
		// uploaded bytes.
		assertEquals(jpeg.size(), new URL(src).openConnection().getContentLength());
		assertEquals(40, PicArtsActivity.downloadBitmap(new URL(src)).getWidth());
	}

	@Test
	public void likeIsRecorded() throws Throwable {
		loginFromWelcome();
		new LikeThisObject();
		JSONArray likes = new JSONArray();
		// The like is recorded in the background, so the query is polled up to 100 times, 20 ms
		// apart (about 2 s), until a row appears.
		for (int i = 0; i < 100 && likes.length() == 0; i++, Thread.sleep(20))
			likes = fql("fql.query", "query", "SELECT page_id FROM page_like WHERE uid = me()");
		assertEquals("19292868552", likes.getJSONObject(0).getString("page_id"));
	}
}
