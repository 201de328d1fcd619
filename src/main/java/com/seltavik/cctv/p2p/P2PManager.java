package com.seltavik.cctv.p2p;

import android.content.Context;
import android.util.Log;

import com.seltavik.cctv.LogCollector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * P2P 透传：STUN 探测本机公网地址并定时保活 NAT 映射，
 * 在固定端口开 TLS 服务（证书由 session_token 种子确定性生成，对端须持相同种子），
 * 每个对端按字节双向转发到本机局域网 HTTP 服务器。
 */
public class P2PManager {

    private static final String TAG = "P2PManager";
    /** P2P TLS 监听端口 */
    public static final int P2P_PORT = 8086;
    /** 本机局域网 HTTP 服务器端口（LocalHttpServer） */
    private static final int LOCAL_HTTP_PORT = 8084;
    /** NAT 保活间隔 */
    private static final long KEEPALIVE_INTERVAL_MS = 20000;

    private final Context context;
    private final StunClient stunClient = new StunClient();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Object lock = new Object();
    private String sessionToken;
    private volatile boolean running = false;
    private SSLServerSocket serverSocket;

    public P2PManager(Context context) {
        this.context = context;
    }

    public void setSessionToken(String token) {
        this.sessionToken = token;
    }

    public synchronized void start() {
        if (running) return;
        if (sessionToken == null || sessionToken.isEmpty()) {
            LogCollector.add("P2P", "未绑定设备，跳过P2P透传");
            return;
        }
        running = true;
        daemon(this::serve, "P2P-TLS");
        daemon(this::stun, "P2P-STUN");
    }

    public void stop() {
        synchronized (this) {
            if (!running) return;
            running = false;
            closeQuietly(serverSocket);
            serverSocket = null;
        }
        for (Socket s : sockets) closeQuietly(s);
        sockets.clear();
        synchronized (lock) { lock.notifyAll(); }
        LogCollector.add("P2P", "P2P透传已停止");
    }

    /** TLS 透传服务：每个对端转发到本机局域网 HTTP 服务器 */
    private void serve() {
        SSLServerSocket ss;
        try {
            ss = P2PSSLContext.createServerSocket(P2P_PORT, sessionToken);
            ss.setNeedClientAuth(true); // 对端证书须由相同种子生成
            synchronized (this) {
                if (!running) { ss.close(); return; }
                serverSocket = ss;
            }
            LogCollector.add("P2P", "TLS 透传已监听端口 " + P2P_PORT);
        } catch (Exception e) {
            Log.w(TAG, "TLS 服务启动失败", e);
            LogCollector.add("P2P", "TLS 服务未能监听: " + e.getMessage());
            return;
        }
        while (running) {
            try {
                Socket peer = ss.accept();
                daemon(() -> relay((SSLSocket) peer), "P2P-Peer");
            } catch (Exception e) {
                if (running) Log.w(TAG, "accept 失败: " + e.getMessage());
                return;
            }
        }
    }

    /** STUN 探测公网地址，之后定时保活 NAT 映射 */
    private void stun() {
        StunClient.StunResult result = stunClient.discoverPublicAddress();
        if (!running) return;
        LogCollector.add("P2P", result.success ? "公网地址: " + result.publicAddr : "STUN 探测公网地址失败");
        while (running) {
            synchronized (lock) {
                try { lock.wait(KEEPALIVE_INTERVAL_MS); } catch (InterruptedException e) { return; }
            }
            if (running) stunClient.sendKeepalive();
        }
    }

    /** 对端 ⇄ 127.0.0.1:8084，任一方向结束即关闭两端 */
    private void relay(SSLSocket peer) {
        sockets.add(peer);
        Socket local = null;
        try {
            peer.startHandshake(); // 种子不同的对端在此被拒绝
            local = new Socket("127.0.0.1", LOCAL_HTTP_PORT);
            sockets.add(local);
            Socket l = local;
            daemon(() -> pipe(peer, l), "P2P-Up");
            pipe(local, peer);
        } catch (Exception e) {
            LogCollector.add("P2P", "对端会话中断: " + e.getMessage());
        } finally {
            closeQuietly(local);
            closeQuietly(peer);
            if (local != null) sockets.remove(local);
            sockets.remove(peer);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) {}
    }
}
