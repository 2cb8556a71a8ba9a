// Stand-in for the Facebook Android SDK's com.facebook.android.Util: only parseJson.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * Parses an answer of the service into an object; an error answer (Graph's {"error": {...}} or
	 * FQL's {"error_code": ..., "error_msg": ...}) is thrown as FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		if (json.has("error_code"))
			throw new FacebookError(json.optString("error_msg", "request failed"));
		return json;
	}
}
