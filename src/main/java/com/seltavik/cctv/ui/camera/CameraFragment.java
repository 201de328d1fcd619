/*
 * Camera screen that starts and binds a foreground camera service, shows its preview and drives
 * streaming, local recording, camera switching, flash and snapshots through it. The service
 * reference arrives asynchronously via the ServiceConnection, so every action checks serviceBound
 * and cameraService first. While resumed, a main-thread task refreshes the controls once a second
 * from the service's state. When the view is destroyed during a stream, the binding and service
 * connection are kept so the same preview root survives, and they are released in onDestroy
 * instead.
 */
package com.seltavik.cctv.ui.camera;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.seltavik.cctv.CameraService;
import com.seltavik.cctv.R;
import com.seltavik.cctv.databinding.FragmentCameraBinding;

import java.io.File;

/**
 * CameraFragment — 相机主界面
 * 支持实时预览、推流/录制控制
 */
public class CameraFragment extends Fragment {

    private static final String TAG = "CameraFragment";

    /**
     * View binding; it outlives onDestroyView while streaming so onCreateView can return the same
     * root.
     */
    private FragmentCameraBinding binding;
    private CameraService cameraService;
    /**
     * True between onServiceConnected and unbinding or disconnection; guards every service call.
     */
    private boolean serviceBound = false;

    /**
     * Main-looper handler used for the UI refresh loop and the delayed refresh after toggling a
     * stream.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable uiPollTask;
    private String lastQualityMode = null;
    /**
     * True while the live preview is shown; false shows the overlay covering it.
     */
    private boolean previewVisible = true;

