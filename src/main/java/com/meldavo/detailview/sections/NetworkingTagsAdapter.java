/*
 * Section adapter for an attendee's tags. It shows one row when the tag list set through
 * setAttendeeTagsList is non-empty and none otherwise, and TagsManager.addTagsToView fills that
 * row at text size 14.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.nativenetworking.tags.TagsManager;

import java.util.ArrayList;

/**
 * Single-row section showing an attendee's tags; no row when the attendee has none.
 */
public class NetworkingTagsAdapter extends MegCursorAdapter {

    private static final int TAG_TEXT_SIZE = 14;

    private Context context;
    private int layout;
    private String attendeeTags;
    private ArrayList<String> attendeeTagsList = new ArrayList<>();

    public NetworkingTagsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    public void setAttendeeTags(String attendeeTags) {
        this.attendeeTags = attendeeTags;
    }

    public void setAttendeeTagsList(ArrayList<String> attendeeTagsList) {
        // A null list becomes an empty one, so getCount never sees null.
        this.attendeeTagsList = attendeeTagsList != null ? attendeeTagsList : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return attendeeTagsList.isEmpty() ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        // The row's item is the separate tags string from setAttendeeTags, not the list that
        // decides the count.
        return attendeeTags;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // A copy of the list is passed, so whatever addTagsToView does to its argument leaves the
        // adapter's own list unchanged.
        TagsManager.addTagsToView(context, convertView, new ArrayList<>(attendeeTagsList), TAG_TEXT_SIZE);
        return convertView;
    }
}
