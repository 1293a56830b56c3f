/*
 * Loads meetings joined with their remote attendee's profile columns through one SQL query and
 * hands the cursor to the MEGCursorLoader base. The constructor's optional filters, a meeting
 * UUID, a list of status names and a minimum end time, shape the query, which is built on first
 * load and then cached. Content observers are registered under the meeting UUID, when one is
 * given, and under "allMeetings", so a change reported for either key reaches the loader.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.LinkedList;
import java.util.List;

public class MeetingLoader extends MEGCursorLoader {

    private String meetingUuid;
    /**
     * Null or empty means no status filter; a null currentTimeEpochSeconds means no end-time
     * filter.
     */
    private String[] meetingStatuses;

    /**
     * Built once by getQuery; the filter fields are set only in the constructor, so the cached
     * text never goes stale.
     */
    private String query;
    private String currentTimeEpochSeconds;

    public MeetingLoader(@NonNull Context context, String meetingUuid, String[] meetingStatuses, String currentTimeEpochSeconds) {
        super(context);
        this.meetingUuid = meetingUuid;
        this.meetingStatuses = meetingStatuses;
        this.currentTimeEpochSeconds = currentTimeEpochSeconds;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        if (!TextUtils.isEmpty(meetingUuid)) {
            UserDatabaseHelper.getInstance(getContext()).registerContentObserver(meetingUuid, observer);
        }
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allMeetings", observer);
    }

    @Override
    public Cursor loadCursor() {
        return UserDatabaseHelper.getInstance(getContext()).rawQuery(getQuery());
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        if (!TextUtils.isEmpty(meetingUuid)) {
            UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(meetingUuid, observer);
        }
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allMeetings", observer);
    }

    private String getQuery() {
        if (TextUtils.isEmpty(query)) {
            query = createQuery();
        }
        return query;
    }

    /**
     * Example: UUID "abc" with no other filters gives "SELECT MEETING.* ,MEETING.UUID as _id
     * ,ATTENDEES.FIRST_NAME ,... ,ATTENDEES.UUID AS ATTENDEE_UUID FROM MEETING JOIN ATTENDEES ON
     * ATTENDEES.UUID=REMOTE_ATTENDEE_UUID AND MEETING.UUID='abc' ORDER BY ...".
     */
    private String createQuery() {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        queryBuilder.append("MEETING");
        queryBuilder.append(".* ,");
        queryBuilder.append("MEETING");
        queryBuilder.append(".");
        queryBuilder.append("UUID").append(" as _id ,");
        for (String columnName : getAttendeeColumns()) {
            queryBuilder.append("ATTENDEES");
            queryBuilder.append(".");
            queryBuilder.append(columnName).append(" ,");
        }

        // Drop the trailing comma of the column list
        if (queryBuilder.length() > 0) {
            // Removes only the comma, so the space before it still separates the last column from
            // FROM.
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        }

        queryBuilder.append("FROM ").append("MEETING");
        queryBuilder.append(" JOIN ").append("ATTENDEES").append(" ON ");
        queryBuilder.append("ATTENDEES").append(".").append("UUID").append("=").append("REMOTE_ATTENDEE_UUID");

        if (!TextUtils.isEmpty(meetingUuid)) {
            // The UUID filter goes into the join condition rather than WHERE, so it combines with
            // a WHERE clause added below; sqlEscapeString quotes it and escapes any quotes inside.
            queryBuilder.append(" AND ").append("MEETING").append(".").append("UUID").append("=").append(DatabaseUtils.sqlEscapeString(meetingUuid));
        }

        if ((currentTimeEpochSeconds != null) || ((meetingStatuses != null) && (meetingStatuses.length > 0))) {
            queryBuilder.append(" WHERE ");
        }

        // Statuses are joined with OR and wrapped in parentheses when a time filter follows,
        // giving "(STATUS=x OR STATUS=y) AND (MEETING.END_DATE>'t')", so AND does not bind only to
        // the last status.
        if ((meetingStatuses != null) && (meetingStatuses.length > 0)) {
            if (currentTimeEpochSeconds != null) {
                queryBuilder.append("(");
            }
            queryBuilder.append("STATUS").append("=").append(Meeting.statusToInt(meetingStatuses[0]));
            for (int i = 1; i < meetingStatuses.length; i++) {
                queryBuilder.append(" OR ").append("STATUS").append("=").append(Meeting.statusToInt(meetingStatuses[i]));
            }
        }

        if (currentTimeEpochSeconds != null) {
            if ((meetingStatuses != null) && (meetingStatuses.length > 0)) {
                queryBuilder.append(") AND ");
            }
            queryBuilder.append("(").append("MEETING.END_DATE").append(">'").append(currentTimeEpochSeconds).append("')");
        }

        // Earliest start first; for the same start, lower status values first; then meetings
        // started by the remote attendee first.
        queryBuilder.append(" ORDER BY ").append("START_DATE").append(" ASC ,").append("STATUS").append(" ASC ,").append("INITIATED_BY_REMOTE_ATTENDEE").append(" DESC");
        return queryBuilder.toString();
    }

    /**
     * The attendee UUID is renamed ATTENDEE_UUID so it does not clash with the UUID column that
     * MEETING.* returns.
     */
    private List<String> getAttendeeColumns() {
        LinkedList<String> columns = new LinkedList<>();
        columns.add("FIRST_NAME");
        columns.add("LAST_NAME");
        columns.add("POSITION");
        columns.add("COMPANY");
        columns.add("FULL_NAME");
        columns.add("TITLE");
        columns.add("TABLE_IMAGE_URL");
        columns.add("UUID AS ATTENDEE_UUID");
        return columns;
    }
}
