package com.meldavo.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

/**
 * Scroll listener of a list under a header view: the header slides up out of sight while the
 * user scrolls towards older entries (up the list) and comes back when scrolling down again or
 * when the list reaches its end.
 */
public class CollapsingHeaderListener implements AbsListView.OnScrollListener {

    private static final int ANIMATION_DURATION = 200;

    private final View header;
    private int lastFirstVisibleItem = -1;
    private boolean collapsed;

    public CollapsingHeaderListener(Context context, View header) {
        this.header = header;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (header == null) {
            return;
        }
        boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (lastFirstVisibleItem >= 0) {
            if (firstVisibleItem < lastFirstVisibleItem && !atEnd) {
                setCollapsed(true);
            } else if (firstVisibleItem > lastFirstVisibleItem || atEnd) {
                setCollapsed(false);
            }
        }
        lastFirstVisibleItem = firstVisibleItem;
    }

    private void setCollapsed(boolean collapse) {
        if (collapsed == collapse) {
            return;
        }
        collapsed = collapse;
        header.animate().translationY(collapse ? -header.getHeight() : 0).setDuration(ANIMATION_DURATION).start();
    }
}
