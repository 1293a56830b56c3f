/*
 * Holds the fields shared by inbox messages and maps them to and from a database row.
 * toContentValues writes each field under the column-name constants, and initFromCursor reads the
 * same columns back, so the two must change together when a column is added. The TYPE_ constants
 * are the values kept in the type field, which the inbox adapter and fragment switch on to choose
 * how to draw and open a row. getFormattedDate turns the stored millisecond timestamp into a short
 * label for the list.
 */
package com.meldavo.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

public abstract class GenericMessage implements Inboxable {
	// MSG table keys
	public static final String UUID = "UUID";
	public static final String TYPE = "TYPE";
	public static final String DATE = "DATE";
	public static final String READ = "READ";
	public static final String TEXT = "TEXT";
	public static final String TITLE = "TITLE";
	public static final String URL = "URL";
	public static final String EVENT_UUID = "EVENT_UUID";

	public static final int TYPE_CONVERSATION = 1;
	public static final int TYPE_MEETING = 2;
	public static final int TYPE_PUSH = 3;
	public static final int TYPE_BEACON = 4;
	public static final int TYPE_SESSION_REMINDER = 5;

	/**
	 * Empty until getUuid generates one or initFromCursor loads the stored value.
	 */
	protected String uuid;
	/**
	 * Timestamp in milliseconds, the unit that DateFormat.format and the DateTimeUtils helpers are
	 * given.
	 */
	protected long date;
	protected String text;
	protected boolean isRead;
	protected String title;
	protected String url;
	protected int type;
	protected String eventUuid;

	@Override
	public String getUuid() {
		// A missing or empty uuid is replaced with a random one on first call, so an unsaved
		// message gets a key when toContentValues runs, and later calls return that same value.
		if (TextUtils.isEmpty(uuid)) {
			uuid = java.util.UUID.randomUUID().toString();
		}
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public boolean isRead() {
		return isRead;
	}

	public String getUrl() {
		return url;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	@Override
	public long getDate() {
		return date;
	}

	@Override
	public String getFormattedDate(Context context) {
		// Each day is reduced to an integer of the form yyyyMMdd in the default time zone, so two
		// timestamps on the same calendar day compare equal whatever their time of day.
		int currentDate = Integer.parseInt(DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString());
		int messageDate = Integer.parseInt(DateFormat.format("yyyyMMdd", date).toString());

		// Calendar subtracts a whole day with month and year rollover, so on the first of a month
		// this gives the last day of the previous month.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		int yesterdayDate = Integer.parseInt(DateFormat.format("yyyyMMdd", yesterday).toString());

		String stringToDisplay = null;
		// Today shows only the time, yesterday a localized word, and any other day, future days
		// included, a medium-length date.
		if (currentDate == messageDate) {
			stringToDisplay = DateTimeUtils.getDefaultTimezoneFormattedTimeWithoutSeconds(context, date);
		} else if (messageDate == yesterdayDate) {
			stringToDisplay = LocalizationManager.getString("yesterday");
		} else {
			stringToDisplay = DateTimeUtils.getMediumFormattedDate(context, date);
		}

		return stringToDisplay;
	}

	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEventUuid() {
		return eventUuid;
	}

	public void setEventUuid(String eventUuid) {
		this.eventUuid = eventUuid;
	}

	public Event getEvent() {
		return EventsManager.getInstance().getEventWithUuid(eventUuid);
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(UUID, getUuid());
		values.put(TEXT, text);
		values.put(DATE, String.valueOf(date));
		// Stored as a boolean column, which initFromCursor reads back expecting 1 for true.
		values.put(READ, isRead);
		values.put(TYPE, type);
		values.put(TITLE, title);
		values.put(URL, url);
		values.put(EVENT_UUID, eventUuid);
		return values;
	}

	@Override
	public void initFromCursor(Cursor cursor) {
		// Column indexes are looked up by name, so the cursor must include every column that
		// toContentValues writes; the stored uuid replaces any generated one.
		uuid = cursor.getString(cursor.getColumnIndex(UUID));
		title = cursor.getString(cursor.getColumnIndex(TITLE));
		text = cursor.getString(cursor.getColumnIndex(TEXT));
		// Any stored value other than 1 is taken as unread.
		isRead = cursor.getShort(cursor.getColumnIndex(READ)) == 1;
		date = cursor.getLong(cursor.getColumnIndex(DATE));
		eventUuid = cursor.getString(cursor.getColumnIndex(EVENT_UUID));
		type = cursor.getShort(cursor.getColumnIndex(TYPE));
		url = cursor.getString(cursor.getColumnIndex(URL));
	}
}
