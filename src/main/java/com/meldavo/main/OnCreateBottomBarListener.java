package com.meldavo.main;

import android.view.View;

/**
 * Implemented by screens that fill the host's bottom action bar (R.id.bottomActionBar). The host
 * activity asks the screen on top to set the bar up and forwards the bar's clicks and spinner
 * selections to it.
 */
public interface OnCreateBottomBarListener {

    /**
     * Sets up the bar's icons and spinner. Returns true when the screen uses the bar.
     */
    boolean onCreateBottomBar(View bottomBar);

    /**
     * Called with the id of the clicked icon (bottomActionLeftIcon or bottomActionRightIcon).
     * Returns true when the click was handled.
     */
    boolean onBottomBarItemClick(int viewId);

    /**
     * Called with the position chosen in bottomActionBarSpinner. Returns true when handled.
     */
    boolean onBottomBarSpinnerItemSelected(int position);
}
