/*
 * Reads the value stored under one key of a JSON object and records whether it is an array, an
 * object or a string. It also keeps the value's text form, plus the typed array or object when the
 * value is one.
 */
package com.meldavo.nativenetworking.json;

import com.meldavo.logging.LoggingUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONValueParser {

	public boolean isArray;
	public boolean isObject;
	public boolean isString;
	
	public JSONArray arrayValue;
	public JSONObject objectValue;
	
	public String stringValue;

	public JSONValueParser(JSONObject mainObject, String key) {
		// Any failure, such as a missing key, is only printed. In that case every flag stays false
		// and all value fields stay null.
		try {
			Object value = mainObject.get(key);
			isArray = value instanceof JSONArray;
			isString = value instanceof String;
			isObject = value instanceof JSONObject;

			stringValue = (value.toString() == null ? "" : value.toString());
			LoggingUtils.logd("parsed object with value: " + stringValue + " isArray: " + isArray + ", isString: " + isString + ", isObject:" + isObject);
			
			if (isArray) {
				arrayValue = mainObject.getJSONArray(key);
			} else if (isObject) {
				objectValue = mainObject.getJSONObject(key);
			}
 			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
