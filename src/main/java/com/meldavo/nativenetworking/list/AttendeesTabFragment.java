package com.meldavo.nativenetworking.list;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.tags.FetchTagsFromServerTask;
import com.meldavo.nativenetworking.tags.Tag;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.SlidingTabLayout;
import com.meldavo.widget.DeactivateViewPager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment displays a list of attendees data in db. The data from server syncing only if it has not been pulled
 * within the last minute.
 * <p/>
 * These are the steps to when this fragment comes on screen.
 * - Populate attendees list from db.
 * - Fetch tags from server and display tabs if any and cache it.
 * - In the background, fetch attendee data from server and update db.
 * <p/>
 * When user changes connection state :
 * - Whenever connection come back on line, the attendees list fetch from server silently if it hasn't fetched within the last minute.
 * Attendees are queried from server.
 */
public class AttendeesTabFragment extends BaseFragment {

    /** Key to store tags list string from server. */
    private static final String CACHED_TAGS_KEY = "CACHED_TAGS_KEY";

    /**
     * Assigned in onActivityCreated; the tags receiver also reads it and checks for null first.
     */
    private SharedPreferences preferences;
    private AttendeesListPagerAdapter attendeeListPagerAdapter;
    private DeactivateViewPager attendeesListViewPager;
    private SlidingTabLayout slidingTabLayout;

    /** Network not connectivity view related fields. */
    private ViewGroup layoutNotConnected;

    /**
     * Constructor.
     *
     * @param megLink meglink of this fragment
     */
    public AttendeesTabFragment(String megLink) {
        setFragmentMegLink(megLink);
    }

    /**
     * Empty constructor used by the system when it recreates the fragment.
     */
    public AttendeesTabFragment() {
    }

    @Override
    protected int getFragmentOrientation() {
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.attendees_tab_list_view_fragment);

