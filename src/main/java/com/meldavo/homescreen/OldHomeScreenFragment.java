/*
 * Builds the deprecated home screen: the event logo, a horizontal shortcut gallery and an
 * omni-search box whose results appear in an expandable list. Each keystroke cancels any pending
 * search and posts a new one that runs 100 ms later. That search builds the LIKE clauses in
 * searchQuery and restarts loader 0. Each finished loader restarts the loader with the next id, so
 * every adapter in searchResultOrder is queried in turn and its rows become a group in
 * searchListAdapter. The view must come from onCreateView before addOmniSearch runs. A broadcast
 * receiver rebuilds the views when the i18n, home screen or data configuration package is
 * installed.
 */
package com.meldavo.homescreen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.SearchAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseActivity;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.OmniSearchUtils;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.CenterLockHorizontalScrollview;
import com.meldavo.widget.MegEditText;

import java.util.ArrayList;

@Deprecated
public class OldHomeScreenFragment extends BaseFragment implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener, View.OnLongClickListener
{
	/**
	 * Holds one group per search adapter whose last query returned rows; groups are added and
	 * removed in onLoadFinished.
	 */
	private SearchAdapter searchListAdapter;
	/**
	 * The list index doubles as the loader id, so this order fixes both the query sequence and the
	 * group order.
	 */
	private ArrayList<CustomSimpleCursorAdapter> searchResultOrder;
	/**
	 * Created in onCreateView and used only to delay and cancel the pending search runnable.
	 */
	private Handler mHandler;
	/**
	 * The search waiting to run; onTextChanged removes it before posting a replacement, so text
	 * typed within 100 ms coalesces into one query.
	 */
	private Runnable searchQueryRunnable;
	/**
	 * Either a lower-case and upper-case LIKE clause pair built from the typed text, or the
	 * placeholder clause set in onCreateLoader.
	 */
	String[] searchQuery;
	View view;
	TextView txtSearchResultsTextView;
	OldHomeScreenAdapter adapter;	

