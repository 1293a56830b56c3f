/*
 * Holds one meeting time slot as start and end instants in epoch milliseconds, plus an interval
 * and a meeting status. Display strings are built on demand through DateTimeUtils. The 24-hour
 * start string is built once in the constructor using the current event's time zone. Location
 * pairs attached later decide whether the slot has free places.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AvailableTime {
    private Context context;

    private long startTime;
    private long endTime;
    private int interval;

    private int meetingStatus;

    private String startTime24HFormatString;

    private List<LocationIdPair> locationPairList;

    public AvailableTime(Context context, long startTime, long endTime, int interval) {
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;
        // Computed once here, so the current event must already be set when the slot is created;
        // later changes of event do not update it.
        this.startTime24HFormatString = this.getStartTime24H();
    }

    public long getStartTimeMillis() {
        return startTime;
    }

    public long getEndTimeMillis() {
        return endTime;
    }

    public int getIntervalInSeconds() {
        return interval;
    }

    public List<LocationIdPair> getLocationPairList() {
        return locationPairList;
    }

    public String getDisplayTime() {
        String displayTime = DateTimeUtils.getFormattedTimeWithoutSeconds(context, startTime) +
                " - " +
                DateTimeUtils.getFormattedTimeWithoutSeconds(context, endTime);

        return displayTime;
    }

    public String getStartTimeString() {
        String startTimeString = DateTimeUtils.getFormattedTimeWithoutSeconds(context, startTime);

        return startTimeString;
    }

    public String getDisplayDay() {
        String displayTime = DateTimeUtils.getFormattedDate(context, startTime);

        return displayTime;
    }

    /**
     * Returns midnight of the start day in the current event's time zone, or 0 when no event is
     * current. For example, a 14:30 start in that zone gives that day's 00:00 in milliseconds.
     */
    public long getDayInMillis() {
        long dayInMillis = 0L;
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if(currentEvent != null){
            Calendar calendar = Calendar.getInstance(currentEvent.getTimeZone());
            calendar.setTimeInMillis(startTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            dayInMillis = calendar.getTimeInMillis();
        }

        return dayInMillis;
    }

    /**
     * Despite its name, this stores the whole location pair list by reference; hasFreeTimeSlots
     * depends on it.
     */
    public void setTimeSlotId(List<LocationIdPair> locationPairList) {
        this.locationPairList = locationPairList;
    }

    public void setMeetingStatus(int status) {
        this.meetingStatus = status;
    }

    public boolean hasFreeTimeSlots() {
        // A slot with no list, or an empty one, counts as having no free time slots.
        if(locationPairList == null || locationPairList.size() <= 0)
            return false;

        return true;
    }

    public String getStartTime24HFormat() {
        return startTime24HFormatString;
    }

    public long getMeetingStatus() {
        return meetingStatus;
    }

    /**
     * Formats the start as HH:mm in the event's time zone. If this throws, for instance with no
     * current event, it returns an empty string.
     */
    private String getStartTime24H() {

        String time24HFormat = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date(startTime);

        try {
            // set the time zone
            dateFormat.setTimeZone(EventsManager.getInstance().getCurrentEvent().getTimeZone());
            time24HFormat = dateFormat.format(date);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return time24HFormat;

    }
}
