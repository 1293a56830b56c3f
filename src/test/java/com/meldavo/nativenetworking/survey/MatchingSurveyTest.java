package com.meldavo.nativenetworking.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONObject;
import org.junit.Test;

public class MatchingSurveyTest extends NetworkingTestBase {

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

    @Test
    public void answersArePostedPageByPage() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        FragmentUtils.openSurveyScreen(main, "survey-profile", null);
        shadowOf(Looper.getMainLooper()).idle();
        View survey = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();

        survey.findViewById(R.id.start_survey).performClick();
        waitFor(() -> withText(survey, "Technology") != null);
        withText(survey, "Technology").performClick();          // a radio group answer moves on by itself
        waitFor(() -> withText(survey, "Treasury") != null);
        withText(survey, "Treasury").performClick();

        waitFor(() -> answers().has("q2_matching"));
        assertEquals("Technology", answers().getString("q1_profile"));
        assertEquals("treasury", answers().get("q2_matching").toString());
    }

    private JSONObject answers() throws Exception {
        JSONObject all = server.attendees.get("att-anna").getJSONObject("survey_answers");
        return all.has("survey-profile") ? all.getJSONObject("survey-profile") : new JSONObject();
    }
}
