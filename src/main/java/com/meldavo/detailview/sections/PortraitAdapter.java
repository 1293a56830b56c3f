/*
 * Renders one portrait section from the first cursor row: an optional image loaded with Picasso
 * and HTML text that switches between a summary and the full text. getView picks the text from the
 * two columns and, when both exist, shows a read-more button whose clicks reach onClick. onClick
 * flips portraitExpanded, redraws this adapter and the parent DetailViewAdapter, and on collapse
 * selects the group set through setGroupPosition. The configure helpers all draw into the view
 * field, so getView must assign it before calling them.
 */
package com.meldavo.detailview.sections;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.DetailViewAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewFloatingGroupExpandableListView;
import com.meldavo.utils.Utils;
import com.meldavo.widget.ReadMoreButton;
import com.squareup.picasso.Picasso;

/**
 * Custom adapter for portrait view that support summary/full modes
 */
public class PortraitAdapter extends MegCursorAdapter implements View.OnClickListener {

    /**
     * Row view of the current getView call; the configure helpers look up their children in it.
     */
    View view;
    private Context context;

    /**
     * Starts collapsed, so the summary shows first; it lives on the adapter, so it survives
     * rebinds.
     */
    private boolean portraitExpanded = false;

    private DetailViewAdapter detailViewAdapter;

    /**
     * Used for scrolling to an item position.
     */
    private int groupPosition;

    public PortraitAdapter(Context context, DetailViewAdapter detailViewAdapter) {
        super(context, 0, null, new String[]{}, new int[]{}, 0);
        this.context = context;
        this.detailViewAdapter = detailViewAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            view = inflater.inflate(R.layout.detail_view_section_portrait, null);
        } else {
            view = convertView;
        }
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String prvText = cursor.getString(cursor.getColumnIndex(EntityColumns.PORTRAIT_TEXT));
            String prvSummary = cursor.getString(cursor.getColumnIndex(EntityColumns.PORTRAIT_SUMMARY));
            String text = "";
            configureImage();
            // With both texts present, the flag picks full text or summary and the read-more
            // button is shown. With only the full text, that text is shown without a button. A
            // missing full text leaves the text empty even if a summary exists.
            if (!TextUtils.isEmpty(prvText) && !TextUtils.isEmpty(prvSummary)) {
                text = portraitExpanded ? prvText : prvSummary;
                configureReadMoreButton();
            } else {
                if (TextUtils.isEmpty(prvSummary) && !TextUtils.isEmpty(prvText)) {
                    text = prvText;
                }
            }
            configureContent(text);
        }
        return view;
    }

    /**
     * Stays 0 if never called, so a collapse would select the first group.
     */
    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    @Override
    public void onClick(View v) {
        // Toggle
        portraitExpanded = !portraitExpanded;
        // Notify data changed
        this.notifyDataSetChanged();
        detailViewAdapter.notifyDataSetChanged();
        // The context must be the Activity that holds detail_view_list, because it is cast here.
        DetailViewFloatingGroupExpandableListView floatingGroupExpandableListView = ((Activity) context).findViewById(R.id.detail_view_list);
        // Only collapsing changes the list position, by selecting the portrait's group; expanding
        // leaves the scroll where it is.
        if (!portraitExpanded) {
            floatingGroupExpandableListView.setSelectedGroup(groupPosition);
        }
    }


    private void configureContent(String text) {
        TextView textView = view.findViewById(R.id.portrait_text);
        textView.setVisibility(View.VISIBLE);
        textView.setLinksClickable(true);
        Utils.bindHtmlToTextView(context, text, textView);
    }

    private void configureImage() {
        String imageUri = getCursor().getString(getCursor().getColumnIndex(EntityColumns.PORTRAIT_IMAGE_FULL_URL));
        // Without a URL the image view is hidden; with one, Picasso loads the image into it
        // asynchronously.
        if (!TextUtils.isEmpty(imageUri)) {
            ImageView imageView = view.findViewById(R.id.portrait_image);
            Picasso.get().load(imageUri).into(imageView);
            imageView.requestLayout();
        } else {
            View imageView = view.findViewById(R.id.portrait_image);
            imageView.setVisibility(View.GONE);
        }
    }

    private void configureReadMoreButton() {
        ReadMoreButton readMoreButton = (ReadMoreButton) view.findViewById(R.id.read_more);
        readMoreButton.setOnClickListener(this);
        readMoreButton.setVisibility(View.VISIBLE);
        // The button state follows the flag, so it matches the text currently shown.
        if (portraitExpanded) {
            readMoreButton.setContentExpanded();
        } else {
            readMoreButton.setContentCollapsed();
        }
    }

}
