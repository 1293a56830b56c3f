package com.meldavo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.Meeting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times of the app. Database times are epoch milliseconds stored as text. Dates and
 * times of the event are shown in the current event's time zone (Event.getTimeZone), the device
 * zone being used only where a method says so.
 */
public class DateTimeUtils {

    /**
     * The current event's time zone, or the device zone when no event is open.
     */
    private static TimeZone getEventTimeZone() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return event != null ? event.getTimeZone() : TimeZone.getDefault();
    }

    /**
     * Calendar in the event's time zone for a database time (epoch ms as text); null when the
     * text is empty or not a number.
     */
    public static Calendar parseDatabaseTimeToCalendar(String epochMillis) {
        Long millis = parseMillis(epochMillis);
        return millis == null ? null : parseDatabaseTimeToCalendar(millis);
    }

    public static Calendar parseDatabaseTimeToCalendar(long epochMillis) {
        Calendar calendar = Calendar.getInstance(getEventTimeZone());
        calendar.setTimeInMillis(epochMillis);
        return calendar;
    }

    /**
     * Same as parseDatabaseTimeToCalendar, in the device time zone.
     */
    public static Calendar parseDatabaseTimeToCalendarWithoutTimezone(String epochMillis) {
        Long millis = parseMillis(epochMillis);
        if (millis == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static Long parseMillis(String epochMillis) {
        if (TextUtils.isEmpty(epochMillis)) {
            return null;
        }
        try {
            return Long.parseLong(epochMillis.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(epochMillis.trim());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    public static boolean is12HoursFormat(Context context) {
        return !android.text.format.DateFormat.is24HourFormat(context);
    }

    /** Pattern (android.text.format.DateFormat) of a session's start or end time. */
    public static String getSessionTimePattern(Context context) {
        return is12HoursFormat(context) ? "h:mm a" : "kk:mm";
    }

    /** Pattern of the time sections (start times) of the sessions list. */
    public static String getSessionSectionTimePattern(Context context) {
        return getSessionTimePattern(context);
    }

    /** Full date, e.g. "Monday, 12 May 2025", in the event's time zone. */
    public static String getFormattedDate(Context context, long millis) {
        return format("EEEEdMMMMyyyy", millis, getEventTimeZone());
    }

    /** Time without seconds in the event's time zone, 12- or 24-hour as the device is set. */
    public static String getFormattedTimeWithoutSeconds(Context context, long millis) {
        return formatPattern(is12HoursFormat(context) ? "h:mm a" : "HH:mm", millis, getEventTimeZone());
    }

    /** Time without seconds in the device time zone. */
    public static String getDefaultTimezoneFormattedTimeWithoutSeconds(Context context, long millis) {
        return formatPattern(is12HoursFormat(context) ? "h:mm a" : "HH:mm", millis, TimeZone.getDefault());
    }

    /** Medium date, e.g. "12 May 2025", in the device time zone (message lists). */
    public static String getMediumFormattedDate(Context context, long millis) {
        return format("dMMMyyyy", millis, TimeZone.getDefault());
    }

    /** Short day label of a day tab, e.g. "Mon, 12 May", in the event's time zone. */
    public static String getTitleTabFormattedDate(Context context, long millis) {
        return format("EEEdMMM", millis, getEventTimeZone());
    }

    /**
     * Short day label for a server date key "yyyy-MM-dd" (the date as given, no zone shift);
     * the text itself when it is not such a date.
     */
    public static String getTitleTabFormattedDate(Context context, String date) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format("EEEdMMM", parser.parse(date).getTime(), TimeZone.getTimeZone("UTC"));
        } catch (Exception e) {
            return date;
        }
    }

    /** Long day label of a day tab, e.g. "Monday, 12 May", in the event's time zone. */
    public static String getLongTabFormattedDate(Context context, long millis) {
        return format("EEEEdMMMM", millis, getEventTimeZone());
    }

    /** Section title of the meetings list (the meeting's day), in the event's time zone. */
    public static String getMeetingFormattedDate(Context context, long millis) {
        return format("EEEEdMMMMyyyy", millis, getEventTimeZone());
    }

    /** Section title of the "my day" list, in the event's time zone. */
    public static String getMyDayFormattedDate(Context context, long millis) {
        return format("EEEEdMMMM", millis, getEventTimeZone());
    }

    /** Midnight (event time zone) of the day holding millis. */
    public static long getStartOfDay(long millis) {
        Calendar calendar = parseDatabaseTimeToCalendar(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** True when both dates fall on the same day in the event's time zone. */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return getStartOfDay(date1.getTime()) == getStartOfDay(date2.getTime());
    }

    /** Time of a conversation entry (device time zone): the time when today, else date and time. */
    public static String getConversationTimeDateString(Date date) {
        return getConversationTimeDateStringWithTimezone(date, TimeZone.getDefault());
    }

    public static String getConversationTimeDateStringWithTimezone(Date date, TimeZone timeZone) {
        Calendar now = Calendar.getInstance(timeZone);
        Calendar then = Calendar.getInstance(timeZone);
        then.setTime(date);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return format(today ? "jjmm" : "dMMMjjmm", date.getTime(), timeZone);
    }

    private static String format(String skeleton, long millis, TimeZone timeZone) {
        Locale locale = Locale.getDefault();
        return formatPattern(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), millis, timeZone);
    }

    private static String formatPattern(String pattern, long millis, TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        formatter.setTimeZone(timeZone);
        return formatter.format(new Date(millis));
    }

    /**
     * Opens the calendar app's "new event" screen filled with the given values.
     */
    public static void addToCalendar(Context context, Calendar start, Calendar end, String title, String location, String description) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, description);
        if (start != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis());
        }
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds every meeting row of the cursor (Meeting columns) to the device calendar. The cursor
     * position is restored.
     */
    public static void addBulkMeetingsToCalendar(Context context, Cursor cursor) {
        if (context == null || cursor == null || cursor.getColumnIndex("START_DATE") < 0 || !hasCalendarPermission(context)) {
            return;
        }
        int position = cursor.getPosition();
        int added = 0;
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            Meeting meeting = new Meeting();
            meeting.initFromCursor(cursor);
            Attendee attendee = AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(meeting.getRemoteAttendeeUuid());
            String title = attendee != null ? attendee.getFullName() : LocalizationManager.getString("legend_meeting_set");
            if (insertCalendarEvent(context, meeting.getStartDate(), meeting.getEndDate(), title, meeting.getLocation(), LocalizationManager.getString("legend_meeting_set"))) {
                added++;
            }
        }
        cursor.moveToPosition(position);
        showAddedToast(context, added);
    }

    /**
     * Adds every session row (start/end epoch ms, title, location title, description) to the
     * device calendar.
     */
    public static void bulkAddToCalendar(Context context, List<ContentValues> rows) {
        if (context == null || rows == null || !hasCalendarPermission(context)) {
            return;
        }
        int added = 0;
        for (ContentValues row : rows) {
            Long start = parseMillis(row.getAsString(EntityColumns.START_TIME_EPOCH));
            Long end = parseMillis(row.getAsString(EntityColumns.END_TIME_EPOCH));
            if (start == null) {
                continue;
            }
            if (insertCalendarEvent(context, start, end != null ? end : start, row.getAsString(EntityColumns.TITLE),
                    row.getAsString(EntityColumns.LOCATION_TITLE), row.getAsString(EntityColumns.DESCRIPTION))) {
                added++;
            }
        }
        showAddedToast(context, added);
    }

    /**
     * Calendar write access; when missing, an activity asks the user for it (the action is then
     * repeated by the user).
     */
    private static boolean hasCalendarPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
        }
        return false;
    }

    private static boolean insertCalendarEvent(Context context, long start, long end, String title, String location, String description) {
        ContentResolver resolver = context.getContentResolver();
        long calendarId = -1;
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.VISIBLE + " = ?",
                new String[]{"1"}, CalendarContract.Calendars.IS_PRIMARY + " DESC")) {
            if (calendars != null && calendars.moveToFirst()) {
                calendarId = calendars.getLong(0);
            }
        } catch (Exception e) {
            return false;
        }
        if (calendarId < 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, getEventTimeZone().getID());
        try {
            return resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static void showAddedToast(Context context, int added) {
        Toast.makeText(context, LocalizationManager.getString(added > 0 ? "added_to_calendar" : "error_occured"), Toast.LENGTH_SHORT).show();
    }
}
