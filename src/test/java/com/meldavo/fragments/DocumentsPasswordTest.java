/*
 * Sets the android_passwords package to guard documents with a case-insensitive password, then
 * opens the documents collection. The screen stays on the home screen behind an
 * AuthenticationDialog. A wrong password shows the localized invalid-password message and leaves
 * the home screen in place. The right password in another case opens a ListViewFragment and
 * records DOCUMENT_authenticated in the event's preferences.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentsPasswordTest {

    @Test
    public void theDocumentsPasswordRejectsAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // The event password is off, so only documents are guarded, and case_sensitive false is
        // why "docs2027" below matches "Docs2027".
        EventScreens.configure(TestApp.event(TestApp.BUNDLED_EVENT), "android_passwords", "{\"event_password_enabled\":false,"
                + "\"documents_password_enabled\":true,\"documents_password_case_sensitive\":false,\"documents_password_value\":\"Docs2027\"}");

        // The gate is shown instead of the list, so the fragment that opens is the home screen.
        assertTrue(EventScreens.open(main, "meglink://documents/collection") instanceof HomeScreenFragment);
        AuthenticationDialog gate = (AuthenticationDialog) ShadowDialog.getLatestDialog();

        // The password is set straight on the dialog and then submitted with its Verify button.
        gate.setPassword("wrong");
        gate.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        assertEquals(LocalizationManager.getString("invalid_password_message"),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertTrue(EventScreens.top(main) instanceof HomeScreenFragment);

        // Differs from the configured "Docs2027" only in case.
        gate.setPassword("docs2027");
        gate.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        assertTrue(EventScreens.top(main) instanceof ListViewFragment);
        assertTrue(EventsManager.getEventSharedPreferences(main).getBoolean("DOCUMENT_authenticated", false));
    }

    /**
     * No static import of Shadows.shadowOf exists in this file, so this overload supplies the
     * ShadowAlertDialog needed for getMessage.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
