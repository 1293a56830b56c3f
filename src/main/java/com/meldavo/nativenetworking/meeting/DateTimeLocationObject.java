package com.meldavo.nativenetworking.meeting;

/**
 * A meeting slot: date (yyyy-MM-dd), start time (HH:mm) and, when chosen, its location.
 */
public class DateTimeLocationObject {

	public String date;
	public String time;
	public LocationIdPair location;

	public DateTimeLocationObject(String date, String time, LocationIdPair location) {
		this.date = date;
		this.time = time;
		this.location = location;
	}
}
