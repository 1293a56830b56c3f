/*
 * Holds one user rating of an entity within an event. A Rating is built from a RATING_TABLE cursor
 * row, from a JSON object, or as a zeroed default for the current event. RatingQueries reads its
 * getters to write the row back. Only rating and submitted can change after construction.
 */
package com.meldavo.nativenetworking.database;

import android.database.Cursor;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating {
	private String entityUUID;
	private String eventUUID;
	private Integer rating;
	private long timestamp;
	//user api has submitted? 1 for true 0 for false
	private Integer submitted;
	

	public Rating(String entityUUID, String eventUUID, Integer rating, long timestamp, Integer submitted) {
		this.entityUUID = entityUUID;
		this.eventUUID = eventUUID;
		this.rating = rating;
		this.timestamp = timestamp;
		this.submitted = submitted;
		
	}
	
	/**
	 * Default for an entity not rated yet: it uses the current event's UUID, rating 0, timestamp 0
	 * and submitted 0.
	 */
	public Rating(String entityUUID) {
		this.entityUUID = entityUUID;
		this.eventUUID = EventsManager.getInstance().getCurrentEvent().getUuid(); 
		this.rating = 0;
		this.timestamp = 0l;
		this.submitted = 0;
		
	}

	public static Rating ratingFromCursor(Cursor cursor) {
		// Column names must match the RATING_TABLE definition in RatingQueries.
		String entityUUID = cursor.getString(cursor.getColumnIndex("ENTITY_UUID"));
		String eventUUID = cursor.getString(cursor.getColumnIndex("EVENT_UUID"));
		Integer rating = cursor.getInt(cursor.getColumnIndex("RATING"));
		Long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
		Integer submitted = cursor.getInt(cursor.getColumnIndex("SUBMITTED"));
		return new Rating(entityUUID, eventUUID, rating, timestamp.longValue(), submitted);
	}
	
	public static Rating ratingFromJSON(JSONObject json, String eventUUID) throws JSONException {
		if (json == null) {
			return null;
		}
		
		// Accepts a wrapper object: when a "rating" key is present, its value is read as a JSON
		// object and parsed in place of the outer one.
		if (json.has("rating")) {
			json = json.getJSONObject("rating");
		}
		
		String entityUUID = Utils.getStringFromJSON(json, "entityUUID");
		String eventUUIDFromJSON = Utils.getStringFromJSON(json, "eventUUID");
		String ratingStr = Utils.getStringFromJSON(json, "rating");
		String timestampStr = Utils.getStringFromJSON(json, "timestamp");
		String submittedStr = Utils.getStringFromJSON(json, "submitted");
		
		// A missing eventUUID falls back to the parameter, missing rating or submitted stay null,
		// and a missing timestamp becomes 0. A non-numeric string throws NumberFormatException.
		// For example, {"entityUUID":"a","rating":"4"} with event "e" gives entity a, event e,
		// rating 4, timestamp 0, submitted null.
		return new Rating(entityUUID, eventUUIDFromJSON == null ? eventUUID : eventUUIDFromJSON,
				ratingStr == null ? null : Integer.valueOf(ratingStr),
				timestampStr == null ? 0L : Long.parseLong(timestampStr),
				submittedStr == null ? null : Integer.valueOf(submittedStr));
	}

	public String getEntityUUID() {
		return entityUUID;
	}

	public String getEventUUID() {
		return eventUUID;
	}

	public Integer getRating() {
		return rating;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public Integer getSubmitted() {
		return submitted;
	}
	public void setSubmitted(Integer submitted) {
		this.submitted = submitted;
	}

	public void setRating(Integer rating) {
		this.rating = rating;
	}
	
}
