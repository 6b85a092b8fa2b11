/*
 * Handles a tap on one row of the upgrade-method list. A type 0 row opens the dialog's download
 * URL in the exact browser activity the row names. A type 1 row opens this app's store page,
 * limited to the row's store package. Rows of any other type do nothing. The owning adapter
 * supplies the dialog's context and download URL.
 */
package app.upgrade.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.auth.AppLogger;
import app.util.StringUtils;

import com.dalraria.entity.UpMethodEntity;

public class MethodClickListener implements View.OnClickListener {
    public final UpMethodDialog.MethodAdapter owner;
    public final UpMethodEntity entity;

    public MethodClickListener(UpMethodDialog.MethodAdapter owner, UpMethodEntity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void onClick(View v) {
        if (entity.getType() == 0) {
            // open the download URL in the chosen browser
            AppLogger.debug(StringUtils.newStringBuilder("web click downloadUrl:").append(this.owner.dialog.downloadUrl).toString());
            Context context = owner.dialog.context;
            String packageName = entity.getPackageName();
            String className = entity.getClassName();
            String downloadUrl = owner.dialog.downloadUrl;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            // Setting both package and class targets the one activity the row was built from, so
            // no app chooser appears.
            intent.setClassName(packageName, className);
            context.startActivity(intent);
        } else if (entity.getType() == 1) {
            // open this app's page in the chosen market
            String packageName = entity.getPackageName();
            Context context = owner.dialog.context;
            String appPackage = owner.dialog.context.getPackageName();
            try {
                if (!TextUtils.isEmpty(appPackage)) {
                    Uri uri = Uri.parse("market://details?id=" + appPackage);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // With an empty store package the intent is left open to any app that handles
                    // the market link.
                    if (!TextUtils.isEmpty(packageName)) {
                        intent.setPackage(packageName);
                    }
                    // The new-task flag lets the store page start even when the context is not an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                // A failed start, such as no activity for the link, is printed and swallowed.
                e.printStackTrace();
            }
        }
    }
}
