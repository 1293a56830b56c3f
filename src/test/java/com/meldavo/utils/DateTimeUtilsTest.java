package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    @Test
    public void databaseTimesAreReadInTheCurrentEventsTimeZone() {
        EventsManager.getInstance().setCurrentEvent(new Event("e1", "uuid-e1", "", 0, "", 0, null, null, null, null,
                "America/New_York", Event.EventAccessibilityStatus.Accessible));
        // 2025-05-12 02:30 UTC is still 11 May, 22:30 in New York.
        long millis = 1747017000000L;

        Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(Long.toString(millis));

        assertEquals(22, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(11, calendar.get(Calendar.DAY_OF_MONTH));
        // The day starts at New York midnight (04:00 UTC in May), not at UTC midnight.
        assertEquals(1746936000000L, DateTimeUtils.getStartOfDay(millis));
    }
}
