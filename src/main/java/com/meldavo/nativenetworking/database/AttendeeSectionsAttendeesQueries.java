package com.meldavo.nativenetworking.database;

/**
 * Table ATTENDEE_SECTION_ATTENDEES: which attendee is listed in which attendee section. A pair is
 * stored once, so syncing a section again replaces its links instead of adding duplicates.
 */
public class AttendeeSectionsAttendeesQueries {

    public static final String[] columns = new String[] {
            "ATTENDEE_UUID TEXT NOT NULL",
            "ATTENDEE_SECTION_UUID TEXT NOT NULL",
            "UNIQUE (ATTENDEE_UUID, ATTENDEE_SECTION_UUID) ON CONFLICT REPLACE"
    };
}
