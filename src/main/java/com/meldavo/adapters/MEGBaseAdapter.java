/*
 * Abstract base adapter that keeps the row values and instance object handed to initFrom and
 * derives the title from those values. It can also wrap each item view in a container layout:
 * addMarginToView swaps the item view into the container's android.R.id.content placeholder, so
 * the container's margins surround it.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.Hashtable;

public abstract class MEGBaseAdapter extends BaseAdapter implements MEGAdapter {

	protected int containerLayoutId;
	protected ContentValues cursorValues;	
	protected Hashtable<String, Object> instanceObject;
	
	@Override
	public String getTitle() {
		
		// Stays null until initFrom supplies non-null values.
		String title = null;
		
		if (cursorValues != null) {
			
			title = cursorValues.getAsString(EntityColumns.TITLE);
		}
		
		return title;
	}
	
	@Override
	public void initFrom(ContentValues cursorValues, Hashtable<String, Object> instanceObject) {
		
		this.cursorValues = cursorValues;
		this.instanceObject = instanceObject;
	}
	
	@Override
	public void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent imageServiceActivityComponent, int parentComponentIndex) {
		// no-op
	}
	
	/**
	 * Zero, the field's default, disables wrapping in addMarginToView.
	 */
	public void setContainerLayoutId(int containerLayoutId) {
		this.containerLayoutId = containerLayoutId;
	}
	
	public ViewGroup getWrapperView(Context context, int position) {
		// Inflated without a parent; position is unused here.
		return (ViewGroup) View.inflate(context, this.containerLayoutId, null);
	}
	
	public View addMarginToView(int position, View theView) {

		View result = theView;
		View outerView;
		
		Object outerViewTag = theView.getTag();
		
		// A view tagged with this adapter is already a wrapper from an earlier call, for example a
		// recycled row, so it is returned as is. A zero container id also skips wrapping.
		if (outerViewTag != this && this.containerLayoutId != 0) {
			
			// let's inflate now if it's our first call
			result = getWrapperView(theView.getContext(), position);
			outerView = result;

			// margins will be inside this inner content
			View innerView = outerView.findViewById(android.R.id.content);
			// If the container has no placeholder, the item is returned unwrapped.
			if (innerView == null) {
				return theView;
			}
			ViewGroup innerContainer = (ViewGroup) innerView.getParent();
		
			// let's do the swap
			int index = innerContainer.indexOfChild(innerView);
			
			ViewGroup.LayoutParams layoutParams = innerView.getLayoutParams();
			// The view must be detached first, because ViewGroup.addView throws for a child that
			// already has a parent.
			if (theView.getParent() == null) {
				// all fine
			} else {
				ViewGroup parent = (ViewGroup) theView.getParent();
				parent.removeView(theView);
			}
			// Uses the placeholder's index and layout params, so the item takes exactly its place.
			innerContainer.addView(theView, index, layoutParams);
			
			// the placeholder is not needed anymore
			theView.setId(android.R.id.content);
			// The item takes the placeholder's id before the placeholder is removed, so later
			// lookups of android.R.id.content in the wrapper find the item.
			innerContainer.removeView(innerView);
			
			// mark our layout for later use
			outerView.setTag(this);
			
		}
		
		// Either the new wrapper or the unchanged input view.
		return result;
	}
}
