/*
 * A list fragment shown as a frameless dialog, with the list placed under a bar that mimics an
 * action bar with an up icon and shows the stored title. onCreate sets the dialog style and hides
 * the drawer indicator. onCreateView stacks the bar above the superclass view. onPause turns
 * title-bar ads off on the hosting MainActivity before the superclass pause runs.
 */
package com.meldavo.listview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.meldavo.R;
import com.meldavo.main.MainActivity;

public class ListViewFragmentWithFakeActionBar extends ListViewFragment {
	/**
	 * Read only in onCreateView, so it must be set before the view is created, either through the
	 * constructor or directly by a subclass in this package.
	 */
	String title;
	int selectionType;
	
	/**
	 * Leaves title null and selectionType 0.
	 */
	public ListViewFragmentWithFakeActionBar() {}
	
	public ListViewFragmentWithFakeActionBar(String title, String uuid, int selectionType) {
		super(uuid);
    	this.title = title;
    	this.selectionType = selectionType;
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		configureDrawerIndicatorVisibility(false);
	}
	
	@Override
	public void onPause() {
        enableTitleBarAds(false);
        // The cast requires the host activity to be a MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.hideAdsTitleBar();
        super.onPause();
    }

	/*
	 * Creates a LinearLayout containing first an ActionBar and underneath the super class.
	 * (non-Javadoc)
	 * @see com.meldavo.listview.ListViewFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View parentView = super.onCreateView(inflater, container, savedInstanceState);
		parentView.setBackgroundColor(ContextCompat.getColor(parentView.getContext(), R.color.white));
		
		View viewWithActionBar = null;
		// Vertical orientation plus the add order below puts the bar above the list.
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		viewWithActionBar = getLayoutLikeActionBarWithUpIcon(title);
		linearLayout.addView(viewWithActionBar);
		linearLayout.addView(parentView);
		parentView = linearLayout;

		return parentView;
	}
}
