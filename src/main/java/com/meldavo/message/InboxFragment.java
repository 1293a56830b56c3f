/*
 * Shows the current event's inbox as a list with pull-to-refresh, multi-selection for deletion and
 * per-type tap handling. The loader with INBOX_LOADER_ID is restarted once the view exists;
 * onCreateLoader builds an InboxLoader for the current event, and onLoadFinished converts the
 * cursor into items, closes it and hands them to the shared InboxAdapter. Taps open a
 * conversation, a meeting detail screen or a message link according to the item type, but in edit
 * state they toggle selection instead. Pull-to-refresh fetches older messages on a background
 * thread, guarded by isGetStarted so that only one fetch runs at a time.
 */
package com.meldavo.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.FragmentUtils;

import java.util.List;

public class InboxFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>{

    private ListView listView;
    private  SwipeRefreshLayout mSwipeRefreshLayout;
    private InboxAdapter inboxAdapter;
    private InboxMultiChoiceModeListener inboxMultiChoiceModeListener;
    /**
     * True while a refresh task is running; set and cleared on the main thread.
     */
    private boolean isGetStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so the same adapter outlives view recreation; 2
        // is the view-type count it reports to the ListView.
        inboxAdapter = new InboxAdapter(getActivity(), 2);
        inboxAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inbox_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listViewMeetings);
        listView.setAdapter(inboxAdapter);
        listView.setOnItemClickListener(this);
        // CHOICE_MODE_MULTIPLE_MODAL makes a long press start the multi-choice action mode handled
        // by InboxMultiChoiceModeListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        inboxMultiChoiceModeListener = new InboxMultiChoiceModeListener(
                getActivity(), this, inboxAdapter, listView);
        listView.setMultiChoiceModeListener(inboxMultiChoiceModeListener);

        TextView emptyListView = (TextView) view.findViewById(R.id.textViewNoMetings);
        emptyListView.setText(LocalizationManager.getString("no_messages"));
        listView.setEmptyView(emptyListView);

        // restartLoader discards any existing loader with this id, so each newly created view gets
        // a fresh load.
        getLoaderManager().restartLoader(inboxAdapter.INBOX_LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LoggingUtils.logViewInGA("Inbox screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed with the view, pairing with the restart in onViewCreated.
        getLoaderManager().destroyLoader(inboxAdapter.INBOX_LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        updateTitle();
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.deleteMyNotes) {
            // The delete menu item starts the same action mode a long press does and puts the
            // adapter in edit state, so later taps select rows instead of opening them.
            getActivity().startActionMode(inboxMultiChoiceModeListener);
            inboxAdapter.setEditState(true);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @SuppressLint("StaticFieldLeak")
    private void refreshContent() {
        // A pull while a fetch is still running is ignored; mSwipeRefreshLayout stays null until
        // onCreateView has run.
        if (mSwipeRefreshLayout != null && !isGetStarted){
            isGetStarted = true;
            // The application context is taken on the main thread before the task starts, so the
            // background work never calls getActivity.
            final Context appContext = getActivity().getApplicationContext();
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    NNMessagingManager.getInstance(appContext).getOldMessages();
                    return null;
                }
                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after the fetch, stopping the spinner and allowing
                    // the next refresh.
                    mSwipeRefreshLayout.setRefreshing(false);
                    isGetStarted = false;
                }
            }.execute();
        }
    }

    public void updateTitle() {
        if (getActivity() != null) {
            title = LocalizationManager.getString("menu_section_general_messages_inbox");
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Types outside the five constants fall through the switch and do nothing.
        if (!inboxAdapter.getEditState()) {
            Inboxable item = inboxAdapter.getItem(position);
            switch (item.getType()) {
                case GenericMessage.TYPE_CONVERSATION:
                    NetworkingMessage conversationMessage = (NetworkingMessage) item;
                    onConversationItemClick(conversationMessage);
                    break;
                case GenericMessage.TYPE_MEETING:
                    NetworkingMessage meetingMessage = (NetworkingMessage) item;
                    onMeetingItemClick(meetingMessage);
                    break;
                case GenericMessage.TYPE_PUSH :
                    onGenericMessageClick(view.getContext(), (Message) item);
                    break;
                case GenericMessage.TYPE_BEACON :
                    onGenericMessageClick(view.getContext(), (Message) item);
                    break;
                case GenericMessage.TYPE_SESSION_REMINDER:
                    onGenericMessageClick(view.getContext(), (Message) item);
                    break;
			}
		} else {
			toggleSelectedItem(position);
		}
	}

    private void toggleSelectedItem(int position) {
        // The adapter's flag and the ListView's checked state are kept in step, so the action mode
        // sees the same selection the highlight shows.
        boolean state = inboxAdapter.toggleSelectedItem(position);
        listView.setItemChecked(position, state);
    }

    private void onMeetingItemClick(NetworkingMessage networkingMessage) {
        // The message is marked read by its own uuid, while the detail screen is opened with the
        // meeting's uuid.
        String messageUuid = networkingMessage.getUuid(); 
        MeetingQueries.getInstance(getActivity()).markMeetingAsRead(messageUuid);
        String meetingUuid = networkingMessage.getMeetingUuid();
        FragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid);
    }

	private void onConversationItemClick(NetworkingMessage networkingMessage) {
		Attendee attendee = networkingMessage.getRemoteAttendee();
		FragmentUtils.openConversationScreen(getActivity(), attendee.getUuid());
	}

    private void onGenericMessageClick(Context context, Message message) {
        // The message is marked read before its link is followed.
        MessageManager.getInstance(context).markMessageAsRead(message.getUuid());
        FragmentLauncher.handleMeglink(getActivity(), "", message.getCellMeglink(), 0, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Event e = EventsManager.getInstance().getCurrentEvent();
        // With no current event the loader is built with a null event id.
        String eventId = (e != null) ? e.getIdentifier() : null;
        Loader<Cursor> cursorLoader = null;
        switch (id) {
            // Only id 1, the value of INBOX_LOADER_ID, is handled; any other id yields a null
            // loader.
            case 1 :
                cursorLoader = new InboxLoader(getActivity(), eventId);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        // The cursor is closed once converted, since the adapter keeps only the resulting item
        // objects.
        List<Inboxable> dataArray = MessageManager.getInstance(getActivity().getApplicationContext()).messageCursorToItems(cursor);
        if(cursor!=null && !cursor.isClosed()) {
            cursor.close();
        }
        // Items are stored under the loader's id so the next result from the same loader replaces
        // them.
        inboxAdapter.replaceDataArray(loaderId, dataArray);
        inboxAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
