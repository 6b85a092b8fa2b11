/*
 * Builds the settings menu. Its rows open account info, change password, diagnosis and reconnect
 * screens. Vertical spacing is scaled from the screen height with a cap, and row text is shrunk on
 * short screens. The change password row shows only when the login is not third-party and the
 * stored allowChangePass flag allows it.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.common.PrefsUtil;

public class SettingTotalActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        LinearLayout accountLay = findViewById(R.id.account_lay);
        // Each row starts its screen with an explicit intent built on the application context. The
        // reconnect row opens DispatchActivity.
        accountLay.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingAccountInfoActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout changePasswordLay = findViewById(R.id.change_password_lay);
        changePasswordLay.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout diagnosisLay = findViewById(R.id.diagnosis_lay);
        diagnosisLay.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DiagnosisActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout reconnectLay = findViewById(R.id.reconnect_lay);
        reconnectLay.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DispatchActivity.class);
                startActivity(intent);
            }
        });

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        TextView accountTextView = this.findViewById(R.id.setting_account_text);
        TextView changePasswordTextView = this.findViewById(R.id.change_password_text);
        TextView diagnosisTextView = this.findViewById(R.id.diagnosis_text);
        ImageView accountImageView = this.findViewById(R.id.account_image);
        ImageView changePasswordImageView = this.findViewById(R.id.change_password_image);
        ImageView diagnosisImageView = this.findViewById(R.id.diagnosis_image);
        // Spacing is one twenty-fourth of the screen height, capped at 14 dp. For example, a 1920
        // px screen gives 80 px; at density 3, 14 dp is 42 px, so 42 is used. A 480 px screen
        // gives 20 px, which stays under a 21 px cap at density 1.5.
        int spaceHeight = dm.heightPixels / 24;
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0F, dm);
        if (spaceHeight > value) {
            spaceHeight = value;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) accountTextView.getLayoutParams();
        // The params object is changed in place and requestLayout applies it. The 20 and 16 side
        // margins are raw pixels, not scaled by density. The reconnect row's views are not
        // adjusted.
        layoutParams.setMargins(20, spaceHeight, 16, spaceHeight);
        accountTextView.requestLayout();

        layoutParams = (LinearLayout.LayoutParams) changePasswordTextView.getLayoutParams();
        layoutParams.setMargins(20, spaceHeight, 16, spaceHeight);
        changePasswordTextView.requestLayout();

        layoutParams = (LinearLayout.LayoutParams) diagnosisTextView.getLayoutParams();
        layoutParams.setMargins(20, spaceHeight, 16, spaceHeight);
        diagnosisTextView.requestLayout();

        layoutParams = (LinearLayout.LayoutParams) accountImageView.getLayoutParams();
        layoutParams.setMargins(20, spaceHeight, 16, spaceHeight);
        accountImageView.requestLayout();

        layoutParams = (LinearLayout.LayoutParams) changePasswordImageView.getLayoutParams();
        layoutParams.setMargins(20, spaceHeight, 16, spaceHeight);
        changePasswordImageView.requestLayout();

        layoutParams = (LinearLayout.LayoutParams) diagnosisImageView.getLayoutParams();
        layoutParams.setMargins(20, spaceHeight, 16, spaceHeight);
        diagnosisImageView.requestLayout();

        ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) changePasswordLay.getLayoutParams();
        // The change password and diagnosis rows get half the spacing as a top margin, with
        // integer division: 42 gives 21.
        constraintLayoutParams.setMargins(0, spaceHeight / 2, 0, 0);
        changePasswordLay.requestLayout();

        constraintLayoutParams = (ConstraintLayout.LayoutParams) diagnosisLay.getLayoutParams();
        constraintLayoutParams.setMargins(0, spaceHeight / 2, 0, 0);
        diagnosisLay.requestLayout();

        // Screens no taller than 480 px lose 3 px of text size on the three labels; for example,
        // 21 px becomes 18 px.
        if (dm.heightPixels <= 480) {
            // getTextSize() is in pixels, so the reduced size is applied in pixels too
            accountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, accountTextView.getTextSize() - 3.0F);
            changePasswordTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, changePasswordTextView.getTextSize() - 3.0F);
            diagnosisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, diagnosisTextView.getTextSize() - 3.0F);
        }

        // Third-party logins never see the row. Otherwise it shows only when allowChangePass is
        // exactly "1", and a missing value reads as "0", which hides it.
        if (PrefsUtil.isThirdPartyLogin()) {
            changePasswordLay.setVisibility(View.GONE);
        } else if ("1".equals(PrefsUtil.getString("allowChangePass", "0"))) {
            changePasswordLay.setVisibility(View.VISIBLE);
        } else {
            changePasswordLay.setVisibility(View.GONE);
        }

    }

    /**
     * The home arrow closes the screen, and true is returned for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        return true;
    }
}
