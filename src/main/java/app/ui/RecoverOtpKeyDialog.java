/*
 * Collects a recovery code and, after local checks, submits it on a background thread through
 * AccountVerifyTask to a URL derived from host. The submit button's loading state blocks repeat
 * submissions. The result goes to the hosting context, which is cast to AccountVerifyCallback.
 * Close and cancel both just dismiss.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalraria.R;
import com.dalraria.view.LoadingButton;

import app.auth.AccountVerifyTask;
import app.auth.ApiClient;
import app.auth.PromptDialogs;
import app.controller.callback.AccountVerifyCallback;
import app.util.StringUtils;

public class RecoverOtpKeyDialog extends Dialog {


    public final LoadingButton submitButton;

    /**
     * Holds the last submitted code so the value sent can still be read after the click; starts
     * empty.
     */
    public String code = "";

    public RecoverOtpKeyDialog(Context context, final String otpMiddleToken, String host, final String customerId) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_recover_otp_key);

        // Every "/auth" in host becomes "/recoverOtpKey", so a host ending in "/auth" ends in
        // "/recoverOtpKey"; a host without "/auth" is used unchanged.
        String url = host.replace("/auth", "/recoverOtpKey");

        final EditText codeInput = findViewById(R.id.codeInput);

        ImageButton closeButton = findViewById(R.id.imgbtn_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button cancelButton = findViewById(R.id.button1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        this.submitButton = findViewById(R.id.button1_blue);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a request is in flight, so each tap sends at most one
                // request.
                if (submitButton.loading) {
                    return;
                }

                code = StringUtils.getTrimmedText(codeInput);
                if(code.isEmpty()){
                    PromptDialogs.showErrorInDialog(RecoverOtpKeyDialog.this, R.string.username_empty);
                    return;
                }
                // The checks run in order: non-empty, exactly 16 characters, then ASCII letters
                // and digits only. For example "abcd1234EFGH5678" passes, while a 15-character or
                // hyphenated code is rejected with an error shown in the dialog.
                if(code.length() != 16){
                    PromptDialogs.showErrorInDialog(RecoverOtpKeyDialog.this, R.string.password_length_invalid);
                    return;
                }
                if(!code.matches("^[0-9a-zA-Z]+$")){
                    PromptDialogs.showErrorInDialog(RecoverOtpKeyDialog.this, R.string.password_length_invalid);
                    return;
                }

                submitButton.startLoading();
                // The request runs on a new thread; a context that does not implement
                // AccountVerifyCallback throws ClassCastException when the task is built, after
                // loading has already started.
                ApiClient helpApiClient = new ApiClient(getContext());
                (new Thread(new AccountVerifyTask(helpApiClient, url, customerId, otpMiddleToken, RecoverOtpKeyDialog.this.code, (AccountVerifyCallback) context))).start();
            }
        });

    }

}
