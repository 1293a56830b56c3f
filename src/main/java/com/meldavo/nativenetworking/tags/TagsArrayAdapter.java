/*
 * ArrayAdapter that also implements MEGAdapter, so it can be passed where the app expects that
 * interface. Its type parameter, although spelled Tag, is a plain generic parameter, so the items
 * are whatever type the caller supplies.
 */
package com.meldavo.nativenetworking.tags;

import android.content.ContentValues;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldavo.adapters.MEGAdapter;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.ArrayList;
import java.util.Hashtable;

public class TagsArrayAdapter<Tag> extends ArrayAdapter<Tag> implements MEGAdapter {
    public TagsArrayAdapter(Context context, int textViewResourceId, int textViewId, ArrayList<Tag> items){
        // The layout resource is inflated for each row, and textViewId names the TextView inside
        // it that receives the item's text.
        super(context, textViewResourceId, textViewId, items);
    }

    @Override
    public void setImageServiceComponents(AdapterView<?> parent, ImageServiceActivityComponent imageServiceActivityComponent, int remoteImageViewId) {

    }

    @Override
    public void initFrom(ContentValues parameters, Hashtable<String, Object> imagesCache) {

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int decodeAdapterIndex(int index) {
        return 0;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int index) {
        return null;
    }
}
