/*
 * Turns a meglink string into an action: a fragment that is pushed onto or replaces the top of the
 * activity's back stack, an external intent, a document download, a dialog, a restart into the
 * events list, or a broadcast for another event. handleMeglink is the entry point. It saves
 * favorites, may divert to a survey, and checks access and event ownership. It then sends
 * networking links to handleNetworkingFragment and all other links to getFragmentFromMeglink,
 * which splits the link into a type and an action and hands it to the collection, detail, general,
 * flexible-list, favorites and more-tab helpers. Several helpers read rows from local database
 * cursors, and some write static fields on MapUtils (myQuery, highlightMaps, myTitle).
 */
package com.meldavo.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.MySurveyState;
import com.meldavo.database.Survey;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.FavoritesListViewFragment;
import com.meldavo.favorites.MyEventTabFragment;
import com.meldavo.fragments.ContactMEGFragment;
import com.meldavo.fragments.MoreTabFragment;
import com.meldavo.fragments.MoreTabSpinnerFragment;
import com.meldavo.fragments.SerokiFragment;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.fragments.WelcomeVideoFragment;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.listview.CategoriesListViewFragment;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.message.InboxFragment;
import com.meldavo.message.MessageDetailViewFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.detail_view.SurveyDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesTabFragment;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.login.LoginSocialFragment;
import com.meldavo.nativenetworking.login.ResendCredentialsFragment;
import com.meldavo.nativenetworking.login.SignupFragment;
import com.meldavo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsCreateRequestViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsTabFragment;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.nativenetworking.profilematching.ProfileMatchingHolderView;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Meglink;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.Hashtable;

import org.apache.commons.lang3.ArrayUtils;

public class FragmentLauncher {

    /**
     * Bundle keys read by the Bundle overload of handleMeglink; whoever builds that arguments
     * bundle must store its values under these same keys.
     */
    public static String LAUNCH_FRAGMENT_BUNDLE_POSITION = "position";
    public static String LAUNCH_FRAGMENT_BUNDLE_LIST_QUERY_PROVIDER = "list_query_provider";
    public static String LAUNCH_FRAGMENT_BUNDLE_MEGLINK = "meglink";
    public static String LAUNCH_FRAGMENT_BUNDLE_TITLE = "title";

    /**
     * Unpacks title, link, position and list query provider from the bundle and forwards them; a
     * null bundle does nothing. A missing position reads as 0 and missing strings as null. The
     * provider value is cast, so it must have been stored as a ListQueryProvider or left absent.
     */
    public static void handleMeglink(FragmentActivity currentActivity, Bundle arguments) {
        if (arguments != null) {
            String title = arguments.getString(LAUNCH_FRAGMENT_BUNDLE_TITLE);
            String megLink = arguments.getString(LAUNCH_FRAGMENT_BUNDLE_MEGLINK);
            int position = arguments.getInt(FragmentLauncher.LAUNCH_FRAGMENT_BUNDLE_POSITION);
            ListQueryProvider queryProvider = (ListQueryProvider) arguments
                    .get(FragmentLauncher.LAUNCH_FRAGMENT_BUNDLE_LIST_QUERY_PROVIDER);

            handleMeglink(currentActivity, title, megLink, position, queryProvider);
        }
    }

    // Opens the screen described by the meglink; may redirect to the survey screen first
    public static void handleMeglink(final FragmentActivity currentActivity, final String title,
            final String megLink, final int position, ListQueryProvider queryProvider) {

        // Favorites and notes are written to disk before any navigation begins, whichever branch
        // the link later takes.
        FavoritesManager manager = FavoritesManager.getInstance(currentActivity);
        manager.storeFavoritesAndNotesToDisk();

        Utils.closeNavigationDrawer(currentActivity);

        try {
            // The survey flag key joins a fixed prefix, the event identifier and the logged
            // attendee UUID, so each attendee in each event has a separate flag. For event "e1"
            // and attendee "u1" the key is "HAVE_AT_LEAST_ONE_ANSWERe1u1"; with no current event,
            // Java string concatenation inserts "null" for the identifier.
            String currentEventIdentifier = null;
            if (EventsManager.getInstance().getCurrentEvent() != null) {
                currentEventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
            }
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences preferences = currentActivity.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY,
                    0);
            Boolean alreadyDoneAtLeastOneSurvey = preferences
                    .getBoolean("HAVE_AT_LEAST_ONE_ANSWER" + currentEventIdentifier +
                            EventsManager.getInstance().getLoggedAttendeeUuid(), false);

            // if the logged-in user hasn't answered any survey yet and opens the attendees list,
            // meetings or match making, open the survey first
            if ((!alreadyDoneAtLeastOneSurvey) && EventsManager.getInstance().getLoggedAttendee() != null &&
                    ((megLink.contains(Meglink.ATTENDEES) && megLink.contains(Meglink.ATTENDEES_COLLECTION))
                            || megLink.contains("meetings") || megLink.contains("match_making"))) {
                FragmentUtils.openSurveyScreen(currentActivity,
                        Survey.getFirstSurveyUUID(currentActivity), null);
                return;
            }
        } catch (Exception e) {
            // do nothing just handle deeplink
        }

