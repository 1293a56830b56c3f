/*
 * Drives the map screen through the bundled event under Robolectric: floor switching, booth popups
 * from taps and hot spots, in-map search, show-on-map from a booth, step-by-step navigation and
 * the favourites tour. Each test opens the event, reaches the map through the drawer or a link,
 * and then waits on the main looper until the plan and its overlays have loaded. The helpers at
 * the bottom find the map fragment, its overlay layers and the spinners' cursor rows. One test
 * writes to the event database and another edits the shared EventsManager configuration, so those
 * changes stay in the process for the rest of that test.
 */
package com.meldavo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdf.ReaderView;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.Screens;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.MapNavigationRouteView;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.servers.NetworkingServer;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * The spinner's labels are read from the `floor_label` column of the cursor row behind each
     * position.
     */
    @Test
    public void theMenuOpensTheMapAndTheFloorSpinnerSwitchesFloors() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        MapViewFragment map = openMapFromMenu(main);
        Spinner floors = main.findViewById(R.id.bottomActionBarSpinner);
        assertEquals(Arrays.asList("Ground floor", "First floor"), Arrays.asList(floor(floors, 0, "floor_label"), floor(floors, 1, "floor_label")));
        assertBoothTitles(map, "Acme AG", "Globex GmbH", "Room 1");

        // Selecting position 1 only starts the floor change. `waitForFloor` then blocks until the
        // new plan's PDF is loaded and the selected row's uuid is the second hall's.
        floors.setSelection(1);
        waitForFloor(map, "loc-hall-b");
        // After the switch, only the booth placed on that floor keeps a title.
        assertBoothTitles(map, "Acme AG");
    }

    @Test
    public void tappingABoothShowsItsPopupAndThePopupOpensTheBooth() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        MapViewFragment map = openMapFromMenu(main);

        // The tap is given as page fractions equal to A2's centroid from the hot-spot test, so it
        // lands on that booth.
        tap(map, 0.6176f, 0.3277f);
        // The popup is the first child of the marker overlay.
        View popup = layer(map, MapMarkerLayer.class).getChildAt(0);
        assertEquals("Globex GmbH", ((TextView) popup.findViewById(R.id.labelTop)).getText().toString());
        assertEquals("Hall A / A2", ((TextView) popup.findViewById(R.id.labelBottomLocation)).getText().toString());

        // Clicking the popup's annotation layout opens the booth. Idling runs the fragment
        // transaction before the top fragment's link is read.
        popup.findViewById(R.id.annotationLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("meglink://BOOTH/booth-globex", FragmentUtils.getLastFragmentFromStack(main).getFragmentMegLink());
    }

    @Test
    public void boothsTappedTogetherGetAPopupEach() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        MapViewFragment map = openMapFromMenu(main);

        // The first of the spots under a finger is left out.
        Vector<HotSpot> spots = new Vector<>();
        // Room 1 comes first in the vector, so the two booth spots are expected to get popups, in
        // the order they were added.
        spots.add(new HotSpot(new AnnotationWrapper("ann-room-1", "loc-hall-a", "Room 1", "{\"x\":0.4276,\"y\":0.7311}", null, null)));
        spots.add(new HotSpot(new AnnotationWrapper("ann-booth-a1", "loc-hall-a", "A1", "{\"x\":0.2375,\"y\":0.3277}", null, null)));
        spots.add(new HotSpot(new AnnotationWrapper("ann-booth-a2", "loc-hall-a", "A2", "{\"x\":0.6176,\"y\":0.3277}", null, null)));
        // The hot spots go straight to the fragment's handler, which skips touch hit-testing.
        map.onClickHotSpots(spots);
        ViewGroup popups = layer(map, MapMarkerLayer.class);
        assertEquals(2, popups.getChildCount());
        assertEquals("Acme AG", ((TextView) popups.getChildAt(0).findViewById(R.id.labelTop)).getText().toString());
        assertEquals("Globex GmbH", ((TextView) popups.getChildAt(1).findViewById(R.id.labelTop)).getText().toString());
    }

    @Test
    public void ofTwoBoothNumbersOnOneSpotOneIsHidden() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // Opens the bundled event's SQLite file read-write, using the path from its `android_data`
        // configuration. It is closed before the map opens, so the map reads the changed centroid.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(((DataConfiguration) TestApp.event(TestApp.BUNDLED_EVENT).getConfiguration("android_data")).getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Copies A1's centroid onto A2, so two booth numbers sit at one spot.
        db.execSQL("UPDATE ANNOTATION SET centroid_normalized = (SELECT centroid_normalized FROM ANNOTATION WHERE uuid = 'ann-booth-a1') WHERE uuid = 'ann-booth-a2'");
        db.close();
        MapViewFragment map = openMapFromMenu(main);
        assertBoothTitles(map, "Acme AG", "Globex GmbH", "Room 1");

        // At the plan's first zoom the booth numbers show; a title and a number label per booth.
        ViewGroup labels = layer(map, MapBoothTitlesLayer.class);
        // The children at indexes 1 and 3 are read, and their alphas must add up to exactly 1, so
        // the two overlapping numbers are not both fully shown.
        assertEquals(1f, labels.getChildAt(1).getAlpha() + labels.getChildAt(3).getAlpha(), 0);
    }

    @Test
    public void searchingABoothInTheMapFocusesIt() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        MapViewFragment map = openMapFromMenu(main);

        // Sets the query without submitting it.
        map.searchView.setQuery("glob", false);
        // Advances the main looper's clock by 200 ms so that delayed work posted by the search can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView results = map.getView().findViewById(R.id.searchResultList);
        TestApp.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getCount() == 1);
        // Clicks a row view freshly built from the adapter at position 0.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Globex GmbH", popupTitle(map));
        // The focus rectangle must contain A2's page fractions, and the zoom must be above 1, so
        // the map has zoomed in on the booth.
        assertTrue(map.muPDFActivity.getPdfReaderView().getCurrentFocusingRect().contains(0.6176f, 0.3277f));
        assertTrue(map.muPDFActivity.getPdfReaderView().getMapZoomLevel() > 1);
    }

    @Test
    public void showOnMapFromAnExhibitorFocusesTheChosenBoothOnItsFloor() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // The booth detail screen is opened first, and its show-in-map listener is then called
        // directly.
        Screens.open(main, "meglink://BOOTH/booth-acme");
        new DetailViewActionListenerManager(main, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, "booth-acme").onShowBoothInMapClickListener("booth-acme");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog locations = (AlertDialog) ShadowDialog.getLatestDialog();
        // The booth has two locations, so a chooser dialog lists both. Picking index 1 leads to
        // the second hall's plan.
        assertEquals(2, locations.getListView().getCount());
        locations.getListView().performItemClick(null, 1, 0);

        // `shownMap` waits for the second hall's floor to be selected and loaded before the popup
        // is checked.
        MapViewFragment map = shownMap(main, "loc-hall-b");
        TestApp.waitFor(() -> layer(map, MapMarkerLayer.class).getChildCount() == 1);
        assertEquals("Acme AG", popupTitle(map));
        assertTrue(map.muPDFActivity.getPdfReaderView().getCurrentFocusingRect().contains(0.2375f, 0.3277f));
    }

    @Test
    public void navigationStepsRunFromTheChosenOriginToTheChosenDestination() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // The event graph must be built before the map opens, because the route is computed from
        // it.
        TestApp.waitFor(() -> MapNavigationManager.getInstance(main).isEventGraphCreated());
        MapViewFragment map = openMapFromMenu(main);
        // The bottom bar's left icon is clicked before the origin and destination buttons are
        // used.
        main.findViewById(R.id.bottomActionLeftIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        choose(map, R.id.originButton, "Entrance");
        choose(map, R.id.destinationButton, "Globex GmbH");
        MapNavigationRouteView route = layer(map, MapNavigationRouteView.class);
        // The first click on the next control shows the route overview. Later clicks move through
        // the steps.
        map.getView().findViewById(R.id.navigateNextLayout).performClick();
        // The steps are read once the route's task has finished and shown its step panel.
        TestApp.waitFor(() -> map.getView().findViewById(R.id.km_maps_step_info).getVisibility() == View.VISIBLE);

        List<String> stops = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        // Each pass records the current step edge's destination and the instruction text, so stops
        // and steps stay paired by index.
        stops.add(route.getCurrentStepEdge().getDestination().getUuid());
        steps.add(((TextView) map.getView().findViewById(R.id.step_instruction)).getText().toString());
        // The loop ends when the route view has no next step. The last recorded stop is then the
        // destination node.
        while (route.hasNextStep()) {
            map.getView().findViewById(R.id.navigateNextLayout).performClick();
            // The overview's Start computes the route once more; the steps that follow show at once.
            TestApp.waitFor(() -> !(Boolean) map.getView().findViewById(R.id.navigateNextLayout).getTag(R.id.isStartButton));
            stops.add(route.getCurrentStepEdge().getDestination().getUuid());
            steps.add(((TextView) map.getView().findViewById(R.id.step_instruction)).getText().toString());
        }
        assertEquals("node-entrance", stops.get(0));
        assertEquals("node-a2", stops.get(stops.size() - 1));
        // Seven entries: the overview appears twice because the Start press recomputes the route,
        // then five movement steps follow, ending with the destination's title.
        assertEquals(List.of("Route overview", "Route overview", "Start here", "Go straight on", "Turn right", "Go straight on", "Globex GmbH"), steps);
        assertEquals("You have arrived", ((TextView) map.getView().findViewById(R.id.step_progress)).getText().toString());

        // In a KM app the popup of Room 1 offers "Navigate here", with the room as destination.
        Field settings = EventsManager.class.getDeclaredField("appConfiguration");
        settings.setAccessible(true);
        ((JSONObject) settings.get(EventsManager.getInstance())).put("km_app", true);
        // Popping the map off the stack makes the next `openMapFromMenu` build a fresh map under
        // the changed flag.
        main.getSupportFragmentManager().popBackStackImmediate();
        MapViewFragment km = openMapFromMenu(main);
        // These fractions are Room 1's centroid, so its popup opens.
        tap(km, 0.4276f, 0.7311f);
        // The popup's bottom layout sets the room as the destination and opens the map again.
        layer(km, MapMarkerLayer.class).getChildAt(0).findViewById(R.id.km_map_annotation_bottom_layout).performClick();
        MapViewFragment toRoom = shownMap(main, "loc-hall-a");
        // Only the origin is chosen, because the destination is already set.
        choose(toRoom, R.id.originButton, "Entrance");
        MapNavigationRouteView roomRoute = layer(toRoom, MapNavigationRouteView.class);
        toRoom.getView().findViewById(R.id.navigateNextLayout).performClick();
        TestApp.waitFor(() -> roomRoute.getStepEdges() != null && !roomRoute.getStepEdges().isEmpty());
        // The list mixes two uuids and an int edge count so that all three checks fail together
        // and show every value.
        assertEquals(Arrays.asList("node-entrance", "node-room-1", 2), Arrays.asList(roomRoute.getStartVertex().getUuid(),
                roomRoute.getEndVertex().getUuid(), roomRoute.getNavigationEdges().size()));
    }

    @Test
    public void theFavouritesTourVisitsTheNearestFavouriteBoothNext() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        TestApp.waitFor(() -> MapNavigationManager.getInstance(main).isEventGraphCreated());
        // The favourites are added in the order A2 then A1, so the later check on the tour's order
        // does not follow insertion order.
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, "booth-globex");
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, "booth-acme");
        // Computes the shortest paths between favourites before the picker needs them.
        MapFavoritesNavigationManager.getInstance(main).preCalculateMapFavoritesNavigationShortestPathsTask();

        // My Event's exhibitors page (its third) offers the route in the menu; signed in, as My Day asks.
        NetworkingServer.start();
        // Signs in against the local networking server and waits until the logged-in attendee is
        // set.
        new EmailAndPasswordSignUpOrLoginTask(main, "anna.berger@example.com", "anna-secret", NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
        TestApp.waitFor(() -> EventsManager.getInstance().getLoggedAttendee() != null);
        // The picker and the updated tour are looked up in this screen's child fragment manager,
        // not the activity's.
        FragmentManager myEvent = Screens.open(main, "meglink://favorites/collection").getChildFragmentManager();
        ViewPager tabs = main.findViewById(R.id.my_event_sliding_viewpager);
        tabs.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the options item opens the start picker tagged `mapFavoriteBoothSelect`.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.favorites_navigation));
        shadowOf(Looper.getMainLooper()).idle();
        ListViewFragment picker = (ListViewFragment) myEvent.findFragmentByTag("mapFavoriteBoothSelect");
        // Two favourite booths give three rows, because one booth has a location in each hall.
        TestApp.waitFor(() -> boothLocations(picker).size() == 3);
        ListView rows = picker.getView().findViewById(android.R.id.list);
        // The row is found by its booth location uuid, so the start does not depend on row order.
        int start = boothLocations(picker).indexOf("bl-acme");
        rows.performItemClick(rows.getAdapter().getView(start, null, rows), start, 0);

        // Choosing a start replaces the picker with a list tagged `mapFavoriteBoothSelectUpdated`,
        // which holds the visiting order.
        TestApp.waitFor(() -> myEvent.findFragmentByTag("mapFavoriteBoothSelectUpdated") != null);
        ListViewFragment tour = (ListViewFragment) myEvent.findFragmentByTag("mapFavoriteBoothSelectUpdated");
        // From A1 the stairs to B1 (350) are nearer than A2 (420); from B1 only A2 is left.
        TestApp.waitFor(() -> boothLocations(tour).size() == 3);
        assertEquals(Arrays.asList("bl-acme", "bl-acme-b", "bl-globex"), boothLocations(tour));
        ListView stops = tour.getView().findViewById(android.R.id.list);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < stops.getCount(); i++) {
            // Each row's `rowBottomLocation` text gives the hall and booth number shown to the
            // user.
            places.add(((TextView) stops.getAdapter().getView(i, null, stops).findViewById(R.id.rowBottomLocation)).getText().toString());
        }
        assertEquals(Arrays.asList("Hall A / A1", "Hall B / B1", "Hall A / A2"), places);

        // Its navigate button starts the tour on the map: the first leg runs from A1 to B1.
        View navigate = tour.getView().findViewById(R.id.favorites_navigation_layout);
        assertEquals(View.VISIBLE, navigate.getVisibility());
        navigate.performClick();
        MapViewFragment map = shownMap(main, "loc-hall-a");
        MapNavigationRouteView route = layer(map, MapNavigationRouteView.class);
        TestApp.waitFor(() -> route.getStepEdges() != null && !route.getStepEdges().isEmpty());
        // The route view keeps the whole tour order, while its start and end vertices cover only
        // the current leg.
        assertEquals(Arrays.asList("bl-acme", "bl-acme-b", "bl-globex"), route.getFavoriteNavigationBoothLocations());
        assertEquals("node-a1", route.getStartVertex().getUuid());
        assertEquals("node-b1", route.getEndVertex().getUuid());
        // The map shows the leg's edges around A1, not the page's centre.
        assertEquals(3, route.getNavigationEdges().size());
        // The point at x 0.2375, y 0.45 lies within the first leg's edges near A1.
        assertTrue(map.muPDFActivity.getPdfReaderView().getCurrentFocusingRect().contains(0.2375f, 0.45f));
    }

    @Test
    public void theHallsListShowsTheBoothsOfEachHall() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        openMapFromMenu(main);
        // The bottom bar's right icon opens the halls list inside the map's container.
        main.findViewById(R.id.bottomActionRightIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BaseFragment parent = FragmentUtils.getLastFragmentFromStack(main);
        MapHallsTabsViewFragment halls = (MapHallsTabsViewFragment) parent.getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        // Waits for two hall pages in the view pager before the cached page fragments are read.
        TestApp.waitFor(() -> halls.getViewPager().getAdapter().getCount() == 2);
        // As in the exhibitors list, the top sponsor Acme is listed first and again in order.
        assertEquals(Arrays.asList("Acme AG", "Acme AG", "Globex GmbH"), Screens.rowTitles(halls.getCachedFragment(0)));
        // Switching to the second page needs an idle before its cached fragment has rows.
        halls.getViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Acme AG", "Acme AG"), Screens.rowTitles(halls.getCachedFragment(1)));
    }

    // ---- helpers ----

    static String popupTitle(MapViewFragment map) {
        // Returns the top label of the first child in the marker overlay, so it assumes that at
        // least one popup is shown.
        return ((TextView) layer(map, MapMarkerLayer.class).getChildAt(0).findViewById(R.id.labelTop)).getText().toString();
    }

    /** Picks, in the origin or destination chooser, the first row whose title holds the given text. */
    static void choose(MapViewFragment map, int button, String title) throws Exception {
        map.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is a list fragment tagged `boothSelect` in the map's parent fragment
        // manager.
        ListViewFragment chooser = (ListViewFragment) map.getParentFragmentManager().findFragmentByTag("boothSelect");
        ListView rows = chooser.getView().findViewById(android.R.id.list);
        // Rows load asynchronously, so the search starts only once the list has any rows.
        TestApp.waitFor(() -> rows.getCount() > 0);
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView text = row.findViewById(R.id.rowTitle);
            // Titles must match in full, and rows without a `rowTitle` view are skipped.
            if (text != null && text.getText().toString().equals(title)) {
                rows.performItemClick(row, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching row fails the test with the title that was sought.
        throw new AssertionError("no row " + title);
    }

    /** The booth locations a favourites list shows, in order. */
    static List<String> boothLocations(ListViewFragment list) {
        // Idles first so that pending loader results reach the list before its cursor is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> uuids = new ArrayList<>();
        // Only the first query provider's cursor is read. A null cursor yields an empty list,
        // which lets a caller's `waitFor` try again.
        Cursor cursor = list.getQueryProviderVector().get(0).getCursor();
        if (cursor != null) {
            // Walks the cursor from its first row to past its last row. On an empty cursor the
            // loop body never runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                uuids.add(cursor.getString(cursor.getColumnIndex(FavoritesNavigationUtils.BOOTH_LOCATION_UUID_COLUMN)));
            }
        }
        return uuids;
    }

    /**
     * Opens the map through the drawer by clicking each child row whose link is the maps
     * collection, then waits for the first hall's plan.
     */
    static MapViewFragment openMapFromMenu(MainActivity main) throws Exception {
        ExpandableListView menu = main.findViewById(R.id.menuList);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if ("meglink://maps/collection".equals(((MenuShortcutItem) adapter.getChild(group, child)).getLocation())) {
                    View row = adapter.getChildView(group, child, false, null, menu);
                    // `performItemClick` takes a flat position that counts group headers, so the
                    // child's packed position is converted first.
                    menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
                }
            }
        }
        return shownMap(main, "loc-hall-a");
    }

    /** The map screen on top, once the given floor's plan is shown. */
    static MapViewFragment shownMap(MainActivity main, String floorUuid) throws Exception {
        // Idles so that the pending fragment transaction commits before the top fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragment parent = FragmentUtils.getLastFragmentFromStack(main);
        // The map lives in the top fragment's `mapModeContainer`, not in the activity's fragment
        // manager.
        MapViewFragment map = (MapViewFragment) parent.getChildFragmentManager().findFragmentById(R.id.mapModeContainer);
        waitForFloor(map, floorUuid);
        return map;
    }

    static void waitForFloor(MapViewFragment map, String floorUuid) throws Exception {
        // KM apps keep the floor spinner inside the map view, and other apps keep it in the
        // activity's bottom bar.
        Spinner floors = EventsManager.getInstance().isKMApp() ? map.getView().findViewById(R.id.mapFloorSpinner)
                : map.getActivity().findViewById(R.id.bottomActionBarSpinner);
        // Waits until the reader exists, its PDF is loaded, the spinner has an adapter and the
        // selected row's `uuid` equals the wanted floor.
        TestApp.waitFor(() -> map.muPDFActivity != null && map.muPDFActivity.isPDFLoaded() && floors.getAdapter() != null
                && floorUuid.equals(floor(floors, floors.getSelectedItemPosition(), "uuid")));
    }

    static String floor(Spinner floors, int position, String column) {
        // Each spinner item is a cursor already moved to that position's row, so the named column
        // can be read directly.
        Cursor cursor = (Cursor) floors.getAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /** The overlay of the given class laid over the page. */
    static <T extends View> T layer(MapViewFragment map, Class<T> type) {
        // The overlays are children of the page view, which is the reader's first child. The first
        // overlay of the requested class is returned.
        ViewGroup page = (ViewGroup) map.muPDFActivity.getPdfReaderView().getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (type.isInstance(page.getChildAt(i))) {
                return type.cast(page.getChildAt(i));
            }
        }
        throw new AssertionError("no layer " + type);
    }

    /** The floor's booth titles come from a loader after the plan shows; waits for them. */
    static void assertBoothTitles(MapViewFragment map, String... expected) throws Exception {
        // `waitFor` signals a timeout with an `AssertionError`. Catching it lets the final
        // `assertEquals` report the titles actually shown against the expected ones.
        try {
            TestApp.waitFor(() -> Arrays.asList(expected).equals(boothTitles(map)));
        } catch (AssertionError timedOut) {
            // reported below with the titles shown
        }
        assertEquals(Arrays.asList(expected), boothTitles(map));
    }

    static List<String> boothTitles(MapViewFragment map) {
        ViewGroup titles = layer(map, MapBoothTitlesLayer.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < titles.getChildCount(); i++) {
            TextView top = titles.getChildAt(i).findViewById(R.id.top_label);
            // Children without a `top_label`, such as booth-number labels, are skipped.
            if (top != null) {
                names.add(top.getText().toString());
            }
        }
        // Sorts by natural order so that the overlay's child order does not matter. Expected
        // titles must therefore be listed alphabetically.
        names.sort(null);
        return names;
    }

    /** A finger tap on the plan at a point given in page fractions. */
    static void tap(MapViewFragment map, float x, float y) {
        ReaderView reader = map.muPDFActivity.getPdfReaderView();
        View page = reader.getChildAt(0);
        // Fractions become reader coordinates through the page's offset and size. For example, x
        // 0.6176 on a page 1000 px wide at left 0 gives 617.6.
        float px = page.getLeft() + x * page.getWidth();
        float py = page.getTop() + y * page.getHeight();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap. The idle that follows lets
        // the map handle it.
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
