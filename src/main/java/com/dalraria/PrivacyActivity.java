/*
 * Shows the end-user agreement and privacy-policy links and records whether the user accepts them.
 * onCreate sizes the views relative to the screen, turns marker-delimited parts of a string
 * resource into two clickable links, and keeps the login extras it was started with. Accept writes
 * the acceptance flags and policy version to preferences, then starts LoginActivity with those
 * extras and closes; refuse only closes. privacyVersion is set in onCreate and read both by the
 * accept handler and by onResume, which sets the update-date text.
 */
package com.dalraria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.AgreementLinkSpan;
import app.ui.FeatureFlags;
import app.ui.PolicyLinkSpan;
import app.auth.ApiClient;
import app.common.PrefsUtil;

public class PrivacyActivity extends BaseActivity {
    /**
     * Policy version being accepted: the originalVersion extra when both it and updateDate are
     * present, otherwise "newest".
     */
    public String privacyVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView tvUpdateDateTips = (TextView) findViewById(R.id.tv_update_date);
        if (getIntent().hasExtra("updateDate") && getIntent().hasExtra("originalVersion")) {
            String updateDateStr = getIntent().getStringExtra("updateDate");
            privacyVersion = getIntent().getStringExtra("originalVersion");
            tvUpdateDateTips.setText(updateDateStr);
            tvUpdateDateTips.setVisibility(View.VISIBLE);
        } else {
            tvUpdateDateTips.setVisibility(View.GONE);
            privacyVersion = "newest";
        }
        // Absent extras become empty strings, zero or false, so the accept handler can test length
        // and zero directly.
        final String password = getIntent().hasExtra("password") ? getIntent().getStringExtra("password") : "";
        final String username = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : "";
        final String customerId = getIntent().hasExtra("customerId") ? getIntent().getStringExtra("customerId") : "";
        final Integer uiStyle = getIntent().hasExtra("UIStyle") ? getIntent().getIntExtra("UIStyle", 0) : 0;
        final boolean isManual = getIntent().hasExtra("IsManual") ? getIntent().getBooleanExtra("IsManual", false) : false;

        TextView tvEula = (TextView) findViewById(R.id.tv_eula);
        Button acceptButton = (Button) findViewById(R.id.accept_button);
        Button refuseButton = (Button) findViewById(R.id.refuse_button);

        if (FeatureFlags.enabled) {
            tvEula.setTextColor(Color.parseColor("#FF354052"));
        } else {
            tvEula.setTextColor(getResources().getColor(R.color.password_tip_text_color));
        }

        // Example on a 1080x1920 screen: the logo is 1080/7 = 154 px wide and 154*78/72 = 166 px
        // high, each button is 432 x 144, and the EULA text gets a top margin of 1920/25 = 76 px.
        DisplayMetrics cell = getResources().getDisplayMetrics();
        ImageView mobileSecLogo = (ImageView) findViewById(R.id.mobilesec_logo);
        mobileSecLogo.getLayoutParams().width = cell.widthPixels / 7;
        mobileSecLogo.getLayoutParams().height = mobileSecLogo.getLayoutParams().width * 78 / 72;
        mobileSecLogo.requestLayout();

        acceptButton.getLayoutParams().width = cell.widthPixels * 2 / 5;
        acceptButton.getLayoutParams().height = acceptButton.getLayoutParams().width / 3;
        refuseButton.getLayoutParams().width = acceptButton.getLayoutParams().width;
        refuseButton.getLayoutParams().height = acceptButton.getLayoutParams().height;
        acceptButton.requestLayout();
        refuseButton.requestLayout();

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvEula.getLayoutParams();
        layoutParams.setMargins(0, cell.heightPixels / 25, 0, 0);
        tvEula.requestLayout();


