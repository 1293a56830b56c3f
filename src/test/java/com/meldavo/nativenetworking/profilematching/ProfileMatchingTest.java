package com.meldavo.nativenetworking.profilematching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.meeting.MeetingsCreateRequestViewFragment;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;

public class ProfileMatchingTest extends NetworkingTestBase {

    @Test
    public void declineMovesOnAndAcceptOpensAMeetingRequest() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        // The matching survey was answered before (else the survey opens first).
        app.getSharedPreferences("surveyPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("HAVE_AT_LEAST_ONE_ANSWER" + TestApp.BUNDLED_EVENT + "att-anna", true).commit();
        FragmentUtils.openProfileMatchingScreen(main);
        waitFor(() -> main.findViewById(R.id.card_stack) != null && ((CardStack) main.findViewById(R.id.card_stack)).getCurrObject() != null);
        CardStack cards = main.findViewById(R.id.card_stack);
        String first = ((ProfileMatchCard) cards.getCurrObject()).getAttendeeUuid();

        cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.profile_match_decline_btn).performClick();
        waitFor(() -> cards.getCurrIndex() == 1);
        String second = ((ProfileMatchCard) cards.getCurrObject()).getAttendeeUuid();
        assertNotEquals(first, second);

        cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.profile_match_accept_btn).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MeetingsCreateRequestViewFragment);
        assertEquals(2, cards.getCurrIndex());
    }
}
