/*
 * Shows a venue map as a rendered PDF page per floor and stacks overlay layers on it: tapped
 * markers, booth titles, booth logos, favorite booths, venue tours and a navigation route.
 * Choosing a floor runs showMap, which attaches the reader view and the layers and then restarts
 * cursor loaders keyed by that floor's location; onLoadFinished passes each cursor to the layer
 * that matches its loader id. Navigation mode swaps the layout to an origin/destination planner,
 * resolves start and end nodes from the parameters bundle or the route view, and runs
 * CalculateNavigationTask; step buttons then move through the route's edges and change floors as
 * needed. State is shared through the parameters bundle (the "navigationEnabled" and
 * "favoritesNavigation" flags and the node keys), through the navigationEnabled field, and through
 * the pending focus fields, which wait until the PDF has loaded. The booth title and logo layers
 * are static, so they outlive a single instance until onDestroyView clears them.
 */
package com.meldavo.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.OnClickHotspots;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.actionbar.ActionBarMenuItem;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewItemClickListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.main.OnCreateBottomBarListener;
import com.meldavo.map.logos.MapBoothLogosLayer;
import com.meldavo.map.navigation.CalculateNavigationTask;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.MapNavigationRouteView;
import com.meldavo.map.navigation.NavigationStep;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.map.navigation.favorites.FavoriteNavigationPath;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Vector;

