/*
 * Synchronized map from keys to BitmapDrawable. put casts its value, so a non-drawable throws
 * ClassCastException, and get returns null for absent or null entries.
 */
package com.meldavo.utils;

import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;

public class MemoryCache {

	private HashMap<String, BitmapDrawable> map = new HashMap<String, BitmapDrawable>();

	public synchronized Object get(String key) {
		if (map.containsKey(key)) {
			BitmapDrawable drawable = map.get(key);
			if (drawable != null) {
				return drawable;
			}
		}

		return null;
	}

	public synchronized void put(String key, Object value) {
		map.put(key, (BitmapDrawable) value);
	}

	public synchronized void clear() {
		map.clear();
	}

	/**
	 * Checks whether a non-null drawable is cached for the key.
	 */
	public boolean isInCache(String key) {
		return (get(key)) == null ? false : true;
	}

}
