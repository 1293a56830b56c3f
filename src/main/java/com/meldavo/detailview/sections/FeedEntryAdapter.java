/*
 * Shows a single news feed entry with its title, formatted publication date, and either its
 * summary or its full description. getView moves the cursor to the first row and stores the row
 * view in a field, which the fill methods then read. A read-more button toggles the expanded flag
 * and triggers a redraw, which swaps the summary for the description.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.widget.ReadMoreButton;

import org.apache.commons.lang3.StringUtils;

public class FeedEntryAdapter extends MegCursorAdapter implements View.OnClickListener {
    /**
     * Row view currently being filled; getView sets it before calling the fill methods, so they
     * must only be called from there.
     */
    private View view;
    /**
     * Applies to the adapter as a whole, not to a single row; it survives rebinding and is only
     * changed by onClick.
     */
    private boolean expanded = false;
    private Context context;

    public FeedEntryAdapter(Context context) {
        // Built with no cursor and no column mapping, so a cursor must be set before the list asks
        // for a view, because getView calls getCursor().moveToFirst() without a null check.
        super(context, 0, null, new String[]{}, new int[]{}, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (convertView == null) {
            rowView = View.inflate(context, R.layout.detail_view_feed_entry_section, null);
        } else {
            rowView = convertView;
        }
        getCursor().moveToFirst();
        view = rowView;
        fillTitle();
        fillDate();
        fillDescription();
        return rowView;
    }

    private void fillTitle() {
        final String title = getCursor().getString(getCursor().getColumnIndex(EntityColumns.TITLE));
        TextView tvTitle = (TextView) view.findViewById(R.id.feed_title);
        tvTitle.setText(title);
    }

    private void fillDate() {
        final String rawDate = getCursor().getString(getCursor().getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE));
        // NewsRSSUtils turns the raw feed date into display text.
        final String  displayDate = NewsRSSUtils.getRssNewsDisplayDate(context, rawDate);
        TextView tvTitle = (TextView) view.findViewById(R.id.feed_date);
        tvTitle.setText(displayDate);
    }

    private void fillDescription() {
        TextView tvContent = (TextView) view.findViewById(R.id.feed_content);
        ReadMoreButton readMore = (ReadMoreButton) view.findViewById(R.id.read_more);
        // Values are stripped before the emptiness checks, so a summary made only of whitespace
        // counts as missing.
        String summary = StringUtils.strip(getCursor().getString(getCursor().getColumnIndex(EntityColumns.EVENT_NEWS.SUMMARY)));
        String description = StringUtils.strip(getCursor().getString(getCursor().getColumnIndex(EntityColumns.DESCRIPTION)));
        boolean summaryExists = !StringUtils.isEmpty(summary);
        boolean descriptionExists = !StringUtils.isEmpty(description);
        // Visibility is reset first because a recycled row may still have the content hidden or
        // the button showing.
        tvContent.setVisibility(View.VISIBLE);
        readMore.setVisibility(View.GONE);
        if (!summaryExists && !descriptionExists) {
            tvContent.setVisibility(View.GONE);
            readMore.setVisibility(View.GONE);
        } else if (summaryExists && !descriptionExists) {
            tvContent.setText(summary);
        } else if (descriptionExists && !summaryExists) {
            tvContent.setText(description);
        } else {
            readMore.setVisibility(View.VISIBLE);
            readMore.setOnClickListener(this);
            if (expanded) {
                tvContent.setText(description);
                readMore.setContentExpanded();
            } else {
                tvContent.setText(summary);
                readMore.setContentCollapsed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        // Triggers getView again, and fillDescription picks the text for the new state.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always reports one item, even with no cursor.
        return 1;
    }
}
