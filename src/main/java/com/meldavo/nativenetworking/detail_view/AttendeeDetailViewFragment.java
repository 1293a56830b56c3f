/*
 * Shows one attendee's detail screen as an expandable list of sections. The meglink given at
 * construction, or restored from saved state, supplies the uuid and entity alias. onCreateView
 * builds the adapters and sends a detail request to the server through Volley. onResume restarts a
 * cursor loader, and onLoadFinished turns the ordered section-title list into one section adapter
 * per group position. Broadcast receivers are registered in onResume and unregistered in onPause,
 * so network-state and LinkedIn-import updates are handled only while the fragment is resumed. The
 * Volley callbacks handle both detail requests and meeting-creation requests, and
 * detailViewRequestSent keeps detail requests from overlapping.
 */
package com.meldavo.nativenetworking.detail_view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.ActionBarCallbacks;
import com.meldavo.detailview.DetailViewFloatingGroupExpandableListView;
import com.meldavo.detailview.DetailViewSectionAdapterFactory;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.NetworkingButtonsAdapter;
import com.meldavo.detailview.sections.NetworkingTagsAdapter;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.detailview.sections.SurveySectionAdapter;
import com.meldavo.detailview.sections.TopicsSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.NoteFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.CreateMeetingRequest;
import com.meldavo.nativenetworking.meeting.MeetingResponseHandler;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.List;

public class AttendeeDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, NetworkingButtonsAdapter.OnMeetingRequestListener {

    /**
     * Floating-group expandable list that shows the sections; it is fed through wrapperAdapter,
     * not attendeeDetailViewAdapter directly.
     */
    private DetailViewFloatingGroupExpandableListView listView;
    private boolean didSomething;
    /**
     * The only navigation state written to the saved-instance bundle; uuid and alias are always
     * re-derived from it, both in the constructor and in restoreInstanceState.
     */
    private String meglink;
    private String uuid;

    /**
     * Built from the first loader row in onLoadFinished and null until a non-empty cursor arrives;
     * setTitle and most action handlers check it for null before use.
     */
    private Attendee attendee;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Holds one section adapter per group position; the add* helpers insert or remove groups at
     * the index of their title in detailViewSectionTitlesList.
     */
    private AttendeeDetailViewAdapter attendeeDetailViewAdapter;

    /**
     * Wraps the section adapter for the list view; onLoadFinished calls notifyDataSetChanged on
     * this wrapper after the sections change.
     */
    private DetailViewWrapperExpandableListAdapter wrapperAdapter;

    private TextView txtVwDebug;
    /**
     * Set in onResume and updated by network broadcasts, then pushed into networkingButtonsAdapter
     * so its buttons can reflect connectivity.
     */
    boolean isConnected;
    /**
     * Parsed from the same cursor row as attendee; the email and add-to-contacts actions need both
     * values to be non-null.
     */
    ContactDetail contactDetails;

    /**
     * Starts true and is read in two places: onCreateView hides the group indicator when it is
     * set, and onGroupClick consumes clicks without toggling.
     */
    private boolean isCollapseDisabled = true;

    /**
     * Ordered section keys for attendees; a key's index in this list is the group position its
     * section adapter takes.
     */
    private List<String> detailViewSectionTitlesList;

    /**
     * Kept as a field so handledNetworkStateChange can update the connected flag on an adapter
     * that already exists.
     */
    NetworkingButtonsAdapter networkingButtonsAdapter;

    /**
     * True while an AttendeeDetailsRequest is outstanding; onResponse and onErrorResponse clear
     * it, and fetchAttendeeFromServer sends nothing while it is set.
     */
    private boolean detailViewRequestSent;

    private DatabaseEntityHelper.DatabaseEntityAliases alias;

    /**
     * Used when the system recreates the fragment; meglink, uuid and alias stay null until
     * restoreInstanceState fills them from the bundle.
     */
    public AttendeeDetailViewFragment() {
        super();
    }

    public static AttendeeDetailViewFragment getInstance(String meglink) {
        return new AttendeeDetailViewFragment(meglink);
    }

    /**
     * Derives uuid and alias from the meglink right away, so onCreateView and onStart can use them
     * without parsing again.
     */
    public AttendeeDetailViewFragment(String meglink) {
        super();
        this.meglink = meglink;
        this.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        this.alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        setFragmentMegLink(meglink);
    }

