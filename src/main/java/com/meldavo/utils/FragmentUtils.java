/*
 * Static helpers that move the app between events and screens and keep the fragment back stack in
 * step with the logged-in attendee. Event switching runs through launchEvent, which makes the
 * event current in EventsManager, reopens the content provider's database and reloads navigation,
 * permissions and favorites before starting MainActivity; launchDefaultEvent and
 * openEventsListOrDefaultEvent both end in it. Most screen openers build a meglink string and pass
 * it to FragmentLauncher, which does the fragment work. The stack helpers read and pop the support
 * FragmentManager of the given activity, look at the fragment in R.id.fragment_container and cast
 * fragments to BaseFragment. Several paths finish the calling activity from a Handler 2000 ms
 * later, so the activity they start comes up first.
 */
package com.meldavo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DBQuery;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.homescreen.CardSliceFragment;
import com.meldavo.listview.EventsListFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapUtils;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.message.InboxFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.login.LoginSocialFragment;
import com.meldavo.nativenetworking.login.SignupFragment;
import com.meldavo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsListFragment;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;

import java.util.Iterator;
import java.util.List;

/**
 * Class with Fragment utils methods.
 */
public class FragmentUtils {

    /**
     * Launch event.
     */
    public static void launchEvent(final Event event, final Context context, final String megLink) {
        // A null event makes the whole method a no-op: no state changes and no activity is
        // started.
        if (event != null) {

            // Read before setCurrentEvent below, since afterwards it would already equal the new
            // event.
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            // The flag is true only when a different event was current before; relaunching the
            // same event, or having no current event, gives false.
            boolean eventChanged = currentEvent != null && !currentEvent.equals(event);

            // Set first because the database reopen and the manager calls after it run against
            // whatever event EventsManager reports as current.
            EventsManager.getInstance().setCurrentEvent(event);

            //Close database and open the next one.
            MultiEventContentProvider.closeDatabase(context);
            MultiEventContentProvider.openDatabase(context);

            // The navigation graph follows the new event's configuration and is read from its
            // database.
            NavigationUtils.initializeMapNavigation(context, eventChanged);

            // These run after the reopen, in this order: permissions are applied, then favorites
            // and notes are loaded and then copied by the same manager.
            PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();

            FavoritesManager.getInstance(context).loadAllFavoritesAndNotesOfCurrentEvent();
            FavoritesManager.getInstance(context).copyFavoritesAndNotes();

            // Launch the event.
            Intent intent = new Intent(context, MainActivity.class);

            // Three cases: a non-empty megLink is handed to MainActivity through a custom action
            // and extra; otherwise, when the events list is disabled, the caller is finished;
            // otherwise a plain launch intent is used.
            if (!TextUtils.isEmpty(megLink)) {
                intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
                intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", megLink);
            } else if (!EventsManager.getInstance().isEventsListEnabled()) {
                // Only on this branch is the caller finished; the cast needs context to be an
                // Activity, or the delayed run throws ClassCastException. startActivity below is
                // called before the posted finish runs.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A Handler built without a Looper binds to the current thread's Looper, so this
                // method must be called on a thread that has one, normally the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((Activity) context).finish();
                    }
                }, 2000);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Launch the default event on complete data load when there is no events list.
     */
    public static void launchDefaultEvent(final FragmentActivity activity) {
        // Nothing happens unless a default event exists and PermissionsManager reports it
        // accessible.
        Event defaultEvent = EventsManager.getInstance().getDefaultEvent();
        if (defaultEvent != null && PermissionsManager.getInstance(activity).isEventAccessible(defaultEvent)) {
            // Because the default event is made current here, launchEvent finds it already
            // current, so its eventChanged flag is false on this path.
            EventsManager.getInstance().setCurrentEvent(defaultEvent);

            // This activity is finished 2000 ms later, after launchEvent below has started
            // MainActivity.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    activity.finish();
                }
            }, 2000);
            launchEvent(defaultEvent, activity, null);
        }
    }

    /**
     * Sends a broadcast to launch the events list with the given meglink.
     */
    public static void sendBroadcastToLaunchEventsList(Context context, String megLink) {
        // Only broadcasts; whichever receiver is registered for this action decides what opens. A
        // null megLink is sent as a null extra.
        Intent intent = new Intent("MULTI_EVENT_LAUNCH_EVENTS_LIST");
        intent.putExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK", megLink);
        context.sendBroadcast(intent);
    }

    /**
     * Launch events list on complete data load when there is events list.
     */
    public static void launchEventsList(final Context context, String megLink) {
        // context must be a MainActivity, or the delayed cast fails. The events list is started
        // with the same action and extra key that launchEvent sends to MainActivity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ((MainActivity) context).finish();
            }
        }, 2000);
        Intent intent = new Intent(context, EventsListActivity.class);
        intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
        intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", megLink);
        context.startActivity(intent);
    }

    /**
     * Opens the home screen from a FragmentActivity
     */
    public static void openHomeScreeenFragment(final FragmentActivity fragmentActivity) {
        // Uses the event display name as title and 0 and null for the remaining FragmentLauncher
        // arguments, as the sessions openers below do.
        FragmentLauncher.handleMeglink(fragmentActivity, CurrentEventConfigurationProvider.getEventDisplayName(),
                "meglink://home_screen/collection", 0, null);
    }

    /**
     * Open {@link com.meldavo.fragments.DocumentDownloadProgressFragment} for
     * download.
     */
    public static void downloadFile(final FragmentActivity activity, String link) {
        // The name is the last '/'-separated part of the link, e.g. 'files/guide.pdf' gives
        // 'guide.pdf', and serves as both title and file name; the MIME type is the one for 'pdf'
        // whatever the link ends with.
        String fileName = Utils.splitAndGetLast(link, "/");

        DocumentDownloadProgressFragment.openDocument(activity, fileName, link, fileName,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
    }

    /**
     * Opens attendees list screen
     */
    public static void openAttendeesListScreen(final FragmentActivity fragmentActivity) {
        // The same link is passed twice; the final true sets this call apart from the other
        // networking openers here, which pass false.
        FragmentLauncher.handleNetworkingFragment(fragmentActivity, "meglink://attendees/collection", "meglink://attendees/collection",
                LocalizationManager.getString("menu_section_networking_attendees"), true);
    }

    /**
     * Opens call request for meeting with given attendee uuid screen
     */
    public static void openMeetingsCreateRequestScreen(final FragmentActivity fragmentActivity, String attendeeUuid) {
        String meetingsCreateRequestLink = "meglink://networking/create_meeting?attendee_uuid=" + attendeeUuid;

        FragmentLauncher.handleNetworkingFragment(fragmentActivity, meetingsCreateRequestLink, meetingsCreateRequestLink,
                LocalizationManager.getString("meeting_creation_confirmation"), false);
    }

    /**
     * Opens call request for meeting with given attendee uuid screen, using the redirecting variant of the meglink
     */
    public static void openMeetingsCreateRequestWithRedirectScreen(final FragmentActivity fragmentActivity, String attendeeUuid) {
        // Differs from the method above only in the create_meeting_with_redirect path.
        String meetingsCreateRequestLink = "meglink://networking/create_meeting_with_redirect?attendee_uuid=" + attendeeUuid;

        FragmentLauncher.handleNetworkingFragment(fragmentActivity, meetingsCreateRequestLink, meetingsCreateRequestLink,
                LocalizationManager.getString("meeting_creation_confirmation"), false);
    }

    /**
     * Opens the attendee detail view for the given meglink and returns the launched fragment
     */
    public static BaseFragment openAttendeesDetailViewScreen(final FragmentActivity fragmentActivity,
                                                             String attendeeMeglink) {

        // Empty title; the fragment FragmentLauncher returns is passed back to the caller
        // unchanged.
        BaseFragment fragment = FragmentLauncher.handleNetworkingFragment(fragmentActivity, attendeeMeglink, attendeeMeglink, "", false);
        return fragment;
    }

    /**
     * Opens My Profile screen for the logged in attendee
     */
    public static void openMyProfileScreen(final FragmentActivity fragmentActivity) {
        // Without a logged attendee nothing opens; otherwise the attendee's own detail link is
        // built from its uuid.
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        if (loggedAttendee != null) {
            String myProfileMeglink = "meglink://attendees/" + loggedAttendee.getUuid();
            FragmentLauncher.handleNetworkingFragment(fragmentActivity, myProfileMeglink, myProfileMeglink, "", false);
        }
    }

    /**
     * Opens {@link com.meldavo.nativenetworking.editprofile.EditProfileFragment}
     */
    public static void openEditProfileScreen(final FragmentActivity fragmentActivity,
                                             boolean isNetworkingMeetingsEnabled,
                                             boolean showAttendeesList,
                                             String megLink) {
        // Both flags go into the query, e.g. showAttendeesList false and
        // isNetworkingMeetingsEnabled true give
        // '...edit_profile?showAttendeesList=false&isNetworkingMeetingsEnabled=true'.
        String editProfileMegLink = "meglink://networking/edit_profile"
                + "?showAttendeesList=" + Boolean.toString(showAttendeesList)
                + "&isNetworkingMeetingsEnabled=" + Boolean.toString(isNetworkingMeetingsEnabled);

        // Unlike most openers here, the built link and the caller's megLink go in as two different
        // arguments.
        FragmentLauncher.handleNetworkingFragment(fragmentActivity, editProfileMegLink, megLink,
                "", false);
    }

    /**
     * Opens the survey with given surveyUuid, at the question with given questionUuid if one is given.
     */
    public static void openSurveyScreen(final FragmentActivity fragmentActivity,
                                        String surveyUuid,
                                        String questionUuid) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        // The link needs the current event's uuid; with no current event or a null surveyUuid
        // nothing opens.
        if (currentEvent != null && surveyUuid != null) {
            String megLink = String.format("meglink://events/%s/surveys/%s", currentEvent.getUuid(), surveyUuid);
            if (!TextUtils.isEmpty(questionUuid)) {
                megLink = String.format("meglink://events/%s/surveys/%s/question/%s", currentEvent.getUuid(), surveyUuid, questionUuid);
            }
            FragmentLauncher.handleNetworkingFragment(fragmentActivity, megLink, megLink,
                    LocalizationManager.getString("menu_section_networking_surveys"), false);
        }
    }

    /**
     * Opens profile matching fragment
     */
    public static void openProfileMatchingScreen(final FragmentActivity fragmentActivity) {
        FragmentLauncher.handleMeglink(fragmentActivity,
                LocalizationManager.getString("menu_section_networking_profile_matching"),
                "meglink://match_making/collection", 0, null);
    }

    /**
     * Opens {@link AttendeeMeetingsAvailabilityFragment}
     */
    public static void openAvailabilityScreen(final FragmentActivity fragmentActivity,
                                              final boolean showAttendeesList,
                                              String megLink) {
        String availabilityScreenMegLink = "meglink://networking/availability"
                + "?showAttendeesList=" + Boolean.toString(showAttendeesList);

        FragmentLauncher.handleNetworkingFragment(fragmentActivity, availabilityScreenMegLink,
                megLink, LocalizationManager.getString("attendee_details_button_title_availability"), false);
    }

    /**
     * Opens {@link ConversationFragment}
     */
    public static void openConversationScreen(final FragmentActivity fragmentActivity, String attendeeUuid) {
        // The uuid is appended unencoded, as in the meeting request links above.
        String conversationMeglink = "meglink://networking/conversation?attendee_uuid=" + attendeeUuid;

        FragmentLauncher.handleNetworkingFragment(fragmentActivity, conversationMeglink, conversationMeglink,
                LocalizationManager.getString("screen_title_conversation"), false);
    }

    /**
     * Opens {@link InboxFragment}
     */
    public static void openInboxScreen(final FragmentActivity fragmentActivity) {
        FragmentLauncher.handleNetworkingFragment(fragmentActivity, "meglink://networking/inbox", "meglink://networking/inbox",
                "", false);
    }

    /**
     * Method for opening meeting detail view
     */
    public static void openMeetingDetailViewScreen(final FragmentActivity fragmentActivity, String meetingUuid) {

        // Same path as the meetings list below, with the meeting selected by the query parameter.
        String meglink = "meglink://networking/meetings?meeting_uuid=" + meetingUuid;

        FragmentLauncher.handleNetworkingFragment(fragmentActivity, meglink, meglink, "", false);
    }

    /**
     * Method for opening meetings list view.
     */
    public static void openMeetingListView(final FragmentActivity fragmentActivity) {

        String meglink = "meglink://networking/meetings";

        FragmentLauncher.handleNetworkingFragment(fragmentActivity, meglink, meglink, "", false);
    }

    /**
     * Opens sessions collection.
     */
    public static void openSessionsListView(final FragmentActivity fragmentActivity) {
        FragmentLauncher.handleMeglink(fragmentActivity, CurrentEventConfigurationProvider.getEventDisplayName(),
                "meglink://sessions/collection", 0, null);
    }

    /**
     * Opens session entity view based on session uuid.
     */
    public static void openSessionView(final FragmentActivity fragmentActivity, String sessionUuid) {
        String sessionMeglink = "meglink://SESSION/" + sessionUuid;
        FragmentLauncher.handleMeglink(fragmentActivity, CurrentEventConfigurationProvider.getEventDisplayName(),
                sessionMeglink, 0, null);
    }

    /**
     * Method for adding an EventsListFragment to the MainActivity fragment container if the event list is enabled or
     * launch the current event of the app is not.
     */
    public static void openEventsListOrDefaultEvent(final FragmentActivity fragmentActivity) {
        // With the events list enabled only the list fragment is shown; the current event is left
        // untouched.
        if (EventsManager.getInstance().isEventsListEnabled()) {
            showEventsListFragment(fragmentActivity);
        } else {
            Event defaultEvent = EventsManager.getInstance().getDefaultEvent();
            // The default event is made current before the checks below so they look at it. If
            // there is none, the login check is skipped, the activity is still finished after 2000
            // ms and launchEvent starts nothing.
            EventsManager.getInstance().setCurrentEvent(defaultEvent);
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();

            // Holds when app-level login and networking attendee management are enabled and a
            // current event exists; no login state is read here.
            boolean isUserLoggedInAndNetworkingIsEnabledForTheEvent = EventsManager.getInstance().isAppLevelLoginEnabled()
                    && EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()
                    && currentEvent != null;
            // PermissionsManager is asked only when that flag holds; otherwise false is used, and
            // the branch below needs the flag anyway.
            boolean isEventAccessibleForLoggedAttendee = isUserLoggedInAndNetworkingIsEnabledForTheEvent ?
                    PermissionsManager.getInstance(fragmentActivity).isEventAccessible(currentEvent) : false;

            //If it is multi-event app level login and for selected event networking is enabled and current attendee's
            //content permission do not grant access to the event then log out and open networking login fragment.
            if (isUserLoggedInAndNetworkingIsEnabledForTheEvent && !isEventAccessibleForLoggedAttendee) {
                NetworkingUtils.logoutUser(fragmentActivity);
                LoginScreenManager.getInstance(fragmentActivity).openLoginScreen(fragmentActivity, "meglink://attendees/collection");
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        fragmentActivity.finish();
                    }
                }, 2000);
                launchEvent(defaultEvent, fragmentActivity, null);
            }
        }
    }

    public static void showEventsListFragment(FragmentActivity fragmentActivity) {
        EventsListFragment eventsListFragment = new EventsListFragment();
        // commitNow runs the replacement synchronously, so the container holds the list fragment
        // before its margins change; it throws IllegalStateException if the activity's state is
        // already saved.
        fragmentActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, eventsListFragment).commitNow();
        FrameLayout handleClicksLayout = (FrameLayout) fragmentActivity.findViewById(R.id.fragment_container);
        // The cast needs the container's parent to be a LinearLayout; all four margins are zeroed
        // so the list fills the parent.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) handleClicksLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        handleClicksLayout.setLayoutParams(params);
    }

    /**
     * Open {@link com.meldavo.fragments.DocumentDownloadProgressFragment} for
     * download.
     */
    public static void downloadPdfDocument(final FragmentActivity activity,
                                           String title,
                                           String fileUrl,
                                           String fileName) {
        // MIME type is fixed to the 'pdf' one; title and file name are used as given.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        DocumentDownloadProgressFragment.openDocument(activity, title, fileUrl, fileName, mimeType);
    }

    /**
     * Method for downloading a document for a specific document uuid.
     * It uses DBQueriesProvider to query the database based on document UUID.
     * The document URL is needed to download the document itself. The file name is
     * derived from the original file url.
     *
     * @param activity Activity we have to show the document.
     * @param docUuid  Uuid of the document we have to download.
     */
    public static void downloadDocumentFromUuid(final FragmentActivity activity, String docUuid) {
        // Reads the document's first row; null ContentValues means no row, and nothing opens.
        DBQuery dbQuery = DBQueriesProvider.getDocumentFirstRowQuery(activity, docUuid);
        ContentValues values = dbQuery.toContentValues(activity);
        if (values != null) {
            String documentTitle = values.getAsString(EntityColumns.TITLE);
            String url = values.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);
            // Same column as url, so the saved file name is derived from the full URL.
            String initialFileName = values.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);

            // The extension is taken from the URL and lowercased; a URL without one gives an empty
            // extension.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(initialFileName).toLowerCase();
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            // Only '?', '%' and ':' are removed; '/' and every other character stay, then '.' and
            // the extension are appended.
            String onlyFileName = initialFileName.replace("?", "");
            onlyFileName = onlyFileName.replace("%", "");
            onlyFileName = onlyFileName.replace(":", "");

            DocumentDownloadProgressFragment.openDocument(activity, documentTitle,
                    url, onlyFileName + "." + fileExtension.toLowerCase(),
                    myMime.getMimeTypeFromExtension(fileExtension));
        }
    }

    /**
     * Checks if given meglink is from current event
     */
    public static boolean isMeglinkFromCurrentEvent(String meglink) {
        // Starts true: a null meglink, one without 'events', or no current event all count as the
        // current event's.
        boolean isMeglinkFromCurrentEvent = true;
        if (meglink != null) {
            if (!meglink.contains("events")) {
                return isMeglinkFromCurrentEvent;
            }

            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent == null) {
                return isMeglinkFromCurrentEvent;
            }
            String currentEventIdentifier = currentEvent.getIdentifier();
            if (currentEventIdentifier != null && meglink.contains(currentEventIdentifier)) {
                return true;
            }

            isMeglinkFromCurrentEvent = false;
            // With a null identifier even the root returns false.
            if (currentEventIdentifier != null) {
                if (meglink.equals("meglink://events")
                        || meglink.equals("meglink://events/")) {
                    isMeglinkFromCurrentEvent = true;
                }
            }
        }
        return isMeglinkFromCurrentEvent;
    }

    /**
     * Removes last fragment from stack
     */
    public static void removeLastFragmentFromStack(FragmentActivity fragmentActivity) {
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // Pops only when at least one entry exists, so an empty stack is left as is.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        // Flushes pending transactions so callers see the new top fragment in the container at
        // once.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Removes last networking fragment from stack
     */
    public static void removeLastNetworkingFragmentFromStack(FragmentActivity activity) {
        // Inspects the fragment in the container, not a back stack entry; only a networking
        // fragment there is popped.
        BaseFragment lastFragment = FragmentUtils.getLastFragmentFromStack(activity);

        if (lastFragment != null && isNetworkingFragment(lastFragment)) {
            FragmentUtils.removeLastFragmentFromStack(activity);
        }
    }

    /**
     * Removes all networking fragments from stack
     */
    public static void removeAllNetworkingFragmentsFromStack(FragmentActivity activity) {
        // getFragments lists the added fragments, not only back stack ones; each is cast to
        // BaseFragment, so a fragment of another type throws.
        List<Fragment> backStackFragments = activity.getSupportFragmentManager().getFragments();
        if (backStackFragments != null) {
            for (Fragment fragment : backStackFragments) {
                // One networking fragment is enough to clear the whole back stack, non-networking
                // entries included.
                if (fragment != null && isNetworkingFragment((BaseFragment) fragment)) {
                    clearFragmentBackStack(activity);
                    break;
                }
            }
        }
    }

    /**
     * Checks if fragment is from networking
     */
    public static boolean isNetworkingFragment(BaseFragment fragment) {
        // Null gives false; the check is by class, so subclasses of the listed fragments count
        // too.
        return fragment != null && (
                fragment instanceof SignupFragment
                        || fragment instanceof LoginSocialFragment
                        || fragment instanceof AccessCodeAuthenticationFragment
                        || fragment instanceof EditProfileFragment
                        || fragment instanceof AttendeesListFragment
                        || fragment instanceof AttendeeDetailViewFragment
                        || fragment instanceof MeetingsListFragment
                        || fragment instanceof MeetingDetailViewFragment
                        || fragment instanceof AttendeeMeetingsAvailabilityFragment
                        || fragment instanceof InboxFragment
                        || fragment instanceof ConversationFragment
        );
    }

    /**
     * Returns last fragment from backstack
     */
    public static BaseFragment getLastFragmentFromStack(FragmentActivity activity) {
        // Returns the fragment now in the container, possibly null; a non-BaseFragment there
        // throws ClassCastException.
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Clears fragments back stack
     */
    public static void clearFragmentBackStack(FragmentActivity activity) {
        // A null activity is ignored.
        if (activity == null) {
            return;
        }
        // Any exception while popping ends the loop silently and leaves the remaining entries.
        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            // Pops one entry per pass until the count reaches zero.
            while (manager.getBackStackEntryCount() > 0) {
                manager.popBackStackImmediate();
            }
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * This method is called when currently logged in user changes content permissions.
     */
    public static void handleContentPermissionsUpdate(final FragmentActivity activity) {
        // Each fragment must be a BaseFragment because of the cast below.
        List<Fragment> backStackFragments = activity.getSupportFragmentManager().getFragments();
        if (backStackFragments != null) {
            for (Fragment fragment : backStackFragments) {
                if (fragment != null) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    String fragmentMeglink = baseFragment.getFragmentMegLink();

                    // Accessible non-map fragments are updated, anything else
                    // pops all fragments from backstack
                    if ((!MapUtils.isMapFragment(fragment))
                            && (DatabaseUtils.isMeglinkAccessible(activity, fragmentMeglink))) {
                        // A CardSliceFragment is left as is even when accessible.
                        if (baseFragment instanceof CardSliceFragment) {
                            continue;
                        }
                        baseFragment.updateFragment();
                        continue;
                    }
                    // The first map fragment or inaccessible meglink clears the whole back stack
                    // and ends the loop, so later fragments are not updated.
                    clearFragmentBackStack(activity);
                    break;
                }
            }
        }
    }

    /**
     * Removes last webview fragment from stack
     */
    public static void removeLastWebviewNetworkingFragmentFromStack(FragmentActivity activity) {
        // Only a WebviewFragment in the container is popped; any other fragment stays.
        BaseFragment fragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof WebviewFragment) {
            removeLastFragmentFromStack(activity);
        }
    }

    /**
     * Method to check is user in edit mode on current running activity.
     */
    public static boolean isEditModeEnabled(FragmentActivity activity) {
        boolean isEditModeEnabled = false;
        // True only when the profile editor or the availability screen is in the container; any
        // other fragment, or none, gives false.
        BaseFragment fragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (fragment instanceof EditProfileFragment
                || fragment instanceof AttendeeMeetingsAvailabilityFragment) {
            isEditModeEnabled = true;
        }
        return isEditModeEnabled;
    }

    /**
     * Handles logout
     */
    public static void handleLogout(FragmentActivity activity) {
        // Order: the device is unregistered, the user logged out, user data cleared, then the
        // stack emptied.
        NativeNetworkingManager.getInstance(activity).unregisterDeviceFromNetworking();

        //Logout user from application
        NetworkingUtils.logoutUserCompletely(activity);

        NetworkingUtils.clearAllUserData(activity);

        //Remove all fragments from back stack
        FragmentUtils.clearFragmentBackStack(activity);

        // With app-level login the whole application restarts; otherwise only a MainActivity gets
        // its home screen, and other activities keep an empty stack.
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(activity);
        } else if (activity instanceof MainActivity) {
            // The emptied stack would leave the event without a screen: its home screen shows
            openHomeScreeenFragment(activity);
        }

        //Send broadcast that user is logged out
        activity.sendBroadcast(new Intent("BROADCAST_LOGOUT_SUCCESSFUL"));
    }

    /**
     * Send favorites broadcast.
     */
    public static void sendFavoritesBroadcast(final Context context) {
        // Carries no extras; receivers learn only that some item was favorited.
        Intent intent = new Intent("BROADCAST_ENTITY_ITEM_FAVORITED");
        context.sendBroadcast(intent);
    }

    /**
     * Send rate broadcast.
     */
    public static void sendRateBroadcast(final Context context) {
        // Carries no extras, like the favorites broadcast.
        Intent intent = new Intent("BROADCAST_ENTITY_ITEM_RATED");
        context.sendBroadcast(intent);
    }

    /**
     * Method for sending broadcast for updating the menus adapters.
     *
     * @param context Context needed to send the broadcast.
     */
    public static void sendRefreshMenuBroadcast(final Context context) {
        Intent intent = new Intent("BROADCAST_UPDATE_MENU_ADAPTER");
        context.sendBroadcast(intent);
    }

    /**
     * CLick listener:
     * If there is only one booth, launch the corresponding booth detail view.
     * Else open a dialog from where we can choose which booth detail view to open.
     */
    public static void handleBrandsListClickListener(final Context context, final String entityUuid) {
        // Cursor ownership: with several booths the dialog keeps the cursor and closes it on
        // dismiss, so this method returns before its own close; in every other case the cursor is
        // closed below.
        DBQuery dbQuery = DBQueriesProvider.getBoothsForBrandQuery(context, entityUuid);
        final Cursor boothsCursor = dbQuery.toCursor(context);

        // An empty cursor fails moveToFirst and is only closed.
        if (boothsCursor != null && boothsCursor.moveToFirst()) {
            int numberOfBoothsForBrand = boothsCursor.getCount();
            if (numberOfBoothsForBrand > 1) {
                launchBoothsDialogue(context, boothsCursor, dbQuery);
                return;
            } else if (numberOfBoothsForBrand == 1) {
                // Reads the single booth row the cursor already points at.
                ContentValues boothsContentValues = dbQuery.fromCursorToContentValues(boothsCursor);
                if (boothsContentValues != null) {
                    String boothUuid = boothsContentValues.getAsString(EntityColumns.UUID);
                    FragmentLauncher.launchEntityDetailViewFromUuid(context, boothUuid, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                }
            }
        }
        if (boothsCursor != null) {
            boothsCursor.close();
        }
    }

    private static void launchBoothsDialogue(final Context context, final Cursor boothsCursor, DBQuery boothsDbQuery) {

        // The adapter works on the same cursor, which must stay open while the dialog shows.
        final CustomSimpleCursorAdapter adapter = AdapterFactory.getBoothsDialogueAdapter(context,
                DBQueriesProvider.getListQueryProviderFromDBQuery(boothsDbQuery), boothsCursor);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The item at the tapped position is cast to a Cursor to read that booth's uuid.
                Cursor cursor = (Cursor) adapter.getItem(which);
                String boothUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                FragmentLauncher.launchEntityDetailViewFromUuid(context, boothUuid, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            }
        });
        AlertDialog alertDialog = builder.create();
        // Closing on dismiss releases the cursor handed over by handleBrandsListClickListener.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                boothsCursor.close();
            }
        });
        alertDialog.show();

    }

    public static boolean entityHasRecurringSessions(DatabaseEntityHelper.DatabaseEntityAliases entityName, Cursor cursor) {
        // True only for the SESSION alias with a non-empty recurring session value; the cursor
        // must already sit on a row.
        return entityName.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name()) &&
                !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.RECURRING_SESSION)));
    }
}
