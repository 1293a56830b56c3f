/*
 * Turns the networking server's availability JSON into time slots grouped by day. Each event time
 * span is converted from seconds to milliseconds and cut into consecutive slots of its own
 * interval. All slots are then sorted by start time and grouped into a TreeMap keyed by
 * AvailableTime.getDayInMillis. A malformed span ends parsing, but the slots from earlier spans
 * are still sorted and returned.
 */
package com.meldavo.utils;

import android.content.Context;

import com.meldavo.nativenetworking.availability.AvailableTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parsing of the networking server's availability answer
 * ({"availability":{"event_time_spans":[{start_time,end_time,interval}], ...}}, times in seconds).
 */
public class AvailabilitiesUtils {

    /**
     * The event time spans cut into slots of their interval, grouped by day
     * (AvailableTime.getDayInMillis), days in ascending order, slots sorted by start. Spans
     * without an interval give no slot. An unreadable answer gives what was read so far.
     */
    public static Map<Long, ArrayList<AvailableTime>> parseFetchedAttendeeAvailableTimes(Context context, String json) {
        ArrayList<AvailableTime> slots = new ArrayList<>();
        try {
            JSONObject availability = new JSONObject(json).getJSONObject("availability");
            if (availability.has("event_time_spans")) {
                JSONArray spans = availability.getJSONArray("event_time_spans");
                for (int i = 0; i < spans.length(); i++) {
                    JSONObject span = spans.getJSONObject(i);
                    // Values are read as strings of seconds and multiplied by 1000, so "3600"
                    // becomes 3,600,000 ms.
                    long start = Long.parseLong(span.getString("start_time")) * 1000;
                    long end = Long.parseLong(span.getString("end_time")) * 1000;
                    // A span without an interval gets 0, and divideTimesInIntervals adds nothing
                    // for it.
                    int interval = span.has("interval") ? Integer.parseInt(span.getString("interval")) : 0;
                    divideTimesInIntervals(context, start, end, interval, slots);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // Sorting before grouping makes each day's list come out in start order, because slots are
        // appended in sorted order.
        Collections.sort(slots, new Comparator<AvailableTime>() {
            @Override
            public int compare(AvailableTime lhs, AvailableTime rhs) {
                return Long.valueOf(lhs.getStartTimeMillis()).compareTo(rhs.getStartTimeMillis());
            }
        });

        // TreeMap keeps the day keys in ascending order.
        TreeMap<Long, ArrayList<AvailableTime>> days = new TreeMap<>();
        for (AvailableTime slot : slots) {
            Long day = slot.getDayInMillis();
            // A day's list is created the first time a slot of that day appears.
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<AvailableTime>());
            }
            days.get(day).add(slot);
        }
        return days;
    }

    private static void divideTimesInIntervals(Context context, long start, long end, int intervalInSeconds, ArrayList<AvailableTime> slots) {
        if (intervalInSeconds <= 0) {
            return;
        }
        // slotEnd starts at 0, so the loop runs at least once for any span whose end is above 0.
        long slotEnd = 0;
        while (end > slotEnd) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            // Each slot is the interval added to its start through Calendar. A span from 0 to 7200
            // s with interval 3600 gives slots 0–3600 s and 3600–7200 s.
            calendar.add(Calendar.SECOND, intervalInSeconds);
            slotEnd = calendar.getTimeInMillis();
            slots.add(new AvailableTime(context, start, slotEnd, intervalInSeconds));
            // The next slot starts where this one ended, so slots are contiguous.
            start = slotEnd;
        }
    }
}
