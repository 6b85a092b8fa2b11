/*
 * Shows the app log as a list with the last line given at the top, inserting a non-clickable
 * datetime header before the first entry of each datetime prefix. loadLogs flattens raw lines into
 * logLines and records header text in headerSet, and the inner LogAdapter reads both to choose
 * each row's type and layout. The clear button deletes the log file, empties the logger's recent
 * lines, reloads through the logger and refreshes the adapter.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.auth.AppLogger;
import app.auth.PromptDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class LogActivity extends BaseActivity {
    /**
     * Flat row list, in display order, mixing header strings and entry text.
     */
    public final List<String> logLines = new ArrayList();
    /**
     * Datetime prefixes already turned into headers; the adapter treats any row whose text is in
     * this set as a header.
     */
    public final Set<String> headerSet = new HashSet();
    public final LogAdapter adapter = new LogAdapter();

    /**
     * 重新加载日志
     *
     * @param activity 活动
     * @param lines    行
     */
    public static void reload(LogActivity activity, List<String> lines) {
        activity.loadLogs(lines);
    }

    /**
     * 活动创建
     *
     * @param savedInstanceState 保存实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        final Button clearLog = findViewById(R.id.clear);

        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is greyed and disabled after one press and is not re-enabled on this
                // screen.
                clearLog.setTextColor(getResources().getColor(R.color.button_depressed));
                clearLog.setEnabled(false);

                // The file is deleted and the in-memory lines cleared before readLogEntries
                // rebuilds the list.
                new File(AppLogger.logFile).delete();
                AppLogger.recentLines.clear();
                List<String> lines = AppLogger.readLogEntries();
                LogActivity.reload(LogActivity.this, lines);
                adapter.notifyDataSetChanged();
                PromptDialogs.showSuccess(LogActivity.this, R.string.clear_logs_success_msg);
            }
        });
        ListView logValue = findViewById(R.id.log);
        // The first load uses getBufferedLines; only the clear action reloads through
        // readLogEntries.
        loadLogs(AppLogger.getBufferedLines());
        logValue.setAdapter(adapter);
    }

    /**
     * 菜单项点击
     *
     * @param item 菜单项
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * 加载日志
     *
     * @param lines 行
     */
    public final void loadLogs(List<String> lines) {
        // Walks the input from last to first, so the last line given is shown at the top.
        logLines.clear();
        headerSet.clear();
        ListIterator<String> it = lines.listIterator(lines.size());
        while (it.hasPrevious()) {
            String log = it.previous();
            if (log != null) {
                // Each line is split at its first space into a datetime prefix and the rest; null
                // lines and lines with no space are dropped.
                String[] datetimeLine = log.split(" ", 2);
                if (datetimeLine.length == 2) {
                    String datetime = datetimeLine[0];
                    // Example: input ["2 a", "1 b", "2 c"] read backwards gives rows "2", "c",
                    // "1", "b", "a", because the second "2" entry finds its prefix already in the
                    // set and gets no new header.
                    if (headerSet.add(datetime)) {
                        logLines.add(datetime.trim());
                    }
                    logLines.add(datetimeLine[1].trim());
                }
            }
        }
    }

    public class LogAdapter extends BaseAdapter {
        public LogAdapter() {
        }

        public int getCount() {
            return logLines.size();
        }

        public Object getItem(int i) {
            return logLines.get(i);
        }

        public boolean isEnabled(int position) {
            // Header rows are disabled so they cannot be selected.
            if (headerSet.contains(logLines.get(position))) {
                return false;
            }
            return super.isEnabled(position);
        }

        public long getItemId(int i) {
            return (long) i;
        }

        /**
         * 创建列表项视图
         *
         * @param position    位置
         * @param convertView view
         * @param parent      父
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View logText = convertView;
            // convertView is not reused when a header or entry layout applies; a new view is
            // inflated each time.
            if (headerSet.contains(logLines.get(position))) {
                logText = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_log_datetime, null);
                TextView datetime = logText.findViewById(R.id.datetime);
                datetime.setText(logLines.get(position));
                datetime.setTextColor(0xFF354052);
            } else {
                String log = logLines.get(position);
                if (log != null) {
                    // Entry text is split into at most three fields, time, level and message; with
                    // only two fields the message is empty.
                    String[] fields = log.split(" ", 3);
                    if (fields.length >= 2) {
                        String datetime = fields[0];
                        String level = fields[1];
                        String message = fields.length == 3 ? fields[2] : "";
                        logText = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_log_line, null);
                        final TextView logTextField = logText.findViewById(R.id.log_text);
                        final ImageView logIcon = logText.findViewById(R.id.log_icon);
                        // The level is matched by substring in the order ERROR, WARN, NOTICE; any
                        // other level keeps the same text colour as header rows and gets no icon.
                        if (level.contains("ERROR")) {
                            logTextField.setTextColor(0xFFFF5555);
                            logIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notice_error, null));
                        } else if (level.contains("WARN")) {
                            logTextField.setTextColor(0xFFFFB41F);
                            logIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notice_warn, null));
                        } else if (level.contains("NOTICE")) {
                            logTextField.setTextColor(0xFF6EBC66);
                            logIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notice_info, null));
                        } else {
                            logTextField.setTextColor(0xFF354052);
                        }
                        logTextField.setText(message);
                        TextView log_datetime = logText.findViewById(R.id.log_datetime);
                        log_datetime.setText(datetime);
                    }
                }
            }
            // For null text, or text with fewer than two fields, the passed-in convertView is
            // returned as is.
            return logText;
        }
    }
}
