/*
 * Runs the home screen of a connection client. It sizes and wires the views, reads the connect
 * button's current label to decide whether a tap connects, cancels or disconnects, and moves the
 * screen between its disconnected, connecting, connected and disconnecting looks in
 * updateConnStatus. Callbacks for user validation, user info, filter download and disconnection
 * results post their work to the UI thread with runOnUiThread before they touch views or fields.
 * Runtime events arrive as Message objects on MessageHandler, which updates speed and traffic
 * figures, keeps per-network byte totals, and turns error codes into dialogs followed by a call to
 * disconnect. Connection state lives in the inherited connStatus field, which these paths read and
 * reassign.
 */
package com.dalraria;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.controller.callback.RetryCallback;
import app.upgrade.dialog.UpgradeDialog;
import app.auth.AppLogger;
import app.auth.NetworkHelper;
import app.auth.PromptDialogs;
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

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Works on inherited state that this class does not declare, such as connStatus, navigationView,
 * rttConnection, apiClient, filterConfig, commAddrs, upgradeDialog and timerHandler, and on flags
 * such as backPressPending, disconnectPending, forcedExit, inForeground and destroyed.
 */
public class AppexMainActivity extends BaseMainActivity {

    /**
     * Set from the user-info result in onUserInfoLoaded and returned unchanged by getTemplateId;
     * it stays null until a user-info load succeeds.
     */
    public Integer templateId;
    /**
     * Set together with templateId from the same user-info result and returned by getTemplateName.
     */
    public String templateName;
    /**
     * Counts the remaining resends of a failed disconnection request in onQueryResult. It is reset
     * to 3 each time updateConnStatus enters the connected branch.
     */
    public int retryCount = 3;
    /**
     * Set in initState and used to open and close the side drawer from the title button, the back
     * key and the navigation menu.
     */
    public DrawerLayout drawerLayout;
    /**
     * The button's label also acts as state: the click listener picks its action by comparing the
     * label with the string resources that setConnectButton and updateConnStatus apply.
     */
    public Button connectButton;
    /**
     * Set to the connection start time when the connected UI appears. The tick listener in
     * setupListeners rewrites its text as HH:MM:SS.
     */
    public Chronometer timer;
    public TextView wifiTrafficText;
    public TextView mobileTrafficText;
    public TextView downSpeedText;
    public TextView downSpeedUnit;
    public TextView upSpeedText;
    public TextView upSpeedUnit;
    /**
     * Running total of the "downByte" values from flow messages received while the device is on
     * Wi-Fi. It is reset to 0 when the connected UI appears after the 3-second delay.
     */
    public double wifiTotalBytes;
    /**
     * Same running total as wifiTotalBytes, but only for flow messages received on a mobile
     * network.
     */
    public double mobileTotalBytes;
    /**
     * Holds the delayed switch to the connected UI. The disconnected branch of updateConnStatus
     * clears it, so a pending switch cannot fire after a disconnect.
     */
    public Handler connectDelayHandler;
    /**
     * Drives connectingAnimator every 300 ms until its callbacks are removed.
     */
    public Handler connectingAnimHandler;
    /**
     * Drives disconnectingAnimator every 300 ms until the disconnected branch removes it.
     */
    public Handler disconnectingAnimHandler;
    /**
     * Created only in the connecting branch of updateConnStatus to post the 40-second warning.
     * Every later status change cancels it and sets it back to null.
     */
    public Handler warningHandler;
    /**
     * Frame counter shared by both label animators, which take it modulo 4. Only the connecting
     * branch resets it (to 1), so the disconnecting animation continues from whatever value the
     * counter holds.
     */
    public int animFrame = 0;

    /**
     * getHandler hands this instance out. Runtime events posted to it are handled in
     * MessageHandler on the thread of the looper it was created on.
     */
    public final Handler messageHandler = new MessageHandler(this);

