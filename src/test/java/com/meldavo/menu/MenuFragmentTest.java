/*
 * Exercises the navigation drawer of the bundled event under Robolectric: its sections, the screen
 * opened by each item, the footer's licences and sign-in links, the login redirects for a
 * signed-out user, and the drawer's search. Tests reach screens by clicking drawer rows found by
 * their link and then check the top fragment's class or views. One test signs in against the local
 * networking server so that the profile and availability items work.
 */
package com.meldavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.meldavo.R;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.fragments.ContactMEGFragment;
import com.meldavo.fragments.MoreTabSpinnerFragment;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.listview.SessionsTabViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.message.InboxFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.login.LoginSocialFragment;
import com.meldavo.nativenetworking.login.LoginUPFragment;
import com.meldavo.servers.NetworkingServer;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Test
    public void theDrawerListsTheConfiguredSectionsAndEachItemOpensItsScreen() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        ExpandableListView menu = main.findViewById(R.id.menuList);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        List<String> sections = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Each group object is a `MenuSection`, whose title is used as the section header.
            sections.add(((MenuSection) adapter.getGroup(group)).getTitle());
        }
        // The events list and the home item come first, as sections without a header.
        assertEquals(Arrays.asList("", "", "event", "networking", "more"), sections);
        // The first child of group 1 is the home item, and the first child of group 2 is the
        // sessions list.
        assertEquals("meglink://home_screen/collection", ((MenuShortcutItem) adapter.getChild(1, 0)).getLocation());
        assertEquals("meglink://sessions/collection", ((MenuShortcutItem) adapter.getChild(2, 0)).getLocation());

        // Each pair holds a drawer link and the fragment class expected on top after it is
        // clicked, with one web link row expected to open a WebviewFragment.
        Object[][] screens = {
                {"meglink://sessions/collection", SessionsTabViewFragment.class},
                {"meglink://booths/booth-acme", DetailViewWithSectionsFragment.class},
                {"http://127.0.0.1:8765/files/venue.html", WebviewFragment.class},
                {"meglink://more_tab_items/collection", MoreTabSpinnerFragment.class},
                {"meglink://general/settings", SettingsFragment.class},
                {"meglink://general/meg", ContactMEGFragment.class},
                {"meglink://general/licenses", LicenseFragment.class},
                {"meglink://general/inbox", InboxFragment.class},
                {"meglink://home_screen/collection", HomeScreenFragment.class}};
        for (Object[] screen : screens) {
            click(menu, (String) screen[0]);
            // The link is the failure message, so a mismatch names the item that opened the wrong
            // screen.
            assertEquals((String) screen[0], screen[1], FragmentUtils.getLastFragmentFromStack(main).getClass());
        }

        // Signed in: one's own profile and availability, which closes back to where it was opened
        NetworkingServer.start();
        new EmailAndPasswordSignUpOrLoginTask(main, "anna.berger@example.com", "anna-secret", NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
        TestApp.waitFor(() -> EventsManager.getInstance().getLoggedAttendee() != null);
        click(menu, "meglink://networking/edit_profile");
        assertEquals(EditProfileFragment.class, FragmentUtils.getLastFragmentFromStack(main).getClass());
        // The activity title is checked as well, to show that the profile screen set it.
        assertEquals("Edit profile", main.getTitle().toString());
        click(menu, "meglink://networking/availability");
        AttendeeMeetingsAvailabilityFragment availability = (AttendeeMeetingsAvailabilityFragment) FragmentUtils.getLastFragmentFromStack(main);
        assertEquals("Availability", main.getTitle().toString());
        // The cancel action is fired with a null mode and a fake menu item whose id is
        // `R.id.cancel`. After an idle, the availability screen must no longer be on top.
        availability.onActionItemClicked(null, new RoboMenuItem(R.id.cancel));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeeMeetingsAvailabilityFragment);
    }

    @Test
    public void theLicensesLinkShowsTheBundledLicences() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        ExpandableListView menu = main.findViewById(R.id.menuList);

        // The licences link lives in the drawer footer, which is built from the list adapter's
        // last row.
        footer(menu).findViewById(R.id.licenses).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BaseFragment top = FragmentUtils.getLastFragmentFromStack(main);
        String text = ((TextView) top.getView().findViewById(R.id.license_text)).getText().toString();
        // The text goes in as the failure message, so a wrong start shows what was loaded.
        assertTrue(text, text.startsWith("AndroidX libraries\n\nCopyright (C) The Android Open Source Project"));
        assertTrue(text.contains("Barcode Scanner"));
    }

    @Test
    public void aLoggedOutUserReachesTheLoginScreenFromSignInTheLoginItemAndAttendees() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        ExpandableListView menu = main.findViewById(R.id.menuList);

        TextView signIn = footer(menu).findViewById(R.id.sign_in_out_text);
        // The sign-in row is the text's parent view, and it must be visible while nobody is signed
        // in.
        assertEquals(View.VISIBLE, ((View) signIn.getParent()).getVisibility());
        assertEquals("Sign in", signIn.getText().toString());
        signIn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isLoginScreen(FragmentUtils.getLastFragmentFromStack(main)));

        // Returning home before each check makes every route to the login screen start from the
        // same place.
        FragmentUtils.openHomeScreeenFragment(main);
        shadowOf(Looper.getMainLooper()).idle();
        click(menu, "meglink://networking/login");
        assertTrue(isLoginScreen(FragmentUtils.getLastFragmentFromStack(main)));
        // The social sign-in switches to e-mail
        FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.btnUPLoginSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof LoginUPFragment);

        // Attendees brings the sign-in too
        FragmentUtils.openHomeScreeenFragment(main);
        shadowOf(Looper.getMainLooper()).idle();
        // The attendees list also leads to a login screen while signed out.
        click(menu, "meglink://networking/attendees/collection");
        assertTrue(isLoginScreen(FragmentUtils.getLastFragmentFromStack(main)));
    }

    @Test
    public void theDrawersSearchListsTheHitsOfEachTermByGroup() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        ExpandableListView results = main.findViewById(R.id.omniSearchList);

        // Hits come in group order and then row order, and a term with no matches yields an empty
        // list.
        assertEquals(Arrays.asList("Acme AG", "Acme Treasury", "Anna Berger"), search(main, "acme"));
        // The search results list is visible after a search that found hits.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(Arrays.asList("Globex GmbH"), search(main, "globex"));
        assertEquals(new ArrayList<String>(), search(main, "zzz"));
    }

    /** Types the term into the drawer's search box and reads each group's header and rows once the groups have loaded. */
    private static List<String> search(MainActivity main, String term) throws Exception {
        ((TextView) main.findViewById(R.id.searchLeftBox)).setText(term);
        ExpandableListView results = main.findViewById(R.id.omniSearchList);
        ExpandableListAdapter adapter = results.getExpandableListAdapter();
        // The drawer is found among the activity's fragments as the first `MenuFragment`, and its
        // loader manager tells when the search has finished.
        Fragment menu = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MenuFragment).findFirst().get();
        TestApp.waitFor(() -> !LoaderManager.getInstance(menu).hasRunningLoaders());
        List<String> hits = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            String header = ((TextView) adapter.getGroupView(group, false, null, results).findViewById(R.id.group_title)).getText().toString();
            // Each group header must end with its row count in parentheses, so a group of two rows
            // needs a header ending in "(2)".
            assertTrue(header, header.endsWith("(" + adapter.getChildrenCount(group) + ")"));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                hits.add(((TextView) adapter.getChildView(group, child, false, null, results).findViewById(R.id.rowTitle)).getText().toString());
            }
        }
        return hits;
    }

    private static boolean isLoginScreen(BaseFragment fragment) {
        // Either login variant counts, because which one is shown is decided outside these tests.
        return fragment instanceof LoginUPFragment || fragment instanceof LoginSocialFragment;
    }

    /** The drawer footer (version, licences, sign in). */
    private static View footer(ExpandableListView menu) {
        ListAdapter rows = menu.getAdapter();
        // The footer is taken from the last position of the list's flat adapter, where it sits
        // after the groups.
        return rows.getView(rows.getCount() - 1, null, menu);
    }

    /** Taps the drawer row whose location is the given link. */
    public static void click(ExpandableListView menu, String location) {
        // Clicks only the first child row whose link matches and idles so the screen opens. It
        // fails if no row has that link.
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (location.equals(((MenuShortcutItem) adapter.getChild(group, child)).getLocation())) {
                    View row = adapter.getChildView(group, child, false, null, menu);
                    menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + location);
    }
}
