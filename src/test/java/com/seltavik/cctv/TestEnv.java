package com.seltavik.cctv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.seltavik.cctv.standin.BackendStandIn;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** 测试公用：启动替身服务器、s3proxy、coturn，并把 App 指向 127.0.0.1。 */
final class TestEnv {
    static final String API = "http://127.0.0.1:8083";

    /** 替身服务器（每个 JVM 启动一次），数据已清空。 */
    static BackendStandIn server() {
        BackendStandIn s = BackendStandIn.start();
        s.reset();
        return s;
    }

    static void pointAppAtLocalhost(Context c) {
        // commit writes synchronously, so the app reads these values at once; api_base goes into
        // both files, as the settings screen does.
        c.getSharedPreferences("cctv_auth", Context.MODE_PRIVATE).edit().putString("api_base", API).commit();
        c.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE).edit().putString("api_base", API)
                .putString("server_url", "rtmp://127.0.0.1/live").commit();
    }

    /** 反复空转主线程 Looper，直到条件成立；10 秒不成立则失败。 */
    static void waitFor(BooleanSupplier cond) {
        // Each pass idles the looper, checks, then sleeps 20 ms so background threads can post
        // work. The deadline is 20 s of wall time, after which fail throws.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("等待超时");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 内存 S3（s3proxy + jclouds transient）：endpoint 为 http://127.0.0.1:端口，store 用来查对象。 */
    record S3(S3Proxy proxy, BlobStore store, String endpoint) implements AutoCloseable {
        @Override
        public void close() throws Exception {
            proxy.stop();
        }
    }

    static S3 startS3(String accessKey, String secretKey) throws Exception {
        BlobStore store = ContextBuilder.newBuilder("transient").credentials(accessKey, secretKey)
                .build(BlobStoreContext.class).getBlobStore();
        // Port 0 lets the system pick a free port, and getPort after start gives the real one for
        // the endpoint URL; AWS_V2_OR_V4 accepts either signature version made with the given key
        // pair.
        S3Proxy p = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey).build();
        p.start();
        return new S3(p, store, "http://127.0.0.1:" + p.getPort());
    }

    /** coturn 只做 STUN，监听 127.0.0.1:19302（hosts 文件把 STUN 域名指向这里）；用完 destroy()。 */
    static Process startStun() throws Exception {
        // -n skips any config file and -S runs STUN only; output is discarded so an unread pipe
        // cannot block the process.
        Process p = new ProcessBuilder("turnserver", "-n", "-S", "-L", "127.0.0.1", "-p", "19302", "--no-cli")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 20_000;
        // 等到 UDP 127.0.0.1:19302（0100007F:4B66）出现在 /proc/net/udp
        while (!Files.readString(Paths.get("/proc/net/udp")).contains("0100007F:4B66 ")) {
            // Polls every 50 ms and destroys the process before failing if it exited or 20 s
            // passed; reading /proc ties this to Linux.
            if (!p.isAlive() || System.currentTimeMillis() > end) {
                p.destroy();
                fail("turnserver 未启动");
            }
            Thread.sleep(50);
        }
        return p;
    }

    /** 对话框里的输入框：v 本身或其子树中的第一个 EditText。 */
    static EditText input(View v) {
        // Searches depth-first in preorder and returns the first EditText found, or null when the
        // tree has none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