    @Override
    public int getLayoutResId() {
        return R.layout.home;
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    /**
     * Passes "NeedSignOut" on every call and adds "InvalidToken" only for an expired or invalid
     * token. It then finishes this activity, so pressing back on the login screen does not return
     * here.
     */
    @Override
    public void logout(boolean isInvalidToken) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), LoginActivity.class);
        if (isInvalidToken)
            i.putExtra("InvalidToken", "1");
        i.putExtra("NeedSignOut", true);
        startActivity(i);
        finish();
    }

    /**
     * Makes the title bar's image button act as the drawer toggle.
     */
    @Override
    public void loadConfig() {

        ImageButton navBtn = findViewById(R.id.btnTitleCancel);

        navBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer from the start edge when it is closed and closes it otherwise,
                // so repeated taps alternate.
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
    }

    /**
     * Attaches the drawer menu listener, the connect button dispatcher and the timer formatter.
     * connectButton and timer must already be set, so this relies on initState having run first.
     */
    @Override
    public void setupListeners() {

        navigationView.setNavigationItemSelectedListener(this);

        // A tap on the Connect label starts a connection. The Disconnect and connecting labels
        // only open a confirmation dialog, and only when connStatus agrees with the label, so a
        // stale label does nothing. The connecting label is matched with contains because
        // connectingAnimator keeps rewriting that text.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getResources();
                String text = connectButton.getText().toString();
                if (text.equals(res.getString(R.string.btnConnect))) {
                    toggleConnection();
                } else if (text.equals(res.getString(R.string.btnDisconnect))) {
                    // The Disconnect label appears only after the 3-second delay, and connStatus
                    // becomes CONNECTION in that same step, so the two normally agree. The false
                    // argument asks for a disconnect confirmation, while true (below) asks to
                    // cancel an attempt in progress.
                    if (connStatus == ConnStatus.CONNECTION) {
                        showConfirmDialog(false);
                    }
                } else if (text.contains(res.getString(R.string.btnCurrentConnect))) {
                    if (connStatus == ConnStatus.CONNECTING) {
                        showConfirmDialog(true);
                    }
                }
            }
        });

        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed time comes from the base set when the connected UI appeared. Worked
                // example: 3,725,000 ms gives h = 1, m = 125,000 / 60,000 = 2 and s = 5,000 /
                // 1,000 = 5, shown as "01:02:05". Hours are not capped at 99.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                // Pads each part to at least two digits with a leading zero, so 7 becomes "07" and
                // 12 stays "12".
                String hs = (h < 10) ? "0" + h : h + "";
                String ms = (m < 10) ? "0" + m : m + "";
                String ss = (s < 10) ? "0" + s : s + "";
                chronometer.setText(hs + ":" + ms + ":" + ss);
            }
        });

    }

    /**
     * Looks up the views that the rest of the class uses through fields. connectButton must be
     * assigned before setConnectButton is called on it. The three Handlers bind to the looper of
     * the calling thread.
     */
    @Override
    public void initState() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        timer = findViewById(R.id.mainTimer);
        connectButton = findViewById(R.id.btnConnect);
        // Starts in the disconnected look, so the first tap takes the Connect branch of the click
        // listener.
        setConnectButton(R.string.btnConnect, Color.WHITE, R.drawable.shape_corner_button_green);
        downSpeedText = findViewById(R.id.downSpeedText);
        downSpeedUnit = findViewById(R.id.downSpeedUnit);
        upSpeedText = findViewById(R.id.upSpeedText);
        upSpeedUnit = findViewById(R.id.upSpeedUnit);
        wifiTrafficText = findViewById(R.id.wifiTrafficText);
        mobileTrafficText = findViewById(R.id.mobileTrafficText);
        connectDelayHandler = new Handler();
        connectingAnimHandler = new Handler();
        disconnectingAnimHandler = new Handler();
    }

    /**
     * Rebuilds the drawer menu from the stored "SHOW_YELLOW_DOTS_IN_SIDEBAR" flag, which
     * onValidateUser writes. Only "1" picks the yellow-dot menu; a missing value defaults to "0"
     * and gets the plain menu.
     */
    @Override
    public void refreshState() {
        String showYellowDots = PrefsUtil.getString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
        if ("1".equals(showYellowDots)) {
            // Show sidebar items with yellow dots
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.nav_menu_yellow);
        } else {
            // Show sidebar items without yellow dots
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.nav_menu);
        }
    }

    /**
     * Scales layout params against a 375 x 812 pixel design frame: each size is the design value
     * times the real dimension divided by 375 or 812. Multiplying before the integer division
     * keeps the result close; the remainder is truncated.
     */
    @Override
    public void setupViews() {
        // Get system height
        int sysStatusBarHeight=0;
        int sysNavBarHeight=0;
        Resources resources = Resources.getSystem();
        // getIdentifier returns 0 when the system has no such dimension, and the height then stays
        // 0.
        int status_bar_height_id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (status_bar_height_id > 0) {
            sysStatusBarHeight = resources.getDimensionPixelSize(status_bar_height_id);
        }
        // The navigation bar height is only logged here and is not used in any size below.
        int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navigationBarHeightId != 0) {
            // Get the height of the navigation bar
            sysNavBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
        }
        System.out.println("home device statusBarHeight:"+sysStatusBarHeight +" navBarHeight:"+sysNavBarHeight);
        // Get screen size
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Adds the status bar height to the reported pixel height. The sum is the base for most
        // vertical sizes in the main layout, while the sidebar header uses the plain height.
        int heightWithStatusBar = height + sysStatusBarHeight;
        System.out.println("home device  widths:" + width + " heights:" + height);

        // ##################### sidebar #######################
        // Get the sidebar menu header within the sidebar
        View headerLinkView = navigationView.getHeaderView(0);
        // Get LinearLayout in the sidebar menu header
        LinearLayout linearLayout = headerLinkView.findViewById(R.id.about_btn_layout);
        // Get ImageView in the sidebar menu header
        ImageView imageView = headerLinkView.findViewById(R.id.about_iv);

        // adjustment of LinearLayout in the header of the sidebar menu
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        // Sidebar header sizes scale with height only. With height = 1624, the width is 63 * 1624
        // * 4 / 812 = 504 and the height is 63 * 1624 / 812 = 126. The top margin then adds the
        // status bar height, so the block sits below it.
        layoutParams.width = 63 * height * 4 / 812; // the width
        layoutParams.height = 63* height/812; // the height
        layoutParams.topMargin = 96 * height/812+sysStatusBarHeight; // top margin
        layoutParams.bottomMargin = 108 * height/812; // bottom margin
        linearLayout.setLayoutParams(layoutParams);

        // adjustment of ImageView in the header of the sidebar menu
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams2.topMargin = 8 * height/812; // top margin
        layoutParams2.bottomMargin = 8 * height/812; // bottom margin
        layoutParams2.leftMargin=26 * height/812; // left margin
        layoutParams2.rightMargin=17 * height/812; // right margin
        imageView.setLayoutParams(layoutParams2);


        // ##################### LinearLayout #######################
        // Get LinearLayout in main layout
        LinearLayout main_layout_1 = findViewById(R.id.main_layout_1);
        // Get layout parameters
        LinearLayout.LayoutParams layoutParams_main_1 = (LinearLayout.LayoutParams) main_layout_1.getLayoutParams();
        // Example: height 780 plus a 32-pixel status bar gives 812, so this row is 96 * 812 / 812
        // = 96 pixels tall.
        layoutParams_main_1.height = 96 * heightWithStatusBar / 812; // Modify height
        layoutParams_main_1.gravity = Gravity.CENTER_VERTICAL; // up & down
        // Set new layout parameters
        main_layout_1.setLayoutParams(layoutParams_main_1);

        // ##################### ImageButton #######################
        // Get ImageButton in main layout
        ImageButton main_layout_ImageButton = findViewById(R.id.btnTitleCancel);
        // Get layout parameter
        LinearLayout.LayoutParams layoutParams_button = (LinearLayout.LayoutParams) main_layout_ImageButton.getLayoutParams();
        layoutParams_button.height = 54 * heightWithStatusBar / 812; // the height
        // Horizontal sizes scale with width against 375. With width = 750, the button is 44 * 750
        // / 375 = 88 pixels wide, and its left margin below is 36.
        layoutParams_button.width = 44 * width / 375; // the width
        layoutParams_button.gravity = Gravity.CENTER_VERTICAL; // up & bottom
        layoutParams_button.leftMargin = 18 * width / 375; // left margin
        // Set new layout parameters
        main_layout_ImageButton.setLayoutParams(layoutParams_button);



        // ##################### ConstraintLayout #######################
        ConstraintLayout top_Layout = findViewById(R.id.top_layout);
        TextView top_Text = findViewById(R.id.textUserName);
        LinearLayout timer_area_layout = findViewById(R.id.timer_area_layout);
        ImageView avatorIcon = findViewById(R.id.iconUserAvatar);
        // Get layout parameter
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) top_Layout.getLayoutParams();
        // The card takes 304 / 375 of the screen width, the same fraction used for the status and
        // data-usage cards, so the three line up.
        layoutParams3.width = 304 * width / 375; // the width
        layoutParams3.height = 240 * heightWithStatusBar / 812; // the height
        layoutParams3.topMargin = 40 * heightWithStatusBar / 812; // top margin
        top_Layout.setLayoutParams(layoutParams3);

        // adjustment of textUserName
        ConstraintLayout.LayoutParams layoutParams4 = (ConstraintLayout.LayoutParams) top_Text.getLayoutParams();
        layoutParams4.topMargin = 25 * heightWithStatusBar / 812; // top margin
        top_Text.setLayoutParams(layoutParams4);

        // adjustment of timer_area_layout
        ConstraintLayout.LayoutParams layoutParams5 = (ConstraintLayout.LayoutParams) timer_area_layout.getLayoutParams();
        layoutParams5.topMargin = 16 * heightWithStatusBar / 812; // top margin
        timer_area_layout.setLayoutParams(layoutParams5);

        // adjustment of iconUserAvator
        LinearLayout.LayoutParams layoutParams6 = (LinearLayout.LayoutParams) avatorIcon.getLayoutParams();
        // Width and height both come from width, so the avatar stays square even on screens whose
        // aspect ratio differs from the design frame.
        layoutParams6.width =  17 * width / 375;; // the width
        layoutParams6.height = 17 * width / 375;; // the height
        avatorIcon.setLayoutParams(layoutParams6);

        // adjustment of timer
        LinearLayout.LayoutParams layoutParams7 = (LinearLayout.LayoutParams) timer.getLayoutParams();
        layoutParams7.leftMargin = 7 * width / 375; // left margin
        timer.setLayoutParams(layoutParams7);

        // adjustment of connect button
        ConstraintLayout.LayoutParams layoutParams8 = (ConstraintLayout.LayoutParams) connectButton.getLayoutParams();
        // The button is 240 / 375 of the screen width. Its height and bottom margin follow the
        // status-bar-inclusive height.
        layoutParams8.width = 240 * width / 375;; // the width
        layoutParams8.height = 64 * heightWithStatusBar / 812;  // the height
        layoutParams8.bottomMargin = 30 * heightWithStatusBar / 812; // bottom margin
        connectButton.setLayoutParams(layoutParams8);

        // ##################### LinearLayout #######################
        LinearLayout status_Layout = findViewById(R.id.status_layout);
        View status_block_background = findViewById(R.id.block_background);
        ImageView status_Icon_left = findViewById(R.id.iconDown);
        ImageView status_Icon_right = findViewById(R.id.iconUp);
        TextView status_Label_1 = findViewById(R.id.downloadLabel);
        TextView status_Label_2 = findViewById(R.id.uploadLabel);
        // adjustment of status layout
        LinearLayout.LayoutParams layoutParams9 = (LinearLayout.LayoutParams) status_Layout.getLayoutParams();
        // Same width, height and top margin as the data-usage card further down, so the two cards
        // match in size.
        layoutParams9.width = 304 * width / 375;; // the width
        layoutParams9.height = 144 * heightWithStatusBar / 812;  // the height
        layoutParams9.topMargin = 24 * heightWithStatusBar / 812; // top margin
        status_Layout.setLayoutParams(layoutParams9);

        // adjustment of status block line
        LinearLayout.LayoutParams layoutParams10 = (LinearLayout.LayoutParams) status_block_background.getLayoutParams();
        layoutParams10.width = 16 * width / 375;; // the width
        status_block_background.setLayoutParams(layoutParams10);

        // adjustment of status icon
        ConstraintLayout.LayoutParams layoutParams11 = (ConstraintLayout.LayoutParams) status_Icon_left.getLayoutParams();
        // Width and height both use the width ratio, so the download and upload icons stay square.
        layoutParams11.width = 18 * width / 375; // the width
        layoutParams11.height = 18 * width / 375;  // the height
        layoutParams11.leftMargin = 17 * width / 375; // left margin
        status_Icon_left.setLayoutParams(layoutParams11);

        // adjustment of status icon
        ConstraintLayout.LayoutParams layoutParams12 = (ConstraintLayout.LayoutParams) status_Icon_right.getLayoutParams();
        layoutParams12.width = 18 * width / 375; // the width
        layoutParams12.height = 18 * width / 375;  // the height
        layoutParams12.leftMargin = 17 * width / 375; // left margin
        status_Icon_right.setLayoutParams(layoutParams12);

        // adjustment of status label
        ConstraintLayout.LayoutParams layoutParams13 = (ConstraintLayout.LayoutParams) status_Label_1.getLayoutParams();
        layoutParams13.topMargin =  16 * heightWithStatusBar / 812; // top margin
        layoutParams13.leftMargin =  43 * width / 375;; // left margin
        status_Label_1.setLayoutParams(layoutParams13);

        // adjustment of status label
        ConstraintLayout.LayoutParams layoutParams14 = (ConstraintLayout.LayoutParams) status_Label_2.getLayoutParams();
        layoutParams14.leftMargin =  43 * width / 375;; // left margin
        layoutParams14.topMargin =  16 * heightWithStatusBar / 812;; // top margin
        status_Label_2.setLayoutParams(layoutParams14);

        // adjustment of upSpeedUnit
        ConstraintLayout.LayoutParams layoutParams_speed_unit = (ConstraintLayout.LayoutParams) upSpeedUnit.getLayoutParams();
        // The two speed units and the two speed values get matching margins, so download and
        // upload figures align side by side.
        layoutParams_speed_unit.bottomMargin = 16 * heightWithStatusBar / 812; // bottom margin
        layoutParams_speed_unit.leftMargin = 15 * (width) / 375; // left margin
        upSpeedUnit.setLayoutParams(layoutParams_speed_unit);

        // adjustment of downSpeedUnit
        ConstraintLayout.LayoutParams layoutParams_speed_unit_d = (ConstraintLayout.LayoutParams) downSpeedUnit.getLayoutParams();
        layoutParams_speed_unit_d.bottomMargin = 16 * heightWithStatusBar / 812; // bottom margin
        layoutParams_speed_unit_d.leftMargin =  15* (width) / 375; // left margin
        downSpeedUnit.setLayoutParams(layoutParams_speed_unit_d);

        // adjustment of upSpeedText
        ConstraintLayout.LayoutParams layoutParams_speed_text = (ConstraintLayout.LayoutParams) upSpeedText.getLayoutParams();
        layoutParams_speed_text.bottomMargin = 8 * heightWithStatusBar / 812; // bottom margin
        upSpeedText.setLayoutParams(layoutParams_speed_text);

        // adjustment of downSpeedText
        ConstraintLayout.LayoutParams layoutParams_speed_text_d = (ConstraintLayout.LayoutParams) downSpeedText.getLayoutParams();
        layoutParams_speed_text_d.bottomMargin = 8 * heightWithStatusBar / 812; // bottom margin
        downSpeedText.setLayoutParams(layoutParams_speed_text_d);

        // ##################### ConstraintLayout #######################
        ConstraintLayout gathering_statistics_Layout = findViewById(R.id.gathering_statistics_layout);
        TextView gathering_statistics_Text = findViewById(R.id.tvDataUsage);
        LinearLayout wifi_and_mobile_layout = findViewById(R.id.wifi_mobile_layout);
        ImageView wifi_Icon = findViewById(R.id.iconWiFi);
        ImageView mobile_Icon = findViewById(R.id.iconMobile);
        // adjustment of data usage layout
        LinearLayout.LayoutParams layoutParams15 = (LinearLayout.LayoutParams) gathering_statistics_Layout.getLayoutParams();
        // Matches the status card's 304 x 144 design size and 24 top margin.
        layoutParams15.width = 304 * width / 375;; // width
        layoutParams15.height = 144 * heightWithStatusBar / 812; // height
        layoutParams15.topMargin = 24 * heightWithStatusBar / 812; // top margin
        gathering_statistics_Layout.setLayoutParams(layoutParams15);

        // adjustment of data usage title
        ConstraintLayout.LayoutParams layoutParams16 = (ConstraintLayout.LayoutParams) gathering_statistics_Text.getLayoutParams();
        layoutParams16.topMargin = 25 * heightWithStatusBar / 812; // top margin
        gathering_statistics_Text.setLayoutParams(layoutParams16);

        // adjustment of wifi and mobile layout
        ConstraintLayout.LayoutParams layoutParams17 = (ConstraintLayout.LayoutParams) wifi_and_mobile_layout.getLayoutParams();
        layoutParams17.bottomMargin = 20 * heightWithStatusBar / 812; // bottom margin
        wifi_and_mobile_layout.setLayoutParams(layoutParams17);

        // adjustment of wifi icon
        LinearLayout.LayoutParams layoutParams18 = (LinearLayout.LayoutParams) wifi_Icon.getLayoutParams();
        // Both dimensions come from width, so the Wi-Fi and mobile icons stay square at 26 / 375
        // of the screen width.
        layoutParams18.width = 26 * width / 375;; // width
        layoutParams18.height = 26 * width / 375;; // height
        wifi_Icon.setLayoutParams(layoutParams18);

        // adjustment of mobile icon
        LinearLayout.LayoutParams layoutParams19 = (LinearLayout.LayoutParams) mobile_Icon.getLayoutParams();
        layoutParams19.width = 26 * width / 375;; // width
        layoutParams19.height = 26 * width / 375;; // height
        mobile_Icon.setLayoutParams(layoutParams19);

        // ------------------- small size -------------------//
        if(height <=480){
            //User name
            top_Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, top_Text.getTextSize()-2);
            //Timer
            timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, timer.getTextSize()-1);
            //Connect Button
            connectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, connectButton.getTextSize()-3);
            // Status
            status_Label_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, status_Label_1.getTextSize()-2);
            status_Label_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, status_Label_2.getTextSize()-2);
            downSpeedUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, downSpeedUnit.getTextSize()-2);
            upSpeedUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, upSpeedUnit.getTextSize()-2);
            downSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downSpeedText.getTextSize()-2);
            upSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upSpeedText.getTextSize()-3);
            // data usage
            gathering_statistics_Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, gathering_statistics_Text.getTextSize()-2);
            wifiTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiTrafficText.getTextSize()-1);
            mobileTrafficText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileTrafficText.getTextSize()-1);
            // On small screens the drawer header is removed altogether. The header sizing above
            // still runs first, because it executes before this check.
            View headerView = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(headerView);
            navigationView.requestLayout();

        }
    }

    /**
     * Sets label, text color and background together. The label is what the click listener
     * compares, so changing only the color or drawable would not change what a tap does.
     */
    public final void setConnectButton(int textResId, int textColor, int buttonDrawableResId) {
        connectButton.setText(textResId);
        connectButton.setTextColor(textColor);
        connectButton.setBackgroundResource(buttonDrawableResId);
    }


    /**
     * Each destination item starts its activity and then closes the drawer. Sign-out opens a
     * prompt and leaves the drawer open. Returning true for any id, including ones not matched
     * here, marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.btnAbout) {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(i);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.btnLog) {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), LogActivity.class);
            startActivity(i);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.btnSet) {

            Intent i = new Intent();
            i.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(i);
            drawerLayout.closeDrawer(GravityCompat.START);
        }else if (id == R.id.btnSignout) {
            showPromptDialog();
        }

        return true;
    }

    /**
     * Updates the sidebar yellow dot mark and shows the announcement dialog when flagged
     */
    @Override
    public void onValidateUser(int code, String customerId, String authUrl, boolean forceUpgrade, String releaseNotes, String newVersion, String downloadUrl, boolean requestOk, ValidateUserParam param) {
        // Runs on the UI thread because it rebuilds the drawer menu and may show a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A key missing from the returned map counts as false. The announcement dialog can
                // only appear when the yellow-dot flag is also set, because it is checked inside
                // that branch.
                HashMap<String, Boolean> flags = (HashMap<String, Boolean>) UpgradeDialog.buildPopupFlags(newVersion, forceUpgrade);
                boolean yellowFlag = flags.containsKey("ShowYellowDot") ? flags.get("ShowYellowDot") : false;
                boolean dialogFlag = flags.containsKey("PopupDlg") ? flags.get("PopupDlg") : false;

                if (yellowFlag) {
                    // Update sidebar menu following yellowFlag
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    // Reset and inflate the new sidebar menu
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.nav_menu_yellow);
                    // popup dialog immediately when "dialog_flag == true"
                    if (dialogFlag) {
                        // Sets forcedExit before the dialog is shown. While it holds,
                        // updateConnStatus disconnects as soon as a connection is reported.
                        setForcedExit(forceUpgrade);
                        // Closes any dialog that is still showing before a new one is built, so at
                        // most one of these dialogs is visible at a time.
                        if (upgradeDialog != null && upgradeDialog.isShowing()) {
                            upgradeDialog.dismiss();
                        }
                        upgradeDialog = PrefsUtil.createUpgradeDialog(AppexMainActivity.this, false/*clickedMenu*/, forceUpgrade,
                                releaseNotes, newVersion, downloadUrl, new RetryCallback() {
                                    @Override
                                    public void onRetry() {
                                        // The callback disconnects without a reason first and only
                                        // then handles the token with true.
                                        disconnect(ConnStatus.DISCONNECTION,false,false,null);
                                        handleInvalidToken(true);
                                    }
                                });
                        // Skips showing the dialog while the activity is finishing. A
                        // BadTokenException, thrown when the window can no longer host the dialog,
                        // is logged instead of ending the app.
                        if (!isFinishing()) {
                            try {
                                upgradeDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                AppLogger.error(getString(R.string.str_log_msg_failed_to_show_announcement_dlg, e.getMessage()));
                            }
                        }
                    }

                } else {
                    // Update sidebar menu without yellowFlag
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    // Reset and inflate the new sidebar menu
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.nav_menu);
                }
            }
        });
    }

    @Override
    public String getTemplateName() {
        return this.templateName;
    }

    @Override
    public Integer getTemplateId() {
        return this.templateId;
    }

    /**
     * The same object is filled by onFilterLoaded and hashed by onUserInfoLoaded to decide whether
     * the stored filter can be reused.
     */
    @Override
    public FilterConfig getFilterConfig() {
        return this.filterConfig;
    }

    @Override
    public ConnStatus getConnStatus() {
        return this.connStatus;
    }

    /**
     * Other components post runtime events to this handler. They are processed in MessageHandler.
     */
    @Override
    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * A back press with the drawer open only closes the drawer. Otherwise the first press shows a
     * warning and sets backPressPending, and the second disconnects with NORMAL_DISCONNECT before
     * the default back handling. updateConnStatus clears the flag, so any status change in between
     * means two presses are needed again.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // use the custom dialog instead of a toast
            if (!backPressPending) {
                PromptDialogs.showWarning(this, R.string.str_dialog_msg_slide_to_back);
                backPressPending = true;
            } else {

                this.disconnect(ConnStatus.DISCONNECTION,true,false,DisconnectReason.NORMAL_DISCONNECT);
                super.onBackPressed();
            }

        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. The weak reference lets the
     * activity be collected while messages are still queued, and such messages are then dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<AppexMainActivity> activityRef;

        public MessageHandler(AppexMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppexMainActivity activity = activityRef.get();
            if (activity == null) return;

            // dynamic change status(disconnecting/disconnected)
            if (msg.what < 0x2000) {
                activity.disconnect(ConnStatus.fromInt(msg.what), true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
            }

            //vpn status
            else if (MessageValue.FLOWS.getValue().equals(msg.what) && ConnStatus.CONNECTION.equals(activity.connStatus)) {

                double downV = msg.getData().getDouble("down");
                double upV = msg.getData().getDouble("up");
                // Each result is a two-element array: index 0 holds the number shown in the speed
                // text and index 1 holds its unit.
                String[] formattedDownResult = PrefsUtil.formatSpeed(downV);
                String[] formattedUpResult = PrefsUtil.formatSpeed(upV);

                activity.downSpeedText.setText(formattedDownResult[0]);
                activity.downSpeedUnit.setText(formattedDownResult[1]);
                activity.upSpeedText.setText(formattedUpResult[0]);
                activity.upSpeedUnit.setText(formattedUpResult[1]);

                // A status of 1 shows the restricted warning and sets warnEnabled. A negative
                // status logs the code, disconnects and clears the flag. Zero or any other
                // positive value dismisses the dialog and logs recovery only if a warning was
                // raised earlier, so recovery is reported once for each restricted spell.
                long status = msg.getData().getLong("status");
                if (status == 1L) {
                    activity.warnEnabled=true;
                    PromptDialogs.showWarning(activity, R.string.str_dialog_msg_restricted);
                } else if (status < 0L) {
                    AppLogger.info(activity.getString(R.string.str_log_msg_abnormal_status_code, status));
                    activity.disconnect(ConnStatus.DISCONNECTION,true,false,DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                    activity.warnEnabled=false;
                } else {
                    if (activity.warnEnabled) {
                        AppLogger.notice(activity.getString(R.string.str_log_msg_recover_from_restricted));
                        activity.warnEnabled=false;
                        PromptDialogs.dismissDialog();
                    }
                }


                // Statistical traffic
                NetworkType nt = NetworkHelper.getNetworkType(activity.getApplicationContext());
                if (NetworkType.WIFI.equals(nt)) {
                    double downB = activity.wifiTotalBytes + msg.getData().getDouble("downByte");
                    activity.wifiTotalBytes = downB;
                    activity.wifiTrafficText.setText(PrefsUtil.formatTraffic(downB));
                } else if (NetworkType.MOBILE.equals(nt)) {
                    double downB = activity.mobileTotalBytes + msg.getData().getDouble("downByte");
                    activity.mobileTotalBytes = downB;
                    activity.mobileTrafficText.setText(PrefsUtil.formatTraffic(downB));
                }

                // Checked after every counted flow report. If caching is off while connected, an
                // error dialog is shown and the connection is dropped.
                if (!NetworkHelper.cacheEnabled && activity.connStatus.equals(ConnStatus.CONNECTION)) {
                    PromptDialogs.showError(activity, R.string.str_dialog_msg_cache_disabled);
                    activity.disconnect(ConnStatus.DISCONNECTION,true,false,DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
                }

            } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                PromptDialogs.showWarning(activity, R.string.status_dns_all_fail);
            } else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                // A plain invalid-token message disconnects with no reason before
                // handleInvalidToken runs with false. The three variants below replace that step
                // with a dialog specific to their reason.
                activity.disconnect(ConnStatus.DISCONNECTION,false,false,null);
                activity.handleInvalidToken(false);
            } else if (MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                // Reason 1: User changed password
                activity.disconnect(ConnStatus.DISCONNECTION,false,false,null);
                activity.showChangePassDialog();
            } else if (MessageValue.INVALID_TOKEN_FORCE_OFFLINE.getValue().equals(msg.what)) {
                // Reason 3: Force Offline
                activity.disconnect(ConnStatus.DISCONNECTION,false,false,null);
                activity.showForceOfflineDialog();
            } else if (MessageValue.INVALID_TOKEN_LDAP_CHANGE.getValue().equals(msg.what)) {
                // Reason 5: LDAP Attribute Change
                activity.disconnect(ConnStatus.DISCONNECTION,false,false,null);
                activity.showLdapChangeDialog();
            } else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                // Chooses between the two string resources by whether the message object's text is
                // empty. That text itself is not put into the dialog.
                if (TextUtils.isEmpty(msg.obj.toString()))
                    PromptDialogs.showError(activity, R.string.session_disconnect);
                else
                    PromptDialogs.showError(activity, R.string.session_disconnect_msg);

                // Uses the ORCH_NOTIFY_DISCONNECT reason so the disconnection is not followed by a
                // reconnect.
                activity.disconnect(ConnStatus.DISCONNECTION,true,false,DisconnectReason.ORCH_NOTIFY_DISCONNECT);

            } else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                if (TextUtils.isEmpty(msg.obj.toString()))
                    PromptDialogs.showWarning(activity, R.string.session_reconnect);
                else
                    PromptDialogs.showWarning(activity, R.string.session_reconnect_msg);
                // Uses the ORCH_NOTIFY_RECONNECT reason. When a disconnection result carries it
                // and no logout is pending, onQueryResult asks for VPN permission again.
                activity.disconnect(ConnStatus.DISCONNECTION,true,false,DisconnectReason.ORCH_NOTIFY_RECONNECT);
            }
        }
    }

    /**
     * Handles the result of a disconnection request. A 401 maps reason codes 1, 3 and 5 to their
     * dialogs and anything else to handleInvalidToken, and skips the logout and reconnect steps.
     * Code 0 marks the screen disconnected. Any other code resends the request while retryCount is
     * above 0: from 3, failures leave 2, 1 and 0, and the third resend passes true as its third
     * argument. A fourth failure gives up and marks the screen disconnected.
     */
    @Override
    public void onQueryResult(ResponseResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean has401 = false;
                int httpStatusCode = result.getCode();
                String errInfo = result.getContent();

                if (result.has401()) {
                    // On 401, reset the UI to the disconnected status
                    updateConnStatus(ConnStatus.DISCONNECTION);

                    has401 = true;
                    int invalidReasonCode = result.getInvalidReasonCode();
                    if (invalidReasonCode == 1) showChangePassDialog();
                    else if (invalidReasonCode == 3) showForceOfflineDialog();
                    else if (invalidReasonCode == 5) showLdapChangeDialog();
                    else handleInvalidToken(false);
                }

                if (!has401) {
                    // httpStatusCode == 200 && disconnection is available.
                    if (httpStatusCode == 0) {
                        updateConnStatus(ConnStatus.DISCONNECTION);
                    } else {
                        if (retryCount > 0) {
                            AppLogger.debug("Failed to send disconnection request to orch, status code:" + httpStatusCode + " errorInfo:" + errInfo + " will try again");
                            retryCount--;
                            // connStatus is not changed here, so the screen keeps its current look
                            // while the request is resent.
                            disconnect(ConnStatus.DISCONNECTION, true, retryCount == 0, result.getReason());
                        } else {
                            // Change connection status.
                            updateConnStatus(ConnStatus.DISCONNECTION);
                        }
                    }

                    // with auto login, go back to the login screen once disconnected
                    if (disconnectPending && connStatus == ConnStatus.DISCONNECTION) {
                        logout(false);
                        PrefsUtil.setLogoutFlag(false);
                    }
                    // reconnect when the orch asked for it
                    if (!disconnectPending && connStatus == ConnStatus.DISCONNECTION && DisconnectReason.ORCH_NOTIFY_RECONNECT.equals(result.getReason())) {
                        requestVpnPermission(OrchActionReason.ORCH_NOTIFY);
                    }
                }
            }
        });
    }

    /**
     * Handles the downloaded filter. Nothing happens once the activity is destroyed. On code 0 the
     * body is parsed into filterConfig. If parsing succeeds, the version and the body's MD5 are
     * stored as "FILTERVERSION" and "MD5SALT", which onUserInfoLoaded compares later to skip the
     * next download, and then the config is written and binding starts.
     */
    @Override
    public void onFilterLoaded(ResponseResult result, String version, String requestUuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;

                int statusCode = result.getCode();
                String errInfo = result.getContent();

                if (statusCode == 0) {
                    if (filterConfig.parseJsonToObj(errInfo)) {
                        PrefsUtil.putString("FILTERVERSION", version);
                        PrefsUtil.putString("MD5SALT", PrefsUtil.md5(errInfo));
                        writeFilterConfig(filterConfig.getRawJson());
                        rttConnection.startBinding();
                    } else {
                        // Parse failures disconnect first. Then a dialog naming the app appears in
                        // the foreground, or showConnectFailure runs in the background.
                        disconnect(ConnStatus.DISCONNECTION,false,false,null);
                        if (inForeground) {
                            String appname = getResources().getString(R.string.app_name);
                            String errMsg = getResources().getString(R.string.str_dialog_msg_invalid_request, appname);
                            PromptDialogs.showErrorText(AppexMainActivity.this, errMsg);
                        } else {
                            showConnectFailure();
                        }
                    }
                } else if (result.has401()) {
                    // The same reason-code mapping as in onQueryResult: 1, 3 and 5 pick a dialog,
                    // and anything else goes to handleInvalidToken.
                    int invalidReasonCode = result.getInvalidReasonCode();
                    if (invalidReasonCode == 1) showChangePassDialog();
                    else if (invalidReasonCode == 3) showForceOfflineDialog();
                    else if (invalidReasonCode == 5) showLdapChangeDialog();
                    else handleInvalidToken(false);
                } else {
                    disconnect(ConnStatus.DISCONNECTION,false,false,null);
                    if (inForeground) {
                        // Other failures reuse the invalid-request message, this time with the
                        // numeric status code in place of the app name.
                        String strCode = String.format("%d", statusCode);
                        String errMsg = getResources().getString(R.string.str_dialog_msg_invalid_request, strCode);
                        PromptDialogs.showErrorText(AppexMainActivity.this, errMsg);
                    } else {
                        showConnectFailure();
                    }
                }
            }
        });
    }

    /**
     * Handles the user-info response that precedes a connection. On success it stores template and
     * CPE details, writes cpeagent.conf, rebuilds commAddrs and then either reuses the stored
     * filter or requests a new one. The named error codes disconnect and show their dialog in the
     * foreground, or call showConnectFailure in the background. A 502 is handed to
     * handleGatewayError without a disconnect.
     */
    @Override
    public void onUserInfoLoaded(ResponseResult result, Integer customerId, String commAddr, Integer cpeId, Integer orchId, String filterKey, String tName, Integer tId, String version, Integer revision, String commName, JSONArray bakCommAddr, JSONArray additiveAddrs, boolean rebuildSessionConf) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int statusCode = result.getCode();
                String content = result.getContent();

                if (statusCode == 0) {
                    // Only the success path checks destroyed. The error branches below still call
                    // disconnect and show dialogs.
                    if (destroyed) return;

                    AppLogger.notice(getString(R.string.str_log_msg_user_info_loaded_from_orch));
                    String userName = PrefsUtil.isThirdPartyLogin() ? PrefsUtil.getString("THIRD_PARTY_USER", "") : PrefsUtil.getString("USERNAME", "");
                    String cid=PrefsUtil.getString("CUSTOMERID", "");
                    String cstr = PrefsUtil.getString("CUSTOMERIDSTR", "");
                    // The numeric id is appended only when it differs from the display string. For
                    // example, "abc" and "42" give "abc(42)", while "42" and "42" stay "42".
                    if (!cstr.equals(cid)) cstr += "(" + cid + ")";
                    AppLogger.info(getString(R.string.str_welcome_user_msg, userName, cstr, commName.toUpperCase()));

                    // Any of these four values missing makes the response unusable, and the
                    // attempt is ended before any file is written.
                    if (customerId == null || commAddr == null || cpeId == null || orchId == null) {
                        disconnect(ConnStatus.DISCONNECTION,false,false,null);
                        if (inForeground)
                            PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_server_error_try_again);
                        else
                            showConnectFailure();
                    } else {
                        templateId = tId;
                        templateName = tName;
                        PrefsUtil.putString("CPEID", "" + String.valueOf(cpeId));
                        // try-with-resources closes the writer even when a write throws. Any
                        // IOException from opening or writing lands in the shared catch below.
                        try (FileWriter fw = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf")) {
                            String linSeparator = System.getProperty("line.separator");
                            fw.write("orchid=" + String.valueOf(orchId) + linSeparator);
                            fw.write("cpeid=" + String.valueOf(cpeId) + linSeparator);
                            fw.write("customerid=" + String.valueOf(customerId) + linSeparator);
                            // commAddrs is cleared and refilled in order: the primary address
                            // first, then each backup, then each additive address. A second load
                            // therefore replaces the list instead of adding to it.
                            commAddrs.clear();
                            fw.write("commaddr=" + commAddr + linSeparator);
                            commAddrs.add(PrefsUtil.parseAddress(commAddr));
                            if (bakCommAddr != null && bakCommAddr.length() > 0) {
                                // Each backup address gets its own "bakcommaddr=" line, in array
                                // order. JSONArray.get can throw JSONException, which is handled
                                // by the catch below.
                                for (int iTime = 0; iTime < bakCommAddr.length(); iTime++) {
                                    String tmpAddr = bakCommAddr.get(iTime).toString();
                                    fw.write("bakcommaddr=" + tmpAddr + linSeparator);
                                    commAddrs.add(PrefsUtil.parseAddress(tmpAddr));
                                }
                            }
                            // Additive addresses are only added to commAddresses, not written to cpeagent.conf
                            if (additiveAddrs != null && additiveAddrs.length() > 0) {
                                for (int iTime = 0; iTime < additiveAddrs.length(); iTime++) {
                                    String tmpAddr = additiveAddrs.get(iTime).toString();
                                    commAddrs.add(PrefsUtil.parseAddress(tmpAddr));
                                }
                            }
                            fw.flush();
                            fw.close();

                            AppLogger.info(getString(R.string.str_log_msg_update_cpeagent_conf_success));
                            String strCurMd5Salt = PrefsUtil.md5(filterConfig.getRawJson());
                            String strLastMd5Salt = PrefsUtil.getString("MD5SALT", "");

                            // With both version and revision present the key is
                            // "/version/revision", for example "/2/7". Otherwise the key comes
                            // from parentPath of the filter key.
                            String filterVersion = version != null && revision != null ? "/" + version + "/" + String.valueOf(revision) : parentPath(filterKey);

                            String strStoredVer = PrefsUtil.getString("FILTERVERSION", "");
                            // The stored filter is reused only if the MD5 of the current raw
                            // filter is non-empty and matches "MD5SALT", and the version key is
                            // non-empty and matches "FILTERVERSION". Both values are stored by
                            // onFilterLoaded. Any mismatch triggers a new download, whose result
                            // arrives in onFilterLoaded.
                            if (!strCurMd5Salt.isEmpty() && strCurMd5Salt.equals(strLastMd5Salt) && filterVersion != null && !filterVersion.isEmpty() && filterVersion.equals(strStoredVer)) {
                                AppLogger.info(getString(R.string.str_log_msg_use_local_filter));
                                writeFilterConfig(filterConfig.getRawJson());
                                // destroyed is checked again right before the binding starts,
                                // after the file writes.
                                if (destroyed) return;
                                rttConnection.startBinding();
                            } else {
                                AppLogger.info(getString(R.string.str_log_msg_fetch_filter_from_github));
                                apiClient.fetchFilter(filterVersion, filterKey, AppexMainActivity.this);
                            }
                        } catch (IOException | JSONException | ClassCastException e) {
                            // File, JSON and cast failures all end the attempt the same way.
                            // Details are logged only in the foreground, where the parse-error
                            // dialog also appears.
                            disconnect(ConnStatus.DISCONNECTION,false,false,null);
                            if (inForeground) {
                                AppLogger.error(e.getMessage());
                                AppLogger.error(String.valueOf(bakCommAddr));
                                PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_template_parse_error);
                            } else {
                                showConnectFailure();
                            }
                        }
                    }
                } else if (statusCode == AuthStatus.UNKNOWNHOST.getValue()) {
                    disconnect(ConnStatus.DISCONNECTION,false,false,null);
                    if (inForeground)
                        PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_network_nearby_again);
                    else
                        showConnectFailure();
                } else if (statusCode == AuthStatus.CONNECTERROR.getValue()) {
                    disconnect(ConnStatus.DISCONNECTION,false,false,null);
                    if (inForeground)
                        PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_connect_to_server_recheck);
                    else
                        showConnectFailure();
                } else if (statusCode == AuthStatus.JSONERROR.getValue()) {
                    disconnect(ConnStatus.DISCONNECTION,false,false,null);
                    if (inForeground)
                        PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_server_error_try_again);
                    else
                        showConnectFailure();
                } else if (statusCode == AuthStatus.TIMEOUT.getValue()) {
                    disconnect(ConnStatus.DISCONNECTION,false,false,null);
                    if (inForeground)
                        PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_connecting_to_server_timeout);
                    else
                        showConnectFailure();
                } else if (statusCode == 502) {
                    // A 502 neither disconnects nor shows a dialog here. The stored auth URL and
                    // customer id are passed to apiClient.handleGatewayError, with this activity
                    // as the callback.
                    String authUrl = PrefsUtil.getString("AUTHURL", "");
                    String customerId = PrefsUtil.getString("CUSTOMERID", "");
                    apiClient.handleGatewayError(customerId, authUrl, AppexMainActivity.this);
                } else {
                    // Unmatched codes disconnect first. Then the 401 reason mapping is tried, then
                    // the server's own text, and last a formatted message with the code and an
                    // empty detail.
                    disconnect(ConnStatus.DISCONNECTION,false,false,null);
                    if (result.has401()) {
                        int invalidReasonCode = result.getInvalidReasonCode();
                        if (invalidReasonCode == 1) showChangePassDialog();
                        else if (invalidReasonCode == 3) showForceOfflineDialog();
                        else if (invalidReasonCode == 5) showLdapChangeDialog();
                        else handleInvalidToken(false);
                    } else if (inForeground) {
                        if (!TextUtils.isEmpty(content)) {
                            PromptDialogs.showErrorText(AppexMainActivity.this, content);
                        } else {
                            String strMsg = getResources().getString(R.string.str_template_dialog_msg_server_error_with_msg);
                            PromptDialogs.showErrorText(AppexMainActivity.this, String.format(strMsg, statusCode, ""));
                        }
                    } else {
                        showConnectFailure();
                    }
                }
            }
        });
    }

    /**
     * Simulates a tap, so the same label-based dispatch in the click listener decides what
     * happens. With the Connect label showing, it starts a connection.
     */
    @Override
    public void onReady() {
        connectButton.performClick();
    }

    /**
     * Every call clears backPressPending and cancels the pending 60-second timeout and 40-second
     * warning, so they cannot fire after the status moves on. The connected branch runs only when
     * the status is new, and the disconnecting branch only when not already disconnecting. The
     * disconnected and connecting branches run on every call.
     */
    @Override
    public void updateConnStatus(ConnStatus status) {
        AppLogger.debug(new StringBuilder("Current status ").append(connStatus).append(", change UI status ").append(status.toString()).toString());
        backPressPending = false;
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
        if (warningHandler != null) {
            warningHandler.removeCallbacksAndMessages(null);
            warningHandler = null;
        }

        // Resets all figures, stops the timer and the binding, and cancels the delayed connected
        // UI and both animations. This makes the Connect label stick.
        if (ConnStatus.DISCONNECTION.equals(status)) {
            connStatus = status;
            setConnectButton(R.string.btnConnect, Color.WHITE, R.drawable.shape_corner_button_green);
            timer.setText(R.string.str_timer_init);
            timer.stop();
            downSpeedText.setText(R.string.str_default_speed_num);
            downSpeedUnit.setText(R.string.str_default_speed_unit);
            upSpeedText.setText(R.string.str_default_speed_num);
            upSpeedUnit.setText(R.string.str_default_speed_unit);
            wifiTrafficText.setText(R.string.str_default_traffic);
            mobileTrafficText.setText(R.string.str_default_traffic);

            rttConnection.stopBinding();

            connectDelayHandler.removeCallbacksAndMessages(null);
            connectingAnimHandler.removeCallbacks(connectingAnimator);
            disconnectingAnimHandler.removeCallbacks(disconnectingAnimator);

        } else if (ConnStatus.CONNECTING.equals(status)) {
            connStatus = status;
            downSpeedText.setText(R.string.str_default_speed_num);
            downSpeedUnit.setText(R.string.str_default_speed_unit);
            upSpeedText.setText(R.string.str_default_speed_num);
            upSpeedUnit.setText(R.string.str_default_speed_unit);
            wifiTrafficText.setText(R.string.str_default_traffic);
            mobileTrafficText.setText(R.string.str_default_traffic);
            setConnectButton(R.string.btnCurrentConnect, Color.WHITE, R.drawable.shape_corner_button_green);
            // The first animation frame runs after 300 ms and shows frame 1, "Connecting.". After
            // that the frames cycle every 300 ms.
            animFrame = 1;
            connectingAnimHandler.postDelayed(connectingAnimator, 300);
            disconnectingAnimHandler.removeCallbacks(disconnectingAnimator);
            timer.setText(R.string.str_timer_init);
            timer.stop();

            // If the status is still connecting after 60 seconds, an error is shown and the
            // attempt is disconnected. Any status change before then cancels this in the code at
            // the top of the method.
            timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showError(AppexMainActivity.this, R.string.str_dialog_msg_timeout);
                    disconnect(ConnStatus.DISCONNECTION, false, false, null);
                }
            }, 1000 * 60);

            // Posts a warning after 40 seconds, 20 seconds before the timeout above, while
            // connecting still has not finished.
            warningHandler = new Handler();
            warningHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PromptDialogs.showWarning(AppexMainActivity.this, R.string.str_dialog_msg_connect_prepare);
                }
            }, 1000 * 40);

        } else if (ConnStatus.CONNECTION.equals(status) && !connStatus.equals(status)) {
            PromptDialogs.dismissDialog();
            retryCount = 3;
            downSpeedText.setText(R.string.str_default_speed_num);
            downSpeedUnit.setText(R.string.str_default_speed_unit);
            upSpeedText.setText(R.string.str_default_speed_num);
            upSpeedUnit.setText(R.string.str_default_speed_unit);
            wifiTrafficText.setText(R.string.str_default_traffic);
            mobileTrafficText.setText(R.string.str_default_traffic);
            // Switch to the connected UI after 3 seconds
            connectDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Connection UI
                    connectButton.setText(R.string.btnDisconnect);
                    connectButton.setTextColor(Color.BLACK);
                    connectButton.setBackgroundResource(R.drawable.shape_corner_button_white);
                    connectingAnimHandler.removeCallbacks(connectingAnimator);
                    downSpeedText.setText(R.string.str_default_speed_num_disconnecting);
                    upSpeedText.setText(R.string.str_default_speed_num_disconnecting);
                    // The timer base is set to the moment the connected UI appears, so the elapsed
                    // time shown excludes the connecting phase and the 3-second delay.
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.setVisibility(View.VISIBLE);
                    timer.start();
                    connStatus = ConnStatus.CONNECTION;
                    wifiTotalBytes = 0;
                    mobileTotalBytes = 0;
                    wifiTrafficText.setText(R.string.str_default_speed_num_wait);
                    mobileTrafficText.setText(R.string.str_default_speed_num_wait);

                }
            }, 3000);
            // A forced exit set by the upgrade dialog disconnects right after the connected UI has
            // been scheduled. The disconnected branch then cancels that scheduled switch.
            if (forcedExit) {
                disconnect(ConnStatus.DISCONNECTION,false,false,null);
            }
        } else if (ConnStatus.DISCONNECTING.equals(status) && !ConnStatus.DISCONNECTING.equals(connStatus)) {
            connStatus = status;
            // The binding stops as soon as disconnecting starts. The label then switches from the
            // connecting animation to the disconnecting one.
            rttConnection.stopBinding();
            setConnectButton(R.string.btnDisconnecting, Color.BLACK, R.drawable.shape_corner_button_white);
            connectingAnimHandler.removeCallbacks(connectingAnimator);
            disconnectingAnimHandler.postDelayed(disconnectingAnimator, 300);
        }
    }

    /**
     * Picks the label from animFrame % 4, so frames 4, 5, 6 and 7 repeat frames 0 to 3. It then
     * reposts itself every 300 ms until removeCallbacks is called on connectingAnimHandler.
     */
    public Runnable connectingAnimator = new Runnable() {
        @Override
        public void run() {
            int status = animFrame % 4;
            if (status == 0) {
                connectButton.setText("Connecting");
            } else if (status == 1) {
                connectButton.setText("Connecting.");
            } else if (status == 2) {
                connectButton.setText("Connecting..");
            } else if (status == 3) {
                connectButton.setText("Connecting...");
            }
            animFrame++;
            connectingAnimHandler.postDelayed(this, 300);
        }
    };

    /**
     * Same four-frame cycle as connectingAnimator, using the shared animFrame counter. It keeps
     * reposting every 300 ms until the disconnected branch of updateConnStatus removes it.
     */
    public Runnable disconnectingAnimator = new Runnable() {
        @Override
        public void run() {
            int status = animFrame % 4;
            if (status == 0) {
                connectButton.setText("Disconnecting");
            } else if (status == 1) {
                connectButton.setText("Disconnecting.");
            } else if (status == 2) {
                connectButton.setText("Disconnecting..");
            } else if (status == 3) {
                connectButton.setText("Disconnecting...");
            }
            animFrame++;
            disconnectingAnimHandler.postDelayed(this, 300);
        }
    };

}