    @Override
    public void onStart() {
        super.onStart();
        // alias is set by the meglink constructor, or by restoreInstanceState when the system
        // recreates the fragment.
        LoggingUtils.logViewInGA("Detail view (" + alias.name() + "):" + uuid);
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Only the meglink is stored, because every other navigation field is recomputed from it
        // on restore.
        outState.putString("meglink", meglink);
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // The bundle is null on a first creation, and the fields set by the constructor are then
        // kept.
        if (savedInstanceState != null) {
            meglink = savedInstanceState.getString("meglink");
            uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
            alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
            setFragmentMegLink(meglink);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.nn_attendee_detail_view_layout, null);
        // The section list is always looked up for ATTENDEES, whatever alias the meglink carries.
        detailViewSectionTitlesList = DetailViewSectionManager.getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        attendeeDetailViewAdapter = new AttendeeDetailViewAdapter(getActivity(), uuid);
        wrapperAdapter = new DetailViewWrapperExpandableListAdapter(attendeeDetailViewAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.nn_attendee_details_swipe_refresh_layout);
        // A pull-to-refresh gesture goes through refreshContent, which starts a new server fetch
        // unless one is already in flight.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        listView = (DetailViewFloatingGroupExpandableListView) view.findViewById(R.id.lvwDetails);
        // A zero cache colour hint makes it transparent, so the list background shows through
        // while scrolling.
        listView.setCacheColorHint(0);
        listView.setAdapter(wrapperAdapter);
        listView.setFastScrollEnabled(true);
        listView.setOnChildClickListener(this);
        listView.setFloatingGroupEnabled(true);
        listView.setOnAdsTitleBarListener(getAdsTitleBarListener());
        listView.setContext(getActivity());
        // With collapsing disabled the indicator is removed, because every section is expanded by
        // expandSections and cannot be closed.
        if (isCollapseDisabled) {
            listView.setGroupIndicator(null);
        } else {
            listView.setGroupIndicator(StylesAndThemesUtils.getDrawableWithColorFilling(getContext(), R.drawable.detail_view_group_indicator_selector, CurrentEventConfigurationProvider.getEventPrimaryColor()));
        }

        txtVwDebug = (TextView) view.findViewById(R.id.txtVwDebug);
        // The debug view stays hidden even though the network handler still appends status lines
        // to it.
        txtVwDebug.setVisibility(View.GONE);

        // The server request goes out when the view is created, while the local loader only starts
        // in onResume, so the cursor content is shown independently of the request.
        fetchAttendeeFromServer();

        return view;
    }

    /**
     * An existing title is kept; the attendee's full name fills it only when it is empty and the
     * attendee is loaded. The activity title is updated even when nothing was loaded.
     */
    public void setTitle() {
        if (TextUtils.isEmpty(this.title) && attendee != null) {
            this.title = attendee.getAttendeeFullName();
        }
        if (getActivity() != null) {
            getActivity().setTitle(this.title);
        }
    }

