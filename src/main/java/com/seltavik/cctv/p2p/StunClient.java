/*
 * Finds the device's public IPv4 address and port as seen through NAT by sending STUN binding
 * requests over UDP and reading the XOR-MAPPED-ADDRESS from the reply. discoverPublicAddress walks
 * a fixed list of public servers, and queryServer opens a fresh socket per server, builds the
 * 20-byte request, waits for one reply and parses it. A successful query records the socket's
 * local port and the server in volatile fields, which sendKeepalive reuses to refresh that same
 * mapping, so keepalives are meant to follow a successful discovery.
 */
package com.seltavik.cctv.p2p;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * STUN Binding Request (RFC 5389) — 检测手机自身的公网 IP 和端口。
 */
public class StunClient {

    private static final String TAG = "StunClient";
    /**
     * Every server in the list is contacted on this one port.
     */
    private static final int STUN_PORT = 19302;
    private static final int TIMEOUT_MS = 3000;

    // STUN 消息类型
    private static final short MSG_TYPE_BINDING_REQUEST = 0x0001;
    private static final short MSG_TYPE_BINDING_SUCCESS = 0x0101;

    // STUN 属性
    private static final short ATTR_XOR_MAPPED_ADDRESS = 0x0020;

    // 探测成功时的本地端口和 STUN 服务器：保活沿用它们，刷新的才是探测到的那条 NAT 映射
    private volatile int mappedLocalPort = 0;
    /**
     * Static fields are set up before any instance, so this already names the first listed server
     * before discovery; with mappedLocalPort still 0, a keepalive sent before discovery binds an
     * ephemeral port.
     */
    private volatile String mappedServer = DEFAULT_STUN_SERVERS[0];

    // 已知的公共 STUN 服务器
    private static final String[] DEFAULT_STUN_SERVERS = {
        "stun.l.google.com",
        "stun1.l.google.com",
        "stun2.l.google.com",
        "stun3.l.google.com",
        "stun4.l.google.com",
        "stun.voipbuster.com",
        "stun.sipgate.net",
        "stun.ekiga.net",
        "stun.ideasip.com",
        "stun.iptel.org",
    };

    /**
     * 通过 STUN 发现本机的公网 IP (地址:端口)。
     * 遍历多个 STUN 服务器直到拿到结果。
     *
     * @return StunResult (success=true 时 publicAddr 为 "ip:port")
     */
    public StunResult discoverPublicAddress() {
        // Servers are tried in list order and the first success wins; a server that times out
        // costs TIMEOUT_MS plus name resolution, so ten timeouts take about 30 seconds.
        for (String server : DEFAULT_STUN_SERVERS) {
            StunResult result = queryServer(server, STUN_PORT);
            if (result.success) {
                return result;
            }
        }
        return new StunResult(false, null);
    }

    /* ======== keepalive ======== */

    /**
     * 发送一个轻量 STUN Binding Request 保持 NAT 映射 alive。
     * 不等待响应（fire-and-forget）。
     */
    public void sendKeepalive() {
        // 复用 discoverPublicAddress 探测成功的 STUN 服务器和本地端口，fire-and-forget
        String server = mappedServer;
        // Binding the recorded local port sends the request through the NAT mapping that discovery
        // saw; if the port cannot be bound, the exception is swallowed and nothing is sent.
        try (DatagramSocket socket = new DatagramSocket(mappedLocalPort)) {
            socket.setSoTimeout(1000);
            byte[] txId = new byte[12];
            new Random().nextBytes(txId);
            byte[] request = buildBindingRequest(txId);
            InetAddress addr = InetAddress.getByName(server);
            socket.send(new DatagramPacket(request, request.length, addr, STUN_PORT));
            // 不读响应 — 只要发出去保持 NAT 绑定即可
        } catch (Exception ignored) {
            // 失败不影响主流程
        }
    }

    /* ======== 内部方法 ======== */

