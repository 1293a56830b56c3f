package com.meldavo.favorites;

/**
 * One entry of the favourites sort spinner: its label and the grouping it selects (id is its
 * position in the spinner).
 */
public class FavoritesFilterItem {

	public enum FavoritesFilterType {
		BY_DATE, BY_LOCATION, BY_TRACK, ALPHABETICALLY, BY_CATEGORY
	}

	private final String title;
	private final FavoritesFilterType filterType;

	public FavoritesFilterItem(String title, int id, FavoritesFilterType filterType) {
		this.title = title;
		this.filterType = filterType;
	}

	public FavoritesFilterType getFilterType() {
		return filterType;
	}

	@Override
	public String toString() {
		return title;
	}
}
