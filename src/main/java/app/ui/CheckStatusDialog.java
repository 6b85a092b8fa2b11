/*
 * Shows a two-row status popup. The first boolean picks the success or failure icon and text for
 * row one, and the second does the same for row two. After filling the rows, the constructor
 * re-anchors button2 horizontally to imageView's left edge with a ConstraintSet, then wires the
 * close icon to dismiss. All setup happens in the constructor, so the dialog is ready to show once
 * it is built.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dalraria.R;

public class CheckStatusDialog extends Dialog {

    public CheckStatusDialog(Context context, boolean pingPassed, boolean uploaded) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_auth_diagnosis);

        TextView textView1 = findViewById(R.id.text1);
        TextView textView2 = findViewById(R.id.text2);
        ImageView imageTag1 = findViewById(R.id.icon1);
        ImageView imageTag2 = findViewById(R.id.icon2);
        ConstraintLayout constraintLayout = findViewById(R.id.checkStatusDialog);

        // pingPassed true picks the success icon with status_success_tag, and false picks the
        // failed pair, so the row always shows one of the two states.
        if (pingPassed) {
            imageTag1.setImageResource(R.mipmap.icon_status_success);
            textView1.setText(R.string.status_success_tag);
        } else {
            imageTag1.setImageResource(R.mipmap.icon_status_failed);
            textView1.setText(R.string.status_failed_tag);
        }
        if (uploaded) {
            imageTag2.setImageResource(R.mipmap.icon_status_success);
            textView2.setText(R.string.status_success_problem);
        } else {
            imageTag2.setImageResource(R.mipmap.icon_status_failed);
            textView2.setText(R.string.status_failed_problem);
        }

        // Clear the start/end anchors of the button and attach it to the image view
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the layout's current constraints, so only button2's horizontal anchors
        // change when the set is applied.
        constraintSet.clone(constraintLayout);
        // Clearing both START and END keeps them from competing with the LEFT connection added
        // next.
        constraintSet.clear(R.id.button2, ConstraintSet.START);
        constraintSet.clear(R.id.button2, ConstraintSet.END);
        constraintSet.connect(R.id.button2, ConstraintSet.LEFT, R.id.imageView, ConstraintSet.LEFT);
        constraintSet.applyTo(constraintLayout);
        // Asks for a fresh layout pass so the changed constraints are measured and drawn.
        constraintLayout.requestLayout();

        ImageButton closeButton = findViewById(R.id.imgbtn_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
    }
}
