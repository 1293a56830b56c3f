package com.meldavo.nativenetworking.meeting;

/**
 * Receives the index of the entry picked in a list chooser dialog.
 */
public interface StringSetter {
	void setString(int newSelectedIndex);
}
