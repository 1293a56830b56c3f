/*
 * Shows an event's sessions as one swipeable page per event day that has sessions, with a track
 * spinner that narrows every page to one track. onActivityCreated sets things up in order: it
 * restores the saved track filter, applies the current orientation, builds the day pager, wires
 * the spinner and starts the tracks loader. The loader's cursor fills the spinner, and the spinner
 * re-selects the saved track. Picking a track rebuilds a filter clause, saves it in the fragment
 * parameters and recreates every day page with it. With the timetable screen enabled, landscape
 * puts a timetable child fragment in sessionsContainer, and a help overlay is shown until the user
 * taps it away.
 */
package com.meldavo.listview;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.SlidingTabLayout;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SessionsTabViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	Spinner filterSpinner;
    String meglink;
    String query = null;
    /**
     * SQL where clause that limits day pages to one track; null means all tracks.
     */
    String filterQuery = null;
    /**
     * Key under which filterQuery is kept in the fragment parameters, so the chosen track survives
     * recreation.
     */
    private static final String FILTER_QUERY="FILTER_QUERY";
	public static final int TRACK_FILTER_QUERY_ID = 999;
    CustomSimpleCursorAdapter tracksAdapter;
    /**
     * Created lazily by showHelpOverLay and reused while it is still showing.
     */
    Dialog dialog = null;
    SessionsPagerAdapter sessionsPagerAdapter;
    ViewPager viewPager;
    /**
     * Only stores state; views, loaders and child fragments are built later in onActivityCreated.
     */
    public static SessionsTabViewFragment newInstance(String meglink, String query) {
        SessionsTabViewFragment frgSet = new SessionsTabViewFragment();
        frgSet.meglink = meglink;
        frgSet.query = query;
        frgSet.setLayout(R.layout.sessions_view_fragment);
        frgSet.setFragmentMegLink(meglink);
        return frgSet;
    }

    @Override
	protected int getFragmentOrientation() {
    	// Returns 2 when the timetable screen is enabled and 1 otherwise.
    	if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
    		return 2;
    	}
		return 1;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved filter is read before the pager is built so the first day pages already get
        // it.
        filterQuery = getParameters().getString(FILTER_QUERY, filterQuery);
        // Applies the starting orientation, so a fragment opened in landscape shows the timetable
        // and overlay at once.
        onConfigurationChanged(getResources().getConfiguration());
        setViewPagerAdaptor(getView());
        // The spinner is set up after the pager because its selection listener calls
        // notifyDataSetChanged on sessionsPagerAdapter.
        setUpFilterSpinner(getView());
        // Must follow setUpFilterSpinner: onLoadFinished uses tracksAdapter and filterSpinner.
        restartLoaders(null);
        setTitle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences preferences = EventsManager.getEventSharedPreferences(getActivity());
        boolean isOverLayDisplayed = preferences.getBoolean("sessions_overlay_displayed", false);
        // The overlay is shown only until dismissDialog has stored the
        // "sessions_overlay_displayed" flag.
        if (!isOverLayDisplayed && CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            // A new dialog is built when there is none or the old one is hidden; the next check
            // then shows it.
            if (dialog == null || !dialog.isShowing()) {
                showHelpOverLay();
            }
            if(dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
        // In landscape the timetable covers the day pages in sessionsContainer; in portrait it is
        // removed again.
        Fragment timetable = getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            if (timetable == null) {
                LoggingUtils.logInAnalytics("viewed_sessions_timeplan|");
                SessionsTimetableFragment sessionsTimetableFragment = SessionsTimetableFragment.newInstance();
                sessionsTimetableFragment.setParameters(getParameters());
                sessionsTimetableFragment.setTitleUpdateAllowed(false);
                sessionsTimetableFragment.setTracksQuery(getParameters().getString("tracksQuery"));
                // commitAllowingStateLoss lets the swap run even when the change arrives after
                // state was saved.
                getChildFragmentManager().beginTransaction().replace(R.id.sessionsContainer, sessionsTimetableFragment).commitAllowingStateLoss();
            }
        } else if (timetable != null) {
            getChildFragmentManager().beginTransaction().remove(timetable).commitAllowingStateLoss();
        }
    }
	/**
	 * An empty title falls back to the "sessions" string; otherwise the current title is used as a
	 * localization key.
	 */
	public void setTitle() {
			if (TextUtils.isEmpty(title)) {
				title = LocalizationManager.getString("sessions");
			} else {
				title = LocalizationManager.getString(title);
			}
        if(getActivity() != null){
		    getActivity().setTitle(title);
        }
	}
    /**
     * Each page is a SessionsListViewFragment for one day, built fresh from the current
     * filterQuery.
     */
    private class SessionsPagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<PageViewerItem> pageViewItemList;

        SessionsPagerAdapter(FragmentManager fm, ArrayList<PageViewerItem> pageViewItemList) {
            super(fm);
            this.pageViewItemList = pageViewItemList;
        }

        @Override
        public Fragment getItem(int position) {
            // A null day entry still yields a page, with a page time of 0.
            if (pageViewItemList.get(position) == null) {
                return getListFragment(0);
            }
            return getListFragment(pageViewItemList.get(position).getMillis());
        }

        @Override
        public int getCount() {
            // Caps pages at the rounded event length; for 2.5 days and 4 listed dates this gives 3
            // pages.
            return Math.min(Math.round(EventsManager.getInstance().getTotalEventDays()), pageViewItemList.size());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageViewItemList.get(position).getLongDate();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is how
            // a new track filter reaches pages already built.
            return POSITION_NONE;
        }
    }

    /**
     * Only while the event is running, jumps to the first page whose date is today; otherwise the
     * pager stays on the first day.
     */
    private void scrollToCurrentDay(ViewPager pager, ArrayList<PageViewerItem> pageViewItemList) {
        if (EventsManager.getInstance().isCurrentEventRunningNow() && pageViewItemList != null) {
            long currentTime = new Date().getTime();
            for (int i = 0; i < pageViewItemList.size(); i++) {
                PageViewerItem dItem = pageViewItemList.get(i);
                if (DateTimeUtils.isSameDay(new Date(currentTime), new Date(dItem.getMillis()))) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    }
	/**
	 * Copies this fragment's title, parameters, tracks query and current filterQuery into the new
	 * page, so pages built after a filter change use the new clause.
	 */
	private Fragment getListFragment(long pageTime) {
		SessionsListViewFragment sessionListFragment = SessionsListViewFragment.newInstance(true, meglink, query,pageTime);
		sessionListFragment.setEmptyListText(getEmptyListText());
		sessionListFragment.setTitle(title);
		sessionListFragment.filterQuery = filterQuery;
		sessionListFragment.setTitleUpdateAllowed(true);
        sessionListFragment.setParameters(getParameters());
        sessionListFragment.setTracksQuery(getParameters().getString("tracksQuery"));
		sessionListFragment.setEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		return sessionListFragment;
	}




    /**
     * Walks from the event start day by day and keeps only days that have sessions, so the page
     * index can differ from the day offset.
     */
    private ArrayList<PageViewerItem> getDateSpinnerList() {

        ArrayList<PageViewerItem> spinnerList = new ArrayList<>();
        float totalDays = EventsManager.getInstance().getTotalEventDays();
        long eventStartTime = EventsManager.getInstance().getEventStartTimeInMillis();

        // The bound is inclusive: totalDays 2.5 checks offsets 0, 1 and 2, three days.
        for (int i = 0; i <= ((int) totalDays); i++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(eventStartTime);
            day.add(Calendar.DATE, i);
            long currentMillis = day.getTimeInMillis();
            Cursor cursorForSessionDay = DatabaseUtils.getCursorForSessionDay(getActivity(),currentMillis, null);
            if (cursorForSessionDay != null && cursorForSessionDay.getCount() > 0) {
                spinnerList.add(new PageViewerItem(getActivity(), currentMillis));
            }
            if (cursorForSessionDay != null) {
                // Each day's cursor is used only for its count and closed at once.
                cursorForSessionDay.close();
            }
        }

        return spinnerList;
    }

	/**
	 * While the timetable is in sessionsContainer, the menu, item clicks and action bar visibility
	 * all come from it; otherwise this fragment's defaults apply.
	 */
	@Override
    public void onCreateOptionsMenu(ActionBarMenu menu,MenuInflater inflater) {
		BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
		if(fragment != null){
			fragment.onCreateOptionsMenu(menu,inflater);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
		if(fragment != null){
			return fragment.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean shouldDisplayActionBar() {
		BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
		if(fragment != null){
			return fragment.shouldDisplayActionBar();
		}
		return super.shouldDisplayActionBar();
	}
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	private void showHelpOverLay() {
			dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.sessions_list_overlay);
			RelativeLayout overLay = (RelativeLayout) dialog.findViewById(R.id.sessions_overlay_layout);
			// A tap anywhere on the overlay dismisses it and records that it was shown.
			overLay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							dismissDialog();
						}
				});
			MegTextView text = (MegTextView) dialog.findViewById(R.id.sessions_overlay_text);
			text.setText(LocalizationManager.getString("sessions_overlay_text"));
	}
    public void dismissDialog(){
        SharedPreferences preferences = EventsManager.getEventSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sessions_overlay_displayed", true);
        editor.apply();
        dialog.dismiss();
    }
    /**
     * Position 0 is a single "all tracks" entry; the track rows follow from the cursor, so spinner
     * position equals track row plus one.
     */
    private MultiAdapter getTracksAdapter(){
	MultiAdapter multiAdapter = new MultiAdapter();
	
	multiAdapter.addAdapter(AdapterFactory.getArrayAdapterForSessionsFilterTitle(getActivity(), ListViewFragmentUtils.getFilterSpinnerLayout(), new String[]{LocalizationManager.getString("all_tracks")}));
	
	// The cursor is null until onLoadFinished supplies the tracks.
	tracksAdapter = new CustomSimpleCursorAdapter(getActivity(), ListViewFragmentUtils.getFilterSpinnerLayout(), null, new String[]{EntityColumns.TRACK.TITLE}, new int[]{android.R.id.text1}) {
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			if(title != null){
				title.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
			}
			Cursor curr = (Cursor)getItem(position);
			if (curr != null) {
				String color = curr.getString(curr.getColumnIndex(EntityColumns.TRACK.COLOR));

				View colorContainer = view.findViewById(R.id.spinnerColorContainer);
				if (colorContainer != null) {
					if (!TextUtils.isEmpty(color)) {
						colorContainer.setVisibility(View.VISIBLE);
						// The track color column holds an integer color value; an empty value
						// hides the swatch.
						colorContainer.setBackgroundColor(Integer.parseInt(color));
					} else {
						colorContainer.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}
	};
	multiAdapter.addAdapter(tracksAdapter);

	return multiAdapter;
}
private void loadListsForSelection(Cursor curr) {
	String trackUuid = curr.getString(curr.getColumnIndex(EntityColumns.TRACK.UUID));
	// Builds a clause such as session-table.track-uuid='abc'; getSelectedSpinnerPosition later
	// strips the prefix back off this exact form.
	filterQuery = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION) + "." + EntityColumns.TRACK_UUID + "='" + trackUuid + "'";
    getParameters().putString(FILTER_QUERY, filterQuery);
    // Triggers recreation of all day pages through POSITION_NONE.
    sessionsPagerAdapter.notifyDataSetChanged();
}

private void loadListsForAllTracks(){
	filterQuery = null;
    getParameters().putString(FILTER_QUERY, filterQuery);
    sessionsPagerAdapter.notifyDataSetChanged();
}
/**
 * Maps the saved filter back to a spinner position by scanning track rows from last to first.
 */
private int getSelectedSpinnerPosition(Cursor trackCursor,String overRideQuery){
	if(overRideQuery!=null){
        int selectionPosition=trackCursor.getCount();
	    // Removing the prefix leaves the uuid with its closing quote, for example "abc'", hence
	    // the startsWith comparison below.
	    String uuid=overRideQuery.replace(DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION) + "." + EntityColumns.TRACK_UUID + "='","");
	    // Positioning after the last row makes the first moveToPrevious land on the last track.
	    trackCursor.moveToPosition(selectionPosition);
	    while(trackCursor.moveToPrevious()){
	    	ContentValues tempCv=new ContentValues();
	    	DatabaseUtils.copyCursorToContentValues(trackCursor, tempCv);
	    	if(uuid.startsWith(tempCv.getAsString(EntityColumns.UUID))){
	    	  // With 3 tracks and a match at row 1: start at 3, row 2 misses and gives 2, row 1
	    	  // matches and returns 2, the spinner slot after "all tracks".
	    	  return selectionPosition;
	    	}else{
	    	selectionPosition--;
	    	}
	    }
	    // No match counts down to 0, the "all tracks" entry.
	    return selectionPosition;
	}else{
		return 0;
	}
}
 private void setUpFilterSpinner(View rootView){
	if(rootView == null){
		return;
	}
	filterSpinner = (Spinner) rootView.findViewById(R.id.tracks_filter_spinner);
	filterSpinner.setAdapter(getTracksAdapter());
	// Starts on "all tracks" without animation; the real selection is restored once tracks load.
	filterSpinner.setSelection(0, false);
	filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    Object curr = parent.getSelectedItem();
		    // Track rows come back as a Cursor and the "all tracks" entry does not, which
		    // separates the two cases.
		    if(curr instanceof Cursor){
			   loadListsForSelection((Cursor)curr);
		    }else{
			   loadListsForAllTracks();   
		    }	
		}
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});
}


    private void setViewPagerAdaptor(View rootView) {
        if(rootView==null){
            return;
        }
        viewPager = (ViewPager) rootView.findViewById(R.id.sessionsContainerPager);
        if (viewPager == null)
            return;

        ArrayList<PageViewerItem> dateList = getDateSpinnerList();
        sessionsPagerAdapter = new SessionsPagerAdapter(getChildFragmentManager(), dateList);
        viewPager.setAdapter(sessionsPagerAdapter);
	// Keeps up to three pages on each side of the current one alive.
	viewPager.setOffscreenPageLimit(3);
        SlidingTabLayout pageTitleLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        pageTitleLayout.setDistributeEvenly(true);
        pageTitleLayout.setShowLargerText(true);
        for (int i = 0; i < dateList.size(); i++) {
            // Tab titles come from PageViewerItem.toString(), not from getPageTitle.
            pageTitleLayout.setCustomTitle(i, dateList.get(i).toString());
        }
        pageTitleLayout.setViewPager((ViewPager) rootView.findViewById(R.id.sessionsContainerPager));
        pageTitleLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
        scrollToCurrentDay(viewPager, dateList);
    }
    
    private void restartLoaders(String filterURL) {
		// Restarting discards earlier results, so onCreateLoader runs again and the spinner gets a
		// fresh cursor.
		getLoaderManager().restartLoader(TRACK_FILTER_QUERY_ID, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

		if(id == TRACK_FILTER_QUERY_ID){
			// Loads the tracks used by sessions matching query, which fill the filter spinner.
			return DBQueriesProvider.getTracksQueryForEntity(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION,query).toCursorLoader(getActivity());
		}else{
			return DBQueriesProvider.getTracksQueryForEntity(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.TRACK,query).toCursorLoader(getActivity());
		}	
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == TRACK_FILTER_QUERY_ID){
			// changeCursor swaps in the new cursor and closes the previous one.
			tracksAdapter.changeCursor(cursor);
			// Animated selection fires the listener, so the restored track filter is applied to
			// the pages again.
			filterSpinner.setSelection(getSelectedSpinnerPosition(cursor,filterQuery), true);
			tracksAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
