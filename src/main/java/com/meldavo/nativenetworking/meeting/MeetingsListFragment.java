/*
 * Shows a list of meetings, optionally limited to a set of status strings, read from a local
 * cursor through a LoaderManager loader and displayed by MeetingsAdapter. When the view is
 * created, the fragment starts the loader and sends a GetAllMeetingRequest through the Volley
 * wrapper. It sends that request again whenever a network-state change reports online. Each load
 * result replaces the adapter's cursor, rebuilds the list of meeting UUIDs in cursor order, and
 * switches between the list and a placeholder that can open the profile matching screen. Tapping a
 * row opens the detail screen for that row's UUID.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.PlaceholderScreen;

import java.util.ArrayList;

import org.json.JSONArray;

public class MeetingsListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * onViewCreated registers this fragment's loader callbacks under this id. onCreateLoader
     * ignores the id and builds the same MeetingLoader on every call.
     */
    private static final int MEETINGS_LIST_LOADER_ID = 1337;
    private ListView lstVwMeetings;
    private MeetingsAdapter meetingsAdapter;

    private String title;

    private String[] meetingStatuses;//if present, then filtered
    private PlaceholderScreen placeHolder;
    /**
     * UUIDs of the loaded rows in cursor order, rebuilt on every onLoadFinished and searched by
     * getMeetingPosition. It stays null until the first load finishes.
     */
    private ArrayList<String> meetingsUUIDs;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment MeetingsListFragment.
     */
    public static MeetingsListFragment newInstance(String[] meetingStatuses) {
        MeetingsListFragment fragment = new MeetingsListFragment();
        fragment.meetingStatuses = meetingStatuses;
        Bundle args = new Bundle();
        // The arguments bundle is what survives when the framework recreates the fragment through
        // the empty constructor, so onCreate reads the filter back from here.
        args.putStringArray("meetingStatuses", meetingStatuses);
        fragment.setArguments(args);
        return fragment;
    }

    public MeetingsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            meetingStatuses = getArguments().getStringArray("meetingStatuses");
        // The adapter is created with no cursor before any view exists, so onViewCreated can
        // attach it and onLoadFinished can swap in data later.
        meetingsAdapter = new MeetingsAdapter(getActivity().getApplicationContext(), null);
        meetingsAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meetings, container, false);
        placeHolder = new PlaceholderScreen(view);
        placeHolder.hideImage();
        // The placeholder is visible from the start; handlePlaceholder hides it only once the
        // adapter reports rows.
        placeHolder.showPlaceholder();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lstVwMeetings = (ListView) view.findViewById(R.id.listViewMeetings);
        lstVwMeetings.setAdapter(meetingsAdapter);
        lstVwMeetings.setOnItemClickListener(this);
        lstVwMeetings.setOnScrollListener(this);

        placeHolder.getPlaceholderText().setText(LocalizationManager.getString("no_meetings"));
        placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_match_finder"));
        placeHolder.getPlaceholderButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.openProfileMatchingScreen(getActivity());
            }
        });

        // initLoader reuses a loader already registered under this id or calls onCreateLoader to
        // build one; results arrive in onLoadFinished.
        getLoaderManager().initLoader(MEETINGS_LIST_LOADER_ID, null, this);

        // Make meetings request
        sendMeetingsRequest();
        // The adapter may still be empty at this point, so the placeholder normally stays until
        // the loader delivers data.
        handlePlaceholder();
    }

    @Override
    protected void handleNetworkStateChange(boolean oldStateOnline, boolean newStateOnline) {
        super.handleNetworkStateChange(oldStateOnline, newStateOnline);
        // Any call with newStateOnline true sends the request again, whatever the old state was;
        // going offline sends nothing.
        if(newStateOnline){
            //Reload if newly came online
            sendMeetingsRequest();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onCreateOptionsMenu(ActionBarMenu optionsMenu, MenuInflater inflater) {
        super.onCreateOptionsMenu(optionsMenu, inflater);
        if(EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(optionsMenu);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's item for a position is a Cursor on that row, so the UUID column read here
        // belongs to the tapped meeting.
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
        String meetingUuid = cursor.getString(cursor.getColumnIndex("UUID"));
        FragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
    }

    @Override
    public void onErrorResponse(Request tag, VolleyError error) {
        super.onErrorResponse(tag, error);
        // The toast is skipped when the fragment is detached, because there is then no activity to
        // use as its context.
        if(getActivity()!=null)
            Toast.makeText(getActivity(),LocalizationManager.getString("error_meeting_request_failed"),Toast.LENGTH_SHORT).show();
    }

    /**
     * Queues a GetAllMeetingRequest with local listeners. The list shown here is fed only by the
     * loader, not by these listeners.
     */
    private void sendMeetingsRequest() {
        Response.Listener<JSONArray> mResponseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(Request<JSONArray> tag, JSONArray response, Response<JSONArray> fullResponse) {
            }
        };

        Response.ErrorListener mResponseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request tag, VolleyError error) {
            }
        };
        Request<JSONArray> request = GetAllMeetingRequest.createRequest(getActivity(), null, mResponseListener, mResponseErrorListener);
        getVolley().sendJSONRequest(request);
    }

    /**
     * Get the position of the meeting
     * @param meetingID
     * @return index of the meeting in the list, or 0 if not found
     */
    private int getMeetingPosition(String meetingID){
        // Worked example: with UUIDs [a, B, c], looking up "b" matches index 1 ignoring case. An
        // unknown id or a null list yields 0, the same value as a match on the first row.
        int position = 0;
        if(meetingsUUIDs == null)
            return position;
        int count = meetingsUUIDs.size();
        boolean found = false;
        // The found flag stops the loop at the first match, so a duplicated UUID returns its
        // earlier index.
        for(int i=0; i<count && !found; i++){
            if(meetingID.equalsIgnoreCase(meetingsUUIDs.get(i))) {
                found = true;
                position = i;
            }
        }

        return position;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored. Each call builds a MeetingLoader over the current
        // meetingStatuses, which is null for the unfiltered tab.
        return new MeetingLoader(getActivity(), null, meetingStatuses, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Create all the cursor list of all the uuids of the meetings so we know where is the one of interest.
        ArrayList<String> meetingsUUIDs = new ArrayList<>();
        // moveToFirst is false on an empty cursor, so a null or empty result leaves an empty UUID
        // list rather than null.
        if (data != null && data.moveToFirst()) {
            do {
                Meeting meeting = Meeting.fromCursor(data);
                ContentValues cv = new ContentValues();
                meetingsUUIDs.add(meeting.getUuid());
                DatabaseUtils.copyCursorToContentValues(data, cv);
            } while (data.moveToNext());
        }
        this.meetingsUUIDs = meetingsUUIDs;

        // The adapter takes the loader's cursor directly. handlePlaceholder runs afterwards so
        // that isEmpty reflects the new data.
        meetingsAdapter.changeCursor(data);
        meetingsAdapter.notifyDataSetChanged();
        handlePlaceholder();
    }

    private void handlePlaceholder(){
        // Both branches do nothing while placeHolder is null, which is the case before
        // onCreateView. lstVwMeetings is set in onViewCreated, which follows onCreateView.
        if (meetingsAdapter.isEmpty()) {
            if (placeHolder != null) {
                placeHolder.showPlaceholder();
                lstVwMeetings.setVisibility(View.GONE);
            }
        }else {
            if (placeHolder != null) {
                placeHolder.hidePlaceholder();
                lstVwMeetings.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
