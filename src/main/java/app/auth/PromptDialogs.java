/*
 * Keeps at most one prompt dialog on screen, tracked in currentDialog and anchored to the top of
 * the window. Each show dismisses the previous dialog and clears the shared handler, so an earlier
 * pending auto-dismiss cannot close the new dialog. showSuccess schedules a three-second
 * auto-dismiss; other prompts stay until they are replaced or dismissDialog is called.
 */
package app.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.ui.PromptDialog;
import app.util.StringUtils;

import com.dalraria.BaseActivity;
import com.dalraria.enums.PromptType;

public class PromptDialogs {

    /**
     * The prompt most recently shown, or null after a successful dismiss.
     */
    public static PromptDialog currentDialog;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class; it is
     * shared so removeCallbacksAndMessages(null) cancels any pending auto-dismiss.
     */
    public static final Handler handler = new Handler();

    /**
     * A null msgText selects the resource-id constructor; otherwise msgId is ignored, which is why
     * the text callers pass 0.
     */
    public static void commonPrompt(Context context, int msgId, PromptType promptType, String msgText) {
        handler.removeCallbacksAndMessages(null);
        // A previous dialog that is no longer showing is simply overwritten.
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            }catch (Exception e){
                AppLogger.error(StringUtils.newStringBuilder("Prompt dialog dismiss: ").append(e.getMessage()).toString());
            }
        }
        if(msgText == null){
            currentDialog = new PromptDialog(context, msgId, promptType);
        }else {
            currentDialog = new PromptDialog(context, msgText, promptType);
        }
        try {
            // Showing can throw, for example for a context whose window is gone; this is caught
            // and logged.
            currentDialog.show();

            final Window window = currentDialog.getWindow();
            if (window != null) {
                final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                final WindowManager.LayoutParams lp = window.getAttributes();
                // The width is the screen width minus 20dp: at density 3.0 on a 1080px screen,
                // 1080 - 60 = 1020px.
                final int px20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
                lp.width = context.getResources().getDisplayMetrics().widthPixels - px20;
                window.setAttributes(lp);
                window.setGravity(Gravity.TOP);
            }
        } catch (Exception e) {
            AppLogger.error(StringUtils.newStringBuilder("Prompt dialog: ").append(e.getMessage()).toString());
        }
    }

    public static void showSuccess(Context ctx, int msgId) {
        handler.removeCallbacksAndMessages(null);
        commonPrompt(ctx, msgId, PromptType.SUCCESS,null);
        // Auto-dismiss after three seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A later prompt removes this callback through commonPrompt, so the runnable can
                // only close this success dialog.
                if (currentDialog != null && currentDialog.isShowing()) {
                    try {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }catch (Exception e){
                        AppLogger.error(StringUtils.newStringBuilder("Prompt dialog dismiss: ").append(e.getMessage()).toString());
                    }
                }
            }
        }, 3000);
    }

    public static void showWarning(Activity ctx, int msgId) {
        commonPrompt(ctx, msgId, PromptType.WARNING,null);
    }

    public static void showWarningIfEnabled(Activity ctx, int msgId) {
        // Skipped entirely while BaseActivity.inForeground is false.
        if (!BaseActivity.inForeground) {
            return;
        }
        commonPrompt(ctx, msgId, PromptType.WARNING,null);
    }

    public static void showError(Activity ctx, int msgId) {
        commonPrompt(ctx, msgId, PromptType.ERROR, null);
    }
    public static void showErrorText(Activity ctx, String msgText) {
        commonPrompt(ctx, 0, PromptType.ERROR, msgText);
    }

    public static void showErrorInDialog(Dialog dlg, int msgId) {
        // Uses the host dialog's context for the new prompt.
        commonPrompt(dlg.getContext(), msgId, PromptType.ERROR,null);
    }
    public static void showErrorTextInDialog(Dialog dlg, String msg) {
        commonPrompt(dlg.getContext(), 0, PromptType.ERROR,msg);
    }

    public static void dismissDialog(){
        if(currentDialog == null){
            return;
        }
        // A dialog that is not showing keeps its reference.
        if (currentDialog.isShowing()) {
                try {
                    currentDialog.dismiss();
                    currentDialog = null;
                }catch (Exception e){
                    AppLogger.error(StringUtils.newStringBuilder("Prompt dialog dismiss: ").append(e.getMessage()).toString());
                }
        }
    }
}
