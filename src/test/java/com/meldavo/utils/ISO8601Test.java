/*
 * Checks that ISO8601.now() returns text with an offset that parses back to an instant between the
 * clock readings taken just before and just after the call.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertTrue;

import com.meldavo.ngn.services.ISO8601;

import org.junit.Test;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public class ISO8601Test {

    @Test
    public void nowIsAnIsoTimestampOfTheCurrentInstant() {
        long before = System.currentTimeMillis();
        String stamp = ISO8601.now();
        long after = System.currentTimeMillis();

        long parsed = OffsetDateTime.parse(stamp, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
        assertTrue(stamp, parsed >= before && parsed <= after);
    }
}
