/*
 * Drives MainActivity and DeviceManageActivity against the local backend as user alice, whose
 * phone has uuid "du_me". Tests cover the bottom navigation, the device list's sorting, search and
 * 15-second refresh, adding, renaming and deleting devices, opening live and playback pages, and
 * logout. setUp makes CameraService unbindable, and the live-play test creates the service itself
 * to publish a stream. Device state is arranged through the server (bindDevice, beat), and the
 * stored stream key is what decides whether this phone counts as a camera. list() forces a measure
 * and layout so RecyclerView rows exist as children before they are read.
 */
package com.seltavik.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltavik.cctv.standin.BackendStandIn;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 主界面、监控 Tab、我的 Tab、设备管理：经 MainActivity 连到后端替身。 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private BackendStandIn server;
    private SharedPreferences auth;

    @Before
    public void setUp() {
        server = TestEnv.server();
        Context c = RuntimeEnvironment.getApplication();
        TestEnv.pointAppAtLocalhost(c);
        // 摄像 Tab 的服务不在此测试：不给 CameraService 绑定，权限预先授予
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.declareComponentUnbindable(new ComponentName(c, CameraService.class));
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        server.createUser("alice", "secret1");
        auth = c.getSharedPreferences("cctv_auth", 0);
        // A token without a stream_key means this phone is not yet one of the user's cameras.
        auth.edit().putString("jwt_token", server.tokenFor("alice")).putString("username", "alice")
                .putString("device_uuid", "du_me").commit();
    }

    private static MainActivity main(String tab) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The extra picks the tab MainActivity opens on.
        return Robolectric.buildActivity(MainActivity.class, i.putExtra(LoginActivity.EXTRA_INITIAL_TAB, tab))
                .setup().get();
    }

    private static boolean cameraTab(Activity a) {
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        // In these tests the camera tab is enabled exactly when a stream key is stored.
        return nav.getMenu().findItem(R.id.nav_camera).isEnabled();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // An exact 1080 x 5000 size is tall enough to lay out every row these tests create. Rows
        // outside the bounds would not be children and would be missed by names() and row().
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    private static String names(Activity a) {
        RecyclerView rv = list(a);
        StringBuilder b = new StringBuilder();
        // Names in display order, each followed by a comma, for example "Z门口,A后院,".
        for (int i = 0; i < rv.getChildCount(); i++) b.append(text(rv.getChildAt(i), R.id.tvName)).append(',');
        return b.toString();
    }

    private static View row(Activity a, String name) {
        RecyclerView rv = list(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i), R.id.tvName).equals(name)) return rv.getChildAt(i);
        }
        // Fails with the missing name as the message when no row matches.
        throw new AssertionError(name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity a, Class<?> cls) {
        // Consumes the next started intent. If nothing was started, it is null and getComponent
        // throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** 最近的对话框：name 不为 null 时先填入输入框，然后点确定。 */
    private static void confirm(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // TestEnv.input finds the text field inside the dialog's view tree.
        if (name != null) TestEnv.input(d.getWindow().getDecorView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 以设备身份发一次心跳，使其在线。 */
    private static void beat(BackendStandIn.Device d, boolean streaming) throws Exception {
        String body = "{\"lan_ip\":\"10.0.0.7\",\"lan_port\":8084,\"is_streaming\":" + streaming + "}";
        new OkHttpClient().newCall(new Request.Builder().url(TestEnv.API + "/api/device/heartbeat")
                .header("X-Session-Token", d.sessionToken)
                .post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute().close();
    }

    @Test
    public void shellNeedsLoginAndOpensCameraTabOnlyWithDevice() {
        MainActivity a = main(LoginActivity.TAB_CAMERA);
        // Without a stream key the camera tab is disabled, and a request for it falls back to
        // home.
        assertFalse(cameraTab(a));
        assertEquals(R.id.nav_home, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());

        auth.edit().putString("stream_key", "sk_x").commit();
        a = main(LoginActivity.TAB_CAMERA);
        assertTrue(cameraTab(a));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("camera").isVisible());

        auth.edit().remove("jwt_token").commit();
        // create() alone is enough: with no token, MainActivity finishes and starts LoginActivity
        // during onCreate.
        a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(a.isFinishing());
        started(a, LoginActivity.class);
    }

    @Test
    public void listIsSortedFilteredAndRefreshedEvery15s() throws Exception {
        server.bindDevice("alice", "du_1", "摄像头1");
        // Expected order: the streaming device first (Z门口), then the other online ones by name
        // (A后院 before B车库), then the one that never sent a heartbeat (摄像头1).
        beat(server.bindDevice("alice", "du_2", "B车库"), false);
        beat(server.bindDevice("alice", "du_3", "A后院"), false);
        beat(server.bindDevice("alice", "du_4", "Z门口"), true);
        MainActivity a = main(LoginActivity.TAB_MONITOR);
        TestEnv.waitFor(() -> names(a).equals("Z门口,A后院,B车库,摄像头1,"));
        assertEquals("在线 | LAN: 10.0.0.7", text(row(a, "A后院"), R.id.tvKey));
        assertEquals("离线", text(row(a, "摄像头1"), R.id.tvKey));

        EditText search = a.findViewById(R.id.etSearch);
        // Filtering applies as the text changes and ignores case, so "z" matches "Z门口".
        search.setText("z");
        assertEquals("Z门口,", names(a));
        search.setText("无此设备");
        assertEquals("未找到匹配的设备", text(a.getWindow().getDecorView(), R.id.tvEmpty));
        search.setText("");

        server.bindDevice("alice", "du_5", "C阳台");
        // Fifteen seconds of looper time fire the periodic reload that picks up the device bound
        // after the first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        TestEnv.waitFor(() -> names(a).contains("C阳台"));
    }

    @Test
    public void emptyAndErrorTexts() {
        MainActivity a = main(LoginActivity.TAB_MONITOR);
        TestEnv.waitFor(() -> text(a.getWindow().getDecorView(), R.id.tvEmpty).equals("暂无设备，点击添加"));
        // An invalid token makes the list request fail, and the error text replaces the empty-list
        // text.
        auth.edit().putString("jwt_token", "bad").commit();
        MainActivity b = main(LoginActivity.TAB_MONITOR);
        TestEnv.waitFor(() -> text(b.getWindow().getDecorView(), R.id.tvEmpty).equals("加载失败，请检查网络"));
    }

    @Test
    public void addThisPhoneRegistersItAndEnablesCameraTab() {
        MainActivity a = main(LoginActivity.TAB_MONITOR);
        TestEnv.waitFor(() -> a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnAddEmpty).performClick();
        // Confirming the default name adds this phone as 摄像头1 and stores its stream key.
        confirm(null);
        TestEnv.waitFor(() -> names(a).equals("摄像头1,"));
        assertEquals(server.device("du_me").streamKey, auth.getString("stream_key", null));
        assertTrue(cameraTab(a));
        assertEquals(View.VISIBLE, row(a, "摄像头1").findViewById(R.id.tvCurrent).getVisibility());
    }

    /** 添加的回复在离开主界面之后才到：不崩溃，本机凭证照样保存 */
    @Test
    public void addAnsweredAfterLeavingStillSavesThisPhone() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                i.putExtra(LoginActivity.EXTRA_INITIAL_TAB, LoginActivity.TAB_MONITOR)).setup();
        TestEnv.waitFor(() -> c.get().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        c.get().findViewById(R.id.btnAddEmpty).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 点“添加”之后、回复到达之前离开
        new Handler(Looper.getMainLooper()).post(() -> c.pause().stop().destroy());
        TestEnv.waitFor(() -> auth.contains("stream_key"));
        assertEquals(server.device("du_me").streamKey, auth.getString("stream_key", null));
    }

    @Test
    public void addWithOtherCamerasNamesNextFreeNumberAndRejectsEmptyOrDuplicateName() {
        server.bindDevice("alice", "du_1", "摄像头1");
        server.bindDevice("alice", "du_3", "摄像头3");
        server.bindDevice("alice", "du_x", "客厅");
        MainActivity a = main(LoginActivity.TAB_MONITOR);
        TestEnv.waitFor(() -> names(a).split(",").length == 3);
        TextView add = a.findViewById(R.id.btnAddDevice);
        assertTrue(add.isEnabled());
        assertEquals("添加本机为摄像头", add.getText().toString());
        add.performClick();
        // With these three devices already bound, the dialog suggests 摄像头4.
        assertEquals("摄像头4", TestEnv.input(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
        confirm("客厅");
        // A duplicate name is refused with a toast and no request is made for it. A
        // whitespace-only name is refused next, so du_me still does not exist on the server.
        assertEquals("名称「客厅」已存在，请换一个", ShadowToast.getTextOfLatestToast());
        add.performClick();
        confirm(" ");
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertNull(server.device("du_me"));
        add.performClick();
        confirm(null);
        TestEnv.waitFor(() -> names(a).contains("摄像头4"));
        assertEquals(server.device("du_me").streamKey, auth.getString("stream_key", null));
        // Once this phone is added, the add button is disabled and its label changes.
        assertFalse(add.isEnabled());
        assertEquals("已添加到设备列表", add.getText().toString());
    }

    @Test
    public void renameThenDeleteOtherKeepsThisPhoneAndDeleteThisPhoneDisablesCameraTab() {
        BackendStandIn.Device d = server.bindDevice("alice", "du_me", "摄像头1");
        server.bindDevice("alice", "du_2", "车库");
        // This phone is already registered as 摄像头1 with its credentials stored, so its row carries
        // the current marker.
        auth.edit().putString("stream_key", d.streamKey).putString("session_token", d.sessionToken)
                .putLong("device_id", d.deviceId).commit();
        MainActivity a = main(LoginActivity.TAB_MONITOR);
        TestEnv.waitFor(() -> names(a).equals("摄像头1,车库,"));
        row(a, "摄像头1").findViewById(R.id.btnEdit).performClick();
        confirm("客厅");
        TestEnv.waitFor(() -> names(a).equals("客厅,车库,"));
        row(a, "车库").findViewById(R.id.btnDelete).performClick();
        confirm(null);
        TestEnv.waitFor(() -> names(a).equals("客厅,"));
        // Deleting another device leaves this phone's stream key in place.
        assertEquals(d.streamKey, auth.getString("stream_key", null));
        assertTrue(cameraTab(a));
        assertEquals(View.VISIBLE, row(a, "客厅").findViewById(R.id.tvCurrent).getVisibility());
        row(a, "客厅").findViewById(R.id.btnDelete).performClick();
        confirm(null);
        // Deleting this phone's own device removes it on the server, clears the stored stream key
        // and disables the camera tab.
        TestEnv.waitFor(() -> server.device("du_me") == null && !auth.contains("stream_key"));
        assertFalse(cameraTab(a));
    }

    /** 本机作为「客厅」经 CameraService 推流；点它在播放页播到 READY，播放器取到的分段是相机发出的 ADTS 帧 */
    @Test
    public void tapPlaysOnlineLiveRefusesOfflineAndOpensPlayback() throws Exception {
        BackendStandIn.Device on = server.bindDevice("alice", "du_1", "客厅");
        BackendStandIn.Device off = server.bindDevice("alice", "du_2", "车库");
        auth.edit().putString("stream_key", on.streamKey).putString("session_token", on.sessionToken).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("cctv_prefs", 0).edit()
                .putBoolean("auto_stream", false).commit();
        ServiceController<CameraService> camera = Robolectric.buildService(CameraService.class).create();
        ActivityController<PlayerActivity> player = null;
        try {
            camera.get().startStream();
            TestEnv.waitFor(() -> server.isPublishing(on.streamKey));
            long firstWindowEnd = System.currentTimeMillis() + 2000; // 替身的 HLS 只列已结束的 2 秒窗口
            beat(on, true);
            MainActivity a = main(LoginActivity.TAB_MONITOR);
            TestEnv.waitFor(() -> names(a).equals("客厅,车库,"));
            row(a, "车库").performClick();
            // A device without a heartbeat is offline: a tap shows a toast and starts no activity,
            // while its playback button still opens PlaybackActivity.
            assertEquals("设备当前离线，无法播放直播", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
            row(a, "车库").findViewById(R.id.btnPlayback).performClick();
            assertEquals(off.streamKey, started(a, PlaybackActivity.class).getStringExtra("stream_key"));

            row(a, "客厅").performClick();
            Intent live = started(a, PlayerActivity.class);
            // The live URL is the HLS playlist for the device's stream key on port 8082.
            assertEquals("http://127.0.0.1:8082/live/" + on.streamKey + ".m3u8", live.getStringExtra("url"));
            // Sleeps until the first 2-second window has closed, so the playlist already lists a
            // segment.
            Thread.sleep(Math.max(0, firstWindowEnd - System.currentTimeMillis()));
            player = Robolectric.buildActivity(PlayerActivity.class, live).setup();
            Player exo = ((PlayerView) player.get().findViewById(R.id.playerView)).getPlayer();
            // 不用 PlaybackTest 那样每 5 ms 推进 50 ms 的等待：替身按真实时间切 2 秒窗口，
            // 播放器时钟跑得太快会在新分段出现前播完列表
            long end = System.currentTimeMillis() + 30_000;
            // Each pass advances 50 ms of looper time per 20 ms of real sleep, for at most 30 real
            // seconds.
            while (exo.getPlaybackState() != Player.STATE_READY && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertEquals(Player.STATE_READY, exo.getPlaybackState());
            assertEquals(View.GONE, player.get().findViewById(R.id.errorOverlay).getVisibility());
            byte[] seg = server.lastSegment(on.streamKey);
            assertTrue(seg.length > 0);
            // 相机替身的音频帧：ADTS 头（AAC LC、32 kHz、双声道）+ 编码器输出
            for (int i = 0; i < seg.length; i += (seg[i + 3] & 3) << 11 | (seg[i + 4] & 0xFF) << 3 | (seg[i + 5] & 0xFF) >> 5) {
                assertEquals(0xFFF1, (seg[i] & 0xFF) << 8 | (seg[i + 1] & 0xFF));
                assertEquals(1 << 6 | 5 << 2, seg[i + 2]);
                assertEquals(2 << 6, seg[i + 3] & 0xC0);
            }
        } finally {
            // Releases the player and the service even when an assertion above fails.
            if (player != null) player.destroy();
            camera.destroy();
        }
    }

    @Test
    public void meTabOpensPagesAndLogsOut() {
        MainActivity a = main(LoginActivity.TAB_MONITOR);
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_my);
        // Idling runs the fragment transaction that the tab selection posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("me").isVisible());
        assertEquals("alice", text(a.getWindow().getDecorView(), R.id.tvUsername));
        a.findViewById(R.id.menuSettings).performClick();
        started(a, SettingsActivity.class);
        a.findViewById(R.id.menuLogs).performClick();
        started(a, LogActivity.class);
        a.findViewById(R.id.menuDeviceManage).performClick();
        started(a, DeviceManageActivity.class);
        a.findViewById(R.id.btnLogout).performClick();
        // Logout removes the token synchronously and returns to LoginActivity.
        assertFalse(auth.contains("jwt_token"));
        started(a, LoginActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void manageShowsGridDeletesOtherKeepingCurrentThenSetsAndDeletesCurrent() {
        BackendStandIn.Device mine = server.bindDevice("alice", "du_me", "本机");
        BackendStandIn.Device other = server.bindDevice("alice", "du_2", "客厅");
        server.bindDevice("alice", "du_3", "车库");
        auth.edit().putString("stream_key", mine.streamKey).commit();
        DeviceManageActivity a = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvDeviceCount);
        TestEnv.waitFor(() -> "设备数量：3个".contentEquals(count.getText()));
        // Device management lays its rows out in a two-column grid.
        assertEquals(2, ((GridLayoutManager) list(a).getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, row(a, "本机").findViewById(R.id.tvCurrent).getVisibility());
        row(a, "车库").findViewById(R.id.btnDelete).performClick();
        confirm(null);
        TestEnv.waitFor(() -> "设备数量：2个".contentEquals(count.getText()));
        assertNull(server.device("du_3"));
        assertEquals(mine.streamKey, auth.getString("stream_key", null));
        row(a, "客厅").findViewById(R.id.btnBind).performClick();
        // Setting another device as current stores its key synchronously, with no network wait.
        assertEquals(other.streamKey, auth.getString("stream_key", null));
        assertEquals("已设为当前推流设备", ShadowToast.getTextOfLatestToast());
        row(a, "客厅").findViewById(R.id.btnDelete).performClick();
        confirm(null);
        TestEnv.waitFor(() -> "设备数量：1个".contentEquals(count.getText()));
        assertNull(server.device("du_2"));
        // Deleting the device whose key is stored clears that key.
        assertFalse(auth.contains("stream_key"));
    }

    @Test
    public void manageAddsThisPhoneOnlyOnce() {
        DeviceManageActivity a = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvDeviceCount);
        TestEnv.waitFor(() -> "设备数量：0个".contentEquals(count.getText()));
        a.findViewById(R.id.btnAdd).performClick();
        confirm("书房");
        TestEnv.waitFor(() -> "设备数量：1个".contentEquals(count.getText()));
        assertEquals(server.device("du_me").streamKey, auth.getString("stream_key", null));
        a.findViewById(R.id.btnAdd).performClick();
        // Once this phone is on the list, a second add is refused locally with a toast.
        assertEquals("本机已添加到设备列表", ShadowToast.getTextOfLatestToast());
    }
}
