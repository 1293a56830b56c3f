/*
 * Draws section headers over a RecyclerView, using one inflated header view that is reused for
 * every section. getItemOffsets adds headerOffset pixels above each item that the SectionCallback
 * marks as a section start. onDrawOver binds the header to each visible child's title, line color
 * and alpha, and draws it above that child when the title changes or a section starts. With sticky
 * set, a header whose child has scrolled up stays pinned at the top edge.
 */
package com.meldavo.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;

public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    private final SectionCallback sectionCallback;

    private View headerView;
    private TextView header;
    private View line;

    private final boolean sticky;
    private final int headerOffset;

    public RecyclerSectionItemDecoration(int headerOffset, boolean sticky, @NonNull SectionCallback sectionCallback) {
        this.headerOffset = headerOffset;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // An item with no adapter position yields RecyclerView.NO_POSITION (-1), and that value is
        // passed to the callback unchanged.
        int pos = parent.getChildAdapterPosition(view);
        if (sectionCallback.isSection(pos)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // The header view is never attached to the list, so it is inflated and then measured and
        // laid out by hand, only on the first draw, using the list's size at that moment.
        if (headerView == null) {
            headerView = inflateHeaderView(parent);
            header = (TextView) headerView.findViewById(R.id.my_day_item_section_text);
            line = headerView.findViewById(R.id.my_day_item_section_line);
            fixLayoutSize(headerView, parent);
        }
        CharSequence previousHeader = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);

            CharSequence title = sectionCallback.getSectionHeader(pos);
            // The single header view is rebound for every child before the check, so drawHeader
            // always renders the current child's title.
            header.setText(title);
            line.setBackgroundColor(sectionCallback.getSectionHeaderLineColor(pos));
            line.setAlpha(sectionCallback.getSectionHeaderLineAlpha(pos));

            if (!previousHeader.equals(title) || sectionCallback.isSection(pos)) {
                drawHeader(c, child, headerView);
                previousHeader = title;
            }
        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        if (sticky) {
            // For a child at top 20 and a 50 px header, sticky mode draws the header at 0, while
            // non-sticky mode draws it at -30, partly off the top.
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            c.translate(0, child.getTop() - headerView.getHeight());
        }
        headerView.draw(c);
        c.restore();
    }

    private View inflateHeaderView(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_section_header, parent, false);
    }

    private void fixLayoutSize(View view, ViewGroup parent) {

        // Specs for parent (RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // The height is left UNSPECIFIED so the header takes its own content height, while the
        // width matches the list minus its padding.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Specs for children (headers)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);

        // Positioning the header at 0,0 lets drawHeader place it purely by canvas translation.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public interface SectionCallback {
        boolean isSection(int position);
        CharSequence getSectionHeader(int position);
        int getSectionHeaderLineColor(int position);
        float getSectionHeaderLineAlpha(int position);
    }
}
