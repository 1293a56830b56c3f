/*
 * Shows database rows in a ListView whose items come from one or more cursor adapters, each
 * carrying a query provider, and all combined in one MultiAdapter. Each adapter's index in
 * queryProviderVector is also its loader id; the track and booth-location filter spinners use two
 * fixed ids above that range. Search text becomes LIKE clauses in searchQueriesArray, and a
 * spinner choice becomes an SQL clause in filter. Any change restarts the list loaders, and
 * onLoadFinished swaps each new cursor into the adapter with the matching index. The fragment also
 * drives a placeholder, a search box, a bottom banner that slides out while scrolling, and menu
 * actions for export, calendar and favourites navigation. Broadcast receivers are registered in
 * onResume and unregistered in onPause.
 */
package com.meldavo.listview;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.EntityUtils;
import com.meldavo.favorites.ExportFavoritesTask;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.DeactivateViewPager;
import com.meldavo.widget.PlaceholderScreen;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The fragment is its own loader callback, text watcher and listener for clicks, scrolling, item
 * clicks, action bar navigation and spinner selection, so all of these events arrive at its
 * methods.
 */
public class ListViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {

	/**
	 * Key under which the current filter clause is also stored in the fragment's parameters
	 * bundle.
	 */
	private static final String FILTER_QUERY = "FILTER_QUERY";
	public static final String LIST_HEADER_RIGHT_SPINNER_TAG = "km_session_time_filter_tag";

	/**
	 * List loaders take ids 0 up to the provider count minus one, so these two filter loader ids
	 * stay distinct only while fewer than 999 providers are added.
	 */
	private static final int TRACK_FILTER_QUERY_ID = 999;
	private static final int LOCATION_FILTER_QUERY_ID = 1000;
	ListView listView;

	/**
	 * Read only in onCreateView, so it must be set before the view is built.
	 */
	private boolean showMapFavoritesNavigationButton = false;
	private DatabaseEntityHelper.DatabaseEntityAliases entity;

	/**
	 * Banner animation state: true while the slide-out runs. Together with unhideAllowed it stops
	 * scroll callbacks from starting a second slide-out or posting the slide-in before the
	 * slide-out ends.
	 */
	boolean outAnimRunning = false;
	private View adViewBottom;
	private ImageView adViewBottomImage;
	private Handler mHandler;
	boolean unhideAllowed;
	boolean isFavoritesList = false;
	/**
	 * Set after a state restore so that handleSpinnerItemSelected keeps the restored spinner
	 * position until that same position is selected again.
	 */
	private boolean applyLastSelectedItem;
	private boolean bottomAdViewEnabled;
	DeactivateViewPager viewPager;
	private ViewPagerCursorAdaptor viewPagerCursorAdaptor;
	/**
	 * Used only for SESSION lists, after each list load.
	 */
	boolean isScrollToTimeEnabled = false;
	/**
	 * Last clicked row with header views already subtracted; it is reapplied to SESSION lists
	 * after every load.
	 */
	private int listItemSelectedPosition;
	/**
	 * SQL clause of the form table.column='value', or null for no filter; it is passed to every
	 * list query.
	 */
	private String filter;
	FavoritesFilterItem.FavoritesFilterType filterType = null;
	private int spinnerItemSelected;
	/**
	 * Maps a current-day section value in milliseconds to a row index; it is rebuilt on each call
	 * to scrollToTimePosition.
	 */
	Map<Long, Integer> sectionPositions = new HashMap<Long, Integer>();
	/**
	 * Two LIKE clauses, one for the lower-case and one for the upper-case search text, or null
	 * when there is no search.
	 */
	private String[] searchQueriesArray;
	private String title;
	/**
	 * True only when a search returned no rows; it keeps the toolbar search out of the next
	 * options menu.
	 */
	private boolean isListEmpty;
	private boolean showSearchBox = false;
	private boolean showTopListViewText = false;
	private String topListViewText = null;
	private TextView listViewTopText;
	private String searchBoxHint;

	private DatabaseEntityHelper.DatabaseEntityAliases favoriteListType;
	private View searchBoxLayout;
	private View navigateLayout;
	private TextView navigateText;
	private ImageView navigationIcon;
	private PlaceholderScreen placeHolder;
	private boolean showToolbarSearch = false;
	private boolean displayHeaderRightButton = false;
	private String headerButtonText = null;
	private int headerButtonIcon = 0;
	private String meglink;

	/**
	 * Vector where we'll insert adapters with their queries
	 * */
	private Vector<CustomSimpleCursorAdapter> queryProviderVector;

	/**
	 * Adapter where all the items of the list view will be inserted
	 * */
	private MultiAdapter adapter;
	/**
	 * Spinner contents: a title item ("all") at position 0, followed by the rows of the tracks or
	 * locations cursor, or favourites filter items when set from outside.
	 */
	private MultiAdapter filterAdapter;

	private MultiAdapter timesAdapter;

	/**
	 * View of list's layout
	 * */
	private View listViewLayout;

	private View footerView;

	/**
	 * Any replacement layout must contain every id looked up in initViewReferences, and it must be
	 * set before onCreateView runs.
	 */
	private int listLayout = R.layout.list_view_fragment;
	/**
	 * Receives row clicks after the header offset is removed; either setter below replaces it.
	 */
	private ListViewItemClickListener onItemClickListener = new ListViewItemClickListenerImpl();

	/**
	 * Cursor parts of the filter MultiAdapters; onLoadFinished swaps the filter loaders' cursors
	 * into whichever instances these fields hold at that moment.
	 */
	private CustomSimpleCursorAdapter tracksAdapter;
	private CustomSimpleCursorAdapter locationsAdapter;

	private View listHeaderLayout;
	private ProgressBar progressBar;
	private EditText searchEditBox;
	private ImageView searchIcon;
	private ImageView searchCancelButton;
	private Spinner listHeaderLeftSpinner;
	private Spinner listHeaderRightSpinner;

