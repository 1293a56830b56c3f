/*
 * ArrayAdapter that meets the MEGAdapter contract without nesting: it is its own only child,
 * indexes pass through unchanged, and the title, initialization and image-service hooks do
 * nothing.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.Hashtable;

public class MEGArrayAdapter<T> extends ArrayAdapter<T> implements MEGAdapter {

	public MEGArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public String getTitle() {
		// XXX not managed
		return null;
	}

	@Override
	public void initFrom(ContentValues contentValues, Hashtable<String, Object> instanceObjectValue) {
		// XXX ignored
	}

	@Override
	public int decodeAdapterIndex(int index) {
		// Identity mapping, since there are no sub-adapters; index 5 stays 5.
		return index;
	}

	@Override
	public MEGAdapter getAdapterWithItemIndex(int index) {
		// Every index resolves to this adapter.
		return this;
	}

	@Override
	public void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent imageServiceActivityComponent, int parentComponentIndex) {
		// no-op
	}
	
}
