/*
 * Stores the current event's attendee sections in ATTENDEE_SECTIONS through the shared
 * UserDatabaseHelper and reads them back as ContentValues. Each section row is keyed by the event
 * UUID, "_" and its label; that is the key that ATTENDEE_SECTION_ATTENDEES rows must carry to join
 * to it. Writes notify observers under "sectionInfo". Insertion and both reads depend on
 * EventsManager's current event, while updateSection writes whatever values it is given.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeSectionQueries {

    public static final String[] columns = new String[] {
            "_id INTEGER",
            "UUID TEXT PRIMARY KEY NOT NULL ON CONFLICT REPLACE",
            "LABEL TEXT",
            "EVENT_UUID TEXT",
            "DISPLAY_ORDER INTEGER",
            "ITEMS_COUNT INTEGER",
            "URL TEXT",
            "ETAG TEXT",
            "ITEMS_FETCHED INTEGER"
    };
    private UserDatabaseHelper userDb;
    private static volatile AttendeeSectionQueries instance;

    public AttendeeSectionQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);        
    }   
    
    /**
     * ctx is used only when the instance is first created; later calls ignore it.
     */
    public static AttendeeSectionQueries getInstance(Context ctx) {
        // Double-checked locking to create singleton of AttendeeSectionQueries
        if (instance == null) {
            synchronized (AttendeeSectionQueries.class) {
                if (instance == null)
                    instance = new AttendeeSectionQueries(ctx);
            }
        }
        return instance;
    }

    /**
     * Inserts the initial list of attendee Sections 
     */
    public void insertAttendeeSections(JSONArray sections) {
        // With no current event nothing is written and no notification is sent.
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null){
            String eventUuid = event.getUuid();
            ContentValues dbSection;
            for(int i=0;i<sections.length();i++){
                dbSection = getSectionContentValues(sections.optJSONObject(i));
                // DISPLAY_ORDER is the position in the received array, starting at 0.
                dbSection.put("DISPLAY_ORDER", i);
                dbSection.put("EVENT_UUID", eventUuid);
                // Key example: event "e1" and label "Speakers" give "e1_Speakers"; a missing label
                // gives "e1_" because optString returns "".
                dbSection.put("UUID", eventUuid+"_"+dbSection.getAsString("LABEL"));
                userDb.insertOrReplace("ATTENDEE_SECTIONS", dbSection);
            }
            // One notification after the loop, sent even for an empty array.
            userDb.notifyObserversOnUIThread("sectionInfo");
        }
    }

    /**
     * No event check; the caller's values must carry the UUID key or the section's row is not the
     * one written.
     */
    public void updateSection(ContentValues dbSection, boolean notify){
        userDb.insertOrReplace("ATTENDEE_SECTIONS", dbSection);
        if(notify)
            userDb.notifyObserversOnUIThread("sectionInfo");
    }

    /**
     * Returns the first matching row, empty ContentValues when none matches, and null only when
     * there is no current event.
     */
    public ContentValues getSection(String label){
        SQLiteDatabase db = userDb.getReadableDatabase();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null){
            Cursor cursor = db.query("ATTENDEE_SECTIONS",null, "LABEL" + "=?" + " AND " + "EVENT_UUID" + "=?", new String[]{String.valueOf(label), String.valueOf(event.getUuid())},null,null,null);
            ContentValues cv = new ContentValues();
            if(cursor != null && cursor.moveToFirst()){
                cv = userDb.getContentValuesFromCursor(cursor);
            }
            if(cursor != null)
                cursor.close();
            return cv;
        }else{
            return null;
        }
    }

    /**
     * Returns an empty list with no current event; no ORDER BY is given, so rows do not follow
     * DISPLAY_ORDER.
     */
    public List<ContentValues> getAllSection(){
        List<ContentValues> list = new ArrayList<ContentValues>();
        SQLiteDatabase db = userDb.getReadableDatabase();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event != null){
            Cursor cursor = db.query("ATTENDEE_SECTIONS", null, "EVENT_UUID" + "=?", new String[]{String.valueOf(event.getUuid())},null,null,null);
            while(cursor != null && cursor.moveToNext()){
                list.add(userDb.getContentValuesFromCursor(cursor));
            }
            if(cursor != null)
                cursor.close();
        }
        return list;
    }    

    private ContentValues getSectionContentValues(JSONObject section){
        ContentValues dbSection = new ContentValues();
        dbSection.put("LABEL", section.optString("label"));
        // pageCount is stored in ITEMS_COUNT as a string, and missing keys become "" through
        // optString.
        dbSection.put("ITEMS_COUNT", section.optString("pageCount"));
        dbSection.put("URL", section.optString("url"));
        return dbSection;
    }

}
