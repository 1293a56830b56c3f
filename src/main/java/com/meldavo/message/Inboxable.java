package com.meldavo.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * An item shown in the inbox and stored in the message table.
 */
public interface Inboxable {

	String getUuid();

	boolean isRead();

	long getDate();

	String getFormattedDate(Context context);

	int getType();

	ContentValues toContentValues();

	void initFromCursor(Cursor cursor);

	int getCellLayoutId();
}
