package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that keeps the cursor at the end of the text
 * and ignores rapid repeated touches.
 */
public class EditText extends AppCompatEditText {

    public long lastTouchTime = 0;

    public EditText(Context context) {
        super(context);
    }


    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        setSelection(getText().length());
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }

        // Swallow a touch that follows the previous one within 500 ms.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTouchTime < 500) {
            lastTouchTime = currentTime;
            return true;
        }
        lastTouchTime = currentTime;
        return super.onTouchEvent(event);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
