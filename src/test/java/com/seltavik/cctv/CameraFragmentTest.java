/*
 * Drives CameraFragment inside a bare FragmentActivity against a real CameraService, with the
 * local backend from TestEnv. The service's binder is wired in through the Robolectric shadow. The
 * single test walks the tab in order: the permission request and grant, a refused and then an
 * accepted stream start, recording, camera switch and flash, the preview overlay, and a snapshot
 * taken just before the activity is destroyed. Each step relies on state left by the steps before
 * it, such as the granted permissions, the stored stream key and the selected front camera, so
 * reordering them changes what the assertions see.
 */
package com.seltavik.cctv;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.seltavik.cctv.CameraServiceTest.idle;
import static com.seltavik.cctv.CameraServiceTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seltavik.cctv.standin.BackendStandIn;
import com.seltavik.cctv.ui.camera.CameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** 摄像头页：启动并绑定服务、申请权限、各按钮与 1 秒刷新。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest {

    /**
     * Reads a TextView's current text by id. An id that is not in the layout gives a
     * NullPointerException, and one that names another view type gives a ClassCastException.
     */
    static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraTabDrivesTheService() throws Exception {
        Application app = CameraServiceTest.app();
        BackendStandIn srv = TestEnv.server();
        LogCollector.clear();
        TestEnv.pointAppAtLocalhost(app);
        srv.createUser("u", "p");
        BackendStandIn.Device dev = srv.bindDevice("u", "uuid-2", "门口");
        // Gives StatFs queries on "/" non-zero free space.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // commit writes synchronously, so the service created next reads these values. Auto stream
        // and loop recording are off, so neither starts by itself, and "low" quality is the
        // setting in force when the 640 x 360 label is checked.
        CameraServiceTest.prefs().edit().putBoolean("auto_stream", false).putBoolean("local_loop_record", false)
                .putString("video_quality", "low").commit();
        ServiceController<CameraService> sc = Robolectric.buildService(CameraService.class).create();
        CameraService s = sc.get();
        Intent bind = new Intent(app, CameraService.class);
        // Makes bindService with this intent hand back the binder of the service already created,
        // so the fragment talks to the same instance s that the assertions inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CameraService.class), s.onBind(bind));
        ActivityController<FragmentActivity> ac = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity a = ac.get();
        // commitNow attaches the fragment synchronously, so its views exist before the looper is
        // idled.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CameraFragment()).commitNow();
        idle(0);
        // The fragment also starts the service, not only binds it. getNextStartedService consumes
        // that entry.
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // 无权限时申请；授权后服务按新配置重启摄像头
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(req.requestedPermissions).contains(CAMERA));
        assertFalse(s.isOnPreview());
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        // An int array of zeros means every result is PERMISSION_GRANTED (value 0), which matches
        // the grant made just above.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        // One second of looper time covers the fragment's periodic refresh, so the preview state
        // and labels have been updated.
        idle(1000);
        assertTrue(s.isOnPreview());
        assertEquals("640 x 360 @ 流畅", text(a, R.id.tvResolution));
        assertEquals("服务运行中", text(a, R.id.tvStatus));

        // 未绑定设备：拒绝推流并提示
        a.findViewById(R.id.fabStream).performClick();
        idle(0);
        assertEquals("未绑定设备，请前往监控页添加摄像头",
                text(a, com.google.android.material.R.id.snackbar_text));
        assertFalse(s.isStreaming());

        // With a stream key and session token stored, the second tap can publish to the backend.
        CameraServiceTest.auth().edit().putString("stream_key", dev.streamKey)
                .putString("session_token", dev.sessionToken).commit();
        a.findViewById(R.id.fabStream).performClick();
        // The publish is checked on the server side by polling, not by idling the looper.
        TestEnv.waitFor(() -> srv.isPublishing(dev.streamKey));
        idle(1000);
        assertEquals("正在推流", text(a, R.id.tvStatus));
        assertEquals("停止推流", text(a, R.id.tvStreamLabel));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pulseIndicator).getVisibility());

        a.findViewById(R.id.btnRecord).performClick();
        assertTrue(s.isRecording());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recIndicator).getVisibility());
        assertEquals("停止录制", text(a, R.id.tvRecordLabel));
        a.findViewById(R.id.btnRecord).performClick();
        assertFalse(s.isRecording());

        a.findViewById(R.id.fabStream).performClick();
        idle(1000);
        assertFalse(s.isStreaming());
        assertEquals(View.GONE, a.findViewById(R.id.pulseIndicator).getVisibility());

        // 前置摄像头：分辨率随之变化，闪光灯开启失败后状态回滚（两次点击都只尝试开启）
        a.findViewById(R.id.btnSwitchCamera).performClick();
        idle(1000);
        // On the front camera the same low quality maps to 320 x 240 instead of 640 x 360.
        assertEquals("320 x 240 @ 流畅", text(a, R.id.tvResolution));
        a.findViewById(R.id.btnFlash).performClick();
        a.findViewById(R.id.btnFlash).performClick();
        assertEquals(0, logs("闪光灯"));
        a.findViewById(R.id.btnSwitchCamera).performClick();
        a.findViewById(R.id.btnFlash).performClick();
        // Back on the rear camera, a single flash tap logs exactly one success.
        assertEquals(1, logs("闪光灯已开启"));

        View overlay = a.findViewById(R.id.previewOverlay);
        // The toggle flips the overlay: the first tap shows it and the second hides it.
        a.findViewById(R.id.btnPreviewToggle).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        a.findViewById(R.id.btnPreviewToggle).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // 截图后立刻离开页面：回调晚到，截图照样保存
        a.findViewById(R.id.btnSnapshot).performClick();
        // Lifecycle calls go in order, pause, then stop, then destroy, so the fragment is torn
        // down the normal way.
        ac.pause().stop().destroy();
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "手机看家截图");
        // listFiles returns null while the folder does not exist yet, so the null check comes
        // before the count.
        TestEnv.waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        byte[] jpg = Files.readAllBytes(dir.listFiles()[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so this checks the file's bytes, not only
        // its name.
        assertTrue(dir.listFiles()[0].getName().endsWith(".jpg") && jpg[0] == (byte) 0xFF && jpg[1] == (byte) 0xD8);
        // This class has no tearDown, so the test destroys the service itself.
        sc.destroy();
    }
}