    public boolean isMyProfileLoaded() {
        return NativeNetworkingManager.getInstance(getContext()).isLoggedAttendee(uuid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes false to the inherited drawer-indicator setting once the activity exists.
        configureDrawerIndicatorVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any state other than Offline counts as connected here, while handledNetworkStateChange
        // changes the flag only on Online or Offline.
        this.isConnected = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline;
        registerBroadcastReceivers();
        // The loader is restarted on every resume, so the sections are rebuilt from a fresh query
        // each time the screen returns.
        startLoadersForSections();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    /**
     * The loader id and args are ignored; the uuid is parsed again from meglink and passed to
     * AttendeeDetailsLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        return new AttendeeDetailsLoader(getActivity(), uuid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only a cursor with at least one row is used; an empty or null cursor leaves the current
        // sections in place and only refreshes the title.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            this.attendee = Attendee.attendeeFromCursor(cursor);
            this.contactDetails = ContactDetail.getContactDetailsForEntityFromCursor(cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
            int sectionPosition = 0;
            // sectionPosition advances for every title, matched or not, so each section keeps its
            // configured index. For example, the titles ImageAndTitle, NetworkingButtons, AboutMe
            // map to groups 0, 1, 2, and an empty AboutMe triggers removeGroup(2).
            for (String sectionTitle : detailViewSectionTitlesList) {
                String appSectionTitle = LocalizationManager.getString(sectionTitle);
                if (sectionTitle.equalsIgnoreCase("ImageAndTitle")) {
                    addImageTitleSectionAdapterInDetailViewAdapter(cursor, sectionTitle, sectionPosition, appSectionTitle);
                } else if (sectionTitle.equalsIgnoreCase("NetworkingButtons")) {
                    addNetworkingButtonsSectionAdapterInDetailViewAdapter(cursor, sectionTitle, sectionPosition, appSectionTitle);
                } else if (sectionTitle.equalsIgnoreCase("AboutMe")) {
                    addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, sectionTitle, sectionPosition, appSectionTitle, "ABOUT_ME");
                } else if (sectionTitle.equalsIgnoreCase("AboutMyCompany")) {
                    addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, sectionTitle, sectionPosition, appSectionTitle, "ABOUT_MY_COMPANY");
                } else if (sectionTitle.equalsIgnoreCase("Tags")) {
                    addTagsSectionAdapterInDetailViewAdapter(cursor, sectionTitle, sectionPosition, appSectionTitle, "TAGS");
                } else if (sectionTitle.equalsIgnoreCase("AttendeeContactDetails")) {
                    addAttendeesContactDetailsSectionAdapterInAdapter(cursor, sectionTitle, sectionPosition, appSectionTitle);
                } else if (sectionTitle.equalsIgnoreCase("note")) {
                    addNoteSectionAdapterInDetailViewAdapter(appSectionTitle, sectionPosition, LocalizationManager.getString(("tab_title_note")));
                } else if (sectionTitle.equalsIgnoreCase("survey")
                        && !TextUtils.isEmpty(attendee.getSurveyAnswerJsonPayload()) && attendee.getSurveyAnswerJsonPayload().length() > 2) {
                    // The survey section is added only when the answer payload is non-empty and
                    // longer than two characters; otherwise its position is skipped without a
                    // removeGroup call.
                    addSurveySectionAdapterInDetailViewAdapter(appSectionTitle, sectionPosition, LocalizationManager.getString("matrix_topics_profile"), attendee.getUuid(), attendee.getSurveyAnswerJsonPayload());
                }
                sectionPosition++;
            }

            // The wrapper is notified before expanding, so expandSections loops over the group
            // count that includes the new sections.
            wrapperAdapter.notifyDataSetChanged();
            expandSections();
            if (getActivity() != null) {
                // Rebuilds the options menu now that the attendee data is available.
                getActivity().invalidateOptionsMenu();
            }
        }
        setTitle();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Always returns true, so the list's default expand/collapse never runs; toggling happens here
     * only when collapsing is enabled.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (isCollapseDisabled) {
            return true;
        }
        if (parent.isGroupExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        } else {
            parent.expandGroup(groupPosition);
        }
        return true;
    }

    /**
     * Only contact-detail rows react to clicks; taps on children of other sections are consumed
     * and ignored.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        MegCursorAdapter sectionAdapter = attendeeDetailViewAdapter.getGroup(groupPosition);
        // For the contact-details section this is CONTACT_DETAIL, set in
        // addAttendeesContactDetailsSectionAdapterInAdapter, so the click handler's analytics
        // labels carry that alias and not the attendee alias.
        DatabaseEntityHelper.DatabaseEntityAliases entityAlias = sectionAdapter.getDetailSectionEntity();
        if (sectionAdapter instanceof ContactDetailAdapter) {
            contactDetailClickListener(entityAlias, sectionAdapter, childPosition);
        }
        return true;
    }

    @Override
    protected void handleNetworkStateChange(boolean isNetworkAvailable, boolean isNetworkPreviouslyEnabled) {
        super.handleNetworkStateChange(isNetworkAvailable, isNetworkPreviouslyEnabled);
        // Refetches only on a real transition; a repeated report of the same state does nothing
        // here.
        if (isNetworkAvailable != isNetworkPreviouslyEnabled) {
            fetchAttendeeFromServer();
        }
    }

    private void startLoadersForSections() {
        // restartLoader, unlike initLoader, discards any previous loader with id 0 and runs a new
        // query.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Expands every current group, so all sections are shown open after each load.
     */
    private void expandSections() {
        for (int i = 0; i < attendeeDetailViewAdapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Online sets the flag and refetches only when the previous state was Offline; Offline clears
     * the flag; any other state leaves it unchanged. The buttons adapter is refreshed in every
     * case.
     */
    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        NetworkStateManager.NetworkState previousState = NetworkStateManager.getInstance().getPreviousNetworkState();
        if (currentState == NetworkStateManager.NetworkState.Online) {
            isConnected = true;
            if (previousState == NetworkStateManager.NetworkState.Offline) {
                fetchAttendeeFromServer();
            }
        } else if (currentState == NetworkStateManager.NetworkState.Offline) {
            isConnected = false;
        }
        if (networkingButtonsAdapter != null) {
            networkingButtonsAdapter.setIsConntected(isConnected);
            networkingButtonsAdapter.notifyDataSetChanged();
        }
        if (currentState == NetworkStateManager.NetworkState.Online) {
            if (getActivity() != null) {
                // The debug text is appended on the UI thread, since the view may only be changed
                // from there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtVwDebug.append("Connected to Internet.\n");
                    }
                });
            }
        } else if (currentState == NetworkStateManager.NetworkState.Offline) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtVwDebug.append("No Internet connection.\n");
                    }
                });
            }
        }
    }

    /**
     * Dispatches on the tapped item's type; nothing happens when the fragment is detached from its
     * activity.
     */
    private void contactDetailClickListener(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, MegCursorAdapter adapter, int childPosition) {
        ContactDetailAdapter.ContactDetailItem item = (ContactDetailAdapter.ContactDetailItem) adapter.getItem(childPosition);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (item.type) {
                case PHONE:
                    // A dial intent is sent only when a number can be extracted from the value;
                    // ACTION_DIAL opens the dialer pre-filled and does not place the call.
                    if (Utils.getPhoneNumber(item.value) != null) {
                        LoggingUtils.logInAnalytics("attempted_phone_call|");
                        LoggingUtils.logEventInGA("Detail view", "Call", "(" + entityAlias + "):" + uuid);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getPhoneNumber(item.value))));
                        } catch (Exception e) {
                            // A failing startActivity, for example when no app handles the intent,
                            // is only printed, so the tap is ignored.
                            e.printStackTrace();
                        }
                    }
                    break;
                case ADDRESS:
                    try {
                        LoggingUtils.logInAnalytics("viewed_location_in_google_maps|" + "meglink://" + entityAlias + "/" + uuid);
                        LoggingUtils.logEventInGA("Detail view", "Show in Google maps", "(" + entityAlias + "):" + uuid);
                        // The address is sent as an encoded map query, e.g. "Main St 1" becomes
                        // "geo:0,0?q=Main%20St%201".
                        activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + Uri.encode(item.value))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case EMAIL:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.value});
                    // Alias and uuid are written to the event preferences before the send intent
                    // starts; apply() writes them asynchronously.
                    EventsManager.getEventSharedPreferences(activity)
                            .edit()
                            .putString("alias", entityAlias.name())
                            .putString("uuid", uuid)
                            .apply();
                    activity.startActivityForResult(intent, 12345);
                    break;
                case WEBSITE:
                    LoggingUtils.logInAnalytics("visited_website|" + "meglink://" + entityAlias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + entityAlias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(activity.getSupportFragmentManager(), WebviewFragment.newInstance(null, item.value, null), "meglink://" + entityAlias + "/" + uuid, activity);
                    break;
                case XING:
                    LoggingUtils.logInAnalytics("visited_website|" + "meglink://" + entityAlias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + entityAlias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(activity.getSupportFragmentManager(), WebviewFragment.newInstance(null, item.value, null), "meglink://" + entityAlias + "/" + uuid, activity);
                    break;
                case TWITTER:
                    LoggingUtils.logInAnalytics("visited_website|" + "meglink://" + entityAlias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + entityAlias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(activity.getSupportFragmentManager(), WebviewFragment.newInstance(null, item.value, null), "meglink://" + entityAlias + "/" + uuid, activity);
                    break;
                case LINKEDIN:
                    LoggingUtils.logInAnalytics("visited_website|" + "meglink://" + entityAlias + "/" + uuid);
                    LoggingUtils.logEventInGA("Detail view", "Open website", "(" + entityAlias + "):" + uuid);
                    BaseFragment.replaceFragmentInBackStack(activity.getSupportFragmentManager(), WebviewFragment.newInstance(null, item.value, null), "meglink://" + entityAlias + "/" + uuid, activity);
                    break;
            }
        }
    }

    /**
     * Creates a new buttons adapter on each load; it also receives scrollToNoteListener, and the
     * fragment registers itself as its meeting listener so a meeting tap reaches onMeetingRequest.
     */
    private void addNetworkingButtonsSectionAdapterInDetailViewAdapter(Cursor cursor, String sectionTitle, int sectionPosition, String appSectionTitle) {
        networkingButtonsAdapter = DetailViewSectionAdapterFactory.getNetworkingButtonsSection(getActivity(), scrollToNoteListener);
        networkingButtonsAdapter.setIsConntected(isConnected);
        networkingButtonsAdapter.swapCursor(cursor);
        networkingButtonsAdapter.setDetailSectionTitle(appSectionTitle);
        networkingButtonsAdapter.setDetailSection(sectionTitle);
        // The avoidLoop flag is read from the fragment parameters and defaults to false when
        // absent.
        networkingButtonsAdapter.setAvoidLooping(getParameters().getBoolean("avoidLoop", false));
        networkingButtonsAdapter.setMeetingRequestListener(this);
        // An empty adapter removes whatever group sits at this position, so a section from an
        // earlier load does not linger.
        if (networkingButtonsAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionPosition, networkingButtonsAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionPosition);
        }
    }

    /**
     * Not called by onLoadFinished; when called, it adds nothing for the logged-in attendee's own
     * profile.
     */
    private void addTopicsSectionAdapterInDetailViewAdapter(Cursor cursor, String sectionTitle, int sectionPosition, String appSectionTitle, String cursorField) {
        if (NativeNetworkingManager.getInstance(getContext()).isLoggedAttendee(attendee)) {
            return;
        }
        TopicsSectionAdapter topicsSectionAdapter = DetailViewSectionAdapterFactory.getTopicsSectionAdapter(getActivity(), cursorField);
        topicsSectionAdapter.swapCursor(cursor);
        topicsSectionAdapter.setDetailSectionTitle(appSectionTitle);
        topicsSectionAdapter.setDetailSection(sectionTitle);
        if (topicsSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionPosition, topicsSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionPosition);
        }
    }

    private void addImageTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String sectionTitle, int sectionPosition, String appSectionTitle) {
        // An image-title adapter already at this position is reused across loads; any other
        // adapter or an empty slot leads to a new one from the factory.
        MegCursorAdapter sectionAdapter = attendeeDetailViewAdapter.getGroupCount() > sectionPosition ? attendeeDetailViewAdapter.getGroup(sectionPosition) : null;
        ImageTitleSectionAdapter imageTitleSectionAdapter = sectionAdapter != null && sectionAdapter instanceof ImageTitleSectionAdapter ? (ImageTitleSectionAdapter) sectionAdapter : DetailViewSectionAdapterFactory.getImageTitleSection(getActivity(), meglink, true, actionBarCallbacks);

        Attendee cursorAttendee = Attendee.attendeeFromCursor(cursor);
        // The placeholder text shown instead of the image is the attendee's initials, read from
        // the current cursor row.
        String placeholdertext = cursorAttendee.getInitials();
        imageTitleSectionAdapter.setImagePlaceHolderText(placeholdertext);

        imageTitleSectionAdapter.setTitle(null);
        imageTitleSectionAdapter.setImageLoader(getVolley().getImageLoader());
        imageTitleSectionAdapter.swapCursor(cursor);
        imageTitleSectionAdapter.setDetailSectionTitle(appSectionTitle);
        imageTitleSectionAdapter.setDetailSection(sectionTitle);
        if (imageTitleSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionPosition, imageTitleSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionPosition);
        }
    }

    /**
     * cursorField names the column the description is read from, for example ABOUT_ME or
     * ABOUT_MY_COMPANY.
     */
    private void addDescriptionInTextViewSectionAdapterInDetailViewAdapter(Cursor cursor, String sectionTitle, int sectionPosition, String appSectionTitle, String cursorField) {
        DescriptionInTextViewSectionAdapter descriptionSectionAdapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), cursorField);
        descriptionSectionAdapter.swapCursor(cursor);
        descriptionSectionAdapter.setDetailSectionTitle(appSectionTitle);
        descriptionSectionAdapter.setDetailSection(sectionTitle);
        if (descriptionSectionAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionPosition, descriptionSectionAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionPosition);
        }
    }

    /**
     * The note section is added without a count check, so it always takes its position, and it
     * becomes the target that scrollToNoteListener forwards clicks to.
     */
    private void addNoteSectionAdapterInDetailViewAdapter(String sectionTitle, int sectionPosition, String appSectionTitle) {
        NoteSectionAdapter noteSection = DetailViewSectionAdapterFactory.getNoteSection(getActivity(), meglink);
        noteSection.setDetailSectionTitle(appSectionTitle);
        noteSection.setDetailSection(sectionTitle);
        onNoteClickListener = noteSection;
        noteSection.setMeglink(this.meglink);
        attendeeDetailViewAdapter.addGroup(sectionPosition, noteSection);
    }

    private void addTagsSectionAdapterInDetailViewAdapter(Cursor cursor, String sectionTitle, int sectionPosition, String appSectionTitle, String cursorField) {
        NetworkingTagsAdapter tagsSection = DetailViewSectionAdapterFactory.getNetworkingTagsSectionAdapter(getActivity(), cursorField);
        tagsSection.swapCursor(cursor);
        // The raw TAGS column value is passed both as is and parsed into a list by TagsManager.
        String tagsNames = cursor.getString(cursor.getColumnIndex("TAGS"));
        tagsSection.setAttendeeTags(tagsNames);
        tagsSection.setAttendeeTagsList(TagsManager.getAttendeeTagsList(tagsNames));
        tagsSection.setDetailSectionTitle(appSectionTitle);
        tagsSection.setDetailSection(sectionTitle);
        if (tagsSection.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionPosition, tagsSection);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionPosition);
        }
    }

    /**
     * Contact rows are built by initContactDetails from the cursor, not by swapCursor, and the
     * entity is set so that onChildClick can route taps to contactDetailClickListener.
     */
    private void addAttendeesContactDetailsSectionAdapterInAdapter(Cursor cursor, String sectionTitle, int sectionPosition, String appSectionTitle) {
        ContactDetailAdapter contactDetailsAdapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
        contactDetailsAdapter.initContactDetails(cursor, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
        contactDetailsAdapter.setDetailSectionTitle(appSectionTitle);
        contactDetailsAdapter.setDetailSection(sectionTitle);
        contactDetailsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        if (contactDetailsAdapter.getCount() > 0) {
            attendeeDetailViewAdapter.addGroup(sectionPosition, contactDetailsAdapter);
        } else {
            attendeeDetailViewAdapter.removeGroup(sectionPosition);
        }
    }

    /**
     * Always added at its position; onLoadFinished has already checked the payload before calling
     * it.
     */
    private void addSurveySectionAdapterInDetailViewAdapter(String sectionTitle, int sectionPosition, String appSectionTitle, String uuid, String payload) {
        SurveySectionAdapter surveySection = DetailViewSectionAdapterFactory.getSurveySection(getActivity(), uuid, payload);
        surveySection.setDetailSectionTitle(appSectionTitle);
        surveySection.setDetailSection(sectionTitle);
        surveySection.setMeglink(this.meglink);
        attendeeDetailViewAdapter.addGroup(sectionPosition, surveySection);
    }

    /**
     * Null until a note section is created; scrollToNoteListener then only scrolls.
     */
    private View.OnClickListener onNoteClickListener;

    /**
     * Handed to the image-title section so its actions are routed to the private click handlers
     * below.
     */
    ActionBarCallbacks actionBarCallbacks = new ActionBarCallbacks() {
        @Override
        public void addToContacts() {
            addToContactsClickListener();
        }

        @Override
        public void shareContact() {
            shareClickListener();
        }

        @Override
        public void emailContact() {
            emailClickListener();
        }

        @Override
        public void addToFavorites() {
            favoritesClickListener();
        }

        @Override
        public void notes() {
            notesClickListener();
        }

    };

    /**
     * Jumps to the last row of the list, then forwards the click to the note section when one
     * exists.
     */
    View.OnClickListener scrollToNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listView != null) {
                listView.setSelection(listView.getCount() - 1);
            }
            if (onNoteClickListener != null) {
                onNoteClickListener.onClick(v);
            }
        }
    };

    private void favoritesClickListener() {
        boolean itemIsInFavorites = FavoritesManager.getInstance(getActivity()).itemIsInFavorites(alias, uuid);
        LoggingUtils.logInAnalytics(String.format("%s|meglink://%s/%s", (itemIsInFavorites ? "removed_from_favorites" : "added_to_favorites"), alias, uuid));
        if (!itemIsInFavorites) {
            FavoritesManager.getInstance(getActivity()).addItemToFavorites(alias, uuid);
        } else {
            FavoritesManager.getInstance(getActivity()).removeItemFromFavorites(alias, uuid);
        }
    }

    private void notesClickListener() {
        LoggingUtils.logEventInGA("Detail view", "Add a note", "(" + alias + "):" + uuid);
        // Reads the attendee's name to label the note editor; the editor is opened with this
        // fragment's uuid and alias.
        String contactName = attendee.getAttendeeFullName();
        BaseFragment notesFragment = NoteFragment.newNotesEditor(getActivity(), uuid, contactName, alias);
        String megLinkUrl = "meglink://" + alias + "/" + uuid;
        if (getActivity() != null) {
            BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), notesFragment, megLinkUrl, getActivity());
        }
    }

    /**
     * Uses only the first email address; the current event's title is passed to sendEmail, or an
     * empty string when there is no current event.
     */
    private void emailClickListener() {
        if (attendee != null && contactDetails != null) {
            if (contactDetails.getEmail() != null && contactDetails.getEmail().size() > 0) {
                LoggingUtils.logEventInGA("Detail view", "Send email", "(" + alias + "):" + uuid);
                String emailAddress = contactDetails.getEmail().firstElement().getAddress();
                String eventName = "";
                Event event = EventsManager.getInstance().getCurrentEvent();
                if (event != null) {
                    eventName = event.getListItemTitleText();
                }
                Utils.sendEmail(getActivity(), emailAddress, eventName, null);
            }
        }
    }

    /**
     * Exports the contact details parsed from the cursor into the device address book.
     */
    private void addToContactsClickListener() {
        if (attendee != null && contactDetails != null) {
            LoggingUtils.logInAnalytics("added_to_contacts|meglink://" + alias + "/" + uuid);
            LoggingUtils.logEventInGA("Detail view", "Add to contacts", "(" + alias + "):" + uuid);
            if (getActivity() != null) {
                Utils.exportToAddressBook(getActivity(), contactDetails);
            }
        }
    }

    /**
     * Builds the share text from the event-name template plus the attendee's name and
     * position/company. For example, name "Ann Lee", position "CTO" and company "Acme" add " \nAnn
     * Lee, \nCTO Acme". The info part is appended only when the name is non-empty, and nothing is
     * shared without a current event.
     */
    private void shareClickListener() {
        if (attendee != null) {
            LoggingUtils.logInAnalytics("shared_info_using_activity|meglink://" + alias + "/" + uuid);
            LoggingUtils.logEventInGA("Detail view", "Share", "(" + alias + "):" + uuid);
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                ContentValues selectedEventValues = event.getSelectedEvent(getActivity());
                String text = String.format(LocalizationManager.getString("sharing_main_text_with_event_title"), selectedEventValues.getAsString(EntityColumns.NAME));
                String name = attendee.getAttendeeFullName();
                if (!TextUtils.isEmpty(name)) {
                    text = text.concat(" \n").concat(name);
                } else {
                    text = text.concat(" ");
                }
                String info = "";
                if (!TextUtils.isEmpty(attendee.getPosition())) {
                    info = info.concat(attendee.getPosition());
                }
                if (!TextUtils.isEmpty(attendee.getCompany())) {
                    info = info.concat(" " + attendee.getCompany());
                }
                if (!TextUtils.isEmpty(info) && !TextUtils.isEmpty(name)) {
                    text = text.concat(", \n").concat(info);
                } else {
                    text = text.concat("");
                }
                Utils.share(getActivity(), text, null);
            }
        }
    }

    /**
     * A pull while a request is outstanding sends nothing new; the spinner stops when that earlier
     * request's response or error arrives.
     */
    private void refreshContent() {
        if (mSwipeRefreshLayout != null) {
            fetchAttendeeFromServer();
        }
    }

    /**
     * Sends at most one detail request at a time, with this fragment as both the success and error
     * listener.
     */
    private void fetchAttendeeFromServer() {
        if (!detailViewRequestSent) {
            detailViewRequestSent = true;
            if (getActivity() != null) {
                AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(getActivity().getApplicationContext(), uuid, null, this, this);
                getVolley().sendJSONRequest(request);
            }
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Reacts only to the LinkedIn import-finished action; the in-progress preference
                // is cleared before the result is handled.
                if (intent.getAction() != null && intent.getAction().equals("BROADCAST_IMPORT_LINKEDIN_FINISHED")) {
                    NetworkingConstants.LinkedinAccessTokenResult result = (NetworkingConstants.LinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                    SharedPreferences sp = ApplicationManager.getAppSharedPreferences(getActivity());
                    if (sp != null) {
                        sp.edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_IMPORT_IN_PROGRESS", false).apply();
                    }
                    // Success shows a message and refetches the profile; an invalid token and a
                    // failed request each show their own toast.
                    switch (result) {
                        case Succeeded:
                            handleSuccessfulImport();
                            break;
                        case Invalid:
                            displayImportWithLinkedinFailedValidationMessage();
                            break;
                        case RequestFailed:
                            displayCommunicationFailureMessage();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Any broadcast received with the network-state filter re-reads the current and previous
     * states from NetworkStateManager.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };

    /**
     * Both receivers are registered on the activity in onResume and unregistered in onPause, so
     * broadcasts are handled only while the fragment is resumed.
     */
    private void registerBroadcastReceivers() {
        try {
            if (getActivity() != null) {
                getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
            }
            if (getActivity() != null) {
                getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_IMPORT_LINKEDIN_FINISHED"));
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void unregisterBroadcastReceivers() {
        try {
            if (networkStateBroadcastReceiver != null) {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(networkStateBroadcastReceiver);
                }
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(broadcastReceiver);
                }
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void displayImportWithLinkedinFailedValidationMessage() {
        String message = LocalizationManager.getString("validation_message_invalid_linkedin_credentials");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void displayCommunicationFailureMessage() {
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void handleSuccessfulImport() {
        String message = LocalizationManager.getString(("edit_profile_status_message_success"));
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // Refetches so the data imported from LinkedIn is requested from the server again.
        fetchAttendeeFromServer();
    }

    private void showServerCausedMeetingError() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Detail errors clear the in-flight flag and stop the spinner; a 404 closes this screen and
     * opens the attendees list instead.
     */
    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        super.onErrorResponse(request, error);
        LoggingUtils.logd("onErrorResponse AttendeeDetailViewFragment " + error.getMessage());
        if (request instanceof AttendeeDetailsRequest) {
            detailViewRequestSent = false;
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Go to attendees list if the current attendee was not found
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.statusCode == 404) {
                FragmentUtils.removeLastFragmentFromStack(getActivity());
                FragmentUtils.openAttendeesListScreen(getActivity());
            }
        } else if (request instanceof CreateMeetingRequest) {
            // With a server response, the specific failure is handled by MeetingResponseHandler;
            // without one, only a generic toast is shown.
            if (error.networkResponse != null) {
                MeetingResponseHandler.handleFailedCreateMeetingResponse(getActivity(), error.networkResponse, this.attendee);
            } else {
                showServerCausedMeetingError();
            }
        }
    }

    @Override
    public void onResponse(Request request, Object payload, Response response) {
        // Detail responses only clear the flag and the spinner here; meeting responses show a
        // confirmation dialog.
        super.onResponse(request, payload, response);
        LoggingUtils.logd("onResponse AttendeeDetailViewFragment");
        if (request instanceof AttendeeDetailsRequest) {
            detailViewRequestSent = false;
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else if (request instanceof CreateMeetingRequest) {
            final CreateMeetingRequest _request = (CreateMeetingRequest) request;
            // The meeting start is formatted as month and day, e.g. "Mar. 05", and as a 24-hour
            // time with kk, e.g. "14:30".
            String date = DateFormat.format("MMM. dd", _request.getMeeting().getStartDate()).toString();
            String time = DateFormat.format("kk:mm", _request.getMeeting().getStartDate()).toString();
            Attendee meetingAttendee = _request.getAttendee();
            String name = Attendee.getFullName(meetingAttendee.getTitle(), meetingAttendee.getFirstName(), meetingAttendee.getLastName());
            String message = String.format(LocalizationManager.getString("meeting_request_sent_description"), name, date, time, _request.getMeeting().getLocation());
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(LocalizationManager.getString("meeting_request_sent"))
                    .setMessage(message)
                    .setNegativeButton(LocalizationManager.getString("ok"), null)
                    .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String uuid = _request.getMeeting().getUuid();
                            FragmentUtils.openMeetingDetailViewScreen(getActivity(), uuid);
                        }
                    }).create();
            dialog.show();
            // The message view is looked up after show(), once the dialog's views exist, and is
            // limited to six lines.
            TextView tv = (TextView) dialog.findViewById(android.R.id.message);
            tv.setMaxLines(6);
        }
    }

    @Override
    public void onMeetingRequest(Attendee attendee) {
        // Opens the meeting-request screen for the chosen attendee instead of sending a request
        // from here.
        FragmentUtils.openMeetingsCreateRequestWithRedirectScreen(getActivity(), attendee.getUuid());
    }
}
