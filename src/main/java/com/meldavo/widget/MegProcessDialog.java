/*
 * Wraps a single ProgressDialog that shows a localized connecting-to-server message and ignores
 * outside touches, so callers can show it, dismiss it, query it and set whether back cancels it.
 */
package com.meldavo.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.meldavo.LocalizationManager;

public class MegProcessDialog {

	ProgressDialog progress;

	public MegProcessDialog (Context context){
		if (progress == null) {
			progress = new ProgressDialog(context);
			progress.setMessage(LocalizationManager.getString("connecting_with_server"));
			progress.setCanceledOnTouchOutside(false);
		}
	}

	public void setLoadingDialogCancelable(boolean isCancelable){
		progress.setCancelable(isCancelable);
	}

	public void showLoadingDialog() {
		progress.show();
	}

	public void dismissLoadingDialog(){
		// Dismisses only while showing, so repeated calls do nothing.
		if(progress != null){
			if(progress.isShowing()) progress.dismiss();
		}
	}

	public boolean isLoadingDialogShowing(){
		return progress.isShowing();
	}

	
}
