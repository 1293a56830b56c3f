/*
 * Shows one chronological "my day" list that mixes accepted meetings and favorite sessions, with
 * date section headers. onViewCreated sets up the RecyclerView and placeholder, starts the
 * meetings loader and sends a network request for meetings. Each onLoadFinished merges the
 * loader's meeting cursor with a fresh favorite-session query into MyDayListItems, sorts them by
 * start time, then installs a new MyDayAdapter and a new section decoration bound to that list and
 * scrolls to the first ongoing item. Favorite and rating broadcasts, received between onStart and
 * onStop, and a regained network connection lead back to the loader or the request. Tapping an
 * item opens the meeting or session detail screen by its uuid.
 */
package com.meldavo.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.Session;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.SessionQueries;
import com.meldavo.nativenetworking.meeting.GetAllMeetingRequest;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingLoader;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.PlaceholderScreen;
import com.meldavo.widget.RecyclerSectionItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class MyDayListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same id is used in onViewCreated and refreshFavoritesView, so both refer to one loader
     * in this fragment's LoaderManager.
     */
    private static final int MEETINGS_LIST_LOADER_ID = 1338;
    private static final String ARG_MEETING_STATUSES = "meeting_statuses";
    private RecyclerView mRecyclerView;
    private String[] meetingStatuses;
    private PlaceholderScreen placeHolder;
    private RecyclerSectionItemDecoration sectionItemDecoration;
    private MyDayAdapter myDayAdapter;
    /**
     * Finds the tapped item in whichever adapter the latest load installed and opens the matching
     * detail screen by uuid; items of any other type are ignored. The listener is attached in
     * onViewCreated.
     */
    MyDayRecyclerViewTouchListener myDayRecyclerViewTouchListener = new MyDayRecyclerViewTouchListener(getContext(), mRecyclerView, new MyDayRecyclerViewTouchListener.ClickListener() {
        @Override
        public void onClick(View view, int position) {
            MyDayListItem curItem = myDayAdapter.getItemAtPosition(position);

            if (curItem.getType().equals(MyDayListItem.TYPE.MEETING)) {
                FragmentUtils.openMeetingDetailViewScreen(getActivity(), curItem.getUuid());
            } else if (curItem.getType().equals(MyDayListItem.TYPE.SESSION)) {
                FragmentUtils.openSessionView(getActivity(), curItem.getUuid());
            }
        }

        // Long presses are ignored.
        @Override
        public void onLongClick(View view, int position) {

        }
    });

    /**
     * meetingStatuses is set here and kept in the arguments so a re-created fragment restores it; a
     * fragment made through the plain constructor without arguments hands null statuses to
     * MeetingLoader.
     */
    public static MyDayListFragment newInstance(String[] meetingStatuses) {
        MyDayListFragment myDayListFragment = new MyDayListFragment();
        myDayListFragment.meetingStatuses = meetingStatuses;
        Bundle args = new Bundle();
        args.putStringArray(ARG_MEETING_STATUSES, meetingStatuses);
        myDayListFragment.setArguments(args);
        return myDayListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_day, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.my_day_recycler_view);
        // A plain vertical list, not reversed, so items appear in sorted order from the top.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRecyclerView.addOnItemTouchListener(myDayRecyclerViewTouchListener);
        placeHolder = new PlaceholderScreen(view);
        placeHolder.getPlaceholderText().setText(LocalizationManager.getString("empty_myPlan_text"));
        placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_sessions"));
        placeHolder.getPlaceholderButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.openSessionsListView(getActivity());
            }
        });
        // Shown until a load yields at least one item, and again when a later load yields none.
        placeHolder.showPlaceholder();
        // initLoader reuses an existing loader with this id and delivers its last result;
        // otherwise it creates one through onCreateLoader.
        getLoaderManager().initLoader(MEETINGS_LIST_LOADER_ID, null, this);
        // getActivity() must be non-null when this runs. Both listeners are empty and the response
        // is not read here, so the list changes only through the loader.
        sendMeetingsRequest();
    }

    @Override
    protected void handleNetworkStateChange(boolean oldState, boolean newState) {
        super.handleNetworkStateChange(oldState, newState);
        // Requests again only on a switch to connected, not on a loss of connection.
        if (newState) {
            sendMeetingsRequest();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so refresh broadcasts are not handled while the fragment is stopped.
        registerBroadcastReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceivers();
    }


    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        super.onErrorResponse(request, error);
        // The fragment can be detached by the time the error arrives, so the toast is skipped
        // then.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMeetingsRequest() {
        getVolley().sendJSONRequest(GetAllMeetingRequest.createRequest(getActivity().getApplicationContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(Request<JSONArray> request, JSONArray response, com.android.volley.Response<JSONArray> responseN) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request request, VolleyError error) {

            }
        }));
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // After the fragment is re-created the field is null again, so the statuses are read back
        // from the arguments saved by newInstance.
        if (meetingStatuses == null && getArguments() != null) {
            meetingStatuses = getArguments().getStringArray(ARG_MEETING_STATUSES);
        }
        return new MeetingLoader(getActivity(), null, meetingStatuses, null);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {

        // Built from scratch on every delivery: meetings from this cursor, then favorite sessions
        // as they stand in the database at this moment.
        List<MyDayListItem> items = new ArrayList<>();
        //accepted meeting
        addAcceptedMeetings(items, cursor);
        //favorites sessions
        addFavoriteSessions(items);
        //sort items
        sortAccordingToStartDate(items);
        //show recycler view
        if (items.size() > 0){
            hidePlaceholders();
        } else {
            placeHolder.showPlaceholder();
        }
        // A new adapter replaces the old one on every load; onDestroy reaches only the adapter
        // that is current when the fragment is destroyed.
        myDayAdapter = new MyDayAdapter(items);
        mRecyclerView.setAdapter(myDayAdapter);
        // The old decoration is removed first; otherwise each load would stack another header
        // decoration on the list.
        if (sectionItemDecoration != null){
            mRecyclerView.removeItemDecoration(sectionItemDecoration);
        }
        // The header height comes from a dimension resource, and the callback reads this load's
        // items, so headers match the new adapter.
        sectionItemDecoration = new RecyclerSectionItemDecoration(
                (int) mRecyclerView.getContext().getResources().getDimension(R.dimen.recycler_section_header_height), true, getSectionCallback(items));
        mRecyclerView.addItemDecoration(sectionItemDecoration);
        scrollToFirstOngoingEvent(items);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
    }

    private void addAcceptedMeetings(List<MyDayListItem> items, Cursor cursor) {
        // moveToFirst returns false on an empty cursor, so no meetings are added; the cursor stays
        // open because the loader owns it.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Meeting meeting = Meeting.fromCursor(cursor);
                MyDayListItem item = new MyDayListItem(getContext(), meeting);
                items.add(item);
            } while (cursor.moveToNext());
        }
    }

    private void addFavoriteSessions(List<MyDayListItem> items) {
        List<Session> favoriteSessions = SessionQueries.getInstance(getContext()).getAllFavoriteSessions();
        if (favoriteSessions != null) {
            addAllSession(items, favoriteSessions);
        }
    }

    private void sortAccordingToStartDate(List<MyDayListItem> items) {
        // An empty or null list needs no sorting.
        if (items == null || items.size() < 1) {
            return;
        }
        Collections.sort(items, new Comparator<MyDayListItem>() {
            @Override
            public int compare(MyDayListItem o1, MyDayListItem o2) {
                // Ascending by start time; Collections.sort is stable, so on equal start times
                // meetings stay ahead of sessions, because they were added first.
                return Long.compare(o1.getStartDate(), o2.getStartDate());
            }
        });
    }

    /**
     * Stops at the first ongoing item; with none, the index ends at items.size(), so three items
     * with none ongoing scroll to position 3, and an empty list to 0.
     */
    private void scrollToFirstOngoingEvent(List<MyDayListItem> items) {
        int index = 0;
        for (MyDayListItem item : items) {
            if (item.isOngoing()) {
                break;
            }
            index++;
        }
        mRecyclerView.scrollToPosition(index);
    }

    private void addAllSession(List<MyDayListItem> items, List<Session> favoriteSessions) {
        for (Session session : favoriteSessions) {
            MyDayListItem item = new MyDayListItem(getContext(), session);
            items.add(item);
        }
    }

    private void hidePlaceholders() {
        if (placeHolder != null){
            placeHolder.hidePlaceholder();
        }
    }

    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(List<MyDayListItem> myDayListItems) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                // Position 0 always opens a section; later positions open one when their date
                // differs from the previous item's, and the sort keeps equal dates next to each
                // other.
                return position == 0
                        || myDayListItems.get(position).getDate()
                        != myDayListItems.get(position - 1).getDate();
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                return myDayListItems.get(position)
                        .getDateString();
            }

            @Override
            public int getSectionHeaderLineColor(int position) {
                // The color int 0 is fully transparent, so the first header draws no visible line.
                if (position == 0) {
                    return 0;
                }
                // The line takes the accept color when the item just above the header is ongoing,
                // and otherwise the event's primary color.
                MyDayListItem item = myDayListItems.get(position - 1); //item before this section
                if (item.isOngoing()) {
                    return ContextCompat.getColor(getContext(), R.color.accept_color);
                } else {
                    return CurrentEventConfigurationProvider.getEventPrimaryColor();
                }
            }

            @Override
            public float getSectionHeaderLineAlpha(int position) {
                // The line is dimmed to 0.3 for the first header and after an item that has
                // passed, and drawn at full strength otherwise.
                if (position == 0) {
                    return 0.3f;
                }
                MyDayListItem item = myDayListItems.get(position - 1); //item before this section
                if (item.isPassed()) {
                    return 0.3f;
                } else {
                    return 1f;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no load has finished before the fragment is destroyed.
        if (myDayAdapter != null) {
            myDayAdapter.onDestroy();
        }
    }


    private BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // Both actions lead to the same refresh.
                if (intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")
                        || intent.getAction().equals("BROADCAST_ENTITY_ITEM_RATED")) {
                    refreshFavoritesView();
                }
            }
        }
    };

    private void registerBroadcastReceivers() {
        if (getActivity() != null) {
            // One receiver is registered twice, once per action; a single unregisterReceiver
            // removes both filters.
            getActivity().registerReceiver(refreshBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
            getActivity().registerReceiver(refreshBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_RATED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws when the receiver is not registered, for example if
        // getActivity() was null in onStart; the exception is caught and logged.
        try {
            if (refreshBroadcastReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(refreshBroadcastReceiver);
            }
        } catch (Exception ex) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void refreshFavoritesView() {
        // The loader already exists here, so initLoader reuses it instead of creating a new one;
        // any new data reaches onLoadFinished through that loader.
        getLoaderManager().initLoader(MEETINGS_LIST_LOADER_ID, null, this);
    }
}
