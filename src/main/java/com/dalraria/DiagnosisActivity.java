/*
 * Runs a network diagnosis on request and reflects its progress. The start button clears its text,
 * disables itself, shows a spinning loading icon and starts DiagnosisManager with this activity as
 * listener. ViewStateListener callbacks either reset the button and icon when the run ends, or
 * open the main screen with a "1" flag extra and finish. On create, an existing task is re-pointed
 * at this activity, and a run already in progress restores the busy look, so reopening the screen
 * mid-run keeps the UI consistent.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.auth.AppLogger;
import app.auth.DiagnosisManager;
import app.controller.callback.ViewStateListener;
import app.ui.FeatureFlags;

import java.lang.ref.WeakReference;

public class DiagnosisActivity extends BaseActivity implements ViewStateListener {
    public ImageView loadingIcon;
    public Button startButton;

    @Override
    public void onDiagnosisDone(final boolean pingOk, final boolean uploaded){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIcon.clearAnimation();
                loadingIcon.setVisibility(View.INVISIBLE);
                startButton.setText(R.string.auth_diagnosis_button_start);
                startButton.setEnabled(true);
            }
        });
    }

    /**
     * Each redirect below picks MainActivity, or AppexMainActivity when FeatureFlags.enabled is
     * set, passes one "1" extra and finishes this screen. This one logs first and passes
     * ShowForceOfflineDlg.
     */
    @Override
    public void onForceOffline() {
        AppLogger.info(getString(R.string.authInfDiagonosisStartTerminate));
        Intent intent_main = new Intent();
        if (!FeatureFlags.enabled) {
            intent_main.setClass(getApplicationContext(), MainActivity.class);
        } else {
            intent_main.setClass(getApplicationContext(), AppexMainActivity.class);
        }
        intent_main.putExtra("ShowForceOfflineDlg", "1");
        startActivity(intent_main);
        finish();
    }

    /**
     * Logs and redirects with ShowChangePassDlg.
     */
    @Override
    public void onChangePassword(){
        AppLogger.info(getString(R.string.authInfDiagonosisLdapCreateTerminate));
        Intent intent_main = new Intent();
        if (!FeatureFlags.enabled) {
            intent_main.setClass(getApplicationContext(), MainActivity.class);
        } else {
            intent_main.setClass(getApplicationContext(), AppexMainActivity.class);
        }
        intent_main.putExtra("ShowChangePassDlg", "1");
        startActivity(intent_main);
        finish();
    }

    /**
     * Redirects with InvalidToken.
     */
    @Override
    public void onInvalidToken() {
        Intent intent_main = new Intent();
        if (!FeatureFlags.enabled) {
            intent_main.setClass(getApplicationContext(), MainActivity.class);
        } else {
            intent_main.setClass(getApplicationContext(), AppexMainActivity.class);
        }
        intent_main.putExtra("InvalidToken", "1");
        startActivity(intent_main);
        finish();
    }

    /**
     * Redirects with ShowLdapChangeDlg.
     */
    @Override
    public void onLdapChange() {
        Intent intent = new Intent();
        if (!FeatureFlags.enabled) {
            intent.setClass(getApplicationContext(), MainActivity.class);
        } else {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        }
        intent.putExtra("ShowLdapChangeDlg", "1");
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_diagnosis);
        // A new instance must re-register with a task started earlier. The weak reference does not
        // keep this activity from being garbage collected.
        if (null != DiagnosisManager.currentTask) {
            DiagnosisManager.currentTask.listenerRef = new WeakReference<ViewStateListener>(this);
        }
        Toolbar headerBar = findViewById(R.id.l_header_bar_toolbar);
        this.setSupportActionBar(headerBar);
        ActionBar menuBar = this.getSupportActionBar();
        if (null != menuBar) {
            menuBar.setDisplayHomeAsUpEnabled(true);
            menuBar.setDisplayShowTitleEnabled(false);
        }
        // The linear interpolator keeps the animation running at a constant rate.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);

        loadingIcon = findViewById(R.id.l_diagnosis_loading_icon_view);
        // The icon drawable depends on the same flag that selects the main activity.
        if (FeatureFlags.enabled) {
            loadingIcon.setImageResource(R.drawable.loading_icon);
        } else {
            loadingIcon.setImageResource(R.drawable.dingtalk_loading_icon);
        }
        loadingIcon.setVisibility(View.INVISIBLE);
        startButton = findViewById(R.id.l_network_diagnosis_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is blanked and disabled so a second run cannot start while the icon
                // animates.
                DiagnosisActivity.this.startButton.setText("");
                DiagnosisActivity.this.startButton.setEnabled(false);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(animation);
                DiagnosisManager.startDiagnosis(getApplicationContext(), true, true, DiagnosisActivity.this);
            }
        });
        // Restores the busy look when a run is still active from an earlier visit.
        if (DiagnosisManager.running) {
            startButton.setText("");
            startButton.setEnabled(false);
            loadingIcon.setVisibility(View.VISIBLE);
            loadingIcon.startAnimation(animation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Home closes the screen; every item reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == android.R.id.home) {
            finish();
        }
        return true;
    }

}
