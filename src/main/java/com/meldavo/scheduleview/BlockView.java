package com.meldavo.scheduleview;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.meldavo.database.generated.EntityColumns;

import java.util.Vector;

/**
 * One block of the timetable: the sessions of one location column that overlap in time. It spans
 * from the earliest start to the latest end of its sessions and shows the first title, with the
 * number of further sessions.
 */
public class BlockView extends TextView {

	private final Vector<ContentValues> sessions = new Vector<ContentValues>();
	private final int column;
	private long startTime = Long.MAX_VALUE;
	private long endTime = Long.MIN_VALUE;

	public BlockView(Context context, ContentValues session, int column) {
		super(context);
		this.column = column;
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(8, 4, 8, 4);
		setTextColor(Color.WHITE);
		setClickable(true);
		String trackColor = session.getAsString("trackColor");
		int color = Color.GRAY;
		if (!TextUtils.isEmpty(trackColor)) {
			try {
				color = Integer.parseInt(trackColor);
			} catch (NumberFormatException e) {
				// keeps the neutral colour
			}
		}
		setBackgroundColor(color);
		addSession(session);
	}

	public void addSession(ContentValues session) {
		sessions.add(session);
		startTime = Math.min(startTime, session.getAsLong(EntityColumns.SESSION.START_TIME_EPOCH));
		endTime = Math.max(endTime, session.getAsLong(EntityColumns.SESSION.END_TIME_EPOCH));
		String title = sessions.get(0).getAsString(EntityColumns.TITLE);
		setText(sessions.size() == 1 ? title : title + " (+" + (sessions.size() - 1) + ")");
	}

	public Vector<ContentValues> getSessions() {
		return sessions;
	}

	int getColumn() {
		return column;
	}

	long getStartTime() {
		return startTime;
	}

	long getEndTime() {
		return endTime;
	}
}
