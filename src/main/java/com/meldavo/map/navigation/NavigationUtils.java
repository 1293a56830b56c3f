/*
 * Static helpers for map navigation. Most of them run one database query, read only the first row,
 * build a vertex, an edge or a booth title from it, close the cursor and return null when nothing
 * matched. The rest keep a per-event "graph initialized" flag in the event's shared preferences,
 * build the selection dialog that lists entrances and booths for choosing a route origin or
 * destination, and start graph building through the MapNavigationManager singleton, optionally
 * followed by the favorites shortest-path precalculation.
 */
package com.meldavo.map.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentWithFakeActionBar;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;

public class NavigationUtils {

    /**
     * Resolves a booth location in two lookups: the annotation UUID from column 0 of the first
     * query row, then the navigation manager's node for that annotation. Returns null when the
     * cursor is null or empty, otherwise whatever the manager returns.
     */
    public static Vertex getVertexFromBoothLocationUuid(Context context, String boothLocationUuid) {
        Vertex v = null;
        Cursor cursor = DBQueriesProvider.getAnnotationForBoothLocation(boothLocationUuid).toCursor(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String annotationUuid = cursor.getString(0);
                v = MapNavigationManager.getInstance(context).getNodeForAnnotation(annotationUuid);
            }
            // Closed whether or not a row was found; a null cursor is never touched.
            cursor.close();
        }
        return v;
    }

    /**
     * Copies every column of the first matching node row into ContentValues for the Vertex
     * constructor. Because rows are sorted by label ascending, if several nodes share the UUID the
     * one with the lowest label wins.
     */
    public static Vertex getVertexFromNodeUuid(Context context, String nodeUuid) {
        Vertex v = null;
        Cursor cursor = DBQueriesProvider.getNodeQuery(context, EntityColumns.NODE.UUID, nodeUuid,
                EntityColumns.LABEL + " ASC").toCursor(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
                v = new Vertex(contentValues);
            }
            cursor.close();
        }
        return v;
    }

    /**
     * Same first-row pattern as for nodes, but the Edge constructor also receives the context.
     */
    public static Edge getEdgeFromUuid(Context context, String edgeUuid) {
        Edge v = null;
        Cursor cursor = DBQueriesProvider.getEdgeQuery(context, edgeUuid).toCursor(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
                v = new Edge(context, contentValues);
            }
            cursor.close();
        }
        return v;
    }

    /**
     * Returns column 0 of the first row as the title, or null for a null or empty cursor.
     */
    public static String getExhibitorTitleFromBoothLocationUuid(Context context, String boothLocationUuid) {
        String title = null;
        Cursor cursor = DBQueriesProvider.getBoothTitleFromBoothLocationUuid(boothLocationUuid).toCursor(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(0);
            }
            cursor.close();
        }
        return title;
    }

    public static void saveGraphInitializedInSharedPreferences(Context context, boolean value) {
        // Stored through the application context so that passing a short-lived Activity is
        // harmless; apply() writes asynchronously, so a read right after may still see the
        // in-memory value only.
        EventsManager.getEventSharedPreferences(context.getApplicationContext()).edit().putBoolean("EVENT_NAVIGATION_GRAPH_INITIALIZED", value).apply();
    }

    public static boolean isEventNavigationGraphInitialized(Context context) {
        // Defaults to false when the flag was never saved for the current event.
        return EventsManager.getEventSharedPreferences(context.getApplicationContext()).getBoolean("EVENT_NAVIGATION_GRAPH_INITIALIZED", false);
    }

    /**
     * Any view id other than the two selection ids leaves the title null. The id is also handed to
     * the fragment so that it can tell which selection it serves.
     */
    public static ListViewFragment getMapNavigationExhibitorsListFragment(FragmentActivity activity, int selectionViewId) {
        String title = null;

        if (selectionViewId == R.id.origin_selection) {
            title = LocalizationManager.getString("map_navigation_prompt_select_origin");
        } else if (selectionViewId == R.id.destination_selection) {
            title = LocalizationManager.getString("map_navigation_prompt_select_destination");
        }

        ListViewFragment listViewFragment = new ListViewFragmentWithFakeActionBar(title, "meglink://maps/collection", selectionViewId);
        listViewFragment.setCancelable(true);
        listViewFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        listViewFragment.setShowSearchBox(true);
        listViewFragment.setSearchBoxHint(LocalizationManager.getString("search"));

        // Entrances
        CustomSimpleCursorAdapter entrancesAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityAliases.NODE);
        // Entrances are node rows whose type column equals 'entrance', sorted and filtered by
        // label.
        ListQueryProvider entrancesQueryProvider = new ListQueryProvider();
        entrancesQueryProvider.entity = DatabaseEntityAliases.NODE;
        entrancesQueryProvider.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
        entrancesQueryProvider.sortOrder = EntityColumns.LABEL + " ASC";
        entrancesQueryProvider.filterColumn = EntityColumns.LABEL;

        entrancesAdapter.setQueryProvider(entrancesQueryProvider);

        // Booths
        CustomSimpleCursorAdapter boothsAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityAliases.BOOTH);
        ListQueryProvider boothsQueryProvider = new ListQueryProvider();
        boothsQueryProvider.entity = DatabaseEntityAliases.BOOTH;
        // Inner joins keep only booths that have a booth location, whose annotation (aliased
        // "annot") and that annotation's map location also exist. Booths without a map placement
        // drop out of the list.
        boothsQueryProvider.join =
                "  JOIN " + DatabaseEntityAliases.BOOTH_LOCATION +
                        " ON " + DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH + "=" + DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID +
                        "  JOIN " + DatabaseEntityAliases.LOCATION +
                        " ON annot." + EntityColumns.MAP_LOCATION + "=" + EntityColumns.LOCATION + "." + EntityColumns.UUID +
                        "  JOIN " + DatabaseEntityAliases.ANNOTATION +
                        " annot ON annot." + EntityColumns.UUID + "=" + DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.ANNOTATION;
        boothsQueryProvider.sortOrder = EntityColumns.TITLE + " ASC";
        boothsAdapter.setQueryProvider(boothsQueryProvider);
        // Booth rows are grouped into sections keyed by the first-letter column.
        boothsAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        if (EventsManager.getInstance().isKMApp()) {
            boothsAdapter.setHideFirstSectionTopShadow(false);
        }


        // Each adapter is registered both as a query provider and as an adapter, and entrances are
        // registered before booths.
        listViewFragment.addListQueryProvider(entrancesAdapter);
        listViewFragment.addAdapter(entrancesAdapter);
        listViewFragment.addListQueryProvider(boothsAdapter);
        listViewFragment.addAdapter(boothsAdapter);

        return listViewFragment;
    }

    public static void initializeMapNavigation(Context context, boolean calculateGraphWithPath){
        // Builds the graph only when navigation is enabled and either no graph exists yet or a
        // rebuild is forced. A forced rebuild resets the manager first so the graph is created
        // from scratch.
        if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && (!MapNavigationManager.getInstance(context).isEventGraphCreated() || calculateGraphWithPath)) {
            if(calculateGraphWithPath)
                MapNavigationManager.getInstance(context).resetManager();
            MapNavigationManager.getInstance(context).createNavigationGraph();
        }
        // Favorites paths are recalculated only when a graph exists, favorites navigation is
        // enabled and a rebuild was forced. For example, calling with false after the graph was
        // built changes nothing.
        if(MapNavigationManager.getInstance(context).isEventGraphCreated() && CurrentEventConfigurationProvider.isFavoritesNavigationEnabled()) {
            if (calculateGraphWithPath) {
                MapFavoritesNavigationManager.getInstance(context).resetManager();
                MapFavoritesNavigationManager.getInstance(context).preCalculateMapFavoritesNavigationShortestPathsTask();
            }
        }
    }
}