        TextView tvPrivacyLink = (TextView) findViewById(R.id.tv_privacy_link);
        tvPrivacyLink.getLayoutParams().width = cell.widthPixels * 9 / 10;
        tvPrivacyLink.requestLayout();
        // Screens 240 px high or less get smaller EULA text, tighter link lines, and narrower
        // buttons pushed toward the bottom through verticalBias. Because params is the buttons'
        // own params object, the height line reads the width just set, for example 320*2/6 = 106
        // wide and 35 high.
        if (cell.heightPixels <= 240) {
            tvEula.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvEula.getTextSize() - 3);
            tvPrivacyLink.setLineSpacing(tvPrivacyLink.getLineSpacingExtra() - 5, tvPrivacyLink.getLineSpacingMultiplier());
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) acceptButton.getLayoutParams();
            params.width = cell.widthPixels * 2 / 6;
            params.height = acceptButton.getLayoutParams().width / 3;
            params.verticalBias = 0.95f;
            acceptButton.setLayoutParams(params);
            ConstraintLayout.LayoutParams paramsRefuse = (ConstraintLayout.LayoutParams) refuseButton.getLayoutParams();
            paramsRefuse.width = cell.widthPixels * 2 / 6;
            paramsRefuse.height = refuseButton.getLayoutParams().width / 3;
            paramsRefuse.verticalBias = 0.95f;
            refuseButton.setLayoutParams(paramsRefuse);
        }
        // In text_privat_link, the agreement link text sits between AGREE and AGREE_END and the
        // privacy link text between PS and PE. The offset arithmetic below requires that order in
        // the resource. If any marker is missing, the link view keeps its layout text.
        final String AGREE = "nbsps;";
        final String AGREE_END = "nbspe;";
        final String PS = "sbsps;";
        final String PE = "sbspe;";

        tvEula.setText(getString(R.string.sb_eula));
        CharSequence linkChar = getText(R.string.text_privat_link);
        if (linkChar != null) {
            String linkStr = linkChar.toString();
            int startS = linkStr.indexOf(AGREE);
            int endS = linkStr.indexOf(AGREE_END);
            int startPri = linkStr.indexOf(PS);
            int endPri = linkStr.indexOf(PE);
            if (startS != -1 && endS != -1 && startPri != -1 && endPri != -1) {
                linkStr = linkStr.replace(AGREE, "").replace(AGREE_END, "")
                        .replace(PS, "").replace(PE, "");
                // 标记删除后，各位置需减去其前面标记的长度
                int priStart = startPri - AGREE.length() - AGREE_END.length();
                int priEnd = endPri - AGREE.length() - AGREE_END.length() - PS.length();
                SpannableString spannableString = new SpannableString(linkStr);
                AgreementLinkSpan agrLink = new AgreementLinkSpan(this);
                spannableString.setSpan(agrLink, startS, endS - AGREE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.password_tip_text_color)), startS, endS - AGREE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                PolicyLinkSpan priLink = new PolicyLinkSpan(this);
                spannableString.setSpan(priLink, priStart, priEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.password_tip_text_color)), priStart, priEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPrivacyLink.setText(spannableString);
                // Without LinkMovementMethod, taps on the text would not reach the two link spans.
                tvPrivacyLink.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acceptance is recorded before LoginActivity starts, together with the policy
                // version chosen in onCreate.
                PrefsUtil.putString("ACCEPTPOLICY", "1");
                PrefsUtil.putString("FIRSTRUNNING", "0");
                // store user's privacy policy version.
                PrefsUtil.putString("PRIVACY_VER", privacyVersion);

                // Only non-empty strings and a non-zero UIStyle are forwarded; IsManual and
                // privacyReturn are always included.
                Intent intent = new Intent();
                if (password.length() > 0) {
                    intent.putExtra("password", password);
                }
                if (uiStyle != 0) {
                    intent.putExtra("UIStyle", uiStyle);
                }

                if (customerId.length() > 0) {
                    intent.putExtra("customerId", customerId);
                }
                if (username.length() > 0) {
                    intent.putExtra("username", username);
                }
                intent.putExtra("IsManual", isManual);
                intent.putExtra("privacyReturn", true);
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Refusing writes no preferences, so the stored acceptance flags stay as they were.
        refuseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after every onCreate, so this text replaces the updateDate extra set
        // there. Visibility is not changed, so the view stays hidden when onCreate hid it.
        TextView tvUpdateDateTips = (TextView) findViewById(R.id.tv_update_date);
        tvUpdateDateTips.setText(ApiClient.getUpdateDateText(privacyVersion));
    }
}
