/*
 * Runs as a foreground Android service that owns the camera and encoder, pushes an RTMP stream to
 * a configured server, and copies the encoded output into a FlvMuxer for local-network viewers.
 * Around the stream it adds a periodic heartbeat that reports status and carries HMAC-signed
 * remote commands, fixed-length loop recording with optional upload, frame-difference motion
 * detection, a local HTTP server, a P2P manager and a tunnel client. Device identity (stream_key,
 * session_token, api_base) comes from the "cctv_auth" preferences and behaviour comes from
 * "cctv_prefs". A 401 heartbeat reply wipes that identity and stops streaming. The heartbeat,
 * loop-recording, motion-check and stream-retry timers all run on one main-looper Handler. UI code
 * binds through LocalBinder and calls the public methods directly.
 */
package com.seltavik.cctv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import androidx.core.app.NotificationCompat;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.encoder.video.VideoEncoder;
import com.pedro.library.base.Camera2Base;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;
import com.pedro.library.view.TakePhotoCallback;
import com.seltavik.cctv.p2p.P2PManager;
import com.seltavik.cctv.storage.LocalRecorder;
import com.seltavik.cctv.storage.MinioUploader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台摄像头+RTMP推流+移动侦测+本地录制+P2P+公网隧道服务
 */
public class CameraService extends Service implements ConnectChecker {

    private static final String TAG = "CameraService";
    public static final String CHANNEL_ID = "cctv_channel";
    public static final String MOTION_CHANNEL_ID = "motion_alert";
    /**
     * Three distinct notification ids: 1 is the ongoing foreground notification that
     * updateNotification rewrites, 2 is the motion alert, and 3 is the offline/recovered status.
     * Because the ids differ, each post replaces only a notification of its own kind.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final int MOTION_NOTIFICATION_ID = 2;
    public static final int OFFLINE_NOTIFICATION_ID = 3;

    /**
     * Replaced wholesale by initCamera and initCameraWithSurface, which stop the previous instance
     * first. Anything holding on to an old instance would be driving a stopped camera.
     */
    private RtmpCamera2 rtmpCamera;
    private LocalRecorder localRecorder;
    private MinioUploader minioUploader;
    /**
     * True only after prepareVideo and prepareAudio both succeeded on the current rtmpCamera.
     * Streaming, recording, flash, snapshots and motion checks all bail out while it is false.
     */
    private boolean isPrepared = false;
    private final IBinder binder = new LocalBinder();
    /**
     * A single main-looper handler shared by every scheduled task, so onDestroy can drop all of
     * them with one removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 移动侦测
    private Bitmap lastFrame = null;
    private boolean motionDetectionEnabled = false;
    /**
     * A 0–100 setting that processMotionFrame turns into a difference threshold. The default of 50
     * gives (100-50)*0.3+5 = 20 grey levels.
     */
    private int motionSensitivity = 50;
    /**
     * Set on the first detection and cleared by motionStopRunnable once 15 s pass without further
     * motion. It keeps repeat detections from restarting the recording or re-sending alerts.
     */
    private boolean isMotionRecording = false;
    /**
     * The pending end-of-motion timer. Each detection cancels and replaces it, so the recording
     * window keeps extending while motion continues.
     */
    private Runnable motionStopRunnable = null;
    private static final int MOTION_CHECK_INTERVAL_MS = 2000;
    private static final int MOTION_RECORD_DURATION_MS = 15000;
    /**
     * Frames are scaled to 32x32 before comparison, giving 1024 pixels per check every 2 s.
     */
    private static final int MOTION_BITMAP_SIZE = 32;

    // 本地循环录制
    private boolean localLoopRecord = true;
    /**
     * Gates uploadIfEnabled. With it false, finished segments stay only on local storage.
     */
    private boolean cloudRecord = false;
    /**
     * Length of each loop-recording segment in seconds, loaded from a string preference.
     */
    private int segmentDurationSec = 300;
    /**
     * Path of the file currently being recorded. It is used to upload that file once recording
     * stops and is sent in motion reports. It is null when no recording is known to be running.
     */
    private String currentRecordPath = null;
    private Runnable loopRecordTask = null;

    // HTTP
    private LocalHttpServer httpServer;
    /**
     * Also sent as lan_port in the heartbeat and handed to the tunnel client as the local port it
     * forwards to.
     */
    private static final int HTTP_SERVER_PORT = 8084;
    /**
     * Shared by heartbeat and motion reports. A request gives up after 10 s without connecting or
     * without reading data.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    // 心跳 & 重连
    private Runnable heartbeatTask = null;
    /**
     * Each heartbeat also renews the 10-minute wake lock, so while streaming the lock is renewed
     * well before it times out.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 30000;
    /**
     * Counts automatic restart attempts since the last successful connection. It is cleared by
     * onConnectionSuccess and stopStream, and capped by MAX_STREAM_RETRIES.
     */
    private int streamRetryCount = 0;
    private static final int MAX_STREAM_RETRIES = 3;
    /**
     * Set by stopStream and session revocation and cleared by startStream. While true, disconnects
     * and failures schedule no retries.
     */
    private boolean userStoppedStream = false;

    // 心跳累计失败计数，恢复成功时发"已恢复"通知
    private int heartbeatFailCount = 0;
    /**
     * Three failed heartbeats in a row, whether network errors or non-401 error replies, trigger
     * one offline notice. wasOfflineNotified keeps it from repeating and enables the "recovered"
     * notice.
     */
    private static final int MAX_HEARTBEAT_FAILS = 3;
    private boolean wasOfflineNotified = false;

    // P2P和隧道
    private P2PManager p2pManager;
    /**
     * Null when the device has no session token or after the session was revoked.
     */
    private TunnelClient tunnelClient;

    // WakeLock
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept so onDestroy can unregister it. It is left null when registration threw.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    // 闪光灯状态
    private boolean isFlashOn = false;

    // 当前绑定的预览 view
    private OpenGlView currentPreviewView = null;
    // 防止重复初始化（surfaceCreated 多发 / 连续状态变化导致并发 prepare）
    private boolean cameraInitializing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created before anything else because initCamera, called below, already
        // posts notifications on them.
        createNotificationChannel();
        localRecorder = new LocalRecorder(this);
        minioUploader = new MinioUploader(this);
        // Settings are loaded before initCamera so motionDetectionEnabled is known when
        // preparation succeeds and motion checks can start right away.
        loadMotionSettings();
        acquireWakeLock();
        startHttpServer();

        // 初始化摄像头
        initCamera();

        // 启动P2P透传
        p2pManager = new P2PManager(this);
        // The P2P manager gets the session token only when the device is bound; it is started
        // either way.
        String p2pToken = getSharedPreferences("cctv_auth", MODE_PRIVATE).getString("session_token", null);
        if (p2pToken != null) {
            p2pManager.setSessionToken(p2pToken);
        }
        p2pManager.start();

        // 启动公网隧道客户端（需要已绑定）
        startTunnelClient();

