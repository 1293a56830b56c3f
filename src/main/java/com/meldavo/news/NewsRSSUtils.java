package com.meldavo.news;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsRSSUtils {

    /**
     * Tries the RFC 822 form first, e.g. "Tue, 10 Jun 2003 04:00:00 +0000", then
     * "2003-06-10T04:00:00Z". Returns 0 when neither matches. In the second form the Z is a
     * literal and the time is read as UTC. Locale.ENGLISH keeps day and
     * month names parseable on any device language.
     */
    public static long pubDateToMillis(@NonNull String pubDate) {
        Date date;
        try {
            date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(pubDate.trim());
        } catch (ParseException e) {
            try {
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = isoFormat.parse(pubDate.trim());
            } catch (ParseException parseException) {
                return 0;
            }
        }
        return date.getTime();
    }

    /**
     * Accepts either epoch millis as text or a feed date string, and formats it in the current
     * event's time zone. Returns "" when there is no current event, and the trimmed input if
     * the date cannot be read or formatting throws.
     */
    public static String getRssNewsDisplayDate(Context context, String oldDate) {
        String displayDate = "";
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            TimeZone timeZone = event.getTimeZone();
            try {
                long timestamp;
                try {
                    timestamp = Long.valueOf(oldDate);
                } catch (NumberFormatException e) {
                    timestamp = NewsRSSUtils.pubDateToMillis(oldDate);
                    if (timestamp == 0) {
                        return oldDate.trim();
                    }
                }
                String pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                // The user's system date pattern wins. When none is set, the locale's medium date
                // format is used.
                SimpleDateFormat dateFormat = TextUtils.isEmpty(pattern) ? (SimpleDateFormat) DateFormat.getMediumDateFormat(context) : new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(timeZone);
                displayDate = dateFormat.format(new Date(timestamp));
            } catch (Exception e) {
                displayDate = oldDate.trim();
            }
        }

        return displayDate;
    }

}
