/*
 * Exercises the recordings list page and the video player page against a BackendStandIn backend
 * and a real LocalHttpServer on an ephemeral port. setUp writes a 20-second silent WAV into the
 * recorder's base directory as the clip to serve. playback() binds a device, optionally reports
 * its LAN address by heartbeat, and opens the list page; player() opens the player and remembers
 * its controller so tearDown can release it. Player tests advance the Robolectric main looper
 * through until(), because ExoPlayer's events and retry delays run on that clock.
 */
package com.seltavik.cctv;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.seltavik.cctv.standin.BackendStandIn;
import com.seltavik.cctv.storage.LocalRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** 录像回放与播放页：替身后端给出设备局域网地址 127.0.0.1，本机 LocalHttpServer 提供录像。 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Name of the file setUp writes; play URLs are built from it.
     */
    private static final String CLIP = "REC_20240101_120000.mp4";
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendStandIn server;
    private LocalHttpServer lan;
    private String clipUrl;
    /**
     * Every player controller created, so tearDown destroys them even after a failed assertion.
     */
    private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        TestEnv.pointAppAtLocalhost(app);
        server.createUser("bob", "pw");
        // Stores bob's JWT under cctv_auth before any activity starts.
        app.getSharedPreferences("cctv_auth", 0).edit().putString("jwt_token", server.tokenFor("bob")).commit();
        LocalRecorder rec = new LocalRecorder(app);
        // Port 0 lets the OS choose a free port; getListeningPort returns the real one.
        lan = new LocalHttpServer(0, rec); // 摄像头手机的局域网服务器
        lan.start();
        clipUrl = "http://127.0.0.1:" + lan.getListeningPort() + "/play/" + CLIP;
        // 20 秒静音 WAV（8 kHz 单声道 16 位），作为录像文件
        int n = 320_000;
        // 44-byte little-endian WAV header: RIFF size 36 + n, a 16-byte PCM fmt chunk (format 1,
        // one channel, 8000 Hz, byte rate 16000, block align 2, 16 bits), then a data chunk of n
        // zero bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        Files.write(new File(rec.getBaseDir(), CLIP).toPath(), b.array());
    }

    @After
    public void tearDown() {
        for (ActivityController<PlayerActivity> c : players) c.destroy(); // 释放播放器及其线程
        lan.stop();
    }

    /** 推进时钟直到条件成立（ExoPlayer 线程按 Robolectric 时钟排程）。 */
    private static void until(BooleanSupplier cond) throws InterruptedException {
        // Real-time deadline of 30 s; each pass advances the main looper 50 ms and sleeps 5 ms so
        // player threads get to run, and the final assert fails the test if the condition never
        // held.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline && !cond.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** 绑定设备；port > 0 时发心跳上报 127.0.0.1:port。 */
    private PlaybackActivity playback(String uuid, int port) throws Exception {
        // port <= 0 skips the heartbeat, leaving the device with no LAN address; port 1 reports an
        // address where nothing listens.
        BackendStandIn.Device d = server.bindDevice("bob", uuid, "客厅");
        if (port > 0) {
            new OkHttpClient().newCall(new Request.Builder().url(TestEnv.API + "/api/device/heartbeat")
                    .header("X-Session-Token", d.sessionToken)
                    .post(RequestBody.create("{\"lan_ip\":\"127.0.0.1\",\"lan_port\":" + port + "}",
                            MediaType.get("application/json"))).build()).execute().close();
        }
        // setup() runs create, start and resume, so the page starts loading at once.
        Intent i = new Intent(app, PlaybackActivity.class).putExtra("stream_key", d.streamKey).putExtra("name", d.name);
        return Robolectric.buildActivity(PlaybackActivity.class, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ActivityController<PlayerActivity> player(Intent i) {
        // Returned uncreated; callers choose how far to drive its lifecycle.
        players.add(Robolectric.buildActivity(PlayerActivity.class, i));
        return players.get(players.size() - 1);
    }

    private PlayerActivity player(String url) {
        Intent i = new Intent(app, PlayerActivity.class);
        // A null url leaves the extra out entirely.
        return player(url == null ? i : i.putExtra("url", url)).setup().get();
    }

    private static Player exo(Activity a) {
        return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    /** CameraService 录的一段录像：列在回放页，点开播到 READY */
    @Test
    public void listsRecordingCameraMadeAndTappedOnePlaysToReady() throws Exception {
        File dir = new LocalRecorder(app).getBaseDir();
        // Removes setUp's WAV so the only file is the camera's recording.
        new File(dir, CLIP).delete();
        app.getSharedPreferences("cctv_prefs", 0).edit().putBoolean("auto_stream", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        ServiceController<CameraService> camera = Robolectric.buildService(CameraService.class).create();
        camera.get().startRecord();
        TestEnv.waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 8000);
        camera.get().stopRecord();
        camera.destroy();
        String rec = dir.listFiles()[0].getName();

        // The heartbeat reports this test's LAN server, so the page lists the camera's file from
        // it.
        PlaybackActivity a = playback("du_1", lan.getListeningPort());
        RecyclerView rv = a.findViewById(R.id.recyclerClips);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // Lays out the list so it creates the child views that getChildAt returns.
        rv.layout(0, 0, 1080, 2000);
        assertEquals("客厅 - 录像回放", ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals(rec, ((TextView) rv.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        rv.getChildAt(0).performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        // Tapping the item opens the player with the LAN play URL of the recorded file.
        assertEquals(clipUrl.replace(CLIP, rec), next.getStringExtra(PlayerActivity.EXTRA_URL));
        PlayerActivity p = player(next).setup().get();
        assertEquals(rec, text(p, R.id.tvTitle));
        until(() -> exo(p).getPlaybackState() >= Player.STATE_READY); // READY，或已播完（ENDED）
        // Once playback is ready, both the spinner and the error overlay are hidden.
        assertEquals(View.GONE, p.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.errorOverlay).getVisibility());
    }

    @Test
    public void offlineUnreachableAndEmptyEachShowTheirText() throws Exception {
        // No heartbeat, so no LAN address is known.
        PlaybackActivity offline = playback("du_1", 0);
        TestEnv.waitFor(() -> text(offline, R.id.tvEmpty).equals("设备离线或没有局域网地址，无法回放"));
        // Nothing listens on port 1, so the page cannot reach the device.
        PlaybackActivity unreachable = playback("du_2", 1);
        TestEnv.waitFor(() -> text(unreachable, R.id.tvEmpty).equals("无法连接设备，请确认在同一局域网"));
        // With the clip deleted, the LAN server has nothing to list.
        new File(new LocalRecorder(offline).getBaseDir(), CLIP).delete();
        PlaybackActivity empty = playback("du_3", lan.getListeningPort());
        TestEnv.waitFor(() -> text(empty, R.id.tvEmpty).equals("暂无录像"));
    }

    @Test
    public void emptyUrlShowsError() {
        PlayerActivity p = player((String) null);
        assertEquals("播放地址为空", text(p, R.id.tvError));
        assertEquals(View.VISIBLE, p.findViewById(R.id.errorOverlay).getVisibility());
    }

    @Test
    public void speedDialogSetsSpeedAndLabel() {
        PlayerActivity p = player(clipUrl);
        p.findViewById(R.id.btnSpeed).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(1.5f, exo(p).getPlaybackParameters().speed, 0f);
        assertEquals("1.5x", text(p, R.id.btnSpeed));
    }

    /** 同一地址：首次 READY 时跳到保存的位置，之后照常播到结尾；暂停时保存位置。 */
    @Test
    public void positionRestoredOnceForSameUrlAndSavedOnPause() throws Exception {
        SharedPreferences state = app.getSharedPreferences("player_state", 0);
        // Saved state for the same URL at 7 s.
        state.edit().putString("last_url", clipUrl).putLong("last_pos", 7000).commit();
        ActivityController<PlayerActivity> c = player(new Intent(app, PlayerActivity.class).putExtra("url", clipUrl));
        c.create(); // 先挂监听，再让主线程收到播放器事件
        Player exo = exo(c.get());
        List<Long> readyAt = new ArrayList<>();
        exo.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int s) {
                // Records the position at each READY; only the first entry is checked.
                if (s == Player.STATE_READY) readyAt.add(exo.getCurrentPosition());
            }
        });
        c.start().resume();
        until(() -> exo.getPlaybackState() == Player.STATE_ENDED);
        // The first READY is already at the saved 7 s.
        assertEquals(7000L, (long) readyAt.get(0));
        long end = exo.getCurrentPosition(); // 播完：约 20 秒处
        // Playback then runs on to the 20-second end without jumping back, so the restore happened
        // only once.
        assertTrue(end >= 20000L);
        c.pause();
        // Pausing writes the current position.
        assertEquals(end, state.getLong("last_pos", 0));
    }

    /** 服务器回错误状态：每次出错后 3 秒重建播放器，共重试 3 次，然后给出最终提示；重试按钮重新开始计数。 */
    @Test
    public void badStatusRetried3Times3sApartThenRetryRestarts() throws Exception {
        PlayerActivity p = player(clipUrl.replace(CLIP, "none.mp4")); // 局域网服务器回 404
        for (int k = 1; k <= 3; k++) {
            String msg = "视频准备中，" + k + "/3 秒后重试...";
            until(() -> text(p, R.id.tvError).equals(msg));
            Player before = exo(p);
            // 2.9 s is just under the 3 s delay, so the same player instance must still be in
            // place; the next until() advances past the delay to the rebuild.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            assertSame(before, exo(p));
        }
        until(() -> text(p, R.id.tvError).equals("获取视频失败，请检查设备是否正在推流"));
        // Retry starts a fresh cycle whose first message shows 1/3 again.
        p.findViewById(R.id.btnRetry).performClick();
        until(() -> text(p, R.id.tvError).equals("视频准备中，1/3 秒后重试..."));
    }

    @Test
    public void connectionFailureIsNotRetried() throws Exception {
        // Port 1 refuses the connection, a network failure rather than an error status.
        PlayerActivity p = player("http://127.0.0.1:1/x.mp4");
        Player first = exo(p);
        until(() -> text(p, R.id.tvError).equals("网络连接失败，设备可能已离线"));
        // Four seconds runs past the 3 s retry delay; the player is still the first instance, so
        // no rebuild was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(first, exo(p));
    }
}
