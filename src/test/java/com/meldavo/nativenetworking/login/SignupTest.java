/*
 * Robolectric test of the sign-up path for a user who holds an access code. The code authorization
 * yields a session token without a signed-in user, and the sign-up link opens the e-mail sign-up
 * screen. A successful sign-up leads to edit-profile, then availability, then the attendee list.
 * Each step waits for the last fragment on the stack before acting on it, and the end state is
 * checked on the server record.
 */
package com.meldavo.nativenetworking.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesTabFragment;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class SignupTest extends NetworkingTestBase {

    @Test
    public void signsUpWithEmailAndPasswordAfterTheAccessCodeAndReachesEditProfile() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        NativeNetworkingManager.getInstance(app).performAccessCodeAuthorization("DARIO-4444");
        // The token shows the code was accepted; the sign-up screen is reached through its meglink
        // next.
        waitFor(() -> NativeNetworkingManager.getInstance(app).getSessionToken() != null);

        // Not yet signed in, the new user follows the sign-up link
        FragmentLauncher.handleMeglink(main, "", "meglink://networking/signup", 0, null);
        // Idling runs the transaction started by the link, so the sign-up fields exist before they
        // are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) main.findViewById(R.id.edtTxtEmail)).setText("dario@esposito.example.com");
        ((TextView) main.findViewById(R.id.edtTxtPassword)).setText("dario-secret");
        main.findViewById(R.id.btnSignupWithEmailAndPassword).performClick();

        waitFor(() -> FragmentUtils.getLastFragmentFromStack(main) instanceof EditProfileFragment);
        // The profile fills in once the new attendee is fetched
        ViewGroup sections = main.findViewById(R.id.sectionLayout);
        // The section views appear only after the new attendee is fetched, so the test waits for
        // the first-name section before reading it. The form holds only e-mail and password, so
        // the name comes from the server's record for the code.
        waitFor(() -> sections.findViewWithTag(EditProfileFragment.EditProfileSection.FIRST_NAME) != null);
        assertEquals("Dario", ((TextView) sections.findViewWithTag(EditProfileFragment.EditProfileSection.FIRST_NAME)
                .findViewById(R.id.editTitle)).getText().toString());
        // and no progress dialog stays over it
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Saved unchanged, then availability, which leads on to the attendee list
        ((EditProfileFragment) FragmentUtils.getLastFragmentFromStack(main)).saveAction();
        // Saving without changes still moves on to availability, and cancelling there leads to the
        // attendee list.
        waitFor(() -> FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeeMeetingsAvailabilityFragment);
        ((AttendeeMeetingsAvailabilityFragment) FragmentUtils.getLastFragmentFromStack(main)).onActionItemClicked(null, new RoboMenuItem(R.id.cancel));
        waitFor(() -> FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeesTabFragment);
        // Sign-up must mark the server record activated and store the chosen password on it.
        assertEquals(true, server.attendees.get("att-dario").getBoolean("activated"));
        assertEquals("dario-secret", server.attendees.get("att-dario").getString("password"));
    }
}
