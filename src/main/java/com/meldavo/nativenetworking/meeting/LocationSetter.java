package com.meldavo.nativenetworking.meeting;

/**
 * Receives the meeting location picked in a chooser dialog.
 */
public interface LocationSetter {
	void setLocation(LocationIdPair locationIdPair);
}
