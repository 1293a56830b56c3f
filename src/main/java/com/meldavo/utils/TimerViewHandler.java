/*
 * Shows a flip-card countdown from now until profileMatchingStartTime and calls OnTimerFinished
 * when the count reaches zero. initView binds seven digit containers. It then either zeros them at
 * once or draws the first value and starts a CountDownTimer that ticks each second. Each tick
 * splits the remaining time into hours, minutes and seconds. Only digits that differ from the
 * cached ones are replaced, each by a CardBackFragment added through an animated fragment
 * transaction. cancelTimer stops any further ticks and the finish callback.
 */
package com.meldavo.utils;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.meldavo.R;

import java.util.Date;

public class TimerViewHandler {

    /**
     * Last digit shown in each position. The value -1 matches no real digit, so the first setTime
     * flips every card. Suffix 0 is the ones place, suffix 1 the tens place, and hour suffix 2 the
     * hundreds place.
     */
    private long hour_digit_0 = -1;
    private long hour_digit_1 = -1;
    private long hour_digit_2 = -1;
    private long minute_digit_0 = -1;
    private long minute_digit_1 = -1;
    private long second_digit_0 = -1;
    private long second_digit_1 = -1;

    private CountDownTimer countDownTimer;

    private FragmentManager fragmentManager;
    private OnTimerFinished onTimerFinished;
    private long profileMatchingStartTime;
    private FrameLayout hour_id_0_container;
    private FrameLayout hour_id_1_container;
    private FrameLayout hour_id_2_container;
    private FrameLayout minute_id_0_container;
    private FrameLayout minute_id_1_container;
    private FrameLayout second_id_0_container;
    private FrameLayout second_id_1_container;

    /**
     * profileMatchingStartTime is compared with the current wall-clock time in milliseconds since
     * the epoch.
     */
    public TimerViewHandler(FragmentManager fragmentManager, OnTimerFinished onTimerFinished, long profileMatchingStartTime) {
        this.fragmentManager = fragmentManager;
        this.profileMatchingStartTime = profileMatchingStartTime;
        this.onTimerFinished = onTimerFinished;
    }

    /**
     * The zero path writes into the containers bound here, so it needs a non-null view. When the
     * target time has already passed, the callback fires directly from this method and no timer is
     * started.
     */
    public void initView(ViewGroup view) {
        if (view != null) {
            hour_id_0_container = view.findViewById(R.id.hour_id_0_container);
            hour_id_1_container = view.findViewById(R.id.hour_id_1_container);
            hour_id_2_container = view.findViewById(R.id.hour_id_2_container);
            minute_id_0_container = view.findViewById(R.id.minute_id_0_container);
            minute_id_1_container = view.findViewById(R.id.minute_id_1_container);
            second_id_0_container = view.findViewById(R.id.second_id_0_container);
            second_id_1_container = view.findViewById(R.id.second_id_1_container);
        }

        long remainingGameTime = profileMatchingStartTime - new Date().getTime();
        if (remainingGameTime <= 0) {
            setTimeZero();
            onTimerFinished.onTimerFinish();
        } else {
            setTimeUtilFinished(remainingGameTime);
            setupCountdownTimer(remainingGameTime);
        }
    }

