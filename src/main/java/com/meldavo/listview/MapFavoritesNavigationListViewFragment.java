/*
 * A dialog list of favorite booths from which the user picks a start point for a route. Tapping a
 * row that has a booth location uuid shows a blocking progress dialog and runs executeTSPTask on
 * the application's map navigation executor. Back on the main thread the dialog is closed. On
 * success an updated favorites list fragment with the navigation button is shown, and on failure a
 * toast reports that no route was found. In both cases this fragment then dismisses itself.
 */
package com.meldavo.listview;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.arasthel.asyncjob.AsyncJob;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;

public class MapFavoritesNavigationListViewFragment extends ListViewFragmentWithFakeActionBar {
    /**
     * Shared by showLoadingDialog and cancelLoadingDialog, and replaced on each qualifying tap.
     */
    ProgressDialog dialog;

	/**
     * An empty constructor needed by the FragmentManager. This will only be called internally
     */
    public MapFavoritesNavigationListViewFragment () {}
    
    /**
     * Title stays null here until newInstance sets it.
     */
    public MapFavoritesNavigationListViewFragment (String meglink) {
    	setFragmentMegLink(meglink);
    }
    
    /**
     * showHeader controls whether the top text with the start-point prompt is shown.
     */
    public static MapFavoritesNavigationListViewFragment newInstance (String meglink, boolean showHeader) {
    	MapFavoritesNavigationListViewFragment fragment = new MapFavoritesNavigationListViewFragment(meglink);
	    fragment.title = LocalizationManager.getString("favorites_navigation_screen_title");
    	fragment.setFragmentMegLink(meglink);
	    fragment.setCancelable(true);
	    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.setShowSearchBox(false);
        fragment.setShowTopListViewText(showHeader, LocalizationManager.getString("favorites_navigation_select_start_point"));
	    return fragment;
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {
    	Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // A position without a cursor item is ignored.
        if(cursor == null) {
            return;
        }
        ContentValues contentValueCurrentItem = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, contentValueCurrentItem);
        String boothLocationUuid = cursor.getString(cursor.getColumnIndex(FavoritesNavigationUtils.BOOTH_LOCATION_UUID_COLUMN));
        
        // Rows without a booth location uuid do nothing, and no dialog is shown.
        if (!TextUtils.isEmpty(boothLocationUuid)) {
        	showLoadingDialog();
        	startTSPExecutionTask(boothLocationUuid);
        }
    }
    
    private void showLoadingDialog() {
		// Neither cancelable nor closable by an outside touch, so the user waits until the
		// background job closes it.
		dialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
		dialog.setMessage(LocalizationManager.getString("favorites_navigation_loading"));
		dialog.show();
	}
    
    private void cancelLoadingDialog() {
    	// Skips dismissing a dialog that was never created or is already gone.
    	if (dialog != null && dialog.isShowing()) {
    		dialog.dismiss();
    	}
    }
    
    private void startTSPExecutionTask(final String boothLocationUuid) {
    	 AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

 			@Override
 			public void doOnBackground() {
 				MapFavoritesNavigationManager navigationManager = MapFavoritesNavigationManager.getInstance(getActivity());
 				final boolean success = navigationManager.executeTSPTask(boothLocationUuid);
 				
 				AsyncJob.doOnMainThread( new AsyncJob.OnMainThreadJob() {
 					@Override
 					public void doInUIThread() {
 						cancelLoadingDialog();
 						// The activity check avoids showing the fragment or toast once this
 						// fragment has lost its activity during the task.
 						if (success && getActivity() != null) {
 							ListViewFragment listViewFragment = FavoritesNavigationUtils.getMapNavigationFavoritesListFragment(getActivity(), true, false, true);
 							listViewFragment.setShowMapFavoritesNavigationButton(true);
 							listViewFragment.show(getFragmentManager(), "mapFavoriteBoothSelectUpdated");
 						} else if (getActivity() != null) {
 							Toast.makeText(getActivity(), LocalizationManager.getString("favorites_navigation_route_not_found"), Toast.LENGTH_SHORT).show();
 						}
 						// Runs whatever the outcome, so the picker closes after every attempt.
 						MapFavoritesNavigationListViewFragment.this.dismiss();
 					}
 				});
 			}
         }, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
    }
}
