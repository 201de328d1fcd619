/*
 * Keeps a process-wide, in-memory list of timestamped lines, dropping the oldest beyond 200; every
 * access is synchronized on the class.
 */
package com.seltavik.cctv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日志收集器 — 保留最近 200 条诊断日志
 */
public class LogCollector {

    private static final int MAX_LOGS = 200;
    private static final List<String> logs = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized add.
     */
    private static final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public static synchronized void add(String tag, String message) {
        String ts = fmt.format(new Date());
        String line = ts + " [" + tag + "] " + message;
        logs.add(line);
        // Each add grows the list by one, so a single removal keeps it at 200.
        if (logs.size() > MAX_LOGS) logs.remove(0);
    }

    public static synchronized List<String> getLogs() {
        // Returns a copy so callers can read it without holding the lock.
        return new ArrayList<>(logs);
    }

    public static synchronized void clear() {
        logs.clear();
    }
}
