/*
 * Checks screens that work from local state alone, with no Host server started. It covers the log
 * list and its colours, the arc animator, the account info text built from stored preferences, the
 * privacy page path, and fixed resource ids. Values are written through AppLogger or PrefsUtil
 * before each screen is built, so its setup reads them. The tests then read views or fields
 * directly.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import app.auth.AppLogger;
import app.common.PrefsUtil;

import com.dalraria.view.ArcImageView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens that need no server: the log, account info, the privacy page, and the pinned numeric ids. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {
    /**
     * The Robolectric application, used as the context for views and string lookups.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void logScreenListsTheLoggedLinesColouredByLevel() {
        AppLogger.info("tunnel up");
        AppLogger.warn("slow network");
        AppLogger.error("dns failed");
        AppLogger.notice("policy accepted");
        // The debug line is logged but must not be listed, which the count of four below checks.
        AppLogger.debug("not shown");
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.log);
        Map<String, Integer> colours = new HashMap<>();
        // Renders every row through the adapter and maps each message to its text colour. Rows
        // without a log_text view are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            TextView text = item.findViewById(R.id.log_text);
            if (text != null) {
                colours.put(text.getText().toString(), text.getCurrentTextColor());
            }
        }
        assertEquals(4, colours.size());
        assertEquals(0xFF354052, (int) colours.get("tunnel up"));
        assertEquals(0xFFFFB41F, (int) colours.get("slow network"));
        assertEquals(0xFFFF5555, (int) colours.get("dns failed"));
        assertEquals(0xFF6EBC66, (int) colours.get("policy accepted"));
        assertFalse("the date line is a header", list.getAdapter().isEnabled(0));

        // Clearing empties logLines, and a newly built screen also has none, so the clear reaches
        // the stored log and not only this screen's list.
        activity.findViewById(R.id.clear).performClick();
        assertEquals("the list is emptied", 0, activity.logLines.size());
        assertEquals("and stays empty", 0, Robolectric.buildActivity(LogActivity.class).setup().get().logLines.size());
    }

    @Test
    public void logScreenShowsALineWithABlankMessage() {
        // A message that is a single space is shown as an empty string. Index 1 is read because
        // index 0 is the date header.
        AppLogger.info(" ");
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.log);
        View item = list.getAdapter().getView(1, null, list);
        assertEquals("", ((TextView) item.findViewById(R.id.log_text)).getText().toString());
    }

    @Test
    public void arcAnimationEnabledTwiceRunsOneAnimator() {
        ArcImageView arc = new ArcImageView(app);
        // Enabling a second time must replace the animator: the first one is no longer started and
        // the new one is.
        arc.setEnableAnimator(true);
        ValueAnimator first = arc.animator;
        arc.setEnableAnimator(true);
        assertFalse(first.isStarted());
        assertTrue(arc.animator.isStarted());
    }

    @Test
    public void accountInfoShowsTheStoredCustomerUserAndCountry() {
        PrefsUtil.putString("CUSTOMERID", "1000001");
        PrefsUtil.putString("CUSTOMERIDSTR", "acme-corporation-east");
        PrefsUtil.putString("USERNAME", "alice");
        PrefsUtil.putString("OUTERAUTH", "0");
        SettingAccountInfoActivity activity = Robolectric.buildActivity(SettingAccountInfoActivity.class).setup().get();
        // A long customer id string is cut to its first 12 characters, then three dots, then the
        // numeric id in brackets. With these preferences the country reads "Unknown".
        assertEquals("acme-corpora...(1000001)", activity.customerIdText.getText().toString());
        assertEquals("alice", activity.accountText.getText().toString());
        assertEquals("Unknown", activity.countryText.getText().toString());

        // When the id string equals the numeric id, only the number is shown. With OUTERAUTH "1",
        // the account shows THIRD_PARTY_USER instead of USERNAME.
        PrefsUtil.putString("CUSTOMERIDSTR", "1000001");
        PrefsUtil.putString("OUTERAUTH", "1");
        PrefsUtil.putString("THIRD_PARTY_USER", "alice@sso");
        activity = Robolectric.buildActivity(SettingAccountInfoActivity.class).setup().get();
        assertEquals("1000001", activity.customerIdText.getText().toString());
        assertEquals("alice@sso", activity.accountText.getText().toString());
    }

    @Test
    public void privacyDetailLoadsThePolicyOrTheAgreement() {
        // Without a type extra the screen loads the policy page; the type "agreement" switches it
        // to the user agreement.
        PrivacyDetailActivity policy = Robolectric.buildActivity(PrivacyDetailActivity.class).setup().get();
        assertEquals("/policy.html", policy.policyPath);
        assertTrue(policy.webView.getSettings().getJavaScriptEnabled());
        Intent intent = new Intent(app, PrivacyDetailActivity.class).putExtra("type", "agreement");
        PrivacyDetailActivity agreement = Robolectric.buildActivity(PrivacyDetailActivity.class, intent).setup().get();
        assertEquals("/user_agreement.html", agreement.policyPath);
    }

    @Test
    public void pinnedNumericIdsResolve() {
        // Pins raw numbers against the generated R constants, so these values must keep matching
        // when resources change. The view id must resolve to a LoadingButton in that layout.
        assertEquals(app.getString(R.string.server_unavailable), app.getString(2131755209));
        View verification = LayoutInflater.from(app).inflate(2131427373, null);
        assertTrue(verification.findViewById(2131231229) instanceof com.dalraria.view.LoadingButton);
        assertEquals(R.layout.activity_verification_info, 2131427373);
    }
}
