package com.dalraria;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.common.PrefsUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** The settings screen opened from the main screen's side menu, and its change-password row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        // Host.start comes first because it builds a new server from the data file and points the
        // app's clients at it. tearDown stops that server, so each test begins from unedited data.
        Host.start(RuntimeEnvironment.getApplication());
        // Set before any screen is built, so every screen reads FIRSTRUNNING as "0".
        PrefsUtil.putString("FIRSTRUNNING", "0");
    }

    @After
    public void tearDown() {
        Host.server.stop();
    }

    /**
     * Signs in as alice of acme through UpgradeTest's helper and picks the side menu's btnSet
     * item. It then builds settings from the SettingTotalActivity intent that the pick started;
     * UpgradeTest.started fails the test if there is none.
     */
    static SettingTotalActivity openSettings() throws InterruptedException {
        AppexMainActivity main = UpgradeTest.signIn("acme", "alice", "Alice2024").get();
        main.navigationView.getMenu().performIdentifierAction(R.id.btnSet, 0);
        return Robolectric.buildActivity(SettingTotalActivity.class, UpgradeTest.started(SettingTotalActivity.class)).setup().get();
    }

    @Test
    public void rowsOpenAccountInfoChangePasswordDiagnosisAndTheDispatchTool() throws Exception {
        SettingTotalActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.change_password_lay).getVisibility());
        // Each started call consumes the started intents it looks at. So after a click it only
        // looks at intents started since the previous check.
        settings.findViewById(R.id.account_lay).performClick();
        UpgradeTest.started(SettingAccountInfoActivity.class);
        settings.findViewById(R.id.change_password_lay).performClick();
        UpgradeTest.started(ChangePasswordActivity.class);
        settings.findViewById(R.id.diagnosis_lay).performClick();
        UpgradeTest.started(DiagnosisActivity.class);
        settings.findViewById(R.id.reconnect_lay).performClick();
        UpgradeTest.started(DispatchActivity.class);
    }

    @Test
    public void changePasswordIsHiddenWhenTheServerDoesNotAllowIt() throws Exception {
        // Takes the first org and its first account, which the test treats as acme and alice. The
        // edit is made before openSettings, so the sign-in and the settings screen see the new
        // value.
        JsonObject acme = Host.server.data.getAsJsonArray("orgs").get(0).getAsJsonObject();
        acme.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("allowChangePass", false);
        assertEquals(View.GONE, openSettings().findViewById(R.id.change_password_lay).getVisibility());
    }
}
