package com.meldavo.listview;

import android.content.Context;

import com.meldavo.utils.DateTimeUtils;

/**
 * A day of the sessions day selector: its time in milliseconds, shown as the formatted date.
 */
public class DateSpinnerItem {

	private Context context;
	private long millis;

	public DateSpinnerItem(Context context, long millis) {
		this.context = context;
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	public String getDate() {
		return DateTimeUtils.getFormattedDate(context, millis);
	}

	@Override
	public String toString() {
		return getDate();
	}
}
