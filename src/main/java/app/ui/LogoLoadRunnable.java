/*
 * Loads a customer-specific logo from app-specific external storage and shows it in the navigation
 * drawer header. The file path comes from the saved customer id. The file is read on whatever
 * thread calls run(), while all view changes are posted with runOnUiThread from the finally block,
 * so they are attempted even when reading fails. If no bitmap was decoded, the header is left
 * untouched.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalraria.BaseMainActivity;
import com.dalraria.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.auth.AppLogger;
import app.util.StringUtils;
import app.common.PrefsUtil;

public class LogoLoadRunnable implements Runnable {

    public final BaseMainActivity activity;

    public LogoLoadRunnable(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String customerId = PrefsUtil.getString("CUSTOMERID", "");
        // For a customer id "42" this gives "42/pictureLogo", so the file read is
        // CustomResource/42/pictureLogo/homeLogo.png under the external files directory.
        String relatePath = StringUtils.concat(customerId, "/", "pictureLogo");

        Bitmap localBitmap = null;
        try {
            File file = activity.getApplicationContext().getExternalFilesDir("CustomResource");
            // getExternalFilesDir can return null; concatenation then yields a path starting with
            // "null", and the exists check below simply fails.
            String imgDir = file + "/" + relatePath;
            File dir = new File(imgDir);
            if (dir.exists()) {
                String path = imgDir + "/homeLogo.png";
                file = new File(path);
                if (file.exists()) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 stores two bytes per pixel instead of four and drops alpha,
                        // which halves the logo's memory.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        localBitmap = BitmapFactory.decodeStream(fis, null, options);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.debug(relatePath + " localImage reading failed");
        } finally {
            Bitmap finalLocalBitmap = localBitmap;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalLocalBitmap != null) {
                        View headerView = activity.navigationView.getHeaderView(0);
                        // With the flag on, the text logo view is hidden and the image logo view
                        // is shown before the bitmap is set.
                        if(FeatureFlags.enabled){
                            View textView = headerView.findViewById(R.id.textViewForLogo);
                            textView.setVisibility(View.GONE);
                            View imageView = headerView.findViewById(R.id.imageViewForLogo);
                            imageView.setVisibility(View.VISIBLE);
                        }
                        ImageView logoImg = (ImageView) headerView.findViewById(R.id.customer_logo);

                        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)logoImg.getLayoutParams();
                        // The logo is forced into an 80dp square whatever the bitmap's own size,
                        // since the height copies the computed width.
                        params.width = PrefsUtil.dpToPx(activity.getApplicationContext(),80);
                        params.height = params.width;
                        logoImg.setLayoutParams(params);

                        logoImg.setImageBitmap(finalLocalBitmap);
                    }
                }
            });
        }
    }
}