	/**
	 * Runs after onCreateView, so view is already inflated when addOmniSearch looks up its
	 * children.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		addOmniSearch();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		LoggingUtils.logViewInGA("Home screen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.home_screen_fragment, container, false);
		mHandler = new Handler();
		// Invalidating the options menu makes the host rebuild it through onCreateOptionsMenu
		// below.
		this.getActivity().supportInvalidateOptionsMenu();
		return this.view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this point the pending search runnable and createOrUpdateViews both see a null
		// view and return without touching widgets.
		this.view = null;
		this.searchResultOrder = null;
		this.searchListAdapter = null;
		this.adapter = null;
		this.searchQueryRunnable = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
		
		// Registration happens on every resume, while unregistering happens in onDestroy.
		registerBroadcastReceivers();
		createOrUpdateViews();
		// Reloads from loader id 1, i.e. the second entry of searchResultOrder; onLoadFinished
		// then chains on to the later ids.
		getLoaderManager().restartLoader(1, null, this);
	}
	
	//UNREG BROADCAST RECEIVERS
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBroadcastReceivers();
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {		
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(1, R.id.menu_section_general_settings, Menu.NONE, LocalizationManager.getString("menu_section_general_settings"))
			.setIcon(R.drawable.menu_icons_settings_normal)
			.setTitle(LocalizationManager.getString("menu_section_general_settings"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		menu.add(1, R.id.updateOnWifiButton, Menu.NONE, LocalizationManager.getString("update"))
			.setIcon(R.drawable.menu_icons_update_normal)
			.setTitle(LocalizationManager.getString("update"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// The "All events" item is added only when the events list feature is enabled.
		if (EventsManager.getInstance().isEventsListEnabled()) {
			menu.add(1, R.id.all_events, Menu.NONE, LocalizationManager.getString("all_events"))
				.setTitle(LocalizationManager.getString("all_events"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the three ids handled here; any other item falls through to the base
		// class result.
		boolean res = true;
		Event event;
		
		if (item.getItemId() == R.id.updateOnWifiButton) {
			LoggingUtils.logEventInGA("Home screen", "Update", null);
			LoggingUtils.logInAnalytics("switched_to_screen|meglink://home_screen/update/");
			
			Toast.makeText(getActivity(),  LocalizationManager.getString("looking_for_updates"), Toast.LENGTH_SHORT).show();
			event = EventsManager.getInstance().getCurrentEvent();
			// With no current event the content check is skipped, but the app configuration update
			// below still runs.
			if(event != null){
				event.checkForContentUpdates(getActivity(), true);
			}	
			
			((BaseActivity)getActivity()).performAppConfigurationUpdate(true, false);
		}
		else if (item.getItemId() == R.id.menu_section_general_settings) {
			LoggingUtils.logEventInGA("Home screen", "Settings", null);
			LoggingUtils.logInAnalytics("switched_to_screen|meglink://home_screen/settings/");
			BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), new SettingsFragment(), "meglink://general/settings", this.getActivity());
		}
		else if (item.getItemId() == R.id.all_events) {
			LoggingUtils.logEventInGA("Home screen", "All Events", null);
			LoggingUtils.logInAnalytics("switched_to_screen|All Events");
			FragmentLauncher.handleMeglink(getActivity(), null, "meglink://events", 0, null);
		}
		else {
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Long-pressing the logo shows the database version when one is available; returning true
		// consumes the long click either way.
		String version = Event.getVersion(getActivity());
		if (version != null) {
			Toast.makeText(getActivity(), "Database Version: " + version, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	@Override
	public void updateFragment() {
		// With no current event nothing is refreshed; otherwise the home screen configuration is
		// updated before the views read it again.
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event != null) {
			event.getConfiguration("android_home_screen").update();
			createOrUpdateViews();
		}
	}
	
	@SuppressWarnings("deprecation")
    private void createOrUpdateViews() {
		int backgroundColor = CurrentEventConfigurationProvider.getHomeScreenBackgroundColor();
		int galleryBackgroundColor = CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColor();
		
		// view is null between onDestroyView and a new onCreateView, for example when the
		// broadcast receiver fires in that window.
		if(view == null) {
			return;
		}
		view.findViewById(R.id.home_screen).setBackgroundColor(backgroundColor);
		view.findViewById(R.id.gallery_layout).setBackgroundColor(galleryBackgroundColor);
		
		ImageView homeScreen = (ImageView)view.findViewById(R.id.homeScreenEventLogo);
		homeScreen.setImageBitmap(CurrentEventConfigurationProvider.getHomeScreenEventImage());
		
		// Routes long-presses on the logo to onLongClick.
		homeScreen.setOnLongClickListener(this);
		
		// The results list stays hidden until the delayed search sees non-empty text.
		view.findViewById(R.id.omniSearchList).setVisibility(View.GONE);
		
		MegEditText edit = (MegEditText)view.findViewById(R.id.searchLeftBox);
		edit.setHint(LocalizationManager.getString("search_hint_home_screen"));
		
		txtSearchResultsTextView = (TextView) view.findViewById(R.id.txtEmptySearchResults);
		txtSearchResultsTextView.setText(LocalizationManager.getString("empty_search_text"));
		txtSearchResultsTextView.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColorString()));
		// Hidden here; onLoadFinished shows it only when no group has rows and the search box is
		// not empty.
		txtSearchResultsTextView.setVisibility(View.GONE);
		
		// Any exception while building the gallery is printed, so the views set above stay
		// configured.
		try {
		addGalleryLayout();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void addGalleryLayout() throws Exception {

    	RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	parms.setMargins(10, 0, 10, 10);
    	// Places the search box just above the shortcut gallery; changeSearchBoxPosition(1)
    	// restores the same rule.
    	parms.addRule(RelativeLayout.ABOVE, R.id.gallery_layout);
    	view.findViewById(R.id.search_layout).setLayoutParams(parms);
    	view.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
    	
    	ArrayList<MenuShortcutItem> items = CurrentEventConfigurationProvider.getHomeJson();
		adapter = new OldHomeScreenAdapter(getActivity(), items, true);
		view.findViewById(R.id.gallery_layout).setVisibility(View.VISIBLE);
		CenterLockHorizontalScrollview gallery = (CenterLockHorizontalScrollview)view.findViewById(R.id.scrollView);
        gallery.setAdapter(adapter);
        // Centers on the middle shortcut, e.g. 7 items give index 3 and 6 items give index 3.
        gallery.setCenter(adapter.getCount()/2);
    }
	
	private void addOmniSearch()
	{
		// This order becomes the loader-id order used by onCreateLoader and onLoadFinished.
		this.searchResultOrder = OmniSearchUtils.getOmniSearchAdaptersList(this.getActivity());
		
		this.searchListAdapter = new SearchAdapter(this.searchResultOrder);
		ExpandableListView omniSearchListView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
		omniSearchListView.setCacheColorHint(0);
		omniSearchListView.setAdapter(searchListAdapter);
		omniSearchListView.setOnChildClickListener(this);
		omniSearchListView.setOnScrollListener(this);
		omniSearchListView.setFastScrollEnabled(true);
		ImageView cancelButton = (ImageView)view.findViewById(R.id.cancel_button);
		cancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		// The cancel button appears only while a search is active, via changeSearchBoxPosition(0).
		cancelButton.setVisibility(View.GONE);
		((ImageView)view.findViewById(R.id.search_icon)).setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		
		this.view.findViewById(R.id.cancel_button).setOnClickListener(this);
		
		// Draws a one-pixel rectangle outline around the search field, in the background color
		// darkened by ColorUtils.darkerColor with factor 0.70.
		ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RectShape());
		Paint paint = rectShapeDrawable.getPaint();
		paint.setColor(ColorUtils.darkerColor(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor(), .70f));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		this.view.findViewById(R.id.search).setBackgroundDrawable(rectShapeDrawable);
		((TextView)view.findViewById(R.id.searchLeftBox)).addTextChangedListener(this);
		getLoaderManager().restartLoader(1, null, OldHomeScreenFragment.this);
	}
	
	//moves the search box to the top while searching (0) and back below the logo otherwise (1)
	public void changeSearchBoxPosition(int position) {
	
		// These params go to the search view at the end; for a position other than 0 or 1 they
		// carry no rules.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	View galleryLayout = view.findViewById(R.id.gallery_layout);
    	//set position of the search to the top of the screen
    	if (position == 0) {
    		//remove logo and gallery
    		view.findViewById(R.id.home_screen_logo_layout).setVisibility(View.GONE);
    		galleryLayout.setVisibility(View.GONE);
    		view.findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
    		//add search to top
    		parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		parms.setMargins(10, 10, 10, 0);
    		view.findViewById(R.id.searchLeftBox).requestFocus();
    		Utils.showKeyBoard(getActivity(), view.findViewById(R.id.searchLeftBox));
    	}
    	//put the search back below the logo, above the gallery
    	else if (position == 1) {
    		//show logo and gallery again
    		view.findViewById(R.id.home_screen_logo_layout).setVisibility(View.VISIBLE);
    		galleryLayout.setVisibility(View.VISIBLE);
    		// Resets the outer search layout to sit above the gallery, matching addGalleryLayout.
    		RelativeLayout.LayoutParams galleryPosition = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		galleryPosition.setMargins(10, 0, 10, 10);
    		galleryPosition.addRule(RelativeLayout.ABOVE, R.id.gallery_layout);
    		view.findViewById(R.id.search_layout).setLayoutParams(galleryPosition);
    		parms.addRule(RelativeLayout.CENTER_VERTICAL);
    		parms.addRule(RelativeLayout.BELOW, R.id.home_screen_logo_layout);
    		Utils.hideKeyBoard(getActivity(), view.findViewById(R.id.searchLeftBox).getWindowToken());
    	}  		
    	
    	view.findViewById(R.id.search).setLayoutParams(parms);
	}
	
	@Override
	public void onClick(View v)
	{
		// Clearing the text also fires onTextChanged with empty text, which posts a search that
		// hides the results list.
		changeSearchBoxPosition(1);
		((EditText)view.findViewById(R.id.searchLeftBox)).setText("");
		// Called directly only to hide the keyboard; the null list and zero state are ignored.
		this.onScrollStateChanged(null, 0);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id)
	{
		// Hides the keyboard before the search utility opens the chosen result.
		this.onScrollStateChanged(null, 0);
		OmniSearchUtils.handleSearchOnClick(this.getActivity(), this.searchListAdapter, this.searchQuery, groupPos, childPos);
		return true;
	}
	/**
	 * Counts beforeTextChanged calls, so the omni-search analytics events are logged only on the
	 * first edit made through this fragment instance.
	 */
	private int counter = 0;
	
