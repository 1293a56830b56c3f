/*
 * Turns either a networking meeting or a session into one flat row value, copying its times and
 * display strings once, at construction. Meeting rows look up the attendee on the other side to
 * pick their title, subtitle and image, while session rows take these straight from the session.
 * The date field holds the start of the start day, and the two state checks compare the stored
 * start and end times against the clock at the moment they are called.
 */
package com.meldavo.favorites;

import android.content.Context;

import androidx.annotation.NonNull;

import com.meldavo.database.Session;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.utils.DateTimeUtils;

/**
 * Data holder for each row of Recycle View of MyDay feed.
 **/
public class MyDayListItem {

    private String uuid;
    private String title;
    private String location;
    private String imageUrl;
    private long startDate;
    private long endDate;
    private TYPE type;
    private Attendee attendee;
    private String subtitle;
    private long date;
    private String dateString;
    private String timeStartString;
    private String timeEndString;
    private String timeIntervalString;

    /**
     * The attendee is looked up by the meeting's remote attendee uuid; when none is found, the
     * title falls back to the meeting's status string, the subtitle to an empty string and the
     * image to null.
     */
    public MyDayListItem(@NonNull Context context, @NonNull Meeting meeting) {
        uuid = meeting.getUuid();
        startDate = meeting.getStartDate();
        endDate = meeting.getEndDate();
        location = meeting.getLocation();

        attendee = AttendeeQueries.getInstance(context).getAttendee(meeting.getRemoteAttendeeUuid());
        title = attendee == null ? meeting.getStatusString() : attendee.getAttendeeFullName();
        subtitle = (attendee == null || attendee.getCompany() == null) ? "" : attendee.getCompany();
        timeStartString = meeting.getStartTimeString(context);
        timeEndString = meeting.getEndTimeString(context);
        timeIntervalString = meeting.getTimeString(context);
        imageUrl = attendee == null ? null : attendee.getBestQualityImagePath();

        type = TYPE.MEETING;
        // A start time of zero or less gives a date of 0 and an empty date string instead of
        // formatting the epoch.
        date = startDate > 0 ? DateTimeUtils.getStartOfDay(startDate) : 0;
        dateString = startDate > 0 ? DateTimeUtils.getMyDayFormattedDate(context, startDate) : "";
    }

    /**
     * Every value is copied from the session as it stands, and the attendee is never set, so
     * getAttendee returns null for session rows.
     */
    public MyDayListItem(@NonNull Context context, @NonNull Session session) {
        uuid = session.uuid;
        startDate = session.startTime;
        endDate = session.endTime;
        imageUrl = session.imageUrl;
        timeStartString = session.getStartTimeString(context);
        timeEndString = session.getEndTimeString(context);
        timeIntervalString = session.getTimeString(context);
        location = session.location;
        title = session.title;
        subtitle = session.subtitle;

        type = TYPE.SESSION;
        date = startDate > 0 ? DateTimeUtils.getStartOfDay(session.startTime) : 0;
        dateString = startDate > 0 ? DateTimeUtils.getMyDayFormattedDate(context, startDate) : "";
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public TYPE getType() {
        return type;
    }

    public Attendee getAttendee() {
        return attendee;
    }

    public String getLocation() {
        return location;
    }

    public String getStartTimeString() {
        return timeStartString;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDateString() {
        return dateString;
    }

    public long getDate() {
        return date;
    }

    public String getEndTimeString() {
        return timeEndString;
    }

    public String getTimeIntervalString() {
        return timeIntervalString;
    }

    /**
     * Both comparisons are strict: with start 1000 and end 2000, a current time of 1000 or 2000 is
     * not ongoing, and at 2000 the row is not passed either.
     */
    public boolean isOngoing() {
        long currentTime = getCurrentTime();
        return getStartDate() < currentTime && getEndDate() > currentTime;
    }

    public boolean isPassed() {
        long currentTime = getCurrentTime();
        return getEndDate() < currentTime;
    }

    /**
     * The clock is read on each call, so separate isOngoing and isPassed calls may see different
     * instants.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    enum TYPE {
        MEETING, SESSION

    }
}