public class MapViewFragment extends BaseFragment implements OnClickHotspots, View.OnClickListener, View.OnTouchListener, LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, OnCreateBottomBarListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Loader ids shared by restartLoaders, onCreateLoader and onLoadFinished. All of them run
	 * through one LoaderManager, so each value must stay distinct or one layer's load would
	 * replace another's.
	 */
	private int BOOTH_ICONS_CURSOR = 7;
	private int BOOTH_NAMES_CURSOR = 6;
	private int FAVORITES_CURSOR = 4;
	private int SEARCH_CURSOR =  3;
	private int MAP_CURSOR = 2;
	private int TOURS_CURSOR = 10;
	/**
	 * Read only when the bottom bar is built in onCreateBottomBar, so a change made with
	 * setRightButtonVisibility shows up the next time the bar is created.
	 */
	private boolean visibleRightButton = false;
		
	/**
	 * Holds markers for tapped hotspots and, while navigating, the route annotations for the
	 * visible floor. initializeMapLayers creates it and onDestroyView drops it.
	 */
	private MapMarkerLayer markerLayer;
	/**
	 * The pending debounced search; each text change removes the previous one from the handler
	 * before posting a new one.
	 */
	private Runnable searchQueryRunnable;
	/**
	 * Created in onCreate and again in onCreateView after onDestroyView nulled it; a null handler
	 * is what tells onCreateView to rebuild the layers.
	 */
	private Handler handler;
	private CustomSimpleCursorAdapter searchAdapter;

	/**
	 * PDF renderer that showMap builds lazily and then reuses for every floor change;
	 * onDestroyView tears it down so the next view starts with a fresh one.
	 */
	MuPDFActivity muPDFActivity;
	private MapVenueView mapVenueView;
	private MapFavoriteView mapFavoriteView;
	/**
	 * Static, so an instance sees a layer left by an earlier instance; initializeMapLayers builds
	 * one only when the field is null, and onDestroyView resets it so it is rebuilt with the
	 * current activity.
	 */
	private static MapBoothTitlesLayer mapBoothTitlesLayer;
	private static MapBoothLogosLayer mapBoothLogosLayer;
	private MapNavigationRouteView mapNavigationRouteView;
	private ActionBarMenuItem searchMenuItem;
	private Spinner mapFloorSpinner;
	private Spinner mapNavigationFloorSpinner;
	/**
	 * Rows are map locations, one per floor, and a row's position is the floor index used by the
	 * spinners, the saved KEY_SELECTED_FLOOR_INDEX and focusNavigationRoute. Several methods read
	 * its count directly, so it is expected to be set through setMapFloorAdapter before the view
	 * is used.
	 */
	private CustomSimpleCursorAdapter mapFloorAdapter;
	/**
	 * Already passed through getTitleForEntity by setTitle; onResume and disableNavigation pass it
	 * through once more when restoring the activity title.
	 */
	private String title;
	/**
	 * Whether the navigation UI is actually active. The "navigationEnabled" parameter is the
	 * persisted request and is written first by enableNavigation and disableNavigation, whose
	 * bodies run only when this field shows a real change of mode.
	 */
	private boolean navigationEnabled;
	/**
	 * Route edge last focused; null means no step has been focused yet, which focusNavigationRoute
	 * treats as start-button mode. displayMap re-focuses it after a floor's PDF loads.
	 */
	private Edge currentNavigationEdge;
	/**
	 * Pending focus target, held until the PDF can be positioned; the runnable posted by
	 * setFocusOnResume clears both fields once a marker has been placed.
	 */
	ContentValues focusingLocation;
	AnnotationWrapper focusingAnnotation;
	
	/**
	 * Builds the handler and layers before any view exists so showMap can attach them as soon as a
	 * floor is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
		handler = new Handler();
		
		// Uses getActivity(), which is available here because the fragment is already attached
		// when onCreate runs.
		initializeMapLayers();
		// Built once per instance; setSearchAdapter checks for null, so a rebuilt view reuses the
		// same adapter.
		setSearchAdapter();
	}

	/**
	 * Inflates the layout and wires the planner, search list, floor spinners and, in the KM
	 * variant, the in-layout controls that live on the bottom bar otherwise.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view can be rebuilt from the back stack after onDestroyView, without onCreate.
		if (handler == null) {
			handler = new Handler();
			// Rebuilds layers whose fields onDestroyView cleared, including the static title and
			// logo layers.
			initializeMapLayers();
		}

		// Inflated without a parent; the fragment machinery attaches the returned view.
		View rootView = View.inflate(getActivity(), R.layout.map_view_fragment, null);

		// Wires the origin, destination and swap buttons that enableNavigation and
		// updateNavigationSection later relabel.
		configureNavigationScreen(rootView);
		
		ListView listView = (ListView) rootView.findViewById(R.id.searchResultList);
		listView.setAdapter(searchAdapter);
		// Starts hidden; onLoadFinished shows it for a non-empty search result and hides it again
		// for an empty one.
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		// The scroll listener only hides the soft keyboard; see onScrollStateChanged.
		listView.setOnScrollListener(this);

		// Picks the bottom-bar spinner or the in-layout spinner depending on the variant; the
		// navigation floor spinner below takes the floor adapter instead.
		configureFloorSpinner(rootView);
		configureNavigationStepsView(rootView);
		configureNavigationFloorSpinner(rootView);
		// In the KM variant the floor spinner, compass and navigation button are part of this
		// layout, so they are shown and styled here; outside it they belong to the shared bottom
		// action bar.
		if(EventsManager.getInstance().isKMApp()){
			configureNavigationButton(rootView);
			showFloorSpinner(rootView);
			showNavigationButton(rootView);
			showCompass(rootView);
			configureFloorSpinnerButton(rootView);
			configureNavigationStepsView(rootView);
			configureNavigationFloorSpinner(rootView);
		}
		
		return rootView;
	}
	
	/**
	 * Releases everything bound to this view. The fragment instance can survive on the back stack
	 * and receive a new view from onCreateView.
	 */
	@Override
	public void onDestroyView() {
		
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView = null;
		}
		
		// The PDF viewer is destroyed here so that showMap builds a new one in the next view.
		if (muPDFActivity != null) {
			muPDFActivity.onDestroyPdfViewer();
			muPDFActivity = null;			
         }
		
		// The flag is cleared before unregistering so that mapPDFLoadedBroadcast cannot try to
		// unregister a receiver that is already gone.
		if (mapPDFLoadedReceiverRegistered && getActivity() != null) {
			mapPDFLoadedReceiverRegistered = false;
			getActivity().unregisterReceiver(mapPDFLoadedBroadcast);
		}
		
		// A null handler makes onCreateView call initializeMapLayers again when the view is
		// recreated.
		handler = null;
		muPDFActivity = null;
		mapNavigationRouteView = null;
		markerLayer = null;
		mapFavoriteView = null;
		mapVenueView  = null;
		// Clearing the static layers keeps them from being reused with an activity context from an
		// earlier view.
		mapBoothTitlesLayer = null;
		mapBoothLogosLayer = null;
		
		super.onDestroyView();
	}
	
	
	/**
	 * Restores the title and shortcut selection, refreshes the planner labels when a navigation
	 * request is stored, and rebuilds the options menu for the current mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title));
		
		KMShortcutsManager.getInstance(getActivity()).setShortcutSelected("meglink://maps/collection");
		
		// The parameter is read rather than the field because after a view rebuild the field may
		// still be false while the request is stored.
		if (getParameters().getBoolean("navigationEnabled")) {
			updateNavigationSection();
		}
		
		if(!EventsManager.getInstance().isKMApp()){
            getBottomActionBar().setVisibility(View.VISIBLE);
    }

		// onCreateOptionsMenu adds the search item only outside navigation, so the menu must be
		// rebuilt whenever the mode might differ.
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * On back key release while navigating, the press leaves navigation mode and is consumed
	 * instead of popping the fragment; key-down events and non-navigating states fall through to
	 * the base handler.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getView() != null && navigationEnabled) {
			disableNavigation();
			return true;
		}

		return super.onKey(v, keyCode, event);
	}

	/**
	 * The KM variant always shows the action bar; the other variant hides it while the stored
	 * parameter asks for navigation.
	 */
	@Override
	public boolean shouldDisplayActionBar() {
		return EventsManager.getInstance().isKMApp() || !getParameters().getBoolean("navigationEnabled");
	}
	
	/**
	 * Stores only UUIDs; restoreInstanceState queries the matching rows again.
	 */
	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);

		if (focusingLocation != null) {
			outState.putString(MapUtils.KEY_FOCUSING_LOCATION, focusingLocation.getAsString(EntityColumns.UUID));
		}

		if (focusingAnnotation != null) {
			outState.putString(MapUtils.KEY_FOCUSING_ANNOTATION, focusingAnnotation.getUuid());
		}

		// Gets the live start node from the route view if one is set, or the parameter otherwise,
		// with "none" already filtered out, so the planner can be rebuilt after recreation.
		String startNodeUuid = getStartNodeUuid();
		if (!TextUtils.isEmpty(startNodeUuid)) {
			outState.putString(MapUtils.KEY_START_NODE_UUID, startNodeUuid);
		}

		String endNodeUuid = getEndNodeUuid();
		if (!TextUtils.isEmpty(endNodeUuid)) {
			outState.putString(MapUtils.KEY_END_NODE_UUID, endNodeUuid);
		}
	}

	/**
	 * Read only from the parameters, not from the route view; setNodes pairs it with the start
	 * node when resolving that node.
	 */
	public String getStartBoothLocationUuid() {
		String startBoothLocationUuid = getParameters() != null ? getParameters().getString(MapUtils.KEY_START_BOOTH_LOCATION_UUID) : null;

		return startBoothLocationUuid;
	}

	/**
	 * The route view's start vertex takes precedence over the KEY_START_NODE_UUID parameter, and
	 * the literal "none" in any letter case counts as unset. For example, a parameter of "NONE"
	 * with no vertex chosen returns null, so bothNodesSet stays false.
	 */
	public String getStartNodeUuid() {
		String startNodeUuid = getParameters() != null ? getParameters().getString(MapUtils.KEY_START_NODE_UUID) : null;

		if (mapNavigationRouteView != null && mapNavigationRouteView.getStartVertex() != null) {
			startNodeUuid = mapNavigationRouteView.getStartVertex().getUuid();
		}
		
		if (startNodeUuid != null && startNodeUuid.equalsIgnoreCase("none")) {
			startNodeUuid = null;
		}
		
		return startNodeUuid;
	}

	public String getEndBoothLocationUuid() {
		String endBoothLocationUuid = getParameters() != null ? getParameters().getString(MapUtils.KEY_END_BOOTH_LOCATION_UUID) : null;

		return endBoothLocationUuid;
	}
	
	/**
	 * Same precedence as getStartNodeUuid: the route view's end vertex wins over the parameter,
	 * and "none" in any case becomes null.
	 */
	public String getEndNodeUuid() {
		String endNodeUuid = getParameters() != null ? getParameters().getString(MapUtils.KEY_END_NODE_UUID) : null;

		if (mapNavigationRouteView != null && mapNavigationRouteView.getEndVertex() != null) {
			endNodeUuid = mapNavigationRouteView.getEndVertex().getUuid();
		}
		
		if (endNodeUuid != null && endNodeUuid.equalsIgnoreCase("none")) {
			endNodeUuid = null;
		}
		
		return endNodeUuid;
	}

	/**
	 * Prefers the saved bundle and falls back to the launch parameters when there is none, so a
	 * deep link can focus an annotation the first time the fragment opens.
	 */
	@Override
	protected void restoreInstanceState(Bundle bundle) {
		super.restoreInstanceState(bundle);

		Bundle parameters = bundle != null ? bundle : getParameters();
		
		// Focus is restored only outside navigation, because setFocusOnResume leaves navigation
		// mode once it places a marker.
		if (parameters != null && !parameters.getBoolean("navigationEnabled")) {
			String locationUuid = parameters.getString(MapUtils.KEY_FOCUSING_LOCATION);
			String annotationUuid = parameters.getString(MapUtils.KEY_FOCUSING_ANNOTATION);
	
			// Both UUIDs are needed: a location alone is looked up but not restored, and focus
			// needs the annotation's row as well as its location's row.
			if (!TextUtils.isEmpty(locationUuid)) {
				ContentValues focusingLocation = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
		
				if (focusingLocation != null && !TextUtils.isEmpty(annotationUuid)) {
					ContentValues focusingAnnotation = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
		
					if (focusingAnnotation != null) {
						// If the PDF is not loaded yet, setFocusOnResume only stores the pair, and
						// displayMap applies it once the pdf_loaded broadcast arrives.
						setFocusOnResume(new AnnotationWrapper(focusingAnnotation), focusingLocation);
					}
				}
			}
		}
	}

	/**
	 * While navigating there is no search item, only the navigation title with the drawer
	 * indicator hidden; otherwise a debounced search view is added as a collapsible action item.
	 */
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		if (navigationEnabled) {
			configureDrawerIndicatorVisibility(false);
			getActivity().setTitle(LocalizationManager.getString("map_navigation_title"));
		} else {
			final SearchView searchView = getCustomizedSearchView(LocalizationManager.getString("search_hint_maps"));

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextSubmit(String query) {
					// Clearing the query also sends onQueryTextChange an empty string, so the
					// search reloads for an empty query after the debounce.
					Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
					searchView.setQuery("", true);
					return false;
				}
	
				public boolean onQueryTextChange(final String newText) {
					// Debounce: every change cancels the pending search and reschedules it 100 ms
					// later. Typing "a", "ab" and "abc" within 100 ms gives a single load for
					// "abc".
					handler.removeCallbacks(searchQueryRunnable);
					searchQueryRunnable = new Runnable() {
						public void run() {
							Bundle args = new Bundle();
							args.putString("searchQuery", newText);
							// true restarts only SEARCH_CURSOR, leaving the map, favorites, title,
							// logo and tour loaders as they are.
							restartLoaders(args, true);
						}
					};
					handler.postDelayed(searchQueryRunnable, 100);
					return true;
				}
			});
	
			// Group 1, item id search_icon, order 1; onOptionsItemSelected treats this id as
			// handled so the base class does not act on it.
			searchMenuItem = menu.add(1, R.id.search_icon, 1, LocalizationManager.getString("search"));
	
			searchMenuItem.setIcon(R.drawable.action_search).setTitle(LocalizationManager.getString("search")).setActionView(searchView);
	
			searchMenuItem.setOnActionExpandListenerCompact(new MenuItemCompat.OnActionExpandListener() {
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
	
				// Collapsing hides the results and restores the compass, then runs the search
				// loader with an empty bundle, so its query argument is null.
				public boolean onMenuItemActionCollapse(MenuItem item) {
					getView().findViewById(R.id.searchResultList).setVisibility(View.GONE);
					showCompass(getView());
					restartLoaders(new Bundle(), true);
					return true;
				}
			});
			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Returns true for home and the search item and leaves every other item to the base class;
	 * home outside navigation is consumed without any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == android.R.id.home) {
			if (navigationEnabled) {
				disableNavigation();
			}
		} else if (item.getItemId() != R.id.search_icon) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Either resumes a stored navigation request or re-applies the stored floor index, whose
	 * default is 0.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Outside navigation, the stored floor index is applied only if the adapter has that many
		// rows.
		// The nodes are set before navigation starts: a tour's start calculates its route, and
		// setting the nodes again afterwards would drop the route's edges.
		if (getParameters().getBoolean("navigationEnabled")) {
			setNodes();
			startNavigation();
		} else if (getMapFloorAdapter() != null) {
			int selectedFloorIndex = getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0);

			// Example: with three floors a stored index of 3 is skipped and the spinner's own
			// selection remains in effect.
			if (selectedFloorIndex < getMapFloorAdapter().getCount()) {
				onBottomBarSpinnerItemSelected(selectedFloorIndex);
			}
		}
	}
	
	/**
	 * Returns null for an id it does not know. Except for the booth-names loader, which uses the
	 * plain location UUID with the MAP_LOCATION column, the loaders receive under MAP_LOCATION the
	 * full selection clause that showMap builds.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Loader<Cursor> loader = null;

		if (id == MAP_CURSOR) {
			String mapUuid = args.getString(EntityColumns.MAP_LOCATION);

			loader = DBQueriesProvider.getAnnotationQuery(getActivity(), null, mapUuid, true).toCursorLoader(getActivity());
		} else if (id == SEARCH_CURSOR) {
			// Null when the search view collapsed, since it passes an empty Bundle.
			String query = args.getString("searchQuery");

			loader = DBQueriesProvider.getSearchInMapQuery(getActivity(), query).toCursorLoader(getActivity());
		} else if (id == FAVORITES_CURSOR) {
			String mapLocationUuid = args.getString(EntityColumns.MAP_LOCATION);

			loader = DBQueriesProvider.getFavoriteBoothsInMapQuery(getActivity(), mapLocationUuid).toCursorLoader(getActivity());
		} else if(id == BOOTH_NAMES_CURSOR){
			String mapLocationUuid = args.getString(EntityColumns.LOCATION_UUID);
			loader = DBQueriesProvider.getAnnotationQuery(getActivity(), mapLocationUuid, EntityColumns.MAP_LOCATION, true).toCursorLoader(getActivity());
		} else if(id == BOOTH_ICONS_CURSOR){
			String mapLocationUuid = args.getString(EntityColumns.MAP_LOCATION);
			loader = DBQueriesProvider.getBoothsWithLogosInMapQuery(mapLocationUuid).toCursorLoader(getActivity());
		} else if(id == TOURS_CURSOR){
			String mapLocationUuid = args.getString(EntityColumns.MAP_LOCATION);
			loader = DBQueriesProvider.getBoothsInMapQuery4Venues(getActivity(), mapLocationUuid).toCursorLoader(getActivity());
		}

		return loader;
	}

	/**
	 * Sends each finished cursor to the layer that matches its loader id; each layer is skipped
	 * when it is absent, either because its feature is switched off or because the view has been
	 * destroyed.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == MAP_CURSOR) {
			if (muPDFActivity != null) {
			// Hotspots are rebuilt from scratch for every load, so those of the previous floor do
			// not stay behind.
			muPDFActivity.clearAllHotSpots();
	
			//MapCursor holds the annotations in the map
			if (cursor != null && cursor.getCount() > 0) {
				// moveToFirst followed by do/while handles the first row as well; the getCount
				// check above ensures there is one.
				cursor.moveToFirst();
				do {
					ContentValues annotationValues = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(cursor, annotationValues);
	
					AnnotationWrapper annotation = new AnnotationWrapper(annotationValues);
					// Each annotation row becomes a HotSpot, which onClickHotSpots later turns
					// back into markers.
					HotSpot hotSpot = new HotSpot(annotation);
	
					muPDFActivity.addHotSpot(hotSpot);
				} while (cursor.moveToNext());
			}
			}
		} else if (loader.getId() == SEARCH_CURSOR) {
			// SearchCursor holds the booths in the map matching the query from the search bar
			if (getView() != null && getView().findViewById(R.id.searchResultList) != null) {
				// With matches the results list covers the map and the compass, navigation button
				// and floor controls are hidden; with none the map controls come back, though the
				// navigation floor spinner stays hidden in both cases.
				ListView resultsListView = (ListView) getView().findViewById(R.id.searchResultList);

				if (cursor != null && cursor.getCount() > 0) {
					resultsListView.setVisibility(View.VISIBLE);
					hideCompass(getView());
					hideNavigationFloorSpinner(getView());
					hideNavigationButton(getView());
					hideFloorSpinner(getView());
				} else {
					resultsListView.setVisibility(View.GONE);
					showCompass(getView());
					showNavigationButton(getView());
					showFloorSpinner(getView());
					hideNavigationFloorSpinner(getView());
				}

				if (searchAdapter != null) {
					// Image loading is bound to the list view that is currently visible, which
					// changes whenever the view is rebuilt.
					searchAdapter.setImageServiceComponents(resultsListView, activityComponent, 0);
				}
			}

			if (cursor != null && searchAdapter != null) {
				// A null cursor leaves the previous results in the adapter, although visibility
				// above has already switched to the empty state.
				searchAdapter.changeCursor(cursor);
				searchAdapter.notifyDataSetChanged();
			}
		} else if (loader.getId() == TOURS_CURSOR) {
			//ToursCursor holds the annotations from the map having a related Venue (Tour)
			if (mapVenueView != null) {
				mapVenueView.setupVenueToursInMapFromCursor(cursor);
			}
		} else if (loader.getId() == FAVORITES_CURSOR) {
			//FavoritesCursor holds the exhibitors from the map that are user's favorites
			if (mapFavoriteView != null) {
				mapFavoriteView.setupFavoritesInMapFromCursor(cursor);
			}
		} else if (loader.getId() == BOOTH_NAMES_CURSOR) {
			//BoothTitlesCursor holds the booth title annotations for the selected location
			if (mapBoothTitlesLayer != null) {
				// Views for the previous floor's booths are removed before the new cursor fills
				// the layer.
				mapBoothTitlesLayer.removeAllViews();
				mapBoothTitlesLayer.setupFromCursor(cursor);
			}
		} else if (loader.getId() == BOOTH_ICONS_CURSOR) {
			//BoothIconsCursor holds the booth logos annotations for the selected location
			if (mapBoothLogosLayer != null) {
				// Same pattern as the titles layer: clear the old logos, then build from the new
				// floor's cursor.
				mapBoothLogosLayer.removeAllViews();
				mapBoothLogosLayer.setupBoothLogosFromCursor(cursor);
			}
		} else if (loader.getId() == TOURS_CURSOR) {
			//ToursCursor holds the annotations from the map having a related Venue (Tour)
			if (mapVenueView != null) {
				mapVenueView.setupVenueToursInMapFromCursor(cursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Turns a tapped search result into a map focus: booth UUID, then its booth location, then
	 * that location's annotation, then the annotation's map location, after which setFocusOnResume
	 * switches floor and centres on the annotation.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// For a cursor adapter the item is the shared cursor already moved to the clicked row.
		Cursor clickedCursor = (Cursor) adapter.getItemAtPosition(position);
    	
		if (clickedCursor != null) {
			
			String boothUuid = clickedCursor.getString(clickedCursor.getColumnIndex(EntityColumns.UUID));
			
			if (!TextUtils.isEmpty(boothUuid)) {
				Cursor boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), boothUuid, EntityColumns.BOOTH, null).toCursor(getActivity());
				
				if (boothLocationCursor != null && boothLocationCursor.moveToFirst()) {
					// Only the first booth location is used when a booth has several.
					if (boothLocationCursor != null && boothLocationCursor.getCount() > 0) {
						ContentValues values = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(boothLocationCursor, values);

						String annotationUuid = values.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
						Cursor annotationCursor = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, true).toCursor(getActivity());
						
						if (annotationCursor != null && annotationCursor.moveToFirst()) {
							ContentValues annotationValues = new ContentValues();
							DatabaseUtils.copyCursorToContentValues(annotationCursor, annotationValues);
							
							AnnotationWrapper annotationWrapper = new AnnotationWrapper(annotationValues);
							String locationUuid = annotationWrapper.getMapLocation();
							
							// The location passed in is the floor holding the annotation;
							// setFocusOnResume compares its floor index with the selected floor.
							setFocusOnResume(annotationWrapper, 
									DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, 
											EntityColumns.UUID, true).toContentValues(getActivity()));
							
						}

						if (annotationCursor != null) {
							annotationCursor.close();
						}
					}
				}

				// Both query cursors are closed whether or not an annotation was found.
				if (boothLocationCursor != null) {
					boothLocationCursor.close();
				}
			}
			
		}
		
		// Collapsing fires the collapse listener in onCreateOptionsMenu, which hides the list and
		// restores the compass.
		searchMenuItem.collapseActionView();
		
	}

	/**
	 * Hotspot taps are ignored while navigating, so the route annotations in markerLayer are not
	 * replaced by tap markers.
	 */
	@Override
	public void onClickHotSpots(Vector<HotSpot> hotspots) {
		if (!navigationEnabled) {
			markerLayer.removeAllViews();
			markerLayer.addAnnotationFromHotSpots(getActivity(), hotspots);
		}
	}

	/**
	 * Hides the soft keyboard on any scroll state change, so scrolling results uncovers the list.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (getView() != null) {
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Dispatches by view id. Any id not matched is treated as a marker that markerLayer created,
	 * and its tags carry the annotation and the booth query.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.open_map_halls_layout) {
			MapUtils.displayHallsListView(getActivity());
		} else if (id == R.id.swapNavigationButton) {
			switchNavigationNodes();
		} else if (id == R.id.originButton) {
			showExhibitorsListViewFragment(R.id.origin_selection);
		} else if (id == R.id.destinationButton) {
			showExhibitorsListViewFragment(R.id.destination_selection);
		} else if (id == R.id.navigation_button) {
			LoggingUtils.logInAnalytics("tapped_map_navigation_button|");
			startNavigation();
		} else if (id == R.id.navigatePreviousLayout || id == R.id.navigateNextLayout) {
			// The next button doubles as the start button; setNavigationRightButtonText stores the
			// flag in this tag, and the null check keeps the unboxing cast from failing. In
			// favorites navigation setNodesUpdateAndCalculateNavigation calculates the route, so a
			// tap there moves between steps instead.
			if (id == R.id.navigateNextLayout && v.getTag(R.id.isStartButton) != null && (Boolean) v.getTag(R.id.isStartButton) && !isMapFavoritesNavigationEnabled()) {
				calculateNavigation(false);
			} else {
				handleOnClickNavigationSteps(id);
			}
		} else {
			// The tag holds the booth selection used below when the annotation has no location of
			// its own.
			String boothUuid = (String) v.getTag(MapMarkerLayer.MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY);
			// Records the current floor so focus can be re-applied if the map is redrawn.
			focusingLocation = getFloorAdapterContentValuesForPosition(getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0));
			focusingAnnotation = (AnnotationWrapper) v.getTag(MapMarkerLayer.MAP_ANNOTATION);

			if (focusingAnnotation != null) {
				String annotationUuid = focusingAnnotation.getUuid();
				ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), annotationUuid, EntityColumns.ANNOTATION, true).toContentValues(getActivity());
				
				// If a location is added we want to display a detail page of that location
				if (location != null) {
					DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.LOCATION.name() + "/" + location.getAsString(EntityColumns.UUID));
					BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), fragment, null, getActivity());
				} else {
					// Exactly one booth opens that booth's detail screen; any other count, zero
					// included, opens the chooser dialog.
					Cursor boothsCursor = DBQueriesProvider.getBoothQuery(getActivity(), null, boothUuid).toCursor(getActivity());

					if (boothsCursor != null) {
						// If only a certain booth was clicked, a detail screen of that booth will be displayed
						if (boothsCursor.getCount() == 1 && boothsCursor.moveToFirst()) {
							String selectedBoothUuid = boothsCursor.getString(boothsCursor.getColumnIndex(EntityColumns.UUID));
							String boothUrl = "meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name() + "/" + selectedBoothUuid;
							DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance(boothUrl);
							replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), fragment, boothUrl, getActivity());
							// Closed only on this path; in the chooser the adapter keeps using the
							// cursor while the dialog is open.
							boothsCursor.close();
						} else {
							// If the detail screen of multiple booths have to be displayed, an alert dialog will be shown with the title of the booths
							final CustomSimpleCursorAdapter exhibitorAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
							exhibitorAdapter.changeCursor(boothsCursor);

							Dialog boothSelectionDialog = new AlertDialog.Builder(getActivity()).setAdapter(exhibitorAdapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The adapter's cursor is moved to the chosen row, whose UUID
									// forms the booth link.
									Cursor boothCursor = (Cursor) exhibitorAdapter.getItem(which);
									String boothUuid = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.UUID));
									String boothUrl = "meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.toString().toLowerCase() + "/" + boothUuid;

									DetailViewWithSectionsFragment fragment = DetailViewWithSectionsFragment.getInstance(boothUrl);
									BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), fragment, boothUrl, getActivity());
								}
							}).setCancelable(true).create();

							// Image loading needs the dialog's list view, which is available only
							// after create().
							exhibitorAdapter.setImageServiceComponents(((AlertDialog) boothSelectionDialog).getListView(), activityComponent, 0);
							boothSelectionDialog.setCanceledOnTouchOutside(true);
							boothSelectionDialog.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Darkens the navigation button overlay while a press starts on it and restores the event
	 * colour for any other event, moves included. Returns false so the click listener still
	 * receives the tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageButton imgBtnIconOverlay = (ImageButton)getView().findViewById(R.id.btnNavigationBackgroundOverlay);

		if (event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.navigation_button) {
			float[] hsv = new float[3]; // Darken the primary color while the button is pressed
		    Color.colorToHSV(CurrentEventConfigurationProvider.getEventPrimaryColor(), hsv);
		    // Lowers HSV value by 10%, e.g. V 1.0 becomes 0.9, leaving hue and saturation as they
		    // were.
		    hsv[2] *= 0.9;
			imgBtnIconOverlay.getBackground().setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_IN);
		}

		else {
			imgBtnIconOverlay.getBackground().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}

		return false;
	}
	
	@Override
	public void setTitle(String title) {
		this.title = MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title);
	}

	/**
	 * Builds the bottom bar only outside the KM variant and returns false there, since the KM
	 * layout carries its own controls.
	 */
	@Override
	public boolean onCreateBottomBar(View bottomBar) {
		if (!EventsManager.getInstance().isKMApp()) {
			ImageButton leftButton = (ImageButton) bottomBar.findViewById(R.id.bottomActionLeftIcon);
			ImageButton rightButton = (ImageButton) bottomBar.findViewById(R.id.bottomActionRightIcon);
			leftButton.setEnabled(true);
			rightButton.setEnabled(true);

			// Outside navigation the left button starts navigation when the event enables it, and
			// the right button follows visibleRightButton.
			if (!getParameters().getBoolean("navigationEnabled")) {
				if (CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
					leftButton.setImageResource(R.drawable.action_navigation);
				}
				leftButton.setVisibility(CurrentEventConfigurationProvider.isMapNavigationEnabled() ? View.VISIBLE : View.GONE);
				rightButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.menu_icons_map_list));
				rightButton.setVisibility(visibleRightButton ? View.VISIBLE : View.GONE);
				getMapFloorSpinner().setVisibility(View.VISIBLE);

				// Re-selecting the current floor shows its map as soon as the bar exists; an empty
				// adapter is skipped.
				if (getMapFloorAdapter().getCount() > 0) {
					onBottomBarSpinnerItemSelected(getSelectedFloor());
				}

				// A single floor leaves nothing to choose, so the spinner is disabled.
				if (getMapFloorAdapter().getCount() == 1) {
					getMapFloorSpinner().setEnabled(false);
				}
			} else {
				// During navigation the arrows are hidden; steps are driven from the in-layout
				// previous and next buttons, and floors follow the route, so the spinner is
				// disabled.
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
				leftButton.setImageResource(R.drawable.sessions_left_arrow);
				rightButton.setImageResource(R.drawable.sessions_right_arrow);
				getMapFloorSpinner().setVisibility(View.VISIBLE);
				getMapFloorSpinner().setEnabled(false);
			}

			return true;
		}

		return false;
	}

	/**
	 * While navigating every bottom-bar id goes to step handling; otherwise only the left icon is
	 * handled, and it starts navigation.
	 */
	@Override
	public boolean onBottomBarItemClick(int id) {
		if (navigationEnabled) {
			handleOnClickNavigationSteps(id);
			return true;
		}

		if (id == R.id.bottomActionLeftIcon) {
			LoggingUtils.logInAnalytics("tapped_map_navigation_button|");
			startNavigation();
			return true;
		}

		return false;
	}
	
	/**
	 * Accepts only a position within the floor adapter. With three floors, position 3 returns
	 * false and shows nothing.
	 */
	@Override
	public boolean onBottomBarSpinnerItemSelected(final int pos) {     
		if (getMapFloorAdapter() != null && getMapFloorAdapter().getCount() > pos) {
			handleFloorSpinnerItemSelected(pos);
			return true;
		}
		return false;
	}
	
	/**
	 * Creates one set of overlay layers for the next view. The PDF viewer is reset to null so
	 * showMap builds it again; optional layers exist only when their feature flag is on, and
	 * restartLoaders gates their loaders with the same flags.
	 */
	private void initializeMapLayers() {
		muPDFActivity = null;
		markerLayer = new MapMarkerLayer(getActivity());
		markerLayer.setOnAnnotationClickListener(this);
		mapNavigationRouteView = new MapNavigationRouteView(getActivity());

		// The favorites route is the booth-location list passed in the parameters; a missing key
		// passes null to the route view.
		if (CurrentEventConfigurationProvider.isFavoritesNavigationEnabled() && getParameters() != null) {
			ArrayList<String> favoritesNavigationBoothLocations = getParameters().getStringArrayList("favoritesNavigationList");
			mapNavigationRouteView.setFavoritesNavigationBoothLocations(favoritesNavigationBoothLocations);
		}

		// The same highlightMaps test gates TOURS_CURSOR in restartLoaders, so the tours loader
		// runs only when this layer exists.
		if(MapUtils.highlightMaps == 1) {
			mapVenueView = new MapVenueView(getActivity());
		}
		
		if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
			mapFavoriteView = new MapFavoriteView(getActivity());	
		}
		
		// The null check is what lets the static layer survive across instances until
		// onDestroyView clears it.
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer == null) {
			mapBoothTitlesLayer = new MapBoothTitlesLayer(getActivity());	
		}
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer == null) {
			mapBoothLogosLayer = new MapBoothLogosLayer(getActivity());	
		}
	}

	public void setMapFloorAdapter(CustomSimpleCursorAdapter mapFloorAdapter) {
		this.mapFloorAdapter = mapFloorAdapter;
	}

	public CustomSimpleCursorAdapter getMapFloorAdapter() {
		return mapFloorAdapter;
	}

	/**
	 * Outside the KM variant the spinner is the one in the bottom bar, and no item-selected
	 * listener is set on it here; in the KM variant it is the layout's own spinner and reports to
	 * onItemSelected. Its adapter is not set here.
	 */
	private void configureFloorSpinner(View rootView) {
		Spinner spinner;
		if (!EventsManager.getInstance().isKMApp()) {
			spinner = (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner);
		} else {
			spinner = (Spinner) rootView.findViewById(R.id.mapFloorSpinner);
			spinner.setOnItemSelectedListener(this);
			((ImageView)rootView.findViewById(R.id.map_floor_spinner_arrow)).getDrawable().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}
		spinner.setBackgroundColor(Color.WHITE);
		mapFloorSpinner = spinner;
	}


	private void configureNavigationFloorSpinner(View rootView) {

		// Shares the floor adapter, so positions match the main spinner. It stays disabled because
		// during navigation the floor is chosen by focusNavigationRoute, not by the user.
		Spinner spinner = (Spinner) rootView.findViewById(R.id.mapNavigationFloorSpinner);
		if (spinner != null) {
			spinner.setAdapter(getMapFloorAdapter());
			spinner.setOnItemSelectedListener(this);
			spinner.setEnabled(false);
			mapNavigationFloorSpinner = spinner;
		}
	}
	
	/**
	 * In the KM variant the navigation spinner replaces the main one while navigating; all floor
	 * reads and writes go through this, so they reach whichever spinner is visible.
	 */
	private Spinner getMapFloorSpinner() {
		Spinner spinner = mapFloorSpinner;
		if (navigationEnabled && EventsManager.getInstance().isKMApp()) {
			spinner = mapNavigationFloorSpinner;
		}
		return spinner;
	}
	
	/**
	 * An invalid position, as with a spinner that has never selected anything, is corrected to
	 * floor 0 both in the spinner and in the return value.
	 */
	private int getSelectedFloor() {
		Spinner spinner = getMapFloorSpinner();
		int pos = spinner.getSelectedItemPosition();
		if (pos == AdapterView.INVALID_POSITION) {
			spinner.setSelection(0);
			pos = 0;
		}
		return pos;
	}

	/**
	 * Listener for both in-layout spinners in the KM variant; positions outside the adapter are
	 * ignored.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
		if (getMapFloorAdapter() != null && getMapFloorAdapter().getCount() > pos) {
			handleFloorSpinnerItemSelected(pos);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
	
	/**
	 * Shows the floor at this position, logging its floor label; if a navigation request is
	 * stored, the planner labels are refreshed as well.
	 */
	private void handleFloorSpinnerItemSelected(int pos) {
		ContentValues contentValues = getFloorAdapterContentValuesForPosition(pos);
		LoggingUtils.logInAnalytics("screen_maps_switched_to_floor|" + contentValues.getAsString(EntityColumns.FLOOR_LABEL));
		showMap(contentValues);

		if (getParameters().getBoolean("navigationEnabled")) {
			updateNavigationSection();
		}
	}
	
	/**
	 * Changing the selection makes the spinner's listener show that floor, so this is how the code
	 * switches maps.
	 */
	private void setPositionInFloorSpinner(int position) {
		Spinner s = getMapFloorSpinner();
		if (s != null) {
			s.setSelection(position);
		}
	}
	
	/**
	 * Works out the floor index of a target: the location's MAPFLOOR, or when that is missing the
	 * MAPFLOOR of the annotation's map location, or 0 if neither is found. If that floor is not
	 * the selected one, it switches the spinner and returns false. Example: MAPFLOOR 2 with floor
	 * 0 selected moves the spinner to 2 and returns false, so the caller waits for that floor to
	 * be shown.
	 */
	private boolean setAppropriatePositionInFloorAdapter(ContentValues location, String annotationUuid) {
		int floorMap = 0;
		Integer floorMapInteger = location.getAsInteger(EntityColumns.MAPFLOOR);
		if (floorMapInteger == null) {
			ContentValues annotation = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, false).toContentValues(getActivity());
			if (annotation != null) {
				String mapLocationUuid = annotation.getAsString(EntityColumns.MAP_LOCATION);
				if (!TextUtils.isEmpty(mapLocationUuid)) {
					ContentValues mapLocation = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), mapLocationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
					if (mapLocation != null) {
						floorMap = mapLocation.getAsInteger(EntityColumns.MAPFLOOR);
					}
				}
			}
		}
		else {
			floorMap = location.getAsInteger(EntityColumns.MAPFLOOR);
		}
		// Assumes a MAPFLOOR value equals the floor's position in the spinner's adapter.
		boolean currentFloorMap = floorMap == getSelectedFloor();
		if (!currentFloorMap) {
			setPositionInFloorSpinner(floorMap);
		}
		return currentFloorMap;
	}

	public void setRightButtonVisibility(boolean visible) {
		visibleRightButton = visible;
	}
	
	/**
	 * Shows and styles the halls-list header whose click onClick routes to
	 * MapUtils.displayHallsListView.
	 */
	private void configureFloorSpinnerButton(View rootView) {
		View hallsListViewButton = rootView.findViewById(R.id.open_map_halls_layout);

		if (hallsListViewButton != null) {
			hallsListViewButton.setOnClickListener(this);
			hallsListViewButton.setVisibility(View.VISIBLE);
		}
		
		View divider = rootView.findViewById(R.id.divider);

		if (divider != null) {
			divider.setVisibility(View.VISIBLE);
		}
		
		TextView headerTitle = (TextView) rootView.findViewById(R.id.map_button_text);
		headerTitle.setText(LocalizationManager.getString("map_action_show_halls_list"));
		headerTitle.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		
		ImageView headerIconMap = (ImageView)rootView.findViewById(R.id.map_button_image);
		headerIconMap.setImageResource(R.drawable.km_menu_icons_map_list);
		headerIconMap.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * KM-only helpers that toggle in-layout controls; each is a no-op for a null view so it can be
	 * called with getView() after the view is gone.
	 */
	private void showFloorSpinner(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			View floorContainer = rootView.findViewById(R.id.mapFloorSpinnerLayout);
			floorContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hiding also requires map navigation to be enabled, unlike showFloorSpinner, so without
	 * navigation the floor container stays visible during search.
	 */
	private void hideFloorSpinner(View rootView) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && EventsManager.getInstance().isKMApp() && rootView != null) {
			View floorContainer = rootView.findViewById(R.id.mapFloorSpinnerLayout);
			floorContainer.setVisibility(View.GONE);
		}
	}
	
	private void hideCompass(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			View compassImage = rootView.findViewById(R.id.imgCompass);
			compassImage.setVisibility(View.GONE);
		}
	}
	
	private void showCompass(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			View compassImage = rootView.findViewById(R.id.imgCompass);
			compassImage.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideNavigationFloorSpinner(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			View floorNavigationSpinner = rootView.findViewById(R.id.mapNavigationFloorSpinner);
			floorNavigationSpinner.setVisibility(View.GONE);
			View floorNavigationSpinnerLayout = rootView.findViewById(R.id.mapNavigationFloorSpinnerLayout);
			floorNavigationSpinnerLayout.setVisibility(View.GONE);
		}
	}
	
	private void showNavigationFloorSpinner(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			View floorNavigationSpinnerLayout = rootView.findViewById(R.id.mapNavigationFloorSpinnerLayout);
			floorNavigationSpinnerLayout.setVisibility(View.VISIBLE);
			View floorNavigationSpinner = rootView.findViewById(R.id.mapNavigationFloorSpinner);
			floorNavigationSpinner.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both navigation-button helpers do nothing when map navigation is disabled, so the button
	 * keeps whatever visibility the layout gives it.
	 */
	private void hideNavigationButton(View rootView) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && EventsManager.getInstance().isKMApp() && rootView != null) {
			View navigationButton = rootView.findViewById(R.id.navigation_button);
			navigationButton.setVisibility(View.GONE);
		}
	}
	
	private void showNavigationButton(View rootView) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && EventsManager.getInstance().isKMApp() && rootView != null) {
			View navigationButton = rootView.findViewById(R.id.navigation_button);
			navigationButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void configureNavigationButton(View rootView) {
		ImageButton imgNavigationIcon = (ImageButton)rootView.findViewById(R.id.btnNavigationIcon);
		imgNavigationIcon.getDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
		View navigationButtonOverlay = rootView.findViewById(R.id.btnNavigationBackgroundOverlay);		
		navigationButtonOverlay.getBackground().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(),PorterDuff.Mode.SRC_IN);
		// The click starts navigation; the touch listener tints the overlay while it is pressed.
		rootView.findViewById(R.id.navigation_button).setOnClickListener(this);
		rootView.findViewById(R.id.navigation_button).setOnTouchListener(this);
	}
	
	/**
	 * Booth search adapter whose rows also show the booth number under the title; the search query
	 * must provide a "boothNumber" column.
	 */
	private void setSearchAdapter() {
		if (searchAdapter == null) {
			searchAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
			
			searchAdapter.setOnViewListener(new CustomSimpleCursorAdapter.OnViewListener() {
				public void onGetView(int position, View view) {
					// getItem moves the adapter's cursor to this row before the column is read.
					Cursor cursor = (Cursor) searchAdapter.getItem(position);
					TextView rowBottom = (TextView) view.findViewById(R.id.rowBottom);
					rowBottom.setVisibility(View.VISIBLE);
					rowBottom.setText(cursor.getString(cursor.getColumnIndex("boothNumber")));
				}
			});
		}
	}
	
	
	/**
	 * With true only the search loader restarts; with false the map hotspots restart together with
	 * each optional layer whose feature is enabled. All of them share the args that showMap builds
	 * for one floor.
	 */
	private void restartLoaders(Bundle args, boolean onlyProcessSearchCursor) {
		if (!onlyProcessSearchCursor) {
			getLoaderManager().restartLoader(MAP_CURSOR, args, this);

			if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
				getLoaderManager().restartLoader(FAVORITES_CURSOR, args, this);
			}

			if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
				getLoaderManager().restartLoader(BOOTH_NAMES_CURSOR, args, this);
			}
			if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
				getLoaderManager().restartLoader(BOOTH_ICONS_CURSOR, args, this);
			}

			if(MapUtils.highlightMaps == 1) {
				getLoaderManager().restartLoader(TOURS_CURSOR, args, this);
			}
		}
		else getLoaderManager().restartLoader(SEARCH_CURSOR, args, this);
	}
	
	/**
	 * Hides the logo layer and empties it so old logos are not seen while the next floor loads;
	 * the loader fills it again.
	 */
	private void clearMapBoothLogosLayout() {
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
			mapBoothLogosLayer.setVisibility(View.INVISIBLE);
			mapBoothLogosLayer.removeAllViews();
		}
	}
	
	private void showMapBoothLogosLayer() {
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
			mapBoothLogosLayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Detaches the layer from its current parent so setLayersInMapPDFView can add it to the
	 * reader's view group; a view with a parent cannot be added elsewhere.
	 */
	private void removeMapBoothLogosView() {
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
			if (mapBoothLogosLayer.getParent() != null) {
				((ViewGroup)(mapBoothLogosLayer.getParent())).removeView(mapBoothLogosLayer);	    			
			}
		}
	}
	
	/**
	 * Same as clearMapBoothLogosLayout, plus a layout request after the removals.
	 */
	private void clearMapBoothTitlesLayout() {
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer != null) {
			mapBoothTitlesLayer.setVisibility(View.INVISIBLE);
			mapBoothTitlesLayer.removeAllViews();
			mapBoothTitlesLayer.requestLayout();
		}
	}
	
	private void showMapBoothTitlesLayer() {
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer != null) {
			mapBoothTitlesLayer.setVisibility(View.VISIBLE);
		}
	}
	
	private void removeMapBoothTitlesView() {
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer != null) {
			if (mapBoothTitlesLayer.getParent() != null) {
				((ViewGroup)(mapBoothTitlesLayer.getParent())).removeView(mapBoothTitlesLayer);	    			
			}
		}
	}

	/**
	 * Marker views are removed and the layer is hidden until displayMap shows it again.
	 */
	private void clearMarkerLayer() {
		if (markerLayer != null) {
			markerLayer.removeAllViews();
			markerLayer.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showMarkerLayer() {
		if (markerLayer != null) {
			markerLayer.setVisibility(View.VISIBLE);
		}	}
	
	private void removeMapLayerView() {
		if (markerLayer != null) {
			if (markerLayer.getParent() != null) {
				((ViewGroup)(markerLayer.getParent())).removeView(markerLayer);	    			
			}
		}
	}
	
	/**
	 * The route view is only hidden, not reset, so the calculated route survives a change of
	 * floor.
	 */
	private void clearMapNavigationRouteView() {
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView.setVisibility(View.INVISIBLE);
		}
	}

	private void showMapNavigationRouteView() {
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView.setVisibility(View.VISIBLE);
		}
	}
	
	private void removeMapNavigationRoutView() {
		if (mapNavigationRouteView != null) {
			if (mapNavigationRouteView.getParent() != null) {
				((ViewGroup)(mapNavigationRouteView.getParent())).removeView(mapNavigationRouteView);	    			
			}
		}
	}
	
	private void removeMapFavoriteView() {
		if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled() && mapFavoriteView != null) {
			if (mapFavoriteView.getParent() != null) {
				((ViewGroup)(mapFavoriteView.getParent())).removeView(mapFavoriteView);	    			
			}
		}
	}
	
	private void removeMapVenueView() {
		if (mapVenueView != null) {
			if (mapVenueView.getParent() != null) {
				((ViewGroup)(mapVenueView.getParent())).removeView(mapVenueView);	    			
			}
		}
	}
	
	/**
	 * The reader view may still belong to an earlier container, and Android refuses to add a view
	 * that already has a parent.
	 */
	private void removePdfReaderView(View pdfReaderView){
		if (pdfReaderView != null) {
			ViewGroup parent = (ViewGroup) pdfReaderView.getParent();
			
			if (parent != null) {
				parent.removeView(pdfReaderView);
			}
		}
	}
	
	/**
	 * Downloads the floor's PDF under the location UUID and shows ROW_TOP as the asset name; when
	 * the download completes, showMap runs again for the same location.
	 */
	private void downloadMap(final ContentValues mapLocation, String filePath){
		String assetIdentifier = mapLocation.getAsString(EntityColumns.UUID);
		String assetName = mapLocation.getAsString(EntityColumns.ROW_TOP);
		DocumentDownloadProgressFragment.OnAssetDownloadListener listener = new DocumentDownloadProgressFragment.OnAssetDownloadListener() {
			public void onAssetDownloaded(String assetUrl, String assetIdentifier, String entityType) {
				showMap(mapLocation);
			}
		};
		DocumentDownloadProgressFragment.downloadMap(assetIdentifier, getActivity(), assetName, filePath, listener);
		return;
	}
	
	/**
	 * Tracks registration of mapPDFLoadedBroadcast so that registration and unregistration stay
	 * paired across showMap, the receiver itself and onDestroyView.
	 */
	private boolean mapPDFLoadedReceiverRegistered;

	/**
	 * Fires once the PDF reports it has loaded: displays the map on the view's message queue,
	 * marks the PDF as loaded and unregisters itself. If the view is already gone it does nothing
	 * and stays registered until onDestroyView.
	 */
	BroadcastReceiver mapPDFLoadedBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (getView() != null) {
				getView().post(new Runnable() {
	                public void run() {
	                	displayMap();
	                }
	            });
				if (muPDFActivity != null) {
					muPDFActivity.setPDFLoaded(true);
				}
				
				if (getActivity() != null && mapPDFLoadedReceiverRegistered) {
					mapPDFLoadedReceiverRegistered = false;
					getActivity().unregisterReceiver(this);
				}
			}
		}
	    
	};

	/**
	 * Puts one floor on screen: clears the container, gets or downloads the PDF view, binds the
	 * layers, then either displays at once or waits for the pdf_loaded broadcast, and finally
	 * reloads the floor's data.
	 */
	private void showMap(ContentValues location) {
		if (getView() == null) {
			return;
		}

		ViewGroup container = (ViewGroup) getView().findViewById(R.id.mapViewContainer);
		container.removeAllViews();		

		// The touch callback asks the logo layer for a new layout once a reader gesture ends.
		if (muPDFActivity == null) {
			muPDFActivity = new MuPDFActivity(getActivity(), new OnReaderViewOnTouchFinished() {
				public void readerViewOnTouchFinished() {
					if (mapBoothLogosLayer != null) {
						mapBoothLogosLayer.requestLayout();
					}
				}
			});
			muPDFActivity.setHotspotClickListener(this);
		}

		String filepath = MapUtils.getMapLocationPath(location);
		ViewGroup pdfReaderView = muPDFActivity.getView(filepath);
		
		// No reader view but a known path means the file is not present yet, so it is downloaded
		// and showMap is called again; with no path at all nothing is shown.
		if (pdfReaderView == null && filepath != null) {
			downloadMap(location, filepath);
		} else if (pdfReaderView != null) {
			removePdfReaderView(pdfReaderView);
			container.addView(pdfReaderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
				// The logo and route layers both need the reader view to turn normalized
				// coordinates into positions on screen.
				mapBoothLogosLayer.setReaderView(muPDFActivity.getPdfReaderView());				
			}

			if (mapNavigationRouteView != null) { 
				mapNavigationRouteView.setReaderView(muPDFActivity.getPdfReaderView());
			}
			
			// Hotspots are cleared now, and onLoadFinished adds the new floor's hotspots when
			// MAP_CURSOR completes.
			muPDFActivity.clearAllHotSpots();

			if (muPDFActivity.isPDFLoaded()) {
				displayMap();
			} else {
				// The layers are hidden and emptied until the PDF loads, so the previous floor's
				// content does not appear over the new page.
				clearMarkerLayer();
				clearMapNavigationRouteView();
				clearMapBoothTitlesLayout();
				clearMapBoothLogosLayout();
				// Registered once, however often a floor is shown before its PDF has loaded.
				if (!mapPDFLoadedReceiverRegistered) {
					mapPDFLoadedReceiverRegistered = true;
					ContextCompat.registerReceiver(getActivity(), mapPDFLoadedBroadcast, new IntentFilter("pdf_loaded"), ContextCompat.RECEIVER_NOT_EXPORTED);
				}
			}

			// All layers are detached first and then re-added to the current reader's view group,
			// because floors share layer instances.
			removeMapLayerView();
			removeMapNavigationRoutView();
			removeMapFavoriteView();
			removeMapVenueView();
			removeMapBoothTitlesView();	
			removeMapBoothLogosView();
			
			setLayersInMapPDFView();

			Bundle args = new Bundle();
			// For a location UUID "abc" this stores the clause MAP_LOCATION + "='abc'" for the
			// clause-based loaders and the plain "abc" under LOCATION_UUID for the booth-names
			// loader.
			args.putString(EntityColumns.MAP_LOCATION, EntityColumns.MAP_LOCATION + "='" + location.getAsString(EntityColumns.UUID) + "'");
			args.putString(EntityColumns.LOCATION_UUID, location.getAsString(EntityColumns.UUID));
			restartLoaders(args, false);

			// When already navigating, enableNavigation only sets the parameter flag again, since
			// its body is guarded by the field.
			if (navigationEnabled) {
				startNavigation();
			}
		}
	}
	
	/**
	 * Hands each existing layer to the reader adapter; the route view always goes first and the
	 * marker layer always last.
	 */
	private void setLayersInMapPDFView() {
		muPDFActivity.getAdapter().setNavigationView(mapNavigationRouteView);

		if (mapBoothLogosLayer != null && CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
			muPDFActivity.getAdapter().addBoothLogosToGroupView(mapBoothLogosLayer);
		}
		
		if (mapBoothTitlesLayer != null && CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
			muPDFActivity.getAdapter().addBoothTitlesToGroupView(mapBoothTitlesLayer);
		}
		
		if (mapFavoriteView != null && FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
			muPDFActivity.getAdapter().addFavoriteBoothsToGroupView(mapFavoriteView);
		}

		if (mapVenueView != null) {
			muPDFActivity.getAdapter().addVenueBoothsToGroupView(mapVenueView);
		}
		
		muPDFActivity.getAdapter().addMarkerLayerToGroupView(markerLayer);
	}
	
	/**
	 * Runs once the PDF is ready: applies any pending focus, re-focuses the current route edge,
	 * which with a null edge only refreshes the step buttons, and then reveals the layers that
	 * showMap hid.
	 */
	private void displayMap() {
		if (focusingAnnotation != null || focusingLocation != null) {
			setFocusOnResume(focusingAnnotation, focusingLocation);
		}

		focusNavigationRoute(currentNavigationEdge);
		
		showMapNavigationRouteView();
		showMapBoothLogosLayer();
		showMapBoothTitlesLayer();
		showMarkerLayer();
	}

	/**
	 * Stores the target and acts only if a PDF viewer and a view exist; otherwise displayMap
	 * applies it later. A target on another floor switches the spinner and returns, keeping the
	 * fields for the next displayMap. An annotation target leaves navigation mode and is marked on
	 * the map, after which the fields are cleared. Passing nulls just drops any pending target.
	 */
	private void setFocusOnResume(final AnnotationWrapper annotation, ContentValues location) {
		focusingAnnotation = annotation;
		focusingLocation = location;
		if (muPDFActivity != null 
				&& getView() != null
				&& (focusingAnnotation != null || focusingLocation != null)) {

			if (focusingLocation != null) {
				if (focusingAnnotation != null) {
					boolean appropriatePosition = setAppropriatePositionInFloorAdapter(location, annotation.getUuid());
					if (!appropriatePosition) {
						return;
					}
					
					// A local copy ensures the centring runnable uses this target even if the
					// fields change before it runs.
					final AnnotationWrapper annotationToFocus = focusingAnnotation; 
					getView().post(new Runnable() {
						public void run() {
							// The bounding box is a normalized rectangle, so setCenterAndScale
							// fits the view to the annotation's footprint.
							if (muPDFActivity != null && annotationToFocus != null && annotationToFocus.getBoundingBoxNormalizedRect() != null) {
								muPDFActivity.setCenterAndScale(annotationToFocus.getBoundingBoxNormalizedRect());
							}
						}
	
				    });
				}
			}
			
			// Posted after the centring runnable, so the marker is placed after the centring
			// request has been issued.
			getView().post(new Runnable() {
				public void run() {
					if (focusingAnnotation != null) {
						if (mapNavigationRouteView != null) {
							mapNavigationRouteView.reset();
						}
						// Focusing an annotation ends navigation, since the marker layer can then
						// hold only the focused marker.
						disableNavigation();
						if(markerLayer != null) {
							markerLayer.addAnnotationFromAnnotation(getActivity(), focusingAnnotation);
						}
						focusingAnnotation = null;
						focusingLocation = null;
					}
				}

		    });
		}
	}

	/**
	 * Resolves the start and end node UUIDs, from the route view or the parameters, into vertices
	 * on the route view, each paired with its booth-location parameter; a missing end is skipped.
	 */
	private void setNodes() {
		String startNodeUuid = getStartNodeUuid();

		if (!TextUtils.isEmpty(startNodeUuid)) {
			setNavigationNodeFromUuid(R.id.origin_selection, startNodeUuid, getStartBoothLocationUuid());
		}

		String endNodeUuid = getEndNodeUuid();
		
		if (!TextUtils.isEmpty(endNodeUuid)) {
			setNavigationNodeFromUuid(R.id.destination_selection, endNodeUuid, getEndBoothLocationUuid());
		}
	}

	/**
	 * Navigation needs the event graph; until MapNavigationManager reports it is built, a short
	 * toast is shown instead.
	 */
	private void startNavigation() {
		if (MapNavigationManager.getInstance(getActivity()).isEventGraphCreated()) {
			enableNavigation();
		} else {
			Toast.makeText(getActivity(), LocalizationManager.getString("navigation_not_ready"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Always writes the request to the parameters, but switches the UI only on first entry. It
	 * hides ads, shortcuts and map controls, shows the planner with empty prompts, and resolves
	 * the nodes; the route is calculated here only for favorites navigation.
	 */
	private void enableNavigation() {
		getParameters().putBoolean("navigationEnabled", true);

		if (!navigationEnabled) {
			if(mapBoothLogosLayer != null){
				mapBoothLogosLayer.showMapBoothLogos(false);
			}

			enableTitleBarAds(false);
			((MainActivity) getActivity()).hideAdsTitleBar();
            KMShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
			hideNavigationButton(getView());
			hideCompass(getView());
			hideFloorSpinner(getView());
			// Set before the view switch and menu rebuild, which both read it.
			navigationEnabled = true;
			markerLayer.removeAllViews();
			// The map stays hidden until a route is calculated, and the calculation callback makes
			// it visible again.
			getView().findViewById(R.id.mapViewContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.navigationRoutePlanSection).setVisibility(View.VISIBLE);

			configureOriginDestinationButtons(getView(), R.id.originButton, null);
			configureOriginDestinationButtons(getView(), R.id.destinationButton, null);

			switchBetweenMapAndNavigationViews();
			getActivity().supportInvalidateOptionsMenu();
			setNodesUpdateAndCalculateNavigation(false);
		}
	}

	/**
	 * Re-reads nodes and refreshes labels; only favorites navigation calculates the route
	 * automatically. focusOnEndOfRoute is true when stepping back into an earlier favorites leg,
	 * so that leg opens on its last step.
	 */
	private void setNodesUpdateAndCalculateNavigation(boolean focusOnEndOfRoute) {
		setNodes();
		updateNavigationSection();

		if (isMapFavoritesNavigationEnabled()) {
			calculateNavigation(focusOnEndOfRoute);
			getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Always clears the navigation and favorites parameters, but restores the map UI only when
	 * navigation is actually active. The node keys are removed and the route is reset, so
	 * getStartNodeUuid and getEndNodeUuid then return null.
	 */
	private void disableNavigation() {
		getParameters().putBoolean("navigationEnabled", false);
		getParameters().putBoolean("favoritesNavigation", false);
		getParameters().putStringArrayList("favoritesNavigationList", null);

		if (navigationEnabled) {
			if(mapBoothLogosLayer != null){
				mapBoothLogosLayer.showMapBoothLogos(true);
			}
			configureDrawerIndicatorVisibility(true);
			getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, title));
			getParameters().remove(MapUtils.KEY_START_NODE_UUID);
			getParameters().remove(MapUtils.KEY_END_NODE_UUID);
			getParameters().remove(MapUtils.KEY_START_BOOTH_LOCATION_UUID);
			getParameters().remove(MapUtils.KEY_END_BOOTH_LOCATION_UUID);
			
			enableTitleBarAds(true);
			((MainActivity) getActivity()).showAdsTitleBar();
            KMShortcutsManager.getInstance(getActivity()).showShortcutsBar();
			showNavigationButton(getView());
			showCompass(getView());
			showFloorSpinner(getView());
			hideNavigationFloorSpinner(getView());
			navigationEnabled = false;
			markerLayer.removeAllViews();
			// Reset after the node keys are removed, so neither the route view nor the parameters
			// still hold a start or end node.
			mapNavigationRouteView.reset();
			currentNavigationEdge = null;
			displayMapNavigationStepsInfo(false);
			displayMapNavigationStepsView(false);
			
			getView().findViewById(R.id.navigationRoutePlanSection).setVisibility(View.GONE);
			getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
			switchBetweenMapAndNavigationViews();
			updateNavigationSection();
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Opens the exhibitor picker for the origin or destination slot. A chosen exhibitor with a
	 * booth location is resolved through that booth location; otherwise the picked row itself is
	 * used as the node.
	 */
	private void showExhibitorsListViewFragment(final int exhibitorSelectionLocation) {
		final ListViewFragment exhibitorsListViewFragment = NavigationUtils.getMapNavigationExhibitorsListFragment(getActivity(), exhibitorSelectionLocation);

		if (exhibitorsListViewFragment != null) {
			exhibitorsListViewFragment.setOnItemOnClickListener(new ListViewItemClickListener() {
				public void onItemClick(FragmentActivity activity, AdapterView<?> adapter, View view, int position, String[] uuids) {
					// The picker is dismissed first, while the adapter's cursor stays usable for
					// reading the picked row.
					exhibitorsListViewFragment.dismiss();

					Cursor exhibitorLocationCursor = (Cursor) adapter.getItemAtPosition(position);

					ContentValues cv = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(exhibitorLocationCursor, cv);
					String exhibitorUuid = exhibitorLocationCursor.getString(exhibitorLocationCursor.getColumnIndex(EntityColumns.UUID));

					ContentValues boothLocation = DBQueriesProvider.getBoothLocationQuery(activity, exhibitorUuid, EntityColumns.BOOTH, null).toContentValues(activity);

					if (boothLocation != null) {
						String boothLocationUuid = boothLocation.getAsString(EntityColumns.UUID);

						if (!TextUtils.isEmpty(boothLocationUuid)) {
							setNavigationNodeFromBoothLocationUuid(exhibitorSelectionLocation, boothLocationUuid);
						}
					} else {
						setNavigationNodeFromBoothLocationUuid(exhibitorSelectionLocation, cv, null);
					}
				}
			});

			exhibitorsListViewFragment.show(getFragmentManager(), "boothSelect");
		}
	}

	/**
	 * Looks up the node row by UUID, ordered by label, and uses only the first row; nothing
	 * changes if no row matches.
	 */
	private void setNavigationNodeFromUuid(int exhibitorSelectionLocation, String nodeUuid, final String boothLocationUuid) {
		String sortOrder = EntityColumns.LABEL + " ASC";
		Cursor nodeCursor = DBQueriesProvider.getNodeQuery(getActivity(), EntityColumns.NODE.UUID, nodeUuid, sortOrder).toCursor(getActivity());

		if (nodeCursor != null && nodeCursor.getCount() > 0 && nodeCursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(nodeCursor, values);
			setNavigationNodeFromBoothLocationUuid(exhibitorSelectionLocation, values, boothLocationUuid);

		}

		if (nodeCursor != null) {
			nodeCursor.close();
		}
	}

	/**
	 * Builds the vertex directly from a node row. setIsSwitching(false) marks this as a plain
	 * selection, as opposed to the swap in switchNavigationNodes.
	 */
	private void setNavigationNodeFromBoothLocationUuid(int exhibitorSelectionLocation, ContentValues exhibitor, String boothLocationUuid) {
		Vertex vertex = new Vertex(exhibitor);

		if (mapNavigationRouteView != null) {
			mapNavigationRouteView.setIsSwitching(false);

			if (exhibitorSelectionLocation == R.id.origin_selection) {
				mapNavigationRouteView.setStartNode(vertex, boothLocationUuid);
			} else if (exhibitorSelectionLocation == R.id.destination_selection) {
				mapNavigationRouteView.setEndNode(vertex, boothLocationUuid);
			}
		}

		// Refreshes labels and shows the start button once both ends are known.
		showStartButton();
	}

	/**
	 * Goes from the booth location to its annotation and then to the graph node that
	 * MapNavigationManager keeps for that annotation, so the route starts or ends at that node.
	 */
	private void setNavigationNodeFromBoothLocationUuid(int exhibitorSelectionLocation, String boothLocationUuid) {
		ContentValues location = DBQueriesProvider.getBoothLocationQuery(getActivity(), boothLocationUuid, EntityColumns.UUID, null).toContentValues(getActivity());

		if (location != null) {
			String locationAnnotationUuid = location.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
			
			if (!TextUtils.isEmpty(locationAnnotationUuid)) {
				ContentValues annotation = DBQueriesProvider.getAnnotationQuery(getActivity(), locationAnnotationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
	
				if (annotation != null) {
					AnnotationWrapper annotationWrapper = new AnnotationWrapper(annotation);
					Vertex vertex = MapNavigationManager.getInstance(getActivity()).getNodeForAnnotation(annotationWrapper.getUuid());
					mapNavigationRouteView.setIsSwitching(false);
	
					if (exhibitorSelectionLocation == R.id.origin_selection) {
						mapNavigationRouteView.setStartNode(vertex, boothLocationUuid);
					} else if (exhibitorSelectionLocation == R.id.destination_selection) {
						mapNavigationRouteView.setEndNode(vertex, boothLocationUuid);
					}
				}
			}
		}
		
		showStartButton();
	}
	
	/**
	 * Shows the empty-navigation placeholder while navigating with either end missing, and the map
	 * container otherwise. It only flips when the wrong child is showing and then posts
	 * updateNavigationSection, so the mutual calls between the two methods stop after one flip.
	 */
	private void switchBetweenMapAndNavigationViews() {
		ViewSwitcher switcher = (ViewSwitcher) getView().findViewById(R.id.mapViewSwitcher);
		int currentViewId = switcher.getCurrentView().getId();
		boolean navigationSelected = navigationEnabled && (getStartNodeUuid() == null || getEndNodeUuid() == null);

		if (navigationSelected) {
			if (currentViewId != R.id.emptyNavigationLayout) {
				switcher.showNext();
				new Handler().post(new Runnable() {
					public void run() {
						updateNavigationSection();
					}
				});
			}
		} else {
			if (currentViewId != R.id.mapViewContainer) {
				switcher.showPrevious();

				new Handler().post(new Runnable() {
					public void run() {
						updateNavigationSection();
					}
				});
			}
		}
	}

	/**
	 * Refreshes the planner: switcher state, swap button colour and the origin and destination
	 * labels. It does nothing without a route view or before any floor is loaded.
	 */
	private void updateNavigationSection() {
		if (mapNavigationRouteView == null || getMapFloorAdapter().getCount() == 0) {
			return;
		}

		switchBetweenMapAndNavigationViews();

		Vertex startVertex = mapNavigationRouteView.getStartVertex();
		Vertex endVertex = mapNavigationRouteView.getEndVertex();

		String startVertexText = getNavigationNodeText(startVertex);
		String endVertexText = getNavigationNodeText(endVertex);
		// Swapping is offered as soon as either end has a label.
		configureSwapNavigationButton(getView(), !TextUtils.isEmpty(startVertexText) || !TextUtils.isEmpty(endVertexText));
		configureOriginDestinationButtons(getView(), R.id.originButton, TextUtils.isEmpty(startVertexText) ? null : startVertexText);
		configureOriginDestinationButtons(getView(), R.id.destinationButton, TextUtils.isEmpty(endVertexText) ? null : endVertexText);
	}

	/**
	 * Uses the vertex label when present; otherwise follows annotation, booth location and booth
	 * to that booth's title. Returns null when no step of the chain finds anything.
	 */
	private String getNavigationNodeText(Vertex vertex) {
		String boothTitle = null;
		
		if (vertex != null && !TextUtils.isEmpty(vertex.getLabel())) {
			boothTitle = vertex.getLabel();
		} else if (vertex != null && !TextUtils.isEmpty(vertex.getAnnotationUuid())) {
			String vertexUuid = vertex.getAnnotationUuid();
			ContentValues boothLocation = DBQueriesProvider.getBoothLocationQuery(getActivity(), vertexUuid, EntityColumns.ANNOTATION, null).toContentValues(getActivity());

			if (boothLocation != null) {
				String boothUuid = boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.BOOTH);

				if (!TextUtils.isEmpty(boothUuid)) {
					ContentValues boothDetails = DBQueriesProvider.getBoothQuery(getActivity(), boothUuid, EntityColumns.UUID).toContentValues(getActivity());
					
					if (boothDetails != null) {
						boothTitle = boothDetails.getAsString(EntityColumns.TITLE);
					}
				}
			}
		}
		
		return boothTitle;
	}

	/**
	 * Reads both ends before reset clears them, then stores them swapped. The swap flag
	 * distinguishes this from a user selection.
	 */
	private void switchNavigationNodes() {
		Vertex startVertex = mapNavigationRouteView.getStartVertex();
		Vertex endVertex = mapNavigationRouteView.getEndVertex();
		String startBoothLocation = mapNavigationRouteView.getStartBoothLocation();
		String endBoothLocation = mapNavigationRouteView.getEndBoothLocation();
		mapNavigationRouteView.setIsSwitching(true);
		mapNavigationRouteView.reset();
		mapNavigationRouteView.setStartNode(endVertex, endBoothLocation);
		mapNavigationRouteView.setEndNode(startVertex, startBoothLocation);
		showStartButton();
	}

	/**
	 * Updates the step buttons (start mode while no edge has been focused), records the edge, and
	 * brings it into view. If the edge's destination is on another floor, the layers are cleared
	 * and the spinner is switched, and displayMap focuses the stored edge once that floor loads.
	 * Otherwise the view zooms to the edge. Route annotations are then set for the selected floor.
	 */
	private void focusNavigationRoute(Edge edge) {
		if (mapNavigationRouteView == null || getView() == null) {
			return;
		}
		// Reads the field before it is updated below, so the first focus after a calculation still
		// shows the start button.
		updateNavigationStepsVisibility(currentNavigationEdge == null);

		if (edge == null) {
			return;
		}

		currentNavigationEdge = edge;
		// A tour's route can be ready before the floors are loaded; displayMap focuses it then.
		if (getMapFloorAdapter().getCount() == 0) {
			return;
		}

		boolean selectedFloorMapIsNavigationRouteFloorMap = false;
		int selectedFloor = getSelectedFloor();

		for (int i = 0; i < getMapFloorAdapter().getCount(); i++) {
			ContentValues mapLocation = getFloorAdapterContentValuesForPosition(i);

			// Floors are matched by comparing the location UUID of the edge's destination with
			// each floor row's UUID; the first match ends the search.
			if (edge.getDestination().getLocationUuid().equals(mapLocation.getAsString(EntityColumns.UUID))) {
				if (selectedFloor != i) {
					selectedFloorMapIsNavigationRouteFloorMap = true;
					clearMarkerLayer();
					clearMapNavigationRouteView();
					clearMapBoothTitlesLayout();
					clearMapBoothLogosLayout();
					setPositionInFloorSpinner(i);
				}
				break;
			}
		}

		if (!selectedFloorMapIsNavigationRouteFloorMap) {
			centerAndScalePDFView(currentNavigationEdge);
		}

		// After a floor switch the spinner already reports the new position, so the annotations
		// belong to the floor being loaded.
		ContentValues mapLocation = getFloorAdapterContentValuesForPosition(getSelectedFloor());
		markerLayer.setNavigationRouteAnnotations(mapLocation.getAsString(EntityColumns.UUID), mapNavigationRouteView);
	}

	/**
	 * Copies the floor adapter's row at a position into new ContentValues; getItem moves the
	 * shared cursor to that row.
	 */
	private ContentValues getFloorAdapterContentValuesForPosition(int position) {
		ContentValues mapLocation = new ContentValues();

		DatabaseUtils.copyCursorToContentValues((Cursor) getMapFloorAdapter().getItem(position), mapLocation);

		return mapLocation;
	}
	
	/**
	 * Fits the PDF view to a normalized rectangle around one route step; coordinates run from 0 to
	 * 1. min starts at 1 and max at 0, so the first merged point replaces both.
	 */
	private void centerAndScalePDFView(Edge navigationRouteStep) {
		float minX = 1;
		float minY = 1;
		float maxX = 0;
		float maxY = 0;
		float currentRouteStepDestinationPixelX = 0;
		float currentRouteStepDestinationPixelY = 0;
		float currentRouteStepSourcePixelX = Float.parseFloat(navigationRouteStep.getDestination().getXNormalized());
		float currentRouteStepSourcePixelY = Float.parseFloat(navigationRouteStep.getDestination().getYNormalized());

		float padding;

		// Route steps take a box over every edge touching the current stop's location, merging the
		// latest matching endpoints. Then x is padded by 2% of its value and the top by 3%: minX
		// 0.50 becomes 0.49 and maxX 0.60 becomes 0.612.
		if (navigationRouteStep.getShowRoute()) {
			String currentStopUuid = navigationRouteStep.getDestination().getLocationUuid();

			boolean anotherEdgeWithSamePoint = false;

			for (Edge edge : mapNavigationRouteView.getNavigationEdges()) {
				if ((currentStopUuid.equals(edge.getDestination().getLocationUuid())) || (currentStopUuid.equals(edge.getSource().getLocationUuid()))) {
					anotherEdgeWithSamePoint = true;
				}

				if ((currentStopUuid.equals(edge.getDestination().getLocationUuid())) && anotherEdgeWithSamePoint) {
					currentRouteStepDestinationPixelX = Float.parseFloat(edge.getDestination().getXNormalized());
					currentRouteStepDestinationPixelY = Float.parseFloat(edge.getDestination().getYNormalized());
				}

				if ((currentStopUuid.equals(edge.getSource().getLocationUuid())) && anotherEdgeWithSamePoint) {
					currentRouteStepSourcePixelX = Float.parseFloat(edge.getSource().getXNormalized());
					currentRouteStepSourcePixelY = Float.parseFloat(edge.getSource().getYNormalized());
				}

				if (anotherEdgeWithSamePoint) {
					minX = Math.min(Math.min(currentRouteStepSourcePixelX, currentRouteStepDestinationPixelX), minX);
					minY = Math.min(Math.min(currentRouteStepSourcePixelY, currentRouteStepDestinationPixelY), minY);
					maxX = Math.max(Math.max(currentRouteStepSourcePixelX, currentRouteStepDestinationPixelX), maxX);
					maxY = Math.max(Math.max(currentRouteStepSourcePixelY, currentRouteStepDestinationPixelY), maxY);

					anotherEdgeWithSamePoint = false;
				}
			}

			padding = 0.02f;
			minX -= minX * padding;
			minY -= minY * (padding + 0.01f);
			maxX += maxX * padding;
			maxY += maxY * padding;
		} else if (navigationRouteStep.isPoint()) {
			padding = 0.02f;
			minX = currentRouteStepSourcePixelX;
			minY = currentRouteStepSourcePixelY;
			maxX = currentRouteStepSourcePixelX + 1f / 30f;
			maxY = currentRouteStepSourcePixelY + 1f / 30f;

			float xPadding = (maxX - minX) / 2;
			float yPadding = (maxY - minY) / 2;

			minX -= xPadding;
			minY -= yPadding;
			maxX -= xPadding;
			maxY -= yPadding;
		} else {
			// A plain step uses the box of its source and destination, padded only vertically: y
			// 0.40 and 0.50 give 0.392 and 0.51.
			padding = 0.02f;
			
			currentRouteStepDestinationPixelX = Float.parseFloat(navigationRouteStep.getDestination().getXNormalized());
			currentRouteStepDestinationPixelY = Float.parseFloat(navigationRouteStep.getDestination().getYNormalized());
			currentRouteStepSourcePixelX = Float.parseFloat(navigationRouteStep.getSource().getXNormalized());
			currentRouteStepSourcePixelY = Float.parseFloat(navigationRouteStep.getSource().getYNormalized());
			
			minX = Math.min(currentRouteStepDestinationPixelX, currentRouteStepSourcePixelX);
			maxX = Math.max(currentRouteStepDestinationPixelX, currentRouteStepSourcePixelX);
			minY = Math.min(currentRouteStepDestinationPixelY, currentRouteStepSourcePixelY);
			maxY = Math.max(currentRouteStepDestinationPixelY, currentRouteStepSourcePixelY);
			minY -= minY * padding;
			maxY += maxY * padding;
		}
		
		if (muPDFActivity != null) {
			muPDFActivity.setCenterAndScale(new RectF(minX, minY, maxX, maxY));
		}
	}

	/**
	 * A route can be calculated only when both ends resolve to a UUID other than "none".
	 */
	private boolean bothNodesSet() {
		return getStartNodeUuid() != null && getEndNodeUuid() != null;
	}

	/**
	 * Primary event colour when swapping is possible, the inactive colour otherwise.
	 */
	private void configureSwapNavigationButton(View rootView, boolean buttonEnabled) {
		int enabledColor = buttonEnabled ?  CurrentEventConfigurationProvider.getEventPrimaryColor() : getActivity().getResources().getColor(R.color.km_navigation_inactive_button_color);
		((ImageButton) rootView.findViewById(R.id.swapNavigationButton)).setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Once both ends are set the next button becomes the start button; the labels are refreshed
	 * either way.
	 */
	private void showStartButton() {
			if (bothNodesSet()) {
				updateNavigationStepsVisibility(true);
		
			}	
		updateNavigationSection();
	}

	/**
	 * Runs the route calculation in the background when both ends are set. Its callback returns
	 * early if the fragment lost its view or activity; otherwise it shows the map and navigation
	 * floor spinner, drops any pending focus, marks the route, focuses the current step, logs the
	 * origin and destination, and shows the step info. Labels are refreshed at once, without
	 * waiting for the task.
	 */
	private void calculateNavigation(final boolean focusOnEndOfRoute) {
		if (bothNodesSet()) {
			new CalculateNavigationTask(getActivity(), mapNavigationRouteView, new CalculateNavigationTaskResponse() {
				public void onCalculateNavigationTaskResponseCompleted() {
					if (getView() == null || getActivity() == null) {
						return;
					}
					updateNavigationSection();
					
					if(EventsManager.getInstance().isKMApp()){
						showNavigationFloorSpinner(getView());
					}
					enableTitleBarAds(false);
					((MainActivity) getActivity()).hideAdsTitleBar();
					// enableNavigation hid the map; with both ends preset the switcher never shows it again.
					getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
					// Clearing the pending target keeps a later displayMap from focusing a stale
					// annotation, which would end navigation.
					setFocusOnResume(null, null);
					if (getMapFloorAdapter().getCount() > 0) {
						ContentValues mapLocation = getFloorAdapterContentValuesForPosition(getSelectedFloor());
						markerLayer.setNavigationRouteAnnotations(mapLocation.getAsString(EntityColumns.UUID), mapNavigationRouteView);
					}
					Edge navigationStepEdge = mapNavigationRouteView.getCurrentStepEdge();
					focusNavigationRoute(navigationStepEdge);
					LoggingUtils.logInAnalytics("used_navigation|meglink://navigation?origin="
							+ (!TextUtils.isEmpty(mapNavigationRouteView.getStartVertex().getUuid()) ? mapNavigationRouteView.getStartVertex().getUuid() : null)
							+ "&destination="
							+ (!TextUtils.isEmpty(mapNavigationRouteView.getEndVertex().getUuid()) ? mapNavigationRouteView.getEndVertex().getUuid() : null));
					// The step info panel replaces the origin and destination selector.
					displayMapNavigationStepsInfo(true);

					// Used for a backward move into the previous favorites leg: after focusing the
					// current step, the route jumps to its final step.
					if (focusOnEndOfRoute) {
						Edge edge = mapNavigationRouteView.moveToLastStep();
						focusNavigationRoute(edge);
					}

					updateStepInfo();
				}
			}).execute(new Void[] { });
		}
		updateNavigationSection();
	}

	/**
	 * Needs a live view; the caller disableNavigation has one.
	 */
	private void displayMapNavigationStepsView(boolean shouldDisplay) {
		getView().findViewById(R.id.km_maps_navigation_steps).setVisibility(shouldDisplay ? View.VISIBLE : View.GONE);
	}
	/**
	 * The selector and the step info share space, and exactly one of them is visible.
	 */
	private void displayMapNavigationStepsInfo(boolean shouldDisplay) {
		if (getView() != null) {
			getView().findViewById(R.id.km_navigation_selector).setVisibility(shouldDisplay ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.km_maps_step_info).setVisibility(!shouldDisplay ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Clicks on the previous and next layouts go to onClick, which either starts the calculation
	 * or moves a step. Texts and icons take the event colour, and the next button starts in "next"
	 * mode.
	 */
	private void configureNavigationStepsView(View rootView) {
		View previousButton = rootView.findViewById(R.id.navigatePreviousLayout);
		View nextButton = rootView.findViewById(R.id.navigateNextLayout);
		

		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageView previousButtonImageView = (ImageView) rootView.findViewById(R.id.bottomActionLeftIcon);
		ImageView nextButtonImageView = (ImageView) rootView.findViewById(R.id.bottomActionRightIcon);

		TextView previousButtonTextView = (TextView) rootView.findViewById(R.id.left_button_text);
		TextView nextButtonTextView = (TextView) rootView.findViewById(R.id.right_button_text);
		
		if (previousButtonTextView != null) {
			previousButtonTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
			previousButtonTextView.setText(LocalizationManager.getString("map_navigate_previous_text"));
		}

		if (nextButtonTextView != null) {
			nextButtonTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
			setNavigationRightButtonText(rootView, false);
		}
		
		if (previousButtonImageView != null) {
			previousButtonImageView.getDrawable().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}

		if (nextButtonImageView != null) {
			nextButtonImageView.getDrawable().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The tag is what onClick reads to decide whether the next button starts the route or moves a
	 * step.
	 */
	private void setNavigationRightButtonText(View rootView, boolean startButton) {
		rootView.findViewById(R.id.navigateNextLayout).setTag(R.id.isStartButton, startButton);

		TextView nextButtonTextView = (TextView) rootView.findViewById(R.id.right_button_text);
		if (startButton) {
			nextButtonTextView.setText(LocalizationManager.getString("map_navigate_start_text"));
		} else {
			nextButtonTextView.setText(LocalizationManager.getString("map_navigate_next_text"));	
		}
	}
	
	private void configureNavigationScreen(View rootView) {
		((MegButton) rootView.findViewById(R.id.originButton)).setOnClickListener(this);
		((MegButton) rootView.findViewById(R.id.destinationButton)).setOnClickListener(this);
		((MegTextView) rootView.findViewById(R.id.emptyNavigationText)).setText(LocalizationManager.getString("map_navigation_empty_placeholder"));
		rootView.findViewById(R.id.swapNavigationButton).setOnClickListener(this);
		configureSwapNavigationButton(rootView, false);
		((ImageView) rootView.findViewById(R.id.originIcon)).setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		((ImageView) rootView.findViewById(R.id.destinationIcon)).setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shows the select prompt in the hint colour; with a label the text becomes the localized
	 * prefix, two spaces and the label, with everything after the prefix in the text colour.
	 * Example: prefix "From" (length 4) and label "Hall A" give "From  Hall A", coloured from 4 to
	 * 12.
	 */
	private void configureOriginDestinationButtons(View rootView, int buttonId, String text) {
		MegButton originDestinationButton = (MegButton) rootView.findViewById(buttonId);

		originDestinationButton.setTextColor(getActivity().getResources().getColor(R.color.km_navigation_text_hint_color));
		int textColor = getActivity().getResources().getColor(R.color.km_navigation_text_color);
		int textHintLength = 0;
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		
		if (buttonId == R.id.originButton) {
			originDestinationButton.setText(LocalizationManager.getString("map_navigation_prompt_select_origin"));

			if (!TextUtils.isEmpty(text)) {
				String from  = LocalizationManager.getString("map_navigation_prompt_from");
				textHintLength = from.length();
				spannableStringBuilder.append(from);
			}
		} else if (buttonId == R.id.destinationButton) {
			originDestinationButton.setText(LocalizationManager.getString("map_navigation_prompt_select_destination"));

			if (!TextUtils.isEmpty(text)) {
				String to = LocalizationManager.getString("map_navigation_prompt_to");
				textHintLength = to.length();
				spannableStringBuilder.append(to);
			}
		}

		if (!TextUtils.isEmpty(text)) {
			spannableStringBuilder.append("  ").append(text);
			int lengthAfter = spannableStringBuilder.length();

			spannableStringBuilder.setSpan(new ForegroundColorSpan(textColor), textHintLength, lengthAfter, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			originDestinationButton.setText(spannableStringBuilder);
		}
	}
	
	private View getNextLayout() {
		return getView().findViewById(R.id.navigateNextLayout);
	}

	private View getPreviousLayout() {
		return getView().findViewById(R.id.navigatePreviousLayout);
	}

	private View getDividerLayout() {
		return getView().findViewById(R.id.navigateStepsDividerLayout);
	}

	/**
	 * The bottom-bar arrows become invisible while keeping their space. In start mode only the
	 * next button, labelled start, is shown. Otherwise previous appears if there is an earlier
	 * step and next if there is a later one, and the divider only when both are present.
	 */
	private void updateNavigationStepsVisibility(boolean isStartButton) {
		getBottomActionBar().findViewById(R.id.bottomActionLeftIcon).setVisibility(View.INVISIBLE);
		getBottomActionBar().findViewById(R.id.bottomActionRightIcon).setVisibility(View.INVISIBLE);
		
		if (navigationEnabled) {
			displayMapNavigationStepsView(true);
			setNavigationRightButtonText(getView(), isStartButton);
			
			if (isStartButton) {
				getNextLayout().setVisibility(View.VISIBLE);
				getPreviousLayout().setVisibility(View.GONE);
				getDividerLayout().setVisibility(View.GONE);
			} else {
				if (!mapNavigationRouteView.hasPreviousStep()) {
					getPreviousLayout().setVisibility(View.GONE);
					getDividerLayout().setVisibility(View.GONE);
				} else {
					getPreviousLayout().setVisibility(View.VISIBLE);
					getDividerLayout().setVisibility(View.VISIBLE);
				}

				if (mapNavigationRouteView.hasNextStep()) {
					getNextLayout().setVisibility(View.VISIBLE);
				} else {
					getNextLayout().setVisibility(View.GONE);
					getDividerLayout().setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Bottom-bar and in-layout ids lead to the same moves.
	 */
	private void handleOnClickNavigationSteps(int id) {
		if (id == R.id.bottomActionLeftIcon || id == R.id.navigatePreviousLayout) {
			navigateToPreviousStep();
		} else if (id == R.id.bottomActionRightIcon || id == R.id.navigateNextLayout) {
			navigateToNextStep();
		}
	}

	/**
	 * Reads the favorites flag that disableNavigation resets; absent parameters count as false.
	 */
	private boolean isMapFavoritesNavigationEnabled() {
		return getParameters() != null && getParameters().getBoolean("favoritesNavigation");
	}

	/**
	 * On the last step of a favorites leg it advances to the next leg instead of moving a step;
	 * for example, with 4 step edges, index 3 is the last. Any exception is printed and swallowed,
	 * and the result is always true.
	 */
	private boolean navigateToNextStep() {
		try {
			boolean isLastStep = mapNavigationRouteView.getCurrentStep() == mapNavigationRouteView.getStepEdges().size() - 1;

			if (isMapFavoritesNavigationEnabled() && isLastStep) {
				mapNavigationRouteView.setCurrentFavoriteNavigationPosition(mapNavigationRouteView.getCurrentFavoriteNavigationPosition() + 1);
				moveToFavoriteNavigationPath(false);

				return true;
			}

			focusNavigationRoute(mapNavigationRouteView.moveToNextStep());
			updateStepInfo();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return true;
	}

	/**
	 * At step 0 in favorites navigation it moves back one leg and opens that leg at its last step;
	 * otherwise it focuses the previous edge.
	 */
	private boolean navigateToPreviousStep() {
		try {
			boolean isFirstStep = mapNavigationRouteView.getCurrentStep() == 0;

			if (isMapFavoritesNavigationEnabled() && isFirstStep) {
				mapNavigationRouteView.setCurrentFavoriteNavigationPosition(mapNavigationRouteView.getCurrentFavoriteNavigationPosition() - 1);
				moveToFavoriteNavigationPath(true);

				return true;
			}

			focusNavigationRoute(mapNavigationRouteView.moveToPreviousStep());
			updateStepInfo();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return true;
	}

	/**
	 * Resets the route, builds the leg for the current favorites position, writes its nodes to the
	 * parameters, and recalculates. The route view is reset first so getStartNodeUuid and
	 * getEndNodeUuid fall back to these parameters.
	 */
	private void moveToFavoriteNavigationPath(boolean moveBackwards) {
		mapNavigationRouteView.reset();
		FavoriteNavigationPath favoriteNavigationPath = new FavoriteNavigationPath(getActivity(), mapNavigationRouteView.getFavoriteNavigationBoothLocations(), mapNavigationRouteView.getCurrentFavoriteNavigationPosition());

		getParameters().putString(MapUtils.KEY_START_NODE_UUID, favoriteNavigationPath.getStartNodeUuid());
		getParameters().putString(MapUtils.KEY_END_NODE_UUID, favoriteNavigationPath.getEndNodeUuid());
		getParameters().putString(MapUtils.KEY_START_BOOTH_LOCATION_UUID, favoriteNavigationPath.getStartBoothLocationUuid());
		getParameters().putString(MapUtils.KEY_END_BOOTH_LOCATION_UUID, favoriteNavigationPath.getEndBoothLocationUuid());
		setNodesUpdateAndCalculateNavigation(moveBackwards);
	}

	/**
	 * In favorites navigation step 0 shows "next stop" with the title of the exhibitor at the
	 * destination booth location. Otherwise the progress uses the 1-based step and the total, with
	 * the final step shown as the destination: with 5 edges, index 1 formats 2 and 5 and index 4
	 * shows the destination text.
	 */
	private void updateStepInfo() {
		View rootView = getView();

		if (rootView == null) {
			return;
		}

		TextView stepProgress = (TextView) rootView.findViewById(R.id.step_progress);
		TextView stepInstruction = (TextView) rootView.findViewById(R.id.step_instruction);
		ImageView stepInfoIcon = (ImageView) rootView.findViewById(R.id.step_info_icon);

		if (stepProgress != null && stepInstruction != null) {
			boolean isFirstStep = mapNavigationRouteView.getCurrentStep() == 0;

			if (isMapFavoritesNavigationEnabled() && isFirstStep) {
				stepProgress.setText(LocalizationManager.getString("map_step_next_stop"));
				String exhibitorTitle = NavigationUtils.getExhibitorTitleFromBoothLocationUuid(getActivity(), mapNavigationRouteView.getEndBoothLocation());
				stepInstruction.setText(exhibitorTitle == null ? "" : exhibitorTitle);
				stepInfoIcon.setVisibility(View.GONE);
			} else {
				int currentStep = mapNavigationRouteView.getCurrentStep() + 1;
				String progressText = LocalizationManager.getString("map_step_progress");

				stepProgress.setText(currentStep == mapNavigationRouteView.getStepEdges().size() 
						? LocalizationManager.getString("map_step_destination") 
						: String.format(progressText, currentStep, mapNavigationRouteView.getStepEdges().size()));

				NavigationStep navigationStep = mapNavigationRouteView.getNavigationStep();
				stepInstruction.setText(navigationStep.getStepText());
				stepInfoIcon.setVisibility(View.VISIBLE);
				stepInfoIcon.setImageDrawable(navigationStep.getDrawableIcon());
				stepInfoIcon.getDrawable().setColorFilter(getActivity().getResources().getColor(R.color.km_navigation_step_info_icon_color), PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	public void onLongPressHotSpots(Vector<HotSpot> hotspots) {
	}

	/**
	 * The PDF reader calls this when a touch gesture ends; showMap's implementation asks the logo
	 * layer for a new layout.
	 */
	public interface OnReaderViewOnTouchFinished {
		public void readerViewOnTouchFinished();
	}
	
	/**
	 * Completion callback of CalculateNavigationTask; calculateNavigation's implementation checks
	 * that the fragment is still attached before touching views.
	 */
	public interface CalculateNavigationTaskResponse {
		public void onCalculateNavigationTaskResponseCompleted();
	}
}
