/*
 * Drives the camera service and its network parts end to end against a BackendStandIn backend on
 * localhost. Those parts are the LAN HTTP server's list, ranged play and live FLV endpoints, the
 * FLV muxer's ring buffer, the TLS P2P relay with STUN discovery, and the backend tunnel with its
 * retry backoff. setUp seeds a user, a bound device and its credentials in preferences before any
 * test calls create(), and tearDown destroys the service so each test gets a fresh one. Several
 * tests wait on log lines and assert exact counts, so the log collector is emptied first.
 */
package com.seltavik.cctv;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodec;

import com.seltavik.cctv.p2p.P2PManager;
import com.seltavik.cctv.p2p.P2PSSLContext;
import com.seltavik.cctv.p2p.StunClient;
import com.seltavik.cctv.standin.BackendStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 局域网服务器、/live.flv、P2P 透传、公网隧道，以及隧道的指数退避。 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One client serves every request here; each call is a plain blocking execute.
     */
    static final OkHttpClient http = new OkHttpClient();
    BackendStandIn srv;
    BackendStandIn.Device dev;
    /**
     * Set only by create(); it stays null in tests that build TunnelClient or FlvMuxer directly,
     * which is why tearDown checks it.
     */
    ServiceController<CameraService> sc;

    @Before
    public void setUp() {
        srv = TestEnv.server();
        TestEnv.pointAppAtLocalhost(app);
        srv.createUser("u", "p");
        dev = srv.bindDevice("u", "uuid-net", "门口");
        // The stream key and session token the backend just issued are stored before the service
        // exists, so a service created later in the test can find them.
        app.getSharedPreferences("cctv_auth", Context.MODE_PRIVATE).edit().putString("stream_key", dev.streamKey)
                .putString("session_token", dev.sessionToken).commit();
        // auto_stream is off; the live test calls startStream itself.
        app.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE).edit().putBoolean("auto_stream", false).commit();
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        // Registers the root filesystem as 1,048,576 blocks, half of them free and available, so
        // StatFs queries on "/" see free space.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // logs() counts matching lines and tests compare against exact numbers, so lines left by
        // an earlier test would break them.
        LogCollector.clear();
    }

    @After
    public void tearDown() {
        if (sc != null) sc.destroy();
    }

    /**
     * Builds and creates the service through Robolectric, keeping the controller in sc so tearDown
     * can destroy it.
     */
    CameraService create() {
        sc = Robolectric.buildService(CameraService.class).create();
        return sc.get();
    }

    /**
     * Counts collected log lines containing s; a message logged twice fails any test expecting
     * exactly one.
     */
    static long logs(String s) { return LogCollector.getLogs().stream().filter(l -> l.contains(s)).count(); }

    /**
     * Sends a blocking GET, adding a Range header only when range is non-null; the caller owns the
     * returned response.
     */
    static Response get(String url, String range) throws IOException {
        Request.Builder b = new Request.Builder().url(url);
        if (range != null) b.header("Range", range);
        return http.newCall(b.build()).execute();
    }

    @Test
    public void lanListAndRangedOrRefusedPlay() throws Exception {
        CameraService s = create();
        // Records until the first file passes 100 bytes, then stops so the file's length no longer
        // changes before list and play compare sizes and bytes.
        s.startRecord();
        File dir = new File(app.getExternalFilesDir("Movies"), "手机看家");
        TestEnv.waitFor(() -> dir.listFiles()[0].length() > 100);
        s.stopRecord();
        File rec = dir.listFiles()[0];
        // /list returns JSON; its first entry must match the only file on disk by name and byte
        // size.
        JSONObject r0 = new JSONObject(get("http://127.0.0.1:8084/list", null).body().string())
                .getJSONArray("recordings").getJSONObject(0);
        assertEquals(rec.getName(), r0.getString("name"));
        assertEquals(rec.length(), r0.getLong("size"));
        String play = "http://127.0.0.1:8084/play/" + rec.getName();
        // bytes=10-19 is inclusive, so the server must send ten bytes with status 206, the same as
        // copyOfRange from 10 to an exclusive 20, and a Content-Range carrying the total length.
        try (Response r = get(play, "bytes=10-19")) {
            assertEquals(206, r.code());
            assertEquals("bytes 10-19/" + rec.length(), r.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(rec.toPath()), 10, 20), r.body().bytes());
        }
        // A range starting at the file length lies past the last byte, so it cannot be satisfied:
        // 416.
        assertEquals(416, get(play, "bytes=" + rec.length() + "-").code());
        // An encoded ../ in the name must not reach files outside the recordings folder; the
        // server answers 403.
        assertEquals(403, get("http://127.0.0.1:8084/play/..%2Fshared_prefs", null).code());
    }

    /** 开播即连的观众，以及环形缓冲区绕回之后先后加入的两个观众，都从流头和关键帧读起 */
    @Test
    public void liveFlvCarriesMetadataSequenceHeaderAndFramesAlsoToLateViewers() throws Exception {
        // 原画 3840x2160 为 10 Mbps，2 MB 的环约 2 秒绕回一次
        app.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE).edit().putString("video_quality", "original").commit();
        CameraService s = create();
        s.startStream();
        // Viewers connect only after the backend sees the device publishing, so the muxer is
        // already producing tags.
        TestEnv.waitFor(() -> srv.isPublishing(dev.streamKey));
        // First viewer, joining right after the stream starts.
        viewLive();
        for (int i = 0; i < 2; i++) {
            // Each pass samples the write position and waits until more than BUFFER_SIZE bytes
            // have been written since then, so the ring has wrapped at least once before the next
            // viewer joins and must still receive metadata and sequence headers.
            long from = s.getFlvMuxer().getWritePos();
            TestEnv.waitFor(() -> s.getFlvMuxer().getWritePos() - from > FlvMuxer.BUFFER_SIZE);
            viewLive();
        }
    }

    /** 超过 64 KB 的关键帧照样写成 Tag；落后超过一整圈的读者得到 -1，读不到被覆盖的数据 */
    @Test
    public void muxerKeepsLargeKeyframesAndRefusesLappedReaders() {
        FlvMuxer m = new FlvMuxer();
        // Minimal SPS and PPS give the muxer codec info before the first frame; the third argument
        // is null.
        m.onVideoInfo(ByteBuffer.wrap(new byte[]{0x67, 0x42, 0, 0x1F}), ByteBuffer.wrap(new byte[]{0x68, 0x3C}), null);
        // Zero-filled, so bytes 0 to 3 read 00 00 00 01, a four-byte start code; byte 4 is the NAL
        // header, and 0x65 & 0x1F = 5, a keyframe.
        byte[] frame = new byte[100_000];
        frame[3] = 1;
        frame[4] = 0x65;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        m.onVideoFrame(ByteBuffer.wrap(frame), info);
        long key = m.getKeyframePos();
        assertTrue(key > 0);
        byte[] tag = new byte[14];
        // Reads the 11-byte tag header plus the first three data bytes, starting at the keyframe
        // tag's position.
        assertEquals(14, m.readFrom(key, tag));
        assertEquals(9, tag[0]); // video tag
        // The data size is a 24-bit big-endian field: the frame loses its 4-byte start code and
        // gains a 5-byte video tag prefix and a 4-byte NALU length, so 100,000 - 4 + 9 = 100,005,
        // well past 64 KB.
        assertEquals(frame.length - 4 + 9, (tag[1] & 0xFF) << 16 | (tag[2] & 0xFF) << 8 | (tag[3] & 0xFF));
        // Index 11 is the first data byte; 0x17 is the keyframe value viewLive also expects.
        assertEquals(0x17, tag[11]);
        // Twenty-one more frames add about 2.1 MB, which laps the ring that the live test's
        // comment sizes at 2 MB, so the bytes at key are overwritten.
        for (int i = 0; i < 21; i++) m.onVideoFrame(ByteBuffer.wrap(frame), info);
        assertEquals(-1, m.readFrom(key, tag));
    }

    /**
     * Opens /live.flv and parses tags up to the first non-key video frame. The order must be
     * metadata, then the AVC sequence header, then a keyframe, and audio may appear only after
     * both headers, with the AAC sequence header ahead of any AAC frame.
     */
    private static void viewLive() throws Exception {
        try (Response r = get("http://127.0.0.1:8084/live.flv", null)) {
            assertEquals("video/x-flv", r.header("Content-Type"));
            DataInputStream in = new DataInputStream(r.body().byteStream());
            // The 9-byte FLV header plus the 4-byte PreviousTagSize0 make 13 bytes.
            byte[] head = new byte[13];
            in.readFully(head);
            assertEquals("FLV", new String(head, 0, 3, StandardCharsets.ISO_8859_1));
            assertEquals(0, head[12]); // PreviousTagSize0
            boolean inter = false, audioHeader = false;
            // n counts only non-audio tags, because audio tags continue before the increment; the
            // loop ends once a type 1 NAL arrives.
            for (int n = 0; !inter; ) {
                // Tag header: a type byte, then a 24-bit data size read as a short shifted left 8
                // plus one byte; the 7 skipped bytes are timestamp, timestamp extension and stream
                // id.
                int type = in.readUnsignedByte(), size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                in.skipBytes(7);
                byte[] v = new byte[size];
                in.readFully(v);
                // After each tag comes its full length, 11 header bytes plus data.
                assertEquals(size + 11, in.readInt()); // PreviousTagSize
                if (type == 8) {
                    assertEquals(0xAF, v[0] & 0xFF);
                    // n >= 2 keeps audio after the metadata and the video sequence header; the
                    // first audio tag seen must have packet type 0, and later ones may be frames.
                    assertTrue(n >= 2 && (audioHeader || v[1] == 0)); // AAC 序列头在音频帧之前
                    audioHeader = true;
                    continue;
                }
                // Type 0x12 is the script tag carrying onMetaData; every later non-audio tag must
                // be video, type 9.
                assertEquals(n == 0 ? 0x12 : 9, type);
                if (n == 0) {
                    assertTrue(new String(v, StandardCharsets.ISO_8859_1).contains("onMetaData"));
                } else if (n == 1) {
                    assertEquals(0x1700, (v[0] & 0xFF) << 8 | v[1]); // AVC sequence header
                    // Index 5 starts the decoder configuration record, so index 6 holds the
                    // profile byte copied from the SPS.
                    assertEquals(0x42, v[6]); // SPS profile
                } else {
                    assertEquals(1, v[1]); // NALU
                    // Bytes 5 to 8 hold the big-endian NALU length, which must equal the data
                    // after the 9-byte prefix.
                    assertEquals(v.length - 9, (v[5] & 0xFF) << 24 | (v[6] & 0xFF) << 16 | (v[7] & 0xFF) << 8 | (v[8] & 0xFF));
                    int nal = v[9] & 0x1F; // NAL 头，不是起始码
                    // The first frame after the headers must be type 5 with 0x17; later frames use
                    // 0x17 only for type 5 and 0x27 otherwise.
                    assertEquals(n == 2 || nal == 5 ? 0x17 : 0x27, v[0] & 0xFF);
                    assertEquals(n == 2 ? 5 : nal, nal);
                    assertTrue(audioHeader);
                    // 编码器的帧：NAL 头之后是替身的纯灰画面
                    for (int i = 10; i < v.length; i++) assertEquals((byte) 0x80, v[i]);
                    inter = nal == 1;
                }
                n++;
            }
        }
    }

    /** 别的种子、无证书的对端在握手时被拒；同种子的对端经 TLS 透传到 /status；STUN（coturn）得到的地址写进日志 */
    @Test
    public void p2pRelaysSameSeedPeerAndLogsStunAddress() throws Exception {
        Process stun = TestEnv.startStun();
        try {
            create();
            // Polls up to 60 seconds for the relay's ready line, then continues either way,
            // letting the exchanges below fail if the relay never came up.
            long end = System.currentTimeMillis() + 60_000;
            while (logs("TLS 透传已监听") == 0 && System.currentTimeMillis() < end) Thread.sleep(100);
            // A socket factory built from a different seed cannot complete the TLS handshake with
            // the camera, so the exchange throws.
            assertThrows(IOException.class, () -> exchange(P2PSSLContext.getSocketFactory("另一个种子")));
            // 换过种子后重新按原种子生成（如另一台设备），密钥须与相机端一致
            String status = exchange(P2PSSLContext.getSocketFactory(dev.sessionToken));
            // The raw response serves as the assertion message, so a failure shows what the relay
            // returned.
            assertTrue(status, status.startsWith("HTTP/1.1 200") && status.contains("\"is_streaming\":false"));
            // Trusts any server but has no key managers, so it presents no client certificate; the
            // relay must reject it during the handshake.
            SSLContext noCert = SSLContext.getInstance("TLSv1.2");
            noCert.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            assertThrows(IOException.class, () -> exchange(noCert.getSocketFactory()));
            // STUN discovery against the local coturn must log the public address exactly once.
            TestEnv.waitFor(() -> logs("公网地址: 127.0.0.1:") == 1);
            // 服务端包装已接受的连接时同样要求对端证书
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // Accepts one connection, wraps it as the TLS server side with the device seed and
                // tries to write; the expected handshake failure lands in the ignored catch.
                new Thread(() -> {
                    try (Socket c = ss.accept()) {
                        P2PSSLContext.wrapServerSocket(c, dev.sessionToken).getOutputStream().write('x');
                    } catch (Exception ignored) {
                    }
                }).start();
                // The certificate-less client's read drives the handshake, which the server side
                // must refuse, so read throws instead of returning the byte.
                assertThrows(IOException.class, () -> {
                    try (Socket c = noCert.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
                        c.setSoTimeout(10_000);
                        c.getInputStream().read();
                    }
                });
            }
        } finally {
            // The STUN process is stopped even when an assertion fails.
            stun.destroy();
        }
    }

    /** 保活从探测成功时的本地端口发往同一台 STUN 服务器，刷新的是探测到的那条映射 */
    @Test
    public void stunKeepaliveRefreshesDiscoveredMapping() throws Exception {
        Process coturn = TestEnv.startStun();
        StunClient client = new StunClient();
        StunClient.StunResult found;
        try {
            // Discovery runs while coturn is up; the returned public address carries the port the
            // server saw.
            found = client.discoverPublicAddress();
        } finally {
            coturn.destroy();
            // Waiting for the process to exit frees its UDP port for the bind below.
            coturn.waitFor();
        }
        try (DatagramSocket stun = new DatagramSocket(19302, InetAddress.getByName("127.0.0.1"))) {
            stun.setSoTimeout(10_000);
            client.sendKeepalive();
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            stun.receive(p);
            // Loopback has no NAT, so the mapped port equals the client's local port; a match
            // shows the keepalive left from the discovery socket.
            assertEquals(found.publicAddr, "127.0.0.1:" + p.getPort());
        }
    }

    /**
     * Sends a raw HTTP/1.1 GET /status with Connection: close to the P2P port and reads until the
     * server closes; the 10-second timeout keeps a stuck relay from hanging the test.
     */
    static String exchange(SocketFactory f) throws IOException {
        try (Socket s = f.createSocket("127.0.0.1", P2PManager.P2P_PORT)) {
            s.setSoTimeout(10_000);
            s.getOutputStream().write("GET /status HTTP/1.1\r\nHost: p2p\r\nConnection: close\r\n\r\n".getBytes());
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void tunnelServesStatusAndWrongTokenIsRefused() throws Exception {
        create();
        // One connected line means the tunnel opened by the newly created service is up.
        TestEnv.waitFor(() -> logs("隧道已连接") == 1);
        // The backend forwards /api/tunnel/<stream key>/status through the tunnel to the device's
        // status handler.
        try (Response r = get(TestEnv.API + "/api/tunnel/" + dev.streamKey + "/status", null)) {
            assertEquals(200, r.code());
            assertTrue(r.body().string().contains("\"is_streaming\":false"));
        }
        // A second client with a bad token must be refused, logging DENIED once; it is stopped
        // afterwards so its retries end.
        TunnelClient wrong = new TunnelClient(TestEnv.API, 8085, 8084, "wrong-token");
        wrong.start();
        TestEnv.waitFor(() -> logs("拒绝隧道: DENIED") == 1);
        wrong.stop();
    }

    /** 失败后 1s、2s 翻倍；连上过一次回到 1s；resetBackoff 立即唤醒等待中的重试 */
    @Test
    public void tunnelBackoffDoublesAndResets() throws Exception {
        // Plays the tunnel server; the 10-second accept timeout makes a client that never
        // reconnects fail the test instead of hanging it.
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ss.setSoTimeout(10_000);
            TunnelClient t = new TunnelClient("http://127.0.0.1:1", ss.getLocalPort(), 1, "tok");
            t.start();
            long[] at = new long[5];
            for (int i = 0; i < 5; i++) {
                // Before the fifth accept the client has logged four retries, after attempts 0 to
                // 3, and is waiting 2 s; resetBackoff must wake it at once.
                if (i == 4) {
                    TestEnv.waitFor(() -> logs("秒后重试") == 4);
                    t.resetBackoff();
                }
                try (Socket c = ss.accept()) {
                    at[i] = System.currentTimeMillis();
                    // The handshake line TUNNEL tok plus a newline is exactly 11 bytes.
                    byte[] line = new byte[11];
                    new DataInputStream(c.getInputStream()).readFully(line);
                    assertEquals("TUNNEL tok\n", new String(line, StandardCharsets.UTF_8));
                    // Only attempt 2 succeeds; closing after OK counts as a connection that was
                    // up, so the next delay drops back to 1 s.
                    if (i == 2) c.getOutputStream().write("OK\n".getBytes()); // 连上，随后服务器关闭
                }
            }
            t.stop();
            // Gap windows in ms: [900,1900) after attempt 0, [1900,2900) after attempt 1,
            // [900,1900) after the successful attempt 2, and [0,900) after the woken attempt 3.
            long[] min = {900, 1900, 900, 0}, max = {1900, 2900, 1900, 900};
            for (int i = 0; i < 4; i++) {
                long gap = at[i + 1] - at[i];
                assertTrue("间隔 " + i + ": " + gap, gap >= min[i] && gap < max[i]);
            }
        }
    }
}
