/*
 * Robolectric tests of the edit-profile screen, run against the fake server held by the base
 * class. Each test seeds the server's attendee record first, then opens the bundled event, signs
 * in and opens the screen, so the screen loads the seeded data. The main looper is idled before
 * the fragment is looked up in the container. The first test edits three inputs, confirms the save
 * and polls the server record until it changes. The second checks which stored websites reach the
 * inputs, and the field helper maps a section enum to its EditText.
 */
package com.meldavo.nativenetworking.editprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment.EditProfileSection;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditProfileTest extends NetworkingTestBase {

    /** A section's input (the section view and its input carry the same tag). */
    private static EditText field(EditProfileFragment editProfile, EditProfileSection section) {
        View view = editProfile.getView().findViewWithTag(section);
        // The tagged view is either the input itself or a layout that holds it under the editTitle
        // id. If no view carries the tag, this throws a NullPointerException, so the helper only
        // suits sections the screen has laid out.
        return view instanceof EditText ? (EditText) view : (EditText) view.findViewById(R.id.editTitle);
    }

    @Test
    public void editedProfileIsSavedOnTheServer() throws Exception {
        // The answer is put on the server before sign-in so the survey section later lists it
        // first, which is checked below as "My role: Finance".
        server.attendees.get("att-anna").getJSONObject("survey_answers").put("survey-profile", new JSONObject().put("q1_profile", "Finance"));
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        FragmentUtils.openSurveyScreen(main, "survey-profile", null);
        FragmentUtils.openEditProfileScreen(main, false, false, null);
        // Idling runs the posted fragment transactions; without it, findFragmentById below would
        // not yet return the edit screen.
        shadowOf(Looper.getMainLooper()).idle();
        EditProfileFragment editProfile = (EditProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // The survey section shows one's answers, each with its edit mark.
        RecyclerView answers = editProfile.getView().findViewById(R.id.edit_survey_recycler);
        // A fixed 480 px width with an unbounded height lets the RecyclerView lay out every answer
        // row. Without this measure and layout, getChildCount would be zero and the loop would
        // check nothing.
        answers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        answers.layout(0, 0, 480, answers.getMeasuredHeight());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < answers.getChildCount(); i++) {
            View answer = answers.getChildAt(i);
            shown.append(((TextView) answer.findViewById(R.id.survey_question_title)).getText()).append(": ")
                    .append(((TextView) answer.findViewById(R.id.survey_question_value)).getText()).append('|');
            assertEquals(View.VISIBLE, answer.findViewById(R.id.survey_question_edit_icon).getVisibility());
        }
        // Only the start of the joined text is checked, so more answers may follow the first. The
        // whole text is passed as the failure message.
        assertTrue(shown.toString(), shown.toString().startsWith("My role: Finance|"));

        field(editProfile, EditProfileSection.COMPANY).setText("Berger Logistik Group");
        field(editProfile, EditProfileSection.WEBSITE2).setText("https://blog.berger.example.com");
        field(editProfile, EditProfileSection.WEBSITE3).setText("https://shop.berger.example.com");
        // Done in the toolbar's edit-mode menu.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
        // Done shows a confirmation dialog, and its positive button is pressed to go on with the
        // save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // One main-looper task at a time, so the check runs as soon as the update is through.
        for (int i = 0; i < 2000 && !"Berger Logistik Group".equals(server.attendees.get("att-anna").getString("company")); i++) {
            // When the looper is idle the test sleeps, giving the request thread time to reach the
            // server; otherwise it runs the next task. There are at most 2000 rounds of which
            // sleeps are 10 ms each, so a save that never arrives fails the assertion below after
            // about twenty seconds of sleeping rather than hanging.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10); else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Berger Logistik Group", server.attendees.get("att-anna").getString("company"));
        // The first website was not edited, so it comes from the seeded record, and the two new
        // entries keep their order after it. org.json writes each slash as \/ in toString, hence
        // the escaped expected string.
        assertEquals("[\"https:\\/\\/berger.example.com\",\"https:\\/\\/blog.berger.example.com\",\"https:\\/\\/shop.berger.example.com\"]",
                server.attendees.get("att-anna").getJSONArray("websites").toString());
    }

    @Test
    public void aProfileWithMoreThanThreeWebsitesShowsTheFirstThree() throws Exception {
        // Four websites are stored on the server. WEBSITE1 showing the first entry and WEBSITE3
        // the third means the fourth is left out without shifting the others.
        server.attendees.get("att-anna").put("websites", new JSONArray()
                .put("https://a.example.com").put("https://b.example.com").put("https://c.example.com").put("https://d.example.com"));
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        FragmentUtils.openEditProfileScreen(main, false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        EditProfileFragment editProfile = (EditProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        assertEquals("https://a.example.com", field(editProfile, EditProfileSection.WEBSITE1).getText().toString());
        assertEquals("https://c.example.com", field(editProfile, EditProfileSection.WEBSITE3).getText().toString());
    }
}
