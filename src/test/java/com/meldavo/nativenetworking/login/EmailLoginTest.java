/*
 * Robolectric tests of e-mail and password sign-in and of the sign-in screen's own lifecycle. The
 * long test runs a wrong password, a detour to forgot-password, the right password, signing out
 * from the drawer and signing in again after switching between screens. The main looper is idled
 * after each screen change so transactions finish before the next lookup. The other tests check
 * that the sign-in screen ends fully visible whether or not a user is signed in, and that it
 * registers its result receiver only while resumed.
 */
package com.meldavo.nativenetworking.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.list.AttendeesTabFragment;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class EmailLoginTest extends NetworkingTestBase {

    /**
     * The fields are looked up on the activity on each call, so this fills whichever e-mail
     * sign-in screen is shown at that moment.
     */
    private static void logIn(MainActivity main, String email, String password) {
        ((TextView) main.findViewById(R.id.edtTxtEmail)).setText(email);
        ((TextView) main.findViewById(R.id.edtTxtPassword)).setText(password);
        main.findViewById(R.id.btnLoginWithEmailAndPassword).performClick();
    }

    @Test
    public void signsInAfterAWrongPasswordToTheAttendeesListAndOutToTheHomeScreen() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        LoginScreenManager.getInstance(main).openUPLoginScreen(main, null);
        shadowOf(Looper.getMainLooper()).idle();
        logIn(main, "anna.berger@example.com", "not-her-password");

        TextView message = main.findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("E-mail address or password is not correct.", message.getText().toString());
        // The rejected password leaves no user signed in, so the later sign-in starts from that
        // state.
        assertEquals(false, NativeNetworkingManager.getInstance(app).userIsLogged());

        // A look at "forgot password" and back, then the right password
        main.findViewById(R.id.btnForgotPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back pops the forgot-password screen, returning to the e-mail sign-in screen whose
        // fields logIn fills next.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        logIn(main, "anna.berger@example.com", "anna-secret");

        waitFor(() -> FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeesTabFragment);
        // The session token the app now holds must map, on the server, to the attendee whose
        // address was used.
        assertEquals("att-anna", server.attendeeOfSession(NativeNetworkingManager.getInstance(app).getSessionToken()));
        // Online: the list shows no offline banner
        assertEquals(View.GONE, FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.layout_not_connected).getVisibility());

        // Signing out in the drawer leaves the event on its home screen
        ExpandableListView menu = main.findViewById(R.id.menuList);
        // The sign-in/out entry is the drawer menu's last item. Its row is built through the
        // adapter and its text is clicked, which opens the confirmation dialog answered on the
        // next line.
        menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu).findViewById(R.id.sign_in_out_text).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, NativeNetworkingManager.getInstance(app).userIsLogged());
        assertEquals(HomeScreenFragment.class, FragmentUtils.getLastFragmentFromStack(main).getClass());

        // A second sign-in from the drawer, to the e-mail screen by way of a social one: only the
        // e-mail screen shown acts on the result, not the earlier one.
        menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu).findViewById(R.id.sign_in_out_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after each click lets that switch's transaction finish before the next button is
        // looked up on the new top fragment.
        for (int id : new int[]{R.id.btnUPLoginSwitch, R.id.btnSocialLoginSwitch, R.id.btnUPLoginSwitch}) {
            FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        logIn(main, "anna.berger@example.com", "anna-secret");
        waitFor(() -> FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeesTabFragment);
    }

    @Test
    public void theSignInScreenFadesInSignedOutAndShowsSignedIn() throws Exception {
        // The same screen is shown twice, first signed out and then after loginAs, replacing the
        // container each time.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) {
                loginAs("anna.berger@example.com", "anna-secret");
            }
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance(null)).commitNow();
            // Two seconds of main-looper time let a fade-in finish, so the alpha read below is its
            // final value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1f, top().getView().getAlpha(), 0);
        }
    }

    @Test
    public void theSignInScreenHearsTheResultOnlyWhileShownAndOnce() throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance(null)).commitNow();
        Intent result = new Intent("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED");
        // Pausing must leave no receiver for the login-finished broadcast, and resuming must
        // register exactly one. So a result arriving while the screen is hidden is not heard, and
        // a shown screen hears it once.
        host.pause();
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(result).size());
        host.resume();
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(result).size());
    }
}
