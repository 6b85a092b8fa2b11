/*
 * Fetches the upgrade notice for customerId from orchUrl. When a notice comes back whose id, as
 * text, differs from the stored ORCH_UPGRADE_NOTICE_ID, it posts an UpgradeNoticeRunnable to the
 * activity's UI thread.
 */
package app.controller.util;

import com.dalraria.BaseMainActivity;
import com.dalraria.entity.UpgradeNoticeDto;

import app.auth.ApiClient;
import app.common.PrefsUtil;
import app.ui.UpgradeNoticeRunnable;

/**
 * Asks the auth server for an upgrade notice and shows one the user has not confirmed yet.
 */
public class UpgradeNoticeTask implements Runnable {

    public final ApiClient apiClient;
    public final String orchUrl;
    public final String customerId;
    public final BaseMainActivity activity;

    public UpgradeNoticeTask(ApiClient apiClient, String orchUrl, String customerId, BaseMainActivity activity) {
        this.apiClient = apiClient;
        this.orchUrl = orchUrl;
        this.customerId = customerId;
        this.activity = activity;
    }

    @Override
    public void run() {
        UpgradeNoticeDto notice = apiClient.fetchNotice(orchUrl, customerId);
        // A null notice shows nothing, and so does one whose id equals the stored id.
        if (notice != null && !String.valueOf(notice.getId()).equals(PrefsUtil.getString("ORCH_UPGRADE_NOTICE_ID", ""))) {
            // The upgrading flag is read here and passed alongside the notice itself.
            activity.runOnUiThread(new UpgradeNoticeRunnable(activity, notice, notice.isUpgrading()));
        }
    }
}