	/**
	 * Refreshes the adapters when an update-installed broadcast names one of the four listed
	 * packages.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
				String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");

				if (packageName.equals("android_i18n")
						|| packageName.equals("android_table_banner_ads")
						|| packageName.equals("android_bottom_banner_ads")
						|| packageName.equals("android_data")) {
					updateFragment();
				}
			}
		}
	};
	private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Both constructors create the vector and MultiAdapter up front, so adapters and query
	 * providers can be added before the fragment is attached.
	 */
	public ListViewFragment() {
		super();
		queryProviderVector = new Vector<CustomSimpleCursorAdapter>();
		adapter = new MultiAdapter();
	}

	/**
	 * The meglink is kept so that restoreInstanceState can ask ListViewFragmentFactory to build
	 * the same list again.
	 */
	public ListViewFragment(String meglink) {
		super();
		this.meglink = meglink;
		setFragmentMegLink(meglink);
		queryProviderVector = new Vector<CustomSimpleCursorAdapter>();
		adapter = new MultiAdapter();
	}

	/**
	 * Creates a fragment bound to the given meglink through the meglink constructor.
	 */
	public static ListViewFragment newInstance(final String meg_link) {
		ListViewFragment fragment = new ListViewFragment(meg_link);
		fragment.meglink = meg_link;
		fragment.setFragmentMegLink(meg_link);
		return fragment;
	}

