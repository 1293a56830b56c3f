package com.meldavo.nativenetworking.meeting;

/**
 * Marks an entry as selected inside a list chooser dialog.
 */
public interface StringSelector {
	void selectString(String stringValue);
}
