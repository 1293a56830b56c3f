/*
 * Shows the time range and duration of one session, taken from the first row of its cursor.
 * getView copies that row into the shared contentValues field. configureSessionDetails then reads
 * the start and end epoch columns from it, formats a clock range through getClockString and
 * computes whole minutes. getCount reports one row when the cursor has data and zero otherwise, so
 * an empty result produces no row at all.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SessionInfoSectionAdapter extends MegCursorAdapter {

    /**
     * Reused across binds; copyCursorToContentValues refills it from the current row before it is
     * read.
     */
    private ContentValues contentValues = new ContentValues();
    String meglink;
    private String recurringSessionId, startTimeEpoch;
    Context context;
    int layout;

    public SessionInfoSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // A cursor with several rows still yields a single row, built from the first.
        if (cursor != null && cursor.getCount() > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
        }
        Cursor cursor = getCursor();
        // A closed cursor is skipped, and the view is returned without session details.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
                configureSessionDetails(convertView);
            }
        }
        return convertView;
    }

    private void configureSessionDetails(View convertView) {
        String start = (contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH));
        String end = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        // Both text views keep the visibility the layout gives them unless start and end are both
        // non-empty.
        if (time != null && !TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            time.setVisibility(View.VISIBLE);
            time.setText(String.format("%s: %s", LocalizationManager.getString("meg_time"), getClockString(start, end)));
        }

        TextView duration = (TextView) convertView.findViewById(R.id.duration);
        if (duration != null && !TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            duration.setVisibility(View.VISIBLE);
            // The values are epoch milliseconds, divided by 60000 with integer division. Start
            // 1000000 and end 4600000 give 60; a 90000 ms span gives 1, because the remainder is
            // dropped. A non-numeric value makes parseLong throw.
            long startLong = Long.parseLong(start);
            long endLong = Long.parseLong(end);
            String durationString = String.valueOf((endLong - startLong) / (60 * 1000));
            duration.setText(String.format("%s: %s %s", LocalizationManager.getString("duration"), durationString, LocalizationManager.getString("mins")));
        }
    }

    private String getClockString(String start, String end) {
        Calendar startCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(start);
        Calendar endCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(end);
        // Follows the device's 12/24-hour setting; in 12-hour mode a range reads like "09:05 AM -
        // 10:30 AM".
        String formatString = DateTimeUtils.is12HoursFormat(context) ? "hh:mm a" : "kk:mm";
        return DateFormat.format(formatString, startCalendar) + " - " + DateFormat.format(formatString, endCalendar);
    }

    private List<ContentValues> cursorToList(@NonNull Cursor c) {
        List<ContentValues> data = new ArrayList<ContentValues>();
        c.moveToFirst();
        do {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(c, contentValues);
            data.add(contentValues);

        } while (c.moveToNext());
        return data;
    }
}
