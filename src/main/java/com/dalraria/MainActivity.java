/*
 * Drives the main connection screen: it sizes and wires the views, switches the screen between
 * disconnected, connecting, connected and disconnecting states, and reacts to server callbacks and
 * posted messages. updateConnStatus is the one place where the screen changes state, and it also
 * arms or cancels the connecting timers. Messages sent to the handler from getHandler are turned
 * by MessageHandler into speed and traffic updates, warnings or forced disconnects. The network
 * callbacks all move onto the UI thread. onUserInfoLoaded writes the agent config and either
 * reuses the stored filter or fetches a new one, and both paths end in rttConnection.startBinding.
 * State shared across these paths includes connStatus, disconnectRetries, warnEnabled,
 * backPressPending and the two traffic totals.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import app.auth.AppLogger;
import app.auth.NetworkHelper;
import app.auth.PromptDialogs;
import app.controller.callback.RetryCallback;
import app.upgrade.dialog.UpgradeDialog;

import app.common.PrefsUtil;

import com.dalraria.entity.FilterConfig;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.enums.OrchActionReason;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;
import com.google.android.material.navigation.NavigationView;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseMainActivity {

    public TextView statusText;

    public TextView upSpeedText;

    public TextView downSpeedText;

    public CircleView statusCircle;

    public ImageButton connectButton;

    public ArcImageView arcImageView;

    public TextView wifiTrafficText;

    /**
     * Downloaded bytes summed from each FLOWS message received while the device reports Wi-Fi. It
     * is reset to zero once the connected state settles after its 3 second delay.
     */
    public double wifiTotalBytes;

    public TextView mobileTrafficText;

    /**
     * Same running total as wifiTotalBytes, but only for FLOWS messages received while the network
     * type is MOBILE.
     */
    public double mobileTotalBytes;

    public ImageView wifiIcon;

    public ImageView mobileIcon;

    public Button disconnectButton;

    public Chronometer uptimeChronometer;

    public CustomStatusView connectingStatusView;

    public DrawerLayout mDrawerLayout;

    /**
     * Holds the pending 40 second "still connecting" warning while in CONNECTING. updateConnStatus
     * cancels it and sets it to null on every status change, so the warning fires only if the
     * status stays unchanged that long.
     */
    public Handler connectingTimeoutHandler;

    /**
     * Created in initState and used for the 3 second delay before the connected layout appears.
     * The DISCONNECTION branch clears it, so a disconnect during that delay stops the connected
     * layout from being shown.
     */
    public Handler uiHandler;

    /**
     * Set together with templateId from a successful onUserInfoLoaded and returned by the getters
     * below; null until then.
     */
    public String templateName;

    public Integer templateId;

    /**
     * Number of further disconnect attempts onQueryResult may make after a failed disconnect
     * result. It is set back to 3 each time a connection is entered.
     */
    public int disconnectRetries = 3;

    /**
     * Static nested class, so the handler holds no implicit reference to the activity. It reaches
     * the activity only through the WeakReference.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without any
            // effect.
            MainActivity activity = activityRef.get();
            if (activity != null) {
                // message codes below 8192 carry a connection status
                if (msg.what < 8192) {
                    // The low code is turned back into a ConnStatus and used as the target status
                    // of an automatic disconnect.
                    activity.disconnect(
                            ConnStatus.fromInt(msg.what),
                            true,
                            false,
                            DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                } else if (MessageValue.FLOWS.getValue().equals(msg.what)
                        && ConnStatus.CONNECTION.equals(activity.connStatus)) {
                    // Rate readings arrive in the message bundle under "down" and "up" and are
                    // formatted for display. getDouble yields 0 when a key is absent.
                    Double down = msg.getData().getDouble("down");
                    Double up = msg.getData().getDouble("up");
                    activity.downSpeedText.setText(TextUtils.concat(PrefsUtil.formatSpeed(down)));
                    activity.upSpeedText.setText(TextUtils.concat(PrefsUtil.formatSpeed(up)));

                    // The "status" value picks one of three paths. 1 raises a timeout warning and
                    // arms warnEnabled. A negative value logs the code and disconnects. Any other
                    // value, for example 0, runs the tunnel check below, but only while a warning
                    // is armed.
                    long connState = msg.getData().getLong("status");
                    if (connState == 1) {
                        activity.warnEnabled = true;
                        PromptDialogs.showWarning(activity, R.string.connection_timeout);
                    } else if (connState < 0) {
                        AppLogger.info(activity.getString(R.string.ipc_err, connState));
                        activity.disconnect(
                                ConnStatus.DISCONNECTION,
                                true,
                                false,
                                DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                        // Cleared after the disconnect so that a later non-negative status does
                        // not run the tunnel check for a connection that is already being torn
                        // down.
                        activity.warnEnabled = false;
                    } else {
                        if (activity.warnEnabled) {
                            // The command result is a pair of exit code and output text. The
                            // warning dialog is dismissed and the flag cleared once the check
                            // passes.
                            Pair<Integer, String> result = PrefsUtil.runDpCommand("get_ltt_tunnels", activity);
                            // the check ends unless the command succeeded without listing any tunnel
                            boolean connected = result.first != 0
                                    || result.second.contains("Tunnel(txbytes/rxbytes/txpkts/rxpkts):");
                            if (connected) {
                                AppLogger.notice(activity.getString(R.string.retry_isok));
                                activity.warnEnabled = false;
                                PromptDialogs.dismissDialog();
                            }
                        }
                    }

                    // The network type is read at the moment each message arrives, so bytes are
                    // credited to whichever network is active then. Types other than WIFI and
                    // MOBILE add nothing to either total.
                    NetworkType networkType = NetworkHelper.getNetworkType(activity.getApplicationContext());
                    if (NetworkType.WIFI.equals(networkType)) {
                        activity.wifiTotalBytes += msg.getData().getDouble("downByte");
                        activity.wifiTrafficText.setText(PrefsUtil.formatTraffic(activity.wifiTotalBytes));
                    } else if (NetworkType.MOBILE.equals(networkType)) {
                        activity.mobileTotalBytes += msg.getData().getDouble("downByte");
                        activity.mobileTrafficText.setText(PrefsUtil.formatTraffic(activity.mobileTotalBytes));
                    }

                    // Checked after the counters are updated. When the cache flag is off during a
                    // live connection, an error is shown and an automatic disconnect is started.
                    if (!NetworkHelper.cacheEnabled && activity.connStatus.equals(ConnStatus.CONNECTION)) {
                        PromptDialogs.showError(activity, R.string.cache_error);
                        activity.disconnect(
                                ConnStatus.DISCONNECTION,
                                true,
                                false,
                                DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                    }
                } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                    PromptDialogs.showWarning(activity, R.string.dns_fail_hint);
                } else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                    // For each invalid-token variant, the connection is torn down first with no
                    // reason and without the retry flag, and only then is the matching dialog
                    // shown or the token handling run.
                    activity.disconnect(
                        ConnStatus.DISCONNECTION, false, false, null);
                    activity.handleInvalidToken(false);
                } else if (MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                    activity.disconnect(
                        ConnStatus.DISCONNECTION, false, false, null);
                    activity.showChangePassDialog();
                } else if (MessageValue.INVALID_TOKEN_FORCE_OFFLINE.getValue().equals(msg.what)) {
                    activity.disconnect(
                        ConnStatus.DISCONNECTION, false, false, null);
                    activity.showForceOfflineDialog();
                } else if (MessageValue.INVALID_TOKEN_LDAP_CHANGE.getValue().equals(msg.what)) {
                    activity.disconnect(
                        ConnStatus.DISCONNECTION, false, false, null);
                    activity.showLdapChangeDialog();
                } else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                    // An empty message object selects the generic orchestration error text; any
                    // other content selects the forced-disconnect text. Either way the disconnect
                    // is tagged with ORCH_NOTIFY_DISCONNECT.
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        PromptDialogs.showError(activity, R.string.orch_action_error);
                    } else {
                        PromptDialogs.showError(activity, R.string.orch_force_disconnect_error);
                    }
                    activity.disconnect(
                            ConnStatus.DISCONNECTION,
                            true,
                            false,
                            DisconnectReason.ORCH_NOTIFY_DISCONNECT);
                } else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                    // Same split as the disconnect case. The disconnect is tagged
                    // ORCH_NOTIFY_RECONNECT, and onQueryResult checks that tag to ask for VPN
                    // permission again once the teardown completes.
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        PromptDialogs.showWarning(activity, R.string.orch_action_network_switch);
                    } else {
                        PromptDialogs.showWarning(activity, R.string.orch_force_reconnect_warning);
                    }
                    activity.disconnect(
                            ConnStatus.DISCONNECTION,
                            true,
                            false,
                            DisconnectReason.ORCH_NOTIFY_RECONNECT);
                }
            }
        }
    }

    /**
     * Instance handed out by getHandler. Messages posted to it are handled by handleMessage above
     * on the handler's looper thread.
     */
    public final Handler messageHandler = new MessageHandler(this);

    @Override
    public void logout(boolean isInvalidToken) {
        // Returns to the login screen. "InvalidToken" is set to "1" only for token failures, while
        // "NeedSignOut" is always true. finish removes this screen so Back cannot return to it.
        Intent mIntent = new Intent();
        mIntent.setClass(getApplicationContext(), LoginActivity.class);
        if (isInvalidToken) {
            mIntent.putExtra("InvalidToken", "1");
        }
        mIntent.putExtra("NeedSignOut", true);
        startActivity(mIntent);
        finish();
    }

    @Override
    public void loadConfig() {
        // The menu button toggles the start drawer: it opens the drawer when closed and closes it
        // when open.
        ImageButton btnMenu = (ImageButton) findViewById(R.id.button_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.openDrawer(Gravity.START);
                } else {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
    }

    @Override
    public void setupListeners() {
        navigationView.setNavigationItemSelectedListener(this);

        // A tap on the loading indicator asks for confirmation only while connecting
        // (showConfirmDialog(true)). The disconnect button below does the same only while
        // connected (showConfirmDialog(false)). In every other state the taps do nothing.
        connectingStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connStatus == ConnStatus.CONNECTING) {
                    showConfirmDialog(true);
                }
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also reached from onReady, which clicks this button programmatically.
                toggleConnection();
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connStatus == ConnStatus.CONNECTION) {
                    showConfirmDialog(false);
                }
            }
        });

        uptimeChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Replaces the chronometer's default text with a zero-padded HH:MM:SS. For
                // example, 3,725,000 ms elapsed gives 1 hour, leaves 125,000 ms, which gives 2
                // minutes and leaves 5,000 ms, which gives 5 seconds, shown as "01:02:05".
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                int hours = (int) (elapsedMillis / (3600 * 1000));
                elapsedMillis = elapsedMillis - hours * 3600 * 1000;
                int minutes = (int) (elapsedMillis / (60 * 1000));
                elapsedMillis = elapsedMillis - minutes * 60 * 1000;
                int seconds = (int) (elapsedMillis / 1000);
                // Values below 10 get a leading "0". Larger values are used as they are, so hours
                // can grow past two digits.
                Object hh = hours < 10 ? "0" + hours : hours;
                Object mm = minutes < 10 ? "0" + minutes : minutes;
                Object ss = seconds < 10 ? "0" + seconds : seconds;
                chronometer.setText(hh + ":" + mm + ":" + ss);
            }
        });
    }

    @Override
    public void initState() {
        // Binds every view field used by the listeners, by setupViews and by updateConnStatus.
        // Those methods dereference these fields, so this one has to run before them.
        connectButton = (ImageButton) findViewById(R.id.connect_button);

        statusCircle = (CircleView) findViewById(R.id.status_circle);
        statusText = (TextView) findViewById(R.id.status_text);

        downSpeedText = (TextView) findViewById(R.id.down_speed);
        upSpeedText = (TextView) findViewById(R.id.up_speed);
        wifiTrafficText = (TextView) findViewById(R.id.wifi_traffic);
        mobileTrafficText = (TextView) findViewById(R.id.mobile_traffic);
        uptimeChronometer = (Chronometer) findViewById(R.id.uptime_chrono);

        wifiIcon = (ImageView) findViewById(R.id.wifi_icon);
        mobileIcon = (ImageView) findViewById(R.id.mobile_icon);

        disconnectButton = (Button) findViewById(R.id.disconnect);

        connectingStatusView = (CustomStatusView) findViewById(R.id.connecting_status_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // This no-argument Handler attaches to the looper of the calling thread, which is expected
        // to be the UI thread here.
        uiHandler = new Handler();

        arcImageView = (ArcImageView)findViewById(R.id.arcImageView);
    }

    @Override
    public void refreshState() {
        // The "SHOW_YELLOW_DOTS_IN_SIDEBAR" preference is written by onValidateUser, so the drawer
        // menu shown here matches the last upgrade check. Any value other than "1", including the
        // default "0", gives the plain menu.
        if ("1".equals(PrefsUtil.getString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))) {
            navigationView.getMenu().clear(); //clear old inflated items.
            navigationView.inflateMenu(R.menu.drawer_menu_with_yellow_dot);
        } else {
            navigationView.getMenu().clear(); //clear old inflated items.
            navigationView.inflateMenu(R.menu.drawer_menu);
        }
    }

    @Override
    public void setupViews() {
        // All sizes below are derived from the screen's pixel dimensions rather than fixed dp
        // values.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        ImageView screenTopIcon = (ImageView)findViewById(R.id.screen_top_icon);
        ImageView screenBottomIcon = (ImageView)findViewById(R.id.screen_bottom_icon);

        ConstraintLayout.LayoutParams mLayoutParams = (ConstraintLayout.LayoutParams) screenTopIcon.getLayoutParams();
        // The margin is one twelfth of the screen height, with a 40 px floor. For a 1080×1920
        // screen this gives max(160, 40) = 160, and the top icon becomes min(90, 160) = 90 px
        // square.
        int margin = Math.max(displayMetrics.heightPixels / 12, 40);

        mLayoutParams.setMargins(mLayoutParams.leftMargin,
            mLayoutParams.topMargin,
            mLayoutParams.rightMargin,
            margin);
        mLayoutParams.width = mLayoutParams.height = Math.min(displayMetrics.widthPixels / 12, displayMetrics.heightPixels / 12);
        screenTopIcon.requestLayout();

        // Each traffic text sits half a margin above its anchor, which is 80 px on the 1920 px
        // example.
        mLayoutParams = (ConstraintLayout.LayoutParams) wifiTrafficText.getLayoutParams();
        mLayoutParams.setMargins(mLayoutParams.leftMargin,
            mLayoutParams.topMargin,
            mLayoutParams.rightMargin,
            margin / 2);
        wifiTrafficText.requestLayout();

        mLayoutParams = (ConstraintLayout.LayoutParams) screenBottomIcon.getLayoutParams();
        mLayoutParams.setMargins(mLayoutParams.leftMargin,
            mLayoutParams.topMargin,
            mLayoutParams.rightMargin,
            margin);
        mLayoutParams.width = mLayoutParams.height = Math.min(displayMetrics.widthPixels / 12, displayMetrics.heightPixels / 12);
        screenBottomIcon.requestLayout();

        mLayoutParams = (ConstraintLayout.LayoutParams) mobileTrafficText.getLayoutParams();
        mLayoutParams.setMargins(mLayoutParams.leftMargin,
            mLayoutParams.topMargin,
            mLayoutParams.rightMargin,
            margin / 2);
        mobileTrafficText.requestLayout();

        // Both speed texts are spaced from the centre by one twenty-fourth of the height: a bottom
        // margin on the down text and a top margin on the up text, 80 px each on the example.
        mLayoutParams = (ConstraintLayout.LayoutParams) downSpeedText.getLayoutParams();
        mLayoutParams.setMargins(mLayoutParams.leftMargin,
            mLayoutParams.topMargin,
            mLayoutParams.rightMargin,
            displayMetrics.heightPixels / 24);
        downSpeedText.requestLayout();

        mLayoutParams = (ConstraintLayout.LayoutParams) upSpeedText.getLayoutParams();
        mLayoutParams.setMargins(mLayoutParams.leftMargin,
            displayMetrics.heightPixels / 24,
            mLayoutParams.rightMargin,
            mLayoutParams.bottomMargin);
        upSpeedText.requestLayout();

        // Integer math throughout. A 160 px margin gives an icon height of 320/3 = 106 and a width
        // of 106*76/58 = 138, which keeps a 76:58 aspect ratio. The corner icons get half the
        // height, 53 px.
        int iconHeight = margin * 2 /3;
        mLayoutParams = (ConstraintLayout.LayoutParams) wifiIcon.getLayoutParams();
        mLayoutParams.height = iconHeight;
        mLayoutParams.width = iconHeight * 76/58;
        wifiIcon.requestLayout();

        mLayoutParams = (ConstraintLayout.LayoutParams) mobileIcon.getLayoutParams();
        mLayoutParams.height = iconHeight;
        mLayoutParams.width = iconHeight * 76/58;
        mobileIcon.requestLayout();

        ImageView screenTopLeftIcon = (ImageView)findViewById(R.id.screen_top_left_icon);
        mLayoutParams = (ConstraintLayout.LayoutParams) screenTopLeftIcon.getLayoutParams();
        mLayoutParams.height = iconHeight/2;
        mLayoutParams.width = iconHeight/2;
        screenTopLeftIcon.requestLayout();

        ImageView screenTopRightIcon = (ImageView)findViewById(R.id.screen_top_right_icon);
        mLayoutParams = (ConstraintLayout.LayoutParams) screenTopRightIcon.getLayoutParams();
        mLayoutParams.height = iconHeight/2;
        mLayoutParams.width = iconHeight/2;
        screenTopRightIcon.requestLayout();

        // One sixth of the smaller screen side, 180 px on the example. Both circle views get this
        // radius and a box of twice the radius plus 2 dp, so the stroke is not clipped. The
        // connect button is a third of the diameter, 120 px.
        int indicatorRadius = Math.min(displayMetrics.widthPixels/6, displayMetrics.heightPixels/6);
        connectingStatusView.setProgressRadius(indicatorRadius);
        statusCircle.setProgressRadius(indicatorRadius);

        mLayoutParams = (ConstraintLayout.LayoutParams) connectingStatusView.getLayoutParams();
        mLayoutParams.width = indicatorRadius*2+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        mLayoutParams.height = indicatorRadius*2+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        connectingStatusView.requestLayout();

        mLayoutParams = (ConstraintLayout.LayoutParams) statusCircle.getLayoutParams();
        mLayoutParams.width = indicatorRadius*2+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        mLayoutParams.height = indicatorRadius*2+(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        statusCircle.requestLayout();

        mLayoutParams = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        mLayoutParams.height = indicatorRadius*2/3;
        mLayoutParams.width = indicatorRadius*2/3;
        connectButton.requestLayout();

        // small screens: smaller texts and no drawer header
        if (displayMetrics.heightPixels <= 480) {
            // getTextSize reports pixels, so the new size is set in COMPLEX_UNIT_PX to subtract
            // exactly 2 or 4 px. Each call to this method shrinks the text again.
            wifiTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficText.getTextSize() - 2);
            mobileTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficText.getTextSize() - 2);
            downSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downSpeedText.getTextSize() - 4);
            upSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upSpeedText.getTextSize() - 4);
            View headerView = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(headerView);
            navigationView.requestLayout();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The first three items open their screen and close the drawer. Logout only shows a prompt
        // and leaves the drawer open. Returning true marks the item as handled in every case,
        // including unknown ids.
        final int id = item.getItemId();
        if (id == R.id.nav_about) {
            Intent mIntent = new Intent();
            mIntent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(mIntent);
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (id == R.id.nav_log) {
            Intent mIntent = new Intent();
            mIntent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(mIntent);
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (id == R.id.nav_setting) {
            Intent mIntent = new Intent();
            mIntent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(mIntent);
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (id == R.id.nav_logout) {
            showPromptDialog();
        }
        return true;
    }

    @Override
    public void onValidateUser(
        final int code,
        final String customerId,
        final String authUrl,
        final boolean forceUpdate,
        final String releaseNotes,
        final String releaseVersion,
        final String downloadUrl,
        final boolean requestOk,
        final ValidateUserParam param) {
        // The callback may arrive off the UI thread, and the menu and dialog work here must run on
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A flag missing from the map counts as false. The dialog is considered only when
                // the yellow dot is shown, so PopupDlg=true with ShowYellowDot=false shows
                // nothing.
                HashMap<String, Boolean> flags = (HashMap<String, Boolean>) UpgradeDialog.buildPopupFlags(releaseVersion, forceUpdate);
                boolean showDot;
                boolean showDialog;
                if (flags.containsKey("ShowYellowDot")) {
                    showDot = flags.get("ShowYellowDot");
                } else {
                    showDot = false;
                }
                if (flags.containsKey("PopupDlg")) {
                    showDialog = flags.get("PopupDlg");
                } else {
                    showDialog = false;
                }

                if (showDot) {
                    // The flag is persisted so that refreshState rebuilds the same menu later. The
                    // menu is cleared before inflating because inflateMenu adds items to whatever
                    // is already there.
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.drawer_menu_with_yellow_dot);

                    if (showDialog) {
                        setForcedExit(forceUpdate);
                        // Any upgrade dialog already on screen is dismissed before the new one is
                        // built, so two are never stacked.
                        if (upgradeDialog != null && upgradeDialog.isShowing()) {
                            upgradeDialog.dismiss();
                        }
                        upgradeDialog = PrefsUtil.createUpgradeDialog(MainActivity.this, false, forceUpdate,
                            releaseNotes, releaseVersion, downloadUrl, new RetryCallback() {
                                @Override
                                public void onRetry() {
                                    // The retry path tears down the connection without a reason,
                                    // then runs the invalid-token handling with true.
                                    MainActivity.this.disconnect(ConnStatus.DISCONNECTION, false, false, null);
                                    MainActivity.this.handleInvalidToken(true);
                                }
                            });
                        // Showing a dialog on a finishing or detached window can throw
                        // BadTokenException. That case is logged rather than allowed to crash.
                        if (!isFinishing()) {
                            try {
                                upgradeDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                AppLogger.error(getString(R.string.unknown_exception, e.getMessage()));
                            }
                        }
                    }
                } else {
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.drawer_menu);
                }
            }
        });
    }

    @Override
    public String getTemplateName() {
        return templateName;
    }

    @Override
    public Integer getTemplateId() {
        return templateId;
    }

    @Override
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    @Override
    public ConnStatus getConnStatus() {
        return connStatus;
    }

    @Override
    public Handler getHandler() {
        // Handler that other components post status, flow and token messages to; see
        // MessageHandler.
        return messageHandler;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the first press only warns and arms
        // backPressPending, and a second press disconnects normally and then performs the default
        // back action. updateConnStatus resets the flag, so any status change between the two
        // presses requires a fresh warning.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (!backPressPending) {
            //show warning dialog
            PromptDialogs.showWarning(this, R.string.back_press_warning);
            backPressPending = true;
        } else {
            disconnect(
                    ConnStatus.DISCONNECTION,
                    true,
                    false,
                    DisconnectReason.NORMAL_DISCONNECT);
            super.onBackPressed();
        }
    }

    @Override
    public void onQueryResult(final ResponseResult resultDto) {
        // Result of a disconnect request, handled on the UI thread because it changes views and
        // may show dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("doWithDisconnectResult resultDto:" + resultDto);
                int code = resultDto.getCode();
                String errorInfo = resultDto.getContent();

                boolean isInvalidTokenDiedAction = false;
                // A 401 ends the flow here. The status is set directly to DISCONNECTION and the
                // reason code picks the dialog: 1 for change password, 3 for force offline, 5 for
                // directory change, anything else for generic invalid-token handling. The retry,
                // logout and reconnect steps below are skipped.
                if (resultDto.has401()) {
                    updateConnStatus(ConnStatus.DISCONNECTION);
                    isInvalidTokenDiedAction = true;

                    int invalidTokenReason = resultDto.getInvalidReasonCode();
                    if (invalidTokenReason == 1) {
                        showChangePassDialog();
                    } else if (invalidTokenReason == 3) {
                        showForceOfflineDialog();
                    } else if (invalidTokenReason == 5) {
                        showLdapChangeDialog();
                    } else {
                        handleInvalidToken(false);
                    }
                }

                if (!isInvalidTokenDiedAction) {
                    if (code == 0) {
                        updateConnStatus(ConnStatus.DISCONNECTION);
                    } else {
                        // A failed disconnect is retried while attempts remain, and the third
                        // argument turns true on the last one. Starting from 3, three failures
                        // send calls with 2/false, 1/false and 0/true; a fourth failure just marks
                        // the screen disconnected.
                        if (disconnectRetries > 0) {
                            AppLogger.debug("main disconnect err: code-" + code + " errorInfo-" + errorInfo + " disconnectTryTimes-" + disconnectRetries);
                            disconnectRetries--;
                            disconnect(ConnStatus.DISCONNECTION, true, disconnectRetries == 0, resultDto.getReason());
                        } else {
                            updateConnStatus(ConnStatus.DISCONNECTION);
                        }
                    }

                    // When a logout was waiting on the disconnect, it proceeds once the status has
                    // actually become DISCONNECTION, and the logout flag is cleared afterwards.
                    if (disconnectPending && connStatus == ConnStatus.DISCONNECTION) {
                        logout(false);
                        PrefsUtil.setLogoutFlag(false);
                    }

                    // An orchestrator-requested reconnect restarts by asking for VPN permission
                    // again, but only when no logout is pending.
                    if (!disconnectPending && connStatus == ConnStatus.DISCONNECTION
                        && DisconnectReason.ORCH_NOTIFY_RECONNECT.equals(resultDto.getReason())) {
                        requestVpnPermission(OrchActionReason.ORCH_NOTIFY);
                    }
                }
            }
        });
    }

    @Override
    public void onFilterLoaded(final ResponseResult resultDto,
                                  final String filterVersion, final String agentId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have been destroyed while the request was in flight. Returning
                // early avoids touching views or starting the binding.
                if (destroyed) {
                    return;
                }
                AppLogger.debug("doWithFilterResult resultDto:" + resultDto);
                int code = resultDto.getCode();
                String errorInfo = resultDto.getContent();
                String filter = null;
                if (code == 0) {
                    // On code 0 the response content is the filter JSON. When it parses, its
                    // version and MD5 are stored so that onUserInfoLoaded can recognise the same
                    // filter next time and skip the fetch. The config is then written and the
                    // binding started.
                    if (filterConfig.parseJsonToObj(filter = errorInfo)) {
                        //update filter version
                        PrefsUtil.putString("FILTERVERSION", filterVersion);
                        PrefsUtil.putString("MD5SALT", PrefsUtil.md5(filter));
                        writeFilterConfig(filterConfig.getRawJson());
                        rttConnection.startBinding();
                    } else {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        // The same failure pattern is used throughout: disconnect, then show the
                        // error dialog in the foreground or call showConnectFailure in the
                        // background.
                        if (inForeground) {
                            String basicTitle = getResources().getString(R.string.filter_version_error);
                            PromptDialogs.showErrorText(MainActivity.this, getResources().getString(R.string.error_occurs, basicTitle));
                        } else {
                            showConnectFailure();
                        }
                    }
                } else {
                    // A 401 here only shows the matching token dialog, with the same 1/3/5 mapping
                    // as onQueryResult. Unlike other failures, no disconnect call is made on this
                    // path.
                    if (resultDto.has401()) {
                        int invalidTokenReason = resultDto.getInvalidReasonCode();
                        if (invalidTokenReason == 1) {
                            showChangePassDialog();
                        } else if (invalidTokenReason == 3) {
                            showForceOfflineDialog();
                        } else if (invalidTokenReason == 5) {
                            showLdapChangeDialog();
                        } else {
                            handleInvalidToken(false);
                        }
                    } else {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        if (inForeground) {
                            // For non-401 failures, the numeric code alone becomes the title in
                            // the error text.
                            String errorTitle = String.format("%d", code);
                            PromptDialogs.showErrorText(MainActivity.this, getResources().getString(R.string.error_occurs, errorTitle));
                        } else {
                            showConnectFailure();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onUserInfoLoaded(final ResponseResult resultDto,
                                    final Integer customerId,
                                    final String commaddr,
                                    final Integer cpeid,
                                    final Integer orchid,
                                    final String filterKey,
                                    final String templateName,
                                    final Integer templateId,
                                    final String filterVersion,
                                    final Integer filterRevision,
                                    final String commName,
                                    final JSONArray bakcommaddr,
                                    final JSONArray assocomm,
                                    final boolean rebuildSessionConf) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("doWithConnResult resultDto:" + resultDto);
                int code = resultDto.getCode();
                String errorInfo = resultDto.getContent();

                if (code == 0) {
                    // The destroyed check is made only on the success path, before any config
                    // files are written.
                    if (destroyed) {
                        return;
                    }

                    AppLogger.notice(getString(R.string.console_config));

                    // The login line shows the third-party user name when third-party login is
                    // active, otherwise the stored user name. The customer is shown as "name(id)"
                    // only when the stored name differs from the id, for example "Alpha(42)". When
                    // they match, only the id is shown.
                    boolean isTPL = PrefsUtil.isThirdPartyLogin();
                    String username = isTPL ? PrefsUtil.getString("THIRD_PARTY_USER", "")
                        : PrefsUtil.getString("USERNAME", "");
                    String savedCustomerId = PrefsUtil.getString("CUSTOMERID", "");
                    String customerName = PrefsUtil.getString("CUSTOMERIDSTR", "");
                    String customer = savedCustomerId;
                    if (!customerName.equals(savedCustomerId)) {
                        customer = customerName + "(" + customer + ")";
                    }
                    AppLogger.info(getString(R.string.login_info, username, customer, commName.toUpperCase()));

                    // All four of customer id, address, device id and orchestrator id must be
                    // present. Otherwise the connection is dropped with the missing-info error and
                    // no files are touched.
                    if (customerId != null && commaddr != null && cpeid != null && orchid != null) {
                        MainActivity.this.templateId = templateId;
                        MainActivity.this.templateName = templateName;
                        PrefsUtil.putString("CPEID", cpeid + "");
                        // Writes the agent config as key=value lines: orchid, cpeid, customerid
                        // and commaddr, followed by one bakcommaddr line per backup.
                        // try-with-resources closes the writer even if a write or a JSONArray read
                        // throws.
                        try (FileWriter fileWriter = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf")) {
                            String lineSeparator = System.getProperty("line.separator");
                            fileWriter.write("orchid=" + orchid + lineSeparator);
                            fileWriter.write("cpeid=" + cpeid + lineSeparator);
                            fileWriter.write("customerid=" + customerId + lineSeparator);
                            // commAddrs is rebuilt in order: primary address first, then backups,
                            // then associated addresses. The associated addresses go only into
                            // this list and are not written to the file.
                            commAddrs.clear();
                            fileWriter.write("commaddr=" + commaddr + lineSeparator);
                            commAddrs.add(PrefsUtil.parseAddress(commaddr));
                            if (bakcommaddr != null && bakcommaddr.length() > 0) {
                                for (int i = 0; i < bakcommaddr.length(); i++) {
                                    String _ip = bakcommaddr.get(i).toString();
                                    fileWriter.write("bakcommaddr=" + _ip + lineSeparator);
                                    commAddrs.add(PrefsUtil.parseAddress(_ip));
                                }
                            }
                            if (assocomm != null && assocomm.length() > 0) {
                                for (int i = 0; i < assocomm.length(); i++) {
                                    String _ip = assocomm.get(i).toString();
                                    commAddrs.add(PrefsUtil.parseAddress(_ip));
                                }
                            }
                            fileWriter.flush();
                            fileWriter.close();
                            AppLogger.info(getString(R.string.comm_config_update));

                            // The stored filter is reused only when the MD5 of the current filter
                            // JSON is non-empty, matches the MD5 stored by onFilterLoaded, and the
                            // version string matches the stored one. Otherwise a fetch is started
                            // whose result comes back through onFilterLoaded.
                            String md5Salt = PrefsUtil.md5(filterConfig.getRawJson());
                            String savedMd5Salt = PrefsUtil.getString("MD5SALT", "");
                            String newFilterVersion;
                            // With a version "v2" and revision 7, the version key becomes "/v2/7".
                            // Without both values it falls back to parentPath of the filter key.
                            if (filterVersion != null && filterRevision != null) {
                                newFilterVersion = "/" + filterVersion + "/" + filterRevision;
                            } else {
                                newFilterVersion = parentPath(filterKey);
                            }
                            String savedFilterVersion = PrefsUtil.getString("FILTERVERSION", "");
                            if (!md5Salt.isEmpty() && md5Salt.equals(savedMd5Salt) && newFilterVersion != null && !newFilterVersion.isEmpty() && newFilterVersion.equals(savedFilterVersion)) {
                                AppLogger.info(getString(R.string.filter_up_to_date));
                                writeFilterConfig(filterConfig.getRawJson());
                                // The config write above can take time, so destruction is checked
                                // again before starting the binding.
                                if (destroyed) {
                                    return;
                                }
                                rttConnection.startBinding();
                            } else {
                                AppLogger.info(getString(R.string.filter_outdated));
                                apiClient.fetchFilter(newFilterVersion, filterKey, MainActivity.this);
                            }
                        } catch (IOException | JSONException | ClassCastException e) {
                            disconnect(ConnStatus.DISCONNECTION, false, false, null);
                            if (inForeground) {
                                AppLogger.error(e.getMessage());
                                AppLogger.error(String.valueOf(bakcommaddr));
                                PromptDialogs.showError(MainActivity.this, R.string.unknown_exception0);
                            } else {
                                showConnectFailure();
                            }
                        }
                    } else {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        if (inForeground) {
                            PromptDialogs.showError(MainActivity.this, R.string.cpsgetcpeinfo_lack);
                        } else {
                            showConnectFailure();
                        }
                    }
                } else {
                    // Each known transport failure code disconnects and maps to its own message,
                    // or to showConnectFailure when the screen is not in the foreground.
                    if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        if (inForeground) {
                            PromptDialogs.showError(MainActivity.this, R.string.cps_unknownhost);
                        } else {
                            showConnectFailure();
                        }
                    } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        if (inForeground) {
                            PromptDialogs.showError(MainActivity.this, R.string.cpsgetcpeinfo_err);
                        } else {
                            showConnectFailure();
                        }
                    } else if (code == AuthStatus.JSONERROR.getValue()) {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        if (inForeground) {
                            PromptDialogs.showError(MainActivity.this, R.string.cpsgetcpeinfo_lack);
                        } else {
                            showConnectFailure();
                        }
                    } else if (code == AuthStatus.TIMEOUT.getValue()) {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        if (inForeground) {
                            PromptDialogs.showError(MainActivity.this, R.string.err_cps_connection);
                        } else {
                            showConnectFailure();
                        }
                    } else if (code == 502) {
                        String cpsUrl = PrefsUtil.getString("AUTHURL", "");
                        String customerIdStr = PrefsUtil.getString("CUSTOMERID", "");
                        apiClient.handleGatewayError(customerIdStr, cpsUrl,
                            MainActivity.this);
                    } else {
                        disconnect(ConnStatus.DISCONNECTION, false, false, null);
                        // This final branch disconnects before checking for 401. Server error text
                        // is shown as given when present; otherwise the code is formatted into the
                        // generic error string.
                        if (resultDto.has401()) {
                            int invalidTokenReason = resultDto.getInvalidReasonCode();
                            if (invalidTokenReason == 1) {
                                showChangePassDialog();
                            } else if (invalidTokenReason == 3) {
                                showForceOfflineDialog();
                            } else if (invalidTokenReason == 5) {
                                showLdapChangeDialog();
                            } else {
                                handleInvalidToken(false);
                            }
                        } else {
                            if (inForeground) {
                                if (!TextUtils.isEmpty(errorInfo)) {
                                    PromptDialogs.showErrorText(MainActivity.this, errorInfo);
                                } else {
                                    String basicTitle = getResources().getString(R.string.cps_error);
                                    PromptDialogs.showErrorText(MainActivity.this, String.format(basicTitle, code, ""));
                                }
                            } else {
                                showConnectFailure();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onReady() {
        // Triggers the connect button's listener exactly as a user tap would, so it goes through
        // toggleConnection.
        connectButton.performClick();
    }

    @Override
    public void updateConnStatus(ConnStatus status) {
        // Central state switch. Every call clears backPressPending, cancels both connecting timers
        // and makes the common views visible, then the target status selects the branch.
        AppLogger.debug("Current status " + connStatus + ", change UI status " + status.toString());
        backPressPending = false;
        ConnStatus statusEnum = status;
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
        if (connectingTimeoutHandler != null) {
            connectingTimeoutHandler.removeCallbacksAndMessages(null);
            connectingTimeoutHandler = null;
        }

        downSpeedText.setVisibility(View.VISIBLE);
        upSpeedText.setVisibility(View.VISIBLE);
        wifiIcon.setVisibility(View.VISIBLE);
        mobileIcon.setVisibility(View.VISIBLE);
        ImageView screenTopLeftIcon = (ImageView) findViewById(R.id.screen_top_left_icon);
        screenTopLeftIcon.setVisibility(View.VISIBLE);
        ImageView screenTopRightIcon = (ImageView) findViewById(R.id.screen_top_right_icon);
        screenTopRightIcon.setVisibility(View.VISIBLE);
        ImageView screenSignal = (ImageView)findViewById(R.id.screen_signal);
        screenSignal.setVisibility(View.VISIBLE);
        TextView networkName = (TextView)findViewById(R.id.network_name);
        networkName.setVisibility(View.INVISIBLE);
        ImageView screenTopIcon = (ImageView)findViewById(R.id.screen_top_icon);
        ImageView screenBottomIcon = (ImageView)findViewById(R.id.screen_bottom_icon);
        screenTopIcon.setVisibility(View.VISIBLE);
        screenBottomIcon.setVisibility(View.VISIBLE);
        wifiTrafficText.setVisibility(View.VISIBLE);
        mobileTrafficText.setVisibility(View.VISIBLE);

        // Disconnected: the connect button comes back, counters reset to their initial text, icons
        // dim to alpha 45, the binding stops and the animation is turned off. Clearing uiHandler
        // cancels a pending 3 second connected-layout task.
        if (ConnStatus.DISCONNECTION.equals(statusEnum)) {
            connStatus = statusEnum;
            connectButton.setVisibility(View.VISIBLE);
            statusText.setText(R.string.status_disconnected);
            statusCircle.setVisibility(View.VISIBLE);
            uptimeChronometer.setVisibility(View.INVISIBLE);
            disconnectButton.setVisibility(View.INVISIBLE);
            downSpeedText.setText(R.string.initial);
            upSpeedText.setText(R.string.initial);
            wifiTrafficText.setText(R.string.traffic_initial_value);
            mobileTrafficText.setText(R.string.traffic_initial_value);
            wifiIcon.setImageAlpha(45);
            mobileIcon.setImageAlpha(45);
            uptimeChronometer.stop();
            connectingStatusView.setVisibility(View.INVISIBLE);
            rttConnection.stopBinding();
            arcImageView.setEnableAnimator(false);
            uiHandler.removeCallbacksAndMessages(null);
        } else if (ConnStatus.CONNECTING.equals(statusEnum)) {
            connStatus = statusEnum;
            connectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.status_connecting);
            statusCircle.setVisibility(View.INVISIBLE);
            uptimeChronometer.setVisibility(View.INVISIBLE);
            disconnectButton.setVisibility(View.INVISIBLE);
            downSpeedText.setText(R.string.initial);
            upSpeedText.setText(R.string.initial);
            wifiTrafficText.setText(R.string.traffic_initial_value);
            mobileTrafficText.setText(R.string.traffic_initial_value);
            wifiIcon.setImageAlpha(45);
            mobileIcon.setImageAlpha(45);
            connectingStatusView.setVisibility(View.VISIBLE);
            connectingStatusView.startLoading();
            uptimeChronometer.stop();
            // Two timers guard the connecting state: a warning after 40 s and a failure with
            // disconnect after 60 s. Any later status change cancels both.
            timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showError(MainActivity.this, R.string.connection_fail);
                    disconnect(ConnStatus.DISCONNECTION, false,false, null);
                }
            }, 60000);
            connectingTimeoutHandler = new Handler();
            connectingTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showWarning(MainActivity.this, R.string.connecting_timeout);
                }
            }, 40000);
        } else if (ConnStatus.CONNECTION.equals(statusEnum)
                && !connStatus.equals(statusEnum)) {
            PromptDialogs.dismissDialog();

            connectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.status_connected);
            statusCircle.setVisibility(View.VISIBLE);
            downSpeedText.setText(R.string.initial);
            upSpeedText.setText(R.string.initial);
            wifiTrafficText.setText(R.string.traffic_initial_value);
            mobileTrafficText.setText(R.string.traffic_initial_value);
            // Each new connection gets a fresh budget of disconnect retries for onQueryResult.
            disconnectRetries = 3;

            connectingStatusView.showSuccess();

            // The success animation plays for 3 seconds before the timer, disconnect button and
            // full-brightness icons appear and the traffic totals restart from zero.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectingStatusView.setVisibility(View.INVISIBLE);
                    uptimeChronometer.setBase(SystemClock.elapsedRealtime());
                    uptimeChronometer.setVisibility(View.VISIBLE);
                    uptimeChronometer.start();
                    disconnectButton.setVisibility(View.VISIBLE);
                    wifiIcon.setImageAlpha(255);
                    mobileIcon.setImageAlpha(255);
                    connStatus = ConnStatus.CONNECTION;

                    wifiTotalBytes = 0;
                    mobileTotalBytes = 0;
                    downSpeedText.setText(R.string.speed_initial_value);
                    upSpeedText.setText(R.string.speed_initial_value);
                    wifiTrafficText.setText(R.string.real_traffic_initial_value);
                    mobileTrafficText.setText(R.string.real_traffic_initial_value);
                }
            }, 3000);
            // When an upgrade has forced an exit, the connection is torn down right after it is
            // reached. The delayed task above is still cleared by the DISCONNECTION branch.
            if (forcedExit) {
                disconnect(ConnStatus.DISCONNECTION, false, false, null);
            }
        } else if (ConnStatus.DISCONNECTING.equals(statusEnum)) {
            // Disconnecting: the binding stops at once and the loading indicator replaces the
            // buttons until a final status arrives. Speed and traffic texts are left as they were.
            connStatus = statusEnum;
            rttConnection.stopBinding();
            connectButton.setVisibility(View.INVISIBLE);
            connectingStatusView.setVisibility(View.VISIBLE);
            connectingStatusView.startLoading();
            uptimeChronometer.setVisibility(View.INVISIBLE);
            disconnectButton.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.status_disconnect);
            statusCircle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }
}
