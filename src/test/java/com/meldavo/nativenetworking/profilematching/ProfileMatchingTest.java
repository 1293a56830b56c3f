/*
 * Exercises the profile matching screen against the test server. Survey answers are seeded on the
 * server, attendees are synced, and the screen is opened first more than a day before the event,
 * when a countdown replaces the cards, and then within the day, when the card stack fills. A
 * receiver for BROADCAST_SYNC_FINISHED sets a flag that is reset before each opening, so each wait
 * knows that opening's own sync has ended before cards are read. The second test hosts
 * TimerViewFragment in a small holder fragment and checks the countdown still reaches its end
 * after the activity is recreated.
 */
package com.meldavo.nativenetworking.profilematching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.meeting.MeetingsCreateRequestViewFragment;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.TimerViewHandler;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProfileMatchingTest extends NetworkingTestBase {

    @Test
    public void declineMovesOnAndAcceptOpensAMeetingRequest() throws Exception {
        // Everyone answered the profile survey alike.
        for (String attendee : new String[]{"att-anna", "att-ben", "att-clara"}) {
            // All three get the same answer pair, so each card lists the same two answers as the
            // signed-in attendee.
            server.attendees.get(attendee).getJSONObject("survey_answers").put("survey-profile",
                    new JSONObject().put("q1_profile", "Finance").put("q2_matching", "treasury"));
        }
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        // Each sync of the attendees ends with this broadcast; the matching screen starts one
        // when it opens and reloads its cards when it ends, so the cards are used after that.
        boolean[] synced = {false};
        // The one-element array lets the anonymous receiver set a flag that the waiting lambdas
        // can read.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter("BROADCAST_SYNC_FINISHED"));
        AttendeesSyncManager.getInstance(app).sync();
        waitFor(() -> synced[0] && AttendeeQueries.getInstance(app).getAttendee("att-ben") != null);
        // The matching survey was opened and answered before (else the survey opens first).
        FragmentUtils.openSurveyScreen(main, "survey-profile", null);
        // The key joins the prefix, the event and the attendee uuid; with it set to true the
        // matching screen skips opening the survey.
        app.getSharedPreferences("surveyPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("HAVE_AT_LEAST_ONE_ANSWER" + TestApp.BUNDLED_EVENT + "att-anna", true).commit();
        // More than a day before the event starts, the countdown shows in place of the cards.
        synced[0] = false;
        FragmentUtils.openProfileMatchingScreen(main);
        waitFor(() -> synced[0] && main.findViewById(R.id.matching_timer_title) != null);
        assertEquals(View.GONE, main.findViewById(R.id.card_stack).getVisibility());
        // Matching opens a day before the event starts.
        main.onBackPressed();
        // A start 23 hours away is inside the one-day window, so the cards are offered.
        TestApp.startCurrentEventAt(System.currentTimeMillis() + 23 * 60 * 60 * 1000L);
        synced[0] = false;
        FragmentUtils.openProfileMatchingScreen(main);
        // Cards are read only after the sync and the score recalculation, whose preference flag
        // reads "false" once done.
        waitFor(() -> synced[0] && "false".equals(pref("SHARED_PREFERENCE_RECALCULATE_MATCHING_SCORES_IN_PROGRESS")));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> main.findViewById(R.id.card_stack) != null && ((CardStack) main.findViewById(R.id.card_stack)).getCurrObject() != null);
        CardStack cards = main.findViewById(R.id.card_stack);
        String first = ((ProfileMatchCard) cards.getCurrObject()).getAttendeeUuid();

        // The card shows the attendee's answers, each matching one's own.
        RecyclerView answers = cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.survey_recycler);
        waitFor(() -> answers.getAdapter() != null && answers.getAdapter().getItemCount() == 2);
        // The RecyclerView creates its rows only after measure and layout: 480 px wide exactly,
        // height unbounded so both rows fit.
        answers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        answers.layout(0, 0, 480, answers.getMeasuredHeight());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < answers.getChildCount(); i++) {
            shown.add(((TextView) answers.getChildAt(i).findViewById(R.id.survey_question_title)).getText() + ": "
                    + ((TextView) answers.getChildAt(i).findViewById(R.id.survey_question_value)).getText());
        }
        // Each row reads as "title: value" from the seeded answers.
        assertEquals(List.of("Role: Finance", "Common interests: treasury"), shown);

        // Declining moves the current index from 0 to 1 and shows a different attendee.
        cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.profile_match_decline_btn).performClick();
        waitFor(() -> cards.getCurrIndex() == 1);
        String second = ((ProfileMatchCard) cards.getCurrObject()).getAttendeeUuid();
        assertNotEquals(first, second);

        // Accepting opens the meeting request screen; the index reaches 2 only after the card's
        // leave animation.
        cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.profile_match_accept_btn).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MeetingsCreateRequestViewFragment);
        // The card leaves the stack once its animation has ended.
        waitFor(() -> cards.getCurrIndex() == 2);
    }

    /** Holds the countdown in its container, as the matching screen does, and hears its end. */
    public static class CountdownHolder extends Fragment implements TimerViewHandler.OnTimerFinished {
        /**
         * Set by the timer's callback and polled by the test after the rotation.
         */
        boolean finished;

        @Override
        public void onTimerFinish() {
            finished = true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.timer_fragment_container);
            // Only on first creation is a timer added; after a rotation the restored child
            // fragment is kept instead of being replaced by a new one with a fresh deadline.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.timer_fragment_container,
                        new TimerViewFragment(this, System.currentTimeMillis() + 3000)).commit();
            }
            return frame;
        }
    }

    @Test
    public void theCountdownGoesOnAfterARotation() throws Exception {
        TestApp.openBundledEvent();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CountdownHolder()).commitNow();
        waitFor(() -> activity.findViewById(R.id.matching_timer_title) != null);

        rotate();
        // The holder on top after the rotation must be told the countdown ended.
        waitFor(() -> ((CountdownHolder) top()).finished);
        // At the end the last seconds digit shows 0.
        assertEquals("0", ((TextView) activity.findViewById(R.id.second_id_0_container).findViewById(R.id.digit_textView)).getText().toString());
    }
}