        // 注册网络变化回调：网络重新可用时立即重置指数退避
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                // When a default network becomes available, the tunnel client's reconnect backoff
                // is reset so it retries at once instead of waiting out a long delay.
                cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (tunnelClient != null) {
                            tunnelClient.resetBackoff();
                        }
                    }
                });
            }
        } catch (Exception e) {
            networkCallback = null; // 未注册成功，销毁时不注销
            android.util.Log.w(TAG, "注册网络回调失败: " + e.getMessage());
        }

        // Auto-streaming is scheduled last, after the camera, servers and tunnel have been set up.
        scheduleAutoStreamIfEnabled();
    }

    /** 启动/重启公网隧道客户端 */
    private void startTunnelClient() {
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String token = auth.getString("session_token", null);
        // Without a session token there is nothing to authenticate the tunnel with, so no client
        // is created and tunnelClient keeps its old value.
        if (token == null || token.isEmpty()) {
            LogCollector.add("隧道", "未绑定设备，跳过隧道客户端");
            return;
        }
        String apiBase = auth.getString("api_base", "https://203.0.113.10:8083");
        // Any earlier client is stopped first so only one tunnel connection runs after a restart.
        if (tunnelClient != null) tunnelClient.stop();
        // Opens the tunnel toward api_base on TUNNEL_PORT and forwards traffic to the local HTTP
        // server's port, authenticated by the session token.
        tunnelClient = new TunnelClient(apiBase, TUNNEL_PORT, HTTP_SERVER_PORT, token);
        tunnelClient.start();
    }

    /** 隧道端口 */
    private static final int TUNNEL_PORT = 8085;

    /**
     * Public entry for the auto-stream polling loop. Each retry re-enters this method, so turning
     * off "auto_stream" or unbinding the device ends the loop at the next check.
     */
    public void scheduleAutoStreamIfEnabled() {
        // 优先级一：检查"自动推流"开关，关闭则不启动
        SharedPreferences prefs = getSharedPreferences("cctv_prefs", MODE_PRIVATE);
        if (!prefs.getBoolean("auto_stream", true)) {
            LogCollector.add("推流", "自动推流已关闭，等待手动开启");
            return;
        }

        // 优先级二：检查设备是否已绑定
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String streamKey = auth.getString("stream_key", null);
        if (streamKey == null || streamKey.isEmpty()) {
            LogCollector.add("推流", "未绑定设备，跳过自动推流");
            return;
        }

        // Every attempt waits 1.5 s first, so the real retry gaps are 1000+1500 = 2.5 s while
        // waiting for preview and 2000+1500 = 3.5 s while the encoder is unprepared. An
        // already-running stream ends the loop without doing anything.
        handler.postDelayed(() -> {
            if (rtmpCamera != null && isPrepared) {
                if (rtmpCamera.isStreaming()) return;
                // 等待预览就绪，1 秒后重试
                if (!rtmpCamera.isOnPreview()) {
                    LogCollector.add("推流", "等待预览就绪...");
                    handler.postDelayed(this::scheduleAutoStreamIfEnabled, 1000);
                    return;
                }
                LogCollector.add("推流", "自动推流启动");
                startStream();
            } else {
                // 编码器还没准备好，2 秒后重试
                handler.postDelayed(this::scheduleAutoStreamIfEnabled, 2000);
            }
        }, 1500);
    }

    /**
     * Creates the lock once and then re-acquires it with a timeout on each call. Because it is not
     * reference counted, repeated acquires only extend the deadline and one release frees it.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CCTV::CameraServiceWakeLock");
                wakeLock.setReferenceCounted(false); // 再次 acquire 只续期
            }
            // 10 * 60 * 1000 = 600000 ms. If heartbeats stop, the lock expires on its own after
            // ten minutes.
            wakeLock.acquire(10 * 60 * 1000L); // 最长10分钟，心跳时续期
            Log.i(TAG, "WakeLock acquired (10min)");
        }
    }

    /**
     * The field is cleared after release so the next acquireWakeLock builds a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.i(TAG, "WakeLock released");
        }
    }

    /**
     * Reads the recording options (loop recording, cloud upload, segment length) as well as the
     * motion settings. restartWithNewConfig calls it again to pick up edits.
     */
    private void loadMotionSettings() {
        SharedPreferences prefs = getSharedPreferences("cctv_prefs", MODE_PRIVATE);
        motionDetectionEnabled = prefs.getBoolean("motion_detection", false);
        motionSensitivity = prefs.getInt("motion_sensitivity", 50);
        localLoopRecord = prefs.getBoolean("local_loop_record", true);
        cloudRecord = prefs.getBoolean("cloud_record", false);
        // The segment length is stored as a string. The default "300" gives five-minute segments.
        segmentDurationSec = Integer.parseInt(prefs.getString("segment_duration", "300"));
    }

    /** 读取画质设置 */
    private String getQualityMode() {
        // Read fresh on every call, so a new "video_quality" value affects the next resolution and
        // bitrate choice without a restart.
        return getSharedPreferences("cctv_prefs", MODE_PRIVATE).getString("video_quality", "high");
    }

    /**
     * Unknown modes get the same label as "high", matching the default branch in
     * pickBestResolution.
     */
    public String getQualityLabel() {
        switch (getQualityMode()) {
            case "ultra": return "超清";
            case "high":  return "高清";
            case "medium": return "标清";
            case "low":   return "流畅";
            case "original": return "原画";
            default: return "高清";
        }
    }

    /**
     * Builds a camera that is not bound to any view: RtmpCamera2 gets the service as context and
     * as its ConnectChecker. The muxer is created once and reused across camera rebuilds.
     */
    private void initCamera() {
        if (rtmpCamera != null) {
            try { rtmpCamera.stopPreview(); } catch (Exception ignored) {}
            try { rtmpCamera.stopCamera(); } catch (Exception ignored) {}
        }
        // 创建 FlvMuxer
        if (flvMuxer == null) flvMuxer = new FlvMuxer();
        // A new camera object is created even after a failed preparation. isPrepared is what
        // records whether it is usable.
        rtmpCamera = new RtmpCamera2(this, this);
        try {
            Size bestRes = pickBestResolution();
            int bitrate = calculateBitrate(bestRes.getWidth(), bestRes.getHeight());
            Log.i(TAG, "initCamera: " + bestRes.getWidth() + "x" + bestRes.getHeight() + " bitrate=" + bitrate);
            // Video is prepared at the chosen size, 20 fps, the derived bitrate and rotation 90.
            boolean videoOk = rtmpCamera.prepareVideo(bestRes.getWidth(), bestRes.getHeight(),
                    20, bitrate, 90);
            boolean audioOk = rtmpCamera.prepareAudio();
            Log.i(TAG, "prepareVideo=" + videoOk + " prepareAudio=" + audioOk);
            // Both encoders must succeed. With audio missing, isPrepared stays false and streaming
            // and recording are refused.
            if (videoOk && audioOk) {
                isPrepared = true;
                // 启动内部 GL surface 的预览
                try {
                    // A preview failure is only logged, so isPrepared can be true while
                    // isOnPreview() is false. In that case auto-stream keeps polling for preview.
                    rtmpCamera.startPreview();
                    Log.i(TAG, "内部 GL surface 已创建");
                } catch (Exception e) {
                    Log.w(TAG, "startPreview 失败: " + e.getMessage());
                }
                updateNotification("摄像头就绪 " + bestRes.getWidth() + "x" + bestRes.getHeight());
                if (motionDetectionEnabled) startMotionDetection();
            } else {
                isPrepared = false;
                Log.e(TAG, "prepare failed video=" + videoOk + " audio=" + audioOk);
                updateNotification("编码器准备失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "initCamera error", e);
            updateNotification("摄像头初始化失败: " + e.getMessage());
        }
    }

    /**
     * 选择最佳分辨率：不超过当前画质像素上限的最大分辨率。
     */
    private Size pickBestResolution() {
        // Resolutions come from whichever lens is active. An empty or missing list falls back to
        // 1280x720 without consulting the quality mode.
        List<Size> sizes = rtmpCamera.isFrontCamera() ?
                rtmpCamera.getResolutionsFront() : rtmpCamera.getResolutionsBack();
        if (sizes == null || sizes.isEmpty()) return new Size(1280, 720);

        String mode = getQualityMode();
        long maxPixels;
        // Each quality mode caps the total pixel count, not width and height separately.
        // "original" has no cap, and unknown modes get the "high" cap.
        switch (mode) {
            case "ultra":   maxPixels = 2073600L; break;  // 1920x1080
            case "medium":  maxPixels = 409920L; break;   // 854x480
            case "low":     maxPixels = 230400L; break;   // 640x360
            case "original":maxPixels = Long.MAX_VALUE; break;
            case "high":
            default:        maxPixels = 921600L; break;   // 1280x720
        }

        Size best = null;
        long bestPixels = 0;
        // Keeps the largest area not above the cap; on equal areas the first one in the list wins.
        // For example, with the "high" cap of 921600 and sizes 1920x1080 (2073600), 1280x720
        // (921600) and 640x480 (307200), it picks 1280x720.
        for (Size s : sizes) {
            long p = (long) s.getWidth() * s.getHeight();
            if (p <= maxPixels && p > bestPixels) {
                best = s;
                bestPixels = p;
            }
        }
        // 如果都超限，选列表最后一项（兜底）
        return best != null ? best : sizes.get(sizes.size() - 1);
    }

    /** 根据分辨率和画质模式计算推荐码率 */
    private int calculateBitrate(int width, int height) {
        // Picks a bitrate by pixel-count tier. For example, 1280x720 is 921600 pixels, which meets
        // the 1280*720 tier and gives 1.2 Mbps in normal modes. 854x480 (409920) gives 600 kbps,
        // and anything smaller gives 400 kbps.
        long pixels = (long) width * height;
        String mode = getQualityMode();
        // In "original" mode the tiers are higher: 1920x1080 gets 3 Mbps instead of 2.5 Mbps, and
        // anything below 1080p still gets 1.5 Mbps.
        if ("original".equals(mode)) {
            // 原画：像素越多码率越高
            if (pixels >= 3840 * 2160) return 10000000;       // 10 Mbps
            if (pixels >= 2560 * 1440) return 6000000;        // 6 Mbps
            if (pixels >= 1920 * 1080) return 3000000;        // 3 Mbps
            return 1500000;                                   // 1.5 Mbps
        }
        // 常规画质
        if (pixels >= 1920 * 1080) return 2500000;
        if (pixels >= 1280 * 720) return 1200000;
        if (pixels >= 854 * 480) return 600000;
        return 400000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Camera setup happens in onCreate. Here the service only promotes itself to the
        // foreground, which it does on every start command.
        startForeground(NOTIFICATION_ID, buildNotification("正在启动监控服务..."));
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // rebuilds everything and re-schedules auto-streaming.
        return START_STICKY;
    }

    public boolean isStreaming() {
        return rtmpCamera != null && rtmpCamera.isStreaming();
    }

    public boolean isRecording() {
        return rtmpCamera != null && rtmpCamera.isRecording();
    }

    public boolean isOnPreview() {
        return rtmpCamera != null && rtmpCamera.isOnPreview();
    }

    /**
     * Recomputes the size from the current quality setting and lens instead of reading it from the
     * encoder. After a quality change without a restart it shows what the next preparation would
     * use. It returns 0x0 when no camera exists.
     */
    public Size getCurrentResolution() {
        if (rtmpCamera == null) return new Size(0, 0);
        return pickBestResolution();
    }

    public void startStream() {
        // Silently refuses while the camera is unprepared. Callers such as scheduleStreamRetry and
        // the auto-stream loop check isPrepared themselves before calling.
        if (rtmpCamera == null || !isPrepared) return;
        if (rtmpCamera.isStreaming()) {
            LogCollector.add("推流", "已经在推流中，跳过");
            return;
        }
        // 从 SharedPreferences 读取绑定凭证
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String streamKey = auth.getString("stream_key", null);
        if (streamKey == null || streamKey.isEmpty()) {
            Log.e(TAG, "未配置 stream_key，请先登录");
            LogCollector.add("推流", "错误：未配置 stream_key");
            updateNotification("推流失败: 未登录");
            return;
        }
        // The RTMP base URL comes from "server_url" in "cctv_prefs", so it can differ from the
        // api_base used for heartbeats.
        String rtmpBase = getSharedPreferences("cctv_prefs", MODE_PRIVATE)
                .getString("server_url", "rtmp://203.0.113.10/live");
        String sessionToken = auth.getString("session_token", null);
        // 通过 URL query param 传递 token
        String rtmpUrl = rtmpBase + "/" + streamKey;
        if (sessionToken != null && !sessionToken.isEmpty()) {
            rtmpUrl += "?token=" + sessionToken;
        }
        LogCollector.add("推流", "开始连接: " + rtmpBase);
        // 检查是否需要重新 prepare 编码器
        if (!isPrepared && rtmpCamera != null) {
            Size res = pickBestResolution();
            int bitrate = calculateBitrate(res.getWidth(), res.getHeight());
            boolean videoOk = rtmpCamera.prepareVideo(res.getWidth(), res.getHeight(), 20, bitrate, 90);
            boolean audioOk = rtmpCamera.prepareAudio();
            if (!videoOk || !audioOk) {
                android.util.Log.e(TAG, "重新 prepare 失败 video=" + videoOk + " audio=" + audioOk);
                LogCollector.add("推流", "编码器重建失败");
                return;
            }
            isPrepared = true;
            android.util.Log.i(TAG, "编码器已重新 prepare");
        }
        // The muxer gets the same dimensions and bitrate the encoder was prepared with, both
        // derived from pickBestResolution and calculateBitrate, and is reset before the new stream
        // begins.
        if (flvMuxer != null) {
            Size r = pickBestResolution();
            flvMuxer.setVideoParams(r.getWidth(), r.getHeight(), 20.0F, calculateBitrate(r.getWidth(), r.getHeight()));
            flvMuxer.reset();
        }
        // Cleared before connecting so that disconnects of this new stream are retried again.
        userStoppedStream = false;
        try {
            rtmpCamera.startStream(rtmpUrl);
            // The tee is attached after startStream. The heartbeat then starts, and loop recording
            // starts if enabled.
            installEncoderTee();
            startHeartbeat();
            if (localLoopRecord) startLoopRecord();
            LogCollector.add("推流", "推流启动命令已发送");
        } catch (Exception e) {
            android.util.Log.e(TAG, "startStream failed", e);
            LogCollector.add("推流", "启动失败: " + e.getMessage());
            updateNotification("推流启动失败: " + e.getMessage());
            // A start that throws is retried after 5 s and counts against the same three-attempt
            // budget as disconnects.
            scheduleStreamRetry(5000);
        }
    }

    /** 局域网 FLV 复用器 */
    private FlvMuxer flvMuxer;

    /** 推流启动后把编码器输出分流到 FlvMuxer */
    private void installEncoderTee() {
        // Reads Camera2Base's private "videoEncoder" field by reflection and hands it, with the
        // muxer, to EncoderTee. Audio is attached separately. Every failure here is only logged,
        // so the RTMP stream carries on without local-network output.
        try {
            Field f = Camera2Base.class.getDeclaredField("videoEncoder");
            f.setAccessible(true);
            Object ve = f.get(rtmpCamera);
            if (ve instanceof VideoEncoder) {
                boolean ok = EncoderTee.installVideo((VideoEncoder) ve, flvMuxer);
                LogCollector.add("局域网", ok ? "视频 tee OK" : "视频 tee 失败");
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "视频 tee 安装失败: " + e.getMessage());
        }
        try {
            boolean ok = EncoderTee.installAudio(rtmpCamera, flvMuxer);
            LogCollector.add("局域网", ok ? "音频 tee OK" : "音频 tee 失败（不影响视频）");
        } catch (Exception e) {
            android.util.Log.w(TAG, "音频 tee 安装失败: " + e.getMessage());
        }
    }

    public void stopStream() {
        LogCollector.add("推流", "用户点击停止推流");
        // Marked before the stream stops, so the onDisconnect that stopping triggers sees a user
        // stop and schedules no retry.
        userStoppedStream = true;
        streamRetryCount = 0;
        stopHeartbeat();
        // Ends the current loop segment, uploading it if enabled, while the camera is still in a
        // known state.
        stopLoopRecord();
        if (rtmpCamera != null && rtmpCamera.isStreaming()) {
            try {
                rtmpCamera.stopStream();
                LogCollector.add("推流", "推流已停止");
            } catch (Exception e) {
                Log.e(TAG, "stopStream failed", e);
                LogCollector.add("推流", "停止失败: " + e.getMessage());
            }
        }
    }

    private void scheduleStreamRetry(long delayMs) {
        // Both guards apply at scheduling time, and the user flag is checked again when the delay
        // ends because the user may stop during the wait.
        if (userStoppedStream) return;
        if (streamRetryCount >= MAX_STREAM_RETRIES) return;
        // The count rises when a retry is scheduled, not when it connects. Three failed attempts
        // in a row schedule retries 1, 2 and 3; the fourth failure returns here until
        // onConnectionSuccess or stopStream clears the count.
        streamRetryCount++;
        handler.postDelayed(() -> {
            if (userStoppedStream) return;
            if (rtmpCamera != null && !rtmpCamera.isStreaming() && isPrepared) {
                Log.i(TAG, "自动重连推流 (" + streamRetryCount + "/" + MAX_STREAM_RETRIES + ")");
                LogCollector.add("推流", "自动重连 (" + streamRetryCount + "/" + MAX_STREAM_RETRIES + ")");
                startStream();
            }
        }, delayMs);
    }

    /**
     * Starts a single recording outside the loop, used by motion detection. It does nothing when
     * any recording is already running, so motion during loop recording adds no second file.
     */
    public void startRecord() {
        if (rtmpCamera == null || !isPrepared) return;
        if (rtmpCamera.isRecording()) return;
        currentRecordPath = localRecorder.generateFilePath();
        try {
            rtmpCamera.startRecord(currentRecordPath);
        } catch (Exception e) {
            Log.e(TAG, "startRecord error", e);
            // The path is cleared on failure so stopRecord, uploads and motion reports do not
            // refer to a file that was never started.
            currentRecordPath = null;
        }
    }

    public void stopRecord() {
        if (rtmpCamera != null && rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
            // 录制文件已保存到本地，按需上传到 MinIO
            uploadIfEnabled(currentRecordPath);
            currentRecordPath = null;
        }
    }

    public void switchCamera() {
        if (rtmpCamera == null) return;
        try {
            // Only CameraOpenException is caught. The encoder settings are not recomputed for the
            // other lens.
            rtmpCamera.switchCamera();
        } catch (CameraOpenException e) {
            Log.e(TAG, "switchCamera failed", e);
        }
    }

    /** 切换闪光灯 */
    public void toggleFlash() {
        if (rtmpCamera == null || !isPrepared) {
            Log.w(TAG, "toggleFlash: camera not ready");
            return;
        }
        // The flag is flipped before the call and flipped back in the catch, so after a failure
        // isFlashOn still matches the lantern.
        isFlashOn = !isFlashOn;
        try {
            if (isFlashOn) {
                rtmpCamera.enableLantern();
                Log.i(TAG, "闪光灯已开启");
                LogCollector.add("摄像头", "闪光灯已开启");
            } else {
                rtmpCamera.disableLantern();
                Log.i(TAG, "闪光灯已关闭");
                LogCollector.add("摄像头", "闪光灯已关闭");
            }
        } catch (Exception e) {
            Log.e(TAG, "toggleFlash failed", e);
            isFlashOn = !isFlashOn; // 回滚状态
        }
    }

    /** 绑定预览 view，surface 就绪后重新初始化摄像头 */
    public void setPreviewView(OpenGlView view) {
        // The view is kept in currentPreviewView. When its surface already exists, surfaceCreated
        // may have fired before the callback was added, so the camera is initialized immediately
        // instead of waiting.
        currentPreviewView = view;
        // 等 surface 创建后再初始化
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "surface 已创建，开始初始化摄像头");
                // Posted rather than run inline, so initialization happens on the main looper
                // after the surface callback returns.
                handler.post(() -> initCameraWithSurface(view));
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        // 如果 surface 已就绪，直接初始化
        if (view.getHolder().getSurface() != null && view.getHolder().getSurface().isValid()) {
            Log.i(TAG, "surface 已就绪，直接初始化");
            initCameraWithSurface(view);
        }
    }

    /** 绑定到新的 OpenGlView 时，重新初始化摄像头 */
    private void initCameraWithSurface(OpenGlView view) {
        // Re-entry guard. The flag is cleared in the finally block even when preparation throws.
        if (cameraInitializing) {
            return; // 已在初始化中，防止并发 prepare
        }
        cameraInitializing = true;

        // 停止所有当前状态：先结束并上传当前分段，重建后恢复推流
        boolean wasStreaming = rtmpCamera != null && rtmpCamera.isStreaming();
        if (rtmpCamera != null) {
            // The current loop segment is ended and uploaded before the camera it records from is
            // stopped.
            stopLoopRecord();
            try { if (rtmpCamera.isStreaming()) rtmpCamera.stopStream(); } catch (Exception ignored) {}
            try { rtmpCamera.stopPreview(); } catch (Exception ignored) {}
            try { rtmpCamera.stopCamera(); } catch (Exception ignored) {}
        }
        // This camera renders into the supplied OpenGlView, unlike the view-less one built by
        // initCamera.
        rtmpCamera = new RtmpCamera2(view, this);
        isPrepared = false;
        try {
            Size bestRes = pickBestResolution();
            int bitrate = calculateBitrate(bestRes.getWidth(), bestRes.getHeight());
            Log.i(TAG, "prepareVideo: " + bestRes.getWidth() + "x" + bestRes.getHeight());
            boolean videoOk = rtmpCamera.prepareVideo(bestRes.getWidth(), bestRes.getHeight(),
                    20, bitrate, 90);
            boolean audioOk = rtmpCamera.prepareAudio();
            Log.i(TAG, "prepareVideo=" + videoOk + " prepareAudio=" + audioOk);
            if (videoOk && audioOk) {
                isPrepared = true;
                rtmpCamera.startPreview();
                updateNotification("摄像头就绪 " + bestRes.getWidth() + "x" + bestRes.getHeight());
                Log.i(TAG, "摄像头就绪");
                if (motionDetectionEnabled) startMotionDetection();
                // startStream re-reads credentials, resets the muxer and re-attaches the encoder
                // tee for the new encoder.
                if (wasStreaming) startStream();
                // 相机准备好后，等编码器稳定再推流（动态绑定后需要延迟）
                handler.postDelayed(() -> {
                    if (rtmpCamera != null && !rtmpCamera.isStreaming() && isPrepared) {
                        scheduleAutoStreamIfEnabled();
                    }
                }, 500);
            } else {
                isPrepared = false;
                Log.e(TAG, "prepare failed video=" + videoOk + " audio=" + audioOk);
                updateNotification("编码器准备失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "initCameraWithSurface 失败", e);
        } finally {
            cameraInitializing = false;
        }
    }

    /**
     * 清空预览surface（Fragment 销毁时调用）。
     *
     * 推流中不动相机，避免断流；未推流时停止预览。
     */
    public void clearPreviewView() {
        currentPreviewView = null;
        // Only the preview is stopped, and only when idle. The camera object and isPrepared are
        // kept, so a later setPreviewView rebuilds from here.
        if (rtmpCamera != null) {
            try {
                // 推流中不动相机，让相机继续推流
                if (rtmpCamera.isStreaming()) {
                    Log.i(TAG, "推流中，跳过 replaceView，预览黑屏但推流不中断");
                } else {
                    rtmpCamera.stopPreview();
                }
            } catch (Exception e) {
                Log.e(TAG, "解绑预览失败", e);
            }
        }
    }

    /**
     * 获取当前帧截图，失败时回调 null
     */
    public void takeSnapshot(TakePhotoCallback callback) {
        // Every failure path, including an unprepared camera, a missing GL interface and an
        // exception, answers the callback with null. Callers must handle a null bitmap.
        if (rtmpCamera == null || !isPrepared) {
            Log.w(TAG, "takeSnapshot: camera not ready");
            if (callback != null) callback.onTakePhoto(null);
            return;
        }
        try {
            if (rtmpCamera.getGlInterface() == null) {
                Log.w(TAG, "takeSnapshot: glInterface is null");
                if (callback != null) callback.onTakePhoto(null);
                return;
            }
            // On success the frame from the GL interface's takePhoto is forwarded to the caller's
            // callback.
            rtmpCamera.getGlInterface().takePhoto(new TakePhotoCallback() {
                @Override
                public void onTakePhoto(Bitmap bitmap) {
                    if (callback != null) callback.onTakePhoto(bitmap);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "takeSnapshot error", e);
            if (callback != null) callback.onTakePhoto(null);
        }
    }

    /**
     * Applies changed settings by rebuilding the camera. Timers and loop recording stop first,
     * settings reload, and initCamera then picks resolution and bitrate from the new quality. The
     * stream is restarted only if one was running and the rebuild prepared successfully.
     */
    public void restartWithNewConfig() {
        boolean wasStreaming = rtmpCamera != null && rtmpCamera.isStreaming();
        stopMotionDetection();
        stopHeartbeat();
        stopLoopRecord();
        loadMotionSettings();
        if (rtmpCamera != null) {
            if (rtmpCamera.isStreaming()) rtmpCamera.stopStream();
            if (rtmpCamera.isRecording()) rtmpCamera.stopRecord();
            if (rtmpCamera.isOnPreview()) rtmpCamera.stopPreview();
        }
        // This rebuilds the view-less camera, even if a preview view had been bound through
        // setPreviewView.
        initCamera();
        if (wasStreaming && isPrepared) {
            startStream();
        }
    }

    // ============ 本地HTTP服务器 ============

    private void startHttpServer() {
        // Any running server is stopped first. A failure to start is only logged, and the rest of
        // the service runs without local HTTP access.
        try {
            if (httpServer != null) httpServer.stop();
            httpServer = new LocalHttpServer(HTTP_SERVER_PORT, localRecorder);
            // The server receives this service so its control routes can call the public methods
            // here.
            httpServer.setCameraService(this); // 注入 CameraService 供本地控制路由使用
            httpServer.start();
            Log.i(TAG, "本地HTTP服务器已启动: 端口 " + HTTP_SERVER_PORT);
        } catch (Exception e) {
            Log.e(TAG, "启动本地HTTP服务器失败", e);
        }
    }

    private void stopHttpServer() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
            Log.i(TAG, "本地HTTP服务器已停止");
        }
    }

    /**
     * Returns the first IPv4, non-loopback address on an up interface whose name starts with
     * "wlan", "eth" or "ap". Returns null when none is found, in which case the heartbeat reports
     * connection_mode "remote".
     */
    private String getWifiIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                String name = intf.getName().toLowerCase();
                if ((name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("ap"))
                        && intf.isUp() && !intf.isLoopback()) {
                    Enumeration<InetAddress> addrs = intf.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        // A 4-byte address means IPv4, so IPv6 addresses are skipped.
                        if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取IP失败", e);
        }
        return null;
    }

    // ============ 服务器通信 ============

    private void startHeartbeat() {
        // Any earlier chain is cancelled so only one heartbeat loop runs. The first beat goes out
        // at once, and the task then reposts itself every 30 s until stopHeartbeat removes it.
        stopHeartbeat();
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        };
        handler.post(heartbeatTask);
    }

    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            handler.removeCallbacks(heartbeatTask);
            heartbeatTask = null;
        }
    }

    /**
     * 服务器检测到设备被解绑/session 失效（返回 401）时调用。
     * 本地清除身份、停止推流、停止心跳、stop 隧道客户端，踢回未绑定状态。
     * 不销毁相机对象，保留预览。
     */
    private void handleSessionRevoked() {
        LogCollector.add("会话", "设备已被解绑，清除本地身份并停止推流");
        // With the flag set, the disconnect caused by stopStream schedules no reconnect.
        userStoppedStream = true;
        stopStream();
        stopHeartbeat();
        // 停隧道客户端，否则它会继续用被吊销的 token reconnect
        if (tunnelClient != null) {
            tunnelClient.stop();
            tunnelClient = null;
        }
        // 清除本地身份信息，强制回到未绑定状态
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        // Removes the four identity keys but keeps api_base. Afterwards sendHeartbeat,
        // startStream, scheduleAutoStreamIfEnabled and startTunnelClient all find no credentials
        // and stop early.
        auth.edit()
                .remove("stream_key")
                .remove("session_token")
                .remove("device_token")
                .remove("device_id")
                .apply();
        updateNotification("设备已解绑，停止推流");
    }

    private void sendHeartbeat() {
        // 续期 WakeLock
        acquireWakeLock();
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String sessionToken = auth.getString("session_token", null);
        String apiBase = auth.getString("api_base", "https://203.0.113.10:8083");
        if (sessionToken == null || sessionToken.isEmpty()) {
            LogCollector.add("心跳", "错误：session_token 为空");
            return;
        }

        String lanIp = getWifiIpAddress();
        String heartbeatUrl = apiBase + "/api/device/heartbeat";

        JSONObject body = new JSONObject();
        try {
            // Status is "streaming" or "online". stream_bitrate is sent as a fixed 0.
            body.put("status", isStreaming() ? "streaming" : "online");
            body.put("lan_ip", lanIp != null ? lanIp : "");
            body.put("lan_port", HTTP_SERVER_PORT);
            body.put("is_streaming", isStreaming());
            body.put("stream_bitrate", 0);
            body.put("local_storage_used", localRecorder.getTotalStorageUsed());
            // A found local IP means the device advertises itself as reachable on the LAN at
            // lan_ip:lan_port.
            body.put("connection_mode", lanIp != null ? "lan" : "remote");
        } catch (JSONException ignored) {}

        Request request = new Request.Builder()
                .url(heartbeatUrl)
                .header("X-Session-Token", sessionToken)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();

        // OkHttp delivers these callbacks on its own background thread. Work on camera state is
        // therefore posted back to the main-looper handler, as the command and revocation branches
        // do.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "心跳发送失败: " + e.getMessage());
                LogCollector.add("心跳", "发送失败: " + e.getMessage());
                // 累计失败次数，达阈值后发一次离线通知
                heartbeatFailCount++;
                if (heartbeatFailCount >= MAX_HEARTBEAT_FAILS && !wasOfflineNotified) {
                    wasOfflineNotified = true;
                    sendStatusNotification("设备离线", "服务器连接失败，请检查网络");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before checking the status because it holds the command list on
                // success.
                String responseBody = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    LogCollector.add("心跳", "发送成功 (" + response.code() + ")");
                    // 之前离线过，现在又在线了，发"恢复"通知
                    if (heartbeatFailCount >= MAX_HEARTBEAT_FAILS && wasOfflineNotified) {
                        sendStatusNotification("设备已恢复在线", "服务器连接已恢复");
                    }
                    heartbeatFailCount = 0;
                    wasOfflineNotified = false;
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        JSONArray commands = resp.optJSONArray("commands");
                        if (commands != null && commands.length() > 0) {
                            // Commands run on the main looper, where the camera and timers are
                            // handled.
                            handler.post(() -> handleRemoteCommands(commands));
                        }
                    } catch (JSONException ignored) {}
                } else {
                    LogCollector.add("心跳", "服务器返回错误: " + response.code());
                    // 401：设备被解绑或 token 吊销。
                    // 清除本地身份 + 停止推流 + 停心跳，踢回"未绑定"状态。
                    if (response.code() == 401) {
                        // The response is closed here because the early return skips the close at
                        // the end.
                        response.close();
                        handler.post(() -> handleSessionRevoked());
                        return;
                    }
                    // Non-401 error codes count toward the offline threshold just like network
                    // failures.
                    heartbeatFailCount++;
                    if (heartbeatFailCount >= MAX_HEARTBEAT_FAILS && !wasOfflineNotified) {
                        wasOfflineNotified = true;
                        sendStatusNotification("设备离线", "服务器返回错误，设备已离线");
                    }
                }
                response.close();
            }
        });
    }

    /** 处理远程指令：签名验证后执行 */
    private void handleRemoteCommands(JSONArray commands) {
        // The token is read once for the whole batch. Each command is verified on its own, and
        // unsigned, stale or malformed entries are skipped without stopping the rest.
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String sessionToken = auth.getString("session_token", null);
        for (int i = 0; i < commands.length(); i++) {
            try {
                JSONObject cmd = commands.getJSONObject(i);
                // 验证 HMAC-SHA256 签名
                if (!verifyCommandSignature(cmd, sessionToken)) {
                    Log.w(TAG, "远程命令签名验证失败，忽略此命令");
                    LogCollector.add("远程命令", "签名验证失败，忽略");
                    continue;
                }
                String action = cmd.optString("action", "");
                // Unrecognized actions fall through the switch and are ignored.
                switch (action) {
                    case "start_stream":
                        startStream();
                        LogCollector.add("远程命令", "收到开始推流命令");
                        break;
                    case "stop_stream":
                        stopStream();
                        LogCollector.add("远程命令", "收到停止推流命令");
                        break;
                    case "set_quality":
                        String quality = cmd.optString("quality", "high");
                        // The quality value is stored unchecked. An unknown value gets the "high"
                        // pixel cap from pickBestResolution's default branch and the "high" label.
                        getSharedPreferences("cctv_prefs", MODE_PRIVATE)
                                .edit()
                                .putString("video_quality", quality)
                                .apply();
                        // 重启以应用新画质
                        restartWithNewConfig();
                        LogCollector.add("远程命令", "收到设置画质命令: " + quality);
                        break;
                }
            } catch (JSONException ignored) {}
        }
    }

    /** 验证远程指令的 HMAC-SHA256 签名 */
    private boolean verifyCommandSignature(JSONObject cmd, String sessionToken) {
        // Rejects when there is no token or signature. The expected signature is the hex
        // HMAC-SHA256 of "action|ts", keyed with "cmd:" + session token.
        if (sessionToken == null || sessionToken.isEmpty()) return false;
        String signature = cmd.optString("signature", "");
        if (signature.isEmpty()) return false;
        String action = cmd.optString("action", "");
        long ts = cmd.optLong("ts", 0);
        // 时间戳必须在 60 秒内（防重放攻击）
        long now = System.currentTimeMillis() / 1000;
        // ts is in seconds and must be within 60 s of the device clock either way. For example, ts
        // 1000 checked at now 1061 differs by 61 and is rejected. A missing ts reads as 0 and
        // fails the same way.
        if (Math.abs(now - ts) > 60) return false;
        try {
            String payload = action + "|" + ts;
            String key = "cmd:" + sessionToken;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] raw = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // 32 MAC bytes become 64 lowercase hex characters. The comparison ignores case, so
            // upper-case signatures also match.
            for (byte b : raw) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(signature);
        } catch (Exception e) {
            Log.w(TAG, "签名验证异常: " + e.getMessage());
            return false;
        }
    }

    // ============ 本地录制循环 ============

    private void startLoopRecord() {
        // Any earlier loop is stopped first, which also ends and uploads a running recording. The
        // first segment starts immediately, and the task then rotates every segmentDurationSec;
        // with the default 300 s that is every 300000 ms.
        stopLoopRecord();
        if (rtmpCamera == null || !isPrepared) return;
        doRecordSegment();
        loopRecordTask = new Runnable() {
            @Override
            public void run() {
                doRecordSegment();
                handler.postDelayed(this, segmentDurationSec * 1000L);
            }
        };
        handler.postDelayed(loopRecordTask, segmentDurationSec * 1000L);
        Log.i(TAG, "本地循环录制已启动，分段时长: " + segmentDurationSec + "秒");
        LogCollector.add("录制", "本地循环录制已启动，分段时长: " + segmentDurationSec + "秒");
    }

    private void stopLoopRecord() {
        // Stops whatever recording is active, including one started by motion detection, and
        // uploads it if cloud recording is on.
        if (loopRecordTask != null) {
            handler.removeCallbacks(loopRecordTask);
            loopRecordTask = null;
        }
        if (rtmpCamera != null && rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
            uploadIfEnabled(currentRecordPath);
            currentRecordPath = null;
        }
    }

    private void uploadIfEnabled(String path) {
        // Does nothing when cloud recording is off, no path is known, or the file no longer
        // exists. Upload results are only logged.
        if (!cloudRecord || path == null || minioUploader == null) return;
        File file = new File(path);
        if (!file.exists()) return;
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        // The object key is the stream key plus the file name, for example "abc/" + name. It falls
        // back to "unknown/" when the device is unbound.
        String objectKey = auth.getString("stream_key", "unknown") + "/" + file.getName();
        minioUploader.uploadFile(path, objectKey, new MinioUploader.UploadCallback() {
            @Override
            public void onSuccess(String url) {
                Log.i(TAG, "云上传成功: " + url);
                LogCollector.add("上传", "云上传成功: " + url);
            }
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "云上传失败: " + e.getMessage());
                LogCollector.add("上传", "云上传失败: " + e.getMessage());
            }
        });
    }

    private void doRecordSegment() {
        if (rtmpCamera == null || !isPrepared) return;
        // Rotation: the finished segment is stopped and handed to the uploader before the next
        // file starts, so at most one recording is open.
        if (rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
            uploadIfEnabled(currentRecordPath);
        }
        currentRecordPath = localRecorder.generateFilePath();
        try {
            rtmpCamera.startRecord(currentRecordPath);
            Log.i(TAG, "开始录制片段: " + currentRecordPath);
            LogCollector.add("录制", "开始录制: " + currentRecordPath);
        } catch (Exception e) {
            Log.e(TAG, "startRecord error", e);
            LogCollector.add("录制", "录制失败: " + e.getMessage());
            // On failure the path is cleared. The next scheduled rotation tries again with a new
            // file.
            currentRecordPath = null;
        }
    }

    // ============ 移动侦测 ============

    private void reportMotion() {
        // Fire-and-forget motion event. Unlike the heartbeat, the session token travels in the
        // JSON body, and the reply and any failure are ignored apart from closing the response.
        SharedPreferences auth = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String sessionToken = auth.getString("session_token", null);
        String apiBase = auth.getString("api_base", "https://203.0.113.10:8083");
        if (sessionToken == null || sessionToken.isEmpty()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("session_token", sessionToken);
            body.put("event_type", "motion");
            // The current recording path is included only when a recording is known, whether from
            // loop recording or from startRecord.
            if (currentRecordPath != null) body.put("recording_path", currentRecordPath);
        } catch (JSONException ignored) {}
        Request request = new Request.Builder()
                .url(apiBase + "/api/device/motion")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    private void startMotionDetection() {
        // Any pending check is removed before posting, so repeated calls leave a single chain. The
        // first check runs 2 s later.
        handler.removeCallbacks(motionCheckTask);
        handler.postDelayed(motionCheckTask, MOTION_CHECK_INTERVAL_MS);
        Log.i(TAG, "移动侦测已启动");
    }

    private void stopMotionDetection() {
        handler.removeCallbacks(motionCheckTask);
        // The reference frame is dropped so the next start compares against a fresh frame instead
        // of one that may be long out of date.
        if (lastFrame != null) { lastFrame.recycle(); lastFrame = null; }
        Log.i(TAG, "移动侦测已停止");
    }

    private final Runnable motionCheckTask = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the chain. It only restarts through
            // startMotionDetection.
            if (!motionDetectionEnabled || rtmpCamera == null || !isPrepared) return;
            // 通过 takePhoto API 抓帧
            try {
                rtmpCamera.getGlInterface().takePhoto(new TakePhotoCallback() {
                    @Override
                    public void onTakePhoto(Bitmap bitmap) {
                        processMotionFrame(bitmap);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "takePhoto error", e);
            }
            // Reposted whether or not the frame grab succeeded, so an exception, such as from a
            // missing GL interface, is logged and the chain continues.
            handler.postDelayed(this, MOTION_CHECK_INTERVAL_MS);
        }
    };

    private void processMotionFrame(Bitmap frame) {
        if (frame == null) return;
        // The frame is scaled to 32x32 and the full-size original is recycled. The first frame
        // after a start only becomes the reference.
        Bitmap scaled = Bitmap.createScaledBitmap(frame, MOTION_BITMAP_SIZE, MOTION_BITMAP_SIZE, true);
        frame.recycle();
        if (lastFrame != null) {
            double diff = computeBitmapDifference(lastFrame, scaled);
            // A higher sensitivity lowers the threshold: 100 gives 5, 50 gives 20 and 0 gives 35
            // mean grey levels on a 0–255 scale.
            float threshold = (100 - motionSensitivity) * 0.3f + 5.0f;
            if (diff > threshold) {
                Log.i(TAG, "检测到运动, diff=" + diff + " threshold=" + threshold);
                onMotionDetected();
            }
        }
        // The previous reference is recycled before being replaced, so each check holds only one
        // small bitmap between calls.
        if (lastFrame != null) lastFrame.recycle();
        lastFrame = scaled;
    }

    /**
     * Returns the mean absolute grey difference over the 1024 pixels, from 0 to 255. For example,
     * 100 pixels each changing by 200 give 20000/1024 ≈ 19.5, which does not exceed the default
     * threshold of 20.
     */
    private double computeBitmapDifference(Bitmap a, Bitmap b) {
        long totalDiff = 0;
        int pixelCount = 0;
        for (int y = 0; y < MOTION_BITMAP_SIZE; y++) {
            for (int x = 0; x < MOTION_BITMAP_SIZE; x++) {
                int grayA = grayscale(a.getPixel(x, y));
                int grayB = grayscale(b.getPixel(x, y));
                totalDiff += Math.abs(grayA - grayB);
                pixelCount++;
            }
        }
        return pixelCount > 0 ? (double) totalDiff / pixelCount : 0;
    }

    private int grayscale(int color) {
        // An unweighted average of the red, green and blue bytes, ignoring alpha. White gives 255
        // and black gives 0.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return (r + g + b) / 3;
    }

    private void onMotionDetected() {
        // Only the first detection in a window starts recording, updates the notification, reports
        // to the server and posts an alert. Later ones just extend the window.
        if (!isMotionRecording) {
            isMotionRecording = true;
            startRecord();
            updateNotification("移动侦测触发录像");
            reportMotion();
            // 推送移动侦测通知（无通知权限时跳过，见 sendMotionAlertNotification 内部）
            sendMotionAlertNotification();
        }
        // The 15 s stop timer restarts on every detection. Motion at t=0 s and again at t=10 s
        // ends the recording at t=25 s.
        if (motionStopRunnable != null) handler.removeCallbacks(motionStopRunnable);
        motionStopRunnable = new Runnable() {
            @Override
            public void run() {
                if (isMotionRecording) {
                    isMotionRecording = false;
                    // 循环录制在跑时录像属于当前分段，由循环录制自己结束
                    if (loopRecordTask == null) stopRecord();
                    updateNotification("移动侦测录像已保存");
                }
            }
        };
        handler.postDelayed(motionStopRunnable, MOTION_RECORD_DURATION_MS);
    }

    private void sendMotionAlertNotification() {
        // Android 13+ 需要运行时权限才能发通知，没授权时直接跳过
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the alert is skipped unless notification permission was granted.
            int perm = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS);
            if (perm != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                android.util.Log.w(TAG, "POST_NOTIFICATIONS permission not granted, skipping motion alert");
                return;
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the alert opens MainActivity, reusing an existing instance when one is on top of
        // the task.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, MOTION_CHANNEL_ID)
                .setContentTitle("移动侦测报警")
                .setContentText("检测到异常移动，点击查看")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        manager.notify(MOTION_NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All handler tasks are cleared first, so no heartbeat, rotation, retry or motion check
        // can run against the camera while it is torn down.
        handler.removeCallbacksAndMessages(null);
        stopMotionDetection();
        stopHeartbeat();
        stopLoopRecord();
        if (motionStopRunnable != null) handler.removeCallbacks(motionStopRunnable);
        if (rtmpCamera != null) {
            if (rtmpCamera.isRecording()) {
                rtmpCamera.stopRecord();
                // The last recording is stopped and offered for upload before the stream, preview
                // and camera are closed.
                uploadIfEnabled(currentRecordPath);
            }
            if (rtmpCamera.isStreaming()) rtmpCamera.stopStream();
            if (rtmpCamera.isOnPreview()) rtmpCamera.stopPreview();
            rtmpCamera.stopCamera();
        }
        stopHttpServer();
        // 停止隧道客户端
        if (tunnelClient != null) { tunnelClient.stop(); tunnelClient = null; }
        // P2P透传停止
        if (p2pManager != null) p2pManager.stop();
        // The callback is unregistered only if registration succeeded in onCreate.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        // 注意：退出程序时保留本地已录制的视频文件，不删除
        // 释放WakeLock
        releaseWakeLock();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8; on older versions the channel ids passed to the
        // builders are not used. The service channel is low importance, and the motion channel is
        // high importance for alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "监控服务", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("后台摄像头监控推流");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);

            // 移动侦测推送通道
            NotificationChannel moChannel = new NotificationChannel(
                    MOTION_CHANNEL_ID, "移动侦测", NotificationManager.IMPORTANCE_HIGH);
            moChannel.setDescription("移动侦测报警通知");
            if (manager != null) manager.createNotificationChannel(moChannel);
        }
    }

    /**
     * 发送一次性的状态类通知（离线/恢复在线）。
     */
    private void sendStatusNotification(String title, String content) {
        // Status notices use the high-importance motion channel but their own id 3. "Offline" and
        // "recovered" replace each other without removing a motion alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int perm = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS);
            if (perm != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                android.util.Log.w(TAG, "POST_NOTIFICATIONS permission not granted, skipping status notification");
                return;
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, MOTION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        manager.notify(OFFLINE_NOTIFICATION_ID, notification);
    }

    private void updateNotification(String status) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Re-posting id 1 replaces the text of the foreground notification started in
        // onStartCommand.
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(status));
    }

    /**
     * Builds an ongoing notification, so the user cannot swipe it away, which opens MainActivity
     * when tapped.
     */
    private Notification buildNotification(String status) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("手机看家")
                .setContentText(status)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    @Override public void onConnectionStarted(String url) {
        Log.i(TAG, "连接开始: " + url);
        LogCollector.add("推流", "RTMP 连接中...");
        updateNotification("推流连接中...");
    }
    @Override public void onConnectionSuccess() {
        // A successful connection restores the full retry budget.
        streamRetryCount = 0;
        Log.i(TAG, "推流已连接");
        LogCollector.add("推流", "RTMP 连接成功，正在推流");
        updateNotification("正在推流");
    }
    @Override public void onConnectionFailed(String reason) {
        Log.e(TAG, "推流失败: " + reason);
        LogCollector.add("推流", "连接失败: " + reason);
        updateNotification("推流失败: " + reason);
        // The heartbeat and loop recording are stopped on failure, and a retry comes after 10 s
        // unless the user stopped streaming. A successful restart brings both back through
        // startStream.
        stopHeartbeat();
        stopLoopRecord();
        // 非用户主动停止时自动重试
        if (!userStoppedStream) {
            scheduleStreamRetry(10000);
        }
    }
    @Override public void onAuthError() {}
    @Override public void onAuthSuccess() {}

    @Override
    public void onNewBitrate(long bitrate) {
        if (rtmpCamera != null && rtmpCamera.isStreaming()) {
            // bitrate is in bits/s; convert to Mbps for display
            double mbps = bitrate / 1_000_000.0;
            updateNotification(String.format("正在推流 | %.1f Mbps", mbps));
        }
    }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "推流已断开");
        LogCollector.add("推流", "RTMP 连接已断开");
        updateNotification("推流已断开");
        stopHeartbeat();
        stopLoopRecord();
        // 非用户主动停止时自动重试
        if (!userStoppedStream) {
            scheduleStreamRetry(5000);
        }
    }

    /** 返回局域网 FLV 复用器 */
    public FlvMuxer getFlvMuxer() { return flvMuxer; }

    /**
     * Every bind returns the same LocalBinder, which hands in-process clients a direct reference
     * to this service.
     */
    @Override public IBinder onBind(Intent intent) { return binder; }
    public class LocalBinder extends Binder {
        public CameraService getService() { return CameraService.this; }
    }
}
