package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.Scroller;

/**
 * Layout that scrolls its content to a target position.
 */
public class ScrollHandler extends AbsoluteLayout {

    private Runnable mFirstLayoutCompletedCallback = null;

    /** Helper used to scroll the control. */
    private Scroller mScrollerHelper;

    /**
     * Constructor
     *
     * @param context
     *            for the view
     */
    public ScrollHandler(Context context) {
        super(context);
        mScrollerHelper = new Scroller(context);
    }

    /**
     * Constructor
     *
     * @param context
     *            for the view
     * @param attrs
     *            of the control
     */
    public ScrollHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollerHelper = new Scroller(context);
    }

    /**
     * Scrolls to the given target position.
     *
     * @param targetX
     *            x-coordinate of target position to scroll
     * @param targetY
     *            y-coordinate of target position to scroll
     */
    public void startScrollTo(int targetX, int targetY) {
        // startScroll takes offsets, so these are target minus current, e.g. from 100 to 300 gives
        // 200.
        int beginX = getScrollX();
        int beginY = getScrollY();
        int durationX = targetX - beginX;
        int durationY = targetY - beginY;
        // A duration of 0 makes the next computeScroll jump straight to the target.
        mScrollerHelper.startScroll(beginX, beginY, durationX, durationY, 0);
        // Requests a draw, which makes the framework call computeScroll.
        invalidate();
    }

    /**
     * To be executed by the framework to perform scrolling progress.
     */
    @Override
    public void computeScroll() {
        // Returns false once the scroll is finished, which ends the postInvalidate loop.
        if (mScrollerHelper.computeScrollOffset()) {
            scrollTo(mScrollerHelper.getCurrX(), mScrollerHelper.getCurrY());
            postInvalidate();
        }
    }
}
