/*
 * Callback for a list row tap, given the activity, the adapter view, the row position and extra
 * strings.
 */
package com.meldavo.listview;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

public interface ListViewItemClickListener {
	public void onItemClick(FragmentActivity activity, AdapterView<?> parent, final View view, int position, String[] extraData);
}
