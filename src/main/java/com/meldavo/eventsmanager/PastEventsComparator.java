/*
 * Orders events by end date, latest first, so the most recently ended event sorts first.
 */
package com.meldavo.eventsmanager;

import java.util.Comparator;

class PastEventsComparator implements Comparator<Event> {
    @Override
    public int compare(Event first, Event second) {
        Long millis0 = first.getEndDateMillis();
        Long millis1 = second.getEndDateMillis();
        return millis1.compareTo(millis0);
    }
}
