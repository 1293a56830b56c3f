/*
 * Shows a blocking progress dialog while a route view prepares its path, then reports the outcome.
 * onPreExecute calls preCalculatePath on the UI thread and shows the dialog only when both a start
 * and an end vertex exist. doInBackground does no work, so onPostExecute follows at once. It
 * dismisses the dialog, redraws the view, and either shows a not-found toast or notifies the
 * delegate.
 */
package com.meldavo.map.navigation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.map.MapViewFragment;

public class CalculateNavigationTask extends AsyncTask<Void, Void, Void> {

	ProgressDialog dialog;
	Context context;
	MapNavigationRouteView mapNavigationRouteView;
	public MapViewFragment.CalculateNavigationTaskResponse delegate = null;

	public CalculateNavigationTask(Context context, MapNavigationRouteView mapNavigationRouteView, MapViewFragment.CalculateNavigationTaskResponse mapViewFragmentResponseDelegate) {
		this.context = context;
		this.mapNavigationRouteView = mapNavigationRouteView;
		this.delegate = mapViewFragmentResponseDelegate;
		dialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Black));
		// Returning true consumes every key, including Back. Together with the two non-cancelable
		// settings below, this means the dialog can only close through onPostExecute.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(LocalizationManager.getString("loading"));
		if(mapNavigationRouteView != null) {
            mapNavigationRouteView.preCalculatePath();
        }
		if(mapNavigationRouteView != null && mapNavigationRouteView.getStartVertex() != null && mapNavigationRouteView.getEndVertex() != null){
			dialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Cleared so a later call cannot dismiss it again; the check above also skips
			// dismissal when the dialog was never shown.
			dialog = null;
		}
		if(mapNavigationRouteView != null) {
            mapNavigationRouteView.invalidate();
            if (mapNavigationRouteView.routeNotFound) {
                Toast.makeText(context, LocalizationManager.getString("route_not_found"), Toast.LENGTH_SHORT).show();
            } else {
                if (delegate != null) {
                    delegate.onCalculateNavigationTaskResponseCompleted();
                }
            }
        }
    }
}
