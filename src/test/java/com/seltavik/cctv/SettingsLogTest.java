/*
 * Exercises the settings screen and the diagnostic log screen under Robolectric, checking what
 * lands in the "cctv_prefs" and "cctv_auth" SharedPreferences and what the screens show. The
 * helpers find a settings row by its tvTitle text and then drive it. A text row's click opens an
 * AlertDialog whose first EditText is filled and confirmed, and a choice row's click opens a list
 * dialog whose item is clicked. Each helper then idles the main looper so posted saves and
 * refreshes finish before the test reads preferences or row values.
 */
package com.seltavik.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavik.cctv.storage.LocalRecorder;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 设置页与诊断日志页。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cctv_prefs", 0);

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Lays the list out 20000 px tall so every row is bound as a child at once, since a
     * RecyclerView only creates views for rows that fit. Header rows have no tvTitle and are
     * skipped; no match throws an AssertionError naming the title.
     */
    private static View row(Activity a, String title) {
        RecyclerView rv = a.findViewById(R.id.recyclerSettings);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tvTitle);
            if (t != null && t.getText().toString().equals(title)) return rv.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    private static String value(Activity a, String title) {
        return ((TextView) row(a, title).findViewById(R.id.tvValue)).getText().toString();
    }

    /** 点开文本行，输入后保存。 */
    private static void edit(Activity a, String title, String text) {
        row(a, title).performClick();
        // The dialog opened by the click is the latest one ShadowDialog recorded; TestEnv.input
        // finds its first EditText anywhere in the decor view tree.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TestEnv.input(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(Activity a, String title, int index) {
        row(a, title).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listSavesApiBaseForAuthReadersAndShowsStorage() throws Exception {
        // A file of 3 * 1024 * 1024 bytes in the recorder's base directory makes the storage row
        // start with "已用 3 MB"; only that prefix is checked.
        File clip = new File(new LocalRecorder(app).getBaseDir(), "REC_1.mp4");
        try (RandomAccessFile f = new RandomAccessFile(clip, "rw")) {
            f.setLength(3 * 1024 * 1024);
        }
        SettingsActivity a = settings();
        RecyclerView rv = a.findViewById(R.id.recyclerSettings);
        // The 20 items include section headers; item 0 is one of them, with its text in
        // android.R.id.text1 rather than tvTitle.
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals("服务器配置", ((TextView) rv.getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertTrue(value(a, "手机存储").startsWith("已用 3 MB / 剩余 "));

        // One save must write api_base into both "cctv_prefs" and "cctv_auth", the same pair
        // TestEnv.pointAppAtLocalhost sets.
        edit(a, "API 服务器地址", "http://127.0.0.1:8083");
        assertEquals("http://127.0.0.1:8083", value(a, "API 服务器地址"));
        assertEquals("http://127.0.0.1:8083", prefs.getString("api_base", null));
        assertEquals("http://127.0.0.1:8083", app.getSharedPreferences("cctv_auth", 0).getString("api_base", null));
    }

    @Test
    public void textRowsKeepOnlyValidTrimmedInput() {
        SettingsActivity a = settings();
        edit(a, "RTMP 服务器地址", "http://127.0.0.1/live");
        assertEquals("必须以 rtmp:// 开头", ShadowToast.getTextOfLatestToast());
        edit(a, "API 服务器地址", "ftp://127.0.0.1");
        edit(a, "MinIO 端点", "127.0.0.1:9000");
        assertEquals("必须以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("server_url") || prefs.contains("api_base") || prefs.contains("minio_endpoint"));
        assertEquals("rtmp://203.0.113.10/live", value(a, "RTMP 服务器地址"));

        // Surrounding spaces are trimmed before the prefix check and before saving.
        edit(a, "RTMP 服务器地址", "  rtmp://127.0.0.1/live ");
        edit(a, "MinIO 端点", "https://127.0.0.1:9000");
        edit(a, "Bucket 名称", "b1");
        assertEquals("rtmp://127.0.0.1/live", prefs.getString("server_url", null));
        assertEquals("https://127.0.0.1:9000", prefs.getString("minio_endpoint", null));
        assertEquals("b1", prefs.getString("minio_bucket", null));
    }

    @Test
    public void savedTypesMatchWhatListReads() {
        SettingsActivity a = settings();
        // 矮窗口里上下滚动：复用的开关行不把新行的值写进上一项的设置
        RecyclerView rv = a.findViewById(R.id.recyclerSettings);
        // At 300 px only a few rows fit, so 60 scrolls of 100 px down and then back up make the
        // list rebind recycled switch views to other rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 300);
        for (int dy : new int[]{100, -100}) {
            for (int i = 0; i < 60; i++) rv.scrollBy(0, dy);
        }
        for (String k : new String[]{"auto_stream", "local_loop_record", "cloud_record", "motion_detection"}) {
            assertFalse(k, prefs.contains(k));
        }
        row(a, "开机自动推流").performClick();
        choose(a, "画质档位", 0);
        choose(a, "录像存储上限", 1);
        choose(a, "分段时长", 0);
        // One DOWN, MOVE, UP drag from the slider's middle to its last pixel (w - 1) at y = 5 must
        // store the top value 100.
        View slider = row(a, "灵敏度").findViewById(R.id.sliderWidget);
        long t = SystemClock.uptimeMillis();
        int w = slider.getWidth();
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, act, act == MotionEvent.ACTION_DOWN ? w / 2f : w - 1, 5, 0));
        }

        // Each key is read with its own type. The default true makes a missing auto_stream fail;
        // video_quality and segment_duration are strings, max_recording_mb is a long and
        // motion_sensitivity is an int.
        assertFalse(prefs.getBoolean("auto_stream", true));
        assertEquals("original", prefs.getString("video_quality", null));
        assertEquals(1024L, prefs.getLong("max_recording_mb", 0));
        assertEquals("60", prefs.getString("segment_duration", null));
        assertEquals(100, prefs.getInt("motion_sensitivity", 0));

        // A new activity reads the keys back, and SharedPreferences getters throw
        // ClassCastException on a value of another type, so this catches a writer/reader mismatch.
        // Choices 0, 1, 0 map back as "original" to 极清, 1024 to "1 GB" and "60" to "1 分钟".
        SettingsActivity b = settings();
        assertEquals("极清 (原画/局域网)", value(b, "画质档位"));
        assertEquals("1 GB", value(b, "录像存储上限"));
        assertEquals("1 分钟", value(b, "分段时长"));
    }

    @Test
    public void logsNewestFirstKeepLast200AndRefreshEvery2s() {
        LogCollector.clear();
        // i from 0 to 200 adds 201 entries, but only the newest 200 are shown, newest first: n200
        // is first, n1 is last and n0 is dropped.
        for (int i = 0; i <= 200; i++) LogCollector.add("T", "n" + i);
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView tv = a.findViewById(R.id.tvLogs);
        String[] lines = tv.getText().toString().split("\n");
        assertEquals(200, lines.length);
        assertTrue(lines[0].endsWith("[T] n200") && lines[199].endsWith("[T] n1"));

        LogCollector.add("T", "new");
        // Moving the looper clock 2000 ms ahead runs the periodic refresh, which must show the new
        // entry on top without reopening the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(tv.getText().toString().split("\n")[0].endsWith("[T] new"));
    }

    @Test
    public void copyAndClearLogs() {
        LogCollector.clear();
        LogCollector.add("T", "a");
        LogCollector.add("T", "b");
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView tv = a.findViewById(R.id.tvLogs);
        a.findViewById(R.id.btnCopy).performClick();
        // The toast counts entries, so two entries give "已复制 2 行日志", and the clipboard must hold
        // exactly the shown text.
        assertEquals("已复制 2 行日志", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(tv.getText().toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.btnClear).performClick();
        assertEquals("", tv.getText().toString());
        a.findViewById(R.id.btnCopy).performClick();
        assertEquals("日志为空", ShadowToast.getTextOfLatestToast());
    }
}
