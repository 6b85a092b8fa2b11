/*
 * Clickable text span that, when tapped, opens PrivacyDetailActivity from the privacy screen and
 * passes a "type" extra set to "agreement".
 */
package app.ui;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dalraria.PrivacyActivity;
import com.dalraria.PrivacyDetailActivity;

public class AgreementLinkSpan extends ClickableSpan {

    public final PrivacyActivity activity;

    public AgreementLinkSpan(PrivacyActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent();
        intent.putExtra("type", "agreement");
        // The class is resolved against the application context, but the start call goes through
        // the activity, so no new-task flag is needed.
        intent.setClass(this.activity.getApplicationContext(), PrivacyDetailActivity.class);
        activity.startActivity(intent);
    }

}
