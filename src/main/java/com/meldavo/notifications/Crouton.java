/*
 * Adds a horizontal banner view at the top of the activity's android.R.id.content and posts its
 * removal on a main-thread handler after the configured duration. Each shown banner stays in the
 * static SHOWN list until cancel removes it and its pending timer; cancel is reached from the
 * timer, a direct call or cancelAllCroutons. The listener and tag may be set before or after show;
 * values set earlier are copied into the view when it is built.
 */
package com.meldavo.notifications;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app banner shown at the top of an activity's content for the configured time, then
 * removed. Tapping it calls the click listener given with setOnClickListener (the view passed
 * there carries the tag given with setTag).
 */
public class Crouton {

    /**
     * Shared across activities; it holds each banner between show and cancel, so cancelAllCroutons
     * can reach banners whose own timer has not fired.
     */
    private static final List<Crouton> SHOWN = new ArrayList<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final CharSequence text;
    private final Style style;
    private Configuration configuration = Configuration.DEFAULT;
    private View.OnClickListener onClickListener;
    private Object tag;
    /**
     * Non-null only while shown; show returns early while it is set, so one Crouton is never added
     * twice.
     */
    private View view;

    private final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    private Crouton(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static Crouton makeText(Activity activity, CharSequence text, Style style) {
        return new Crouton(activity, text, style);
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration != null ? configuration : Configuration.DEFAULT;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
        if (view != null) {
            view.setTag(tag);
        }
    }

    /**
     * Shows the banner over the activity content; it is removed after the configured duration.
     * Nothing happens when the activity is finishing.
     */
    public void show() {
        if (activity == null || activity.isFinishing() || view != null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        view = createView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                style.heightInPixels, Gravity.TOP);
        content.addView(view, params);
        SHOWN.add(this);
        // The delay counts from show, not from creation; e.g. with DEFAULT the banner is removed
        // 3000 ms after show.
        HANDLER.postDelayed(removeRunnable, configuration.durationInMilliseconds);
    }

    /**
     * Removes the banner at once.
     */
    public void cancel() {
        // Removing the callback first keeps a pending timer from running cancel again. A second
        // cancel does nothing harmful, because each step tolerates an absent view.
        HANDLER.removeCallbacks(removeRunnable);
        SHOWN.remove(this);
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    /**
     * Removes every banner still shown, in any activity (called when an activity is destroyed).
     */
    public static void cancelAllCroutons() {
        // Iterates over a copy, because each cancel removes its banner from SHOWN and would
        // disturb iteration of the live list.
        for (Crouton crouton : new ArrayList<>(SHOWN)) {
            crouton.cancel();
        }
    }

    private View createView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(style.backgroundColorValue);
        // 8 dp in pixels, used as the inner padding and as the gap after the icon.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        // Zero means the style has no icon, so only the text is added.
        if (style.imageResId != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(style.imageResId);
            image.setPadding(0, 0, padding, 0);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(style.textColorValue);
        textView.setGravity(style.gravity);
        // Zero width with weight 1 lets the text take the space left after the icon.
        layout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        layout.setTag(tag);
        if (onClickListener != null) {
            layout.setOnClickListener(onClickListener);
        }
        return layout;
    }
}
