/*
 * Holds a note's title and body and converts it to and from a JSONObject under the "title" and
 * "body" keys.
 */
package com.meldavo.favorites;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's note on an item: an optional title and a body, stored as {"title":…, "body":…}.
 */
public class Note {

	private static final String KEY_TITLE = "title";
	private static final String KEY_BODY = "body";

	private String title;
	private String body;

	public Note(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public Note(JSONObject jsonObject) throws JSONException {
		// A missing key leaves that field null instead of throwing.
		this(jsonObject.has(KEY_TITLE) ? jsonObject.getString(KEY_TITLE) : null,
				jsonObject.has(KEY_BODY) ? jsonObject.getString(KEY_BODY) : null);
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Putting a null value removes the key, so a null title or body is left out and reads
			// back as null.
			jsonObject.put(KEY_TITLE, title);
			jsonObject.put(KEY_BODY, body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
