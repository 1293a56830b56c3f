/*
 * Builds a horizontally scrolling row of TextView tabs, one per page of the attached ViewPager's
 * adapter, and keeps that row in step with the pager. setViewPager clears the tabs, moves the
 * page-change listener to the new pager and builds fresh tabs. The listener passes each page
 * position and scroll fraction to the inner strip, which recolours the titles and draws an
 * indicator sliding between the current and next tab. The outer view meanwhile scrolls so the
 * selected tab stays in sight. Layout options such as even width, minimum width and larger text
 * are read only while tabs are built, so they affect only tabs made by a later setViewPager call.
 */
package com.meldavo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip above a ViewPager: one tab per page (titled by setCustomTitle, else by the adapter's
 * page title), tapping a tab shows its page, and an indicator under the selected tab follows the
 * pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TEXT_SIZE_SP = 12;
    private static final int LARGER_TEXT_SIZE_SP = 15;

    private final SlidingTabStrip tabStrip;
    /**
     * Kept by position so that populateTabStrip can prefer them over the adapter's title, which
     * also covers titles set before any tabs exist.
     */
    private final SparseArray<String> customTitles = new SparseArray<>();
    private ViewPager viewPager;
    private final InternalViewPagerListener pageChangeListener = new InternalViewPagerListener();
    private boolean distributeEvenly;
    private boolean showLargerText;
    private int tabMinimumWidthDips;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, which lets evenly distributed
        // tabs fill the whole width.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Tabs share the width equally instead of taking their text's width. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Title of the tab at position, used instead of the adapter's page title. */
    public void setCustomTitle(int position, String title) {
        customTitles.put(position, title);
        // An existing tab is retitled at once; otherwise the stored title is applied when the tabs
        // are built.
        if (position < tabStrip.getChildCount()) {
            ((TextView) tabStrip.getChildAt(position)).setText(title);
        }
    }

    /** Minimum width of each tab, in dp. */
    public void setTabMinimumWidth(int widthDips) {
        tabMinimumWidthDips = widthDips;
    }

    public void setShowLargerText(boolean showLargerText) {
        this.showLargerText = showLargerText;
    }

    /** Colours of the selected-tab indicator, cycled by tab position. */
    public void setSelectedIndicatorColors(int... colors) {
        // onDraw picks colours[selectedPosition % length], so with two colours tab 3 gets
        // colours[1].
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs and the old listener are removed first so that a pager swap never leaves two
        // listeners driving one strip; a null pager leaves the strip empty.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter no tabs are made, and nothing here watches for one being set later,
        // so setViewPager must be called again after that.
        if (adapter == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (TAB_PADDING_DIPS * density);
        // The tab count is fixed at build time; a changed adapter count needs another
        // setViewPager.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, showLargerText ? LARGER_TEXT_SIZE_SP : TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // Converts dp to pixels, e.g. a 16 dp padding at density 2 gives 32 px.
            tab.setMinWidth((int) (tabMinimumWidthDips * density));
            String title = customTitles.get(i);
            tab.setText(title != null ? title : adapter.getPageTitle(i));
            // Zero width with weight 1 makes every tab take an equal share of the strip.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        // Colours the titles and places the indicator on the current page, with no slide offset.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the pager's current tab into view once the view is on screen, e.g. when it
            // reopens on a later page.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Leaves a margin of 3 × 16 dp before the tab, so the previous tab stays partly
            // visible; at density 2 a tab at left 400 px scrolls to 304 px. The first tab with no
            // offset scrolls to 0.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= (int) (TAB_PADDING_DIPS * 3 * getResources().getDisplayMetrics().density);
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips pages with no tab, e.g. when the adapter grew after the tabs were built.
            if (position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Moves the scroll along with the swipe: an offset of 0.5 on a 200 px tab adds 100 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so that onPageSelected can tell a finished swipe from a selection made
            // while idle.
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // During a swipe onPageScrolled already moves the indicator, so only an idle selection
            // is applied here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
        }
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private static class SlidingTabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        private int[] indicatorColors = {0xFF33B5E5};
        private int selectedPosition;
        private float selectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // A 3 dp bar, in pixels.
            indicatorThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            // Highlighting follows the position alone, so during a drag the left page's title
            // stays black until the position changes.
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(i == position ? Color.BLACK : Color.GRAY);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Guards against a selection beyond the tabs, e.g. after the tabs were cleared.
            if (getChildCount() == 0 || selectedPosition >= getChildCount()) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            // Interpolates toward the next tab: with offset 0.25, current left 0 and next left
            // 200, the bar starts at 50.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // Drawn as a band along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
