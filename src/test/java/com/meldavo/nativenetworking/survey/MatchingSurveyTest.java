/*
 * Walks the profile survey through its UI. A helper rewrites the bundled event's SURVEY row to
 * insert an extra question before q2_matching, signs in, starts the survey and answers the first
 * radio question; each test then deals with the inserted question. Answers are checked on the test
 * server's attendee record, which the app posts to page by page, or in MySurveyState. Page changes
 * are completed by idling the main looper and calling computeScroll as a draw would. The first
 * test also follows the finish button to the matching cards and the attendee list to see scores
 * from the answers just given.
 */
package com.meldavo.nativenetworking.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.detail_view.SurveyDetailViewFragment;
import com.meldavo.nativenetworking.profilematching.ProfileMatchCard;
import com.meldavo.utils.CardStack;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MatchingSurveyTest extends NetworkingTestBase {

    /**
     * Depth-first search for the first TextView, buttons included, whose text equals text exactly;
     * the view is tested before its children, and null means none matched.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the page that the survey moved to slide in: the pager ends its scroll when drawn next. */
    private static void slide(View survey) {
        // One second of looper time lets the scroll's frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        survey.findViewById(R.id.pager).computeScroll();
    }

    /**
     * Puts the question before the survey's last one, signs Anna in, opens the survey and answers
     * its first question; returns the survey's view.
     */
    private View answerTheFirstQuestionWithOneBeforeTheLast(MainActivity main, String question) throws Exception {
        // Opens the event's database file read-write to change the survey before the app loads it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(((DataConfiguration) TestApp.event(TestApp.BUNDLED_EVENT).getConfiguration("android_data")).getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The replace puts the given question and a comma just before the q2_matching object, so
        // {"name":"q3_size",...} becomes the question before the last; the argument must be one
        // complete JSON object.
        db.execSQL("UPDATE SURVEY SET survey_data = replace(survey_data, '{\"name\":\"q2_matching\"', ?) WHERE uuid = 'survey-profile'",
                new Object[]{question + ",{\"name\":\"q2_matching\""});
        // Closed before login so the app works on the file through its own connection.
        db.close();
        loginAs("anna.berger@example.com", "anna-secret");
        FragmentUtils.openSurveyScreen(main, "survey-profile", null);
        shadowOf(Looper.getMainLooper()).idle();
        View survey = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();

        // Start leaves the intro page for the first question.
        survey.findViewById(R.id.start_survey).performClick();
        slide(survey);
        waitFor(() -> withText(survey, "Technology") != null);
        withText(survey, "Technology").performClick();          // a radio group answer moves on by itself
        return survey;
    }

    @Test
    public void answersArePostedPageByPage() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // A dropdown question between the two.
        View survey = answerTheFirstQuestionWithOneBeforeTheLast(main,
                "{\"name\":\"q3_size\",\"title\":\"Company size\",\"type\":\"dropdown\",\"choices\":[{\"value\":\"large\",\"text\":\"Large\"},{\"value\":\"small\",\"text\":\"Small\"}]}");
        waitFor(() -> withText(survey, "Company size") != null);
        slide(survey);
        survey.findViewById(R.id.survey_list_dialog_group).performClick();   // the dropdown's list dialog
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("locationChooser")).getDialog().getWindow().getDecorView();
        RecyclerView choices = dialog.findViewById(R.id.location_list);
        // measure(0, 0) is UNSPECIFIED both ways; after layout in 400x400 the rows exist, in
        // choice order, so index 1 is "Small".
        choices.measure(0, 0);
        choices.layout(0, 0, 400, 400);
        assertEquals("Small", ((TextView) choices.getChildAt(1).findViewById(R.id.item)).getText().toString());
        choices.getChildAt(1).findViewById(R.id.item).performClick();
        dialog.findViewById(R.id.submit_btn).performClick();  // the choice is taken and the survey moves on
        assertEquals("Small", ((TextView) survey.findViewById(R.id.survey_list_dialog_group)).getText().toString());
        slide(survey);
        waitFor(() -> withText(survey, "Treasury") != null);
        withText(survey, "Treasury").performClick();

        // The server record grows as pages are posted; q2_matching comes last.
        waitFor(() -> answers().has("q2_matching"));
        assertEquals("Technology", answers().getString("q1_profile"));
        assertEquals("treasury", answers().get("q2_matching").toString());
        // The posted answer is the choice's value "small", not its shown text "Small".
        assertEquals("small", answers().getString("q3_size"));

        // The last page's button opens the matching cards. Clara shares one of Anna's four answers
        // (role), Ben none: the card and the attendee list score with the answers just given.
        while (survey.findViewById(R.id.finish_survey).getVisibility() != View.VISIBLE) {
            ((SurveyDetailViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).goToNextPage();
            slide(survey);
        }
        // Matching opens a day before the event starts.
        TestApp.startCurrentEventAt(System.currentTimeMillis());
        survey.findViewById(R.id.finish_survey).performClick();
        waitFor(() -> main.findViewById(R.id.card_stack) != null && ((CardStack) main.findViewById(R.id.card_stack)).getCurrObject() != null);
        CardStack cards = main.findViewById(R.id.card_stack);
        // One shared answer out of four gives 1/4 = "25%"; att-clara's card must be on top with
        // that score.
        waitFor(() -> "25%".equals(((TextView) cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.match_score_text)).getText().toString()));
        assertEquals("att-clara", ((ProfileMatchCard) cards.getCurrObject()).getAttendeeUuid());
        FragmentUtils.openAttendeesListScreen(main);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtFirstLine)).getText() + " " + ((TextView) row.findViewById(R.id.match_score_text)).getText());
        }
        // The signed-in attendee matches all four of her own answers (100%), while no shared
        // answer is shown as "00%".
        assertEquals(List.of("Dr. Anna Berger 100%", "Clara Diaz 25%", "Ben Okafor 00%"), rows);
    }

    /**
     * Collects every RadioButton under view, depth-first in child order.
     */
    private static void cells(View view, List<RadioButton> out) {
        if (view instanceof RadioButton) out.add((RadioButton) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cells(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void aMatrixRowIsAnsweredWithTheChosenColumnsValue() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        View survey = answerTheFirstQuestionWithOneBeforeTheLast(main,
                "{\"name\":\"q4_rating\",\"title\":\"How much do these matter?\",\"type\":\"matrix\",\"choices\":[],"
                        + "\"columns\":[{\"value\":\"high\",\"text\":\"High\"},{\"value\":\"low\",\"text\":\"Low\"}],\"rows\":[{\"value\":\"payments\",\"text\":\"Payments\"}]}");
        slide(survey);
        waitFor(() -> survey.findViewById(R.id.yesButton) != null);

        survey.findViewById(R.id.yesButton).performClick();
        List<RadioButton> row = new ArrayList<>();
        cells(survey.findViewById(R.id.surveymatrixgroup), row);
        // The single row "payments" has columns high and low, so cell 1 chooses "low".
        row.get(1).performClick();
        String answer = MySurveyState.getInstanceForMySurvey("survey-profile", main).getAnswerJSON("q4_rating");
        assertTrue(answer, answer.contains("\"payments\":\"low\""));
    }

    @Test
    public void theSurveyShowsAgainAfterARotation() throws Exception {
        TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                SurveyDetailViewFragment.getInstance("meglink://events/11111111-aaaa-4bbb-8ccc-000000000001/surveys/survey-profile")).commitNow();

        // The activity is recreated; the survey must come back on its start page.
        rotate();
        assertEquals(View.VISIBLE, view(R.id.start_survey).getVisibility());
        // The start page shows its text again.
        WebView startPage = view(R.id.surveyHtmlText);
        // The intro HTML is loaded into the WebView again after the rotation.
        assertEquals("<p>Two short questions.</p>", shadowOf(startPage).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Returns the posted survey-profile answers, or an empty object before any page is posted, so
     * has() can be polled without exceptions.
     */
    private JSONObject answers() throws Exception {
        JSONObject all = server.attendees.get("att-anna").getJSONObject("survey_answers");
        return all.has("survey-profile") ? all.getJSONObject("survey-profile") : new JSONObject();
    }
}
