package com.meldavo.favorites;

import android.content.Context;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;

/**
 * A tab of "My Event": its label, the page type ("MyDay" or an entity name) and, for entity
 * pages, the screen meglink and the alias whose favourites it lists.
 */
public class MyEventPagerItem {

	private final String name;
	private final String type;
	private String meglink;
	private DatabaseEntityAliases alias;

	public MyEventPagerItem(Context context, String name, String type) {
		this.name = name;
		this.type = type;
	}

	public MyEventPagerItem(Context context, String name, String type, String meglink, DatabaseEntityAliases alias) {
		this(context, name, type);
		this.meglink = meglink;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getMeglink() {
		return meglink;
	}

	public DatabaseEntityAliases getAlias() {
		return alias;
	}

	@Override
	public String toString() {
		return name;
	}
}