	/**
	 * Copies adapters, query providers and display settings from a freshly built fragment into
	 * this one. Items are appended to the current vector and MultiAdapter rather than replacing
	 * them.
	 */
	protected void selfInit(ListViewFragment listViewFragment) {
		queryProviderVector.addAll(listViewFragment.queryProviderVector);

		for (MEGAdapter a : listViewFragment.adapter.getAdapters()) {
			adapter.addAdapter(a);
		}

		setSearchBoxHint(listViewFragment.searchBoxHint);

		setTitle(listViewFragment.title);
		setBottomAdViewEnabled(listViewFragment.bottomAdViewEnabled);
		entity = listViewFragment.entity;

		showSearchBox = listViewFragment.showSearchBox;
		showTopListViewText = listViewFragment.showTopListViewText;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Setters called before the view existed only stored their values, so each one is applied
		// again here before the first load starts.
		super.onActivityCreated(savedInstanceState);
		// If it is null, set the default string
		if (TextUtils.isEmpty(searchBoxHint)) {
			searchBoxHint = LocalizationManager.getString("search");
		}
		// Update search box visibility
		setShowSearchBox(showSearchBox);
		// Update search box hint in case it was switched
		setSearchBoxHint(searchBoxHint);
		setShowTopListViewText(showTopListViewText, topListViewText);
		setTitle(title);
		setStandardNavigationMode();
		// Starts the first filter and list loads; providers added before this point have no loader
		// yet.
		restartLoaders();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A Handler created on the main thread; it posts unhideRunnable for the bottom banner.
		mHandler = new Handler();
		super.onCreate(savedInstanceState);
		// Entity and query providers must already be set, because both checks read them. For
		// example, SESSION with tracks in the data gets the tracks spinner, and BOOTH with
		// location filtering and no tracks gets the locations spinner. Otherwise filterAdapter
		// keeps whatever setFilterAdapter gave it.
		if (isTrackFilterEnabled(getListQueryProviderQuery())) {
			filterAdapter = getTracksFilterAdapter();
		} else if (isBoothLocationFilterEnabled()) {
			filterAdapter = getBoothLocationsAdapter(getActivity());
		}
		// This pager adaptor is fed the cursor of list loader 0 in onLoadFinished.
		viewPagerCursorAdaptor = new ViewPagerCursorAdaptor(getActivity(), getChildFragmentManager());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), listLayout, null);
		// References must be filled before configureViews, which uses searchEditBox, listView and
		// the other views without null checks.
		initViewReferences(v);
		configureViews(v);
		configureMapFavoritesNavigationButton(v);
		return v;
	}

	/**
	 * Only looks views up; the banner, navigation text and icon may be null when the layout does
	 * not contain them.
	 */
	private void initViewReferences(View v) {
		if (v == null) return;
		listViewLayout = v.findViewById(R.id.list_view_layout);
		listView = v.findViewById(android.R.id.list);
		listHeaderLayout = v.findViewById(R.id.listHeaderLayout);
		searchEditBox = v.findViewById(R.id.searchEditBox);
		searchIcon = v.findViewById(R.id.searchIcon);
		searchCancelButton = v.findViewById(R.id.searchCancelButton);
		navigateLayout = v.findViewById(R.id.favorites_navigation_layout);
		navigateText = v.findViewById(R.id.favorites_navigation_text);
		navigationIcon = v.findViewById(R.id.favorites_navigation_icon);

		progressBar = v.findViewById(R.id.progressBar);

		adViewBottom = v.findViewById(R.id.adViewBottom);
		adViewBottomImage = v.findViewById(R.id.adViewBottomImage);

		searchBoxLayout = v.findViewById(R.id.searchBoxLayout);

		listViewTopText = v.findViewById(R.id.list_view_top_text);
		viewPager = v.findViewById(R.id.horizontalContainerPager);
		placeHolder = new PlaceholderScreen(v);
	}

	private void configureViews(View view) {

		/**
		 * Listeners
		 * */
		searchEditBox.addTextChangedListener(this);

		/**
		 * Configuration of the listView
		 * */

		listView.setCacheColorHint(0);
		// A transparent cache hint and selector, so pressed rows show no highlight.
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		// This is the same MultiAdapter that addAdapter fills, so cursors swapped into its
		// children later show up here.
		listView.setAdapter(getAdapter());
		// The placeholder stays visible until a list load returns rows.
		placeHolder.getPlaceholderText().setText(getEmptyListText());
		placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_sessions"));
		placeHolder.hideButton();
		placeHolder.showPlaceholder();
		if (isFavoritesList) {
			placeHolder.showImage();
		} else {
			placeHolder.hideImage();
		}

		// The banner is shown only if the layout has it and it was enabled before the view was
		// built.
		if (adViewBottom != null && bottomAdViewEnabled) {
			adViewBottom.setVisibility(View.VISIBLE);
			adViewBottom.setOnClickListener(this);
		}

		/**
		 * Search bar configuration
		 * */
		searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		searchCancelButton.setOnClickListener(this);
		viewPager.setAdapter(viewPagerCursorAdaptor);
		// getView() is still null during onCreateView, so this call returns early;
		// onActivityCreated applies it again once the view exists.
		setShowSearchBox(showSearchBox);
		setUpFilterSpinner(listHeaderLayout);
	}

	/**
	 * Two modes. If a filter adapter exists and the tracks filter is off (booth locations or
	 * favourites sorting), the spinner shows filterAdapter and this fragment handles selections.
	 * Otherwise the spinner gets a new tracks MultiAdapter. Because getTracksFilterAdapter
	 * reassigns tracksAdapter, later track loader results go into that new adapter.
	 */
	private void setUpFilterSpinner(View v) {
		if (v == null) return;
		Spinner spinner = v.findViewById(R.id.tracks_filter_spinner);
		if (filterAdapter != null && !isTrackFilterEnabled(getListQueryProviderQuery())) {
			// The booth-location filter and the favourites sort show the filter adapter itself.
			spinner.setAdapter(filterAdapter);
			spinner.setOnItemSelectedListener(this);
			spinner.setVisibility(filterAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
			return;
		}
		spinner.setAdapter(getTracksFilterAdapter());
		// Selecting "all tracks" without animation before the listener is attached.
		spinner.setSelection(0, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the title string, which clears the track filter; any other item is
				// the tracks cursor moved to the chosen row.
				Object item = parent.getSelectedItem();
				if (item instanceof Cursor) {
					loadListsForSelection((Cursor) item);
				} else {
					loadListsForAllTracks();
				}
				// Restarts the filter loader as well as the list loaders.
				restartLoaders();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Visibility is decided once, from filterAdapter's count at setup time.
		if (filterAdapter != null && filterAdapter.getCount() > 0) {
			spinner.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the selected track row into a clause: with table name T and uuid U, filter becomes
	 * T.<TRACK_UUID column>='U'. The clause is also stored in the parameters bundle.
	 */
	private void loadListsForSelection(Cursor item) {
		String trackUuid = item.getString(item.getColumnIndex(EntityColumns.TRACK.UUID));
		filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + EntityColumns.TRACK_UUID + "=" + "'"
				+ trackUuid + "'";
		getParameters().putString(FILTER_QUERY, filter);
	}

	private void loadListsForAllTracks() {
		filter = null;
		getParameters().putString(FILTER_QUERY, null);
	}

	/**
	 * navigateLayout is used without a null check, so the layout must contain it; the text and
	 * icon are optional.
	 */
	private void configureMapFavoritesNavigationButton(View v) {
		navigateLayout.setVisibility(showMapFavoritesNavigationButton ? View.VISIBLE : View.GONE);
		navigateLayout.setOnClickListener(this);
		if (navigateText != null) {
			navigateText.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		}

		if (navigationIcon != null) {
			navigationIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		}
	}

	@Override
	public void onResume() {
		// Registration here pairs with unregistration in onPause.
		registerBroadcastReceivers();
		super.onResume();
	}

	/**
	 * The MultiAdapter is dropped here, so updateFragment, which checks for null, becomes a no-op.
	 * Receivers are unregistered in onPause.
	 */
	@Override
	public void onDestroy() {
		if (queryProviderVector != null) {
			queryProviderVector.clear();
		}
		if (adapter != null) {
			adapter = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Collapses any expanded toolbar search before the fragment pauses.
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		if (!isFavoritesList) {
			setStandardNavigationMode();
		}
		// Unregistering a receiver that is not registered throws; unregisterBroadcastReceivers
		// catches that and logs it.
		unregisterBroadcastReceivers();
		super.onPause();
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		// Saves the entity name, the spinner position and, only when there is exactly one
		// provider, that provider's query. With several providers, "filterApplied" is neither
		// written nor removed.
		if (entity != null) {
			outState.putString("entity", entity.toString());
		}
		outState.putInt("spinnerItemSelected", getSpinnerItemSelected());
		if (queryProviderVector.size() == 1) {
			String filterApplied = queryProviderVector.firstElement().getQueryProvider().query;
			if (!TextUtils.isEmpty(filterApplied)) {
				outState.putString("filterApplied", filterApplied);
			} else {
				// Drops any earlier query when the single provider now has none.
				outState.remove("filterApplied");
			}
		}
		super.saveInstanceState(outState);
	}

	@Override
	protected void restoreInstanceState(final Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// Runs only once the view exists. The list's adapters are rebuilt by asking the factory
		// for a new fragment with the saved entity, saved query and meglink, then copying its
		// setup in with selfInit.
		if (savedInstanceState != null && getView() != null) {
			String entityString = savedInstanceState.getString("entity");
			String filterString = savedInstanceState.getString("filterApplied");
			if (!TextUtils.isEmpty(entityString)) {
				DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases
						.valueOf(entityString);
				ListViewFragment listViewFragment = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(
						getActivity(), entity, filterString, true, meglink);
				selfInit(listViewFragment);
			}
			setSpinnerItemSelected(savedInstanceState.getInt("spinnerItemSelected"));
			// Makes handleSpinnerItemSelected keep the restored position.
			applyLastSelectedItem = true;
		}
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		if (isTitleUpdateAllowed()) {
			getActivity().setTitle("" + title);
		}
	}

	@Override
	public void onCreateOptionsMenu(final ActionBarMenu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setTitle(title);
		// Add search view
		if (showToolbarSearch && !isListEmpty) {
			addSearchView(menu);
		}
		if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
			addHomeMenuItem(menu);
		}
		// The route to the favourite exhibitors starts from their favourites list.
		if (isFavoritesList && entity == DatabaseEntityHelper.DatabaseEntityAliases.BOOTH && CurrentEventConfigurationProvider.isFavoritesNavigationEnabled()) {
			// Group 1, order 1, kept in the overflow menu; the click is handled in
			// onOptionsItemSelected.
			menu.add(1, R.id.favorites_navigation, 1, LocalizationManager.getString("favorites_navigation_screen_title"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		/**
		 * Export menu option. Export current favorites list
		 * */
		if (item.getItemId() == R.id.share) {
			// Exports the current entity's favourites in the background.
			LoggingUtils.logEventInGA("Favorites screen", "Export all", null);
			new ExportFavoritesTask(getActivity(), entity).execute();
			handled = true;
		} else if (item.getItemId() == R.id.add_to_calendar) {
			// Reads every favourite session into one ContentValues per row and adds them all to
			// the calendar at once. A null or empty cursor returns false (not handled), and the
			// cursor is closed on both paths.
			Cursor cursor = DBQueriesProvider.getFavoritesQueryForEntity(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION).toCursor(getActivity());
			if (cursor == null || cursor.getCount() < 1) {
				if (cursor != null) {
					cursor.close();
				}
				return false;
			}
			List<ContentValues> values = new ArrayList<>();
			// Safe to start a do-while loop here, because the count check above guarantees at
			// least one row.
			cursor.moveToFirst();
			do {
				ContentValues item_values = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, item_values);
				values.add(item_values);
			} while (cursor.moveToNext());
			cursor.close();
			DateTimeUtils.bulkAddToCalendar(getActivity(), values);
			handled = true;
		} else if (item.getItemId() == R.id.favorites_navigation) {
			FavoritesNavigationUtils
					.getMapNavigationFavoritesListFragment(getActivity(),
							false,
							true,
							false).show(getFragmentManager(), "mapFavoriteBoothSelect");
			handled = true;
		} else {
			// Any other item is passed on to the base class.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void updateFragment() {
		// Each adapter is null-checked: the MultiAdapter is dropped in onDestroy, and the filter
		// and time adapters may never be set. Called for the package-update broadcast.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (filterAdapter != null) {
			filterAdapter.notifyDataSetChanged();
		}
		if (timesAdapter != null) {
			timesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setSearchBoxHint(String hint) {
		this.searchBoxHint = hint;
		if (searchEditBox != null) {
			searchEditBox.setHint(this.searchBoxHint);
		}
	}

	/**
	 * Search box text queries
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (searchEditBox != null) {
			String inputText = searchEditBox.getText().toString();
			if (!TextUtils.isEmpty(inputText)) {
				// Single quotes are doubled so they stay inside the SQL string literal
				searchQueriesArray = new String[2];
				searchQueriesArray[0] = " like '%" + inputText.toLowerCase().replace("'", "''") + "%'";
				searchQueriesArray[1] = " like '%" + inputText.toUpperCase().replace("'", "''") + "%'";
			} else {
				searchQueriesArray = null;
			}
			restartListLoaders();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hides the keyboard, then clears the query text; returning false leaves the submit to the
		// SearchView's own handling.
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		if (searchView != null) {
			searchView.setQuery("", true);
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		/**
		 * Take the inputted string with the search
		 * */
		if (!TextUtils.isEmpty(newText)) {
			// Non-empty text keeps the search action view expanded; the clauses are built as in
			// onTextChanged.
			searchMenuItem.expandActionView();
			// Single quotes are doubled so they stay inside the SQL string literal
			searchQueriesArray = new String[2];
			searchQueriesArray[0] = " like '%" + newText.toLowerCase().replace("'", "''") + "%'";
			searchQueriesArray[1] = " like '%" + newText.toUpperCase().replace("'", "''") + "%'";
		} else {
			searchQueriesArray = null;
		}
		restartListLoaders();
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search clears the clauses and reloads the unfiltered lists.
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		searchQueriesArray = null;
		restartListLoaders();
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		super.onMenuItemActionExpand(item);
		return true;
	}

	/**
	 * onCreate overwrites this when the tracks or booth-location filter applies.
	 * setUpFilterSpinner reads it when the view is built.
	 */
	public void setFilterAdapter(MultiAdapter filterAdapter) {
		this.filterAdapter = filterAdapter;
	}

	private boolean isBoothLocationFilterEnabled() {
		// && binds tighter than ||, so this reads (BOOTH and location filter on and not
		// favourites) or (PRODUCT and location filter on and not favourites). For example, a BOOTH
		// list with the flag on is true, and PRODUCT favourites are false.
		return entity != null &&
				((entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name()) &&
						CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled()) &&
						!isFavoritesList || (entity.name().equalsIgnoreCase
						(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.name()) &&
						CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled()) &&
						!isFavoritesList

				);
	}

	/**
	 * Title row "all locations" at position 0, then locationsAdapter, which has no cursor until
	 * the location filter loader delivers one. Each call replaces the locationsAdapter field.
	 */
	public MultiAdapter getBoothLocationsAdapter(final FragmentActivity activity) {

		MultiAdapter multiAdapter = new MultiAdapter();
		multiAdapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(activity,
				ListViewFragmentUtils.getSpinnerLayout(),
				new String[]{LocalizationManager.getString("all_locations")}));

		locationsAdapter = new CustomSimpleCursorAdapter(activity, ListViewFragmentUtils.getSpinnerLayout(),
				null, new String[]{EntityColumns.LOCATION_TITLE},
				new int[]{android.R.id.text1}) {
			@Override
			public View getView(int position, View convertView,
			                    ViewGroup parent) {
				// Each location row is recoloured with the event's primary and font colours, and
				// the colour swatch is hidden.
				View v = super.getView(position, convertView, parent);

				v.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
				TextView tv = v.findViewById(android.R.id.text1);
				tv.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
				View colorView = v.findViewById(R.id.spinnerColor);
				if (colorView != null) {
					colorView.setVisibility(View.GONE);
				}
				return v;
			}
		};
		multiAdapter.addAdapter(locationsAdapter);
		return multiAdapter;
	}

	private MultiAdapter getTracksFilterAdapter() {

		// Same shape as the locations adapter: a title row, then the tracks cursor adapter. Each
		// call replaces the tracksAdapter field.
		MultiAdapter multiAdapter = new MultiAdapter();
		multiAdapter.addAdapter(AdapterFactory.getArrayAdapterForSessionsFilterTitle(getActivity(),
				ListViewFragmentUtils.getFilterSpinnerLayout(),
				new String[]{LocalizationManager.getString("all_tracks")}));

		tracksAdapter = new CustomSimpleCursorAdapter(getActivity(), R.layout.attendee_filter_spinner_item,
				null, new String[]{EntityColumns.TRACK.TITLE},
				new int[]{R.id.sort_text}) {
			@Override
			public View getView(int position, View convertView,
			                    ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Cursor c = (Cursor) getItem(position);

				// The COLOR column must hold a decimal integer colour, because Integer.parseInt
				// throws NumberFormatException on any other non-empty text.
				String color = c.getString(c.getColumnIndex(EntityColumns.TRACK.COLOR));
				View tagColor = v.findViewById(R.id.sort_icon);
				TextView title = v.findViewById(R.id.sort_text);
				if (!TextUtils.isEmpty(color)) {
					tagColor.setVisibility(View.VISIBLE);
					v.findViewById(R.id.sort_list_item).setVisibility(View.VISIBLE);
					tagColor.setBackgroundColor(Integer.parseInt(color));
					title.setTextColor(Integer.parseInt(color));
				} else {
					tagColor.setVisibility(View.GONE);
				}
				return v;
			}
		};
		multiAdapter.addAdapter(tracksAdapter);
		return multiAdapter;
	}

	/**
	 * Restarts the filter loader (tracks or booth locations) and the list loaders
	 */
	private void restartLoaders() {
		// Chooses the filter loader with the same precedence as onCreate (tracks before
		// locations), then reloads every list.
		if (isTrackFilterEnabled(getListQueryProviderQuery())) {
			getLoaderManager().restartLoader(TRACK_FILTER_QUERY_ID, null, this);
		} else if (isBoothLocationFilterEnabled()) {
			getLoaderManager().restartLoader(LOCATION_FILTER_QUERY_ID, null, this);
		}
		restartListLoaders();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The search clauses and the filter are read when the loader is created, so a change to
		// either only takes effect after a restart, which is why every change restarts the
		// loaders.
		if (id == TRACK_FILTER_QUERY_ID) {
			return DBQueriesProvider.getTracksQueryForEntity(getActivity(),
					getEntity(), getListQueryProviderQuery()).toCursorLoader(getActivity());
		} else if (id == LOCATION_FILTER_QUERY_ID) {
			return DBQueriesProvider.getBoothLocationFilterQuery(getActivity(),
					getListQueryProviderQuery()).toCursorLoader(getActivity());
		} else {
			// Get the adapter with id-th position in the vector containing the list providers
			CustomSimpleCursorAdapter listProviderAdapter = queryProviderVector.get(id);

			ListQueryProvider listQueryProvider = listProviderAdapter.getQueryProvider();
			// Returns the query for the current list provider
			return DBQueriesProvider.getQueryForListQueryProvider(getActivity(),
					listQueryProvider, searchQueriesArray, filter).toCursorLoader(getActivity());
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or closed cursor leaves every adapter unchanged.
		if (cursor == null || cursor.isClosed()) {
			/* No data obtained from query -- do nothing */
			return;
		}
		if (loader.getId() == TRACK_FILTER_QUERY_ID) {
			// Tracks filter loader
			if (tracksAdapter != null) {
				// Swaps the tracks cursor in, then notifies filterAdapter so that spinners built
				// on it recount their rows.
				tracksAdapter.changeCursor(cursor);
				refreshFilterAdapterAndActionBar();
			}
		} else if (loader.getId() == LOCATION_FILTER_QUERY_ID) {
			// Booth Location filter loader
			if (locationsAdapter != null) {
				locationsAdapter.changeCursor(cursor);
				refreshFilterAdapterAndActionBar();
			}
		} else {
			// List loader
			CustomSimpleCursorAdapter cursorAdapter = queryProviderVector.get(loader.getId());
			cursorAdapter.changeCursor(cursor);

			updateTopViewsImageServiceInAdapters();
			adapter.notifyDataSetChanged();
			// Only the first provider's cursor feeds the horizontal pager.
			if (loader.getId() == 0) {
				viewPagerCursorAdaptor.swapCursor(cursor, cursorAdapter.getQueryProvider().entity);
				viewPagerCursorAdaptor.notifyDataSetChanged();
			}

			progressBar.setVisibility(View.GONE);

			// The list is hidden and the text changed only when a search is active and returns
			// nothing. Without a search, an empty result leaves the placeholder as configureViews
			// set it.
			if (isCursorAdaptersEmpty()) {
				if (placeHolder != null && searchQueriesArray != null) {
					listView.setVisibility(View.GONE);
					placeHolder.showPlaceholder();
					placeHolder.getPlaceholderText().setText(LocalizationManager.getString("empty_search_text"));
					isListEmpty = true;
				}
			} else {
				listView.setVisibility(View.VISIBLE);
				if (placeHolder != null) {
					placeHolder.hidePlaceholder();
				}
				isListEmpty = false;
			}

			// For SESSION lists the last clicked row is restored first; scrolling to the current
			// time can then move the list again.
			if (entity != null && entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name())) {
				listView.setSelection(listItemSelectedPosition);
				if (isScrollToTimeEnabled) {
					scrollToTimePosition(cursorAdapter);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * updates the filter adapter
	 */
	private void refreshFilterAdapterAndActionBar() {
		// Called after a filter cursor swap.
		filterAdapter.notifyDataSetChanged();
	}

	/**
	 * Switches between the pager and the list. true shows and enables the pager, moves it to the
	 * position if the adaptor has that many pages (a position of 5 with 3 pages stays put), and
	 * makes the list invisible. false does the reverse, using INVISIBLE rather than GONE for the
	 * pager.
	 */
	public void showViewPagerWithPosition(boolean show, int position) {
		if (viewPager != null) {
			viewPager.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
		if (viewPager != null) {
			viewPager.setEnabled(show);
		}
		if (viewPager != null && show) {
			if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > position) {
				viewPager.setCurrentItem(position);
			}
		}
		if (listView != null) {
			listView.bringToFront();
		}
		if (listView != null) {
			listView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private boolean isCursorAdaptersEmpty() {
		// Sums only the cursor adapters' rows, so header or ad items in the MultiAdapter do not
		// count; a null vector also counts as empty.
		int count = 0;
		if (queryProviderVector != null) {
			for (CustomSimpleCursorAdapter adapter : queryProviderVector) {
				count += adapter.getCount();
			}
		}
		if (count == 0) {
			return true;
		}
		return false;
	}

	public void setShowMapFavoritesNavigationButton(boolean showMapFavoritesNavigationButton) {
		this.showMapFavoritesNavigationButton = showMapFavoritesNavigationButton;
	}

	/**
	 * Scrolls the list to the first section of the current day that is not already in the past
	 */
	private void scrollToTimePosition(CustomSimpleCursorAdapter adapter) {
		// Builds each row view through the MultiAdapter, then reads the cursor adapter's section
		// value, a time in milliseconds. Each current-day section maps to the last row index that
		// reported it; a section value that is not numeric makes Long.parseLong throw.
		if (listView != null) {
			sectionPositions.clear();
			int count = adapter.getCursor().getCount();
			for (int i = 0; i < count; i++) {
				View v = getAdapter().getView(i, null, listView);
				if (v != null) {
					String sectionTitle = adapter.getSectionValue();
					if (!TextUtils.isEmpty(sectionTitle) && EventsManager.getInstance().isCurrentDay(Long.parseLong(sectionTitle))) {
						sectionPositions.put(Long.parseLong(sectionTitle), i);
					}
				}
			}
			Event currentEvent = EventsManager.getInstance().getCurrentEvent();

			if (sectionPositions.size() > 0 && currentEvent != null) {
				// Current time read from a calendar in the event's time zone.
				long todayMilliseconds = Calendar.getInstance(currentEvent.getTimeZone()).getTimeInMillis();
				// A TreeMap walks sections in ascending time. The first one whose converted label
				// matches the label for now, or which lies at or after now, is selected. For
				// example, with sections at 9:00, 11:00 and 14:00 and the time 10:30 (labels
				// differing), 11:00 is chosen.
				Map<Long, Integer> sections = new TreeMap<>(sectionPositions);
				for (Map.Entry<Long, Integer> entry : sections.entrySet()) {
					long key = entry.getKey();
					int value = entry.getValue();
					if (adapter.convertSectionValue(Long.toString(key))
							.equalsIgnoreCase(adapter.convertSectionValue(Long.toString(todayMilliseconds))) ||
							todayMilliseconds <= key) {
						listView.setSelection(value);
						adapter.setScrollSectionInMillis(key);
						break;
					}
				}
			}
		}
	}

	protected void updateTopViewsImageServiceInAdapters() {
		if (listView != null) {
			// Passes the list view and the base class's activityComponent to the MultiAdapter
			// after every list load.
			adapter.setImageServiceComponents(listView, activityComponent, 0);
		}
	}

	/**
	 * Enables scrolling the session list to the current time once it is loaded.
	 *
	 * @param enabled
	 */
	public void setIsScrollToTimeEnabled(boolean enabled) {
		this.isScrollToTimeEnabled = enabled;
	}

	public void setListItemSelectedPosition(int listItemSelectedPosition) {
		this.listItemSelectedPosition = listItemSelectedPosition;
	}

	/**
	 * Set the layout that should be used for this Fragment.
	 *
	 * @param layoutResId
	 */
	public void setListLayout(int layoutResId) {
		this.listLayout = layoutResId;
	}

	/**
	 * @return the entity
	 */
	public DatabaseEntityHelper.DatabaseEntityAliases getEntity() {
		return entity;
	}

	/**
	 * @param entity the entity to set
	 */
	public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
		this.entity = entity;
	}

	/**
	 * @param query
	 * @return whether the tracks filter is available for the current entity
	 */
	public boolean isTrackFilterEnabled(String query) {
		boolean result = false;
		// False for favourites lists, for a null entity, and for any entity other than BOOTH and
		// SESSION. Otherwise DatabaseUtils checks whether tracks exist for the query, which
		// queries the database on each call.
		if (isFavoritesList || entity == null) return result;
		switch (entity) {
			case BOOTH:
				result = DatabaseUtils.isTracksForEntityEnabled(getActivity(), query, DatabaseEntityHelper
						.DatabaseEntityAliases.BOOTH);
				break;
			case SESSION:
				result = DatabaseUtils.isTracksForEntityEnabled(getActivity(), query,
						DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
				break;
		}
		return result;
	}

	private String getListQueryProviderQuery() {
		ListQueryProvider listQueryProvider = null;

		// With one provider its own query is used; with two or more, the second provider's query
		// is used. For example, a vector of three uses index 1. An empty vector gives null.
		if (queryProviderVector != null && queryProviderVector.size() > 0) {
			if (queryProviderVector.size() <= 1) {
				listQueryProvider = queryProviderVector.get(0).getQueryProvider();
			} else {
				listQueryProvider = queryProviderVector.get(1).getQueryProvider();
			}
		}

		return listQueryProvider != null ? listQueryProvider.query : null;
	}

	/**
	 * @param adapter the adapter to add
	 */
	public void addAdapter(MEGAdapter adapter) {
		// Adapters are shown in the order they are added.
		this.adapter.addAdapter(adapter);
	}

	public MultiAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Add a ListQueryProvider to the list that will run to populate the list
	 *
	 * @param queryProvider The ListQueryProvider that will be used to populate the list.
	 */
	public void addListQueryProvider(CustomSimpleCursorAdapter queryProvider) {
		// Add the queryProvider to a vector
		queryProviderVector.add(queryProvider);

		// The loader id is the provider's index. indexOf finds the first occurrence, so adding the
		// same adapter twice reuses the first id. Before the fragment is added, loading waits
		// until onActivityCreated.
		int loaderId = queryProviderVector.indexOf(queryProvider);
		if (isAdded()) {
			getLoaderManager().restartLoader(loaderId, null, this);
		}
	}

	public Vector<CustomSimpleCursorAdapter> getQueryProviderVector() {
		// Returns the live vector, not a copy.
		return queryProviderVector;
	}

	/**
	 * @param isFavoritesList the isFavoritesList to set
	 */
	public void setIsFavoritesList(boolean isFavoritesList) {
		this.isFavoritesList = isFavoritesList;
	}

	/**
	 * sets the favoriteListType.
	 *
	 * @param favoriteListType
	 */
	public void setFavoriteListType(DatabaseEntityHelper.DatabaseEntityAliases favoriteListType) {
		this.favoriteListType = favoriteListType;
	}

	public int getSpinnerItemSelected() {
		return spinnerItemSelected;
	}

	public void setSpinnerItemSelected(int spinnerItemSelected) {
		this.spinnerItemSelected = spinnerItemSelected;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Dismisses this screen, then opens favourites navigation with the favourite booths'
		// location uuids joined by Utils.getCommaSeparatedListString after the "|".
		if (view.getId() == R.id.favorites_navigation_layout) {
			dismiss();
			String meglink = "meglink://favorites_navigation|" +
					Utils.getCommaSeparatedListString(
							MapFavoritesNavigationManager.getInstance(getActivity()).getFavoritesBoothLocationUuidList());
			FragmentLauncher.handleMeglink(getActivity(), null, meglink, 0, null);
		} else if (view.getId() == R.id.searchCancelButton) {
			// Setting null text fires onTextChanged with an empty string, which clears the search
			// and reloads the lists.
			searchEditBox.setText(null);
			Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
		} else if (view.getId() == R.id.adViewBottom) {
			// The banner opens its link only when one is configured.
			if (!TextUtils.isEmpty(CurrentEventConfigurationProvider.getBottomBannerAdsLink())) {
				FragmentLauncher.handleMeglink(getActivity(), null, CurrentEventConfigurationProvider
						.getBottomBannerAdsLink(), 0, null);
			}
		} else if (view.getId() == R.id.open_map_halls_layout) {
			FragmentLauncher.handleMeglink(getActivity(),
					MeglinkUtils.getTitleForEntity(DatabaseEntityHelper.DatabaseEntityAliases.MAP, null),
					"meglink://maps/collection", 0, null);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinner selections in the filterAdapter mode of setUpFilterSpinner arrive here.
		handleSpinnerItemSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Action bar list navigation shares the spinner handling.
		return handleSpinnerItemSelected(itemPosition);
	}

	/**
	 * Once an item is selected, updates the filter parameters and restart the list loaders with the selected filter
	 *
	 * @param position
	 * @return
	 */
	private boolean handleSpinnerItemSelected(int position) {
		// Normally records the position. After a restore it records a position only when that
		// position equals the restored one, and that match ends the restore mode.
		if (!applyLastSelectedItem || position == getSpinnerItemSelected()) {
			applyLastSelectedItem = false;
			setSpinnerItemSelected(position);
		}

		// The position counts the title row, so position 0 is the "all" string.
		Object selectedItem = filterAdapter.getItem(position);
		// Clears the filter first so that "all" and favourites items run unfiltered.
		filter = null;
		if (selectedItem instanceof String) {
			/** The "All" item was selected. Nothing to do here **/
			restartListLoaders();
			return true;
		} else if (selectedItem instanceof Cursor) {

			String columnName;

			// Tracks take precedence over locations, as in onCreate.
			if (isTrackFilterEnabled(getListQueryProviderQuery())) {
				columnName = EntityColumns.TRACK_UUID;
				Cursor c = (Cursor) selectedItem;
				String filterSelectedValue = c.getString(c.getColumnIndex(EntityColumns.TRACK.UUID));
				filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + columnName + "=" + "'" +
						filterSelectedValue + "'";
			} else if (isBoothLocationFilterEnabled()) {
				columnName = EntityColumns.LOCATION_TITLE;
				Cursor c = (Cursor) selectedItem;
				String filterSelectedValue = c.getString(c.getColumnIndex(EntityColumns.LOCATION_TITLE));
				// Single quotes in the title are doubled, and String.valueOf turns a null title
				// into "null". For example, Hall A's becomes T.<LOCATION_TITLE column>='Hall
				// A''s'.
				filter = DatabaseEntityHelper.getTableName(getEntity()) + "." + columnName + "=" + "'" +
						String.valueOf(filterSelectedValue).replace("'", "''") + "'";
			}
			restartListLoaders();

		} else if (selectedItem instanceof FavoritesFilterItem) {
			FavoritesFilterItem item = (FavoritesFilterItem) selectedItem;
			// Favourites items change the providers' query, sections and sort order instead of the
			// filter clause.
			filterType = item.getFilterType();
			updateFavoritesListQueryProviders();
			restartListLoaders();
		} else {
			// An unknown item type returns false; the filter is already cleared, but the lists are
			// not reloaded.
			return false;
		}
		return true;
	}

	public void setTabListViewOnItemOnClickListener(ListViewItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setOnItemOnClickListener(ListViewItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getView() != null) {
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
			if (CurrentEventConfigurationProvider.isActionBarIconEnabled() &&
					getActivity() != null) {
				getActivity().getActionBar();
			}
		}
		if (onItemClickListener != null) {

			/* Subtract the header views count to avoid offset */
			position -= listView.getHeaderViewsCount();

			setListItemSelectedPosition(position);
			onItemClickListener.onItemClick(getActivity(), parent, view, position, searchQueriesArray);
		}
	}

	public void setAdViewInListItemsEnabled(boolean enabled) {
		// Delegates to the MultiAdapter, which is null after onDestroy.
		adapter.setAdViewEnabled(enabled);
	}

	public void setBottomAdViewEnabled(boolean enabled) {
		this.bottomAdViewEnabled = enabled;
	}

	public void setListHeaderRightButtonParameters(boolean showButton, String buttonText, int
			headerButtonIcon) {
		this.displayHeaderRightButton = showButton;
		this.headerButtonText = buttonText;
		this.headerButtonIcon = headerButtonIcon;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/* Don't let keyboard appear while scrolling. */
		if (searchEditBox != null) {
			// Any scroll state change hides the keyboard.
			Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
		}
		/* Manage the bottom ad view on scroll */
		if (bottomAdViewEnabled && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && adViewBottom !=
				null) {
			// Stop current runnable
			mHandler.removeCallbacks(unhideRunnable);

			// Slide the ad out of view while scrolling
			if (!outAnimRunning) {
				adViewBottomImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
				outAnimRunning = true;
				unhideAllowed = false;
				final ViewPropertyAnimator animator = ViewPropertyAnimator.animate(adViewBottomImage);
				// Moves the banner image down by the banner's height over 500 ms, sliding it out
				// of the banner area.
				animator.y(adViewBottom.getHeight())
						.setDuration(500)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationEnd(Animator animation) {
								// Clearing the listener keeps any later animation run on this
								// animator from repeating this end handler.
								animator.setListener(null);

								// After a cancel, onAnimationCancel has already cleared
								// outAnimRunning, so no slide-in is scheduled here.
								if (outAnimRunning) {
									outAnimRunning = false;
									unhideAllowed = true;

									// Start runnable to unhide ad
									mHandler.postDelayed(unhideRunnable, 200);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								outAnimRunning = false;
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationStart(Animator animation) {
							}
						});
				animator.start();
			}

			// Unhide runnable is running -- restart it
			if (unhideAllowed) {
				mHandler.postDelayed(unhideRunnable, 200);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	                     int totalItemCount) {
		// Make the bottom banner visible once scrolling stops:

		if (bottomAdViewEnabled && adViewBottomImage != null) {
			// Stop the current runnable
			mHandler.removeCallbacks(unhideRunnable);

			// Start new runnable to move ad back up
			if (unhideAllowed) {
				mHandler.postDelayed(unhideRunnable, 200);
			}
		}
	}

	/**
	 * Runnable used to unhide the bottom ad view of the list
	 */
	private Runnable unhideRunnable = new Runnable() {
		@Override
		public void run() {
			// Double check that the fragment
			// is still running and the ad view is not null
			if (getView() != null && adViewBottom != null) {
				// Disable the unhide
				unhideAllowed = false;

				// Turns unhide off until the next slide-out ends, then slides the image back to
				// the top of the banner over 500 ms.
				adViewBottomImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
				// Unhide the ad view
				ViewPropertyAnimator.animate(adViewBottomImage).y(0).setDuration(500);
			}
		}
	};

	/**
	 * Show or hide the list search box within the listView
	 *
	 * @param show
	 */
	public void setShowSearchBox(boolean show) {
		// If view has not been initialized
		if (getView() == null) {
			// The early return also skips the flag, so callers that run before the view exists
			// should use setShowSearchBoxFlag; onActivityCreated applies it later.
			return;
		}

		setShowSearchBoxFlag(show);
		if (listHeaderLayout != null) {
			// The search box and the whole header are shown or hidden together, and the header
			// also holds the filter spinner.
			if (showSearchBox && searchEditBox != null) {
				searchEditBox.requestFocus();
				searchBoxLayout.setVisibility(View.VISIBLE);
				listHeaderLayout.setVisibility(View.VISIBLE);
			} else {
				searchBoxLayout.setVisibility(View.GONE);
				listHeaderLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show or hide the list search box variable
	 *
	 * @param show
	 */
	public void setShowSearchBoxFlag(boolean show) {
		showSearchBox = show;
	}

	@Override
	public void toggleSearchBoxVisibility() {
		setShowSearchBox(!showSearchBox);
	}

	/**
	 * Show/hide and set content for list view top text
	 *
	 * @param show
	 * @param text
	 */
	public void setShowTopListViewText(boolean show, String text) {
		showTopListViewText = show;
		topListViewText = text;

		// The fields are always stored, but the view changes only for non-empty text.
		// setShowTopListViewText(false, null) therefore leaves the current visibility as it is.
		if (topListViewText != null && !TextUtils.isEmpty(topListViewText) && listViewTopText != null) {
			listViewTopText.setVisibility(showTopListViewText ? View.VISIBLE : View.GONE);
			listViewTopText.setText(topListViewText);
		}
	}

	public void setShowToolbarSearch(final boolean
	                                         show) {
		showToolbarSearch = show;
	}

	/**
	 * Restarts the loaders for this fragment
	 */
	public void restartListLoaders() {
		try {
			if (getQueryProviderVector() != null) {
				int size = getQueryProviderVector().size();
				// One restart per provider, using its index as the id; nothing is restarted while
				// the fragment is hidden, and any exception is printed and swallowed.
				for (int i = 0; i < size; i++) {
					if (!isHidden()) {
						getLoaderManager().restartLoader(i, null, this);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerBroadcastReceivers() {
		// Registered on the host activity, so an attached fragment is required.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
		getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
	}

	private void unregisterBroadcastReceivers() {
		try {
			if (favoritesBroadcastReceiver != null) {
				getActivity().unregisterReceiver(favoritesBroadcastReceiver);
			}
			if (broadcastReceiver != null) {
				getActivity().unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception ex) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}

	private void updateFavoritesListQueryProviders() {
		// For each provider, the query is replaced only when EntityUtils returns one for
		// favoriteListType. In favourites lists the section column, sort order and filter column
		// come from the fragment's entity and filterType, while section display uses the
		// provider's own entity. The new values apply at the next loader restart.
		if (getQueryProviderVector() != null) {
			for (CustomSimpleCursorAdapter adapter : getQueryProviderVector()) {
				ListQueryProvider qp = adapter.getQueryProvider();
				String listQuery = EntityUtils.getListQuery(getActivity(), qp.entity, favoriteListType);
				// Lists of one entity's favourites or notes (no MY_* list type) keep their query.
				if (listQuery != null) {
					qp.query = listQuery;
				}

				if (isFavoritesList) {
					qp.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entity,
							filterType);
					qp.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity,
							filterType);
					qp.filterColumn = DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType
							(entity, filterType);
					adapter.setDisplaySection(true,
							DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(qp.entity, filterType));
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	public Spinner getListHeaderLeftSpinner() {
		return listHeaderLeftSpinner;
	}

	public Spinner getListHeaderRightSpinner() {
		return listHeaderRightSpinner;
	}

	private int getHeaderViewIcon() {
		// Styleable attribute for the section icon: the sort icon for favourites lists, the filter
		// icon otherwise.
		return isFavoritesList ? R.styleable.MEGAppList_sortListSectionIcon :
				R.styleable.MEGAppList_filterListSectionIcon;
	}

	private String getHeaderViewTitle() {
		// Favourites lists get the sort caption. BOOTH gets the tracks or location caption,
		// SESSION gets the date caption, and any other case gets an empty string.
		String title = "";

		if (isFavoritesList) {
			title = LocalizationManager.getString("sort_list");
		} else if (entity != null) {
			switch (entity) {
				case BOOTH:
					if (isTrackFilterEnabled(getListQueryProviderQuery())) {
						title = LocalizationManager.getString("track_select_title_caption_booth");
					} else if (isBoothLocationFilterEnabled()) {
						title = LocalizationManager.getString("location_filter_title");
					}
					break;
				case SESSION:
					title = LocalizationManager.getString("date_filter_title");
					break;
			}
		}


		return title;
	}

	private void setStandardNavigationMode() {
	}
}