        // Trigger a sync of attendees.
        AttendeesSyncManager.getInstance(getActivity()).sync();
    }

    /**
     * Tabs are built first from the cached tag JSON, so they show without waiting for the server.
     * The receiver rebuilds them only when the fresh tags differ from the cache.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preferences = ApplicationManager.getAppSharedPreferences(getActivity());
        initViews(getView());
        ArrayList<Tag> tagTitles = new ArrayList<>();
        // With nothing cached, the tab list holds only All.
        final String cachedTags = preferences.getString(CACHED_TAGS_KEY, null);
        if (cachedTags != null) {
            tagTitles = TagsManager.retrieveAvailableTagsListFromJsonString(cachedTags);
        }
        // Adding All to the beginning of the list.
        tagTitles.add(0, new Tag("All"));
        // All is always at index 0, so the first tab is the unfiltered list; getListFragment gives
        // it a null query.
        setViewPagerAdaptor(tagTitles);

        fetchSectionsFromServer();
        // The offline banner is set from the current state here; later changes arrive through
        // handleNetworkStateChange.
        handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);
    }

    /**
     * Returns without binding when there is no view. The pager field then stays null and
     * setViewPagerAdaptor does nothing.
     */
    private void initViews(final View layout) {
        if (layout == null) {
            return;
        }
        attendeesListViewPager = ((DeactivateViewPager) layout.findViewById(R.id.attendeesListContainerPager));
        // Keeps one page on each side of the current tab alive.
        final int MAX_PAGES = 1;
        attendeesListViewPager.setOffscreenPageLimit(MAX_PAGES);
        attendeesListViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every tab switch asks for a refresh, but fetchSectionsFromServer drops it if the
                // last fetch was under a minute ago.
                fetchSectionsFromServer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        slidingTabLayout = (SlidingTabLayout) layout.findViewById(R.id.attendees_sliding_tabs);
        layoutNotConnected = (ViewGroup) layout.findViewById(R.id.layout_not_connected);
        final TextView txtNotConnect = (TextView) layout.findViewById(R.id.txt_not_connected);
        if (txtNotConnect != null) {
            txtNotConnect.setText(LocalizationManager.getString("no_internet_connection"));
        }

    }

    /**
     * An empty title falls back to the related_attendees string. Otherwise the current title is
     * used as a localization key and replaced by its translation.
     */
    public void setTitle() {
        if (TextUtils.isEmpty(title)) {
            // Set the title in the actionbar so the user does not see a blank title when loading.
            title = LocalizationManager.getString("related_attendees");
        } else {
            title = LocalizationManager.getString(title);
        }

        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Depending on which tab is selected, the proper attendee will be displayed.
     *
     * @param title Selected attendee group
     * @param query Query string
     * @return fragment Corresponding NetworkingBaseFragment
     */
    private BaseFragment getListFragment(final String title, final String query) {
        // Matching is exact, so only the All tab and the localized me tab take those branches.
        NetworkingBaseFragment fragment;
        if (title.equals("All")) {
            fragment = AttendeesListFragment.newInstance(null);
        } else if (title.equals(getResources().getString(R.string.me))) {
            // Checking if user is loggedIn or not.
            Attendee loggedInAttendee = EventsManager.getInstance().getLoggedAttendee();
            if (loggedInAttendee != null) {
                // User is loggedIn, so showing the detail view of the logged attendee.
                fragment = AttendeeDetailViewFragment.getInstance("meglink://attendees/" + loggedInAttendee.getUuid());
            } else {
                // With no logged-in attendee, this tab falls back to a list filtered by its query.
                fragment = AttendeesListFragment.newInstance(query);
            }
        } else {
            fragment = AttendeesListFragment.newInstance(query);
        }
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(final ActionBarMenu actionBarMenu, final MenuInflater menuInflater) {
        // Menu handling is delegated to the child fragment in sessionsContainer; with none there,
        // no items are added.
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (fragment != null) {
            fragment.onCreateOptionsMenu(actionBarMenu, menuInflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);

        if (fragment != null) {
            return fragment.onOptionsItemSelected(menuItem);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Sets up the pager adapter and the tab titles for the given tags.
     *
     * @param tagTitles List of tags to show as tabs.
     */
    private void setViewPagerAdaptor(final ArrayList<Tag> tagTitles) {
        if (attendeesListViewPager == null) {
            return;
        }

        // A new adapter is created on every call, so all tabs are rebuilt whenever the tags
        // change.
        attendeeListPagerAdapter = new AttendeesListPagerAdapter(getChildFragmentManager(), tagTitles);
        attendeesListViewPager.setAdapter(attendeeListPagerAdapter);
        slidingTabLayout.setTabMinimumWidth(110);
        slidingTabLayout.setDistributeEvenly(true);
        // The adapter constructor may have appended the Me tag to this same list, so this loop
        // titles that tab too. Index ii matches the adapter position.
        for (int ii = 0; ii < tagTitles.size(); ii++) {
            slidingTabLayout.setCustomTitle(ii, LocalizationManager.getString(tagTitles.get(ii).getTitle()));
        }
        slidingTabLayout.setViewPager(attendeesListViewPager);
        slidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the tags fetch starts, so a tags broadcast that
        // follows this fetch finds it in place.
        registerBroadcastReceivers();
        fetchTagsFromServer();
        setTitle();
    }

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        super.onPause();
    }

    private void fetchTagsFromServer() {
        new FetchTagsFromServerTask(getActivity()).execute();
    }

    /**
     * Fetch sections from server. Don't update them more than once per min.
     */
    private void fetchSectionsFromServer() {
        // Throttle: a request goes out only when more than 60000 ms have passed since the stored
        // time. For example, a last fetch at 1,000,000 ms allows the next one only after 1,060,000
        // ms. A stored 0 (never fetched) always passes.
        SharedPreferences prefs = ApplicationManager.getAppSharedPreferences(getContext());
        final long lastFetchTime = prefs.getLong("SHARED_PREFERENCE_LAST_ATTENDEEA_FETCH_TIME", 0);

        if ((lastFetchTime + TimeUnit.SECONDS.toMillis(60)) < System.currentTimeMillis()) {
            // Errors are dropped without any handling.
            final AttendeeInfoRequest sectionRequest = AttendeeInfoRequest.newRequest(getActivity(), jsonArrayVolleyListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final Request request, final VolleyError volleyError) {}
            });

            getVolley().sendJSONRequest(sectionRequest);
            // The timestamp is written when the request is sent, not when it succeeds, so a failed
            // request still blocks another try for a minute.
            prefs.edit().putLong("SHARED_PREFERENCE_LAST_ATTENDEEA_FETCH_TIME", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Runs after the section list response. It sends one content request per section label
     * currently stored in the database.
     */
    private void fetchEachSectionFromServer() {
        // Query the updated sections from db
        for (ContentValues contentValues : AttendeeSectionQueries.getInstance(getContext()).getAllSection()) {
            final String label = contentValues.getAsString("LABEL");

            final AttendeeSectionContentRequest contentRequest = AttendeeSectionContentRequest.newRequest(getActivity(), label, null, jsonObjectVolleyListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final Request request, final VolleyError volleyError) {}
            }, hashCode());

            // No requests go out when getVolley() returns null.
            if (getVolley() != null) {
                getVolley().sendJSONRequest(contentRequest);
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen tab fragments and keeps only their saved
     * state.
     */
    private class AttendeesListPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Tag> tags;

        AttendeesListPagerAdapter(FragmentManager fragmentManager, ArrayList<Tag> tagsArrayList) {
            super(fragmentManager);
            // The list is kept by reference and Me is appended to it, so the caller's list grows
            // too and Me always comes last.
            this.tags = tagsArrayList;
            // Checking if user is logged in or not and adding 'ME' Tab to the tags List.
            if (EventsManager.getInstance().getLoggedAttendee() != null) {
                this.tags.add(new Tag(getResources().getString(R.string.me)));
            }
        }

        /**
         * Each tab's query is a LIKE filter on TAGS. For example, title Bob's gives TAGS like
         * '%Bob''s%'.
         */
        @Override
        public Fragment getItem(int position) {
            // Quotes in the tag title are escaped for the SQL literal.
            return getListFragment(tags.get(position).getTitle(), "TAGS like '%" + tags.get(position).getTitle().replace("'", "''") + "%'");
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tags.get(position).getTitle();
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    // ------------------------------------ BroadcastReceivers Manipulations Starts
    private void registerBroadcastReceivers() {
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_TAGS_FETCHED_FROM_SERVER"));
    }

    private void unregisterBroadcastReceivers() {
        // Failures are logged and swallowed, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        try {
            //Unregister broadcast receivers if any.
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (final Exception ex) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_TAGS_FETCHED_FROM_SERVER")) {
                // Show the dynamic tab.
                String tagsListJson = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                String cachedTags = null;
                if (preferences != null) {
                    cachedTags = preferences.getString(CACHED_TAGS_KEY, null);
                }

                // Comparison is case-sensitive, so JSON differing only in letter case rebuilds
                // the tabs. A null cache always counts as changed.
                if (tagsListJson != null && !tagsListJson.equals(cachedTags)) {
                    // Tags changed, rebuild the tabs and cache the new tags.
                    ArrayList<Tag> tagTitles = TagsManager.retrieveAvailableTagsListFromJsonString(tagsListJson);
                    // Adding All just to check in #getListFragment() method
                    tagTitles.add(0, new Tag("All"));
                    setViewPagerAdaptor(tagTitles);
                    // The cache is written after rebuilding, so onActivityCreated starts from
                    // these tags next time.
                    preferences.edit().putString(CACHED_TAGS_KEY, tagsListJson).apply();
                }
            }
        }
    };
    // ------------------------------------ BroadcastReceivers Manipulations Ends


    private Response.Listener<JSONArray> jsonArrayVolleyListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final Request<JSONArray> request, final JSONArray jsonArray, final Response<JSONArray> response) {
            // Only a successful section list response starts the per-section content requests; the
            // array itself is not read here.
            fetchEachSectionFromServer();
        }
    };

    private Response.Listener<JSONObject> jsonObjectVolleyListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final Request<JSONObject> request, final JSONObject jsonObject, final Response<JSONObject> response) {
            // Should ideally do something, but for now just allow the cursors to update.
        }
    };

    @Override
    protected void handleNetworkStateChange(final boolean wasOnline, final boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);
        // Only handle this if a change has occurred
        if (wasOnline == false && isOnline == true) {
            fetchTagsFromServer();
            fetchSectionsFromServer();
        }

        // The banner is updated on every call, even when the state did not change.
        handleViewLayout(isOnline);
    }

    /**
     * Display the appropriate view layout, based on network state.
     *
     * @param isOnline boolean
     */
    private void handleViewLayout(final boolean isOnline) {
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }
}