    /**
     * The field is nulled after cancelling, so a second call does nothing.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Writes zeros straight into the TextView of each container's current card instead of
     * flipping, and leaves the cached digits unchanged.
     */
    private void setTimeZero() {
        ((TextView) hour_id_0_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) hour_id_1_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) hour_id_2_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) minute_id_0_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) minute_id_1_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) second_id_0_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) second_id_1_container.findViewById(R.id.digit_textView)).setText("0");
    }

    /**
     * Example: 3,723,000 ms gives 1 hour (3,600,000), leaving 123,000; then 2 minutes (120,000),
     * leaving 3,000; then 3 seconds. Leftover milliseconds are truncated, so 59,999 ms shows 59
     * seconds.
     */
    private void setTimeUtilFinished(long remainingGameTime) {
        long hours = remainingGameTime / (60 * 60 * 1000);
        remainingGameTime = remainingGameTime % (60 * 60 * 1000);

        long minutes = remainingGameTime / (60 * 1000);
        remainingGameTime = remainingGameTime % (60 * 1000);

        long seconds = remainingGameTime / 1000;

        setTime(hours, minutes, seconds);
    }

    /**
     * Hours 1, minutes 2 and seconds 3 give hour digits 1, 0, 0, minute digits 2, 0 and second
     * digits 3, 0. hours / 100 is not reduced modulo 10, so 1000 hours or more puts a multi-digit
     * string on the hundreds card.
     */
    private void setTime(long hours, long minutes, long seconds) {

        long new_hour_digit_0 = (hours % 10);
        if (hour_digit_0 != new_hour_digit_0) {
            hour_digit_0 = new_hour_digit_0;
            flipToNewCardInContainer(R.id.hour_id_0_container, R.layout.timer_card_number_layout, String.format("%01d", hour_digit_0));
        }

        long new_hour_digit_1 = (hours / 10) % 10;
        if (hour_digit_1 != new_hour_digit_1) {
            hour_digit_1 = new_hour_digit_1;
            flipToNewCardInContainer(R.id.hour_id_1_container, R.layout.timer_card_number_layout, String.format("%01d", hour_digit_1));
        }

        long new_hour_digit_2 = (hours / 100);
        if (hour_digit_2 != new_hour_digit_2) {
            hour_digit_2 = new_hour_digit_2;
            flipToNewCardInContainer(R.id.hour_id_2_container, R.layout.timer_card_number_layout, String.format("%01d", hour_digit_2));
        }

        long new_minute_digit_0 = minutes % 10;
        if (minute_digit_0 != new_minute_digit_0) {
            minute_digit_0 = new_minute_digit_0;
            flipToNewCardInContainer(R.id.minute_id_0_container, R.layout.timer_card_number_layout, String.format("%01d", minute_digit_0));
        }

        long new_minute_digit_1 = (minutes / 10);
        if (minute_digit_1 != new_minute_digit_1) {
            minute_digit_1 = new_minute_digit_1;
            flipToNewCardInContainer(R.id.minute_id_1_container, R.layout.timer_card_number_layout, String.format("%01d", minute_digit_1));
        }

        long new_second_digit_0 = seconds % 10;
        if (second_digit_0 != new_second_digit_0) {
            second_digit_0 = new_second_digit_0;
            flipToNewCardInContainer(R.id.second_id_0_container, R.layout.timer_card_number_layout, String.format("%01d", second_digit_0));
        }

        long new_second_digit_1 = (seconds / 10);
        if (second_digit_1 != new_second_digit_1) {
            second_digit_1 = new_second_digit_1;
            flipToNewCardInContainer(R.id.second_id_1_container, R.layout.timer_card_number_layout, String.format("%01d", second_digit_1));
        }
    }

    /**
     * Replaces the container's card with a new fragment showing the digit, using the flip
     * animators, and adds each change to the back stack. commit throws IllegalStateException once
     * the host has saved its state. In that case the flip is skipped, while the cached digit
     * already holds the new value, so the card updates only when that digit next changes.
     */
    private void flipToNewCardInContainer(@IdRes int container, @LayoutRes int cardLayout, String digit) {
        try {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.animator.card_flip_top_in,
                            R.animator.card_flip_top_out,
                            R.animator.card_flip_bottom_in,
                            R.animator.card_flip_bottom_out)
                    .replace(container, new CardBackFragment(cardLayout, digit))
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalStateException e) {
            // transaction could not be committed, ignore
        }
    }

    private void setupCountdownTimer(long remainingGameTime) {
        // CountDownTimer calls onTick about every 1000 ms with the milliseconds left, and calls
        // onFinish once when the time runs out.
        countDownTimer = new CountDownTimer(remainingGameTime, 1000) {
            @Override
            public void onTick(long l) {
                setTimeUtilFinished(l);
            }

            @Override
            public void onFinish() {
                setTimeZero();
                onTimerFinished.onTimerFinish();
            }
        }.start();
    }


    /**
     * Fragment showing a single digit card.
     */
    public static class CardBackFragment extends Fragment {

        /**
         * Set by the two-argument constructor, but reassigned from the arguments in onCreateView.
         */
        int layout;
        String newDigit;

        /**
         * Used by the system to recreate the card. The layout and the digit then come from the
         * arguments.
         */
        public CardBackFragment() {
        }

        /**
         * Stores the layout and the digit in the arguments bundle as well, so a fragment the
         * system recreates still shows the same card.
         */
        public CardBackFragment(@LayoutRes int layout, String newDigit) {
            this.layout = layout;
            this.newDigit = newDigit;
            Bundle arguments = new Bundle();
            arguments.putInt("layout", layout);
            arguments.putString("newDigit", newDigit);
            setArguments(arguments);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Always read from the arguments, which covers both ways of constructing the fragment.
            layout = getArguments().getInt("layout");
            newDigit = getArguments().getString("newDigit");

            // The card layout's root must be a TextView, because the inflated view is cast
            // directly.
            TextView textView = ((TextView) inflater.inflate(layout, container, false));
            textView.setText(newDigit);

            return textView;
        }
    }

    /**
     * Called when the countdown reaches zero: from initView if the time has already passed, or
     * from the timer's onFinish.
     */
    public interface OnTimerFinished {
        void onTimerFinish();
    }
}
