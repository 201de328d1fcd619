/*
 * Shows LogCollector's lines newest first and refreshes them every two seconds while the activity
 * exists, with buttons to clear, refresh now and copy the shown text to the clipboard.
 */
package com.seltavik.cctv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * 诊断日志页面
 * 支持自动刷新、清空、复制全部日志
 */
public class LogActivity extends AppCompatActivity {

    private TextView tvLogs;
    /**
     * Bound to the main looper so the refresh task runs on the UI thread, where tvLogs may be
     * updated.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable refreshTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        tvLogs = findViewById(R.id.tvLogs);

        findViewById(R.id.btnClear).setOnClickListener(v -> {
            // Clearing is followed by a refresh so the view empties at once instead of at the next
            // tick.
            LogCollector.clear();
            refreshLogs();
        });

        findViewById(R.id.btnRefresh).setOnClickListener(v -> refreshLogs());

        findViewById(R.id.btnCopy).setOnClickListener(v -> {
            // Copies the displayed text, which is newest first, not the collector's order.
            String text = tvLogs.getText().toString();
            if (text.isEmpty()) {
                Toast.makeText(this, "日志为空", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("诊断日志", text));
            // split drops the trailing empty string, so "a\nb\nc\n" counts 3; an entry holding its
            // own newline counts more.
            Toast.makeText(this, "已复制 " + text.split("\n").length + " 行日志", Toast.LENGTH_SHORT).show();
        });

        refreshLogs();
        startAutoRefresh();
    }

    private void startAutoRefresh() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshLogs();
                // The task reposts itself, keeping exactly one pending callback in the chain.
                handler.postDelayed(this, 2000);
            }
        };
        handler.postDelayed(refreshTask, 2000);
    }

    private void refreshLogs() {
        // getLogs returns a copy, so lines added meanwhile do not disturb this loop.
        List<String> logs = LogCollector.getLogs();
        StringBuilder sb = new StringBuilder();
        // 最新日志在最上面
        for (int i = logs.size() - 1; i >= 0; i--) {
            sb.append(logs.get(i)).append("\n");
        }
        tvLogs.setText(sb.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending task stops the chain from running on a destroyed activity.
        if (refreshTask != null) handler.removeCallbacks(refreshTask);
    }
}
