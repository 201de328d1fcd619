// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.library.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.audio.GetAudioData;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.encoder.video.GetVideoData;
import com.pedro.encoder.video.VideoEncoder;
import com.pedro.library.view.GlInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * 摄像头 + 编码器 + 推流。ConnectChecker 与拍照回调在主线程送出；编码帧在后台线程
 * 按 prepareVideo 的帧率经 videoEncoder.getVideoData / audioEncoder.getAudioData 字段送出。
 * 推流连接上和录像文件里只写音频：每帧前加 7 字节 ADTS 头（AAC LC，本替身的采样率和声道数），
 * 即播放器按内容认得的 ADTS 音频（录像文件名虽是 .mp4）；不写视频。
 */
public abstract class Camera2Base {
    private static final int SOLID = 0xFF808080;
    private static final int AUDIO_BITRATE = 64 * 1024;
    private static final int SAMPLE_RATE = 32000, CHANNELS = 2, SAMPLE_RATE_INDEX = 5; // 32000 Hz 的 ADTS 下标
    private static final List<Size> BACK = Arrays.asList(new Size(3840, 2160), new Size(1920, 1080),
            new Size(1280, 720), new Size(854, 480), new Size(640, 360));
    private static final List<Size> FRONT = Arrays.asList(new Size(1280, 720), new Size(640, 480),
            new Size(320, 240));
    /** 镜头所见画面；null 时是纯灰画面 */
    private static volatile Bitmap lensImage;

    private final Context context;
    private final ConnectChecker connectChecker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final VideoEncoder videoEncoder;
    private final AudioEncoder audioEncoder;
    private int width, height, fps = 30, bitrate;
    private volatile boolean onPreview, streaming, recording, front, sendInfo;
    private int session;
    private Socket socket;
    private Thread encoder;
    private FileOutputStream record;
    private long bits;
    /**
     * Photos are a copy of the lens image or a plain gray bitmap of the prepareVideo size, unlike
     * the library, which captures the rendered camera frame.
     */
    private final GlInterface glInterface = callback -> {
        Bitmap photo = photo();
        main.post(() -> callback.onTakePhoto(photo));
    };

    protected Camera2Base(Context context, ConnectChecker connectChecker) {
        this.context = context;
        this.connectChecker = connectChecker;
        videoEncoder = new VideoEncoder(new GetVideoData() {
            @Override public void getVideoData(ByteBuffer buf, MediaCodec.BufferInfo info) {
                bits += info.size * 8L;
            }
            @Override public void onVideoFormat(MediaFormat format) {}
            @Override public void onVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {}
        });
        audioEncoder = new AudioEncoder(new GetAudioData() {
            @Override public void getAudioData(ByteBuffer buf, MediaCodec.BufferInfo info) {
                bits += info.size * 8L;
                write(buf, info);
            }
            @Override public void onAudioFormat(MediaFormat format) {}
        });
    }

    /** 设置镜头所见画面（null 恢复纯色） */
    public static void setLensImage(Bitmap image) {
        lensImage = image;
    }

    /**
     * No encoder is configured here: the result comes only from the CAMERA permission check.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = Math.max(fps, 1);
        this.bitrate = bitrate;
        return granted(Manifest.permission.CAMERA);
    }

    public boolean prepareAudio() {
        return granted(Manifest.permission.RECORD_AUDIO);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void startPreview() {
        onPreview = true;
    }

    public void stopPreview() {
        if (!streaming && !recording) onPreview = false;
    }

    public void stopCamera() {
        stopStream();
        stopRecord();
        onPreview = false;
    }

    public boolean isOnPreview() { return onPreview; }
    public boolean isStreaming() { return streaming; }
    public boolean isRecording() { return recording; }
    public boolean isFrontCamera() { return front; }
    /**
     * Both lists are fixed, not queried from the device's cameras.
     */
    public List<Size> getResolutionsFront() { return FRONT; }
    public List<Size> getResolutionsBack() { return BACK; }
    public GlInterface getGlInterface() { return glInterface; }

    /**
     * Only flips the front flag; no camera is reopened and it never throws.
     */
    public void switchCamera() throws CameraOpenException {
        front = !front;
    }

    /**
     * Throws only for the front camera. On the back it succeeds without lighting any torch, and
     * disableLantern has an empty body.
     */
    public void enableLantern() throws Exception {
        if (front) throw new Exception("Lantern unsupported");
    }

    public void disableLantern() {
    }

    /**
     * Opens a plain TCP socket and sends one line holding the URL path and query, instead of the
     * RTMP handshake the library performs.
     */
    public void startStream(String url) {
        int id;
        synchronized (this) {
            streaming = true;
            id = ++session;
        }
        Thread t = new Thread(() -> connect(url, id), "rtmp");
        t.setDaemon(true);
        t.start();
    }

