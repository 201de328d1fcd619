/*
 * Exercises CameraService directly through a Robolectric ServiceController against the local
 * backend from TestEnv. setUp stores credentials for one bound device before each test. Tests
 * advance the paused main looper with idle() to fire the service's timers, in particular the
 * 30-second heartbeat, and use TestEnv.waitFor for work done on network threads. They then assert
 * through the service getters, counted log lines, notification titles and server-side state. A few
 * private methods are reached by reflection to feed commands or force a heartbeat, and the static
 * helpers are shared with CameraFragmentTest.
 */
package com.seltavik.cctv;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.pedro.library.base.Camera2Base;
import com.pedro.library.view.OpenGlView;
import com.seltavik.cctv.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** CameraService：前台通知、推流、心跳、远程命令、移动侦测、循环录制与云上传。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraServiceTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }
    BackendStandIn srv;
    BackendStandIn.Device dev;
    /**
     * Set by create(). tearDown destroys whichever service it points to last.
     */
    ServiceController<CameraService> sc;

    @Before
    public void setUp() {
        srv = TestEnv.server();
        TestEnv.pointAppAtLocalhost(app());
        srv.createUser("u", "p");
        dev = srv.bindDevice("u", "uuid-1", "客厅");
        // Stored credentials let the service publish and send authenticated heartbeats without a
        // login step.
        auth().edit().putString("stream_key", dev.streamKey).putString("session_token", dev.sessionToken)
                .putString("device_id", "" + dev.deviceId).putString("device_token", "dt").commit();
        shadowOf(app()).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // 2 GB 可用
        LogCollector.clear();
        // Set through a static call, so the frame is reset here and in tearDown to keep a test's
        // image from carrying into the next one.
        Camera2Base.setLensImage(null);
    }

    @After
    public void tearDown() {
        if (sc != null) sc.destroy();
        Camera2Base.setLensImage(null);
    }

    static SharedPreferences auth() { return app().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE); }
    static SharedPreferences prefs() { return app().getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE); }
    /**
     * idleFor advances the main looper's clock and runs every task due within that window, which
     * fires service timers without real waiting.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Counts collected log lines that contain s. Assertions therefore depend on the exact log
     * wording, and counts build up from the clear() in setUp.
     */
    static long logs(String s) { return LogCollector.getLogs().stream().filter(l -> l.contains(s)).count(); }

    /**
     * Returns the title of the notification posted under this id, or null if none is posted.
     */
    static String note(int id) {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    CameraService create(boolean autoStream) {
        // commit rather than apply, so onCreate already sees the flag.
        prefs().edit().putBoolean("auto_stream", autoStream).commit();
        sc = Robolectric.buildService(CameraService.class).create();
        return sc.get();
    }

    CameraService streaming() {
        CameraService s = create(false);
        s.startStream();
        // Also waits for the first successful heartbeat, so a test starting from here has exactly
        // one "发送成功" log line.
        TestEnv.waitFor(() -> srv.isPublishing(dev.streamKey) && logs("发送成功") == 1);
        return s;
    }

    @Test
    public void foregroundAutoStreamHeartbeatAndLoopRecording() {
        // Ten-second segments over about 31.5 s of looper time (1.5 s plus 30 s) give segment
        // starts near 0, 10, 20 and 30 s, which is the four "开始录制" lines asserted below.
        prefs().edit().putString("segment_duration", "10").commit();
        CameraService s = create(true);
        // startCommand is what puts the service in the foreground with its notification.
        sc.startCommand(0, 1);
        assertEquals("手机看家", String.valueOf(shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        idle(1500);
        TestEnv.waitFor(() -> srv.isPublishing(dev.streamKey) && s.isStreaming() && s.isRecording() && logs("发送成功") == 1);
        assertTrue(dev.online());
        // One heartbeat period later, the second heartbeat is sent.
        idle(30_000);
        TestEnv.waitFor(() -> logs("发送成功") == 2);
        assertEquals(4, logs("开始录制"));
        assertTrue(new File(app().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "手机看家").list().length > 0);
    }

    @Test
    public void streamRetriesAtMostThreeTimes() {
        // A wrong stream key makes every connection attempt fail, which exercises the retry limit.
        auth().edit().putString("stream_key", "sk_wrong").commit();
        create(false).startStream();
        // Each round waits for the nth failure and then advances 10 s so that the next retry can
        // fire. After the fourth failure, a further 60 s shows no fifth attempt: one initial
        // connect plus three automatic reconnects.
        for (int i = 1; i <= 4; i++) {
            int n = i;
            TestEnv.waitFor(() -> logs("连接失败") == n);
            idle(10_000);
        }
        idle(60_000);
        assertEquals(4, logs("开始连接"));
        assertEquals(3, logs("自动重连"));
    }

    @Test
    public void heartbeat401ClearsIdentityAndStopsStreaming() {
        CameraService s = streaming();
        // Changing the token on the server side makes the next heartbeat come back as 401.
        dev.sessionToken = "revoked";
        idle(30_000);
        TestEnv.waitFor(() -> !s.isStreaming() && !auth().contains("stream_key"));
        for (String k : new String[]{"session_token", "device_token", "device_id"}) assertFalse(auth().contains(k));
    }

    @Test
    public void offlineAfterThreeFailedHeartbeatsThenRecovered() {
        // Nothing listens on port 1, so every heartbeat fails. The offline notice appears only at
        // the third failure, and the recovery notice follows the first success after api_base is
        // restored.
        auth().edit().putString("api_base", "http://127.0.0.1:1").commit();
        create(false).startStream();
        TestEnv.waitFor(() -> logs("心跳] 发送失败") == 1);
        idle(30_000);
        TestEnv.waitFor(() -> logs("心跳] 发送失败") == 2);
        assertNull(note(CameraService.OFFLINE_NOTIFICATION_ID));
        idle(30_000);
        TestEnv.waitFor(() -> "设备离线".equals(note(CameraService.OFFLINE_NOTIFICATION_ID)));
        auth().edit().putString("api_base", TestEnv.API).commit();
        idle(30_000);
        TestEnv.waitFor(() -> "设备已恢复在线".equals(note(CameraService.OFFLINE_NOTIFICATION_ID)));
    }

    @Test
    public void signedCommandsFromHeartbeatRun() throws Exception {
        CameraService s = streaming();
        // Remote "low" quality yields width 640, matching the 640 x 360 label the fragment shows.
        srv.queueCommand(dev.deviceId, "set_quality", "low");
        idle(30_000);
        TestEnv.waitFor(() -> s.getCurrentResolution().getWidth() == 640 && s.isStreaming());
        srv.queueCommand(dev.deviceId, "stop_stream", null);
        srv.queueCommand(dev.deviceId, "start_stream", null);
        idle(30_000);
        TestEnv.waitFor(() -> logs("收到开始推流命令") == 1 && s.isStreaming());
        // Records the heartbeat count so the loop below can tell when the forced beat's reply has
        // been handled.
        long beats = logs("发送成功");
        srv.queueCommand(dev.deviceId, "stop_stream", null);
        // 心跳回复在网络线程处理；命令只在主线程执行，主线程空转前相机不动
        Method beat = CameraService.class.getDeclaredMethod("sendHeartbeat");
        beat.setAccessible(true);
        beat.invoke(s);
        // Waits in real time, up to 20 s, for the forced heartbeat to log success, and fails the
        // test if the deadline passes.
        for (long end = System.currentTimeMillis() + 20_000; logs("发送成功") == beats; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // A short real pause with the main looper not idled: the queued stop has not run, so
        // streaming is still on.
        Thread.sleep(300);
        assertTrue(s.isStreaming());
        TestEnv.waitFor(() -> logs("收到停止推流命令") == 2 && !s.isStreaming());
    }

    /**
     * Builds a set_quality command. With a key, it signs "set_quality|ts" using HMAC-SHA256 keyed
     * by "cmd:" plus the key and attaches the lowercase hex digest. A null key gives an unsigned
     * command.
     */
    static JSONObject cmd(String quality, long ts, String key) throws Exception {
        JSONObject c = new JSONObject().put("action", "set_quality").put("quality", quality).put("ts", ts);
        if (key == null) return c;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(("cmd:" + key).getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(("set_quality|" + ts).getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return c.put("signature", hex);
    }

    @Test
    public void onlyFreshValidlySignedCommandsRun() throws Exception {
        CameraService s = create(false);
        long now = System.currentTimeMillis() / 1000;
        // Only the first command is both signed with the session token and fresh: the second is
        // unsigned, the third is 70 s old, and the fourth uses another key. So a 50 s age is
        // accepted and 70 s is not, and only "medium" (width 854) is applied.
        JSONArray cmds = new JSONArray().put(cmd("medium", now - 50, dev.sessionToken))
                .put(cmd("low", now, null)).put(cmd("ultra", now - 70, dev.sessionToken))
                .put(cmd("original", now, "other-token"));
        Method m = CameraService.class.getDeclaredMethod("handleRemoteCommands", JSONArray.class);
        m.setAccessible(true);
        m.invoke(s, cmds);
        assertEquals("medium", prefs().getString("video_quality", null));
        assertEquals(854, s.getCurrentResolution().getWidth());
    }

    /**
     * A 64 x 64 frame filled with a single grey level, fed to the camera as the lens image.
     */
    static Bitmap grey(int v) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(v, v, v));
        return b;
    }

    @Test
    public void motionOverThresholdRecordsReportsAndAlerts() {
        prefs().edit().putBoolean("motion_detection", true).putInt("motion_sensitivity", 50).commit();
        CameraService s = create(false);
        Camera2Base.setLensImage(grey(0x80));
        idle(4000); // 两帧相同画面
        Camera2Base.setLensImage(grey(0x80 + 12)); // 差 12，阈值 (100-50)*0.3+5=20
        idle(2000);
        assertFalse(s.isRecording());
        assertNull(note(CameraService.MOTION_NOTIFICATION_ID));
        // 0xFF against the previous 0x8C is a difference of 115, far above the threshold of 20.
        Camera2Base.setLensImage(grey(0xFF));
        idle(2000);
        assertTrue(s.isRecording());
        assertEquals("移动侦测报警", note(CameraService.MOTION_NOTIFICATION_ID));
        TestEnv.waitFor(() -> srv.motionEvents().size() == 1);
        // After 15 s with no new motion, the recording that motion started has stopped.
        idle(15_000);
        assertFalse(s.isRecording());
        // 推流中循环录制在跑：移动侦测的 15 秒计时不结束循环分段
        s.startStream();
        TestEnv.waitFor(() -> srv.isPublishing(dev.streamKey) && s.isRecording());
        // Grey 0 against the previous 0xFF is another large change, which produces the second
        // motion event.
        Camera2Base.setLensImage(grey(0));
        idle(2000);
        TestEnv.waitFor(() -> srv.motionEvents().size() == 2);
        idle(15_000);
        assertTrue(s.isRecording());
    }

    /** 推流、循环录制中预览 surface 重建：当前分段结束并交给上传，重建后继续推流和录制 */
    @Test
    public void recreatedSurfaceFinishesSegmentAndKeepsStreaming() {
        prefs().edit().putBoolean("cloud_record", true).commit(); // MinIO 未配置：上传以失败回调结束
        CameraService s = streaming();
        OpenGlView view = new OpenGlView(app());
        s.setPreviewView(view);
        // Calling every registered callback's surfaceCreated simulates the preview surface being
        // rebuilt while streaming and recording.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
        }
        idle(0);
        // idle(0) runs the posted segment finish. With no MinIO settings, the upload's failure is
        // logged exactly once.
        assertEquals(1, logs("云上传失败: MinIO not configured"));
        TestEnv.waitFor(() -> s.isStreaming() && s.isRecording() && srv.isPublishing(dev.streamKey));
    }

    @Test
    public void finishedSegmentUploadsToS3() throws Exception {
        // try-with-resources shuts the S3 server down before the unreachable-endpoint part below.
        try (TestEnv.S3 s3 = TestEnv.startS3("ak", "sk")) {
            prefs().edit().putBoolean("cloud_record", true).putString("minio_endpoint", s3.endpoint())
                    .putString("minio_access_key", "ak").putString("minio_secret_key", "sk")
                    .putString("minio_bucket", "cctv").commit();
            CameraService s = streaming();
            File dir = new File(app().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "手机看家");
            // Waits for the first loop segment to exist with data. Stopping the stream then
            // finishes it, and it is uploaded as bucket/streamKey/fileName.
            TestEnv.waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
            String name = dir.listFiles()[0].getName();
            s.stopStream();
            TestEnv.waitFor(() -> logs("云上传成功: cctv/" + dev.streamKey + "/" + name) == 1);
            assertTrue(s3.store().blobExists("cctv", dev.streamKey + "/" + name));
        }
        // S3 连不上：停止录像照常返回，失败经回调写进日志
        sc.destroy();
        prefs().edit().putString("minio_endpoint", "http://127.0.0.1:1").commit();
        CameraService t = create(false);
        // Recording starts and stops with no waiting in between, and stopRecord returns even
        // though the endpoint refuses connections.
        t.startRecord();
        t.stopRecord();
        TestEnv.waitFor(() -> logs("云上传失败") == 1);
    }
}
