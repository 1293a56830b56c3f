/*
 * Builds the data behind the favorites and notes screens, and the filter alias decides which
 * sources are used. getListQuery joins the favorites and notes query fragments for list screens.
 * getMarkableEntitiesKM walks a fixed set of entity names and counts the marked items of each
 * kind. It only returns kinds whose table has data. Both methods get their managers through
 * getInstance on each call.
 */
package com.meldavo.favorites;

import android.content.Context;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EntityUtils {

    /**
     * Get a database query for a list of entity of a specified type.
     * If filter is a favorites or notes filter, then a query for matching uuids is returned.
     * If not, then null is returned.
     */
    public static String getListQuery(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases entity,
            DatabaseEntityHelper.DatabaseEntityAliases filter) {

        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager notesManager = NotesManager.getInstance(context);

        String query = null;

        // Only the four favorites and notes filters build a query. Any other filter leaves query
        // null, which tells the caller not to restrict the list. The two combined filters join the
        // favorites fragment and the notes fragment with OR.
        switch (filter) {
            case MY_FAVORITES:
            case MY_NOTES_FAVORITES:
                query = favoritesManager.getFavoriteUuidsQueryForEntity(entity);
                query += " OR ";
                query += notesManager.getAllNoteUuidsQueryForEntity(entity);
                break;
            case MY_FAVORITES_ONLY:
                query = favoritesManager.getFavoriteUuidsQueryForEntity(entity);
                break;
            case MY_NOTES_ONLY:
                query = notesManager.getAllNoteUuidsQueryForEntity(entity);
                break;
        }

        return query;
    }

    /**
     * Sets which kinds appear in the markable list and their order. Each name must resolve through
     * resolveToDatabaseEntity.
     */
    static final String[] entityNames = new String[] {
            "BOOTH",
            "SESSION",
            "PRODUCT",
            "BRAND"
    };

    /**
     * @return a list of {@link Entity}s
     */
    public static List<Entity> getMarkableEntitiesKM(Context context, DatabaseEntityHelper.DatabaseEntityAliases filter) {
        FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
        NotesManager notesManager = NotesManager.getInstance(context);
        List<Entity> markableEntityItems = new ArrayList<>();
        // The result keeps the order of entityNames and is not sorted here. Entity's compareTo can
        // sort it by count.
        for (String entityName : entityNames) {
            DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);
            String entityTitle = Entity.databaseEntityToTitle(entity);
            // The count is computed for every kind, even one that the populated-table check then
            // leaves out.
            int entityCountResultSet = getCountForEntity(favoritesManager, notesManager, entity, filter);
            if (DatabaseUtils.isTablePopulated(context, entity)) {
                markableEntityItems.add(new Entity(entity, entityTitle, entityCountResultSet));
            }
        }
        return markableEntityItems;
    }

    /**
     * The single-source filters ask a manager for its count directly. Every other filter counts
     * the union of favorited and noted uuids, so an item that is both counts once. For example,
     * favorites {a,b} and notes {b,c} give 3.
     */
    private static int getCountForEntity(FavoritesManager favoritesManager,
                                               NotesManager notesManager,
                                               DatabaseEntityHelper.DatabaseEntityAliases entity,
                                               DatabaseEntityHelper.DatabaseEntityAliases filter) {
        int countResultSet = 0;
        if (filter == DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY) {
            countResultSet = favoritesManager.getFavoritesCountForEntity(entity);
        } else if (filter == DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY) {
            countResultSet = notesManager.getNotesCountForEntity(entity);
        } else {
            List<String> favoriteUuids = csvToList(favoritesManager.getFavoriteUuidsStringForEntity(entity));
            ArrayList<String> uuidsWithNotesForEntity = notesManager.getUuidsWithNotesForEntity(entity);

            Set<String> joinedUuids = new HashSet<>(favoriteUuids);
            joinedUuids.addAll(uuidsWithNotesForEntity);
            countResultSet = joinedUuids.size();
        }
        return countResultSet;
    }

    /**
     * StringUtils.split treats runs of commas as one separator and drops empty tokens, so "a,,b"
     * gives [a, b]. The list from Arrays.asList is fixed-size, but here it is only copied into a
     * set.
     */
    private static List<String> csvToList(String csvString) {
        return Arrays.asList(StringUtils.split(csvString, ','));
    }
}
