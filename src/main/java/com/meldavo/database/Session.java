/*
 * Plain holder of one session's display fields: uuid is set at construction, and the rest are
 * public fields filled by callers. The time strings format startTime and endTime with the session
 * time pattern from DateTimeUtils, and getTimeString joins them as start, space, hyphen, space,
 * end.
 */
package com.meldavo.database;

import android.content.Context;
import android.text.format.DateFormat;

import com.meldavo.utils.DateTimeUtils;

/**
 * A session row as shown in "My Day": times are epoch milliseconds, 0 when unknown.
 */
public class Session {

	public String uuid;
	public String title;
	public String subtitle;
	public String location;
	public String imageUrl;
	public long startTime;
	public long endTime;

	public Session(String uuid) {
		this.uuid = uuid;
	}

	public String getTimeString(Context context) {
		return getStartTimeString(context) + " - " + getEndTimeString(context);
	}

	public String getStartTimeString(Context context) {
		return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), DateTimeUtils.parseDatabaseTimeToCalendar(startTime)));
	}

	public String getEndTimeString(Context context) {
		return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), DateTimeUtils.parseDatabaseTimeToCalendar(endTime)));
	}
}
