package com.meldavo.detailview;

/**
 * Actions of a detail header's button bar (contact, favourite, note, share).
 */
public interface ActionBarCallbacks {

	void addToContacts();

	void shareContact();

	void emailContact();

	void addToFavorites();

	void notes();
}
