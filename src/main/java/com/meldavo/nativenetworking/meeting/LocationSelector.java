package com.meldavo.nativenetworking.meeting;

/**
 * Marks a location as selected inside a chooser dialog.
 */
public interface LocationSelector {
	void selectLocation(LocationIdPair locationIdPair);
}
