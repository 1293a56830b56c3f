/*
 * Shows EventsManager's non-hidden events in a list with optional upcoming and past tabs, a search
 * box and a pull-to-refresh spinner. onCreateView binds the views and calls
 * createEventsListLayout, which measures the full list to decide whether tabs are shown and stores
 * each tab's event list in that tab button's tag. Tab clicks and a cleared search reload the
 * adapter from the tag of currentTabSelectedView. Search swaps in one merged list of matches and
 * hides the tabs. While the fragment is resumed, a broadcast receiver repaints single rows on the
 * main thread, toggles the spinner or rebuilds the whole layout.
 */
package com.meldavo.listview;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.EventListItemAdapter;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseActivity;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

public class EventsListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Replaced on every configureListView call; updateViewAppearance always repaints rows through
     * the most recent one.
     */
    private EventListItemAdapter eventListItemAdapter;

    /**
     * The tab button whose tag holds the list being shown, or null when tabs are off. It survives
     * rebuilds, so createEventsListLayout keeps the user's tab and a cleared search returns to it.
     */
    private View currentTabSelectedView;

    /**
     * Set by configureTabsVisibility from the measured list height and by searchEventsList. It is
     * passed into each new adapter and also decides whether onCreateOptionsMenu adds the search
     * item.
     */
    private boolean eventsListTabsEnabled;

    private SearchView searchView;

    /**
     * True only while a non-empty query's results are shown; each new adapter receives it, so it
     * must be set before configureListView runs.
     */
    private boolean searchEventsListEnabled;

    /**
     * Stays white until onCreateView derives a contrasting color from the primary color;
     * configSearchBar tints the search icon with it.
     */
    private int forgroundColor = Color.WHITE;

    ListView listView;

    View eventsListTabs;

    View bottomUpcomingTabLine;

    View bottomPastTabLine;

    private RadioButton upcomingEventsButton;

    private RadioButton pastEventsButton;

    View pastEventsLayout;

    View upcomingEventsLayout;

    TextView txtEmptyEventsTextView;

    SwipeRefreshLayout swipeRefreshLayout;

    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.events_list_fragment,
                container, false);

        listView = (ListView) fragmentView.findViewById(android.R.id.list);
        eventsListTabs = fragmentView.findViewById(R.id.eventsListTabs);
        bottomUpcomingTabLine = fragmentView.findViewById(R.id.bottom_upcoming_tab_line);
        bottomPastTabLine = fragmentView.findViewById(R.id.bottom_past_tab_line);
        upcomingEventsButton = (RadioButton) fragmentView.findViewById(R.id.rdBtnUpcomingEvents);
        pastEventsButton = (RadioButton) fragmentView.findViewById(R.id.rdbPastEvents);
        pastEventsLayout = fragmentView.findViewById(R.id.pastEventsLayout);
        upcomingEventsLayout = fragmentView.findViewById(R.id.upcomingEventsLayout);
        txtEmptyEventsTextView = (TextView) fragmentView.findViewById(R.id.txtNoEvents);
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
        // setColorScheme takes color resource ids; the spinner cycles through these four colors.
        swipeRefreshLayout.setColorScheme(R.color.swip_refresh_layout_1, R.color.swip_refresh_layout_2,
                R.color.swip_refresh_layout_3, R.color.swip_refresh_layout_4);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Masks off the alpha byte and formats the remaining RGB as six hex digits, e.g.
        // 0xFF3366CC becomes "#3366CC", which ColorUtils turns into a matching foreground color.
        forgroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(String.format("#%06X", (0xFFFFFF & EventsManager.getInstance().getPrimaryColor())));

        // With the list on screen, no event counts as the open one.
        EventsManager.getInstance().setCurrentEvent(null);

        // Must run after the views above are bound, because it fills, shows and hides them.
        createEventsListLayout();

        configureActionBar();

        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Registration happens in onResume, so each resume is paired with this. unregisterReceiver
        // throws if the receiver is not registered, so the exception is logged rather than propagated.
        unregisterBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregisterBroadcastReceivers in onPause, so the receiver only listens while
        // the fragment is resumed.
        registerBroadcastReceivers();

        ((BaseActivity) getActivity()).performAppConfigurationUpdate(false, false);
    }

    private void configureActionBar() {

        // The toolbar lives in the host activity's layout, so it is looked up there; a layout
        // without one is left alone.
        final Toolbar mToolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        if (mToolBar != null) {
            mToolBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Register Broadcast Receivers
     */
    private void registerBroadcastReceivers() {
        // Each action added here has a matching case in broadcastReceiver.onReceive; an action
        // missing from this filter never reaches the receiver.
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter
                .addAction("BROADCAST_EXTRACT_EVENT_CONTENT_STARTED");
        broadcastIntentFilter
                .addAction("BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED");
        broadcastIntentFilter
                .addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED");
        broadcastIntentFilter
                .addAction("BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO");
        broadcastIntentFilter
                .addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED");
        broadcastIntentFilter
                .addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED");
        broadcastIntentFilter
                .addAction("BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO");
        broadcastIntentFilter
                .addAction("BROADCAST_EVENT_STATUS_UPDATED");

        broadcastIntentFilter
                .addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED");
        broadcastIntentFilter
                .addAction("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED");
        broadcastIntentFilter
                .addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED");
        broadcastIntentFilter
                .addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
        broadcastIntentFilter
                .addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");


        //Permissions Broadcasts
        broadcastIntentFilter.addAction("BROADCAST_UPDATE_PERMISSIONS_FINISHED");

        // Registered with the activity rather than the fragment, so onPause must unregister it
        // from the same activity.
        this.getActivity().registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    /**
     * Unregister Broadcast Receivers
     */
    private void unregisterBroadcastReceivers() {
        try {
            if (broadcastReceiver != null)
                getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            // Only the message is logged; the exception itself is dropped.
            LoggingUtils.logMessage("Error unregistering broadcast receivers",
                    null);
        }
    }

    private void configureListView(ArrayList<Event> itemsList) {
        // A fresh adapter is built on every call and carries the current tab and search flags, so
        // callers that change those flags do so before calling this.
        eventListItemAdapter = new EventListItemAdapter(this.getActivity(),
                R.layout.events_list_item, itemsList, isEventsListTabsEnabled(), isSearchEventsListEnabled());

        // configureListView runs many times on the same list view; this check keeps exactly one
        // footer instead of adding one per call.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(getListFooterView());
        }

        listView.setAdapter(eventListItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter puts the Event and its content status on each row as view tags; a
                // clicked view with no status tag is ignored.
                Event event = (Event) view.getTag(EventListItemAdapter.EVENT_TAG);

                Event.EventContentStatus eventContentStatus = (Event.EventContentStatus) view.getTag(EventListItemAdapter.EVENT_CONTENT_STATUS_TAG);

                if (eventContentStatus != null) {

                    switch (eventContentStatus) {

                        case Undefined:
                        case ContentNotOnDevice:

                            EventsListActivity baseActivity = ((EventsListActivity) getActivity());

                            // While the activity is updating the app configuration, a click on an
                            // event without local content does nothing.
                            if (!(baseActivity.isAppPerformingConfigurationUpdate())) {
                                event.downloadContent(getActivity());
                            }

                            break;

                        case ContentOnDevice:

                            // Content already on the device opens the event directly instead of
                            // downloading it.
                            FragmentUtils.launchEvent(event, getActivity(), null);
                            break;

                    }
                }

            }
        });

    }

    /**
     * Inflated with no parent; getTotalHeightofListView counts each footer as 35 dp rather than
     * measuring this view.
     */
    private View getListFooterView() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.events_list_footer, null, false);
        return view;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "BROADCAST_EXTRACT_EVENT_CONTENT_STARTED":
                case "BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED":
                case "BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED":
                case "BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO":
                case "BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED":
                case "BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED":
                case "BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO": {


                    // Progress and status broadcasts name the event they concern; without an
                    // identifier there is no row to repaint, so the broadcast is dropped.
                    String eventIdentifier = intent
                            .getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER");

                    if (eventIdentifier == null) {
                        return;
                    }

                    updateViewAppearance(eventIdentifier);

                }
                break;

                case "BROADCAST_EVENT_STATUS_UPDATED": {

                    String eventIdentifier = intent
                            .getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER");

                    // The identifier goes straight to updateViewAppearance, which looks the event
                    // up inside a runnable posted to the main thread.
                    updateViewAppearance(eventIdentifier);

                }

                break;

                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED": {
                    // The spinner is only shown when no configuration update and no content
                    // download or extraction is running. The host is the EventsListActivity.
                    if (EventsManager.getInstance().isEventsListEnabled() && !(((EventsListActivity) getActivity()).isAppPerformingConfigurationUpdate())
                            && (!EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted())) {
                        startEventsListRefreshingAnimation();

                    }
                }

                break;

                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED": {

                    // Defaults to false when the extra is absent; then only the spinner stops and
                    // the list is left as it is.
                    boolean updateExists = intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false);

                    stopEventsListRefreshingAnimation();

                    if (updateExists) {
                        // The configuration changed, so the events, the tabs and the adapter are
                        // rebuilt from EventsManager.
                        createEventsListLayout();
                    }

                }

                break;

                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED":
                case "BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED":
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED":

                    // On any of these failures the spinner stops and every event known to
                    // EventsManager has its row repainted, each through its own posted runnable.
                    stopEventsListRefreshingAnimation();

                    //Refresh all events
                    ArrayList<Event> tmpEvents = EventsManager.getInstance().getEvents();

                    if (tmpEvents != null) {
                        for (Event tmpEvent : tmpEvents) {
                            updateViewAppearance(tmpEvent.getIdentifier());
                        }

                    }

                    break;

                case "BROADCAST_UPDATE_PERMISSIONS_FINISHED":

                    // A finished permissions update rebuilds the whole list, the same way a
                    // configuration update that found changes does.
                    createEventsListLayout();

                    break;

            }

        }
    };

    /**
     * The first adapter holds every visible event so that configureTabsVisibility can measure the
     * full list; only after that, if tabs are on, does the adapter switch to the selected tab's
     * own list.
     */
    public void createEventsListLayout() {
        ArrayList<Event> events = EventsManager.getInstance().getUpcomingAndPastEvents();

        ArrayList<Event> nonHiddenEvents = EventsManager.getInstance().getNonHiddenEvents(events);

        if (nonHiddenEvents.size() > 0) {
            // A rebuild leaves search mode, so the adapter below is built in normal mode even if a
            // query was active.
            setSearchEventsListEnabled(false);

            // Must run before configureTabsVisibility, which measures the list through this
            // adapter.
            configureListView(nonHiddenEvents);

            configureTabsVisibility();

            txtEmptyEventsTextView.setVisibility(View.GONE);

            if (isEventsListTabsEnabled()) {
                eventsListTabs.setVisibility(View.VISIBLE);
                // Both underline views get the primary color but stay hidden; the selected tab is
                // marked by its background drawable instead.
                int selectedTabBackgroundColor = EventsManager.getInstance().getPrimaryColor();

                bottomUpcomingTabLine.setBackgroundDrawable(new ColorDrawable(selectedTabBackgroundColor));

                bottomUpcomingTabLine.setVisibility(View.GONE);

                bottomPastTabLine.setBackgroundDrawable(new ColorDrawable(selectedTabBackgroundColor));

                bottomPastTabLine.setVisibility(View.GONE);

                ArrayList<Event> upcomingEvents = EventsManager.getInstance().getUpComingEvents();

                upcomingEvents = EventsManager.getInstance().getNonHiddenEvents(upcomingEvents);

                // The tags hold the lists each tab shows; the tab click listener and
                // searchEventsList read them back through currentTabSelectedView.
                upcomingEventsButton.setTag(EventsManager.getInstance().getNonHiddenEvents(upcomingEvents));

                upcomingEventsButton.setEnabled(true);

                upcomingEventsButton.setOnClickListener(selectEventTabListener);

                upcomingEventsButton.setText(LocalizationManager
                        .getString("upcoming_events"));

                ArrayList<Event> pastEvents = EventsManager.getInstance().getPastEvents();

                pastEvents = EventsManager.getInstance().getNonHiddenEvents(pastEvents);

                pastEventsButton.setTag(pastEvents);

                pastEventsButton.setEnabled(true);

                pastEventsButton.setOnClickListener(selectEventTabListener);

                pastEventsButton.setText(LocalizationManager
                        .getString("past_events"));


                // A tab chosen before keeps its selected look across rebuilds; on the first build
                // the upcoming tab becomes the default selection.
                if (currentTabSelectedView != null) {
                    currentTabSelectedView.setBackgroundDrawable(setRadioButtonSelected());

                } else {
                    upcomingEventsButton.setBackgroundDrawable(setRadioButtonSelected());

                    currentTabSelectedView = upcomingEventsButton;

                }

                //hide the tab if no past events exist, show it again once some do
                if (pastEvents != null && pastEvents.size() == 0) {
                    pastEventsLayout.setVisibility(View.GONE);
                    pastEventsButton.setVisibility(View.GONE);
                    // The past tab is being hidden, so if it was selected, the selection falls
                    // back to the upcoming tab.
                    if (currentTabSelectedView == pastEventsButton) {
                        currentTabSelectedView = upcomingEventsButton;
                        upcomingEventsButton.setBackgroundDrawable(setRadioButtonSelected());
                    }
                } else {
                    pastEventsLayout.setVisibility(View.VISIBLE);
                    pastEventsButton.setVisibility(View.VISIBLE);
                }


                // This check runs after the past check, so with no upcoming events the past tab
                // takes the selection, e.g. 0 upcoming and 4 past events opens on the 4 past ones.
                if (upcomingEvents != null && upcomingEvents.size() == 0) {

                    //upcoming events is empty
                    upcomingEventsLayout.setVisibility(View.GONE);
                    upcomingEventsButton.setVisibility(View.GONE);

                    currentTabSelectedView = pastEventsButton;

                    pastEventsButton.setBackgroundDrawable(setRadioButtonSelected());

                } else {
                    upcomingEventsLayout.setVisibility(View.VISIBLE);
                    upcomingEventsButton.setVisibility(View.VISIBLE);
                }


            } else {
                eventsListTabs.setVisibility(View.GONE);

                // Without tabs, the adapter built above with every visible event stays in place.
                currentTabSelectedView = null;

            }

            if (currentTabSelectedView != null) {
                // Replaces the all-events adapter with the selected tab's list, e.g. a selected
                // past tab tagged with 3 events gives a 3-row list.
                configureListView((ArrayList<Event>) currentTabSelectedView.getTag());
            }

        } else {

            // With no visible events the list is emptied, the tabs are hidden and the message is
            // shown.
            configureListView(nonHiddenEvents);
            eventsListTabs.setVisibility(View.GONE);
            txtEmptyEventsTextView.setText(LocalizationManager.getString("no_events"));
            txtEmptyEventsTextView.setVisibility(View.VISIBLE);

        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void configureTabsVisibility() {
        //If the list view is too small, we do not draw the events tabs
        int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        TypedValue tv = new TypedValue();

        // Resolves the theme's action bar height attribute and converts it to pixels with the
        // current display metrics.
        getActivity().getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = TypedValue
                .complexToDimensionPixelSize(tv.data, getResources()
                        .getDisplayMetrics());

        int totalListviewHeight = getTotalHeightofListView();

        // Tabs are shown only when the list plus the action bar would overflow the screen; on a
        // 1920 px screen with a 168 px bar, a 1500 px list gives 1668 < 1920 and tabs are off,
        // while 1800 px gives 1968 and tabs are on.
        if ((totalListviewHeight + actionBarHeight) < screenHeight) {
            setEventsListTabsEnabled(false);
        } else {
            setEventsListTabsEnabled(true);
        }
    }

    /**
     * An empty query returns to tab mode. Any other query filters the non-hidden upcoming and past
     * events, stores both results in EventsManager and shows them together as one untabbed list.
     */
    private void searchEventsList(String textQuery) {
        txtEmptyEventsTextView.setVisibility(View.GONE);

        if (textQuery == null || TextUtils.isEmpty(textQuery)) {
            // Clearing the query turns tabs on and shows the tab bar, then reloads the selected
            // tab's list if there is one.
            setEventsListTabsEnabled(true);
            eventsListTabs.setVisibility(View.VISIBLE);
            setSearchEventsListEnabled(false);

            if (currentTabSelectedView != null) {
                configureListView((ArrayList<Event>) currentTabSelectedView.getTag());
            }

        } else {

            // search upcoming events list
            ArrayList<Event> events = EventsManager.getInstance().getUpComingEvents();
            ArrayList<Event> tempUpcomingEvents = new ArrayList<>();

            events = EventsManager.getInstance().getNonHiddenEvents(events);

            for (Event event : events) {
                // An event matches when the query is a case-insensitive substring of its title,
                // start date, end date or location text, e.g. "ber" matches the location "Berlin".
                if (event.getListItemTitleText().toLowerCase()
                        .contains(textQuery.toLowerCase())

                        || event.getStartDate().toLowerCase().contains(textQuery.toLowerCase())

                        || event.getEndDate().toLowerCase().contains(textQuery.toLowerCase())

                        || event.getListItemTitleText()
                        .toLowerCase()
                        .contains(textQuery.toLowerCase())

                        || event.getListItemLocationText()
                        .toLowerCase()
                        .contains(textQuery.toLowerCase())) {
                    tempUpcomingEvents.add(event);
                }
            }

            //search past events list
            events = EventsManager.getInstance().getPastEvents();
            ArrayList<Event> tmpPastEvents = new ArrayList<>();
            events = EventsManager.getInstance().getNonHiddenEvents(events);
            for (Event event : events) {
                if (event.getListItemTitleText().toLowerCase()
                        .contains(textQuery.toLowerCase())

                        || event.getStartDate().toLowerCase().contains(textQuery.toLowerCase())

                        || event.getEndDate().toLowerCase().contains(textQuery.toLowerCase())

                        || event.getListItemTitleText()
                        .toLowerCase()
                        .contains(textQuery.toLowerCase())

                        || event.getListItemLocationText()
                        .toLowerCase()
                        .contains(textQuery.toLowerCase())) {
                    tmpPastEvents.add(event);
                }
            }

            // Both filtered lists are also kept in EventsManager as its temporary past and
            // upcoming lists.
            EventsManager.getInstance().setTempPastEvents(tmpPastEvents);
            EventsManager.getInstance().setTempUpComingEvents(tempUpcomingEvents);

            // Upcoming matches come first, followed by past matches.
            ArrayList<Event> tempEvents = new ArrayList<>(tempUpcomingEvents);
            tempEvents.addAll(tmpPastEvents);

            setEventsListTabsEnabled(false);

            eventsListTabs.setVisibility(View.GONE);
            setSearchEventsListEnabled(true);
            configureListView(tempEvents);

            // The message hidden at the start of every search comes back only when nothing
            // matches.
            if (tempEvents.size() == 0) {
                txtEmptyEventsTextView.setText(LocalizationManager.getString("empty_search_text"));
                txtEmptyEventsTextView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Estimates the height that the list has (in pixels) if all items are shown
     *
     * @return the estimated height in pixels
     */
    private int getTotalHeightofListView() {

        // Needs an adapter already set, which configureListView supplies. The list is measured
        // without constraints, and that height is used as each row's height. For example, 200 px
        // with 6 items, a 2 px divider and one footer gives 1200 + 12 px plus 35 dp for the
        // footer.
        ListAdapter listViewAdapter = listView.getAdapter();

        int totalHeight;

        listView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        totalHeight = listView.getMeasuredHeight()
                * listViewAdapter.getCount();

        totalHeight += listViewAdapter.getCount() * listView.getDividerHeight();

        //Footer views height
        totalHeight += listView.getFooterViewsCount() * Utils.dpToPx(35, getActivity());

        return totalHeight;
    }

    private View.OnClickListener selectEventTabListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Remembered so that rebuilds and a cleared search come back to this tab.
            currentTabSelectedView = view;

            // The view id tells which tab was clicked; the two buttons swap their selected and
            // unselected backgrounds.
            if (view.getId() == R.id.rdbPastEvents) {

                pastEventsButton.setBackgroundDrawable(setRadioButtonSelected());
                upcomingEventsButton.setBackgroundDrawable(setRadioButtonUnSelected());
            } else if (view.getId() == R.id.rdBtnUpcomingEvents) {
                upcomingEventsButton.setBackgroundDrawable(setRadioButtonSelected());
                pastEventsButton.setBackgroundDrawable(setRadioButtonUnSelected());
            }

            // Shows the list stored in the clicked tab's tag by createEventsListLayout.
            configureListView((ArrayList<Event>) currentTabSelectedView.getTag());

        }

    };

    /**
     * Unselected look: the primary-color rectangle is inset 51 dp from the top, so it fills only
     * the part of the button below that. The selected drawable uses 41 dp and so shows 10 dp more
     * color.
     */
    private Drawable setRadioButtonUnSelected() {

        int strokeWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 51, getResources()
                        .getDisplayMetrics());

        ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
        mDrawable.getPaint().setColor(
                EventsManager.getInstance()
                        .getPrimaryColor());

        Drawable[] layers = new Drawable[1];
        layers[0] = mDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, strokeWidth, 0, 0);

        StateListDrawable stated = new StateListDrawable();
        // An empty state set matches every state, so the button draws this layer whatever its
        // pressed or checked state.
        stated.addState(new int[]{}, layerDrawable);

        return stated;
    }


    private Drawable setRadioButtonSelected() {
        int strokeWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 41, getResources()
                        .getDisplayMetrics());

        ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
        mDrawable.getPaint().setColor(
                EventsManager.getInstance()
                        .getPrimaryColor());

        Drawable[] layers = new Drawable[1];
        layers[0] = mDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, strokeWidth, 0, 0);

        StateListDrawable stated = new StateListDrawable();
        stated.addState(new int[]{}, layerDrawable);

        return stated;
    }

    private void performPermissionsUpdate() {

        // A permissions update is requested only when PermissionsManager reports that permissions
        // exist.
        if (PermissionsManager.getInstance(getActivity()).permissionsExist()) {
            PermissionsManager.getInstance(getActivity()).checkForPermissionsUpdates();
        }
    }

    public void startEventsListRefreshingAnimation() {
        // Turned on when prebundled extraction finishes while nothing else is running, and off
        // when any configuration or prebundled result broadcast arrives.
        swipeRefreshLayout.setRefreshing(true);

    }

    public void stopEventsListRefreshingAnimation() {
        swipeRefreshLayout.setRefreshing(false);
    }

    public boolean isSearchEventsListEnabled() {
        return searchEventsListEnabled;
    }

    public void setSearchEventsListEnabled(boolean searchEventsListEnabled) {
        this.searchEventsListEnabled = searchEventsListEnabled;
    }

    private boolean isEventsListTabsEnabled() {
        return eventsListTabsEnabled;
    }

    private void setEventsListTabsEnabled(boolean eventsListTabsEnabled) {
        this.eventsListTabsEnabled = eventsListTabsEnabled;
    }

    /**
     * Search runs on every text change as well as on submit; returning false leaves the
     * SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String text) {
        searchEventsList(text);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        searchEventsList(text);
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search item is added only if tabs are enabled when the menu is created.
        if (isEventsListTabsEnabled()) {
            searchView = new SearchView(getActivity());
            searchView.setOnQueryTextListener(this);

            configSearchBar(searchView);
            searchView
                    .setQueryHint(LocalizationManager
                            .getString("search"));

            menu.add(1, R.id.search, 0, LocalizationManager
                    .getString("search")).setTitle(LocalizationManager
                    .getString("search")).setActionView(searchView).setShowAsAction(2);

        }
    }

    private void configSearchBar(SearchView searchView) {

        // Reaches into the SearchView's child views to find the magnifier icon; if its layout
        // differs, the cast or lookup throws and the icon simply stays untinted.
        try {
            // tint the search icon with the foreground color
            ImageView searchMagIcon = (ImageView) ((LinearLayout) searchView
                    .getChildAt(0)).getChildAt(1);

            searchMagIcon.setColorFilter(forgroundColor);
        } catch (Exception ex) {

        }

    }

    /**
     * Pull-to-refresh asks the activity for a configuration update with its first flag true,
     * unlike onResume, and then checks permissions; the configuration result broadcasts stop the
     * spinner.
     */
    @Override
    public void onRefresh() {
        ((BaseActivity) getActivity()).performAppConfigurationUpdate(true, false);
        performPermissionsUpdate();
    }

    private void updateViewAppearance(String eventIdentifier) {
        // Rows are not repainted while the events list is disabled in EventsManager.
        if (!EventsManager.getInstance().isEventsListEnabled()) {
            return;
        }

        final String identifier = eventIdentifier;

        // Posting to the main looper lets callers run on any thread; the event lookup and the view
        // work happen when the runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                final Event event = EventsManager
                        .getInstance().getEventWithIdentifier(
                                identifier);

                // Rows are matched through their Event tag; a row that is not currently a child of
                // the list returns null and is skipped.
                View eventView = listView.findViewWithTag(event);

                if (eventView != null) {
                    eventListItemAdapter.updateViewAppearanceAccordingToEventContentStatus(eventView);
                }

            }
        });
    }


}