    private StunResult queryServer(String host, int port) {
        DatagramSocket socket = null;
        try {
            // An unbound socket gets an ephemeral local port, which is recorded on success.
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);

            // 构建 STUN Binding Request
            byte[] txId = new byte[12];
            new Random().nextBytes(txId);
            byte[] request = buildBindingRequest(txId);

            // 发送
            java.net.InetAddress serverAddr = java.net.InetAddress.getByName(host);
            DatagramPacket sendPkt = new DatagramPacket(request, request.length, serverAddr, port);
            socket.send(sendPkt);

            // 接收响应
            byte[] buf = new byte[512];
            DatagramPacket recvPkt = new DatagramPacket(buf, buf.length);
            // Waits for one datagram up to TIMEOUT_MS; a timeout lands in the catch and the next
            // server is tried, and a reply longer than 512 bytes is cut to the buffer.
            socket.receive(recvPkt);

            // 解析响应
            String result = parseBindingResponse(recvPkt.getData(), recvPkt.getLength(), txId);
            if (result != null) {
                Log.i(TAG, "STUN public addr: " + result + " via " + host);
                // Recorded before the finally block closes the socket, which frees the port for
                // sendKeepalive to bind again.
                mappedLocalPort = socket.getLocalPort();
                mappedServer = host;
                return new StunResult(true, result);
            }
        } catch (Exception e) {
            Log.w(TAG, "STUN query failed for " + host + ": " + e.getMessage());
        } finally {
            if (socket != null) socket.close();
        }
        return new StunResult(false, null);
    }

    private byte[] buildBindingRequest(byte[] txId) {
        // Header only: type, zero body length, magic cookie and the 12-byte transaction ID make
        // exactly 20 bytes, in ByteBuffer's default big-endian order.
        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.putShort(MSG_TYPE_BINDING_REQUEST);  // msg type
        buf.putShort((short) 0);                  // msg length (no attributes)
        buf.putInt(0x2112A442);                   // magic cookie
        buf.put(txId);                            // 12-byte transaction ID
        return buf.array();
    }

    private String parseBindingResponse(byte[] data, int len, byte[] expectedTxId) {
        // Anything shorter than a STUN header is rejected.
        if (len < 20) return null;
        ByteBuffer buf = ByteBuffer.wrap(data, 0, len);

        short msgType = buf.getShort();
        buf.getShort(); // msg length
        int magicCookie = buf.getInt();

        // 跳过 transaction ID
        byte[] txId = new byte[12];
        buf.get(txId);
        // Only a binding success response carrying the magic cookie is parsed further.
        if (msgType != MSG_TYPE_BINDING_SUCCESS || magicCookie != 0x2112A442) {
            return null;
        }

        // 解析属性
        int offset = 20;
        // Attributes follow the header as 4-byte type and length headers, each value padded to a
        // multiple of 4; the loop stops at the first usable address or when fewer than 4 bytes
        // remain.
        while (offset + 4 <= len) {
            short attrType = buf.getShort(offset);
            short attrLen = buf.getShort(offset + 2);
            offset += 4;

            // Only the IPv4 form, whose value is exactly 8 bytes, is decoded; other attributes and
            // IPv6 addresses are skipped.
            if (attrType == ATTR_XOR_MAPPED_ADDRESS && attrLen == 8) {
                // XOR-MAPPED-ADDRESS (IPv4)
                int family = data[offset + 1] & 0xFF;
                if (family == 0x01) { // IPv4
                    int xd = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
                    // The port is XORed with the cookie's top 16 bits: for port 8080 (0x1F90) the
                    // wire carries 0x3E82, and 0x3E82 ^ 0x2112 gives 0x1F90 back.
                    int port = xd ^ 0x2112;

                    int ipVal = ((data[offset + 4] & 0xFF) << 24) |
                                ((data[offset + 5] & 0xFF) << 16) |
                                ((data[offset + 6] & 0xFF) << 8) |
                                (data[offset + 7] & 0xFF);
                    // The address is XORed with the whole cookie: wire value 0x2010A746 ^
                    // 0x2112A442 = 0x01020304, formatted as 1.2.3.4.
                    int ip = ipVal ^ 0x2112A442;

                    String addr = String.format("%d.%d.%d.%d",
                            (ip >> 24) & 0xFF,
                            (ip >> 16) & 0xFF,
                            (ip >> 8) & 0xFF,
                            ip & 0xFF);
                    return addr + ":" + port;
                }
            }
            offset += attrLen;
            // 4-byte align
            if ((attrLen & 3) != 0) offset += (4 - (attrLen & 3));
        }
        return null;
    }

    /* ======== 结果类 ======== */

    public static class StunResult {
        /**
         * On failure success is false and publicAddr is null.
         */
        public final boolean success;
        public final String publicAddr; // "ip:port"

        public StunResult(boolean success, String publicAddr) {
            this.success = success;
            this.publicAddr = publicAddr;
        }
    }
}
