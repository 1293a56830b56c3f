/*
 * Blocks swiping while disabled by answering false to both touch callbacks before the ViewPager's
 * own handling runs; re-enabling restores normal paging.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores swipes while disabled (setEnabled(false)); pages can still be changed
 * from code.
 */
public class DeactivateViewPager extends ViewPager {

    public DeactivateViewPager(Context context) {
        super(context);
    }

    public DeactivateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so while disabled ViewPager never sees the event and starts no
        // drag from it.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }
}
