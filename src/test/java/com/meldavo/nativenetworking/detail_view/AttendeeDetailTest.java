/*
 * Opens an attendee's detail screen and checks what it shows: contact data, tags, the about-me
 * text, the networking buttons, the matching score as a percentage and the survey answers. It also
 * checks that the detail keeps its attendee across a rotation. Screen text is gathered by building
 * every group and child view from the expandable list's adapter and joining the texts of their
 * TextViews.
 */
package com.meldavo.nativenetworking.detail_view;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.fragments.EventScreens;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.messaging.LoggedInTestBase;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;

public class AttendeeDetailTest extends LoggedInTestBase {

    /**
     * Appends the text of every TextView in tree order, each followed by '|'. A check such as
     * "|About me|" therefore matches one whole text, not part of one.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Returns an empty string while the list has no adapter, so waitFor keeps polling. Each child
     * is measured at an exact width of 480 px with free height and laid out at its measured height
     * before its texts are read.
     */
    private static String shown(ExpandableListView list) {
        StringBuilder out = new StringBuilder();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            texts(a.getGroupView(g, true, null, list), out);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View child = a.getChildView(g, c, false, null, list);
                child.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                child.layout(0, 0, 480, child.getMeasuredHeight());
                texts(child, out);
            }
        }
        return out.toString();
    }

    @Test
    public void detailShowsContactDataTagsAndMatchingScore() throws Exception {
        // Both attendees get the same answer, Finance for q1_profile in survey-profile, on the
        // server before Clara logs in, so the data the app fetches includes it.
        for (String attendee : new String[]{"att-anna", "att-clara"}) {
            server.attendees.get(attendee).getJSONObject("survey_answers").put("survey-profile", new JSONObject().put("q1_profile", "Finance"));
        }
        TestApp.openBundledEvent();
        loginAs("clara.diaz@example.com", "clara-secret");
        Utils.saveSurveyAsDefault(app, "survey-profile"); // as the survey's screen does
        // The section list sets which sections the detail builds and in what order, including
        // survey and note.
        EventScreens.configure(TestApp.event(TestApp.BUNDLED_EVENT), "android_detail_screens",
                "{\"attendee_sections\": \"ImageAndTitle,NetworkingButtons,Tags,AboutMe,AttendeeContactDetails,survey,note\"}");
        show(AttendeeDetailViewFragment.getInstance("meglink://attendees/att-anna"));

        // Waits until Anna's phone number is in the database before reading the screen, then waits
        // for the list to show it.
        waitFor(() -> AttendeeQueries.getInstance(app).retrieveAttendeeWithDetails("att-anna") != null
                && "+49 30 1234567".equals(AttendeeQueries.getInstance(app).retrieveAttendeeWithDetails("att-anna").getPhone()));
        ExpandableListView list = view(R.id.lvwDetails);
        waitFor(() -> shown(list).contains("+49 30 1234567"));
        String text = shown(list);
        assertTrue(text, text.contains("Runs a logistics firm."));
        assertTrue(text, text.contains("Logistics"));
        assertTrue(text, text.contains("https://berger.example.com"));
        assertTrue(text, text.contains("|About me|") && text.contains("|Message|"));
        // The score is read from the database. It must be positive and appear on screen followed
        // by "%".
        Integer score = AttendeeQueries.getInstance(app).retrieveAttendeeWithDetails("att-anna").getMatchingScore();
        // Anna and Clara gave the same matching answers.
        assertTrue(String.valueOf(score), score != null && score > 0);
        assertTrue(text, text.contains(score + "%"));
        // The survey section (where the detail screens list it) shows Anna's answers.
        assertTrue(text, text.contains("|Role|Finance|"));
    }

    @Test
    public void theDetailShowsTheSameAttendeeAfterARotation() throws Exception {
        // This test does not open the bundled event first. It relies on the base class's current
        // event and host activity.
        loginAs("clara.diaz@example.com", "clara-secret");
        show(AttendeeDetailViewFragment.getInstance("meglink://attendees/att-anna"));
        waitFor(() -> AttendeeQueries.getInstance(app).retrieveAttendeeWithDetails("att-anna") != null);

        // After the rotation, view() queries the recreated activity, so the text must come from
        // the restored fragment.
        rotate();
        ExpandableListView list = view(R.id.lvwDetails);
        waitFor(() -> shown(list).contains("Runs a logistics firm."));
    }
}
