/*
 * A screen with a command field and three buttons. Each button disables itself and runs a task on
 * a new background thread. Query passes the trimmed command text and this activity. Refresh and
 * test run start and pack tasks, each given CustomApplication.instance twice and a callback
 * wrapping this activity. This class never re-enables the buttons or writes resultText itself.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.DiagnosisEndCallback;
import app.ui.DiagnosisPackTask;
import app.ui.DiagnosisRunTask;
import app.ui.DiagnosisStartCallback;
import app.ui.DiagnosisStartTask;
import app.util.StringUtils;

public class DispatchActivity extends BaseActivity {

    public EditText commandInput;
    public TextView resultText;
    public Button queryButton;
    public Button refreshButton;
    public Button testButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dispatch);

        Toolbar headerBar = findViewById(R.id.dispatch_toolbar);
        this.setSupportActionBar(headerBar);
        ActionBar menuBar = this.getSupportActionBar();
        if (null != menuBar) {
            menuBar.setDisplayHomeAsUpEnabled(true);
            menuBar.setDisplayShowTitleEnabled(false);
        }

        commandInput = (EditText) findViewById(R.id.accountInput);
        resultText = (TextView) findViewById(R.id.resultText);
        queryButton = (Button) findViewById(R.id.queryButton);
        refreshButton = (Button) findViewById(R.id.refreshButton);
        testButton = (Button) findViewById(R.id.test_diagnose);

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so repeated taps do not start extra threads.
                DispatchActivity.this.queryButton.setEnabled(false);
                String command = StringUtils.getTrimmedText(commandInput);
                Runnable task = new DiagnosisRunTask(DispatchActivity.this, command);
                // Runs off the main thread, so the task's work does not block the UI.
                new Thread(task).start();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DispatchActivity.this.refreshButton.setEnabled(false);
                // The callback wraps this activity; this class does not re-enable the button
                // itself.
                Runnable task = new DiagnosisStartTask(CustomApplication.instance, CustomApplication.instance, new DiagnosisStartCallback(DispatchActivity.this));
                new Thread(task).start();
            }
        });

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DispatchActivity.this.testButton.setEnabled(false);
                // Same pattern as refresh, with the pack task and an end callback.
                Runnable task = new DiagnosisPackTask(CustomApplication.instance, CustomApplication.instance, new DiagnosisEndCallback(DispatchActivity.this));
                new Thread(task).start();
            }
        });
    }

    /**
     * Home closes the screen; every item reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
