/*
 * Hosts the monitor, camera and me tabs in one container behind a bottom navigation bar, after
 * sending users without a stored jwt_token to LoginActivity. The three fragments are added
 * together once, then switched by hiding all and showing one; after recreation they are found
 * again by tag. The camera tab is usable only while a non-empty stream_key is stored, which is
 * rechecked on every resume, and an intent extra from LoginActivity can open that tab on first
 * creation.
 */
package com.seltavik.cctv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltavik.cctv.ui.camera.CameraFragment;
import com.seltavik.cctv.ui.me.MeFragment;
import com.seltavik.cctv.ui.monitor.MonitorFragment;

/**
 * 主容器 Activity — 底部导航栏保持常驻，切换 Fragment
 * 使用 show/hide 切换避免重复创建销毁
 * 摄像 Tab 在无设备绑定时自动禁用
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Used both when adding fragments and when finding them again after recreation, so they must
     * stay unique.
     */
    private static final String TAG_MONITOR = "monitor";
    private static final String TAG_CAMERA = "camera";
    private static final String TAG_ME = "me";

    private BottomNavigationView bottomNav;
    private FragmentManager fragmentManager;
    private Fragment monitorFragment;
    private Fragment cameraFragment;
    private Fragment meFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirect to login if not authenticated
        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String jwt = prefs.getString("jwt_token", null);
        if (jwt == null) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish() keeps this activity off the back stack; returning skips layout setup, and
            // an activity finished in onCreate does not reach onResume, where bottomNav is used.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        bottomNav = findViewById(R.id.bottomNav);

        if (savedInstanceState == null) {
            cameraFragment = new CameraFragment();
            monitorFragment = new MonitorFragment();
            meFragment = new MeFragment();

            // commitNow makes the fragments exist synchronously, before the tab selection and any
            // tag lookup.
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, monitorFragment, TAG_MONITOR)
                    .add(R.id.fragmentContainer, cameraFragment, TAG_CAMERA).hide(cameraFragment)
                    .add(R.id.fragmentContainer, meFragment, TAG_ME).hide(meFragment)
                    .commitNow();

            // The listener is not installed yet, so this only marks the home item and switches
            // nothing.
            bottomNav.setSelectedItemId(R.id.nav_home);
        } else {
            cameraFragment = fragmentManager.findFragmentByTag(TAG_CAMERA);
            monitorFragment = fragmentManager.findFragmentByTag(TAG_MONITOR);
            meFragment = fragmentManager.findFragmentByTag(TAG_ME);
        }

        bottomNav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.nav_camera) {
                // Returning false leaves the previous item selected when no device is bound.
                if (!hasDevice()) return false;
                switchTab(TAG_CAMERA);
                return true;
            } else if (itemId == R.id.nav_home) {
                switchTab(TAG_MONITOR);
                return true;
            } else if (itemId == R.id.nav_my) {
                switchTab(TAG_ME);
                return true;
            }
            return false;
        });

        // 绑定完成后由登录页指定打开摄像 Tab
        if (savedInstanceState == null && LoginActivity.TAB_CAMERA.equals(
                getIntent().getStringExtra(LoginActivity.EXTRA_INITIAL_TAB))) {
            // This goes through the listener, so the camera tab still opens only when hasDevice is
            // true.
            bottomNav.setSelectedItemId(R.id.nav_camera);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCameraTab();
    }

    /** Enable/disable camera tab based on device binding. */
    public void updateCameraTab() {
        MenuItem cameraItem = bottomNav.getMenu().findItem(R.id.nav_camera);
        if (cameraItem == null) return;
        boolean hasDevice = hasDevice();
        cameraItem.setEnabled(hasDevice);

        // If the binding was removed while the camera tab was showing, the view falls back to the
        // monitor tab.
        if (!hasDevice && cameraFragment != null && cameraFragment.isVisible()) {
            bottomNav.setSelectedItemId(R.id.nav_home);
            switchTab(TAG_MONITOR);
        }
    }

    private boolean hasDevice() {
        // Reads the same preferences file that holds the JWT.
        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String streamKey = prefs.getString("stream_key", null);
        return streamKey != null && !streamKey.isEmpty();
    }

    /**
     * Hides every fragment, then shows the one found by tag; commit is asynchronous, so the switch
     * lands on a later frame.
     */
    private void switchTab(String tag) {
        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (cameraFragment != null) tx.hide(cameraFragment);
        if (monitorFragment != null) tx.hide(monitorFragment);
        if (meFragment != null) tx.hide(meFragment);
        Fragment target = fragmentManager.findFragmentByTag(tag);
        if (target != null) tx.show(target);
        tx.commit();
    }
}
