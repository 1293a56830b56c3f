package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal row of the adapter's item views that can be scrolled so that a given item sits in
 * the middle.
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

    private LinearLayout row;

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSmoothScrollingEnabled(true);
    }

    /** Shows one view per adapter item, in order. */
    public void setAdapter(BaseAdapter adapter) {
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            removeAllViews();
            addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
    }

    /** Scrolls so that the item at index is centred (after layout when not yet laid out). */
    public void setCenter(final int index) {
        post(new Runnable() {
            @Override
            public void run() {
                if (row == null || index < 0 || index >= row.getChildCount()) {
                    return;
                }
                View item = row.getChildAt(index);
                int scrollX = item.getLeft() + item.getWidth() / 2 - getWidth() / 2;
                smoothScrollTo(Math.max(0, scrollX), 0);
            }
        });
    }
}
