package com.meldavo.ngn.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ISO-8601 time stamps, e.g. "2025-05-12T09:30:00.000+02:00" (stored with each favourite).
 */
public final class ISO8601 {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /** The current time, with the device's UTC offset. */
    public static String now() {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
    }
}
