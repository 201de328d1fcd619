/*
 * Unlike RTMP, where a session opens with a binary handshake and audio travels as messages in
 * chunk streams, this listener reads one text line and then bare ADTS frames.
 */
package com.seltavik.cctv.standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 替身（stand-in）：代替 App 的后端、流媒体服务器和公网隧道端，全部在内存中，只监听 127.0.0.1。
 * Stand-in for the app's backend (accounts, device registry, heartbeats carrying signed commands,
 * motion events; API on 8083), its media server (an RTMP line listener on 1935 taking the camera
 * stand-in's one line "path?token=..." and then its ADTS audio frames, and live HLS on 8082: each
 * 2 s window that has ended is a packed-audio segment "{stream_key}/{n}.aac" of the frames that
 * arrived in it) and its tunnel end (8085,
 * TunnelClient's protocol, reached at GET /api/tunnel/{stream_key}/{path}). Tests start it in-process
 * with {@link #start()}; {@link #main} starts it and blocks.
 */
public final class BackendStandIn {
    static final long ONLINE_MS = 90_000;
    private static final String STOP = "cctv.standin.stop";
    private static BackendStandIn running;

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final List<Motion> motions = new CopyOnWriteArrayList<>();
    private final Map<String, Long> publishing = new ConcurrentHashMap<>();
    /** 每个推流的 2 秒窗口（自开始推流起的序号）→ 该窗口内收到的 ADTS 帧 */
    private final Map<String, Map<Long, ByteArrayOutputStream>> windows = new ConcurrentHashMap<>();
    private final Map<String, byte[]> lastSegment = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<Socket>> tunnels = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final String secret = hex(16);

    record User(int id, String name, String password) {}

    /** 一条移动侦测事件。 */
    public record Motion(int deviceId, String eventType, String recordingPath) {}

    /** 一台设备（摄像头手机）的登记信息。 */
    public static final class Device {
        public final int deviceId;
        public final String deviceUuid;
        public final String streamKey;
        public volatile String sessionToken;
        public volatile String name;
        public volatile Integer ownerId;
        public volatile String bindCode;
        volatile String lanIp = "";
        volatile int lanPort;
        volatile boolean streaming;
        volatile long lastBeat;
        final Queue<String[]> commands = new ConcurrentLinkedQueue<>();

        Device(int id, String uuid, String key, String name) {
            deviceId = id; deviceUuid = uuid; streamKey = key; this.name = name;
        }

        public boolean online() {
            return System.currentTimeMillis() - lastBeat < ONLINE_MS;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("BackendStandIn: API 127.0.0.1:8083, HLS 8082, RTMP 1935, 隧道 8085");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** 启动（每个 JVM 只启动一次），返回正在运行的实例。 */
    public static synchronized BackendStandIn start() {
        if (running == null) {
            // Robolectric 每种配置各有一个类加载器：先停掉同一 JVM 里别的类加载器启动的替身
            if (System.getProperties().get(STOP) instanceof Runnable stop) stop.run();
            try {
                BackendStandIn s = new BackendStandIn();
                Http api = new Http(8083, s::api), hls = new Http(8082, s::hls);
                ServerSocket rtmp = listen(1935, s::rtmp), tunnel = listen(8085, s::tunnelIn);
                System.getProperties().put(STOP, (Runnable) () -> {
                    synchronized (BackendStandIn.class) {
                        api.stop();
                        hls.stop();
                        try { rtmp.close(); tunnel.close(); } catch (IOException ignored) {}
                        running = null;
                    }
                });
                running = s;
            } catch (IOException e) {
                throw new IllegalStateException("替身启动失败", e);
            }
        }
        return running;
    }

    /** 清空用户、设备、事件，供测试之间使用。 */
    public void reset() {
        users.clear();
        devices.clear();
        motions.clear();
        publishing.clear();
        windows.clear();
        lastSegment.clear();
        tunnels.values().forEach(q -> q.forEach(c -> {
            try { c.close(); } catch (IOException ignored) {}
        }));
        tunnels.clear();
    }

    // ==================== 测试数据 ====================

    public synchronized int createUser(String username, String password) {
        if (users.containsKey(username)) return -1;
        User u = new User(ids.incrementAndGet(), username, password);
        users.put(username, u);
        return u.id;
    }

    /** 签发一个 JWT 形式的 Bearer token：base64url(header).base64url(payload).base64url(HMAC)。 */
    public String tokenFor(String username) {
        User u = users.get(username);
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b.encodeToString(json(obj("sub", u.id, "name", u.name,
                        "exp", System.currentTimeMillis() / 1000 + 86400)).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b.encodeToString(hmac(secret, unsigned));
    }

    public Device bindDevice(String username, String deviceUuid, String name) {
        Device d = register(users.get(username), deviceUuid, name);
        if (d == null) throw new IllegalStateException("设备已被其他账号绑定");
        if (name != null) d.name = name;
        return d;
    }

    public void setLan(String streamKey, String ip, int port) {
        Device d = find(x -> streamKey.equals(x.streamKey));
        d.lanIp = ip;
        d.lanPort = port;
    }

    public void queueCommand(int deviceId, String action, String quality) {
        devices.get(deviceId).commands.add(new String[]{action, quality});
    }

    /** 当前登记的设备，没有则为 null。 */
    public Device device(String deviceUuid) {
        return find(x -> x.deviceUuid.equals(deviceUuid));
    }

    public List<Motion> motionEvents() {
        return new ArrayList<>(motions);
    }

    public boolean isPublishing(String streamKey) {
        return publishing.containsKey(streamKey);
    }

    /** 最近一次送出的该推流的 HLS 分段；没有时为 null。 */
    public byte[] lastSegment(String streamKey) {
        return lastSegment.get(streamKey);
    }

    // ==================== 后端 API（8083） ====================

    private Response api(IHTTPSession s) {
        String uri = s.getUri();
        String route = s.getMethod() + " " + uri;
        Map<String, String> b;
        try {
            int n = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
            b = parse(new String(s.getInputStream().readNBytes(n), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return r(400, "error", "请求格式错误");
        }
        switch (route) {
            case "POST /api/auth/register": {
                String name = b.getOrDefault("username", ""), pw = b.getOrDefault("password", "");
                if (name.isEmpty() || pw.isEmpty()) return r(400, "error", "用户名和密码不能为空");
                int id = createUser(name, pw);
                return id < 0 ? r(409, "error", "用户名已存在") : r(200, "success", true, "user", obj("id", id));
            }
            case "POST /api/auth/login": {
                User u = users.get(b.getOrDefault("username", ""));
                if (u == null || !u.password.equals(b.get("password"))) return r(401, "error", "用户名或密码错误");
                return r(200, "token", tokenFor(u.name), "user", obj("id", u.id, "username", u.name));
            }
            case "POST /api/device/init": {
                String uuid = b.getOrDefault("device_uuid", "");
                if (uuid.isEmpty()) return r(400, "error", "缺少 device_uuid");
                synchronized (this) {
                    Device d = deviceFor(uuid, b.get("device_name"));
                    if (d.ownerId != null) return r(200, "is_registered", true, "device_id", d.deviceId);
                    if (d.bindCode == null) d.bindCode = "BC_" + hex(4).toUpperCase();
                    return r(200, "is_registered", false, "bind_code", d.bindCode);
                }
            }
            case "POST /api/device/heartbeat": {
                Device d = byToken(s.getHeaders().get("x-session-token"));
                if (d == null) return r(401, "error", "会话无效");
                d.lastBeat = System.currentTimeMillis();
                d.lanIp = b.getOrDefault("lan_ip", "");
                d.lanPort = Integer.parseInt(b.getOrDefault("lan_port", "0"));
                d.streaming = "true".equals(b.get("is_streaming"));
                List<Object> cmds = new ArrayList<>();
                for (String[] c; (c = d.commands.poll()) != null; ) {
                    long ts = System.currentTimeMillis() / 1000;
                    StringBuilder sig = new StringBuilder();
                    for (byte x : hmac("cmd:" + d.sessionToken, c[0] + "|" + ts)) sig.append(String.format("%02x", x));
                    Map<String, Object> m = obj("action", c[0], "ts", ts, "signature", sig.toString());
                    if (c[1] != null) m.put("quality", c[1]);
                    cmds.add(m);
                }
                return r(200, "commands", cmds);
            }
            case "POST /api/device/motion": {
                Device d = byToken(b.get("session_token"));
                if (d == null) return r(401, "error", "会话无效");
                motions.add(new Motion(d.deviceId, b.getOrDefault("event_type", "motion"), b.get("recording_path")));
                return r(200, "success", true);
            }
            default:
        }
        if (s.getMethod() == NanoHTTPD.Method.GET && uri.startsWith("/api/tunnel/")) {
            String[] p = uri.substring("/api/tunnel/".length()).split("/", 2);
            return tunnel(p[0], p.length > 1 ? p[1] : "", s);
        }
        User u = user(s.getHeaders().get("authorization"));
        if (u == null) return r(401, "error", "未登录或登录已过期");
        switch (route) {
            case "POST /api/device/register": {
                String uuid = b.getOrDefault("device_uuid", "");
                if (uuid.isEmpty()) return r(400, "success", false, "error", "缺少 device_uuid");
                Device d = register(u, uuid, b.get("device_name"));
                if (d == null) return r(403, "success", false, "error", "设备已被其他账号绑定");
                return r(200, "success", true, "session_token", d.sessionToken,
                        "stream_key", d.streamKey, "device_id", d.deviceId);
            }
            case "POST /api/devices/bind": {
                String code = b.getOrDefault("bind_code", "");
                synchronized (this) {
                    Device d = code.isEmpty() ? device(b.getOrDefault("device_uuid", ""))
                            : find(x -> code.equals(x.bindCode));
                    if (d == null) return r(200, "success", false, "error", code.isEmpty() ? "设备不存在" : "绑定码无效或已过期");
                    if (d.ownerId != null && d.ownerId != u.id) return r(200, "success", false, "error", "设备已被其他账号绑定");
                    d.ownerId = u.id;
                    d.bindCode = null;
                    String custom = b.getOrDefault("custom_name", "");
                    if (!custom.isEmpty()) d.name = custom;
                    return r(200, "success", true, "device_id", d.deviceId);
                }
            }
            case "GET /api/user/devices": {
                List<Object> list = new ArrayList<>();
                devices.values().stream().filter(d -> d.ownerId != null && d.ownerId == u.id)
                        .sorted((x, y) -> x.deviceId - y.deviceId)
                        .forEach(d -> list.add(obj("device_id", d.deviceId, "name", d.name, "stream_key", d.streamKey,
                                "online", d.online(), "lan_ip", d.lanIp, "lan_port", d.lanPort,
                                "device_uuid", d.deviceUuid, "is_streaming", d.streaming || isPublishing(d.streamKey))));
                return r(200, "devices", list);
            }
            default:
        }
        if (uri.startsWith("/api/devices/")) {
            String[] p = uri.substring("/api/devices/".length()).split("/");
            Device d;
            try {
                d = devices.get(Integer.parseInt(p[0]));
            } catch (NumberFormatException e) {
                d = null;
            }
            if (d == null || d.ownerId == null || d.ownerId != u.id) return r(404, "success", false, "error", "设备不存在");
            NanoHTTPD.Method m = s.getMethod();
            if (p.length == 1 && m == NanoHTTPD.Method.PUT) {
                String custom = b.getOrDefault("custom_name", "");
                if (!custom.isEmpty()) d.name = custom;
                return r(200, "success", true);
            }
            if (p.length == 1 && m == NanoHTTPD.Method.DELETE) {
                devices.remove(d.deviceId); // 会话 token 随之吊销
                return r(200, "success", true);
            }
            if (p.length == 2 && "command".equals(p[1]) && m == NanoHTTPD.Method.POST) {
                if (b.getOrDefault("action", "").isEmpty()) return r(400, "success", false, "error", "缺少 action");
                d.commands.add(new String[]{b.get("action"), b.get("quality")});
                return r(200, "success", true);
            }
        }
        return r(404, "error", "未找到");
    }

    /** 把设备登记到用户名下；设备属于别人时返回 null。 */
    private synchronized Device register(User u, String uuid, String name) {
        Device d = deviceFor(uuid, name);
        if (d.ownerId != null && d.ownerId != u.id) return null;
        d.ownerId = u.id;
        d.bindCode = null;
        if (d.sessionToken == null) d.sessionToken = "st_" + hex(16);
        return d;
    }

    private synchronized Device deviceFor(String uuid, String name) {
        Device d = device(uuid);
        if (d == null) {
            d = new Device(ids.incrementAndGet(), uuid, "sk_" + hex(8), name != null && !name.isEmpty() ? name : "摄像头");
            devices.put(d.deviceId, d);
        }
        return d;
    }

    private Device find(java.util.function.Predicate<Device> p) {
        return devices.values().stream().filter(p).findFirst().orElse(null);
    }

    private Device byToken(String token) {
        return token == null || token.isEmpty() ? null : find(x -> token.equals(x.sessionToken));
    }

    private User user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] p = authorization.substring(7).trim().split("\\.");
        if (p.length != 3) return null;
        String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(secret, p[0] + "." + p[1]));
        if (!sig.equals(p[2])) return null;
        Map<String, String> claims;
        try {
            claims = parse(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (Long.parseLong(claims.getOrDefault("exp", "0")) < System.currentTimeMillis() / 1000) return null;
        User u = users.get(claims.getOrDefault("name", ""));
        return u != null && String.valueOf(u.id).equals(claims.get("sub")) ? u : null;
    }

    // ==================== 流媒体（RTMP 1935 / HLS 8082） ====================

    private void rtmp(Socket c) throws IOException {
        String line = readLine(c.getInputStream());
        int q = line.indexOf('?');
        String path = q < 0 ? line : line.substring(0, q);
        String key = path.substring(path.lastIndexOf('/') + 1), token = "";
        if (q >= 0) {
            for (String kv : line.substring(q + 1).split("&")) {
                if (kv.startsWith("token=")) token = kv.substring(6);
            }
        }
        String k = key;
        Device d = find(x -> k.equals(x.streamKey));
        if (d == null || !token.equals(d.sessionToken)) {
            c.close();
            return;
        }
        c.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().flush();
        long since = System.currentTimeMillis();
        Map<Long, ByteArrayOutputStream> w = new ConcurrentHashMap<>();
        windows.put(key, w);
        publishing.put(key, since);
        c.setSoTimeout(0);
        try (c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] h = new byte[7];
            while (true) {
                in.readFully(h); // ADTS 头：帧长（含头）在第 4-6 字节的 13 位
                int len = (h[3] & 3) << 11 | (h[4] & 0xFF) << 3 | (h[5] & 0xFF) >> 5;
                byte[] frame = Arrays.copyOf(h, len);
                in.readFully(frame, 7, len - 7);
                w.computeIfAbsent((System.currentTimeMillis() - since) / 2000, n -> new ByteArrayOutputStream())
                        .write(frame, 0, len);
            }
        } finally {
            publishing.remove(key);
        }
    }

    private Response hls(IHTTPSession s) {
        String uri = s.getUri();
        String[] seg = uri.startsWith("/live/") && uri.endsWith(".aac") ? uri.substring(6, uri.length() - 4).split("/") : null;
        Map<Long, ByteArrayOutputStream> w = seg != null && seg.length == 2 ? windows.get(seg[0]) : null;
        // Serves the window's raw ADTS bytes as the segment, without the ID3 timestamp tag that
        // HLS requires at the start of each packed-audio segment.
        if (w != null && seg[1].matches("\\d{1,18}")) {
            ByteArrayOutputStream b = w.get(Long.parseLong(seg[1]));
            byte[] data = b == null ? new byte[0] : b.toByteArray();
            lastSegment.put(seg[0], data);
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "audio/aac", new ByteArrayInputStream(data), data.length);
        }
        String key = uri.startsWith("/live/") && uri.endsWith(".m3u8") ? uri.substring(6, uri.length() - 5) : "";
        Long since = publishing.get(key);
        if (since == null) return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        // 只列已结束的窗口，最多最近 3 个
        long end = (System.currentTimeMillis() - since) / 2000, seq = Math.max(0, end - 3);
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long i = seq; i < end; i++) m.append("#EXTINF:2.000,\n").append(key).append('/').append(i).append(".aac\n");
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", m.toString());
    }

    // ==================== 隧道端（8085） ====================

    /** 设备发来 "TUNNEL <session_token>\n"：认得则回 "OK\n" 并等待转发请求，否则拒绝并关闭。 */
    private void tunnelIn(Socket c) throws IOException {
        Device d = null;
        try {
            String line = readLine(c.getInputStream());
            if (line.startsWith("TUNNEL ")) d = byToken(line.substring(7).trim());
        } catch (IOException ignored) {
        }
        if (d == null) {
            try (c) {
                c.getOutputStream().write("DENIED\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        c.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().flush();
        c.setSoTimeout(0);
        tunnels.computeIfAbsent(d.streamKey, k -> new LinkedBlockingQueue<>()).add(c);
    }

    /** 经设备等待中的隧道连接转发一个 GET，读到对端关闭为止，再把 HTTP 响应交回调用方。 */
    private Response tunnel(String key, String path, IHTTPSession s) {
        BlockingQueue<Socket> queue = tunnels.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
        long end = System.currentTimeMillis() + 5000;
        String query = s.getQueryParameterString(), range = s.getHeaders().get("range");
        String req = "GET /" + path + (query != null && !query.isEmpty() ? "?" + query : "") + " HTTP/1.1\r\n"
                + "Host: 127.0.0.1\r\nConnection: close\r\n" + (range != null ? "Range: " + range + "\r\n" : "") + "\r\n";
        try {
            for (Socket c; (c = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                try (Socket t = c) {
                    c.setSoTimeout(10_000);
                    c.getOutputStream().write(req.getBytes(StandardCharsets.UTF_8));
                    c.getOutputStream().flush();
                    byte[] raw = c.getInputStream().readAllBytes();
                    if (raw.length > 0) return relayed(new String(raw, StandardCharsets.ISO_8859_1));
                } catch (IOException ignored) {
                    // 失效的连接：试下一条
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return r(503, "error", "设备隧道未连接");
    }

    private static Response relayed(String raw) {
        int h = raw.indexOf("\r\n\r\n");
        String[] head = raw.substring(0, h).split("\r\n");
        String body = raw.substring(h + 4), type = "application/octet-stream", contentRange = null;
        boolean chunked = false;
        for (int i = 1; i < head.length; i++) {
            String[] kv = head[i].split(":", 2);
            String k = kv[0].trim().toLowerCase(), v = kv.length > 1 ? kv[1].trim() : "";
            if (k.equals("content-type")) type = v;
            if (k.equals("content-range")) contentRange = v;
            if (k.equals("transfer-encoding") && v.equalsIgnoreCase("chunked")) chunked = true;
        }
        if (chunked) {
            StringBuilder out = new StringBuilder();
            for (int p = 0, e, n; (n = Integer.parseInt(body.substring(p, e = body.indexOf("\r\n", p)).split(";")[0].trim(), 16)) > 0; p = e + 4 + n) {
                out.append(body, e + 2, e + 2 + n);
            }
            body = out.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        Response.Status st = Response.Status.lookup(Integer.parseInt(head[0].split(" ")[1]));
        Response r = NanoHTTPD.newFixedLengthResponse(st != null ? st : Response.Status.INTERNAL_ERROR, type,
                new ByteArrayInputStream(bytes), bytes.length);
        if (contentRange != null) r.addHeader("Content-Range", contentRange);
        return r;
    }

    // ==================== 小工具 ====================

    interface Conn {
        void handle(Socket c) throws IOException;
    }

    private static ServerSocket listen(int port, Conn conn) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(() -> {
            while (true) {
                try {
                    Socket c = ss.accept();
                    daemon(() -> {
                        try {
                            c.setSoTimeout(5000);
                            conn.handle(c);
                        } catch (IOException e) {
                            try { c.close(); } catch (IOException ignored) {}
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
        return ss;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "BackendStandIn");
        t.setDaemon(true);
        t.start();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0 || b.size() > 4096) throw new IOException("连接已关闭");
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8).trim();
    }

    private static final class Http extends NanoHTTPD {
        private final Function<IHTTPSession, Response> handler;

        Http(int port, Function<IHTTPSession, Response> handler) throws IOException {
            super("127.0.0.1", port);
            this.handler = handler;
            start(SOCKET_READ_TIMEOUT, true);
        }

        @Override
        public Response serve(IHTTPSession session) {
            return handler.apply(session);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response r(int code, Object... kv) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(code), "application/json; charset=utf-8", json(obj(kv)));
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        return String.valueOf(o);
    }

    /** 读扁平 JSON 对象（App 发来的都是这种）：值一律以字符串返回，null 为缺省。 */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        int[] p = {s.indexOf('{') + 1};
        while (true) {
            int q = s.indexOf('"', p[0]);
            if (q < 0) return m;
            p[0] = q;
            String k = string(s, p);
            p[0] = s.indexOf(':', p[0]) + 1;
            while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
            if (s.charAt(p[0]) == '"') {
                m.put(k, string(s, p));
            } else {
                int j = p[0];
                while (j < s.length() && ",}".indexOf(s.charAt(j)) < 0) j++;
                String v = s.substring(p[0], j).trim();
                if (!v.equals("null")) m.put(k, v);
                p[0] = j;
            }
        }
    }

    private static String string(String s, int[] p) {
        StringBuilder b = new StringBuilder();
        for (int i = p[0] + 1; ; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                p[0] = i + 1;
                return b.toString();
            }
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                }
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
            b.append(c);
        }
    }
}
