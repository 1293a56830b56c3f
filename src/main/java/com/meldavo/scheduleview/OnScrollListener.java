package com.meldavo.scheduleview;

import android.view.View;

/**
 * Told of every scroll of an ObservableScrollView, so other views can follow its offsets.
 */
public interface OnScrollListener {

	void onScrollChanged(View scrollView);
}
