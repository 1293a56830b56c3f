package com.meldavo.utils;

import android.view.View;
import android.widget.ImageView;

import com.meldavo.database.DatabaseEntityHelper;

/**
 * This class handles some simple custom layout logic for flat list entries.
 * It hides the list icons.
 */
public class CustomCursorAdapterUtils {
	
	public static void configureListIconHiddenState(ImageView listIcon, View customLayout, DatabaseEntityHelper.DatabaseEntityAliases entityType) {
        // Always hides the icon, ignoring customLayout and entityType; GONE also removes its
        // space.
        listIcon.setVisibility(View.GONE);
	}
}
