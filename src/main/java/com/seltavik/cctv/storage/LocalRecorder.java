/*
 * Picks a recordings folder on external storage, hands out timestamped .mp4 paths and keeps that
 * folder within limits. Every generateFilePath call first runs ensureSpace. That check weighs
 * device free space and the folder's total .mp4 size against a fixed floor and a preference cap,
 * and deletes the oldest recordings when either is breached. Sizes and listings are read fresh
 * from disk on each call.
 */
package com.seltavik.cctv.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * LocalRecorder — 本地静默录像管理
 *
 * 存储路径: DCIM/手机看家/REC_yyyyMMdd_HHmmss.mp4（Android 10+ 为应用专属 Movies/手机看家）
 * 自动空间管理: 超过限制时删除旧文件
 */
public class LocalRecorder {

    private static final String TAG = "LocalRecorder";
    private final File baseDir;
    private final SharedPreferences prefs;
    /**
     * Free-space floor in MB; below it ensureSpace deletes old recordings whatever the cap is.
     */
    private static final long MIN_FREE_MB = 500;

    public LocalRecorder(Context context) {
        prefs = context.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE);

        // From Android 10 the app-specific Movies folder is used, otherwise the shared DCIM
        // folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            baseDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "手机看家");
        } else {
            baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "手机看家");
        }

        if (!baseDir.exists()) baseDir.mkdirs();
    }

    /** 生成新录像文件路径 */
    public String generateFilePath() {
        ensureSpace();
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(baseDir, "REC_" + timestamp + ".mp4").getAbsolutePath();
    }

    /** 获取所有录像文件 */
    public List<File> listRecordings() {
        // Only names ending in .mp4 count; a null result from listFiles becomes an empty list, and
        // the rest are sorted newest first.
        File[] files = baseDir.listFiles((dir, name) -> name.endsWith(".mp4"));
        List<File> result = new ArrayList<>();
        if (files != null) {
            result.addAll(Arrays.asList(files));
            Collections.sort(result, Comparator.comparingLong(File::lastModified).reversed());
        }
        return result;
    }

    /** 已使用空间 (MB) */
    public long getTotalUsedMB() {
        long total = 0;
        for (File f : listRecordings()) total += f.length();
        // Integer division floors to whole MB, so 1.9 MB of recordings counts as 1.
        return total / (1024 * 1024);
    }

    /** 已使用存储空间 (bytes) */
    public long getTotalStorageUsed() {
        long total = 0;
        for (File f : listRecordings()) total += f.length();
        return total;
    }

    /** 剩余空间 (MB) */
    public long getFreeSpaceMB() {
        StatFs stat = new StatFs(baseDir.getAbsolutePath());
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    /** 自动清理：空间不足时删除最旧的文件 */
    private void ensureSpace() {
        long free = getFreeSpaceMB();
        long used = getTotalUsedMB();
        long maxSize = prefs.getLong("max_recording_mb", 0);
        // A missing or non-positive preference sets the cap to half of free plus used space: 3000
        // MB free and 1000 MB used gives 2000 MB.
        if (maxSize <= 0) {
            maxSize = (free + used) / 2;
        }

        if (free < MIN_FREE_MB) {
            Log.w(TAG, "存储空间不足: " + free + "MB，删除旧文件");
            deleteOldestFiles();
        } else if (used > maxSize) {
            Log.w(TAG, "录像 " + used + "MB 超过上限 " + maxSize + "MB，删除旧文件");
            deleteOldestFiles();
        }
    }

    private void deleteOldestFiles() {
        List<File> files = listRecordings();
        if (files.isEmpty()) return;
        Collections.sort(files, Comparator.comparingLong(File::lastModified));
        // Deletes one fifth of the recordings, oldest first, but at least one: 12 files remove 2,
        // 3 files remove 1; the limits are not rechecked afterwards.
        int deleteCount = Math.max(1, files.size() / 5);
        for (int i = 0; i < deleteCount && i < files.size(); i++) {
            File f = files.get(i);
            if (f.delete()) Log.i(TAG, "已删除旧录像: " + f.getName());
        }
    }

    public File getBaseDir() {
        return baseDir;
    }
}
