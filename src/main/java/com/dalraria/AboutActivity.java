/*
 * Builds the About screen and runs a server update check. onCreate sets the version label, sends
 * the privacy and agreement rows to PrivacyDetailActivity with a "type" extra, and sizes the logo
 * and row margins from the screen metrics. When customer ID, auth URL and version are all
 * non-empty, it asks ApiClient for an update check with this activity as the callback and spins a
 * loading image. onValidateUser then stops the spinner, stores the new-version details in the
 * fields, updates the status, badge and sidebar-dot preference, and may broadcast and show the
 * upgrade dialog. The update row's listener reads those same fields, so it does nothing until a
 * result has set hasNewVersion.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.FeatureFlags;
import app.controller.callback.ValidateUserCallback;
import app.controller.callback.RetryCallback;
import app.auth.ApiClient;
import app.auth.AppLogger;
import app.upgrade.dialog.UpgradeDialog;
import app.common.PrefsUtil;

import com.dalraria.param.ValidateUserParam;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Shows the app version and the privacy and agreement links, and checks the server for a newer version.
 */
public class AboutActivity extends BaseActivity implements ValidateUserCallback
{
	/**
	 * Written only by onValidateUser. The update row's click listener reads them to build the
	 * upgrade dialog, so they stay at their defaults until a result with a new version arrives.
	 */
	public boolean forceUpgrade = false;
	public boolean hasNewVersion = false;
    public ImageView newVersionIcon;
    public ImageView newVersionBadge;
    public LinearLayout updateRow;
    public ImageView loadingImage;
    public TextView statusText;
    public String downloadUrl;
    public String latestVersion;
    public String releaseNotes;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
        final ApiClient apiClient = new ApiClient(this);
        Toolbar mToolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(mToolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

		TextView tvVersion = (TextView) findViewById(R.id.about_version);
		// Appends the installed version name to the label text that the layout supplies.
		String tmp = tvVersion.getText() + " " + PrefsUtil.getVersionName(this.getApplicationContext());
		tvVersion.setText(tmp);
		
		if (FeatureFlags.enabled) {
			tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvVersion.setTextColor(Color.parseColor("#FFB6B6B6"));	
		} else {
			tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvVersion.setTextColor(getResources().getColor(R.color.COLOR_applogo_bg));
		}

		statusText = (TextView) findViewById(R.id.about_status);
		statusText.setText("");
		newVersionIcon = (ImageView) findViewById(R.id.about_off_arrow);
		newVersionIcon.setVisibility(View.INVISIBLE);
		newVersionBadge = (ImageView) findViewById(R.id.new_version_badge);
		newVersionBadge.setVisibility(View.INVISIBLE);
		LinearLayout privacyRow = (LinearLayout) findViewById(R.id.about_privacy_row);
		privacyRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("type", "policy");
				i.setClass(getApplicationContext(), PrivacyDetailActivity.class);
				startActivity(i);
			}
		});
		LinearLayout policyRow = (LinearLayout) findViewById(R.id.about_policy_row);
		policyRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.putExtra("type", "agreement");
				i.setClass(getApplicationContext(), PrivacyDetailActivity.class);
				startActivity(i);
			}
		});

		updateRow = (LinearLayout) findViewById(R.id.about_update_row);
		// The listener only builds a dialog once hasNewVersion is true, so a tap before the check
		// returns, or after a failed check, is ignored.
		updateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasNewVersion){
                    return;
                }
                // The retry callback starts AppexMainActivity or MainActivity, chosen by
                // FeatureFlags, with extra ForceUpgrade="1", then finishes this screen.
                Dialog dialog = PrefsUtil.createUpgradeDialog(AboutActivity.this, false, forceUpgrade, releaseNotes, latestVersion, downloadUrl, new RetryCallback() {
                    @Override
                    public void onRetry() {
                        Intent inCnctVpnPage = new Intent();
                        if (FeatureFlags.enabled){
                            inCnctVpnPage.setClass(getApplicationContext(), AppexMainActivity.class);
                        }else{
                            inCnctVpnPage.setClass(getApplicationContext(), MainActivity.class);
                        }
                        inCnctVpnPage.putExtra("ForceUpgrade", "1");
                        startActivity(inCnctVpnPage);
                        AboutActivity.this.finish();
                    }
                });
                // show() throws BadTokenException if the activity's window token is no longer
                // valid, so the error is logged instead of crashing.
                try {
                    dialog.show();
                }catch (WindowManager.BadTokenException e){
                    AppLogger.error(getString(R.string.BadTokenException, e.getMessage()));
                }
            }
        });
		// setOnClickListener makes a view clickable, so clickability is turned off again here;
		// onValidateUser turns it back on only when a new version is found.
		updateRow.setClickable(false);

		// A missing CUSTOMERID or AUTHURL key leaves that value as an empty string, which skips
		// the update check below.
		HashMap<String, String> serverUrlMap = (HashMap<String, String>) PrefsUtil.getAuthInfo();
		String strCustomerID = "";
		if (serverUrlMap.containsKey("CUSTOMERID")) {
			strCustomerID = serverUrlMap.get("CUSTOMERID");
		}
		String strAuthUrl = "";
		if (serverUrlMap.containsKey("AUTHURL")) {
			strAuthUrl = serverUrlMap.get("AUTHURL");
		}
		String strVersion = PrefsUtil.getVersionName(this.getApplicationContext());

        loadingImage = (ImageView) findViewById(R.id.about_loading);
		// The loading animation starts only when the check is actually sent, because
		// onValidateUser is the only place that clears it.
		if (!strCustomerID.isEmpty() && !strAuthUrl.isEmpty() && !strVersion.isEmpty()) {
			apiClient.checkUpdate(strCustomerID, strVersion, strAuthUrl, this, null);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			loadingImage.setAnimation(animation);
			loadingImage.startAnimation(animation);
		}

        DisplayMetrics dm = getResources().getDisplayMetrics();

		ImageView logoImg = (ImageView) findViewById(R.id.about_logo_img);
		ViewGroup.LayoutParams params = logoImg.getLayoutParams();
		// Example without FeatureFlags on a 1080x1920 screen: width 540, height 540*39/235 = 89
		// (integer division). With FeatureFlags: width 1080/3 = 360, height 115*1920/812 = 271.
		params.height = (params.width = dm.widthPixels / 2) * 39 / 235;
		if (FeatureFlags.enabled){
			int screen_width = dm.widthPixels;
			int screen_height = dm.heightPixels;

			params.width = screen_width / 3;
			params.height = 115 * screen_height / 812;
		}else {
			params.width = dm.widthPixels / 2;
			params.height = params.width * 39 / 235;
		}
		logoImg.requestLayout();

		TextView tvCCTitle = (TextView) findViewById(R.id.ivTitle);
		TextView tvCC = (TextView) findViewById(R.id.ivCopyright);
		String oldCCText = tvCC.getText().toString();
		String nowYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String newCCText = oldCCText.replace("2021", nowYear);
		tvCC.setText(newCCText);
		TextView tvPrivacy = (TextView) findViewById(R.id.about_privacy_label);
		TextView tvPolicy = (TextView) findViewById(R.id.about_policy_label);
		ImageView icPrivacy = (ImageView) findViewById(R.id.about_privacy_arrow);
		ImageView icPolicy = (ImageView) findViewById(R.id.about_policy_arrow);

		// Same vertical interval for the privacy and policy rows, capped at 14dp.
		int nPrivacyLabelInterval = dm.heightPixels / 36;
		// Example: at 1920 px height and density 3, 1920/36 = 53 px is above 14dp = 42 px, so
		// every row gets 42 px top and bottom margins.
		int contentMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, dm);
		if (nPrivacyLabelInterval > contentMargin) {
			nPrivacyLabelInterval = contentMargin;
		}
		int nLabelSpace = 20;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvPrivacy.getLayoutParams();
		// Left and right margins of 20 and 16 are raw pixels, not dp.
		layoutParams.setMargins(nLabelSpace, nPrivacyLabelInterval, 16, nPrivacyLabelInterval);
		tvPrivacy.requestLayout();

		layoutParams = (LinearLayout.LayoutParams) tvPolicy.getLayoutParams();
		layoutParams.setMargins(nLabelSpace, nPrivacyLabelInterval, 16, nPrivacyLabelInterval);
		tvPolicy.requestLayout();

		layoutParams = (LinearLayout.LayoutParams) icPrivacy.getLayoutParams();
		layoutParams.setMargins(nLabelSpace, nPrivacyLabelInterval, 16, nPrivacyLabelInterval);
		icPrivacy.requestLayout();

		layoutParams = (LinearLayout.LayoutParams) icPolicy.getLayoutParams();
		layoutParams.setMargins(nLabelSpace, nPrivacyLabelInterval, 16, nPrivacyLabelInterval);
		icPolicy.requestLayout();

		// The version label's top margin is half the row interval, capped at 20dp. With the
		// example above, 42/2 = 21 px is below 60 px, so 21 px is used.
		int tmpVersionTopMargin = 20;
		contentMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tmpVersionTopMargin, dm);
		tmpVersionTopMargin = nPrivacyLabelInterval / 2;
		if (tmpVersionTopMargin > contentMargin) {
			tmpVersionTopMargin = contentMargin;
		}
		ConstraintLayout.LayoutParams versionParams = (ConstraintLayout.LayoutParams) tvVersion.getLayoutParams();
		versionParams.setMargins(0, tmpVersionTopMargin, 0, 0);
		tvVersion.requestLayout();

        if (dm.heightPixels <= 480) {
            // getTextSize returns pixels, so the size is reduced in pixel units rather than sp.
            tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvVersion.getTextSize() - 3);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusText.getTextSize() - 3);
            tvCCTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvCCTitle.getTextSize() - 7);
            tvCC.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvCC.getTextSize() - 3);
            tvPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvPrivacy.getTextSize() - 3);
            tvPolicy.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvPolicy.getTextSize() - 3);

            tvCCTitle.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            newVersionIcon.setVisibility(View.GONE);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home) {
            finish();
        }

		// Returns true for every item, so no menu selection is passed on to the superclass.
		return true;
	}

		/**
		 * Receives the update-check result that onCreate asked for. All view and field changes are
		 * posted to the UI thread.
		 */
		@Override
	public void onValidateUser(final int code, final String customerId, final String authUrl, final boolean isForceUpgrade, final String releaseNotes, final String latestVersion, final String downloadUrl, final boolean requestOk, final ValidateUserParam param)
	{
		this.runOnUiThread(new Runnable() {
			public void run() {
                // A flag missing from the map counts as false.
                HashMap<String, Boolean> map = (HashMap<String, Boolean>) UpgradeDialog.buildPopupFlags(latestVersion, isForceUpgrade);
                boolean isShowYellow = map.containsKey("ShowYellowDot") ? map.get("ShowYellowDot") : false;
                boolean isShowDialog = map.containsKey("PopupDlg") ? map.get("PopupDlg") : false;
                boolean isShowNewVersion = map.containsKey("ShowNewVersion") ? map.get("ShowNewVersion") : false;
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.INVISIBLE);
                // On a failed request, the screen shows a network error, hides the new-version
                // markers, keeps the row disabled and clears the sidebar yellow-dot preference.
                if (!requestOk) {
                    hasNewVersion = false;
                    statusText.setText(R.string.network_error);
                    newVersionIcon.setVisibility(View.INVISIBLE);
                    newVersionBadge.setVisibility(View.INVISIBLE);
                    updateRow.setClickable(false);
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                } else {
                    if (isShowNewVersion) {
                        hasNewVersion = true;
                        // The dialog fields are saved only when a new version is shown, so the
                        // update row's dialog uses these values.
                        AboutActivity.this.forceUpgrade = isForceUpgrade;
                        AboutActivity.this.downloadUrl = downloadUrl;
                        AboutActivity.this.latestVersion = latestVersion;
                        AboutActivity.this.releaseNotes = releaseNotes;
                        String status = getResources().getString(R.string.new_version) + " " + AboutActivity.this.latestVersion;
                        statusText.setText(status);
                        newVersionIcon.setVisibility(View.VISIBLE);
                        newVersionBadge.setVisibility(View.VISIBLE);
                        updateRow.setClickable(true);
                    } else {
                        hasNewVersion = false;
                        statusText.setText(R.string.latest_version);
                        newVersionIcon.setVisibility(View.INVISIBLE);
                        newVersionBadge.setVisibility(View.INVISIBLE);
                        updateRow.setClickable(false);
                    }

                    if (isShowYellow) {
                        PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    } else {
                        PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    }

                    // This reads the forceUpgrade field, which holds isForceUpgrade only if the
                    // new-version branch above stored it. sendBroadcastSync delivers
                    // ForceUpgradePopAction to registered local receivers before returning.
                    if (isShowDialog && forceUpgrade) {
                        LocalBroadcastManager localBroadcastManager = null;
                        Intent forceUpgradePopAction = new Intent("ForceUpgradePopAction");
                        localBroadcastManager = LocalBroadcastManager.getInstance(AboutActivity.this);
                        localBroadcastManager.sendBroadcastSync(forceUpgradePopAction);
                    }

                    if (isShowDialog) {
                        Dialog dialog = PrefsUtil.createUpgradeDialog(AboutActivity.this, false, AboutActivity.this.forceUpgrade, AboutActivity.this.releaseNotes, AboutActivity.this.latestVersion, downloadUrl, new RetryCallback() {
                            @Override
                            public void onRetry() {
                                Intent inCnctVpnPage = new Intent();
                                if (FeatureFlags.enabled){
                                    inCnctVpnPage.setClass(getApplicationContext(), AppexMainActivity.class);
                                }else{
                                    inCnctVpnPage.setClass(getApplicationContext(), MainActivity.class);
                                }

                                inCnctVpnPage.putExtra("ForceUpgrade", "1");
                                startActivity(inCnctVpnPage);
                                AboutActivity.this.finish();
                            }
                        });

                        // The dialog is skipped if the activity is already finishing, since its
                        // window may no longer accept new windows.
                        if (!isFinishing()) {
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                AppLogger.error(getString(R.string.BadTokenException, e.getMessage()));
                            }
                        }
                    }
                }
			}
		});
	}

}
