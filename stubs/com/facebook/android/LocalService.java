// Stand-in for Facebook's FQL and Graph API service, answered in process from an in-memory SQLite
// database (android.database.sqlite). A session's database gets the FQL tables below and the
// INSERT statements of the SQL file named by the system property picarts.fb.data (one statement
// per line, ending with ';'). Answers are the service's JSON text:
// - fql.query "query": an array of row objects; fql.multiquery "queries": an array of
//   {"name", "fql_result_set"} in the order given. The FQL runs as written once its FQL-only
//   parts are put into SQLite's terms: me() is the signed-in uid (a bound value), #queryN is that
//   query of the same multiquery (a WITH table), and a subquery after IN that names several
//   columns is read by its first. The attachment column (JSON text) goes out as JSON.
// - POST me/photos ("message", "picture"): the JPEG is stored in the photo folder (PhotoServer)
//   and added to the user's album 'PicArts - Sketch Studio Photos'; answers {"id": pid}.
// - POST <page id>/likes: records the like in page_like; answers true.
// An SQL error, or no session, answers an error object (Util.parseJson throws it as FacebookError).
package com.facebook.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class LocalService {

	static final String UPLOAD_ALBUM = "PicArts - Sketch Studio Photos";

	private static final String[] TABLES = {
		"user (uid INTEGER, name TEXT, pic_small TEXT)",
		"friend (uid1 INTEGER, uid2 INTEGER)",
		"album (aid TEXT, owner INTEGER, name TEXT, cover_pid TEXT, size INTEGER)",
		"photo (pid TEXT, aid TEXT, owner INTEGER, src TEXT, src_big TEXT)",
		"photo_tag (pid TEXT, subject INTEGER)",
		"stream (post_id TEXT, filter_key TEXT, is_hidden INTEGER, attachment TEXT)",
		"stream_filter (uid INTEGER, filter_key TEXT, type TEXT)",
		"page_like (page_id TEXT, uid INTEGER)"
	};

	static SQLiteDatabase open(String dataFile) throws IOException {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		for (String table : TABLES)
			db.execSQL("CREATE TABLE " + table);
		if (dataFile != null)
			for (String sql : new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8).split(";\\s*(\n|$)"))
				if (sql.trim().length() > 0)
					db.execSQL(sql);
		return db;
	}

	static String answer(Facebook fb, String graphPath, Bundle params) throws IOException {
		String uid = fb.uid;
		SQLiteDatabase db = fb.db;
		if (uid == null)
			return error(graphPath, "No session: sign in first");
		try {
			if (graphPath == null && "fql.query".equals(params.getString("method")))
				return fql(db, uid, params.getString("query")).toString();
			if (graphPath == null && "fql.multiquery".equals(params.getString("method")))
				return multiquery(db, uid, new JSONObject(params.getString("queries"))).toString();
			if ("me/photos".equals(graphPath))
				return upload(db, uid, params.getByteArray("picture"));
			if (graphPath != null && graphPath.endsWith("/likes")) {
				db.execSQL("INSERT INTO page_like (page_id, uid) VALUES (?, ?)",
						new Object[] {graphPath.substring(0, graphPath.indexOf('/')), uid});
				return "true";
			}
			return error(graphPath, "Unknown request");
		} catch (RuntimeException | JSONException e) {
			return error(graphPath, e.toString());
		}
	}

	private static JSONArray fql(SQLiteDatabase db, String uid, String query) throws JSONException {
		// #queryN -> queryN (a WITH table); IN (SELECT a, b FROM ...) -> IN (SELECT a FROM ...); me() -> ?
		String sql = query.replaceAll("#(\\w+)", "$1")
				.replaceAll("(?i)\\bIN\\s*\\(\\s*SELECT\\s+([\\w.]+)\\s*,[^()]*?\\s+FROM\\b", "IN (SELECT $1 FROM");
		String[] parts = sql.split("me\\(\\)", -1);
		String[] args = new String[parts.length - 1];
		Arrays.fill(args, uid);
		Cursor c = db.rawQuery(String.join("?", parts), args);
		JSONArray rows = new JSONArray();
		while (c.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER)
					row.put(name, c.getLong(i));
				else if (name.equals("attachment"))
					row.put(name, new JSONTokener(c.getString(i)).nextValue());
				else
					row.put(name, c.getString(i));
			}
			rows.put(row);
		}
		c.close();
		return rows;
	}

	private static JSONArray multiquery(SQLiteDatabase db, String uid, JSONObject queries) throws JSONException {
		JSONArray answer = new JSONArray();
		// Each query sees the ones given before it as WITH tables of their own names.
		String with = "";
		for (Iterator<String> names = queries.keys(); names.hasNext();) {
			String name = names.next();
			answer.put(new JSONObject().put("name", name)
					.put("fql_result_set", fql(db, uid, with + queries.getString(name))));
			with += (with.length() == 0 ? "WITH " : ", ") + name + " AS (" + queries.getString(name) + ") ";
		}
		return answer;
	}

	private static String upload(SQLiteDatabase db, String uid, byte[] picture) throws IOException {
		String pid = UUID.randomUUID().toString();
		Files.write(new File(System.getProperty("picarts.fb.photos"), pid + ".jpg").toPath(), picture);
		String url = PhotoServer.url(pid + ".jpg");
		Cursor c = db.rawQuery("SELECT aid FROM album WHERE owner = ? AND name = ?", new String[] {uid, UPLOAD_ALBUM});
		String aid = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (aid == null) {
			aid = uid + "_" + pid;
			db.execSQL("INSERT INTO album (aid, owner, name, size) VALUES (?, ?, ?, 0)", new Object[] {aid, uid, UPLOAD_ALBUM});
		}
		db.execSQL("INSERT INTO photo (pid, aid, owner, src, src_big) VALUES (?, ?, ?, ?, ?)",
				new Object[] {pid, aid, uid, url, url});
		// A new album takes its first photo as cover; an album with a cover keeps it.
		db.execSQL("UPDATE album SET size = size + 1, cover_pid = IFNULL(cover_pid, ?) WHERE aid = ?", new Object[] {pid, aid});
		return "{\"id\":\"" + pid + "\"}";
	}

	private static String error(String graphPath, String message) {
		if (graphPath == null)
			return "{\"error_code\":1,\"error_msg\":" + JSONObject.quote(message) + "}";
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":" + JSONObject.quote(message) + "}}";
	}
}
