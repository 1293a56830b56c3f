/*
 * Tints small percentage bars and labels with the current event's primary color, fills them with a
 * score, and keeps the highest matching score in app preferences. setSmallProgressStyle colors the
 * views once, then setSmallProgress sets or animates the value, hiding both views when there is no
 * usable percentage.
 */
package com.meldavo.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class MatchingScoreUtils {

    public static final String HIGHEST_MATCHING_SCORE = "HIGHEST_MATCHING_SCORE";

    public static void setSmallProgressStyle(final ProgressBar progressBar, final TextView txtProgress) {
        if (progressBar != null) {
            // mutate() gives this bar its own drawable state, so the color filter does not tint
            // other bars loaded from the same resource.
            Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
            progressDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(progressDrawable);
            // A maximum of 100 lets a percentage be passed straight to setProgress.
            progressBar.setMax(100);
        }
        if (txtProgress != null) {
            txtProgress.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            txtProgress.setTextColor(ContextCompat.getColor(txtProgress.getContext(), R.color.white));
        }
    }

    public static void setSmallProgress(final ProgressBar progressBar, final TextView txtProgress, final Integer percentageStr, final int size, final boolean animate) {
        Integer percentage = null;
        try {
            // Caps the value at 100, so 130 shows as 100; a null argument throws on unboxing, is
            // caught, and leaves percentage null, which hides both views just as a negative value
            // does.
            percentage = Math.min(percentageStr, 100);
        } catch (Exception ignore) { }
        if (progressBar != null) {
            if (percentage != null && percentage > -1) {
                if (animate) {
                    final ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", percentage);
                    animator.setDuration(500L);
                    animator.start();
                }
                else {
                    progressBar.setProgress(percentage);
                }

                progressBar.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (txtProgress != null) {
            if (percentage != null && percentage > -1) {
                // The count-up from 0 only runs while the label is still hidden; a label already
                // showing jumps straight to the new value.
                if (animate && txtProgress.getVisibility() != View.VISIBLE) {
                    final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, percentage);
                    valueAnimator.setDuration(500);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The format pads to two digits, so 7 shows as "07%" and 100 as
                            // "100%".
                            txtProgress.setText(String.format("%1$02d", animation.getAnimatedValue()) + "%");
                        }
                    });
                    valueAnimator.start();
                }
                else {
                    txtProgress.setText(String.format("%1$02d", percentage) + "%");
                }
                txtProgress.setTextSize(size);
                txtProgress.setVisibility(View.VISIBLE);
            }
            else {
                txtProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the larger of userResult and the stored maximum, which defaults to 5, saving
     * userResult when it is higher: with 5 stored, 8 is saved and returned, while 3 returns 5.
     */
    public static float getHighestGlobalMatchingResult(Context context, int userResult) {
        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
        int highestGlobalMatchingScore = sharedPreferences.getInt(HIGHEST_MATCHING_SCORE, 5);
        if (userResult > highestGlobalMatchingScore) {
            sharedPreferences.edit().putInt(HIGHEST_MATCHING_SCORE, userResult).apply();
            return userResult;
        }
        else {
            return highestGlobalMatchingScore;
        }
    }
}
