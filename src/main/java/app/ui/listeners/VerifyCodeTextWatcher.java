/*
 * Mirrors the edited text into the view's per-character boxes, one character per box, and reports
 * completion once the text fills every box.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.view.VerifyCodeView;

public class VerifyCodeTextWatcher implements TextWatcher {

    public final VerifyCodeView view;

    public VerifyCodeTextWatcher(VerifyCodeView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String content = editable.toString();
        view.editContent = content;
        for (int i = 0; i < view.codeViews.length; i++) {
            // Boxes past the end of the text are cleared; with 6 boxes and "12", boxes 0 and 1
            // show 1 and 2, and boxes 2 to 5 go blank.
            view.codeViews[i].setText(i < content.length() ? String.valueOf(content.charAt(i)) : "");
        }
        // Fires only when the length equals the box count exactly; a longer text fills the boxes
        // but never reports completion.
        if (content.length() == view.codeViews.length && view.inputCompleteListener != null) {
            view.inputCompleteListener.inputComplete(content);
        }
    }
}
