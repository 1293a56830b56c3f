package com.meldavo.adapters;

import android.content.ContentValues;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.Hashtable;

/**
 * A list adapter that can be chained in a MultiAdapter: positions of the whole list are decoded to
 * the adapter owning them and to its local index.
 */
public interface MEGAdapter extends ListAdapter {

	String getTitle();

	void initFrom(ContentValues contentValues, Hashtable<String, Object> instanceObject);

	int decodeAdapterIndex(int index);

	MEGAdapter getAdapterWithItemIndex(int index);

	void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent imageServiceActivityComponent, int itemIndexOffset);
}
