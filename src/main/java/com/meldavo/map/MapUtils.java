/*
 * Static helpers and shared state for the map screens. It holds the bundle keys used in
 * MapParentViewFragment parameters and the static fields highlightMaps, myTitle, myQuery and
 * comingFromProduct, which decide the titles and which list is shown. It also looks up floor
 * labels and annotations, opens the map focused on a booth annotation, and picks a localized
 * entrance title.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

import java.util.HashMap;
import java.util.regex.Pattern;

public class MapUtils {
	//Map related keys
	public static String KEY_MAP_MODE = "KEY_MAP_MODE";
	
	public static String KEY_START_NODE_UUID = "KEY_START_NODE_UUID";
	public static String KEY_END_NODE_UUID = "KEY_END_NODE_UUID";

	public static String KEY_FOCUSING_ANNOTATION = "KEY_FOCUSING_ANNOTATION";
	public static String KEY_FOCUSING_LOCATION = "KEY_FOCUSING_LOCATION";
	
	public static String KEY_START_BOOTH_LOCATION_UUID = "KEY_START_BOOTH_LOCATION_UUID";
	public static String KEY_END_BOOTH_LOCATION_UUID = "KEY_END_BOOTH_LOCATION_UUID";
	
	public static String KEY_SELECTED_FLOOR_INDEX = "KEY_SELECTED_FLOOR_INDEX";
	public static final String KEY_ENABLE_NAVIGATION = "navigationEnabled";
	public static final String NAVIGATION_NODE_NOT_SET = "none";
	public static final String KEY_FAVORITES_NAVIGATION = "favoritesNavigation";
    public static final String KEY_FAVORITES_NAVIGATION_LIST = "favoritesNavigationList";
	
	/**
	 * Static and shared across screens; when it is 1, the map title comes from myTitle and the
	 * halls list is filtered by myQuery.
	 */
	public static int highlightMaps = 0;
	public static String myTitle = null;
	public static String myQuery = null;
	/**
	 * Only matters when highlightMaps is 1; it makes the halls list show products instead of
	 * booths.
	 */
	public static boolean comingFromProduct = false;

    public static String getFloorLabel(Context context, String locationUuid){
        // Uses the first location row whose UUID matches, null when there is none. The label
        // returned comes from ROW_TOP, not FLOOR_LABEL.
        ContentValues locationValues = DBQueriesProvider.getLocationFirstRowQuery(context, locationUuid, EntityColumns.UUID, true).toContentValues(context);
        return locationValues != null ? locationValues.getAsString(EntityColumns.ROW_TOP) : null;
    }

    /**
     * Returns a one-layer drawable holding a rectangle filled with the given colour.
     */
    public static LayerDrawable getLayoutBackgroundColor(int color) {
        ShapeDrawable square = new ShapeDrawable(new RectShape());
        square.getPaint().setColor(color);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{square});
        return ld;
    }

    public static void displayHallsListView(FragmentActivity activity) {
        ListViewFragment fragment;
        // Three branches: highlighted products, highlighted booths (both titled with myTitle and
        // filtered by myQuery), or all booths with the exhibitors title.
        if (MapUtils.highlightMaps == 1 && MapUtils.comingFromProduct) {
            fragment = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT, MapUtils.myQuery, false, "meglink://booth/collection");
            fragment.setTitle(MapUtils.myTitle);
        } else if (MapUtils.highlightMaps == 1) {
            fragment = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, MapUtils.myQuery, false, "meglink://booth/collection");
            fragment.setTitle(MapUtils.myTitle);
        } else {
            fragment = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, null, true, "meglink://booth/collection");
            fragment.setTitle(LocalizationManager.getString("menu_section_your_event_exhibitors"));
        }
        // Every branch gets the booth-locations filter and a right header button labelled to show
        // the map.
        fragment.setFilterAdapter(fragment.getBoothLocationsAdapter(activity));
        fragment.setListHeaderRightButtonParameters(true, LocalizationManager.getString("map_action_show_map"), R.drawable.km_menu_icons_maps_normal);
        FragmentLauncher.replaceFragmentToBackStack(activity, fragment, "meglink://maps/halls_list/");

    }

    public static boolean isMapFragment(Fragment fragment){
        return fragment instanceof  MapHallsTabsViewFragment ||  fragment instanceof MapParentViewFragment || fragment instanceof  MapViewFragment;
    }

    public static String getMapLocationPath(ContentValues locationValues){
        String mapLocationPath = null;
        if(locationValues != null) {
            // The column choice matches the floor loader's projection in MapParentViewFragment, so
            // a floor row read into content values has the URL looked up here.
            mapLocationPath = Utils.showMapsImages() ? locationValues.getAsString(EntityColumns.MEG_BB10_IMAGE_FULL_URL) : locationValues.getAsString(EntityColumns.MAP_ORIGINAL_FULL_URL);
        }
        return mapLocationPath;
    }

    /**
     * Opens the map and focus on the receiving annotation uuid. If the passed annotation is empty, then
     * the annotation uuid from the content values are used.
     * @param activity Calling activity
     * @param cv The content values for a given booth
     * @param focusAnnotation Annotation uuid to focus
     */
    public static void showInMap(FragmentActivity activity, ContentValues cv, String focusAnnotation) {
        AnnotationWrapper focusingAnnotation = null;
        // An explicit annotation wins; a null or empty one falls back to the booth's annotation
        // column, and when cv is also null the value stays as given.
        String annotationUuid = TextUtils.isEmpty(focusAnnotation) && cv != null ? cv.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION) : focusAnnotation;

        Cursor cursor = DBQueriesProvider.getAnnotationQuery(activity, annotationUuid, EntityColumns.UUID, true).toCursor(activity);

        // Only the first matching row is copied into the wrapper.
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues annotationValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, annotationValues);
            focusingAnnotation = new AnnotationWrapper(annotationValues);
        }
        if (cursor != null) {
            cursor.close();
        }
        // The map is focused only when centroid, bounding box and SVG path are all present;
        // otherwise the general maps screen opens.
        if (focusingAnnotation != null && focusingAnnotation.getCentroidNormalized() != null && 
				focusingAnnotation.getBoundingBoxNormalized() != null &&
                focusingAnnotation.getSvgPathNormalized() != null) {

            MapParentViewFragment.openMapAndFocusAnnotation(
                    activity,
                    focusingAnnotation.getUuid(),
                    focusingAnnotation.getMapLocation());
        } else {
            FragmentLauncher.handleMeglink(activity, "menu_section_your_event_maps", "meglink://maps/collection", 0, null);
        }
    }
	
    public static String getTitleForEntranceNode(String definedTitles) {
		// Pattern.quote is needed because split takes a regex and a bare pipe would mean
		// alternation. For "Eingang|Entrance|Entrée" this gives three titles, stored by position
		// as de, en and fr.
		String[] titles = definedTitles.split(Pattern.quote("|"));
		HashMap<String, String> definedTitlesList = new HashMap<String, String>();

		if (titles.length > 0) {
			definedTitlesList.put("de", titles[0]);
		}
		if (titles.length > 1) {
			definedTitlesList.put("en", titles[1]);
		}
		if (titles.length > 2) {
			definedTitlesList.put("fr", titles[2]);
		}

		// Tries the lowercased app language first, then the event's default language id, and
		// returns null if neither has a title; for "A|B" with language fr, the default id is used
		// if it is de or en.
		String lang = MultiEventsApplication.getAppContext().getResources().getString(R.string.language).toLowerCase();
		if (definedTitlesList.containsKey(lang)) {
			return definedTitlesList.get(lang);
		} else {
			if (definedTitlesList.containsKey(CurrentEventConfigurationProvider.getDefaultLanguageId())) {
				return definedTitlesList.get(CurrentEventConfigurationProvider.getDefaultLanguageId());
			}
		}
		return null;
	}
}
