package com.seltavik.cctv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * 公网隧道客户端。
 * 连上服务器隧道端口，发送 "TUNNEL <session_token>\n"，收到 "OK\n" 后等待；
 * 服务器转来 HTTP 请求时接到本机局域网 HTTP 服务器，双向转发直到本地关闭，然后重连等下一个请求。
 * 连接失败按指数退避重试（1 秒起翻倍，最多 60 秒），连接成功或网络恢复时重置为 1 秒。
 */
public class TunnelClient {

    private static final long MIN_BACKOFF_MS = 1000;
    private static final long MAX_BACKOFF_MS = 60000;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String host;
    private final int tunnelPort;
    private final int localPort;
    private final String sessionToken;
    private final Object lock = new Object();
    private long backoffMs = MIN_BACKOFF_MS;
    private volatile boolean running = false;
    private volatile Socket tunnelSocket;
    private volatile Socket localSocket;
    private Thread thread;

    public TunnelClient(String apiBase, int tunnelPort, int localPort, String sessionToken) {
        this.host = URI.create(apiBase).getHost();
        this.tunnelPort = tunnelPort;
        this.localPort = localPort;
        this.sessionToken = sessionToken;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::runLoop, "TunnelClient");
        thread.setDaemon(true);
        thread.start();
        LogCollector.add("隧道", "隧道客户端启动: " + host + ":" + tunnelPort);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        closeQuietly(tunnelSocket);
        closeQuietly(localSocket);
        synchronized (lock) { lock.notifyAll(); }
        if (thread != null) thread.interrupt();
        thread = null;
        LogCollector.add("隧道", "隧道客户端已停止");
    }

    /** 网络恢复：退避回到 1 秒，并唤醒正在等待的重试 */
    public void resetBackoff() {
        synchronized (lock) {
            backoffMs = MIN_BACKOFF_MS;
            lock.notifyAll();
        }
        LogCollector.add("隧道", "网络恢复，重置指数退避");
    }

    private void runLoop() {
        boolean connectedBefore = false;
        while (running) {
            Socket s = new Socket();
            tunnelSocket = s;
            try {
                if (!running) break;
                s.connect(new InetSocketAddress(host, tunnelPort), CONNECT_TIMEOUT_MS);
                OutputStream out = s.getOutputStream();
                out.write(("TUNNEL " + sessionToken + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = s.getInputStream();
                String reply = readLine(in);
                if (!"OK".equals(reply)) {
                    throw new IOException("服务器拒绝隧道: " + (reply == null ? "连接关闭" : reply));
                }
                synchronized (lock) { backoffMs = MIN_BACKOFF_MS; }
                if (!connectedBefore) LogCollector.add("隧道", "隧道已连接，等待请求");
                connectedBefore = true;

                // 等待服务器转来 HTTP 请求
                int first = in.read();
                if (first < 0) throw new IOException("隧道被服务器关闭");
                relay(first, in, out);
                closeQuietly(s);
                // 立即重连，等待下一个请求
            } catch (IOException e) {
                closeQuietly(s);
                if (!running) break;
                connectedBefore = false;
                synchronized (lock) {
                    long wait = backoffMs;
                    backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
                    LogCollector.add("隧道", "隧道不可用: " + e.getMessage() + "，" + (wait / 1000) + " 秒后重试");
                    try { lock.wait(wait); } catch (InterruptedException ie) { break; }
                }
            }
        }
    }

    /** 隧道 ⇄ 127.0.0.1:localPort，直到本地一侧关闭 */
    private void relay(int first, InputStream tunnelIn, OutputStream tunnelOut) throws IOException {
        try (Socket local = new Socket("127.0.0.1", localPort)) {
            localSocket = local;
            OutputStream localOut = local.getOutputStream();
            localOut.write(first);
            Thread up = new Thread(() -> {
                byte[] buf = new byte[16384];
                try {
                    int n;
                    while ((n = tunnelIn.read(buf)) > 0) {
                        localOut.write(buf, 0, n);
                        localOut.flush();
                    }
                    local.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "TunnelClient-Up");
            up.setDaemon(true);
            up.start();
            InputStream localIn = local.getInputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = localIn.read(buf)) > 0) {
                tunnelOut.write(buf, 0, n);
                tunnelOut.flush();
            }
        } finally {
            localSocket = null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            line.write(c);
        }
        return c < 0 ? null : line.toString("UTF-8").trim();
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }
}
