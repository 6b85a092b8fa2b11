/*
 * Base activity that resets the resource configuration to defaults whenever the font scale is not
 * 1. It offers showCheckFailed, which shows an error prompt on the UI thread and then calls the
 * overridable onCheckFailed hook. It holds four dialog references that onDestroy dismisses if they
 * are showing and then clears.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import app.controller.callback.SilentCallback;
import app.ui.CheckStatusDialog;
import app.ui.MessageDialog;
import app.ui.PopupMessageDialog;
import app.ui.UpgradeNoticeDialog;
import app.auth.PromptDialogs;

/** 
 * Base activity that keeps the font scale at its default and dismisses its dialogs on destroy.
 */
public class BaseActivity extends AppCompatActivity implements SilentCallback {
	public static boolean inForeground = true;
	public CheckStatusDialog alertDialog;
	public MessageDialog progressDialog;
	public PopupMessageDialog popupDialog;
	public UpgradeNoticeDialog tipDialog;

	/** Shows the update failure message on the UI thread and then calls {@link #onCheckFailed()}. */
	public void showCheckFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity gets neither the prompt nor the hook call.
				if (!isFinishing()) {
					PromptDialogs.showErrorText(BaseActivity.this, getResources().getString(R.string.UpdateFailed));
					onCheckFailed();
				}
			}
		});
	}

	/**
	 * Empty by default; subclasses override it to react after the failure prompt.
	 */
	public void onCheckFailed() {
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
	    // setToDefaults replaces the whole configuration, not just fontScale, so any non-default
	    // setting is reset along with it.
	    if (config.fontScale != 1) {
	    	config = new Configuration();
	        config.setToDefaults();
	        res.updateConfiguration(config, res.getDisplayMetrics());
	    }
	    return res;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.fontScale != 1) {
        	// Called only for its side effect, which resets the configuration after a font-size
        	// change.
        	getResources();
        }
    }

	@Override
	public void onDestroy() {
		// Each dialog is dismissed before super.onDestroy and its reference set to null, so none
		// of them outlives the activity window.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = null;

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
		}
		popupDialog = null;

		if (tipDialog != null && tipDialog.isShowing()) {
			tipDialog.dismiss();
		}
		tipDialog = null;

		super.onDestroy();
	}
}