        // The bare events link, with or without a trailing slash and in any letter case, leaves
        // the current event. With an app-level events list the whole application restarts into it;
        // otherwise the activity just finishes.
        if (megLink.equalsIgnoreCase("meglink://events") || megLink.equalsIgnoreCase("meglink://events/")) {
            if (EventsManager.getInstance().isAppEventsListEnabled()) {
                MultiEventsApplication.getInstance().restartApplication(currentActivity);
            } else {
                currentActivity.finish();
            }
        } else {
            // A link that fails the database access check is dropped with no message. A link of
            // another event is passed to sendBroadcastToLaunchEventsList instead of being opened
            // here.
            boolean isMeglinkAccessible = DatabaseUtils.isMeglinkAccessible(currentActivity, megLink);

            if (isMeglinkAccessible) {
                if (FragmentUtils.isMeglinkFromCurrentEvent(megLink)) {
                    // Sign-in callbacks (links with a "service" parameter) go on to the factory.
                    boolean isNetworkingMeglink = (megLink.contains("networking")
                            || megLink.contains("attendee")
                            || megLink.contains("survey"))
                            && TextUtils.isEmpty(Uri.parse(megLink).getQueryParameter("service"));

                    if (isNetworkingMeglink && !megLink.startsWith("http")) {
                        Attendee loggedInAttendee = EventsManager.getInstance().getLoggedAttendee();
                        // Login and credential links open their screens for a logged-out user too.
                        boolean isLoginMeglink = megLink.startsWith("meglink://networking/login")
                                || megLink.startsWith("meglink://networking/social_login")
                                || megLink.startsWith("meglink://networking/signup")
                                || megLink.contains("access_code_validation") || megLink.contains("_resend");
                        if (loggedInAttendee != null || isLoginMeglink) {
                            // The link is both the target and the redirect (a login link leads on
                            // to the attendee list, as the drawer's sign-in does), and the top
                            // entry is replaced rather than pushed.
                            handleNetworkingFragment(currentActivity, megLink,
                                    isLoginMeglink ? "meglink://attendees/collection" : megLink, title, true);
                        } else if (!NativeNetworkingManager.getInstance(currentActivity).userIsLogged()) {
                            // A logged-out user signs in first and is then led on to the link.
                            LoginScreenManager.getInstance(currentActivity).openLoginScreen(currentActivity, megLink);
                        } else {
                            // Reached when the networking manager reports a logged-in user but
                            // EventsManager holds no attendee record.
                            handleMissingLoggedInAttendee(currentActivity);
                        }
                        // Networking links always stop here, whether or not a screen opened, and
                        // never reach getFragmentFromMeglink.
                        return;
                    }

                    // The factory returns null when it acted directly (intent, download, update
                    // check) or matched nothing; then nothing is pushed.
                    BaseFragment fragment = getFragmentFromMeglink(currentActivity, title,
                            megLink, position, queryProvider);
                    if (fragment != null) {
                        // Screens reached this way are pushed, so back returns to the previous
                        // screen, unlike networking screens from this method, which replace the
                        // top entry.
                        pushDetailsFragmentToBackStack(currentActivity, fragment, megLink);
                    }
                } else {
                    FragmentUtils.sendBroadcastToLaunchEventsList(currentActivity, megLink);
                }
            }
        }
    }

    /**
     * Shows a localized error toast and, when networking attendee management is enabled, asks the
     * networking manager to fetch the logged attendee's details from the server.
     */
    private static void handleMissingLoggedInAttendee(FragmentActivity currentActivity) {
        Toast.makeText(currentActivity, LocalizationManager.getString("error_occured"),
            Toast.LENGTH_LONG).show();
        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
            NativeNetworkingManager.getInstance(currentActivity).fetchLoggedAttendeeDetailsFromServer(false);
        }
    }

    /**
     * Does the same as pushDetailsFragmentToBackStack except that the fragment replaces the top
     * back-stack entry. A null link leaves the fragment's stored meglink unchanged but is still
     * passed on to BaseFragment.
     */
    public static void replaceFragmentToBackStack(FragmentActivity currentActivity,
                                                  BaseFragment fragment, String megLink) {
        if (megLink != null) {
            fragment.setFragmentMegLink(megLink);
        }
        fragment.setTitleUpdateAllowed(true);
        BaseFragment.replaceFragmentInBackStack(currentActivity.getSupportFragmentManager(),
                        fragment, megLink, currentActivity);
    }

    /**
     * Builds and shows the fragment for a networking link and returns it, or returns null when the
     * link was acted on without a fragment or matched nothing. Login-family links (access code,
     * resend, signup, login) get their fragment whatever the login state. All other screens
     * resolve only when NativeNetworkingManager reports a login and the activity is a
     * MainActivity. redirectFragmentMegLink goes to the login screens and becomes the fragment's
     * redirect meglink; removeLastFragmentFromStack chooses replace over push.
     */
    @Nullable
    public static BaseFragment handleNetworkingFragment(@NonNull FragmentActivity currentActivity, String megLink,
                                                        String redirectFragmentMegLink, String title, boolean removeLastFragmentFromStack) {
        Utils.closeNavigationDrawer(currentActivity);

        BaseFragment alertDialogFragment = null;

        // All tests use contains and run in this order, so the first keyword that matches wins;
        // for example, any link containing "logout" shows the logout dialog.
        if (megLink.contains("logout")) {
            MegDialogManager manager = new MegDialogManager(currentActivity);
            manager.showLogoutDialog(currentActivity);
        } else if (megLink.contains("my_profile")) {
            FragmentUtils.openMyProfileScreen(currentActivity);
        } else if (megLink.contains("meglink://networking/access_code_validation")) {
            alertDialogFragment = AccessCodeAuthenticationFragment
                    .newInstance(redirectFragmentMegLink);
            alertDialogFragment.setTitle(title);
        } else if (megLink.contains("access_code_resend")) {
            alertDialogFragment = ResendCredentialsFragment
                    .newInstance(ResendCredentialsFragment.ResendCredentialsType.ACCESS_CODE,
                            redirectFragmentMegLink);
            alertDialogFragment.setTitle(title);
        } else if (megLink.contains("meglink://networking/signup")) {
            alertDialogFragment = SignupFragment.newInstance(redirectFragmentMegLink);
            alertDialogFragment.setTitle(title);
        } else if (megLink.contains("password_resend")) {
            alertDialogFragment = ResendCredentialsFragment
                    .newInstance(ResendCredentialsFragment.ResendCredentialsType.PASSWORD,
                            redirectFragmentMegLink);
            alertDialogFragment.setTitle(title);
        } else {
            // Returns null for anything that is not a login or social_login link, which sends
            // control into the logged-in routing below.
            alertDialogFragment = getLoginNetworkingFragment(currentActivity, title, megLink, redirectFragmentMegLink);
            // The social screen is tagged as openLoginScreen tags it, so that its switch to e-mail is pushed.
            if (alertDialogFragment instanceof LoginSocialFragment) {
                // Only the local link changes. The rewritten link is the one stored on the
                // fragment and passed to the back stack below, while the redirect link stays as
                // given.
                megLink = megLink.replace("networking/login", "networking/social_login");
            }
        }

        // Also reached after the logout dialog or profile screen was opened, since neither sets a
        // fragment; those links then go through the checks below too.
        if (alertDialogFragment == null) {
            NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(currentActivity);
            if (nativeNetworkingManager.isUserLoggedIn()) {
                // Every routing from a logged-in state first asks the permissions manager to check
                // for permission updates.
                PermissionsManager.getInstance(currentActivity).checkForPermissionsUpdates();
                // In the events list activity no fragment is built; with app-level login enabled,
                // the events list or default event opens instead.
                if (currentActivity instanceof EventsListActivity) {
                    if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
                        FragmentUtils.openEventsListOrDefaultEvent(currentActivity);
                    }
                } else if (currentActivity instanceof MainActivity) {

                    // Only MainActivity gets networking fragments. Within it, the contains checks
                    // run in order: conversation, inbox, meetings, create_meeting, edit_profile,
                    // availability, attendee detail, survey, attendees collection.
                    if (megLink.contains("conversation")) {
                        Uri uri = Uri.parse(megLink);
                        // The attendee_uuid parameter names the other participant. For
                        // "...conversation?attendee_uuid=u7", attendee u7 is loaded with details
                        // from the local database, and its UUID is passed as
                        // REMOTE_PARTICIPANT_UUID.
                        String responderUuid = uri.getQueryParameter("attendee_uuid");
                        Attendee responder = AttendeeQueries.getInstance(currentActivity)
                                .retrieveAttendeeWithDetails(responderUuid);

                        Bundle args = new Bundle();
                        args.putString("REMOTE_PARTICIPANT_UUID", responder.getUuid());

                        ConversationFragment fragment = new ConversationFragment();
                        fragment.setRemoteParticipant(responder);
                        fragment.setArguments(args);

                        alertDialogFragment = fragment;

                    } else if (megLink.contains("inbox")) {
                        alertDialogFragment = new InboxFragment();
                    } else if (megLink.contains("meetings")) {
                        Uri uri = Uri.parse(megLink);
                        String meetingUuid = uri.getQueryParameter("meeting_uuid");

                        if (!TextUtils.isEmpty(meetingUuid)) {
                            alertDialogFragment = new MeetingDetailViewFragment();
                            alertDialogFragment.getParameters().putString("meetingUuid", meetingUuid);
                        } else {
                            alertDialogFragment = new MeetingsTabFragment(megLink);
                            alertDialogFragment.setTitle(title);
                        }
                    } else if (megLink.contains("create_meeting")) {
                        Uri uri = Uri.parse(megLink);
                        String responderUuid = uri.getQueryParameter("attendee_uuid");
                        Attendee responder = AttendeeQueries.getInstance(currentActivity)
                                .retrieveAttendeeWithDetails(responderUuid);

                        // The "create_meeting_with_redirect" form sets redirectBack for the
                        // request screen; plain create_meeting leaves it false.
                        boolean redirectBack = megLink.contains("create_meeting_with_redirect");
                        alertDialogFragment = new MeetingsCreateRequestViewFragment(responder.getUuid(), redirectBack);
                        alertDialogFragment.setTitle(title);
                    } else if (megLink.contains("edit_profile")) {
                        Uri uri = Uri.parse(megLink);
                        String showAttendeesList = uri.getQueryParameter("showAttendeesList");
                        String isNetworkingMeetingsEnabled = uri.getQueryParameter("isNetworkingMeetingsEnabled");
                        // Boolean.parseBoolean gives true only for "true" in any case, and false
                        // for a missing or other value; "?showAttendeesList=TRUE" is true, while
                        // "yes" is false.
                        boolean showAttendeesListValue = Boolean.parseBoolean(showAttendeesList);
                        boolean isNetworkingMeetingsEnabledValue = Boolean.parseBoolean(isNetworkingMeetingsEnabled);

                        Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
                        String attendeeMeGLink = redirectFragmentMegLink;
                        if (attendee != null) {
                            attendeeMeGLink = "meglink://attendees/" + attendee.getUuid();
                        }

                        alertDialogFragment = EditProfileFragment.newInstance(
                                showAttendeesListValue,
                                isNetworkingMeetingsEnabledValue,
                                attendeeMeGLink);
                        alertDialogFragment.setTitle(title);
                    } else if (megLink.contains("availability")) {
                        Uri uri = Uri.parse(megLink);
                        String showAttendeesList = uri.getQueryParameter("showAttendeesList");
                        boolean showAttendeesListValue = Boolean.parseBoolean(showAttendeesList);

                        // A link that redirects to itself (the drawer's) would reopen the screen on closing.
                        alertDialogFragment = AttendeeMeetingsAvailabilityFragment
                                .newInstance(showAttendeesListValue, megLink.equals(redirectFragmentMegLink) ? null : redirectFragmentMegLink);
                        alertDialogFragment.setTitle(title);
                    } else if (megLink.contains(Meglink.ATTENDEES) && !megLink.contains(Meglink.ATTENDEES_COLLECTION)) {
                        alertDialogFragment = AttendeeDetailViewFragment.getInstance(megLink);
                    } else if (megLink.contains(Meglink.SURVEYS)) {
                        alertDialogFragment = SurveyDetailViewFragment.getInstance(megLink);
                    } else if (megLink.contains(Meglink.ATTENDEES) && megLink.contains(Meglink.ATTENDEES_COLLECTION)) {
                        alertDialogFragment = new AttendeesTabFragment(megLink);
                    }
                }
            }
        }

        if (alertDialogFragment != null) {
            // The container's fragment is cast to BaseFragment, so it must hold one or nothing. A
            // fragment that equals the one already shown is not shown again.
            BaseFragment activeFragment = (BaseFragment) currentActivity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if ((activeFragment == null) || !activeFragment.equals(alertDialogFragment)) {

                alertDialogFragment.setRedirectMeglink(redirectFragmentMegLink);

                // The link's query parameters are attached to the fragment whenever MeglinkUtils
                // returns a table for it.
                Hashtable<String, String> params = MeglinkUtils.getMegLinkParameters(megLink);
                if (params != null) {
                    alertDialogFragment.setMegLinkParameters(params);
                }

                // Both paths store the possibly rewritten social_login link on the fragment.
                if (removeLastFragmentFromStack) {
                    replaceFragmentToBackStack(currentActivity, alertDialogFragment, megLink);
                } else {
                    pushDetailsFragmentToBackStack(currentActivity, alertDialogFragment, megLink);
                }
            }
        }

        return alertDialogFragment;
    }

    /**
     * Records the link on the fragment when one is given, allows it to update the title, then
     * hands it to BaseFragment to add on top of the back stack.
     */
    public static void pushDetailsFragmentToBackStack(FragmentActivity currentActivity, BaseFragment fragment, String megLink) {
        if (megLink != null) {
            fragment.setFragmentMegLink(megLink);
        }
        fragment.setTitleUpdateAllowed(true);
        BaseFragment.pushDetailsFragmentToBackStack(currentActivity.getSupportFragmentManager(), fragment, megLink, currentActivity);
    }

    /**
     * Launches detail view for any entity using meglink constructed from key and entity
     * @param context
     * @param key
     * @param entity
     */
    public static void launchEntityDetailViewFromUuid(Context context, @Nullable String key,
                                                      @Nullable DatabaseEntityHelper.DatabaseEntityAliases entity) {
        if (!TextUtils.isEmpty(key) && (entity != null)) {
            String detailViewMegLink = "meglink://" + entity + "/" + key;
            FragmentLauncher.handleMeglink((FragmentActivity) context, null, detailViewMegLink, 0, null);
        }
    }

    /**
     * Checks megLink if equals fragment id that is used in megLink of any fragment
     * and starts corresponding fragment
     *
     * @param currentActivity
     * @param megLink
     * @return created fragment or null if fragment is not created
     */
    public static BaseFragment getFragmentFromMeglink(FragmentActivity currentActivity, String title, String megLink,
            int position, ListQueryProvider queryProvider) {
        BaseFragment fragment = null;

        try {
            // A non-empty "service" query parameter marks a sign-in callback;
            // handleNetworkingMeglink takes it and no fragment is returned. Parse errors are
            // printed, and the link then goes through normal routing.
            Uri uri = Uri.parse(megLink);
            String serviceName = uri.getQueryParameter("service");
            if (!TextUtils.isEmpty(serviceName)) {
                handleNetworkingMeglink(currentActivity, uri, serviceName);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty link yields null; any other link is logged to analytics as
        // "switched_to_screen|" plus the link.
        if (!TextUtils.isEmpty(megLink)) {
            LoggingUtils.logInAnalytics("switched_to_screen|" + megLink);
        } else {
            return null;
        }

        if (megLink.startsWith("mailto:")
                || megLink.startsWith("tel:")
                ) {
            // mailto and tel links open through ACTION_VIEW; a failure, such as no app to handle
            // the link, is printed and ignored, and null is returned.
            try {
                currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(megLink)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (megLink.contains(".pdf") || megLink.endsWith(".pdf") || megLink.endsWith(".PDF")) {
            FragmentUtils.downloadPdfDocument(currentActivity, "", megLink, megLink);
        } else if (megLink.contains("home_screen")) {
            // home screen
            fragment = new HomeScreenFragment();
        } else if (!megLink.startsWith("http")
                && !megLink.startsWith("https")
                && !megLink.startsWith("www")) {
            // For non-web links the keyword tests run in fixed order and the first match wins;
            // "favorites_navigation|" is tested before the plain "favorites" test that it would
            // also match.
            if (megLink.contains("seroki")) {
                // Seroki
                fragment = SerokiFragment.newInstance(megLink);
            } else if (megLink.contains("ibeacons")) {
                // ibeacons - nothing is opened
            } else if (megLink.contains("licenses")) {
                // licenses
                fragment = new LicenseFragment();
            } else if (megLink.contains("favorites_navigation|")) {
                // Map navigation to favorites
                int categoryLinkPosition = megLink.lastIndexOf("|");
                final String productCategoryUuid = megLink.substring(categoryLinkPosition + 1, megLink.length());
                fragment = MapParentViewFragment.openMapAndStartFavoritesNavigation(currentActivity, productCategoryUuid);
            } else if (megLink.contains("navigation?")) {
                // Booth navigations
                int firstEqualPosition = megLink.indexOf("=");
                int andPosition = megLink.indexOf("&");
                final String mapId = megLink.substring(firstEqualPosition + 1, andPosition);
                int lastEqualPosition = megLink.lastIndexOf("=");
                final String boothUuid = megLink.substring(lastEqualPosition + 1, megLink.length());
                fragment = MapParentViewFragment.openMapAndStartNavigation(mapId, boothUuid);
            } else if (megLink.contains("favorites") || megLink.contains("Only")) {
                fragment = getFavoritesFragment(megLink);
            } else {
                String megLinkPath = megLink;
                if (megLink.contains("meglink") || megLink.contains("meg-")) {
                    megLinkPath = megLink.replace(megLink.substring(0, megLink.indexOf("/") + 2), "");
                }
                // A prefix for the current event is stripped too, turning "events/e1/booth/b1"
                // into "booth/b1" when e1 is current; a prefix for another event stays in the
                // path.
                if (megLinkPath.contains("events")) {
                    Event currentEvent = EventsManager.getInstance().getCurrentEvent();
                    if (currentEvent != null) {
                        megLinkPath = megLinkPath.replace("events/" + currentEvent.getIdentifier() + "/", "");
                    }
                }

                // type is the first path segment and action the last: "booth/collection" gives
                // "booth" and "collection", and "lists/L5" gives "lists" and the list UUID "L5". A
                // path without "/" makes indexOf return -1, and substring throws.
                String type = megLinkPath.substring(0, megLinkPath.indexOf("/"));
                String action = megLinkPath.substring(megLinkPath.lastIndexOf("/") + 1);
                if (type.equals("lists")) {
                    fragment = getFlexibleListFragment(currentActivity, megLink, action, title);
                } else if (type.equals("message") && action.equals("collection")){
                    fragment = new InboxFragment();
                } else if (type.equals("match_making") && action.equals("collection")) {
                    // Match making needs a logged attendee; without one, the error toast and
                    // refresh run and null is returned.
                    Attendee loggedInAttendee = EventsManager.getInstance().getLoggedAttendee();
                    if (loggedInAttendee != null) {
                        fragment = ProfileMatchingHolderView.newInstance(megLinkPath);
                    } else {
                        handleMissingLoggedInAttendee(currentActivity);
                    }
                } else if (action.equals("collection")) {
                    fragment = getFragmentFromCollectionMeglink(currentActivity, null, megLink,
                            DatabaseEntityHelper.resolveToDatabaseEntity(type), title);
                } else if (type.equals("general")) {
                    fragment = getFragmentFromGeneralMeglink(currentActivity, action, title);
                } else if (megLinkPath.contains("message")) {
                    fragment = new MessageDetailViewFragment(megLinkPath);
                } else {
                    fragment = getFragmentFromDetailMeglink(currentActivity, megLink, queryProvider, title);
                }
            }
        } else {
            // Web links containing "seroki" open in SerokiFragment unless they also mention
            // linkedin or xing; all other web links open in a web view titled with the given
            // title.
            if (megLink.contains("seroki") && !megLink.contains("linkedin") && !megLink.contains("xing")) {
                fragment = SerokiFragment.newInstance(megLink);
            } else {
                fragment = WebviewFragment.newInstance(title, megLink, null);
                fragment.setTitleUpdateAllowed(true);
            }
        }

        return fragment;
    }

    /**
     * Rebuilds the link and its parameters from the URI. For an XING, LINKEDIN or FACEBOOK service
     * and an accessible event named by eventIdentifier, it opens the networking screen, replacing
     * the top entry. The redirectMeglink parameter becomes the redirect when present; otherwise
     * the rebuilt link redirects to itself.
     */
    private static void handleNetworkingMeglink(FragmentActivity currentActivity, Uri uri, String serviceName) {
        // The last web-view networking fragment is removed first, even when the service then
        // proves unrecognised.
        FragmentUtils.removeLastWebviewNetworkingFragmentFromStack(currentActivity);

        String megLink = MeglinkUtils.reconstructMeglinkWithParametersFromUri(uri);
        String eventIdentifier = uri.getQueryParameter("eventIdentifier");
        // Only XING, LINKEDIN and FACEBOOK service names, ignoring case, go on. The in-progress
        // flag is set before the event is checked, so it is set even when the event is unknown or
        // not accessible.
        if (serviceName != null
                && (serviceName.equalsIgnoreCase(NativeNetworkingManager.NetworkingAuthenticationService.XING.name())
                || serviceName.equalsIgnoreCase(NativeNetworkingManager.NetworkingAuthenticationService.LINKEDIN.name())
                || serviceName.equalsIgnoreCase(NativeNetworkingManager.NetworkingAuthenticationService.FACEBOOK.name()))) {
            ApplicationManager.getAppSharedPreferences(currentActivity)
                    .edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true).apply();
            Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
            if (event != null && PermissionsManager.getInstance(currentActivity).isEventAccessible(event)) {
                String redirectMeglink = uri.getQueryParameter("redirectMeglink");
                handleNetworkingFragment(currentActivity, megLink,
                        TextUtils.isEmpty(redirectMeglink) ? megLink : redirectMeglink, "", true);
            }
        }
    }

    private static BaseFragment getFragmentFromDetailMeglink(FragmentActivity currentActivity, String megLink,
                                                             ListQueryProvider queryProvider, String title) {
        BaseFragment fragment = null;
        DatabaseEntityHelper.DatabaseEntityAliases entity =
                MeglinkUtils.getDatabaseEntityAliasFromMeglink(megLink);
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(megLink);

        LoggingUtils.logInAnalytics("switched_to_screen|meglink://" + entity.toString() + "/" + uuid);
        switch (entity) {
            case DOCUMENT:
                // Show document
                LoggingUtils.logEventInGA("List view", "Show document", "(" + entity + "):" + uuid);
                LoggingUtils.logInAnalytics("show_document|meglink://" + entity + "/" + uuid);
                FragmentUtils.downloadDocumentFromUuid(currentActivity, uuid);
            break;
            case PRODUCT_CATEGORY:
                // Product categories
                String originalTitle = queryProvider != null ? queryProvider.query : null;
                // The BOOTHS column of the first category row goes to the list; it stays null when
                // there is no row, and the cursor is closed either way.
                Cursor cursor = DBQueriesProvider.getProductCategoriesQuery(currentActivity, uuid).toCursor(currentActivity);
                String boothsUuids = null;
                if (cursor != null && cursor.moveToFirst()) {
                    boothsUuids = cursor.getString(cursor.getColumnIndex(EntityColumns.PRODUCT_CATEGORY.BOOTHS));
                }
                if (cursor != null) {
                    cursor.close();
                }
                fragment = CategoriesListViewFragment.newInstance(null, originalTitle, uuid, boothsUuids);
                // The given title is used as a localization key.
                fragment.setTitle(LocalizationManager.getString(title));
            break;
            case MORE_TAB:
                // More tab items from more tab screen
                return getMoreTabItemFragment(currentActivity, null, title, megLink);

            default:
                fragment = DetailViewWithSectionsFragment.getInstance("meglink://"
                    + entity.toString() + "/" + uuid);
            break;
        }

        return fragment;
    }

    /**
     * Opens the screen for the given general meglink action
     *
     * @param currentActivity
     * @param entityName
     */
    private static BaseFragment getFragmentFromGeneralMeglink(FragmentActivity currentActivity, String entityName, String title) {
        BaseFragment fragment = null;

        // Both "messages_inbox" and "inbox" open the inbox; any action not matched here is looked
        // up as a more-tab item by its title.
        if (ArrayUtils.contains(new String[]{"messages_inbox", "inbox"}, entityName)) {
            fragment = new InboxFragment();
        } else if (entityName.equals("meg")) {
            fragment = new ContactMEGFragment();
        } else if (entityName.equals("welcome_video")) {
            fragment = new WelcomeVideoFragment();
        } else if (entityName.equals("settings")) {
            fragment = new SettingsFragment();
        } else if (entityName.equals("update")) {
            // "update" shows a toast and, with a current event, checks for content updates and
            // starts a configuration update through BaseActivity, so the activity must be one. No
            // screen opens, and null is returned.
            Toast.makeText(currentActivity, LocalizationManager.getString("looking_for_updates"),
                    Toast.LENGTH_SHORT).show();
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null) {
                currentEvent.checkForContentUpdates(currentActivity, true);
                ((BaseActivity) currentActivity).performAppConfigurationUpdate(true, false);
            }
        } else {
            fragment = getMoreTabItemFragment(currentActivity, entityName, title, null);
        }

        return fragment;
    }

    /**
     * Finds a more-tab row by UUID when megLink is given, taking the UUID from its detail path, or
     * else by title using the URL-decoded action ("Floor%20Plan" becomes "Floor Plan"). Only the
     * first row is used. A MoreTabFragment is created first and is replaced only by the branches
     * that assign another fragment.
     */
    public static BaseFragment getMoreTabItemFragment(FragmentActivity currentActivity, final String megLinkAction,
            final String megLinkTitle, final String megLink) {
        Cursor moreCursor;
        if (!TextUtils.isEmpty(megLink)) {
            String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(megLink);
            moreCursor = DBQueriesProvider.getMoreTabQuery(currentActivity, EntityColumns.UUID, uuid, null, true, true)
                    .toCursor(currentActivity);
        } else {
            moreCursor = DBQueriesProvider.getMoreTabQuery(currentActivity, EntityColumns.TITLE, Uri.decode(megLinkAction),
                    null, true, true).toCursor(currentActivity);
        }
        BaseFragment fragment = null;

        // take first item for layout, title and route
        if ((moreCursor != null) && moreCursor.moveToFirst() && (moreCursor.getCount() > 0)) {
            ContentValues moreContentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(moreCursor, moreContentValues);

            fragment = new MoreTabFragment();
            String translatedTitle = LocalizationManager.getString(megLinkTitle);
            // The fragment gets the localized title, while setTitle gets the raw key.
            fragment.setValues(translatedTitle, moreContentValues);
            fragment.setTitle(megLinkTitle);

            String route = moreContentValues.getAsString(EntityColumns.MORE_TAB.VALUE);
            String type = moreContentValues.getAsString(EntityColumns.MORE_TAB.TYPE);
            String entity = moreContentValues.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
            String phone = moreContentValues.getAsString(EntityColumns.MORE_TAB.PHONE);
            String website = moreContentValues.getAsString(EntityColumns.MORE_TAB.WEBSITE);
            String email = moreContentValues.getAsString(EntityColumns.MORE_TAB.EMAIL);

            // A PDF route opens the detail view when the row has a DESCRIPTION and type "detail".
            // With a description and any other type, the MoreTabFragment is kept; without a
            // description, the PDF is downloaded and the MoreTabFragment is still returned.
            if (!TextUtils.isEmpty(route)) {
                //-- pdf downloader
                if (route.contains(".pdf") || route.endsWith(".pdf") || route.endsWith(".PDF")) {
                    if ((entity != null) && !TextUtils.isEmpty(entity)) {
                        //-- detail view
                        if (type.equalsIgnoreCase("detail")) {
                            fragment = DetailViewWithSectionsFragment.getInstance("meglink://"
                                + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB + "/"
                                + moreContentValues.getAsString(EntityColumns.UUID));
                            fragment.setTitle(translatedTitle);
                        }
                    } else {
                        FragmentUtils.downloadPdfDocument(currentActivity, translatedTitle, route,
                                route);
                    }
                    //-- meglink
                } else if (type.equalsIgnoreCase("link")) {
                    fragment = getFragmentFromMeglink(currentActivity, translatedTitle, route, 0,
                            null);
                    //-- image
                } else if (type.equalsIgnoreCase("image")) {
                    fragment = DetailImageViewFragment.newInstance(currentActivity, route,
                            DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB,
                            moreContentValues.getAsString(EntityColumns.MORE_TAB.UUID), true, translatedTitle);

                    //-- market
                } else if (type.equalsIgnoreCase("market")) {
                    // Opens the store listing for this app's own package; the MoreTabFragment
                    // remains the returned value.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(
                            Uri.parse("market://details?id=" + MultiEventsApplication
                                    .getInstance().getApplicationPackage()
                                    + "&feature=featured-apps"));
                    currentActivity.startActivity(intent);

                    //-- phone
                } else if (type.equalsIgnoreCase("phone")) {
                    // ACTION_DIAL only fills the number into the dialer; no call is placed, and
                    // the MoreTabFragment is still returned.
                    currentActivity
                            .startActivity(
                                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + route)));
                    //-- detail view
                } else if (type.equalsIgnoreCase("detail")) {
                    fragment = DetailViewWithSectionsFragment.getInstance("meglink://"
                            + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB + "/"
                            + moreContentValues.getAsString(EntityColumns.UUID));
                    fragment.setTitle(translatedTitle);
                }
            } else if (type.equalsIgnoreCase("detail")
                    && (!TextUtils.isEmpty(phone)
                    || !TextUtils.isEmpty(website)
                    || !TextUtils.isEmpty(email))) {
                fragment = DetailViewWithSectionsFragment.getInstance("meglink://"
                        + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB + "/"
                        + moreContentValues.getAsString(EntityColumns.UUID));
                fragment.setTitle(translatedTitle);
            }
        }
        // The cursor is closed on every path, including when it has no rows.
        if (moreCursor != null) {
            moreCursor.close();
        }

        return fragment;
    }

    /**
     * @param currentActivity
     * @param query
     * @param meglink
     * @param entity
     * @return list, map, details view fragment
     */
    private static BaseFragment getFragmentFromCollectionMeglink(FragmentActivity currentActivity, String query,
                                                                String meglink, DatabaseEntityHelper.DatabaseEntityAliases entity, String title) {
        // Picks a query filter and empty-list text for each entity, then asks
        // ListViewFragmentFactory for the list. A non-null incoming query comes only from flexible
        // lists; other callers pass null, so the entity cases build their own filter. The more tab
        // returns its spinner fragment early.
        BaseFragment fragment = null;

        String emptyTableViewText = LocalizationManager.getString("empty_table_view_text");
        boolean showFavoritesFilters = false;

        // The incoming query is saved to MapUtils.myQuery before the switch can replace it.
        if (query != null) {
            MapUtils.myQuery = query;
        }

        switch (entity) {
            case PRODUCT_CATEGORY:
                // Root categories only: rows whose PARENT_UUID is NULL or an empty string.
                query = " (" + EntityColumns.PARENT_UUID + " is NULL or " + EntityColumns.PARENT_UUID
                        + " is '' )";
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_categories");
            break;
            case PRODUCT:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_products");
            break;
            case DOCUMENT:
                // Collections under a "lists" link keep the flexible list's query; other document
                // collections get their query built by DBQueriesProvider, and speaker collections
                // below do the same.
                if (!meglink.contains("lists")) {
                    query = DBQueriesProvider.getDocumentsCollectionQuery(query, currentActivity);
                }
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_documents");
            break;
            case TOP_SPONSOR:
                // Top sponsors use the TOP_SPONSOR = 1 filter, replacing any incoming query.
                query = " (" + EntityColumns.TOP_SPONSOR + " = 1) ";
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_top_sponsors");
            break;
            case BOOTH:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_companies");
            break;
            case BRAND:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_brands");
            break;
            case PERSON:
            case PEOPLE:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_speakers");
            break;
            case SESSION:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_sessions");
            break;
            case EVENT_NEWS:
            case TRACK:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_news");
            break;
            case SPEAKER:
                if (!meglink.contains("lists")) {
                    query = DBQueriesProvider.getSpeakersCollectionQuery(query, currentActivity);
                }
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text_speakers");
            break;
            case MORE_TAB:
                // Returns the spinner fragment directly, with no empty-list text, localized title
                // or entity set.
                return MoreTabSpinnerFragment.newInstance(query, meglink, title);
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
            case MY_FAVORITES_ONLY:
            case MY_FAVORITES:
                // Favorites and notes variants turn on the favorites filter and fall through to
                // the LISTS case for the generic empty text; entities not listed keep the default
                // text and the incoming query.
                showFavoritesFilters = true;
            case LISTS:
                emptyTableViewText = LocalizationManager.getString("empty_table_view_text");
            break;
        }

        // The factory receives the final query and the original link; a null result is returned as
        // it is.
        fragment = ListViewFragmentFactory.getListViewFragment(currentActivity, entity, query, true, meglink);

        if (fragment != null) {
            fragment.setEmptyListText(emptyTableViewText);

            // The title is localized and the entity recorded only when a title was given.
            if (title != null) {
                fragment.setTitle(LocalizationManager.getString(title));
                fragment.entity = entity;
            }
            // Only tab fragments get the favorites filter flag.
            if (fragment instanceof TabsViewFragment) {
                ((TabsViewFragment) fragment).setFavoritesFilterEnabled(showFavoritesFilters);
            }
        }

        return fragment;
    }

    /**
     * Get flexible list fragment from lists table with all items with given uuids
     *
     * @param currentActivity
     * @param megLink
     * @param listUuid
     * @param myTitle
     * @return flexible list of items
     */
    private static BaseFragment getFlexibleListFragment(FragmentActivity currentActivity, String megLink, String listUuid,
            String myTitle) {
        // Loads the list row by UUID. Its ENTITY_TYPE, lower-cased, is resolved to an entity, and
        // its ITEMS value and the raw type build the filter query for
        // getFragmentFromCollectionMeglink. When there is no row, null is returned.
        Cursor cursor = DBQueriesProvider.getListsQuery(currentActivity, listUuid).toCursor(currentActivity);
        if ((cursor != null) && cursor.moveToFirst()) {
            String entityValue = cursor.getString(cursor.getColumnIndex(EntityColumns.LISTS.ENTITY_TYPE));
            DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper
                    .resolveToDatabaseEntity(entityValue.toLowerCase());

            String uuids = cursor.getString(cursor.getColumnIndex(EntityColumns.LISTS.ITEMS));
            String query = DBQueriesProvider.getFlexibleListsQuery(entityValue, uuids);

            ContentValues moreContentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, moreContentValues);
            // HIGHLIGHT_ON_MAPS is copied to MapUtils.highlightMaps; only when it equals 1 is the
            // list title stored in MapUtils.myTitle.
            MapUtils.highlightMaps = moreContentValues
                    .getAsInteger(EntityColumns.LISTS.HIGHLIGHT_ON_MAPS);
            if (MapUtils.highlightMaps == 1) {
                MapUtils.myTitle = myTitle;
            }

            // The cursor is closed before the collection fragment is built, and also on the path
            // with no row.
            cursor.close();

            return getFragmentFromCollectionMeglink(currentActivity, query, megLink, entity,
                    myTitle);
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Checks which fragment from favorites or schedule event tabs should open
     *
     * @param megLink
     * @return MyEventTabFragment
     */
    private static BaseFragment getFavoritesFragment(String megLink) {
        DatabaseEntityHelper.DatabaseEntityAliases entity;
        if (megLink.contains("notesOnly")) {
            entity = DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY;
        } else if (megLink.contains("favoritesOnly")) {
            entity = DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY;
        } else {
            entity = DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES;
        }
        if (EventsManager.getInstance().isKMApp()) {
            // The KM app lists its markable entity types, with XML export and QR import.
            FavoritesListViewFragment favoritesListViewFragment = new FavoritesListViewFragment();
            favoritesListViewFragment.setListType(entity);
            return favoritesListViewFragment;
        }
        // In all other apps, the tabbed event screen gets the link and the chosen list type.
        return MyEventTabFragment.newInstance(megLink, entity);
    }

    @Nullable
    private static BaseFragment getLoginNetworkingFragment(FragmentActivity currentActivity, String title, String megLink,
                                                   String fragmentMegLink) {
        NativeNetworkingManager.getInstance(currentActivity).getSessionToken();
        // Only login and social_login links, with or without an events/<id> prefix, give a
        // fragment. Null sends the caller into logged-in routing.
        String link = megLink.replaceFirst("^meglink://events/[^/]*/", "meglink://");
        if (link.startsWith("meglink://networking/login")
                || link.startsWith("meglink://networking/social_login")) {
            // LoginScreenManager decides which concrete login fragment to return; the caller
            // checks whether it is a LoginSocialFragment.
            BaseFragment loginFragment = LoginScreenManager.getInstance(currentActivity)
                    .getLoginFragment(currentActivity, fragmentMegLink);
            return loginFragment;
        }
        return null;
    }
}
