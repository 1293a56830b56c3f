/*
 * Reads and writes attendee rows in the local SQLite database reached through UserDatabaseHelper,
 * and links attendees to the current event's sections through the ATTENDEE_SECTION_ATTENDEES
 * table. getInstance hands out one shared instance and refreshes the stored application context on
 * each call. That context is used to start UpdateMatchingScoreForAllTask when the logged
 * attendee's own row is written. insertAttendees drives a sync: each JSON entry becomes partial
 * column values, is updated or inserted and linked to a section, and then attendees of that label
 * missing from the batch are deleted. Query methods return either Attendee lists or open cursors
 * the caller must close.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.communication.UpdateMatchingScoreForAllTask;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeQueries {

    /**
     * Column definitions matching the ATTENDEE columns used below; _id is not the key, and the
     * UUID primary key's ON CONFLICT REPLACE clause makes an insert with an existing UUID replace
     * that row.
     */
    public static final String[] columns = new String[] {
            "_id INTEGER",
            "UUID TEXT PRIMARY KEY ON CONFLICT REPLACE",
            "TITLE TEXT",
            "FULL_NAME TEXT",
            "FIRST_NAME TEXT",
            "LAST_NAME TEXT",
            "COMPANY TEXT",
            "POSITION TEXT",
            "TAGS TEXT",

            "URL TEXT",
            "TABLE_IMAGE_URL TEXT",
            "IMAGE_URL TEXT",
            "DETAIL_IMAGE_URL TEXT",
            "ABOUT_ME TEXT",
            "ABOUT_MY_COMPANY TEXT",
            "PHONE TEXT",
            "EMAIL TEXT",
            "WEBSITES TEXT",
            "TWITTER TEXT",
            "XING TEXT",
            "LINKEDIN TEXT",
            "ETAG TEXT",
            "DETAILS_FETCHED INTEGER",

            "MATCHING_SCORE INTEGER",
            "SURVEY_ANSWERS_JSON_PAYLOAD TEXT",
            "JOB_TITLE INTEGER"
    };

    private UserDatabaseHelper userDb;
    private static volatile AttendeeQueries instance;
    /**
     * Set only by getInstance, so an instance built with the public constructor keeps it null, and
     * the matching-score task is then never started.
     */
    private volatile Context context;

    public AttendeeQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    public static AttendeeQueries getInstance(Context ctx) {
        // Double-checked locking to create singleton of AttendeeQueries
        if (instance == null) {
            synchronized (AttendeeQueries.class) {
                if (instance == null)
                    instance = new AttendeeQueries(ctx);
            }
        }
        // Runs on every call, not just the first, so the latest caller's context wins, including a
        // null ctx. Storing the application context rather than ctx keeps a short-lived context
        // from being held by the singleton.
        instance.context = (ctx == null) ? null : ctx.getApplicationContext();
        return instance;
    }

    /**
     * Returns null for a null uuid or when no row matches; otherwise builds the Attendee from the
     * first matching row.
     */
    public Attendee getAttendee(String uuid) {
        Attendee attendee = null;
        if(uuid == null){
            return null;
        }else{
            LoggingUtils.logd("getAttendee 1 "+uuid);
        }
        SQLiteDatabase db = userDb.getReadableDatabase();
        Cursor cursor = db.query("ATTENDEES", null, "UUID=?", new String[]{uuid}, null, null, null);
        if (cursor != null && cursor.moveToFirst())
            attendee = Attendee.attendeeFromCursor(cursor);
        if (cursor != null)
            cursor.close();
        return attendee;
    }

    /**
     * Returns every attendee except the logged one who is not REMOTE_ATTENDEE_UUID of any MEETING
     * row with STATUS 1 or 2, highest MATCHING_SCORE first. Returns null only if the cursor is
     * null.
     */
    public List<Attendee> getAllOtherAttendeesWithoutMeetings(){
        String currentAttendUuid;
        if(EventsManager.getInstance().getLoggedAttendee() == null)
            currentAttendUuid = null;
        else
            currentAttendUuid = EventsManager.getInstance().getLoggedAttendee().getUuid();
        // The uuid condition, present only when someone is logged in, leaves the logged attendee
        // out; args below must stay in step with it. Status values 1 and 2 are inlined literals.
        String query = "SELECT ate.* FROM " +
                "ATTENDEES" + " ate WHERE" + (currentAttendUuid != null ? " ate.UUID <> ? AND" : "") + " ate.UUID NOT IN " +
                "( SELECT mea." + "REMOTE_ATTENDEE_UUID" + 
                " FROM " + "MEETING" + " mea" +
                " WHERE" +
                " mea." + "STATUS" + " = " + 1 + " OR" +
                  " mea." + "STATUS" + " = " + 2 +" )" +
                " ORDER By MATCHING_SCORE DESC";
        // Null args when nobody is logged in, because the query then has no ? placeholder to bind.
        String[] args = (currentAttendUuid != null) ? new String[]{currentAttendUuid} : null;
        Cursor cursor = userDb.getReadableDatabase().rawQuery(query, args);
        if(cursor == null)
            return null;
        
        List<Attendee> attendees = new ArrayList<Attendee>();
        while(cursor.moveToNext()){
            Attendee attendee = Attendee.attendeeFromCursor(cursor);
            attendees.add(attendee);
        }       
        
        cursor.close();
        return attendees;
    }
    
    /**
     * Not limited to the current event or its sections; every stored attendee is returned, highest
     * matching score first.
     */
    public List<Attendee> getAllAttendees(){
        String query = "SELECT * FROM " +
                "ATTENDEES" +
                " ORDER By MATCHING_SCORE DESC";
        
        Cursor cursor = userDb.rawQuery(query);
        if(cursor == null)
            return null;
        
        List<Attendee> attendees = new ArrayList<Attendee>();
        while(cursor.moveToNext()){
            Attendee attendee = Attendee.attendeeFromCursor(cursor);
            attendees.add(attendee);
        }       
        
        cursor.close();
        return attendees;
    }    

    /**
     * additionalQuery is raw SQL placed after WHERE, e.g. "COMPANY IS NOT NULL" gives " WHERE
     * COMPANY IS NOT NULL ORDER By LAST_NAME ASC"; null gives just the ORDER clause.
     */
    public List<Attendee> getAttendeesInAlphabeticOrder(String additionalQuery){
        String query = ((additionalQuery != null) ? " WHERE " + additionalQuery : "" ) + 
                " ORDER By LAST_NAME ASC";
        Cursor cursor = userDb.query("ATTENDEES", query);
        if(cursor == null)
            return null;
        
        List<Attendee> attendees = new ArrayList<Attendee>();
        while(cursor.moveToNext()){
            Attendee attendee = Attendee.attendeeFromCursor(cursor);
            attendees.add(attendee);
        }       
        
        cursor.close();
        return attendees;        
    }

    /**
     * additionalQuery is the raw WHERE clause and null deletes every attendee row; returns true
     * only if at least one row was removed.
     */
    public boolean deleteAttendees(String additionalQuery){
        SQLiteDatabase db = userDb.getWritableDatabase();
        int result = db.delete( "ATTENDEES", 
                additionalQuery, null);
        return result > 0;
    }
    
    /**
     * Deletes attendees linked to the section with this label in the current event, except those
     * in excludeUuids, a comma-separated list of SQL literals inserted verbatim. Only ATTENDEES
     * rows go; their ATTENDEE_SECTION_ATTENDEES links stay. Returns false with no current event or
     * nothing deleted.
     */
    public boolean deleteAttendeesByLabel(String label, String excludeUuids){
        
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null){
            String query = "UUID" + " IN " + 
                    "(SELECT " + "ATTENDEE_UUID" + 
                    " FROM " + "ATTENDEE_SECTION_ATTENDEES" + 
                    " WHERE "+"ATTENDEE_SECTION_UUID" + " IN " + 
                    "(SELECT " + "UUID" + 
                    " FROM " + "ATTENDEE_SECTIONS" +
                    " WHERE " + "LABEL" + "=?"+
                    " AND "+"EVENT_UUID"+"=?)";
            if(excludeUuids != null){
                query +="AND " + "UUID" + " NOT IN (" + excludeUuids + ")";
            }
            query += ");";            
            SQLiteDatabase db = userDb.getWritableDatabase();
            int result = db.delete( "ATTENDEES", 
                    query, new String[]{String.valueOf(label), String.valueOf(event.getUuid())});
            return result > 0;
        }else{
            return false;
        }
    }
    /**
     * Inserts the initial list of Attendees 
     */

    public void insertAttendees(String sectionUuid, String label, JSONArray attendees, boolean notify) throws JSONException {
        userDb.getWritableDatabase();
        JSONObject json;
        // Collects each processed UUID as an escaped SQL literal plus a comma, e.g. uuids a and b
        // give "'a','b',"; a null uuid becomes the literal 'null'.
        StringBuilder excludeUuids = new StringBuilder();

        for(int i=0; i<attendees.length();i++){
            json = attendees.optJSONObject(i);
            // context is null when getInstance was never called on this instance.
            Attendee attendee = Attendee.attendeeFromJSON(context, json, null);
            ContentValues temp = getContentValuesFromPartialAttendee(attendee);
            // Values come from the partial mapping with nulls kept, so on an existing row every
            // list-level column is overwritten, missing fields becoming NULL, while detail columns
            // such as ABOUT_ME stay.
            updateOrInsertAttendeeContentValues(temp, sectionUuid,notify);
            excludeUuids.append(DatabaseUtils.sqlEscapeString(String.valueOf(attendee.getUuid()))).append(",");
            // Checked per entry, so a batch holding the logged attendee starts the matching-score
            // task.
            doSomethingIfLoggedAttendee(attendee);
        }
        //only if there are at least some attendees, we delete the ones which are not listed
        if(excludeUuids.length() > 0){
            // Drops the trailing comma so "'a','b'," becomes "'a','b'" for the NOT IN list.
            excludeUuids.deleteCharAt(excludeUuids.length()-1);
            deleteAttendeesByLabel(label, excludeUuids.toString());
        }
        // One label-keyed notification after the whole batch, on top of any per-row notifications
        // sent during the loop.
        if(notify)
            userDb.notifyObserversOnUIThread(label);
    }

    /**
     * Starts UpdateMatchingScoreForAllTask when the given attendee has the logged attendee's UUID;
     * does nothing without a logged attendee or a stored context.
     */
    public void doSomethingIfLoggedAttendee(Attendee attendee){
        if(attendee != null && EventsManager.getInstance().getLoggedAttendee() != null &&
        EventsManager.getInstance().getLoggedAttendee().getUuid().equals(attendee.getUuid())){
            if(context != null){
                new UpdateMatchingScoreForAllTask(context.getApplicationContext()).execute();
            }
        }
    }

    /**
     * Same check keyed by UUID string, used after insertOrReplaceAttendee, where only
     * ContentValues are at hand.
     */
    public void doSomethingIfLoggedAttendee(String attendeeUuid){
        if(attendeeUuid != null && EventsManager.getInstance().getLoggedAttendee() != null &&
                EventsManager.getInstance().getLoggedAttendee().getUuid().equals(attendeeUuid)){
            if(context != null){
                new UpdateMatchingScoreForAllTask(context.getApplicationContext()).execute();
            }
        }
    }

    /**
     * Writes the full column set, which marks DETAILS_FETCHED as 1.
     */
    public void insertOrReplaceFullAttendee(Attendee attendee, String sectionName, boolean notify){
        insertOrReplaceAttendee(getContentValuesFromFullAttendee(attendee),sectionName,notify);
    }
    
    /**
     * Writes through userDb.insertOrReplace instead of the update-then-insert path, then links the
     * attendee to sectionName when both values are non-empty. Notification with the UUID follows
     * whenever notify is set, and the matching-score check runs every time.
     */
    public void insertOrReplaceAttendee(ContentValues attendee, String sectionName, boolean notify){
        
        String attendeeUuid = attendee.getAsString("UUID");
        
        userDb.insertOrReplace("ATTENDEES", attendee);
        
        LoggingUtils.logd("###insertOrReplaceAttendee " + attendeeUuid + " " + sectionName);
        
        if(!TextUtils.isEmpty(attendeeUuid) && !TextUtils.isEmpty(sectionName)){
            ContentValues dbSection = new ContentValues();
            dbSection.put("ATTENDEE_UUID", attendeeUuid);
            // The link stores sectionName as the section key; the section joins below match it
            // against ATTENDEE_SECTIONS.UUID.
            dbSection.put("ATTENDEE_SECTION_UUID", sectionName);
    
            userDb.insertOrReplace("ATTENDEE_SECTION_ATTENDEES", dbSection);
        }
        if(notify)
            userDb.notifyObserversOnUIThread(attendee.getAsString("UUID"));
        doSomethingIfLoggedAttendee(attendeeUuid);
    }

    private void updateOrInsertAttendeeContentValues(ContentValues attendee, String sectionName, boolean notify){
        updateOrInsertAttendee(attendee,sectionName,notify);
    }

    /**
     * The section link is written whether or not the row write succeeded; observers are told only
     * when notify is set and the write hit or inserted a row. The logged-attendee check is left to
     * the caller.
     */
    private void updateOrInsertAttendee(ContentValues attendee, String sectionName, boolean notify){
        String attendeeUuid = attendee.getAsString("UUID");
        boolean resultUpdate = false;
        resultUpdate = insertOrUpdateAttendee(attendee);

        LoggingUtils.logd("###updateOrInsertAttendee " + attendeeUuid + " " + sectionName);

        if(!TextUtils.isEmpty(attendeeUuid) && !TextUtils.isEmpty(sectionName)){
            ContentValues dbSection = new ContentValues();
            dbSection.put("ATTENDEE_UUID", attendeeUuid);
            dbSection.put("ATTENDEE_SECTION_UUID", sectionName);

            userDb.insertOrReplace("ATTENDEE_SECTION_ATTENDEES", dbSection);
        }
        if(notify) {
            if(resultUpdate) {
                userDb.notifyObserversOnUIThread(attendee.getAsString("UUID"));
            }
        }
    }

    /**
     * Inserts the Attendee contents into the attendees table
     */
    private boolean insertAttendee(ContentValues attendee) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure; the "allConversations" notification is sent
        // only after a successful insert.
        long rowId = db.insert("ATTENDEES", null, attendee);
        if (rowId == -1)
            return false;

        userDb.notifyObserversOnUIThread("allConversations");
        return true;
    }

    /**
     * Update first, insert only when no row has this UUID, so columns absent from the values keep
     * their stored contents.
     */
    private boolean insertOrUpdateAttendee(ContentValues attendee) {
        boolean result = updateAttendeeContentValues(attendee);
        if (!result) {
            result = insertAttendee(attendee);
        }
        return result;
    }

    private boolean updateAttendeeContentValues(ContentValues contentValues) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        int nbrOfRows = db.update("ATTENDEES", contentValues,
                "UUID = ? " , new String[] {contentValues.getAsString("UUID")});        
        // True when at least one row with the UUID was changed.
        return nbrOfRows != 0;
    }

    /**
     * Inserts the Attendee contents into the attendees table; a stored row keeps its details and
     * matching score, only the non-null list-level columns are updated.
     */
    public boolean insertAttendee(Attendee attendee) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues values = getContentValuesFromPartialAttendee(attendee);
        // Iterates over a copy of the keys so removing entries is safe; dropping null values makes
        // the update below leave those columns unchanged, e.g. a null company keeps the stored
        // COMPANY. MATCHING_SCORE is still written whenever it is non-null.
        for (String key : new java.util.ArrayList<>(values.keySet())) {
            if (values.get(key) == null) values.remove(key);
        }
        // An existing row returns true without any notification; only a new row reaches the insert
        // and the "allConversations" notification.
        if (db.update("ATTENDEES", values, "UUID = ? ", new String[] {attendee.getUuid()}) > 0)
            return true;
        long rowId = db.insert("ATTENDEES", null, values);
        if (rowId == -1)
            return false;

        userDb.notifyObserversOnUIThread("allConversations");
        return true;
    }

    /**
     * Full update first; when no row matches, falls back to the partial insertAttendee(Attendee),
     * so a new attendee is stored without detail columns and without DETAILS_FETCHED.
     */
    public boolean insertOrUpdateAttendee(Attendee attendee) {
        boolean result = updateAttendee(attendee);
        if (!result) {
            result = insertAttendee(attendee);
        }
        return result;
    }
    
    /**
     * Full values set absent fields to NULL on the stored row, except WEBSITES, which is left out
     * when the attendee has no list.
     */
    public boolean updateAttendee(Attendee attendee) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        int nbrOfRows = db.update("ATTENDEES", getContentValuesFromFullAttendee(attendee),
                "UUID = ? " , new String[] {attendee.getUuid()});        
        return nbrOfRows != 0;
    }

    /**
     * Returns an open cursor the caller must close, or null with no current event. The LEFT JOIN
     * keeps attendees without meetings (STATUS then NULL) and aliases the meeting UUID as
     * UUID_MEETING so it does not clash with ATTENDEES.UUID. DISTINCT covers the meeting columns
     * too, so an attendee with two meetings yields two rows.
     */
    public Cursor getAttendeesWithSectionLabel(String sectionName, String additionalSelection){
        
        Event event = EventsManager.getInstance().getCurrentEvent();
        Cursor cursor = null;
        if(event != null){

            String query = "SELECT DISTINCT " + "ATTENDEES" + ".*, " + 
                    "MEETING" + "." + "STATUS" + ", " + 
                    "MEETING" + "." + "INITIATED_BY_REMOTE_ATTENDEE" + ", " +
                    "MEETING" + "." + "UUID" + " AS " + "UUID" +"_MEETING" + 
                    " FROM " +
                    "ATTENDEES" + " INNER JOIN "+
                    "ATTENDEE_SECTION_ATTENDEES" + " ON " +
                    "ATTENDEES" + "." + "UUID" + "=" +
                    "ATTENDEE_SECTION_ATTENDEES" + "." + "ATTENDEE_UUID" + 
                    " INNER JOIN " + 
                    "ATTENDEE_SECTIONS" +
                    " ON " + "ATTENDEE_SECTION_ATTENDEES" + "." + "ATTENDEE_SECTION_UUID" + "=" + 
                    "ATTENDEE_SECTIONS" + "." + "UUID" + 
                    " LEFT JOIN " +
                    "MEETING" +
                    " ON " + "ATTENDEES" + "." + "UUID" + "=" + 
                    "MEETING" + "." + "REMOTE_ATTENDEE_UUID" + 
                    " WHERE " +
                    "ATTENDEE_SECTIONS" + "." + "LABEL" + "=?" +
                    " AND " + "ATTENDEE_SECTIONS" + "." + "EVENT_UUID" + "=?";
            
            // Parentheses keep an OR inside additionalSelection from escaping the label and event
            // conditions.
            if(!TextUtils.isEmpty(additionalSelection)){
                query += " AND ("+ additionalSelection +")";
            }

            // Produces e.g. " MATCHING_SCORE COLLATE LOCALIZED DESC, LAST_NAME COLLATE LOCALIZED
            // ASC, ...", highest score first, then names, then UUID as tie-breaker.
            query += " ORDER BY" + attendeeOrderSubQuery(new String[]{"MATCHING_SCORE", "LAST_NAME", "FIRST_NAME", "UUID"});

            
            cursor = userDb.getReadableDatabase().rawQuery(query,
                    new String[]{String.valueOf(sectionName), String.valueOf(event.getUuid())});
        
        }
        return cursor;
    }

    /**
     * Attendees in any section of the current event; only ATTENDEES columns are selected, so
     * DISTINCT merges rows repeated by several sections or meetings, while additionalSelection may
     * still filter on MEETING columns. Returns null with no current event.
     */
    public Cursor getAllAttendees(String additionalSelection, String order){
        Event event = EventsManager.getInstance().getCurrentEvent();
        Cursor cursor = null;
        if(event != null){

            String query = "SELECT DISTINCT " + "ATTENDEES" + ".*  " +
                    "FROM " +
                    "ATTENDEES" + " INNER JOIN "+
                    "ATTENDEE_SECTION_ATTENDEES" + " ON " +
                    "ATTENDEES" + "." + "UUID" + "=" +
                    "ATTENDEE_SECTION_ATTENDEES" + "." + "ATTENDEE_UUID" +
                    " INNER JOIN " +
                    "ATTENDEE_SECTIONS" +
                    " ON " + "ATTENDEE_SECTION_ATTENDEES" + "." + "ATTENDEE_SECTION_UUID" + "=" +
                    "ATTENDEE_SECTIONS" + "." + "UUID" +
                    " LEFT JOIN " +
                    "MEETING" +
                    " ON " + "ATTENDEES" + "." + "UUID" + "=" +
                    "MEETING" + "." + "REMOTE_ATTENDEE_UUID" +
                    " WHERE " +
                    "" + "ATTENDEE_SECTIONS" + "." + "EVENT_UUID" + "=?";

            if(!TextUtils.isEmpty(additionalSelection)){
                query += " AND ("+ additionalSelection +")";
            }
            if(order == null) {
                query += " ORDER BY" + attendeeOrderSubQuery(new String[]{"LAST_NAME", "FIRST_NAME", "UUID"});
            }else{
                // A given order column sorts first, e.g. "COMPANY" gives " case when COMPANY is
                // null then 1 else 0 end,COMPANY COLLATE LOCALIZED ASC, LAST_NAME ...", putting
                // attendees without a company last.
                query += " ORDER BY" + attendeeOrderSubQuery(new String[]{order,"LAST_NAME", "FIRST_NAME", "UUID"});

            }


            cursor = userDb.getReadableDatabase().rawQuery(query,
                    new String[]{String.valueOf(event.getUuid())});

        }
        return cursor;
    }
    
    /**
     * Unlike getAttendee, a null uuid is not rejected: String.valueOf makes it the text "null",
     * which is looked up as a UUID.
     */
    public Attendee retrieveAttendeeWithDetails(String remoteAttendeeUuid){
        Attendee attendee = null;
        LoggingUtils.logd("getAttendee 2 "+remoteAttendeeUuid);
        String sql = "SELECT * FROM ATTENDEES WHERE UUID = ?";
        Cursor cursor = userDb.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(remoteAttendeeUuid)});
        if (cursor != null && cursor.moveToFirst())
            attendee = Attendee.attendeeFromCursor(cursor);
        if (cursor != null)
            cursor.close();
        return attendee;
    }
    
    /**
     * Clears links, sections and attendees, leaving MEETING rows in place; the result is always
     * true.
     */
    public boolean deleteAttendeeDatabaseContents(){
        SQLiteDatabase db = userDb.getWritableDatabase();
        db.delete("ATTENDEE_SECTION_ATTENDEES", null, null);
        db.delete("ATTENDEE_SECTIONS", null, null);
        db.delete("ATTENDEES", null, null);

        return true;
    }

    /**
     * List-level fields only; detail columns, ETAG and DETAILS_FETCHED are not included, and null
     * fields are kept as null values.
     */
    private ContentValues getContentValuesFromPartialAttendee(Attendee attendee){
        ContentValues dbAttendee = new ContentValues();
        dbAttendee.put("UUID", attendee.getUuid());
        dbAttendee.put("TITLE", attendee.getTitle());
        dbAttendee.put("FULL_NAME", attendee.getFullName());
        dbAttendee.put("FIRST_NAME", attendee.getFirstName());
        dbAttendee.put("LAST_NAME", attendee.getLastName());
        dbAttendee.put("COMPANY", attendee.getCompany());
        dbAttendee.put("POSITION", attendee.getPosition());
        dbAttendee.put("TAGS", attendee.getTags());
        dbAttendee.put("URL", attendee.getUrl());
        dbAttendee.put("MATCHING_SCORE", attendee.getMatchingScore());
        dbAttendee.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());

        return dbAttendee;
    }

    /**
     * WEBSITES is joined with "|" by NetworkingUtils and only put when the list is non-null;
     * DETAILS_FETCHED = 1 records that detail fields were stored.
     */
    private ContentValues getContentValuesFromFullAttendee(Attendee attendee){
        ContentValues dbAttendee = new ContentValues();
        dbAttendee.put("UUID", attendee.getUuid());
        dbAttendee.put("TITLE", attendee.getTitle());
        dbAttendee.put("FULL_NAME", attendee.getFullName());
        dbAttendee.put("FIRST_NAME", attendee.getFirstName());
        dbAttendee.put("LAST_NAME", attendee.getLastName());
        dbAttendee.put("COMPANY", attendee.getCompany());
        dbAttendee.put("POSITION", attendee.getPosition());
        dbAttendee.put("URL", attendee.getUrl());
        dbAttendee.put("MATCHING_SCORE", attendee.getMatchingScore());
        dbAttendee.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());
        dbAttendee.put("IMAGE_URL", attendee.getImageUrl());
        dbAttendee.put("DETAIL_IMAGE_URL", attendee.getDetailImageUrl());
        dbAttendee.put("ABOUT_ME", attendee.getAboutMe());
        dbAttendee.put("ABOUT_MY_COMPANY", attendee.getAboutMyCompany());
        dbAttendee.put("TAGS", attendee.getTags());
        dbAttendee.put("PHONE", attendee.getPhone());
        dbAttendee.put("EMAIL", attendee.getEmail());
        if(attendee.getWebSites() != null) {
            dbAttendee.put("WEBSITES", NetworkingUtils.arrayListToString(attendee.getWebSites(), "|"));
        }
        dbAttendee.put("TWITTER", attendee.getTwitter());
        dbAttendee.put("XING", attendee.getXing());
        dbAttendee.put("LINKEDIN", attendee.getLinkedInd());
        dbAttendee.put("SURVEY_ANSWERS_JSON_PAYLOAD", attendee.getSurveyAnswerJsonPayload());
        dbAttendee.put("JOB_TITLE", attendee.getJobTitleIndex());
        dbAttendee.put("ETAG", attendee.getEtag());

        dbAttendee.put("DETAILS_FETCHED", 1);
        return dbAttendee;
    }

    /**
     * Builds the ORDER BY body: each name is inserted verbatim after a space, entries are
     * separated by commas, MATCHING_SCORE and JOB_TITLE sort descending, and COMPANY puts nulls
     * last. An empty array yields an empty string.
     */
    private String attendeeOrderSubQuery(String[] desiredOrder) {
        String subQuery = "";
        for (int i = 0; i < desiredOrder.length; i++) {
            if(desiredOrder[i].equals("MATCHING_SCORE")) {
                subQuery = subQuery + " " + desiredOrder[i] + " COLLATE LOCALIZED DESC";
            }else if(desiredOrder[i].equals("COMPANY")) {
                subQuery = subQuery + " case when "+"COMPANY"+" is null then 1 else 0 end," + desiredOrder[i] + " COLLATE LOCALIZED ASC";
            }else if(desiredOrder[i].equals("JOB_TITLE")) {
                subQuery = subQuery + " " + desiredOrder[i] + " COLLATE LOCALIZED DESC";
            }else{
                subQuery = subQuery + " " + desiredOrder[i] + " COLLATE LOCALIZED ASC";
            }
            if (i != desiredOrder.length-1)
                subQuery = subQuery + ",";
        }
        return subQuery;
    }

    public Cursor retrieveAttendeesForQuery(String query) {
        Cursor cursor = userDb.query(null, query, null, null);
        // getCount makes the query run; an empty cursor is closed and null returned, so callers
        // get either null or a cursor with rows, which they must close.
        if(cursor == null || (cursor.getCount() <= 0)){
            if(cursor != null)
                cursor.close();
            return null;
        }else{
            return cursor;
        }
    }
}