    private void connect(String url, int id) {
        main.post(() -> connectChecker.onConnectionStarted(url));
        boolean connected = false;
        try (Socket s = new Socket()) {
            synchronized (this) {
                if (id != session) return;
                socket = s;
            }
            URI uri = new URI(url);
            if (uri.getHost() == null) throw new IOException("Endpoint malformed: " + url);
            // Port 1935 is used when the URL gives none, and the connect times out after 5 s.
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            String line = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + "\n";
            s.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            s.setSoTimeout(500);
            try {
                // Reaching end of stream within 500 ms counts as refused; a timeout means the peer
                // kept the link open and counts as success.
                if (in.read() < 0) throw new IOException("Connection refused by server");
            } catch (SocketTimeoutException e) {
                // 对端保持连接即为接受
            }
            synchronized (this) {
                if (id != session) return;
                connected = true;
                main.post(connectChecker::onConnectionSuccess);
                startEncoder();
            }
            s.setSoTimeout(0);
            while (in.read() >= 0) { }
            throw new IOException("closed by peer");
        } catch (Exception e) {
            if (end(id)) {
                if (connected) main.post(connectChecker::onDisconnect);
                else main.post(() -> connectChecker.onConnectionFailed(String.valueOf(e.getMessage())));
            }
        }
    }

    private synchronized boolean end(int id) {
        if (id != session || !streaming) return false;
        streaming = false;
        socket = null;
        stopEncoderIfIdle();
        return true;
    }

    public void stopStream() {
        Socket s;
        synchronized (this) {
            streaming = false;
            session++;
            s = socket;
            socket = null;
            stopEncoderIfIdle();
        }
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized void startRecord(String path) throws IOException {
        record = new FileOutputStream(path);
        recording = true;
        startEncoder();
    }

    public synchronized void stopRecord() {
        recording = false;
        try {
            if (record != null) record.close();
        } catch (IOException ignored) {
        }
        record = null;
        stopEncoderIfIdle();
    }

    /** 一帧音频加 ADTS 头，写进录像文件和推流连接 */
    private synchronized void write(ByteBuffer buf, MediaCodec.BufferInfo info) {
        int len = info.size + 7;
        byte[] b = {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | SAMPLE_RATE_INDEX << 2 | CHANNELS >> 2),
                (byte) ((CHANNELS & 3) << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC};
        b = Arrays.copyOf(b, len);
        ByteBuffer d = buf.duplicate();
        d.position(info.offset);
        d.get(b, 7, info.size);
        try {
            if (record != null) record.write(b);
        } catch (IOException ignored) {
        }
        try {
            if (streaming && socket != null && socket.isConnected()) socket.getOutputStream().write(b);
        } catch (IOException ignored) {
            // 连接断开由 connect() 的读循环发现
        }
    }

    private synchronized void startEncoder() {
        sendInfo = true;
        if (encoder != null) return;
        encoder = new Thread(this::encode, "encoder");
        encoder.setDaemon(true);
        encoder.start();
    }

    private void stopEncoderIfIdle() {
        if (!streaming && !recording && encoder != null) encoder.interrupt();
    }

    /** 编码线程：每帧都读一次回调字段再送出 */
    private void encode() {
        long start = System.nanoTime(), report = start;
        for (int n = 0; ; n++) {
            synchronized (this) {
                if (!streaming && !recording) {
                    encoder = null;
                    return;
                }
            }
            if (sendInfo) {
                sendInfo = false;
                n = 0;
                videoEncoder.getVideoData.onVideoFormat(MediaFormat.createVideoFormat("video/avc", width, height));
                videoEncoder.getVideoData.onVideoInfo(ByteBuffer.wrap(new byte[]{0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA}),
                        ByteBuffer.wrap(new byte[]{0x68, (byte) 0xCE, 0x3C, (byte) 0x80}), null);
                MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, CHANNELS);
                audio.setInteger("aac-profile", 2);
                audioEncoder.getAudioData.onAudioFormat(audio);
            }
            long pts = (System.nanoTime() - start) / 1000;
            byte[] v = videoFrame(n % fps == 0);
            MediaCodec.BufferInfo vi = new MediaCodec.BufferInfo();
            vi.set(0, v.length, pts, n % fps == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            videoEncoder.getVideoData.getVideoData(ByteBuffer.wrap(v), vi);
            byte[] a = new byte[Math.max(AUDIO_BITRATE / 8 / fps, 8)];
            MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
            ai.set(0, a.length, pts, 0);
            audioEncoder.getAudioData.getAudioData(ByteBuffer.wrap(a), ai);
            long now = System.nanoTime();
            if (now - report >= 1_000_000_000L) {
                long delivered = bits;
                bits = 0;
                report = now;
                if (streaming) main.post(() -> connectChecker.onNewBitrate(delivered));
            }
            try {
                Thread.sleep(1000 / fps);
            } catch (InterruptedException ignored) {
                // 停止时被唤醒，下一轮检查状态
            }
        }
    }

    /** Annex-B 帧：起始码 + NAL 头（关键帧 5，其余 1），内容取自镜头画面 */
    private byte[] videoFrame(boolean key) {
        byte[] b = new byte[Math.max(bitrate / 8 / fps, 16)];
        b[3] = 1;
        b[4] = (byte) (key ? 0x65 : 0x41);
        Bitmap lens = lensImage;
        for (int i = 5; i < b.length; i++) {
            b[i] = (byte) (lens == null ? SOLID
                    : lens.getPixel(i % lens.getWidth(), i / lens.getWidth() % lens.getHeight()));
        }
        return b;
    }

    private Bitmap photo() {
        Bitmap lens = lensImage;
        if (lens != null) return lens.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap b = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        b.eraseColor(SOLID);
        return b;
    }
}
