/*
 * Base screen for a VPN-backed monitoring connection. It gets VPN consent through
 * requestVpnPermission, starts the connect call in onActivityResult (either at once or 5 s later),
 * and routes every state change through disconnect, which either reports the disconnect to the
 * server on a worker thread or only updates the local state. onResume handles logout and
 * force-offline requests carried in the activity intent, runs health checks on a live connection,
 * and then decides whether to ask the server for updates and notices. The connStatus,
 * actionInProgress and delayedConnect fields and the handlers are shared by these paths.
 * Subclasses supply the abstract hooks, which onCreate calls in a fixed order.
 */
package com.dalraria;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.PrefsUtil;

import app.ui.ChangePassDialogRunnable;
import app.ui.ClipboardDismissListener;
import app.ui.ConfirmDialog;
import app.ui.CopyTextDialog;
import app.ui.ForceLogoutRunnable;
import app.ui.LogoLoadRunnable;
import app.ui.LogoutConfirmDialog;
import app.controller.callback.FilterConfigCallback;
import app.controller.callback.QueryCallback;
import app.controller.callback.UserInfoCallback;
import app.controller.callback.ValidateUserCallback;
import app.controller.callback.ViewStateAdapter;
import app.controller.callback.ViewStateListener;
import app.controller.dns.DpManagementChannel;
import app.controller.service.RttServiceConnection;
import app.controller.service.ServiceHostProvider;
import app.upgrade.dialog.UpgradeDialog;
import app.auth.ApiClient;
import app.auth.DiagnosisManager;
import app.auth.DisconnectReportTask;
import app.auth.AppLogger;
import app.auth.NetworkHelper;
import app.auth.PromptDialogs;
import app.controller.util.UpgradeNoticeTask;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.OrchActionReason;
import com.dalraria.service.RttService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Callbacks from the service connection, navigation drawer and ApiClient all land on this one
 * instance, so they read and change the same connection fields.
 */
