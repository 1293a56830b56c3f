/*
 * Models one meeting between the logged-in attendee and a single remote attendee: start and end
 * times, an integer status code, per-language location text, a read flag and a uuid. It can be
 * filled from a database cursor, from ContentValues whose keys may carry a prefix, or from server
 * JSON, and it is written back through toContentValues using the same column names that
 * initFromCursor reads. Every init path ends by calling setLocation, which rebuilds locationMap
 * from the raw location string so that getLocation can pick the text for the device language.
 * Status strings map to codes 1 to 5 and back; unknown input maps to 0 or null.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.DateTimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Meeting {

    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_CANCELLED_BY_SYSTEM = "cancelled_by_system";
    /**
     * Filled lazily by getUuid when null or empty.
     */
    private String uuid;
    /**
     * From JSON this is the server's start_time multiplied by 1000; from the cursor it is taken as
     * stored.
     */
    private long startDate;
    private long endDate;
    /**
     * Code from statusToInt: 1 pending through 5 cancelled by system, 0 for an unknown or missing
     * state.
     */
    private int status;
    private boolean initiatedByRemoteAttendee;
    private String remoteAttendeeUuid;
    /**
     * Raw form such as "EN:Hall A,DE:Halle A"; persisted as is, while locationMap holds the parsed
     * pairs.
     */
    private String location;
    private Map<String, String> locationMap = new HashMap<>();
    private boolean read;

    /**
     * Generates a random UUID on the first call when none is set and keeps it, so repeated calls
     * and toContentValues all return the same non-empty value.
     */
    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    /**
     * Formats both ends with the session time pattern and joins them with " - ".
     */
    public String getTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), DateTimeUtils.parseDatabaseTimeToCalendar(startDate)))
                + " - "
                + String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), DateTimeUtils.parseDatabaseTimeToCalendar(endDate)));
    }

    public String getStartTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), DateTimeUtils.parseDatabaseTimeToCalendar(startDate)));
    }

    public String getEndTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), DateTimeUtils.parseDatabaseTimeToCalendar(endDate)));
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getRemoteAttendeeUuid() {
        return remoteAttendeeUuid;
    }

    public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }

    public boolean isInitiatedByRemoteAttendee() {
        return initiatedByRemoteAttendee;
    }

    public void setInitiatedByRemoteAttendee(boolean initiatedByRemoteAttendee) {
        this.initiatedByRemoteAttendee = initiatedByRemoteAttendee;
    }

    public String getStatusString() {
        return statusToString(status);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Looks up the lowercased device language first, for example "de", and then the event's
     * default language id; returns null when neither key is present.
     */
    public String getLocation() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String ret = locationMap.get(language);
        if (TextUtils.isEmpty(ret)) {
            String defLang = CurrentEventConfigurationProvider.getDefaultLanguageId();
            ret = locationMap.get(defLang);
        }
        return ret;
    }

    /**
     * Clears the map first so languages from an earlier string do not linger. Each comma-separated
     * entry is split on ":", and the first piece becomes the lowercased key. Up to three further
     * pieces are rejoined with ":" so values with colons survive, for example "EN:Room 2:10:30"
     * gives "en" mapped to "Room 2:10:30". Entries without a colon are skipped.
     */
    public void setLocation(String location) {
        locationMap.clear();
        this.location = location;
        if (!TextUtils.isEmpty(location)) {
            String[] locArray = location.split(",");
            for (String loc : locArray) {
                String[] lc = loc.split(":");
                if (lc.length > 3) {
                    locationMap.put(lc[0].toLowerCase(), lc[1] + ":" + lc[2] + ":" + lc[3]);
                } else if (lc.length > 2) {
                    locationMap.put(lc[0].toLowerCase(), lc[1] + ":" + lc[2]);
                } else if (lc.length > 1) {
                    locationMap.put(lc[0].toLowerCase(), lc[1]);
                }
            }
        }
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
    /**
     * Column names match those read in initFromCursor; getUuid ensures a uuid exists before it is
     * stored.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("END_DATE", endDate);
        cv.put("START_DATE", startDate);
        cv.put("STATUS", status);
        cv.put("REMOTE_ATTENDEE_UUID", remoteAttendeeUuid);
        cv.put("INITIATED_BY_REMOTE_ATTENDEE", initiatedByRemoteAttendee);
        cv.put("UUID", getUuid());
        cv.put("LOCATION", location);
        cv.put("READ", read);
        return cv;
    }
    /**
     * The cursor must already be positioned on a row; booleans are stored as integers and read
     * back as true only when they equal 1.
     */
    public void initFromCursor(Cursor cursor) {
        endDate = cursor.getLong(cursor.getColumnIndex("END_DATE"));
        startDate = cursor.getLong(cursor.getColumnIndex("START_DATE"));
        status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        remoteAttendeeUuid = cursor.getString(cursor.getColumnIndex("REMOTE_ATTENDEE_UUID"));
        initiatedByRemoteAttendee = cursor.getInt(cursor.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")) == 1;
        location = cursor.getString(cursor.getColumnIndex("LOCATION"));
        read = cursor.getInt(cursor.getColumnIndex("READ")) == 1;
        uuid = cursor.getString(cursor.getColumnIndex("UUID"));
        // Direct field assignment bypasses parsing, so the map is rebuilt here.
        setLocation(location);
    }

    /**
     * The prefix lets the same reader pick meeting columns out of rows whose keys are prefixed; an
     * empty or null prefix means plain names. Missing keys leave 0, false or null.
     */
    public void initFromContentValues(String prefix, ContentValues cv) {
        if (TextUtils.isEmpty(prefix)) prefix = "";
        endDate = cv.containsKey(prefix + "END_DATE") ? cv.getAsLong(prefix + "END_DATE") : 0L;
        startDate = cv.containsKey(prefix + "START_DATE") ? cv.getAsLong(prefix + "START_DATE") : 0L;
        Integer statusInt = cv.containsKey(prefix + "STATUS") ? cv.getAsInteger(prefix + "STATUS") : null;
        status = statusInt != null ? statusInt : 0;
        remoteAttendeeUuid = cv.containsKey(prefix + "REMOTE_ATTENDEE_UUID") ? cv.getAsString(prefix + "REMOTE_ATTENDEE_UUID") : null;
        initiatedByRemoteAttendee = cv.containsKey(prefix + "INITIATED_BY_REMOTE_ATTENDEE") && cv.getAsInteger(prefix + "INITIATED_BY_REMOTE_ATTENDEE") == 1;
        location = cv.containsKey(prefix + "LOCATION") ? cv.getAsString(prefix + "LOCATION") : null;
        Integer readInt = cv.containsKey(prefix + "READ") ? cv.getAsInteger(prefix + "READ") : null;
        read = (readInt != null ? readInt : 0) == 1;
        // A null uuid here is replaced by a generated one on the next getUuid call.
        uuid = cv.containsKey(prefix + "UUID") ? cv.getAsString(prefix + "UUID") : null;
        setLocation(location);
    }

    /**
     * The server sends times in seconds and the state as a string; both are converted to the
     * stored forms before the fields are set.
     */
    public void initFromJSON(JSONObject object) {
        String state = object.optString("state");
        JSONObject invitee = object.optJSONObject("invitee");
        JSONObject initiator = object.optJSONObject("initiator");
        boolean initiatedByMe = false;
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        // True when the logged attendee is the invitee, meaning the other side sent the request.
        if (invitee != null) {
            initiatedByMe = invitee.optString("uuid").equals(loggedAttendee.getUuid());
        }
        String remoteAttendeeUuid = null;
        // The remote uuid is whichever party is not the logged attendee, and it is only set when
        // both parties are present.
        if (invitee != null && initiator != null) {
            remoteAttendeeUuid = initiatedByMe ? initiator.optString("uuid") : invitee.optString("uuid");
        }

        // Collect "location_<lang>" keys into "LANG:value,LANG:value"
        Iterator<String> iter = object.keys();
        StringBuilder sb = new StringBuilder();
        while (iter.hasNext()) {
            String key = iter.next();
            String lowerCaseKey = key.toLowerCase();
            if (lowerCaseKey.startsWith("location") && !lowerCaseKey.equals("location")) {
                // A key such as "location_en" becomes "EN", followed by ":" and its value.
                sb.append(lowerCaseKey.split("location_")[1].toUpperCase());
                sb.append(":");
                sb.append(object.optString(key));
                sb.append(",");
            }
        }
        // Drops the trailing comma, so keys location_en="Hall A" and location_de="Halle A" give
        // "EN:Hall A,DE:Halle A", ordered by the JSON key iteration.
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);

        // Missing times give 0, so the product is 0 too.
        endDate = object.optLong("end_time") * 1000;
        startDate = object.optLong("start_time") * 1000;
        status = statusToInt(state);
        initiatedByRemoteAttendee = initiatedByMe;
        this.remoteAttendeeUuid = remoteAttendeeUuid;
        location = sb.toString();
        // optString returns "" for a missing uuid, and getUuid then generates a random one.
        uuid = object.optString("uuid");
        setLocation(location);
    }

    /**
     * Comparison ignores case; null or unrecognised strings return 0.
     */
    public static int statusToInt(String statusString) {
        int status = 0;
        if (STATUS_PENDING.equalsIgnoreCase(statusString)) {
            status = 1;
        } else if (STATUS_ACCEPTED.equalsIgnoreCase(statusString)) {
            status = 2;
        } else if (STATUS_REJECTED.equalsIgnoreCase(statusString)) {
            status = 3;
        } else if (STATUS_CANCELLED.equalsIgnoreCase(statusString)) {
            status = 4;
        } else if (STATUS_CANCELLED_BY_SYSTEM.equalsIgnoreCase(statusString)) {
            status = 5;
        }
        return status;
    }

    /**
     * Builds a new instance and fills it through initFromJSON.
     */
    public static Meeting fromJsonObject(JSONObject object) {
        Meeting meeting = new Meeting();
        meeting.initFromJSON(object);
        return meeting;
    }

    /**
     * Builds a new instance and fills it through initFromCursor.
     */
    public static Meeting fromCursor(Cursor cursor) {
        Meeting meeting = new Meeting();
        meeting.initFromCursor(cursor);
        return meeting;
    }

    /**
     * Inverse of statusToInt for codes 1 to 5; any other code, including 0, returns null.
     */
    public static String statusToString(int status) {
        String ret = null;
        switch (status) {
            case 1: ret = STATUS_PENDING; break;
            case 2: ret = STATUS_ACCEPTED; break;
            case 3: ret = STATUS_REJECTED; break;
            case 4: ret = STATUS_CANCELLED; break;
            case 5: ret = STATUS_CANCELLED_BY_SYSTEM; break;
        }
        return ret;
    }

}
