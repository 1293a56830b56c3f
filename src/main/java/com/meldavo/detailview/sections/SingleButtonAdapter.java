/*
 * Inflates a fixed layout for a button row and binds no cursor data to it; the cursor and column
 * mappings are only passed to the superclass.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.adapters.MegCursorAdapter;

public class SingleButtonAdapter extends MegCursorAdapter {

    Context context;
    int layout;

    public SingleButtonAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is returned unchanged, since nothing in it depends on position or data.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
        }

        return convertView;
    }
}
