/*
 * Creates and locates per-event JSON files under the application's external user-data directory,
 * and turns a map of notes into one JSON object. File paths are built as storage root, then the
 * current event's identifier, then a per-entity file name. The lookup never creates anything, so
 * it depends on the file having been made first. The methods share no state beyond the application
 * and events-manager singletons they query.
 */
package com.meldavo.favorites;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStorageUtils {

    /**
     * Returns true when the file already exists or has just been created. Returns false when there
     * is no current event, a directory cannot be made, or file creation throws. For example,
     * entity "speaker" with suffix "_notes.json" yields root/eventId/speaker_notes.json.
     */
    static boolean createFavoritesOrNotesJsonFileForCurrentEventForEntity(String entity,
                                                                          String fileNameSuffix){
        File baseEventDir = new File(MultiEventsApplication.getInstance()
                .getExternalUserDataStoragePath());
        // mkdirs is only attempted when the directory is missing, because it returns false for a
        // directory that already exists.
        boolean directoriesCreated = baseEventDir.exists() ?  true: baseEventDir.mkdirs();
        if (directoriesCreated){
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null){
                String eventId = currentEvent.getIdentifier();
                baseEventDir = new File(baseEventDir, eventId);
                directoriesCreated = baseEventDir.exists() ? true : baseEventDir.mkdirs();
                if (directoriesCreated){
                    File baseEventFile = new File(baseEventDir, entity +
                            fileNameSuffix);
                    if  (!baseEventFile.exists()) {
                        try {
                            return baseEventFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        return true;
                    }
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    public static File getCurrentEventNotesFileForEntity(
            DatabaseEntityHelper.DatabaseEntityAliases entityAlias){
        String userDataStoragePath = MultiEventsApplication.getInstance().
                getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null){
            String eventId = currentEvent.getIdentifier();
            // Concatenating with an empty string turns the enum alias into its string form before
            // the suffix is appended.
            String notesFileName = "" + entityAlias + "_notes.json";
            File baseEventNotesFile = new File(userDataStoragePath + eventId, notesFileName);

            if (baseEventNotesFile.exists()) {
                // Returns null rather than an empty file when there is no current event or the
                // file does not exist yet.
                return baseEventNotesFile;
            }
        }
        return null;
    }

    public static JSONObject getJsonObjectFromHashMap(HashMap<String, Note> notesHashMap){
        // Each map key becomes a top-level key whose value is that note's own JSON object. An
        // empty map yields an empty object, and a key whose put throws is logged and left out.
        JSONObject finalNotesJsonObject = new JSONObject();
        Enumeration<String> keys = Collections.enumeration(notesHashMap.keySet());
        while (keys.hasMoreElements()){
            String currentNoteKey = keys.nextElement();
            Note currentNote = notesHashMap.get(currentNoteKey);
            JSONObject currentNotesJsonObject = currentNote.toJSONObject();
            try {
                finalNotesJsonObject.put(currentNoteKey, currentNotesJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return finalNotesJsonObject;
    }

}
