/*
 * Builds the favorites filter choices for a list screen and wraps them in an adapter for a header
 * spinner. For SESSION the list always starts with a date filter, and for BOOTH with an
 * alphabetical one. Location, category and track entries are added only when DatabaseUtils reports
 * that filter column enabled for the entity. Any other entity gets an empty list. That list can
 * then go to getListViewHeaderAdapterForFavoriteEntity, which renders it with getSpinnerLayout
 * rows and hides each row's color indicator.
 */
package com.meldavo.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.favorites.FavoritesFilterItem.FavoritesFilterType;

import java.util.ArrayList;
import java.util.List;

public class ListViewFragmentUtils {

	/**
	 * Each entry's number is fixed by its slot and is not renumbered when an earlier optional
	 * entry is skipped. For example, a BOOTH with location disabled and category enabled gives
	 * "alphabetically" 0, then "by_category" 2. Numbers can therefore have gaps, and the list
	 * order is the order of the add calls.
	 */
	public static List<FavoritesFilterItem> getFavoritesFilterListForEntity(Context context, DatabaseEntityAliases entity){
		List<FavoritesFilterItem> list = new ArrayList<FavoritesFilterItem>();
		switch (entity) {
			case SESSION:
				list.add(new FavoritesFilterItem(LocalizationManager.getString("by_date"), 0, FavoritesFilterType.BY_DATE));
				if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entity, EntityColumns.LOCATION_TITLE)) {
					list.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterType.BY_LOCATION));
				}
				if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entity, EntityColumns.TRACK_TITLE)) {
					list.add(new FavoritesFilterItem(LocalizationManager.getString("by_track"), 2, FavoritesFilterType.BY_TRACK));
				}
				break;
			case BOOTH:
				list.add(new FavoritesFilterItem(LocalizationManager.getString("alphabetically"), 0, FavoritesFilterType.ALPHABETICALLY));
				if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entity, EntityColumns.LOCATION_TITLE)) {
					list.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterType.BY_LOCATION));
				}
				if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entity, EntityColumns.FIRST_PRODUCT_CATEGORY)) {
					list.add(new FavoritesFilterItem(LocalizationManager.getString("by_category"), 2, FavoritesFilterType.BY_CATEGORY));
				}
				if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, entity, EntityColumns.TRACK_TITLE)) {
					list.add(new FavoritesFilterItem(LocalizationManager.getString("by_track"), 3, FavoritesFilterType.BY_TRACK));
				}
				break;
			// Unhandled entities return an empty, non-null list, so callers can size or iterate it
			// without a null check.
			default:
				break;
		}
		return list;
	}
	
	
	/**
	 * The adapter is built from an array copy of the list, so later changes to the list do not
	 * reach it. An empty list gives a zero-length array and a header with no rows.
	 */
	public static MultiAdapter getListViewHeaderAdapterForFavoriteEntity(Context context, List<FavoritesFilterItem> items){
		FavoritesFilterItem[] itemsArray = new FavoritesFilterItem[items.size()];
    	items.toArray(itemsArray);
    	
    	MultiAdapter adapter = new MultiAdapter();
    	
    	adapter.addAdapter(new MEGArrayAdapter(context, getSpinnerLayout(), android.R.id.text1, itemsArray) {
    		@Override
    		public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
    			// The superclass inflates and fills the row first. The color view is then hidden
    			// only if the layout has one, which is why the null check is there.
    			View view = super.getView(position, convertView, parent);
    			
    			// Hide the color indicator in the header items
    			View spinnerColorView = view.findViewById(R.id.spinnerColor);
    			
    			if (spinnerColorView != null) spinnerColorView.setVisibility(View.GONE);
    			return view;
    		}
    	});
    	return adapter;
	}
	
	/**
	 * Row layout used for every header item built by getListViewHeaderAdapterForFavoriteEntity.
	 */
	public static int getSpinnerLayout() {
		return R.layout.action_bar_spinner_item;
	}
	public static int getFilterSpinnerLayout() {
		return R.layout.sessions_view_tracks_filter;
	}
}
