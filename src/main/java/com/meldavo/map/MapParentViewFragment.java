/*
 * Hosts one child screen in the mapModeContainer: a single map, hall tabs, or a separately
 * launched halls list. The mode and the selected floor index live in the parameters bundle, and
 * the map child is handed that same bundle. A cursor loader fills one floor adapter, which feeds
 * the floor spinner and is shared with the children. Key, menu and bottom-bar events go to the
 * active child first. Calls run in order: onCreate resolves the mode and builds the empty adapter,
 * then onActivityCreated checks for halls, shows the child and starts the loader.
 */
package com.meldavo.map;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragmentUtils;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.OnCreateBottomBarListener;
import com.meldavo.map.navigation.favorites.FavoriteNavigationPath;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

/**
 * Map view parent fragment. <code>MapViewFragment</code> is a mode inside the fragment. User can change the mode
 * to display a list of all halls or tabs with all halls that can be easily switched.
 * <p/>
 * Possible map layouts:
 * -> <code>ListView</code> with halls(HALLS_LIST_VIEW) <--> one or more maps(MAP_VIEW) <--> tabs with maps(HALLS_TABS_VIEW)
 */
public class MapParentViewFragment extends BaseFragment implements OnCreateBottomBarListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only MAP_VIEW and HALLS_TABS_VIEW place a child in the container; HALLS_LIST_VIEW opens a
     * separate list screen through MapUtils.displayHallsListView.
     */
    enum MapMode {
        MAP_VIEW,
        HALLS_TABS_VIEW,
        HALLS_LIST_VIEW
    }

    /**
     * Mirrors KEY_MAP_MODE in the parameters; setMapMode updates both together.
     */
    private MapMode mapMode;

    /**
     * Created with no cursor in onCreate and filled in onLoadFinished; the same instance is given
     * to whichever child is shown.
     */
    private CustomSimpleCursorAdapter floorAdapter;

    /**
     * Set to true once the halls query returns a row, and never set back to false in this class;
     * read when a map child is built to decide its right button.
     */
    boolean isHallsListButtonVisible = false;
    String query = null;

    /**
     * Id used to recognise this fragment's loader in every loader callback.
     */
    int FLOOR_ADAPTER_LOADER = 10;

    /**
     * Opens a new <code>MapParentViewFragment</code> with argument values that will focus a map after opening.
     *
     * @param activity                  Calling activity
     * @param focusingAnnotationUuid    Annotation uuid to focus
     * @param focusingLocationUuid      Location uuid to focus
     */
    public static void openMapAndFocusAnnotation(FragmentActivity activity, String focusingAnnotationUuid, String focusingLocationUuid) {
        // Builds map-mode parameters with the annotation and location to focus, then pushes the
        // fragment onto the back stack right away.
        MapParentViewFragment fragment = new MapParentViewFragment();
        Bundle params = new Bundle();
        params.putString(MapUtils.KEY_MAP_MODE, MapMode.MAP_VIEW.name());
        params.putString(MapUtils.KEY_FOCUSING_ANNOTATION, focusingAnnotationUuid);
        params.putString(MapUtils.KEY_FOCUSING_LOCATION, focusingLocationUuid);
        fragment.setParameters(params);
        FragmentLauncher.replaceFragmentToBackStack(activity, fragment, "meglink://maps/collection");
    }

    /**
     * Unlike the focusing variant, this only builds the fragment, so the caller must show it;
     * navigation is on and favorites navigation is off.
     */
    public static MapParentViewFragment openMapAndStartNavigation(String startNodeUuid, String endNodeUuid) {
        MapParentViewFragment fragment = new MapParentViewFragment();
        Bundle params = new Bundle();
        params.putString(MapUtils.KEY_MAP_MODE, MapMode.MAP_VIEW.name());
        params.putString(MapUtils.KEY_START_NODE_UUID, startNodeUuid);
        params.putString(MapUtils.KEY_END_NODE_UUID, endNodeUuid);
        params.putBoolean(MapUtils.KEY_ENABLE_NAVIGATION, true);
        params.putBoolean(MapUtils.KEY_FAVORITES_NAVIGATION, false);
        fragment.setParameters(params);
        return fragment;
    }

    public static MapParentViewFragment openMapAndStartFavoritesNavigation(FragmentActivity activity, String favorites) {
        // The favorites string becomes a list, and a path built from index 0 supplies the start
        // and end nodes and booth locations of the first leg.
        ArrayList<String> favoritesList = Utils.getArrayListFromString(favorites);
        FavoriteNavigationPath fnp = new FavoriteNavigationPath(activity, favoritesList, 0);

        MapParentViewFragment fragment = new MapParentViewFragment();
        Bundle params = new Bundle();
        params.putString(MapUtils.KEY_MAP_MODE, MapMode.MAP_VIEW.name());
        params.putString(MapUtils.KEY_START_NODE_UUID, fnp.getStartNodeUuid());
        params.putString(MapUtils.KEY_END_NODE_UUID, fnp.getEndNodeUuid());
        params.putString(MapUtils.KEY_START_BOOTH_LOCATION_UUID, fnp.getStartBoothLocationUuid());
        params.putString(MapUtils.KEY_END_BOOTH_LOCATION_UUID, fnp.getEndBoothLocationUuid());
        params.putBoolean(MapUtils.KEY_ENABLE_NAVIGATION, true);
        params.putBoolean(MapUtils.KEY_FAVORITES_NAVIGATION, true);
        // The whole favorites list is also stored, so the map child can read more than the first
        // leg from the parameters.
        params.putStringArrayList(MapUtils.KEY_FAVORITES_NAVIGATION_LIST, favoritesList);
        fragment.setParameters(params);

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parameters must be set before onCreate; a missing mode defaults to MAP_VIEW.
        mapMode = getMapMode();
        floorAdapter = getFloorAdapter();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.map_view_parent, null);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Marks the maps shortcut again and invalidates the menu, so onCreateOptionsMenu rebuilds
        // it from the current child.
        KMShortcutsManager.getInstance(getActivity()).setShortcutSelected("meglink://maps/collection");
        getActivity().supportInvalidateOptionsMenu();
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Keys go straight to the child in the container, so a child must already be present when
        // keys arrive.
        return ((BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer)).onKey(v, keyCode, event);
    }
    @Override
    public boolean shouldDisplayActionBar() {
        // Before any child is attached, this falls back to the base behaviour.
        BaseFragment currentFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        return currentFragment != null ? currentFragment.shouldDisplayActionBar() : super.shouldDisplayActionBar();
    }
    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        BaseFragment currentFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (currentFragment != null) {
            currentFragment.onCreateOptionsMenu(menu, inflater);
        }
        // The home item is added after the child's own items.
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The child handles the item first; only when it returns false does the base class get the
        // item.
        boolean flag = ((BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer)).onOptionsItemSelected(item);
        return !flag ? super.onOptionsItemSelected(item) : flag;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before switchToMode, because building a MAP_VIEW child reads
        // isHallsListButtonVisible to set its right button.
        setHallsListButtonVisibility();
        MapMode storedMode = MapMode.valueOf(getParameters().getString(MapUtils.KEY_MAP_MODE));
        // A stored HALLS_LIST_VIEW means the list screen was opened from here, so the map is shown
        // instead of launching the list again; "HALLS_LIST_VIEW" becomes MAP_VIEW, and the other
        // two modes pass through unchanged.
        switchToMode(storedMode == MapMode.HALLS_LIST_VIEW ? MapMode.MAP_VIEW : storedMode);
        // The transaction in switchToMode is committed asynchronously, so this lookup finds the
        // child already in the container, such as one the fragment manager restored, and gives it
        // the current adapter.
        BaseFragment activeFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (activeFragment instanceof MapViewFragment) {
            ((MapViewFragment) activeFragment).setMapFloorAdapter(floorAdapter);
        } else if (activeFragment instanceof MapHallsTabsViewFragment) {
            ((MapHallsTabsViewFragment) activeFragment).setFloorAdapter(floorAdapter);
        }
        // Restarting drops any earlier result and queries the floors again; the result arrives in
        // onLoadFinished.
        getLoaderManager().restartLoader(FLOOR_ADAPTER_LOADER, null, this);
    }
    @Override
    public boolean onCreateBottomBar(View bottomBar) {
        BaseFragment activeFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (activeFragment instanceof OnCreateBottomBarListener) {
            // Restores the stored floor selection before the child builds the bar.
            setPositionInFloorSpinner();
            return ((OnCreateBottomBarListener) activeFragment).onCreateBottomBar(bottomBar);
        } else {
            return false;
        }
    }
    @Override
    public boolean onBottomBarItemClick(int itemId) {
        BaseFragment activeFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        if (activeFragment instanceof OnCreateBottomBarListener) {
            if (((OnCreateBottomBarListener) activeFragment).onBottomBarItemClick(itemId)) {
                return true;
            } else if (itemId == R.id.bottomActionRightIcon) {
                if (mapMode != MapMode.HALLS_TABS_VIEW) {
                    displayHallsList();
                } else {
                    switchToMode(MapMode.MAP_VIEW);
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    @Override
    public boolean onBottomBarSpinnerItemSelected(int position) {
        // Stored in the parameters so the floor survives mode switches; a map child reads the same
        // bundle.
        setFloorSelectedPosition(position);
        BaseFragment activeFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        return activeFragment instanceof OnCreateBottomBarListener && ((OnCreateBottomBarListener) activeFragment).onBottomBarSpinnerItemSelected(position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == FLOOR_ADAPTER_LOADER) {
            // The image column depends on Utils.showMapsImages, the same test
            // MapUtils.getMapLocationPath uses to pick which column to read.
            String[] locationProjection = Utils.showMapsImages() ?
                    new String[]{BaseColumns._ID, EntityColumns.UUID, EntityColumns.FLOOR_LABEL, EntityColumns.MEG_BB10_IMAGE_FULL_URL, EntityColumns.ROW_TOP} :
                    new String[]{BaseColumns._ID, EntityColumns.UUID, EntityColumns.FLOOR_LABEL, EntityColumns.MAP_ORIGINAL_FULL_URL, EntityColumns.ROW_TOP};
            // Only locations flagged to show as a map become floors.
            String selection = EntityColumns.DISPLAY_AS_MAP + " = 1";
            String sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
            return DBQueriesProvider.getLocationQuery(getActivity(), locationProjection, selection, sortOrder).toCursorLoader(getActivity());
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == FLOOR_ADAPTER_LOADER && data != null) {
            // After the new cursor is in place, the spinner gets the adapter and the stored index,
            // and the child is told which floor to show.
            floorAdapter.changeCursor(data);
            floorAdapter.notifyDataSetChanged();
            setAdapterInFloorSpinner();
            setPositionInFloorSpinner();
            BaseFragment activeFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
            if (activeFragment instanceof OnCreateBottomBarListener) {
                ((OnCreateBottomBarListener) activeFragment).onBottomBarSpinnerItemSelected(getFloorSelectedPosition());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == FLOOR_ADAPTER_LOADER) {
            // The loader is dropping its data, so the adapter must stop using the cursor.
            floorAdapter.swapCursor(null);
        }
    }
    /**
     * @return The floors spinner reference. In KM apps the spinner is inside the layout, otherwise it is inside
     * the bottom action bar.
     */
    private Spinner getFloorSpinner() {
        // KM apps keep the spinner in this fragment's layout; other apps keep it in the bottom
        // action bar.
        return !EventsManager.getInstance().isKMApp() ? (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner) : (Spinner) getView().findViewById(R.id.mapFloorSpinner);
    }

    private void setAdapterInFloorSpinner() {
        getFloorSpinner().setAdapter(floorAdapter);
    }

    private void setPositionInFloorSpinner() {
        int position = getFloorSelectedPosition();
        Spinner floorSpinner = getFloorSpinner();
        // Selects only when the index is within the loaded floors; with 3 floors and a stored
        // index of 3 nothing is selected.
        if (floorSpinner != null && floorAdapter != null && floorAdapter.getCount() > position) {
            floorSpinner.setSelection(position);
        }
    }

    private MapMode getMapMode() {
        // The default is written back, so later valueOf reads of the key, as in onActivityCreated,
        // find a value.
        if (TextUtils.isEmpty(getParameters().getString(MapUtils.KEY_MAP_MODE))) {
            getParameters().putString(MapUtils.KEY_MAP_MODE, MapMode.MAP_VIEW.name());
        }
        return MapMode.valueOf(getParameters().getString(MapUtils.KEY_MAP_MODE));
    }

    private void setMapMode(MapMode mode) {
        mapMode = mode;
        // Persisting the mode in the parameters lets a recreated fragment resume the same mode.
        getParameters().putString(MapUtils.KEY_MAP_MODE, mode.name());
    }

    private CustomSimpleCursorAdapter getFloorAdapter() {
        int layoutResource = R.layout.maps_fragment_action_bar_botton_spinner_item;
        // KM apps use a different spinner row layout.
        if (EventsManager.getInstance().isKMApp()) {
            layoutResource = ListViewFragmentUtils.getSpinnerLayout();
        }
        // Binds the FLOOR_LABEL column to the row's text1 view.
        String[] from = new String[]{EntityColumns.FLOOR_LABEL};
        int[] to = new int[]{android.R.id.text1};
        return new CustomSimpleCursorAdapter(getActivity(), layoutResource, null, from, to);
    }

    private int getFloorSelectedPosition() {
        // Defaults to 0, the first floor in sort order.
        return getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0);
    }

    private void setFloorSelectedPosition(int floorSelectedPosition) {
        getParameters().putInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, floorSelectedPosition);
    }

    /**
     * Sets if the halls list button(right button from the bottom action bar) will be visible or not. If no halls
     * are found, the button will not be visible when displaying a single map.
     */
    private void setHallsListButtonVisibility() {
        Cursor cursor = DBQueriesProvider.getMapHallsQuery().toCursor(getActivity());
        if (cursor != null) {
            // moveToFirst is false on an empty cursor, so the flag stays false when there are no
            // halls.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                isHallsListButtonVisible = true;
            }
            cursor.close();
        }
    }

    private void switchToMode(MapMode mode) {
        KMShortcutsManager.getInstance(getActivity()).setShortcutSelected("meglink://maps/collection");

        // A null mode falls back to the single map.
        if (mode == null) {
            mode = MapMode.MAP_VIEW;
        }
        setMapMode(mode);
        MapViewFragment mapViewFragment;

        switch (mode) {
            case MAP_VIEW:
                mapViewFragment = new MapViewFragment();
                // The child gets this fragment's own parameters bundle, so it reads the focus,
                // navigation and floor keys set by the factory methods.
                mapViewFragment.setParameters(getParameters());
                mapViewFragment.setRightButtonVisibility(isHallsListButtonVisible);

                // When highlightMaps is 1, the title comes from the shared MapUtils.myTitle;
                // otherwise the localized maps title is used.
                if (MapUtils.highlightMaps == 1) {
                    mapViewFragment.setTitle(MapUtils.myTitle);
                } else {
                    mapViewFragment.setTitle(LocalizationManager.getString("menu_section_your_event_maps"));
                }

                mapViewFragment.setMapFloorAdapter(floorAdapter);
                // KM apps hide the bottom bar because their floor spinner sits in the layout.
                if (EventsManager.getInstance().isKMApp()) {
                    handleBottomBarVisibility(View.GONE);
                } else {
                    handleBottomBarVisibility(View.VISIBLE);
                }
                displayMapsFragment(mapViewFragment);
                break;
            case HALLS_TABS_VIEW:
                MapHallsTabsViewFragment tabsFragment = MapHallsTabsViewFragment.newInstance("meglink://maps/collection");
                tabsFragment.setQuery(query);
                tabsFragment.setFloorAdapter(floorAdapter);
                tabsFragment.setTitle(LocalizationManager.getString("menu_section_your_event_maps"));
                handleBottomBarVisibility(View.VISIBLE);
                displayMapsFragment(tabsFragment);
                break;

            case HALLS_LIST_VIEW:
                // Nothing is placed in the container, but the mode is still stored as
                // HALLS_LIST_VIEW, which onActivityCreated later turns into MAP_VIEW.
                MapUtils.displayHallsListView(getActivity());
                break;
        }
    }

    private void handleBottomBarVisibility(int state) {
        getBottomActionBar().setVisibility(state);
    }

    /**
     * Displays the halls, as a list in KM apps or as map tabs otherwise.
     */
    private void displayHallsList() {
        // Analytics are logged before the mode changes.
        LoggingUtils.logInAnalytics("switched_to_screen|meglink://map_halls_list/");
        LoggingUtils.logEventInGA("Map screen", "Halls list", null);

        if (EventsManager.getInstance().isKMApp()) {
            switchToMode(MapMode.HALLS_LIST_VIEW);
        } else {
            switchToMode(MapMode.HALLS_TABS_VIEW);
        }
    }

    private void displayMapsFragment(BaseFragment mapFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.mapModeContainer, mapFragment);
        //Use the fade animation when switching between map modes
        if (mapMode != null) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        // Allowing state loss lets a mode switch go through even after state was saved, but such a
        // switch is not restored.
        transaction.commitAllowingStateLoss();
    }
}
