package com.meldavo.nativenetworking.meeting;

/**
 * Receives the meeting date (yyyy-MM-dd) and time (HH:mm) picked in a chooser dialog.
 */
public interface DateTimeSetter {
	void setDateTime(String date, String time);
}