	@Override
	public void afterTextChanged(Editable arg0)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		if (counter == 0) {
			LoggingUtils.logInAnalytics("omni_search|");
			LoggingUtils.logEventInGA("Home screen", "Omni search", null);
		}
		
		counter++;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		final String text = s.toString();
		mHandler.removeCallbacks(this.searchQueryRunnable);

		// The box moves at once to match the text, while the query itself waits for the delayed
		// runnable.
		if(TextUtils.isEmpty(text)){
			if(this.txtSearchResultsTextView != null){
				this.txtSearchResultsTextView.setVisibility(View.GONE);
			}
			
			//reset views
			changeSearchBoxPosition(1);
		}
		else{
			changeSearchBoxPosition(0);
		}
		
		this.searchQueryRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The fragment's view may have been destroyed during the 100 ms delay.
				if(OldHomeScreenFragment.this.view == null) {
					return;
				}
				if (TextUtils.isEmpty(text))
				{
					OldHomeScreenFragment.this.view.findViewById(R.id.omniSearchList).setVisibility(View.GONE);
				}
				else
				{
					OldHomeScreenFragment.this.view.findViewById(R.id.omniSearchList).setVisibility(View.VISIBLE);
					// quotes are doubled so the term stays inside the SQL string literal
					String escapedText = text.replace("'", "''");
					// For input O'Neil the pair becomes " like '%o''neil%'" and " like
					// '%O''NEIL%'".
					OldHomeScreenFragment.this.searchQuery = new String[] {" like '%"+escapedText.toLowerCase() + "%'", " like '%"+escapedText.toUpperCase() + "%'"};
					// Starts the chain at loader 0; isAdded guards the loader manager call when
					// the fragment is detached.
					if (OldHomeScreenFragment.this.searchResultOrder.size() > 0 && isAdded())
					{
						OldHomeScreenFragment.this.getLoaderManager().restartLoader(0, null, OldHomeScreenFragment.this);
					}
				}
			}
		};
		
		mHandler.postDelayed(this.searchQueryRunnable, 100);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1)
	{
		// Until text has been typed, queries use this placeholder clause.
		if (this.searchQuery == null)
		{
			//Just return an empty item.
			this.searchQuery = new String[] {" = '---'"};
		}
		
		// The loader id selects which adapter's query provider builds the cursor.
		ListQueryProvider queryProvider = this.searchResultOrder.get(loaderId).getQueryProvider();
		
		Loader<Cursor> loader = DBQueriesProvider.getQueryForListQueryProvider(this.getActivity(), queryProvider, this.searchQuery, null)
				.toCursorLoader(this.getActivity());
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if(this.txtSearchResultsTextView != null){
			this.txtSearchResultsTextView.setVisibility(View.GONE);
		}

		ExpandableListView omniSearchListView = (ExpandableListView) view.findViewById(R.id.omniSearchList);
		
		int loaderId = loader.getId();
		CustomSimpleCursorAdapter adapter = this.searchResultOrder.get(loaderId);
		// A null or empty cursor drops this adapter's group so it is not shown.
		if (cursor == null || cursor.getCount() <= 0)
		{
			this.searchListAdapter.removeGroup(adapter);
		}
		else
		{
			adapter.changeCursor(cursor);
			// addGroup returns the group's position; it is expanded only if the list already holds
			// that many rows and it is still collapsed.
			int groupPosition = this.searchListAdapter.addGroup(adapter);
			
			if (omniSearchListView.getCount() > groupPosition && !omniSearchListView.isGroupExpanded(groupPosition))
			{
				omniSearchListView.expandGroup(groupPosition);
			}
		}
		
		// Sums earlier non-empty adapters as rows plus one each, e.g. for loader 2 with 3 rows in
		// adapter 0 and none in adapter 1 this gives 4.
		int offsetPosition = 0;
		
		for (int i = 0; i < loaderId; i++)
		{
			int itemCount = this.searchResultOrder.get(i).getCount();
			if (itemCount > 0)
			{
				offsetPosition+= (itemCount + 1);
			}
		}
		
		ExpandableListView calendarList = (ExpandableListView)this.view.findViewById(R.id.omniSearchList);
		// The value passed is that offset plus one, 5 in the example above.
		adapter.setImageServiceComponents(calendarList, this.activityComponent, offsetPosition + 1);
		
		this.searchListAdapter.notifyDataSetChanged();
		
		// Chains to the next adapter; the last id ends the sequence.
		if (this.searchResultOrder.size() > loader.getId() + 1)
		{
			this.getLoaderManager().restartLoader(loader.getId() + 1, null, this);
		}
		
		// No group has rows: hide the list, and show the empty-results text only if the box holds
		// a keyword.
		if(this.searchListAdapter.getGroupCount() == 0){
			omniSearchListView.setVisibility(View.GONE);
			
			EditText editText = (EditText)view.findViewById(R.id.searchLeftBox);
			String keyword = editText.getText().toString();
			if(this.txtSearchResultsTextView != null && !TextUtils.isEmpty(keyword)){
				txtSearchResultsTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
	}
	
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
	{
	}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1)
	{
	    // Any scroll state change hides the soft keyboard; the arguments are ignored, which lets
	    // onClick and onChildClick pass null.
	    InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
	    inputMethodManager.hideSoftInputFromWindow(view.findViewById(R.id.searchLeftBox).getWindowToken(), 0);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only those three configuration package names trigger a refresh; other packages are
			// ignored.
			if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
				
				String configurationName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
				
				if (configurationName.equals("android_i18n") ||
						configurationName.equals("android_home_screen") ||
						configurationName.equals("android_data")) { 
					
					updateFragment();
				}
			}
		}
	};
	
	private void registerBroadcastReceivers() {
		this.getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
	}
	
	private void unregisterBroadcastReceivers() {
		// Exceptions, such as unregistering a receiver that is not registered, are logged and
		// swallowed.
		try {
			if (broadcastReceiver != null) {
				this.getActivity().unregisterReceiver(broadcastReceiver);
			}
		}
		catch(Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}
		
	private void addKMSearch(ActionBarMenu menu) {
	    
	    // Add actions menu item
		this.addSearchView(menu);
	    // Losing focus collapses the search action view.
	    this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					searchMenuItem.collapseActionView();
				}
			}
		});
	    this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView default.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Reuses the debounced search path; the zero start, before and count values are
				// not read there.
				onTextChanged(newText, 0, 0, 0);
				return true;
			}
		});
	}
	
    private void setGradientAlpha() {
    	
    	int newAlpha = calcGradientAlpha(CurrentEventConfigurationProvider.getHomeScreenBackgroundColor());
    	((GradientDrawable)view.findViewById(R.id.homeScreenGradient).getBackground()).setAlpha(newAlpha);
    }
	
	private int calcGradientAlpha(int backgroundColor) {
		
		// Average channel brightness from 0 to 1, e.g. white gives 765/765 = 1 and black gives 0.
		float brightness = (Color.red(backgroundColor) + Color.green(backgroundColor) + Color.blue(backgroundColor)) / 765f; // 255 * 3
		// Darker backgrounds get a more opaque gradient; since brightness is at most 1, this never
		// drops below 0.3.
		float calcAlpha = 1.3f - brightness;
		
		// make sure we don't have values bigger than 1
		if (calcAlpha > 1) {
			calcAlpha = 1;
		}
		
		// White gives round(255 * 0.3) = 77, and black, clamped from 1.3 to 1, gives 255.
		int newAlpha = Math.round(255f * calcAlpha);
		
		return newAlpha;
	}
	
	private void configureLogoSpace(View view, float weight) {
		
		view.setVisibility(View.VISIBLE);
		
		// The view's layout params must be LinearLayout.LayoutParams or this cast throws; the
		// weight sets its share of the parent's space.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		layoutParams.weight = weight;
		view.setLayoutParams(layoutParams);
	}
}
