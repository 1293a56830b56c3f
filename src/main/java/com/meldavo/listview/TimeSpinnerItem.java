package com.meldavo.listview;

import android.content.Context;
import android.text.format.DateFormat;

import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

/**
 * A start time of the sessions time selector, shown with the session section time pattern.
 */
public class TimeSpinnerItem {

	private Context context;
	private Calendar calendar;

	public TimeSpinnerItem(Context context, Calendar calendar) {
		this.context = context;
		this.calendar = calendar;
	}

	public long getMillis() {
		return calendar.getTimeInMillis();
	}

	@Override
	public String toString() {
		return String.valueOf(DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(context), calendar));
	}
}
