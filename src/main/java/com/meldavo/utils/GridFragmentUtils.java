/*
 * Sets the text color, background and enabled state of a TextView to show one time-grid state:
 * selected, blocked, free, pending, accepted or not selected.
 */
package com.meldavo.utils;

import android.graphics.Color;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;

public class GridFragmentUtils {

    /**
     * Leaves the enabled state unchanged.
     */
    public static void setSelected(TextView textView) {
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.BLACK);
    }

    /**
     * Disabled, so a blocked slot cannot be picked.
     */
    public static void setBlockedTime(TextView textView) {
        textView.setTextColor(Color.LTGRAY);
        textView.setBackgroundResource(R.drawable.border_for_layout_timepicker_disabled);
        textView.setEnabled(false);
    }

    public static void setFreeTime(TextView textView) {
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundResource(R.drawable.border_for_layout_timepicker);
        textView.setEnabled(true);
    }

    /**
     * Pending and accepted differ only in background color; both disable the view.
     */
    public static void setMeetingStatusPending(TextView textView) {
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(ContextCompat.getColor(textView.getContext(), R.color.occupied_color));
        textView.setEnabled(false);
    }

    public static void setMeetingStatusAccepted(TextView textView) {
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(ContextCompat.getColor(textView.getContext(), R.color.accept_color));
        textView.setEnabled(false);
    }

    /**
     * Restores the free look but keeps the current enabled state, unlike setFreeTime.
     */
    public static void setNotSelected(TextView textView) {
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundResource(R.drawable.border_for_layout_timepicker);
    }
}
