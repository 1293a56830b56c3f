package com.meldavo.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.meldavo.database.DatabaseEntityHelper.resolveToDatabaseEntity;

public class NotesManager {

	/**
	 * Writes every entity's notes map to its JSON file off the main thread. The modified flag is
	 * cleared on the main thread before the write reads the maps, so a change made during the
	 * write sets it again, and the task then writes once more.
	 */
	public class StoreNotesToDiskTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute()
		{
			notesModified = false;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			writeAllEntitiesNotesToFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			if (notesModified)
			{
				storeNotesToDiskTask = new StoreNotesToDiskTask();
				storeNotesToDiskTask.execute();
			}
		}

		/**
		 * Only entities listed in noteEntities are written. An entity is skipped when the create
		 * call for its file returns false.
		 */
		private void writeAllEntitiesNotesToFile()
		{
			for (String noteEntity : Arrays.asList(noteEntities))
			{
				boolean fileCreated = JsonStorageUtils.createFavoritesOrNotesJsonFileForCurrentEventForEntity(noteEntity, NOTES_FILE_SUFFIX);
				if (fileCreated)
				{
					writeNotesToFile(resolveToDatabaseEntity(noteEntity));
				}
			}
		}

		/**
		 * An entity with no map in notes is left untouched on disk. An empty map writes "{}",
		 * which is how removals and deletions reach the file.
		 */
		private void writeNotesToFile(DatabaseEntityAliases entityType)
		{
			File noteFileTarget = JsonStorageUtils.getCurrentEventNotesFileForEntity(entityType);
			String filePath = noteFileTarget.getAbsolutePath();

			HashMap<String, Note> entityNotes = notes.get(entityType);
			if (entityNotes != null)
			{
				// Locked against the note changes made on the main thread meanwhile.
				JSONObject notesJsonObject;
				synchronized (NotesManager.this)
				{
					notesJsonObject = JsonStorageUtils.getJsonObjectFromHashMap(entityNotes);
				}
				try
				{
					// FileWriter without the append flag replaces the whole file, so each write
					// holds the complete current map for the entity.
					FileWriter file = new FileWriter(filePath);
					String jsonObjectString = notesJsonObject.toString();
					file.write(jsonObjectString);
					System.out.println("Successfully Copied Note JSON Object to " + entityType + " File...");

					file.flush();
					file.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private static NotesManager instance;

	private WeakReference<Context> weakContext;

	private HashMap<DatabaseEntityAliases, HashMap<String, Note>> notes = new HashMap<>();
	private boolean notesModified = false;

	private StoreNotesToDiskTask storeNotesToDiskTask;

	/**
	 * Used only by canEntityHaveNotes. noteEntities is the list that is loaded, migrated, written
	 * and counted.
	 */
	String[] canHaveNotesEntities = new String[]{
			DatabaseEntityAliases.ATTENDEES.name(),
			DatabaseEntityAliases.BOOTH.name(),
			DatabaseEntityAliases.SESSION.name(),
			DatabaseEntityAliases.DOCUMENT.name(),
			DatabaseEntityAliases.PRODUCT.name(),
			DatabaseEntityAliases.PERSON.name(),
			DatabaseEntityAliases.PEOPLE.name(),
			DatabaseEntityAliases.MODERATOR.name(),
			DatabaseEntityAliases.RELATED_MODERATORS.name(),
			DatabaseEntityAliases.TOP_SPONSOR.name(),
			DatabaseEntityAliases.SPEAKER.name(),
			DatabaseEntityAliases.SURVEY.name()
	};

	private String[] noteEntities = new String[]{
			DatabaseEntityAliases.ATTENDEES.name(),
			DatabaseEntityAliases.BOOTH.name(),
			DatabaseEntityAliases.SESSION.name(),
			DatabaseEntityAliases.DOCUMENT.name(),
			DatabaseEntityAliases.PRODUCT.name(),
			DatabaseEntityAliases.PERSON.name(),
			DatabaseEntityAliases.SPEAKER.name(),
			DatabaseEntityAliases.MODERATOR.name(),
			DatabaseEntityAliases.MORE_TAB.name(),
			DatabaseEntityAliases.LOCATION.name(),
			DatabaseEntityAliases.SURVEY.name()
	};

	static final String NOTES_FILE_SUFFIX = "_notes.json";

	/**
	 * Creates the instance on the first call. The context passed then is the only one kept, and
	 * only weakly.
	 */
	public static NotesManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new NotesManager(context);
		}
		return instance;
	}

	public NotesManager(Context context)
	{
		weakContext = new WeakReference<>(context);
	}

	/**
	 * Concatenates UUIDs across all noteEntities. A UUID that has notes under two entities appears
	 * twice.
	 */
	public ArrayList<String> getNotesUUIDs()
	{
		List<String> entities = Arrays.asList(noteEntities);

		ArrayList<String> uuidArrayList = new ArrayList<>();
		for (String entity : entities)
		{
			DatabaseEntityAliases databaseEntity = resolveToDatabaseEntity(entity);
			ArrayList<String> uuids = getUuidsWithNotesForEntity(databaseEntity);
			for (String uuid : uuids)
			{
				uuidArrayList.add(uuid);
			}
		}

		return uuidArrayList;
	}

	/**
	 * Gets query string for all the
	 * Note objects for the given
	 * entity
	 */
	public String getAllNoteUuidsQueryForEntity(DatabaseEntityAliases databaseEntity)
	{
		// The resolved alias decides both the column prefix and which map is read. Example:
		// SESSION with uuids a and b gives "SESSION.uuid in ('a','b') and SESSION.<ACCESS> = '1'".
		databaseEntity = resolveToDatabaseEntity(databaseEntity.name());
		ArrayList<String> uuids = getUuidsWithNotesForEntity(databaseEntity);

		StringBuilder builder = new StringBuilder();

		// Getting Note Uuids List Entity Check
		if (databaseEntity == null)
		{
			// When the alias does not resolve, the clause has no table prefix.
			builder.append(" uuid in (");
		}
		else
		{
			if (databaseEntity.equals(DatabaseEntityAliases.ATTENDEES))
			{
				builder.append(databaseEntity);
				builder.append(".UUID in (");
			}
			else
			{
				builder.append(databaseEntity);
				builder.append(".uuid in (");
			}
		}

		// Adding the Note Uuids Arrays values to the query array
		for (String uuid : uuids)
		{
			// Empty UUIDs are left out, so they never add a "''" entry.
			if (!TextUtils.isEmpty(uuid))
			{
				builder.append("'");
				builder.append(uuid);
				builder.append("',");
			}
		}

		// Checking if the last entry is a comma then delete it
		if (builder.toString().substring(builder.length() - 1, builder.length()).equals(","))
		{
			builder.deleteCharAt(builder.length() - 1);
		}

		// Closing the query based on Notes Uuids Entity Check
		builder.append(")");
		if (databaseEntity != null && databaseEntity.equals(DatabaseEntityAliases.ATTENDEES))
		{
			builder.append("");
		}
		else
		{
			builder.append(" and ");
			builder.append(databaseEntity);
			builder.append(".");
			builder.append(EntityColumns.ACCESS);
			builder.append(" = '1'");
		}

		return builder.toString();
	}

	/**
	 * Checks if a particular
	 * database entity can
	 * have Note objects <b>associated with it</b>
	 *
	 * @return true if can have, false if cannot have
	 */
	public boolean canEntityHaveNotes(DatabaseEntityAliases databaseEntity)
	{
		ArrayList<String> aliasList = new ArrayList<>(Arrays.asList(canHaveNotesEntities));
		return aliasList.contains(databaseEntity.name());
	}

	/**
	 * Gets the number of Note
	 * objects currently stored
	 */
	public int getNotesCount()
	{
		// Counts through getNotesUUIDs, so this is the sum of the per-entity counts.
		return getNotesUUIDs().size();
	}

	/**
	 * Gets the number of Note
	 * objects currently stored
	 * <b>FOR A PARTICULAR CLASS</b>
	 */
	public int getNotesCountForEntity(DatabaseEntityAliases entity)
	{
		DatabaseEntityAliases entityResolved = resolveToDatabaseEntity(entity.name());

		if (entityResolved != null && notes != null)
		{
			ArrayList<String> notesForEntity = getUuidsWithNotesForEntity(entityResolved);
			if (notesForEntity != null)
			{
				return notesForEntity.size();
			}
		}
		return 0;
	}

	/**
	 * Checks to see if instance of the
	 * database entity with a particular uuid
	 * has a note associated with it
	 */
	public boolean objectHasNote(DatabaseEntityAliases entity, String uuid)
	{
		DatabaseEntityAliases entityResolved = resolveToDatabaseEntity(entity.name());

		if (entityResolved != null && notes != null)
		{

			HashMap<String, Note> notesForEntity = notes.get(entityResolved);
			if (notesForEntity != null)
			{
				return notesForEntity.containsKey(uuid);
			}
		}

		return false;
	}

	/**
	 * Gets the note object for the item
	 * with the database entity and the
	 * given uuid
	 */
	public Note getNoteForItem(DatabaseEntityAliases entity, String uuid)
	{

		DatabaseEntityAliases entityResolved = resolveToDatabaseEntity(entity.name());

		if (entityResolved != null && notes != null)
		{
			HashMap<String, Note> notesForEntity = notes.get(entityResolved);
			if (notesForEntity != null)
			{
				return notesForEntity.get(uuid);
			}
		}
		return null;
	}

	/**
	 * Gets only the body of the
	 * note for a given database entity
	 * and uuid
	 */
	public String getNoteBodyForItem(DatabaseEntityAliases entity, String uuid)
	{
		Note note = getNoteForItem(entity, uuid);
		if (note != null)
		{
			return note.getBody();
		}
		return null;
	}

	/**
	 * Deletes the note object for the given
	 * database entity and uuid
	 */
	public synchronized void removeNoteForItem(DatabaseEntityAliases entity, String uuid)
	{

		DatabaseEntityAliases entityResolved = resolveToDatabaseEntity(entity.name());

		if (entityResolved != null && notes != null)
		{
			HashMap<String, Note> notesForEntity = notes.get(entityResolved);

			if (notesForEntity != null)
			{
				notesForEntity.remove(uuid);

				// A fresh empty map is kept instead of removing the key, so the next write still
				// overwrites the entity's file with "{}".
				if (notesForEntity.size() == 0)
				{
					notes.put(entityResolved, new HashMap<String, Note>());
				}
			}

			notesModified = true;
		}
	}

	/**
	 * Adds the note object for the given
	 * database entity and uuid
	 */
	public synchronized void addNoteForItem(DatabaseEntityAliases entity, String uuid, String noteTitle, String newNoteBody)
	{

		DatabaseEntityAliases entityResolved = resolveToDatabaseEntity(entity.name());

		if (entityResolved != null && notes != null)
		{

			HashMap<String, Note> notesForEntity = notes.get(entityResolved);
			if (notesForEntity == null)
			{
				notesForEntity = new HashMap<>();
				notes.put(entityResolved, notesForEntity);
			}

			Note newNote = new Note(noteTitle, newNoteBody);
			notesForEntity.put(uuid, newNote);

			notesModified = true;
		}
	}

	/**
	 * Deletes all note objects for the
	 * current event
	 */
	public synchronized void deleteNotes()
	{

		List<String> entities = Arrays.asList(noteEntities);
		for (String entity : entities)
		{
			DatabaseEntityAliases databaseEntity = resolveToDatabaseEntity(entity);

			if (databaseEntity != null && notes != null)
			{
				// Empty maps rather than removed keys, so the next store clears each note file on
				// disk.
				notes.put(databaseEntity, new HashMap<String, Note>());
			}
		}
		// Set even when nothing was stored, so the next storeNotesToDisk always writes.
		notesModified = true;
	}

	/**
	 * Store the notes to disk
	 * in the background
	 */
	public void storeNotesToDisk()
	{

		// If notes have NOT been modified, DO NOT try to store them again
		if (!isNotesModified())
		{
			return;
		}

		if (storeNotesToDiskTask != null)
		{
			AsyncTask.Status onGoingStoreNoteTaskStatus = storeNotesToDiskTask.getStatus();
			if (onGoingStoreNoteTaskStatus == AsyncTask.Status.FINISHED)
			{
				storeNotesToDiskTask = new StoreNotesToDiskTask();
				storeNotesToDiskTask.execute();
			}
		}
		else
		{
			storeNotesToDiskTask = new StoreNotesToDiskTask();
			storeNotesToDiskTask.execute();
		}
	}

	/**
	 * Load the notes from the NOTES FILE on disk,
	 * for the current event
	 */
	public void loadNotesForCurrentEvent()
	{

		// Replaces each entity's map with what is on disk, discarding unsaved in-memory changes.
		List<String> entities = Arrays.asList(noteEntities);
		for (String entity : entities)
		{
			DatabaseEntityAliases entityType = resolveToDatabaseEntity(entity);
			loadCurrentEvenNotesFromDiskForEntity(entityType);
		}
	}

	/**
	 * Migrate notes from Shared Preferences
	 */
	public void migrateNotesFromSharedPreferences()
	{
		if (weakContext.get() == null)
		{
			return;
		}

		SharedPreferences eventNotesSharedPreferences = EventsManager.getEventNotesSharedPreferences(weakContext.get().getApplicationContext());
		Map<String, ?> keys = eventNotesSharedPreferences.getAll();
		ArrayList<String> sharedPrefKeys = new ArrayList<>(keys.keySet());

		List<String> entities = Arrays.asList(noteEntities);
		for (String entity : entities)
		{

			DatabaseEntityAliases databaseEntity = resolveToDatabaseEntity(entity);
			HashMap<String, Note> entityNotesFromShared = getNotesForEntityFromSharedPreferences(databaseEntity, sharedPrefKeys);

			HashMap<String, Note> favoritesUuidsForEntity = notes.get(databaseEntity);
			if (favoritesUuidsForEntity != null)
			{
				// Adding notes from shared preferences only if the loaded notes do not contain them already
				for (String uuid : entityNotesFromShared.keySet())
				{
					if (!favoritesUuidsForEntity.containsKey(uuid))
					{
						favoritesUuidsForEntity.put(uuid, entityNotesFromShared.get(uuid));
					}
				}

				notes.put(databaseEntity, favoritesUuidsForEntity);
			}
		}

		// Clearing notes from shared preferences
		EventsManager.getEventNotesSharedPreferences(weakContext.get().getApplicationContext()).edit().clear().apply();

		// Store notes to disk
		notesModified = true;
		storeNotesToDisk();
	}

	/**
	 * Load Event Notes from disk for a given entity
	 */
	private void loadCurrentEvenNotesFromDiskForEntity(DatabaseEntityAliases entityType)
	{

		// Always stores a map, even an empty one, so every loaded entity has an entry in notes
		// afterwards.
		HashMap<String, Note> toBeResultHashMap = new HashMap<>();
		JSONObject entityNotesJsonObject = getNoteJsonObjectForEntity(entityType);
		if (entityNotesJsonObject != null)
		{
			for (Iterator<String> noteKeys = entityNotesJsonObject.keys(); noteKeys.hasNext(); )
			{
				try
				{
					// A JSONException drops only the current key; the remaining notes still load.
					String noteKey = noteKeys.next();
					Object jsonNoteObject = entityNotesJsonObject.get(noteKey);
					Note newNote = null;

					// A plain string is a note stored with only its body
					if (jsonNoteObject instanceof String)
					{
						newNote = new Note(null, (String) jsonNoteObject);
					}
					else if (jsonNoteObject instanceof JSONObject)
					{
						newNote = new Note((JSONObject) jsonNoteObject);
					}

					if (newNote != null)
					{
						toBeResultHashMap.put(noteKey, newNote);
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		notes.put(entityType, toBeResultHashMap);
	}

	/**
	 * Returns an empty object when there is no file or reading throws, so a missing file loads as
	 * no notes.
	 */
	private JSONObject getNoteJsonObjectForEntity(DatabaseEntityAliases entityType)
	{
		JSONObject entityNotesJsonObject = new JSONObject();
		try
		{
			File file = JsonStorageUtils.getCurrentEventNotesFileForEntity(entityType);
			if (file != null)
			{
				entityNotesJsonObject = FileUtils.getJSONObjectFromJSONFile(file);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return entityNotesJsonObject;
	}

	/**
	 * Each preference value becomes a body-only note with a null title. A missing value becomes an
	 * empty body.
	 */
	private HashMap<String, Note> getNotesForEntityFromSharedPreferences(DatabaseEntityAliases databaseEntity, List<String> sharedPrefKeys)
	{

		if (weakContext.get() == null)
		{
			return null;
		}

		HashMap<String, Note> hashMap = new HashMap<>();
		for (String key : sharedPrefKeys)
		{
			// Only keys that match an existing row of this entity are migrated
			if (DBQueriesProvider.getFirstRowQueryForEntity(weakContext.get(), databaseEntity, EntityColumns.UUID, key, false)
					.toContentValues(weakContext.get()) != null)
			{
				SharedPreferences eventNotesSharedPreferences = EventsManager.getEventNotesSharedPreferences(weakContext.get().getApplicationContext());
				String value = eventNotesSharedPreferences.getString(key, "");
				Note newNote = new Note(null, value);
				hashMap.put(key, newNote);
			}
		}

		return hashMap;
	}

	/**
	 * Set by every mutation. Cleared only after a background write finishes.
	 */
	private boolean isNotesModified()
	{
		return notesModified;
	}

	/**
	 * Never returns null. An entity with no map gives an empty list.
	 */
	public ArrayList<String> getUuidsWithNotesForEntity(DatabaseEntityAliases entity)
	{
		HashMap<String, Note> entityNotes = notes.get(entity);
		ArrayList<String> result = new ArrayList<>();
		if (entityNotes != null)
		{
			Set<String> resultSet = entityNotes.keySet();
			result = new ArrayList<>(resultSet);
		}

		return result;
	}
}
