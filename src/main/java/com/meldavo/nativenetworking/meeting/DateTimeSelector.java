package com.meldavo.nativenetworking.meeting;

/**
 * Marks a time slot as selected inside the date/time chooser and gives the current selection.
 */
public interface DateTimeSelector {
	void selectDateTime(DateTimeLocationObject dateTimeLocationObject);

	DateTimeLocationObject getSelectedDateTimeLocationObject();
}
