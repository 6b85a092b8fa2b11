/*
 * Builds a four-box verification code entry from an inflated layout, with a cursorless edit field
 * behind it. A VerifyCodeTextWatcher given this view receives each text change. getEditContent
 * returns editContent, which nothing in this class assigns.
 */
package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.listeners.VerifyCodeTextWatcher;

import com.dalraria.R;

/**
 * This class is used to custom the verification code.
 *
 */
public class VerifyCodeView extends RelativeLayout {

    public android.widget.EditText editText;
    /**
     * Null until assigned from outside this class.
     */
    public String editContent;
    public TextView[] codeViews;
    public InputCompleteListener inputCompleteListener;

    public VerifyCodeView(Context context) {
        this(context, null);
    }


    /**
     * Get the verification code.
     */
    public String getEditContent() {
        return editContent;
    }


    /**
     * Set the text of the code input.
     */
    public void setEditContent(String content) {
        // Writing the field fires the attached text watcher. It does not set editContent directly.
        editText.setText(content);
    }


    /**
     * Set the input complete listener.
     */
    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }


    public VerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        View view = View.inflate(context, R.layout.view_verify_code, this);

        // Fixed at four entries, matching the four box ids looked up below.
        codeViews = new TextView[4];
        codeViews[0] = view.findViewById(R.id.tv_code1);
        codeViews[1] = view.findViewById(R.id.tv_code2);
        codeViews[2] = view.findViewById(R.id.tv_code3);
        codeViews[3] = view.findViewById(R.id.tv_code4);

        editText = view.findViewById(R.id.et_code);
        // Hide text cursor.
        editText.setCursorVisible(false);

        VerifyCodeTextWatcher verifyCodeTextWatcher = new VerifyCodeTextWatcher(this);
        editText.addTextChangedListener(verifyCodeTextWatcher);
    }


    public interface InputCompleteListener {
        void inputComplete(String code);
    }
}