    // 权限列表 — 根据 API 版本动态调整
    private final String[] permissions;
    {
        // Runs before the permission launcher field is built. API 28 and below also asks for
        // storage access, API 33 and up for notification posting, and 29 to 32 only camera and
        // microphone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            };
        }
    }

    /**
     * Registered as a field initializer so it exists before the fragment is started. The result
     * map is ignored and permissions are rechecked; on full grant restartWithNewConfig is called
     * if the service is connected.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (allPermissionsGranted()) {
                    if (cameraService != null) {
                        cameraService.restartWithNewConfig();
                    }
                } else {
                    showError("需要摄像头和麦克风权限");
                }
            });

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service runs in this process and returns its LocalBinder.
            CameraService.LocalBinder localBinder = (CameraService.LocalBinder) binder;
            cameraService = localBinder.getService();
            serviceBound = true;

            // Handing over the preview here covers the first bind; onResume repeats it for later
            // returns.
            if (binding != null && binding.previewView != null) {
                cameraService.setPreviewView(binding.previewView);
            }
            updateUiState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes every action report the service as not ready until it
            // reconnects.
            cameraService = null;
            serviceBound = false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reuses the view that onDestroyView kept while streaming (detached from its old
        // container), so the service keeps the same preview surface.
        if (binding != null && binding.getRoot().getParent() == null) {
            return binding.getRoot();
        }
        // Not attached here; the fragment manager adds the returned root to the container.
        binding = FragmentCameraBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 检查权限
        if (!allPermissionsGranted()) {
            // The launcher callback handles the outcome; the listeners below are still wired
            // meanwhile.
            permissionLauncher.launch(permissions);
        }

        // 推流开关
        binding.fabStream.setOnClickListener(v -> {
            animateButton(v);
            toggleStream();
        });

        // 录像
        binding.btnRecord.setOnClickListener(v -> {
            animateButton(v);
            toggleLocalRecord();
        });

        // 切换摄像头
        binding.btnSwitchCamera.setOnClickListener(v -> {
            animateButton(v);
            // Taps before the service connects are silently ignored, unlike flash, which shows an
            // error.
            if (serviceBound && cameraService != null) {
                cameraService.switchCamera();
            }
        });

        // 闪光灯
        binding.btnFlash.setOnClickListener(v -> {
            animateButton(v);
            if (serviceBound && cameraService != null) {
                cameraService.toggleFlash();
            } else {
                showError("服务未就绪");
            }
        });

        // 截图
        binding.btnSnapshot.setOnClickListener(v -> {
            animateButton(v);
            takeSnapshot();
        });

        // 预览切换
        binding.btnPreviewToggle.setOnClickListener(v -> {
            previewVisible = !previewVisible;
            // The overlay is the inverse of previewVisible: hidden while the preview shows,
            // visible when it is toggled off.
            binding.previewOverlay.setVisibility(previewVisible ? View.GONE : View.VISIBLE);
            binding.btnPreviewToggle.setImageResource(
                previewVisible ? android.R.drawable.ic_menu_view : android.R.drawable.ic_menu_close_clear_cancel
            );
        });

        // 启动并绑定服务
        startAndBindService();
    }

    /** 按钮点击缩放动画 */
    private void animateButton(View view) {
        // Shrinks to 92 percent around the view's centre over 100 ms, then reverses once, about
        // 200 ms in all.
        ScaleAnimation anim = new ScaleAnimation(
            1f, 0.92f, 1f, 0.92f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        anim.setDuration(100);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ScaleAnimation.REVERSE);
        view.startAnimation(anim);
    }

    private void startAndBindService() {
        Context ctx = requireContext();
        Intent intent = new Intent(ctx, CameraService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starting the service before binding keeps it running after unbinding; from Android 8
            // a foreground start obliges the service to call startForeground soon after.
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later on
        // the main thread.
        ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the current preview view to the service on every resume, not only on connection.
        if (serviceBound && cameraService != null && binding != null && binding.previewView != null) {
            cameraService.setPreviewView(binding.previewView);
        }
        keepScreenOn();
        updateUiState();
        startUiPolling();
    }

    /** 保持屏幕常亮 */
    private void keepScreenOn() {
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the refresh loop here keeps it from running while the screen is not in the
        // foreground.
        stopUiPolling();
    }

    @Override
    public void onDestroyView() {
        // 推流中：保留 binding 与服务绑定，仅完成框架要求的销毁流程
        if (serviceBound && cameraService != null && cameraService.isStreaming()) {
            // Returns early with no clearPreviewView, no unbind and the binding kept, so
            // onCreateView can hand back the same root; onDestroy releases them.
            super.onDestroyView();
            return;
        }

        super.onDestroyView();

        // Clears the preview before unbinding, while the service reference is still valid.
        if (serviceBound && cameraService != null) {
            cameraService.clearPreviewView();
        }

        if (serviceBound) {
            requireContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        // Dropping the binding makes the next onCreateView inflate a fresh view.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 推流中 onDestroyView 保留的服务绑定与 binding，在 Fragment 销毁时释放
        if (serviceBound) {
            // Releases what the streaming path of onDestroyView kept; serviceBound is already
            // false here when onDestroyView unbound.
            if (cameraService != null) cameraService.clearPreviewView();
            requireContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        binding = null;
    }

    private void startUiPolling() {
        // Cancelling first ensures only one refresh chain is ever posted.
        stopUiPolling();
        uiPollTask = () -> {
            updateUiState();
            // The task reposts itself every second until stopUiPolling removes it.
            handler.postDelayed(uiPollTask, 1000L);
        };
        handler.postDelayed(uiPollTask, 1000L);
    }

    private void stopUiPolling() {
        if (uiPollTask != null) {
            handler.removeCallbacks(uiPollTask);
            uiPollTask = null;
        }
    }

    private void toggleStream() {
        if (!serviceBound || cameraService == null) {
            showError("服务未就绪");
            return;
        }
        try {
            // 检查是否已绑定设备
            SharedPreferences authPrefs = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
            String streamKey = authPrefs.getString("stream_key", null);
            if (streamKey == null || streamKey.isEmpty()) {
                showError("未绑定设备，请前往监控页添加摄像头");
                return;
            }

            if (cameraService.isStreaming()) {
                cameraService.stopStream();
                showSuccess("正在停止推流...");
            } else {
                cameraService.startStream();
                showSuccess("正在开始推流...");
            }
            // A second refresh after 500 ms shows the new state sooner than waiting up to a second
            // for the polling loop.
            handler.postDelayed(() -> updateUiState(), 500);
        } catch (Exception e) {
            // Any exception from the preferences or service call is reduced to a generic message.
            showError("操作失败，请重试");
        }
    }

    private void toggleLocalRecord() {
        if (!serviceBound || cameraService == null) {
            showError("服务未就绪");
            return;
        }
        // Starting a recording shows no message, while stopping reports it saved; the UI refreshes
        // straight away either way.
        if (cameraService.isRecording()) {
            cameraService.stopRecord();
            showSuccess("录像已保存");
        } else {
            cameraService.startRecord();
        }
        updateUiState();
    }

    private void takeSnapshot() {
        if (!serviceBound || cameraService == null) {
            showError("服务未就绪");
            return;
        }
        // The callback may arrive after the fragment is detached, so it writes the file with the
        // application context taken now.
        Context app = requireContext().getApplicationContext();
        cameraService.takeSnapshot(bitmap -> {
            // A null bitmap means the capture failed; showError does nothing once the view is
            // gone, so late callbacks stay silent.
            if (bitmap == null) {
                showError("截图失败");
                return;
            }

            // 保存截图并通知媒体扫描
            File snapshotDir = new File(app.getExternalFilesDir(
                    android.os.Environment.DIRECTORY_PICTURES), "手机看家截图");
            if (!snapshotDir.exists()) snapshotDir.mkdirs();
            // Names have one-second resolution, so two snapshots in the same second share a file
            // and the later one overwrites it.
            String fileName = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault())
                    .format(new java.util.Date()) + ".jpg";
            File file = new File(snapshotDir, fileName);

            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                // JPEG at quality 95; the broadcast then asks the media scanner to index the new
                // file.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, fos);
                app.sendBroadcast(new android.content.Intent(
                        android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        android.net.Uri.fromFile(file)));
                showSuccess("截图已保存");
            } catch (Exception e) {
                showError("截图保存失败");
            }
        });
    }

    private void updateUiState() {
        // Runs from the poll loop, the connection callback and the toggles; it returns without
        // changes when the view or service is absent.
        if (binding == null) return;

        if (!serviceBound || cameraService == null) return;

        // 检查是否已绑定设备
        SharedPreferences authPrefs = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
        String streamKey = authPrefs.getString("stream_key", null);
        // Same rule as toggleStream: an empty or missing stream_key counts as unbound.
        boolean hasBinding = streamKey != null && !streamKey.isEmpty();

        // 未绑定时禁用推流按钮
        binding.fabStream.setEnabled(hasBinding);
        // A disabled stream button is dimmed to 40 percent opacity.
        binding.fabStream.setAlpha(hasBinding ? 1.0f : 0.4f);

        // 推流状态
        if (cameraService.isStreaming()) {
            binding.fabStream.setImageResource(android.R.drawable.ic_media_pause);
            binding.tvStreamLabel.setText(R.string.stop_stream);
            binding.pulseIndicator.setVisibility(View.VISIBLE);
        } else {
            binding.fabStream.setImageResource(android.R.drawable.ic_media_play);
            binding.tvStreamLabel.setText(R.string.start_stream);
            binding.pulseIndicator.setVisibility(View.GONE);
        }

        // 分辨率
        Size r = cameraService.getCurrentResolution();
        // A zero width means no resolution yet; the label then keeps its previous text.
        if (r.getWidth() > 0) {
            binding.tvResolution.setText(r.getWidth() + " x " + r.getHeight() + " @ " + cameraService.getQualityLabel());
        }

        // 状态文字
        String statusText;
        // Streaming takes precedence over recording in the status text.
        if (cameraService.isStreaming()) statusText = "正在推流";
        else if (cameraService.isRecording()) statusText = "正在录像";
        else statusText = "服务运行中";
        binding.tvStatus.setText(statusText);

        // 录制指示器
        if (cameraService.isRecording()) {
            binding.recIndicator.setVisibility(View.VISIBLE);
        } else {
            binding.recIndicator.setVisibility(View.GONE);
        }
        binding.tvRecordLabel.setText(cameraService.isRecording() ? R.string.stop_record : R.string.start_record);
    }

    private boolean allPermissionsGranted() {
        for (String perm : permissions) {
            // Stops at the first permission not granted.
            if (ContextCompat.checkSelfPermission(requireContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void showError(String message) {
        // Snackbars need an attached view, so messages are dropped when the binding is gone or the
        // fragment is detached; errors stay longer than successes.
        if (binding != null && isAdded()) {
            Snackbar.make(binding.getRoot(), message, Snackbar.LENGTH_LONG)
                    .setBackgroundTint(ContextCompat.getColor(requireContext(), R.color.error_container))
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.error))
                    .show();
        }
    }

    private void showSuccess(String message) {
        if (binding != null && isAdded()) {
            Snackbar.make(binding.getRoot(), message, Snackbar.LENGTH_SHORT)
                    .setBackgroundTint(ContextCompat.getColor(requireContext(), R.color.success_container))
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.success))
                    .show();
        }
    }
}