public abstract class BaseMainActivity extends BaseActivity
		implements ServiceHostProvider, NavigationView.OnNavigationItemSelectedListener, UserInfoCallback,
		ValidateUserCallback, FilterConfigCallback, QueryCallback {

	/**
	 * Holding the listener in a final field keeps the object behind listenerRef alive as long as
	 * the activity is alive.
	 */
	public final ViewStateImpl viewState = new ViewStateImpl();
	/**
	 * Background tasks get the listener through get() at the moment they are started, so they hold
	 * only the weak link and not the activity's field.
	 */
	public volatile WeakReference<ViewStateImpl> listenerRef = new WeakReference<>(viewState);
	public Handler handler;
	public ConfirmDialog confirmDialog;
	public LogoutConfirmDialog promptDialog;
	public UpgradeDialog upgradeDialog;
	public ApiClient apiClient;
	/**
	 * Created in onCreate and unbound in onDestroy.
	 */
	public RttServiceConnection rttConnection;
	public Handler timerHandler;
	public final FilterConfig filterConfig = new FilterConfig();
	/**
	 * Set from the confirm dialog's exitFlag when the user confirms, and cleared each time VPN
	 * permission is requested.
	 */
	public boolean forceExit = false;
	public boolean pendingReconnect = false;
	public boolean disconnectPending = false;
	/**
	 * Once set, the force-offline, LDAP-change, change-password and invalid-token flows all return
	 * early; within this class only onDestroy resets it.
	 */
	public volatile boolean actionInProgress = false;
	/**
	 * While true, toggleConnection skips its start log; the first toggle sets it to false.
	 */
	public Boolean firstConnect = true;
	/**
	 * Set by beginConnect and cleared by toggleConnection; onActivityResult reads it to choose
	 * between an immediate connect and a connect 5 s later.
	 */
	public volatile boolean delayedConnect = false;
	public NavigationView navigationView;
	public Boolean warnEnabled = false;
	public boolean forcedExit = false;

	/**
	 * onCreate sets this to DISCONNECTION before any hook runs; onResume calls equals on it, so it
	 * must not become null.
	 */
	public volatile ConnStatus connStatus;
	/**
	 * Holds the pending delayed connect, so a later delayed connect or onDestroy can cancel it.
	 */
	public Handler delayHandler;
	/**
	 * Starts empty; nothing in this class reads or fills it.
	 */
	public List<String> commAddrs = new ArrayList<>();
	public boolean backPressPending = false;
	/**
	 * Set first in onDestroy; it is volatile so threads started here can see it after the activity
	 * is torn down.
	 */
	public volatile boolean destroyed = false;

	/**
	 * Registered with the local broadcast manager in onCreate and unregistered in onDestroy; the
	 * matching action ends the connection locally through setForcedExit(true), without telling the
	 * server.
	 */
	public BroadcastReceiver forceUpgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ForceUpgradePopAction")) {
				AppLogger.debug("received the message of forced upgrade exit");
				setForcedExit(true);
			}
		}
	};

	/**
	 * onCreate calls this right after initState and before the logo thread, setupListeners and
	 * setupViews.
	 */
	public abstract void loadConfig();

	public abstract void refreshState();

	/**
	 * First subclass hook in onCreate; the content view, apiClient, connStatus and rttConnection
	 * already exist when it runs.
	 */
	public abstract void initState();

	public abstract void setupViews();

	public abstract int getLayoutResId();

	public abstract void setupListeners();

	/**
	 * disconnect hands every state change to this method, including the CONNECTING state set from
	 * onActivityResult.
	 */
	public abstract void updateConnStatus(ConnStatus connStatus);

	/**
	 * handleInvalidToken passes true when a page access was rejected and false when the request
	 * came from the API.
	 */
	public abstract void logout(boolean isInvalidToken);

	/**
	 * A subclass returns true to get the dark status bar set up at the start of onCreate.
	 */
	public boolean useTransparentStatusBar() {
		return false;
	}

	/**
	 * onCreate calls this at its end only when there is no pending OTP recovery code; in that case
	 * the recovery dialog is shown instead.
	 */
	public abstract void onReady();

	// upload the diagnosis result if the last diagnosis failed
	public static void checkDiagnosis(BaseMainActivity activity) {
		// Only the exact value "1" starts a diagnosis; a missing key reads as "" and does nothing.
		String diagnosisFail = PrefsUtil.getString("DIAGNOSIS_FAIL", "");
		if (diagnosisFail != null && diagnosisFail.equals("1")) {
			// Mobile upload stays off unless the stored flag is exactly "1"; a missing key
			// defaults to "0".
			boolean mobileUpload = "1".equals(PrefsUtil.getString("IsMobileUpload", "0"));
			DiagnosisManager.startDiagnosis(activity.getApplicationContext(), false, mobileUpload, activity.listenerRef.get());
		}
	}

	/**
	 * The dialog reports back only through its dismiss listener, which reads the dialog's
	 * confirmed field; cancelling only clears confirmDialog.
	 */
	public void showConfirmDialog(final boolean exitFlag) {
		confirmDialog = new ConfirmDialog(this);
		Window dialogWindow = confirmDialog.getWindow();
		if (dialogWindow != null) {
			DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
			WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			lp.width = (int) (d.widthPixels * 0.85); // 宽度为屏幕宽度的85%
			// The height is derived from the width with integer math: a 1080 px screen gives a
			// width of 918 and a height of 918*3/5 = 550.
			lp.height = lp.width * 3/5;
			dialogWindow.setGravity(Gravity.CENTER); // 对话框背景居中
			dialogWindow.setAttributes(lp);
		}
		// If the activity window is already gone, show throws BadTokenException; it is logged and
		// the dismiss listener is still attached below.
		try{
			confirmDialog.show();
		} catch (WindowManager.BadTokenException e) {
			AppLogger.error(getString(R.string.bad_token_exception_fmt) + e.getMessage());
		}

		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((ConfirmDialog)dialog).confirmed) {
					// This is an assignment, not a comparison: exitFlag is stored in forceExit and
					// the branch then follows its value.
					if (forceExit = exitFlag) {
						AppLogger.info(getString(R.string.disable_data_connection));
					} else {
						AppLogger.info(getString(R.string.stop_monitoring));
					}

					AppLogger.info(getString(R.string.prepare_diagnosis));
					// Only a CONNECTION or DISCONNECTING state makes this call report to the
					// server; from any other state it just sets DISCONNECTION.
					disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
					AppLogger.info(getString(R.string.disable_monitoring));
					// The 3 s wait runs on its own thread so the UI thread is not blocked before
					// checkDiagnosis starts.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								AppLogger.error(e.getMessage());
							}
							checkDiagnosis(BaseMainActivity.this);
						}
					}).start();
				}
				// Clearing the field lets the force-offline flows skip dismissing a dialog that is
				// already gone.
				confirmDialog = null;
			}
		});
	}

	/**
	 * If any guarded flow has already started, the call does nothing. Otherwise both open confirm
	 * dialogs are closed, and the logout runnable is posted to the UI thread so callers on other
	 * threads can use this method.
	 */
	public void showForceOfflineDialog() {
		if (!actionInProgress) {
			actionInProgress = true;
			if (confirmDialog != null) {
				confirmDialog.dismiss();
			}
			if (promptDialog != null) {
				promptDialog.dismiss();
			}
			// The LDAP-change flow posts the same runnable with 2 instead of 1.
			this.runOnUiThread(new ForceLogoutRunnable(this, 1, BaseMainActivity.this));
		}
	}

	public void showLdapChangeDialog() {
		if (!actionInProgress) {
			actionInProgress = true;
			if (confirmDialog != null) {
				confirmDialog.dismiss();
			}
			if (promptDialog != null) {
				promptDialog.dismiss();
			}
			this.runOnUiThread(new ForceLogoutRunnable(this, 2, BaseMainActivity.this));
		}
	}

	public void showChangePassDialog() {
		if (!actionInProgress) {
			actionInProgress = true;
			if (confirmDialog != null) {
				confirmDialog.dismiss();
			}
			if (promptDialog != null) {
				promptDialog.dismiss();
			}
			this.runOnUiThread(new ChangePassDialogRunnable(this, BaseMainActivity.this));
		}
	}

	/**
	 * Sized like the confirm dialog: 85% of the screen width, with a height of three fifths of
	 * that width.
	 */
	public void showPromptDialog() {
		promptDialog = new LogoutConfirmDialog(this);
		Window dialogWindow = promptDialog.getWindow();
		if (dialogWindow != null) {
			DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
			WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			lp.width = (int) (d.widthPixels * 0.85); // 宽度为屏幕宽度的85%
			lp.height = lp.width * 3/5;
			dialogWindow.setGravity(Gravity.CENTER); // 对话框背景居中
			dialogWindow.setAttributes(lp);
		}
		try{
			promptDialog.show();
		} catch (WindowManager.BadTokenException e) {
			AppLogger.error(getString(R.string.bad_token_exception_fmt) + e.getMessage());
		}

		promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LogoutConfirmDialog)dialog).confirmed) {
					// With no live or closing connection, logout happens at once. Otherwise the
					// reported disconnect starts and disconnectPending records that the logout has
					// not been done yet.
					if (!ConnStatus.CONNECTION.equals(connStatus) && !ConnStatus.DISCONNECTING.equals(connStatus)) {
						logout(false);
						PrefsUtil.setLogoutFlag(false);
					} else {
						disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
						disconnectPending = true;
					}
				}
				promptDialog = null;
			}
		});
	}

	// connect failure while in the background, where no dialog can be shown
	public void showConnectFailure() {
		// Only logs the failure; no state is changed.
		AppLogger.error(getString(R.string.connection_fail));
	}

	public void setForcedExit(boolean forcedExit) {
		if (forcedExit) {
			this.forcedExit = true;
			// reportToServer is false, so disconnect skips the server call and only sets
			// DISCONNECTION.
			disconnect(ConnStatus.DISCONNECTION, false, false, DisconnectReason.NORMAL_DISCONNECT);
		} else {
			this.forcedExit = false;
		}
	}

	/**
	 * Returns "" when the package info has no version name, an empty one, or the lookup throws;
	 * onResume's update check then skips because of its isEmpty test.
	 */
	public String getAppVersion() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			if (info != null && null != info.versionName && info.versionName.length()>0) {
				return info.versionName;
			}
		} catch (Exception e) {
			AppLogger.error(e.getMessage());
		}
		return "";
	}

	/**
	 * Guarded by actionInProgress like the dialog flows, so repeated invalid-token signals log out
	 * only once.
	 */
	public void handleInvalidToken(boolean requestApi) {
		if (!actionInProgress) {
			actionInProgress = true;
			if (requestApi) {
				logout(false);
			} else {
				AppLogger.info(getString(R.string.page_access_error));
				logout(true);
			}
			// The logout flag is cleared on both paths once a logout has been started.
			PrefsUtil.setLogoutFlag(false);
		}
	}

	/**
	 * Returns the two path segments before the last one, with their leading slash. For "a/b/c/d",
	 * p1 is 5, the loop trims "a/b/c" to "a", leaving p2 at 1, and the result is substring(1, 5) =
	 * "/b/c".
	 */
	public String parentPath(String input) {
		if (input == null || input.isEmpty()) {
			return "";
		}


		int p2 = -1;
		int p1 = input.lastIndexOf("/");
		String output = "";

		if (-1 != p1) {
			output = input.substring(0, p1);
		}

		// Two passes strip two more segments; p2 keeps the index from the last pass. This index is
		// also valid in input, because output is always a prefix of input.
		for (int idx = 0; idx < 2; ++idx) {
			p2 = output.lastIndexOf("/");
			if (-1 != p2) {
				output = output.substring(0, p2);
			}
		}

		// With fewer than three slashes the second pass finds none: "/b/c" trims to "/b", then "",
		// so p2 is -1 and "" is returned.
		if ((-1 == p1) || (-1 == p2)) {
			output = "";
		} else if (p1 <= p2) {
			output = "";
		} else {
			output = input.substring(p2, p1);
		}

		return output;
	}

	public void beginConnect() {
		// Set before the permission request, so onActivityResult schedules the connect 5 s later
		// instead of running it at once.
		delayedConnect = true;

		AppLogger.info(getString(R.string.delay_monitoring));

		requestVpnPermission(OrchActionReason.NORMAL_ACTION);
	}

	/**
	 * Overwrites the whole file; onCreate reads it back, joins its lines without separators and
	 * parses the result into the filterConfig field. The parameter hides that field here.
	 */
	public void writeFilterConfig(String filterConfig) {
		File file = new File(getFilesDir().getAbsolutePath() + "/" + "filterConfig.conf");
		try {
			if (!file.exists() && !file.createNewFile()) {
				AppLogger.error(getString(R.string.write_filter_file_err));
				return;
			}

			OutputStream fout = new FileOutputStream(file);

			// getBytes() with no argument uses the platform default charset.
			byte[] bytes = filterConfig.getBytes();
			fout.write(bytes, 0, bytes.length);

			fout.flush();
			fout.close();
		} catch (Exception e) {
			AppLogger.error(getString(R.string.write_filter_file_err_fmt) + e.getMessage());
		}
	}

	/**
	 * The one place where connStatus changes are applied. Only a reported disconnect from
	 * CONNECTION or DISCONNECTING does network work; every other call goes straight to
	 * updateConnStatus(newState).
	 */
	public void disconnect(ConnStatus newState, boolean reportToServer, boolean showError,
							  @Nullable DisconnectReason disconnectReason) {
		if ((ConnStatus.CONNECTION.equals(connStatus) || ConnStatus.DISCONNECTING.equals(connStatus))
				&& ConnStatus.DISCONNECTION.equals(newState) && reportToServer) {
			// The state is set to DISCONNECTING before the report thread starts, so a second call
			// during the report meets the DISCONNECTING state.
			updateConnStatus(ConnStatus.DISCONNECTING);

			HashMap<String, String> data = (HashMap<String, String>) PrefsUtil.getAuthInfo();
			String customerId = data.containsKey("CUSTOMERID") ? data.get("CUSTOMERID") : "";
			String authUrl = data.containsKey("AUTHURL") ? data.get("AUTHURL") : "";
			String token = data.containsKey("TOKEN") ? data.get("TOKEN") : "";
			int index = authUrl.lastIndexOf("/");
			// Swaps the last path segment of the auth URL: "x/y/auth" becomes "x/y/disconnect". A
			// URL with no slash is used unchanged.
			String disconnectUrl = (index != -1) ? authUrl.substring(0, index) + "/disconnect" : authUrl;

			ApiClient apiClient = new ApiClient(this);
			// CUSTOMERID must hold an integer string here; parseInt throws NumberFormatException
			// otherwise.
			Integer userId = Integer.parseInt(customerId);
			ViewStateListener viewStateListener = listenerRef.get();
			String serialNumber = PrefsUtil.getSerialNumber(apiClient.context);

			// The report runs on a new thread with the listener and this activity, so the UI
			// thread does not wait for the server.
			new Thread(
					new DisconnectReportTask(apiClient, disconnectUrl, token, serialNumber, disconnectReason,
							userId, showError, viewStateListener, BaseMainActivity.this)
			).start();
		} else {
			updateConnStatus(newState);
		}
	}

	/**
	 * VpnService.prepare returns null when consent is already granted; that case calls
	 * onActivityResult directly with RESULT_OK and the reason.
	 */
	public void requestVpnPermission(OrchActionReason reason) {
		forceExit = false;
		Intent intent = VpnService.prepare(getApplicationContext());
		if (intent != null) {
			// On the consent path the system result intent does not carry actionReason, so
			// onActivityResult falls back to NORMAL_ACTION.
			startActivityForResult(intent, 0);
		} else {
			Intent newIntent = new Intent();
			newIntent.putExtra("actionReason", reason.getValue());
			onActivityResult(0, RESULT_OK, newIntent);
		}
	}

	/**
	 * DISCONNECTING falls through every branch, so a toggle while closing does nothing. From
	 * CONNECTING the call below only sets DISCONNECTION locally, because disconnect reports only
	 * from CONNECTION or DISCONNECTING.
	 */
	public void toggleConnection() {
		if (connStatus == ConnStatus.DISCONNECTION) {
			if (!firstConnect) {
				AppLogger.info(getString(R.string.start_monitoring));
			}

			firstConnect = false;
			// A manual toggle cancels any delay requested earlier by beginConnect.
			delayedConnect = false;
			requestVpnPermission(OrchActionReason.NORMAL_ACTION);
		} else if (connStatus == ConnStatus.CONNECTION) {
			disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
			AppLogger.info(getString(R.string.disable_monitoring));
		} else if (connStatus == ConnStatus.CONNECTING) {
			disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
			AppLogger.info(getString(R.string.disable_monitoring));
		}
	}

	@Override
	public ConnStatus getConnStatus() {
		return connStatus;
	}

	/**
	 * Request code 0 is the only one used here, and it is not checked. Any result other than
	 * RESULT_OK leaves the state unchanged.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		OrchActionReason actionReason = OrchActionReason.NORMAL_ACTION;
		if (null != data) {
			int reason = data.getIntExtra("actionReason", OrchActionReason.NORMAL_ACTION.getValue());
			actionReason = OrchActionReason.fromInteger(reason);
		}

		if (result == RESULT_OK) {
			// Used only to set CONNECTING: newState is not DISCONNECTION, so no report is made.
			disconnect(ConnStatus.CONNECTING, false, false, null);

			String token = "";
			String url = "";
			String id = "";
			HashMap<String, String> authInfo = (HashMap<String, String>) PrefsUtil.getAuthInfo();
			if (authInfo.containsKey("TOKEN")) {
				token = authInfo.get("TOKEN");
			}

			if (authInfo.containsKey("AUTHURL")) {
				url = authInfo.get("AUTHURL");
			}

			if (authInfo.containsKey("CUSTOMERID")) {
				id = authInfo.get("CUSTOMERID");
			}

			// If the auth URL, token or customer id is missing, the connect is dropped. Since the
			// state is CONNECTING, the disconnect below updates only the local state.
			if (TextUtils.isEmpty(url) || "".equals(token) || "".equals(id)) {
				PromptDialogs.showError(this, R.string.err_incomplete_flow);
				disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
			} else {
				int start_index = url.lastIndexOf("/");
				if (start_index != -1) {
					// Same segment swap as in disconnect: "x/y/auth" becomes "x/y/connect".
					url = url.substring(0, start_index) + "/connect";
				}

				String version = getAppVersion();
				// The version is read now, not when the delayed task runs.
				if (delayedConnect) {
					// release the pending delay task
					if (null != delayHandler) {
						// Cancels an earlier delayed connect, so at most one is pending.
						delayHandler.removeCallbacksAndMessages(null);
						delayHandler = null;
					}

					// Final copies let the runnable capture the values. The Handler made below
					// uses the looper of this thread, which is the UI thread for activity results.
					final String connectUrl = url;
					final String connectToken = token;
					final String connectId = id;
					final OrchActionReason connectReason = actionReason;

					// connect to service after 5 seconds
					delayHandler = new Handler();
					delayHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							apiClient.connect(connectUrl, connectToken, connectId, version, connectReason, listenerRef.get(), BaseMainActivity.this);
						}
					}, 5000);
				} else {
					apiClient.connect(url, token, id, version, actionReason, listenerRef.get(), BaseMainActivity.this);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets a fixed dark status bar color. On API 23 and later the light-status-bar flag is
		// also cleared, so the status bar icons draw light.
		if (useTransparentStatusBar()) {
			final Integer colorFrom = Color.parseColor("#FF354052");
			final Window window = getWindow();
			final View decorView = window.getDecorView();
			int oldVisibility = decorView.getSystemUiVisibility();
			int newVisibility = oldVisibility;

			/*
				SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is only available from API 23
			*/
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				newVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(colorFrom);
			decorView.setSystemUiVisibility(newVisibility);
		}

		// The layout must be set before the subclass hooks below touch views.
		setContentView(getLayoutResId());
		AppLogger.info(getString(R.string.current_agent_version_info, getAppVersion()));
		apiClient = new ApiClient(this);
		// Every connection starts as DISCONNECTION when the activity is created.
		connStatus = ConnStatus.DISCONNECTION;

		rttConnection = new RttServiceConnection(getApplicationContext(), RttService.class, this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ForceUpgradePopAction");

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(forceUpgradeReceiver, intentFilter);

		// Hook order: state, config, then the logo loader thread, listeners and views.
		initState();
		loadConfig();
		new Thread(new LogoLoadRunnable(this)).start();
		setupListeners();
		setupViews();

		String oldCustomerId = PrefsUtil.getString("OLDCUSTOMERID", "");
		String oldUserName = PrefsUtil.getString("OLDUSERNAME", "");
		String newCustomerId = PrefsUtil.getString("CUSTOMERID", "");
		// Third-party logins are tracked by a separate username key.
		String newUserName = PrefsUtil.getString(PrefsUtil.isThirdPartyLogin() ? "THIRD_PARTY_USER": "USERNAME", "");

		// A change of customer or user deletes the stored PersistentConf.db and records the new
		// pair, so the next start does not delete it again.
		if (!newCustomerId.equals(oldCustomerId) || !newUserName.equals(oldUserName)) {
			File file = new File(getFilesDir().getAbsolutePath() + "/" + "PersistentConf.db");
			if (file.exists()) {
				AppLogger.debug(new StringBuilder().append("Clear Datapath DB: ")
											.append(file.getPath())
											.append(", Old customer ").append(oldCustomerId)
											.append(", old username ").append(oldUserName)
											.append(", new customer ").append(newCustomerId)
											.append(", new username ").append(newUserName)
											.toString());

				if (!file.delete()) {
					AppLogger.debug(new StringBuilder().append("Failed to delete the file:")
												.append(getFilesDir().getAbsolutePath())
												.append("/")
												.append("PersistentConf.db")
												.toString());
				}
			}

			PrefsUtil.putString("OLDCUSTOMERID", newCustomerId);
			PrefsUtil.putString("OLDUSERNAME", newUserName);
		}

		// load filter config
		File file = new File(getFilesDir().getAbsolutePath() + "/" + "filterConfig.conf");
		StringBuilder content = new StringBuilder();
		if (file.exists()) {
			try {
				Scanner scanner = new Scanner(file);
				while(scanner.hasNextLine()) {
					// nextLine drops line breaks, so the stored text is parsed as one joined
					// string.
					content.append(scanner.nextLine());
				}
				scanner.close();
			} catch (FileNotFoundException e) {
				// ignore
			}

			if (content.length() > 0) {
				filterConfig.parseJsonToObj(content.toString());
			}
		}

		// A stored recovery code is shown once and then erased from prefs. In that case onReady is
		// not called here.
		String otpRecoveryCode = PrefsUtil.getString("OTP_RECOVERY_CODE", "");
		if (!otpRecoveryCode.isEmpty()) {
			Dialog otpRecoveryCodeDialog = new CopyTextDialog(this, otpRecoveryCode);
			Window dialogWindow = otpRecoveryCodeDialog.getWindow();

			if (dialogWindow != null) {
				DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
				WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
				lp.width = (int) (d.widthPixels * 0.85); // 宽度为屏幕宽度的85%
				dialogWindow.setGravity(Gravity.CENTER); // 对话框背景居中
				dialogWindow.setAttributes(lp);
			}

			// Skips show while the activity is finishing, but the dismiss listener is still
			// attached and the code is still erased.
			if (! isFinishing()) {
				try {
					otpRecoveryCodeDialog.show();
				} catch (WindowManager.BadTokenException e) {
					AppLogger.error(getString(R.string.bad_token_exception_fmt_2, e.getMessage()));
				}
			}


			otpRecoveryCodeDialog.setOnDismissListener(new ClipboardDismissListener(this, otpRecoveryCode));
			PrefsUtil.putString("OTP_RECOVERY_CODE", "");
		} else {
			onReady();
		}
	}

	@Override
	public void onDestroy() {
		// Background tasks started here can check this flag after teardown.
		destroyed = true;
		if (handler != null) {
			// Removing all callbacks also drops a delayed connect that has not fired yet.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (delayHandler != null) {
			delayHandler.removeCallbacksAndMessages(null);
			delayHandler = null;
		}

		// Resetting the guard lets a new instance of the activity start dialog flows again.
		actionInProgress = false;
		if (upgradeDialog != null) {
			upgradeDialog.dismiss();
			upgradeDialog = null;
		}

		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(forceUpgradeReceiver);

		super.onDestroy();
		AppLogger.debug("onDestroy");
		rttConnection.stopBinding();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume reads the extras of the newest launch.
		setIntent(intent);
	}

	/**
	 * Only the first matching extra is handled. Each branch first ends the connection locally
	 * without a server report. Then it either hands off to LoginActivity and finishes, or starts
	 * one of the guarded dialog flows.
	 */
	@Override
	public void onResume() {
		super.onResume();
		inForeground = true;

		boolean resumeAction = false;
		Intent data = getIntent();
		if (data != null && data.hasExtra("ForceUpgrade")) {
			resumeAction = true;
			//disconnect old connection
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			AppLogger.info(getString(R.string.form_setting_error));
			// The ForceUpgrade branch sends the same ChangePass extra to LoginActivity as the
			// change-password branch.
			PrefsUtil.setLogoutFlag(true);

			Intent intent = new Intent();
			intent.putExtra("ChangePass", "1");
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			finish();
		} else if (data != null && data.hasExtra("InvalidToken")) {
			resumeAction = true;
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			handleInvalidToken(false);
		} else if (data != null && data.hasExtra("ChangePass")) {
			resumeAction = true;
			//disconnect old connection
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			AppLogger.info(getString(R.string.change_pass_warning));
			PrefsUtil.setLogoutFlag(true);

			Intent intent = new Intent();
			intent.putExtra("ChangePass", "1");
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			finish();
		} else if (data != null && data.hasExtra("OrchForceLogout")) {
			resumeAction = true;
			//disconnect old connection
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			AppLogger.info(getString(R.string.orch_force_logout));
			PrefsUtil.setLogoutFlag(true);

			Intent intent = new Intent();
			intent.putExtra("OrchForceLogout", "1");
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			finish();
		} else if (data != null && data.hasExtra("ShowChangePassDlg")) {
			resumeAction = true;
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			showChangePassDialog();
		} else if (data != null && data.hasExtra("ShowForceOfflineDlg")) {
			resumeAction = true;
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			showForceOfflineDialog();
		} else if ((data != null) && data.hasExtra("ShowLdapChangeDlg")) {
			resumeAction = true;
			disconnect(ConnStatus.DISCONNECTION, false, false, null);
			showLdapChangeDialog();
		}

		if (resumeAction) {
			return;
		}

		// refresh UI state
		refreshState();
		// currentTimeStamp doubles as a marker: it is set to null after any forced disconnect
		// below, which skips the server calls at the end.
		Long currentTimeStamp = System.currentTimeMillis();
		if (connStatus.equals(ConnStatus.CONNECTION)) {
			String stamp = PrefsUtil.getString("CON_TIMESTAMP", "");
			// CON_TIMESTAMP must hold a number. A stamp older than 120 s (120000 ms) starts the
			// agent checks; an empty stamp skips them.
			boolean socketTimeout = (!stamp.equals("") && (currentTimeStamp - Long.parseLong(stamp) > 120 * 1000));
			if (socketTimeout) {
				boolean initSuccess = NetworkHelper.cacheEnabled;
				boolean serviceKilled = false;
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				if (manager != null) {
					// serviceKilled becomes true only if the list could be read and RttService is
					// not in it; a null manager or list leaves it false.
					List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
					if (services != null) {
						serviceKilled = true;
						for (ActivityManager.RunningServiceInfo service : services) {
							if (RttService.class.getName().equals(service.service.getClassName())) {
								serviceKilled = false;
								break;
							}
						}
					}
				}

				if (!initSuccess) {
					AppLogger.info(getString(R.string.agent_crashed_force_exit));
					disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
					AppLogger.info(getString(R.string.disable_monitoring));
					currentTimeStamp = null;
				} else if (serviceKilled) {
					AppLogger.info(getString(R.string.agent_killed_force_exit));
					disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
					AppLogger.info(getString(R.string.disable_monitoring));
					currentTimeStamp = null;
				}
			}

			if (currentTimeStamp != null) {
				// A recorded sample older than 4 minutes (240000 ms) forces a disconnect. A time
				// of 0 means no sample yet and skips the check.
				if (DpManagementChannel.lastSampleTime != 0
						&& (currentTimeStamp - DpManagementChannel.lastSampleTime > 4 * 60 * 1000)) {
					AppLogger.info(getString(R.string.network_access_error_force_exit));
					disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.EXCEPTION_AUTO_DISCONNECT);
					AppLogger.info(getString(R.string.disable_monitoring));
					currentTimeStamp = null;
				} else if (warnEnabled) {
					PromptDialogs.showWarningIfEnabled(this, R.string.warn_unprotected_traffic);
				}
			}

		} else if (connStatus.equals(ConnStatus.DISCONNECTION)) {
			// The state is not CONNECTION or DISCONNECTING here, so this call only sets
			// DISCONNECTION again.
			disconnect(ConnStatus.DISCONNECTION, true, false, DisconnectReason.NORMAL_DISCONNECT);
		}

		if (currentTimeStamp == null) {
			return;
		}

		// orchestrator interaction
		String customerId = "";
		String orchUrl="";
		String appVersion = getAppVersion();
		int interval = 0;
		long lastStamp = 0;

		HashMap<String,String> authInfo = (HashMap<String, String>) PrefsUtil.getAuthInfo();
		if (authInfo.containsKey("CUSTOMERID")) {
			customerId = authInfo.get("CUSTOMERID");
		}

		if (authInfo.containsKey("AUTHURL")) {
			orchUrl = authInfo.get("AUTHURL");
		}

		if (authInfo.containsKey("UPDATE_INTERVAL")) {
			// UPDATE_INTERVAL, LAST_TIME_STAMP, NOTICE_TIME and LAST_NOTICE_TIME must hold numbers
			// when present; the parse calls throw otherwise.
			interval = Integer.parseInt(authInfo.get("UPDATE_INTERVAL"));
		}

		if (authInfo.containsKey("LAST_TIME_STAMP")) {
			lastStamp = Long.parseLong(authInfo.get("LAST_TIME_STAMP"));
		}

		// The interval is in minutes. With an interval of 30 and a last check 31 minutes ago, 31
		// min > 30 min, so the update check runs. An interval of 0 always runs it.
		boolean update = currentTimeStamp - lastStamp > (interval * 60L * 1000L);
		if (!TextUtils.isEmpty(customerId)
				&& !TextUtils.isEmpty(orchUrl)
				&& !TextUtils.isEmpty(appVersion)
				&& (interval == 0 || update)) {
			apiClient.checkUpdate(customerId, appVersion, orchUrl, BaseMainActivity.this, null);
		}

		int noticeTime = 0;
		long lastNoticeTime = 0;
		if (authInfo.containsKey("NOTICE_TIME")) {
			noticeTime = Integer.parseInt(authInfo.get("NOTICE_TIME"));
		}

		if (authInfo.containsKey("LAST_NOTICE_TIME")) {
			lastNoticeTime = Long.parseLong(authInfo.get("LAST_NOTICE_TIME"));
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

		String timeStampStr = formatter.format(new Date(currentTimeStamp));
		String lastNoticeTimeStr = formatter.format(new Date(lastNoticeTime));

		AppLogger.debug("noticeTime :" + noticeTime);
		AppLogger.debug("timeStampStr :" + timeStampStr);
		AppLogger.debug("lastNoticeTimeStr :" + lastNoticeTimeStr);
		AppLogger.debug("timeStamp - lastNoticeTime :" + (currentTimeStamp - lastNoticeTime) / 60 / 1000);

		// Same rule as the update check, using NOTICE_TIME in minutes: 0 checks on every resume.
		boolean triggerNoticeApi = (noticeTime == 0) || (currentTimeStamp - lastNoticeTime > (noticeTime * 60L * 1000L));
		if (!TextUtils.isEmpty(customerId)
				&& !TextUtils.isEmpty(orchUrl)
				&& triggerNoticeApi) {
			AppLogger.debug("focus check orch upgrade notice");
			// The notice check runs on its own thread; the update check above runs through
			// apiClient.
			new Thread(new UpgradeNoticeTask(apiClient, orchUrl, customerId, this)).start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		inForeground = false;
	}

	/**
	 * Sets DISCONNECTION locally, without a server report.
	 */
	@Override
	public void onCheckFailed() {
		disconnect(ConnStatus.DISCONNECTION, false, false, null);
	}

	/**
	 * Sends each server signal into the guarded flows above. An invalid token here takes the
	 * page-access path: it logs the error and calls logout(true).
	 */
	public class ViewStateImpl extends ViewStateAdapter {
		@Override
		public void onForceOffline() {
			showForceOfflineDialog();
		}

		@Override
		public void onChangePassword() {
			showChangePassDialog();
		}

		@Override
		public void onInvalidToken() {
			handleInvalidToken(false);
		}

		@Override
		public void onLdapChange() {
			showLdapChangeDialog();
		}
	}
}
