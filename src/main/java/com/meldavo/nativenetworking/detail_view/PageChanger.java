package com.meldavo.nativenetworking.detail_view;

/**
 * Moves the survey pager; implemented by the survey screen, called by its question views.
 */
public interface PageChanger {
	void goToNextPage();

	void goToPreviousPage();
}
