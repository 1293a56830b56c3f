/*
 * Checks that AvailabilitiesUtils.parseFetchedAttendeeAvailableTimes turns the server's
 * availability spans into time slots grouped into days, reading start, end and interval whether
 * they arrive as JSON strings or as numbers.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.availability.AvailableTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AvailabilitiesUtilsTest {

    @Test
    public void spansAreCutIntoIntervalSlotsGroupedByEventDay() {
        // A current event with the UTC zone is set before parsing, so the expected split into days
        // holds in UTC.
        EventsManager.getInstance().setCurrentEvent(new Event("e1", "uuid-e1", "", 0, "", 0, null, null, null, null,
                "UTC", Event.EventAccessibilityStatus.Accessible));
        // 12 May 2025 09:00-10:00 UTC in 30 min slots, and 13 May 09:00-09:30 (seconds, as the server sends them).
        String json = "{\"availability\":{\"event_time_spans\":["
                + "{\"start_time\":\"1747040400\",\"end_time\":\"1747044000\",\"interval\":\"1800\"},"
                + "{\"start_time\":1747126800,\"end_time\":1747128600,\"interval\":1800}]}}";

        Map<Long, ArrayList<AvailableTime>> days = AvailabilitiesUtils.parseFetchedAttendeeAvailableTimes(RuntimeEnvironment.getApplication(), json);

        // Two days: the 12 May span covers 1747044000 - 1747040400 = 3600 s, cut by 1800 into 2
        // slots, and the 13 May span covers 1800 s, giving 1 slot.
        assertEquals(2, days.size());
        ArrayList<AvailableTime> first = days.values().iterator().next();
        // Slots start at the span start and step by the interval, in milliseconds: 1747040400 s
        // gives 1747040400000, and 1747040400 + 1800 = 1747042200 gives the second.
        assertEquals(2, first.size());
        assertEquals(1747040400000L, first.get(0).getStartTimeMillis());
        assertEquals(1747042200000L, first.get(1).getStartTimeMillis());
    }
}
