/*
 * Shows one row of topic tags taken from a single column of the cursor's first row. The column
 * name is given at construction, and TopicsUtils turns the stored string into tags inside a wrap
 * layout that a view holder keeps for recycled rows.
 */
package com.meldavo.detailview.sections;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;
import com.meldavo.utils.TopicsUtils;

@SuppressLint("SetJavaScriptEnabled")
public class TopicsSectionAdapter extends MegCursorAdapter {

    /**
     * Name of the column whose value is turned into tags.
     */
    String databaseColumn;
    Context context;

    public TopicsSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String databaseColumn) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.databaseColumn = databaseColumn;
    }

    @Override
    public int getCount() {
        // The section has one row when the superclass reports data to display, otherwise none.
        return super.hasDataToDisplay() ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderItem holder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This fixed layout is inflated; the layout given to the constructor is not used here.
            convertView = inflater.inflate(R.layout.detail_view_section_topics_item, null);

            holder = new ViewHolderItem();
            holder.tagViewWrapLayout = (TagViewWrapLayout) convertView.findViewById(R.id.topicsView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }

        Cursor c = getCursor();

        if (c != null
                && !c.isClosed()
                && c.getCount() > 0
                && c.moveToFirst()
                && !c.isClosed()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(c, values);
            // getAsString returns null when the column is missing from the row, and that null is
            // passed on to TopicsUtils unchanged.
            String topics = values.getAsString(databaseColumn);
            TopicsUtils.addTopicToView(context, holder.tagViewWrapLayout, topics);
        }
        return convertView;
    }

    static class ViewHolderItem {
        TagViewWrapLayout tagViewWrapLayout;
    }
}
