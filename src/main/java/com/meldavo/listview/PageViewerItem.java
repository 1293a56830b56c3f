/*
 * Holds a time in milliseconds together with the context needed to format it. getDate gives the
 * title tab format, while getLongDate and toString both give the long tab format, so anything that
 * displays the item through toString shows the long form.
 */
package com.meldavo.listview;

import android.content.Context;

import com.meldavo.utils.DateTimeUtils;

public class PageViewerItem {
	
	private Context context;
	private long millis;
	
	public PageViewerItem(Context context, long millis) {
		this.context = context;
		this.millis = millis;
	}
	
	public long getMillis() {
		return this.millis;
	}
	
	public String getDate() {
		return DateTimeUtils.getTitleTabFormattedDate(context, millis);
	}
	
	public String getLongDate() {
		return DateTimeUtils.getLongTabFormattedDate(context, millis);
	}
	
	@Override
	public String toString() {
		return DateTimeUtils.getLongTabFormattedDate(context, millis);
	}

}
