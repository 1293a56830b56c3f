/*
 * Shows a searchable, sortable attendee list backed by one cursor loader, and opens an attendee's
 * detail screen on tap. Text from the search box or the search action view becomes two LIKE
 * suffixes per term; getSearchQuery expands them into an OR clause over several columns, adds the
 * argument filter, and onCreateLoader passes the result to the cursor loader. Choosing a sort in
 * the popup restarts that loader with the sort value in its bundle and gives the adapter the same
 * order. Favorites and recalculation broadcasts and offline-to-online changes restart the query,
 * and handleViewLayout picks list, empty view or placeholder after each load.
 */
package com.meldavo.nativenetworking.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.PlaceholderScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttendeesListFragment extends NetworkingBaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, TextWatcher {
	/**
	 * Extra SQL condition taken from the arguments; getSearchQuery ANDs it onto a search clause,
	 * or returns it alone when there is no search.
	 */
	private String filterQuery;
	/**
	 * Current sort, shared by the adapter, the loader bundle and the popup highlight; changed only
	 * by the popup or by restoreInstanceState.
	 */
	private SortType sortOrder = SortType.ALPHABETICAL;

	/**
	 * Each value equals the popup row position and the index into sorting and sortingIcon, so row
	 * 2 maps to COMPANY.
	 */
	public enum SortType {
		ALPHABETICAL(0),
		MATCHING(1),
		COMPANY(2),
		JOB_TITLE(3);

		private int value;
		/**
		 * Filled by the static block below; lookups for any int outside 0..3 return null.
		 */
		private static Map<Integer, SortType> map = new HashMap<Integer, SortType>();

		SortType(int value){
			this.value = value;
		}

		/**
		 * An int overload beside the enum's own valueOf(String); for example, valueOf(3) returns
		 * JOB_TITLE.
		 */
		public static SortType valueOf(int sortType) {
		    return map.get(sortType);
		}

		static {
		    for (SortType enumV : values()) {
		        map.put(enumV.value, enumV);
		    }
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * The list uses this single id, so each restartLoader call replaces the previous query's
	 * loader.
	 */
	public static final int ALL_ATTENDEES_LOADER_ID = 999;

	/**
	 * -1 means no scroll position to restore; onResume scrolls only for values above 0 and then
	 * resets it.
	 */
	private int firstVisiblePosition = -1;
	private EditText searchEditBox;
	private ImageView searchIcon;
	private ListView listView;
	private View emptyView;
	private ViewGroup listHeaderLayout;
	private ImageButton sortButton;
	private ImageView searchCancelButton;
	/**
	 * Cached WHERE clause; null or empty makes getSearchQuery rebuild it from searchQueriesArray.
	 */
	private String query;
	private String title;
	private PlaceholderScreen placeHolder;
	private boolean hideActionBarList = false;

	/**
	 * Read in onViewCreated, handleViewLayout and registerBroadcastReceivers, so it must be set
	 * before the view is created.
	 */
	private boolean isFavoritesList = false;
	/**
	 * Guards against registering the receiver twice across repeated resumes;
	 * unregisterBroadcastReceivers clears it.
	 */
	private boolean receiversRegistered;
	/**
	 * Holds a lower-case and an upper-case LIKE suffix for the current search text, or null when
	 * the text is empty.
	 */
	private String[] searchQueriesArray;
	private AllAttendeesAdapter allAttendeesAdapter;
	/**
	 * Labels whose hashCode values are used as loader ids; onDestroyView destroys each one and
	 * empties the set.
	 */
	private Set<String> sectionContentLoaderSet = new HashSet<>();

	// receives external broadcasts
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// update the search query to include just the favorite uuids
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
				// The query becomes a clause over the favorite uuids; because it is not empty,
				// getSearchQuery uses it as is and does not rebuild it from search terms.
				String query = FavoritesManager.getInstance(getActivity())
						.getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
				setSearchQuery(query);
				restartSearchQuery();
			}
			if (intent != null && intent.getAction() != null &&
					intent.getAction().equals("BROADCAST_RECALCULATE_FINISHED")) {
				// A missing extra counts as failure, so the list reloads only when the result is
				// explicitly true.
				boolean success = intent.getBooleanExtra("BROADCAST_PARAM_RESULT", false);
				if (success) {
					restartSearchQuery();
				}
			}
		}
	};


	/**
	 * Public, as the system recreates the fragment with it; filterQuery then comes from the
	 * arguments.
	 */
	public AttendeesListFragment() {
		super();
	}

	/**
	 * filterQuery is kept in the arguments too, so a recreated list keeps its filter.
	 */
	public static AttendeesListFragment newInstance(String filterQuery) {
		Bundle args = new Bundle();
		AttendeesListFragment fragment = new AttendeesListFragment();
		// Set directly and in the arguments; onCreate reads the arguments again, so a fresh
		// instance and a recreated one end up with the same filter.
		fragment.filterQuery = filterQuery;
		args.putString("filterQuery", filterQuery);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are filled by newInstance, which lets a fragment the system recreates get
		// its filter back.
		filterQuery = getArguments().getString("filterQuery");

		// Created with no cursor in onCreate, so it outlives view recreation; rows arrive through
		// swapCursor in onLoadFinished.
		allAttendeesAdapter = new AllAttendeesAdapter(getActivity(), null, sortOrder);
		allAttendeesAdapter.setImageLoader(getVolley().getImageLoader());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nn_attendees_list_fragment, container, false);

		listView = (ListView) view.findViewById(R.id.listView);
		searchEditBox = (EditText) view.findViewById(R.id.searchEditBox);
		searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
		searchCancelButton = (ImageView) view.findViewById(R.id.searchCancelButton);
		emptyView = view.findViewById(android.R.id.empty);
		sortButton = (ImageButton) view.findViewById(R.id.sort_button);
		listHeaderLayout = (ViewGroup) view.findViewById(R.id.listHeaderLayout);
		placeHolder = new PlaceholderScreen(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set list view properties
		listView.setAdapter(allAttendeesAdapter);
		listView.setOnItemClickListener(this);

		// Set edit box properties
		searchEditBox.addTextChangedListener(this);
		searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		// Cancel clicks go to this fragment's onClick override.
		searchCancelButton.setOnClickListener(this);

		listHeaderLayout.setVisibility(View.VISIBLE);

		placeHolder.getPlaceholderText().setText(getEmptyListText());

		if(isFavoritesList) {
			placeHolder.showImage();
			placeHolder.showButton();
			placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_attendees"));
			placeHolder.getPlaceholderButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentUtils.openAttendeesListScreen(getActivity());
				}
			});
		}
		else {
			placeHolder.hideImage();
			placeHolder.hideButton();
		}

		// Shown at first, then handleViewLayout decides its final state once the network state is
		// checked.
		placeHolder.showPlaceholder();

		handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() ==
				NetworkStateManager.NetworkState.Online);
		// Besides wiring the button, this starts the first load through
		// reloadListAccordingToSortType.
		setUpSortButton(sortOrder);
	}

	@Override
	public void onResume() {
		registerBroadcastReceivers();
		getActivity().setTitle(title);
		// Position 0 is already the top, so only positive values need a scroll.
		if (firstVisiblePosition > 0) {
			listView.setSelectionFromTop(firstVisiblePosition, 0);
			firstVisiblePosition = -1;
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cancels the Volley requests tagged with this fragment's hashCode.
		getVolley().cancelAllWithTag(hashCode());

		// clean all loaders
		for (String itemLabel : sectionContentLoaderSet) {
			Bundle args = new Bundle();
			args.putString("label", itemLabel);
			// Loader ids are the label hashCodes, matching how sectionContentLoaderSet is keyed.
			getLoaderManager().destroyLoader(itemLabel.hashCode());
		}
		sectionContentLoaderSet.clear();

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released only here and not in onPause, so broadcasts still reload the list while the
		// fragment is paused.
		unregisterBroadcastReceivers();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.searchCancelButton) {
			// Emptying the text clears searchQueriesArray, so the full unfiltered list is
			// reloaded.
			searchEditBox.setText(null); // this will trigger the onTextChanged
			Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reads the value under the same key reloadListAccordingToSortType writes; a missing key
		// gives 0, which is ALPHABETICAL.
		int sortOrder = args.getInt(SortType.class.toString());
		// The selection is computed when the loader is created, so a new search takes effect only
		// through restartLoader.
		return new AllAttendeeContentCursorLoader(getContext(), getSearchQuery(), SortType.valueOf(sortOrder));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		allAttendeesAdapter.swapCursor(data);
		// Re-run after every load because the layout choice depends on the adapter's row count.
		handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() ==
				NetworkStateManager.NetworkState.Online);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		String attendeeUuid;

		Cursor cursor = allAttendeesAdapter.getCursor();
		if (cursor != null) {
			// A position past the cursor's end fails the move, and the click is ignored.
			if (cursor.moveToPosition(position)) {
				attendeeUuid = cursor.getString(cursor.getColumnIndex("UUID"));
			} else {
				return;
			}
		} else {
			return;
		}

		String link = "meglink://attendees/" + attendeeUuid;
		FragmentUtils.openAttendeesDetailViewScreen(getActivity(), link);
	}

	@Override
	protected void handleNetworkStateChange(boolean previouslyOnline, boolean isNowOnline) {
		super.handleNetworkStateChange(previouslyOnline, isNowOnline);

		handleViewLayout(isNowOnline);

		// if the list went from offline to online
		if (!previouslyOnline && isNowOnline) {
			// Only an offline-to-online change reloads the data; every other change only updates
			// the layout.
			reloadListAccordingToSortType(sortOrder);
		}
	}

	/**
	 * Columns the search text is matched against.
	 */
	private String[] getAttendeesSearchFilterColumns() {
		// The order here sets the order of the OR terms in the built clause.
		List<String> list = new ArrayList<>();
		list.add("FULL_NAME");
		list.add("LAST_NAME");
		list.add("FIRST_NAME");
		list.add("POSITION");
		list.add("COMPANY");
		list.add("TITLE");
		list.add("TAGS");

		String[] filters = new String[list.size()];
		filters = list.toArray(filters);

		return filters;
	}


	/*
	 * Interface support for Search and TextChanges
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		searchView.clearFocus();

		// Returning false leaves the submit to the SearchView's default handling after the
		// keyboard is hidden.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		if (text == null || TextUtils.isEmpty(text)) {
			searchQueriesArray = null;
		} else {
			searchMenuItem.expandActionView();
			// escape quotes so the text stays inside the SQL string literal
			String escaped = text.replace("'", "''");
			// "O'Neil" becomes " like '%o''neil%'" and " like '%O''NEIL%'", covering both case
			// forms.
			searchQueriesArray = new String[]{" like '%" + escaped.toLowerCase() + "%'",
					" like '%" + escaped.toUpperCase() + "%'"};
		}
		// Dropping the cached clause makes getSearchQuery rebuild it from the new terms.
		setSearchQuery(null);
		restartSearchQuery();

		return true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (searchEditBox != null && s != null) {
			// escape quotes so the text stays inside the SQL string literal
			String text = s.toString().replace("'", "''");
			// The original text is tested, since escaping quotes never turns empty text into
			// non-empty text or the reverse.
			if (TextUtils.isEmpty(s)) {
				searchQueriesArray = null;
			} else {
				searchQueriesArray = new String[]{" like '%" + text.toLowerCase() + "%'",
						" like '%" + text.toUpperCase() + "%'"};
			}

			setSearchQuery(null);
			restartSearchQuery();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {

	}

	@Override
	public void setTitle(String title) {
		// An empty title falls back to the default key; any other title is itself used as a
		// localization key.
		if (TextUtils.isEmpty(title)) {
			this.title = LocalizationManager.getString("menu_section_networking_attendees");
		} else {
			this.title = LocalizationManager.getString(title);
		}

	}

	public void enableHideDisableActionBarList(boolean hideDisableActionBarList) {
		hideActionBarList = hideDisableActionBarList;
	}


	public void restartSearchQuery() {
		reloadListAccordingToSortType(sortOrder);
	}

	public void setSearchQuery(String query) {
		this.query = query;
	}

	/**
	 * The OR clause is built only when no query is cached and search terms exist. It is stored
	 * back into query, so later calls reuse it; filterQuery is added to the returned text only.
	 */
	private String getSearchQuery() {
		// Rebuilds only when nothing is cached, so a favorites clause set by the receiver is never
		// overwritten by search terms.
		if (TextUtils.isEmpty(query) && searchQueriesArray != null && searchQueriesArray.length > 0) {
			// Starting from "" keeps the += below from producing the text "null".
			setSearchQuery("");
			String[] searchFilters = getAttendeesSearchFilterColumns();
			if (searchFilters.length > 0) {
				for (int idx = 0; idx < searchFilters.length; idx++) {
					String oneSearchFilter = searchFilters[idx];
					if (idx > 0) {
						query += " or ";
					}

					for (String oneSearchQuery : searchQueriesArray) {
						// Each column gets one term per case form, each followed by " or ".
						query += oneSearchFilter + oneSearchQuery + " or ";
					}

					if (query != null && query.length() > 3) {
						// Removes the trailing " or " (4 characters) left by the inner loop, so
						// columns join cleanly.
						query = query.substring(0, query.length() - 4);
					}
				}

				// With terms for "a" and two columns the result is "(FULL_NAME like '%a%' or
				// FULL_NAME like '%A%' or LAST_NAME like '%a%' or LAST_NAME like '%A%')".
				query = "(".concat(query).concat(")");
			}
		}

		// filterQuery is ANDed onto a search, or used alone when there is no search. It is not
		// stored in query, so a reload does not add it again.
		if (filterQuery != null) {
			if (query != null && query.length() > 0) {
				return query + " AND " + filterQuery;
			} else {
				return filterQuery;
			}
		}

		// Without a filter the cached clause is returned as is; it stays null or empty when there
		// is no search.
		setSearchQuery(query);
		return query;
	}

	private void handleViewLayout(boolean online) {
		// Offline with no rows: the list and its empty view are hidden and the offline text is put
		// on the placeholder.
		if (allAttendeesAdapter != null && allAttendeesAdapter.getCount() == 0 && !online) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			listView.setEmptyView(null);
			placeHolder.getPlaceholderText().setText(LocalizationManager.getString("attendees_list_empty_text"));
			placeHolder.showPlaceholder();
		} else if (!isFavoritesList) {
			listView.setVisibility(View.VISIBLE);
			listView.setEmptyView(emptyView);
			placeHolder.getPlaceholderText().setVisibility(View.GONE);
		}

		// The placeholder's final visibility is set here: shown for a favorites list with no rows,
		// hidden in every other case.
		if (isFavoritesList &&
				allAttendeesAdapter != null && allAttendeesAdapter.getCount() == 0) {
			placeHolder.getPlaceholderText().setText(LocalizationManager.getString("empty_myPlan_text"));
			placeHolder.showPlaceholder();
		} else {
			placeHolder.hidePlaceholder();
		}
	}

	public void setIsFavoritesList(boolean isFavoritesList) {
		this.isFavoritesList = isFavoritesList;
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		// Stored under the key that restoreInstanceState reads back.
		outState.putInt("spinnerItemSelected", sortOrder.getValue());
		super.saveInstanceState(outState);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			if (getView() != null) {
				// The saved sort is applied only when a view already exists.
				this.sortOrder = SortType.valueOf(savedInstanceState.getInt("spinnerItemSelected"));
			}
		}
	}

	private void registerBroadcastReceivers() {
		// Registered once; every resume calls this, and only onDestroy releases it.
		if (receiversRegistered) {
			return;
		}
		receiversRegistered = true;
		if (isFavoritesList) {
			// The favorited action is only needed by the favorites list; the same receiver also
			// takes the recalculation action below.
			getActivity().registerReceiver(favoritesBroadcastReceiver,
					new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
		}

		getActivity().registerReceiver(favoritesBroadcastReceiver,
				new IntentFilter("BROADCAST_RECALCULATE_FINISHED"));

	}

	private void unregisterBroadcastReceivers() {
		receiversRegistered = false;
		// unregisterReceiver throws when the receiver is not registered, so the failure is logged
		// instead of crashing.
		try {
			if (favoritesBroadcastReceiver != null) {
				getActivity().unregisterReceiver(favoritesBroadcastReceiver);
			}
		} catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}

	private void reloadListAccordingToSortType(AttendeesListFragment.SortType sortType) {
		// The adapter and the loader get the same order, so the rows and their display agree.
		allAttendeesAdapter.setSortOrder(sortType);
		Bundle args = new Bundle();
		args.putInt(SortType.class.toString(), sortType.getValue());
		// Restarting drops the previous loader, so the new sort and the current search clause
		// replace the old results.
		getLoaderManager().restartLoader(ALL_ATTENDEES_LOADER_ID, args, this);
		// sortingIcon has four entries, so every SortType value passes and the button always gets
		// the same filter icon.
		if (sortType.getValue() < sortingIcon.length) {
			this.sortButton.setImageResource(R.drawable.we_sorting_filter);
		}
	}

	private void setUpSortButton(AttendeesListFragment.SortType sortOrder) {
		// Add the sort button and listener.
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openListPopup(sortButton);
			}
		});
		// The initial load comes from here, with the current sort order.
		reloadListAccordingToSortType(sortOrder);
	}

	private void openListPopup(View anchor) {
		final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
		popupWindow.setAnchorView(anchor);

		// The popup is 150dp wide, converted to pixels.
		popupWindow.setWidth(Utils.dpToPx(150));


		popupWindow.setAdapter(createArrayAdapter(getActivity()));
		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows come from sorting in enum value order, so the row position is the SortType
				// value.
				sortOrder = AttendeesListFragment.SortType.valueOf(position);
				reloadListAccordingToSortType(sortOrder);
				popupWindow.dismiss();

			}
		});
		popupWindow.show();

	}

	/**
	 * Labels are fetched when the fragment is constructed, in the same order as the SortType
	 * values.
	 */
	final String sorting[] = {
			LocalizationManager.getString("by_name"),
			LocalizationManager.getString("by_matching_score"),
			LocalizationManager.getString("by_company"),
			LocalizationManager.getString("by_job_level")
	};

	/**
	 * Indexed by SortType value, in step with sorting.
	 */
	final int sortingIcon[] = {
			R.drawable.we_sorting_alphabet,
			R.drawable.we_app_machfinder,
			R.drawable.we_sorting_company,
			R.drawable.we_training_session
	};

	private ArrayAdapter<String> createArrayAdapter(final FragmentActivity fragmentActivity) {
		return new ArrayAdapter<String>(fragmentActivity, R.layout.attendee_filter_spinner_item, R.id.sort_text, sorting) {
			@NonNull
			@Override
			public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Each row is tagged with its position.
				view.setTag(position);

				TextView textView = (TextView) view.findViewById(R.id.sort_text);
				if (textView != null) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(sorting[position]);
					// The current sort is drawn in the event color and the other rows in black;
					// the icon below follows the same rule.
					if (position == sortOrder.getValue()) {
						textView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
					} else {
						textView.setTextColor(ContextCompat.
								getColor(fragmentActivity, android.R.color.black));
					}
				}

				ImageView imageView = (ImageView) view.findViewById(R.id.sort_icon);
				if (imageView != null) {
					imageView.setVisibility(View.VISIBLE);
					// Guards the icon lookup so a position without an icon keeps the layout's
					// default image.
					if (position < sortingIcon.length) {
						imageView.setImageResource(sortingIcon[position]);
					}
					if (position == sortOrder.getValue()) {
						imageView.setColorFilter(CurrentEventConfigurationProvider.
								getEventPrimaryColor());
					} else {
						imageView.setColorFilter(ContextCompat.
								getColor(fragmentActivity, android.R.color.black));
					}
				}
				return view;
			}
		};
	}
}
