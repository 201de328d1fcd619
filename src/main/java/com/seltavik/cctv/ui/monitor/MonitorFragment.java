/*
 * Shows the signed-in user's devices in a searchable list and lets the user add this phone as a
 * camera, rename or delete a device, open its live stream or open its playback. The JWT, the API
 * base address and the local device keys are read from the "cctv_auth" preferences. Every network
 * call goes through one OkHttp client on a background thread, and each result is posted back to
 * the main thread through mainHandler. allDevices holds the last list the server returned, and
 * filterDevices is the only place that pushes a sorted, filtered copy into the adapter. Add,
 * rename and delete each end by calling loadDevices. While the fragment is resumed, a repeating
 * task also calls loadDevices every 15 seconds.
 */
package com.seltavik.cctv.ui.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.seltavik.cctv.DeviceAdapter;
import com.seltavik.cctv.MainActivity;
import com.seltavik.cctv.PlaybackActivity;
import com.seltavik.cctv.PlayerActivity;
import com.seltavik.cctv.databinding.FragmentMonitorBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorFragment extends Fragment {
    /**
     * Null from onDestroyView until the next onCreateView, so any callback that touches views must
     * check it first.
     */
    private FragmentMonitorBinding binding;
    private DeviceAdapter adapter;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so OkHttp callbacks, which run on background threads, can update
     * views and show messages on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Both values are set once in onViewCreated, and every request URL and Authorization header is
     * built from them.
     */
    private String jwtToken;
    private String apiBase;
    /**
     * Holds the full unfiltered result of the last successful load. It is replaced with a new list
     * rather than edited, and it is the source for search, default naming, duplicate-name checks
     * and the add-button state.
     */
    private List<DeviceAdapter.DeviceItem> allDevices = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        binding = FragmentMonitorBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences prefs = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
        jwtToken = prefs.getString("jwt_token", "");
        // If no value was saved, requests fall back to this default base, whose port buildHlsUrl
        // later swaps for the stream port.
        apiBase = prefs.getString("api_base", "https://203.0.113.10:8083");

        // Routes each row action to a private method in this class: a row tap plays live, and the
        // other three actions handle playback, rename and delete.
        adapter = new DeviceAdapter(new DeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DeviceAdapter.DeviceItem item) {
                playLive(item);
            }

            @Override
            public void onPlaybackClick(DeviceAdapter.DeviceItem item) {
                openPlayback(item);
            }

            @Override
            public void onEditClick(DeviceAdapter.DeviceItem item) {
                showEditNameDialog(item);
            }

            @Override
            public void onDeleteClick(DeviceAdapter.DeviceItem item) {
                showDeleteDialog(item);
            }
        });

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);

        String myDeviceUuid = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE)
                .getString("device_uuid", null);
        // Passes this phone's saved UUID to the adapter, which may be null if none is stored.
        adapter.setLocalDeviceUuid(myDeviceUuid);

        binding.refreshLayout.setOnRefreshListener(this::loadDevices);

        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters on every keystroke against the cached allDevices, with no network request.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterDevices(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        binding.btnAddDevice.setOnClickListener(v -> addThisDevice());
        binding.btnAddEmpty.setOnClickListener(v -> addThisDevice());

        // The button state first reflects the list as it is now, which is empty on a fresh view.
        // It is refreshed again when the load's callback runs updateAddButton.
        loadDevices();
        updateAddButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The auto-refresh runs only while the fragment is resumed, so a hidden fragment stops
        // polling the server.
        startAutoRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * If a stream_key is already saved, this phone was registered before, so it only shows a
     * notice and re-syncs the button. Otherwise it asks for a name and hands it to createDevice.
     */
    private void addThisDevice() {
        SharedPreferences prefs = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
        String streamKey = prefs.getString("stream_key", null);
        if (streamKey != null && !streamKey.isEmpty()) {
            com.seltavik.cctv.utils.UiUtils.showSuccess(requireContext(), "本机已添加到设备列表");
            updateAddButton();
            return;
        }

        // 自动编号：找到已有的最大数字 + 1
        int maxNum = 0;
        // Finds the highest number used after the default prefix among existing names. Names whose
        // suffix is not a number are skipped by the catch.
        for (DeviceAdapter.DeviceItem item : allDevices) {
            if (item.name != null && item.name.startsWith("摄像头")) {
                try {
                    // substring(3) drops the three-character prefix. For example, names "摄像头2" and
                    // "摄像头5" give maxNum 5, so the default becomes "摄像头6".
                    int n = Integer.parseInt(item.name.substring(3));
                    if (n > maxNum) maxNum = n;
                } catch (NumberFormatException ignored) {}
            }
        }
        String defaultName = "摄像头" + (maxNum + 1);

        com.google.android.material.textfield.TextInputLayout layout =
                new com.google.android.material.textfield.TextInputLayout(requireContext());
        layout.setHint("摄像头名称");
        com.google.android.material.textfield.TextInputEditText et =
                new com.google.android.material.textfield.TextInputEditText(layout.getContext());
        et.setText(defaultName);
        // The default name is fully selected, so typing replaces it.
        et.selectAll();
        layout.addView(et);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle("添加本机为摄像头")
                .setMessage("请输入摄像头名称")
                .setView(layout)
                .setPositiveButton("添加", (dialog, which) -> {
                    // An empty or whitespace-only name keeps the dialog flow from creating
                    // anything.
                    String name = et.getText() != null ? et.getText().toString().trim() : "";
                    if (name.isEmpty()) {
                        com.seltavik.cctv.utils.UiUtils.showError(requireContext(), "请输入名称");
                        return;
                    }
                    // 检查重名
                    for (DeviceAdapter.DeviceItem item : allDevices) {
                        // The match is exact and case-sensitive against every loaded name,
                        // including names hidden by the current search filter.
                        if (name.equals(item.name)) {
                            com.seltavik.cctv.utils.UiUtils.showError(requireContext(), "名称「" + name + "」已存在，请换一个");
                            return;
                        }
                    }
                    createDevice(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateAddButton() {
        // May run from a network callback after the view is gone.
        if (binding == null) return;
        String myKey = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE).getString("stream_key", "");
        boolean hasDevices = false;
        for (DeviceAdapter.DeviceItem item : allDevices) {
            // An empty saved key never counts as a match, so a phone without a key always sees the
            // button enabled.
            if (!myKey.isEmpty() && myKey.equals(item.streamKey)) hasDevices = true;
        }
        binding.btnAddDevice.setEnabled(!hasDevices);
        binding.btnAddDevice.setText(hasDevices ? "已添加到设备列表" : "添加本机为摄像头");
        // The empty-state button gets shorter text than the main button for the same state.
        if (binding.btnAddEmpty != null) {
            binding.btnAddEmpty.setEnabled(!hasDevices);
            binding.btnAddEmpty.setText(hasDevices ? "已添加" : "添加本机为摄像头");
        }
    }

    /**
     * Registers this phone under the given name, using the device_uuid saved in preferences.
     */
    private void createDevice(String name) {
        // 回调可能在离开页面后到达：用请求时取得的应用 Context，不再 requireContext
        Context app = requireContext().getApplicationContext();
        SharedPreferences prefs = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
        String deviceUuid = prefs.getString("device_uuid", null);
        // Without a UUID no request is sent, because the server body needs it.
        if (deviceUuid == null || deviceUuid.isEmpty()) {
            com.seltavik.cctv.utils.UiUtils.showError(requireContext(), "本机标识缺失，请重新登录");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("device_uuid", deviceUuid);
            body.put("device_name", name);
        } catch (Exception ignored) {}

        // The body is a POST of JSON with device_uuid and device_name, authorized with the stored
        // JWT.
        Request req = new Request.Builder()
                .url(apiBase + "/api/device/register")
                .header("Authorization", "Bearer " + jwtToken)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> com.seltavik.cctv.utils.UiUtils.showNetworkError(app));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body must be read before close() on this background thread. A response with
                // no body is treated as the empty object "{}".
                final String respBody = response.body() != null ? response.body().string() : "{}";
                final boolean ok = response.isSuccessful();
                final int code = response.code();
                response.close();
                mainHandler.post(() -> {
                    if (!ok) {
                        com.seltavik.cctv.utils.UiUtils.showError(app, "添加失败: " + code);
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(respBody);
                        // Missing fields fall back to empty strings or 0. The saved stream_key and
                        // device_id are what addThisDevice, updateAddButton and deleteDevice later
                        // use to recognise this phone.
                        String sessionToken = json.optString("session_token", "");
                        String streamKey = json.optString("stream_key", "");
                        long deviceId = json.optLong("device_id", 0);
                        app.getSharedPreferences("cctv_auth", Context.MODE_PRIVATE).edit()
                                .putString("session_token", sessionToken)
                                .putString("stream_key", streamKey)
                                .putLong("device_id", deviceId)
                                .apply();
                        com.seltavik.cctv.utils.UiUtils.showSuccess(app, "添加成功");
                        // Reloading runs updateAddButton, which turns the add buttons off once the
                        // new stream_key appears in the list.
                        loadDevices();
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateCameraTab();
                        }
                    } catch (JSONException e) {
                        com.seltavik.cctv.utils.UiUtils.showError(app, "添加失败: 数据解析错误");
                    }
                });
            }
        });
    }

    /**
     * Holds the currently scheduled refresh runnable, or null when polling is stopped.
     */
    private Runnable autoRefreshTask;

    private void startAutoRefresh() {
        // Cancelling any existing task first keeps at most one refresh chain alive, even if
        // onResume runs twice.
        stopAutoRefresh();
        autoRefreshTask = () -> {
            loadDevices();
            // The task reschedules itself, giving a load every 15000 ms until stopAutoRefresh
            // removes the pending post.
            mainHandler.postDelayed(autoRefreshTask, 15000);
        };
        mainHandler.postDelayed(autoRefreshTask, 15000);
    }

    private void stopAutoRefresh() {
        if (autoRefreshTask != null) {
            mainHandler.removeCallbacks(autoRefreshTask);
            autoRefreshTask = null;
        }
    }

    /**
     * Fetches the user's device list, rebuilds allDevices and re-applies the current search text.
     * It is called from startup, pull-to-refresh, the timer and after every change.
     */
    private void loadDevices() {
        // 回调晚到、视图已销毁时不再加载
        if (binding == null) return;
        // The spinner is cleared in both callbacks, on failure and on a response.
        binding.refreshLayout.setRefreshing(true);
        Request req = new Request.Builder()
                .url(apiBase + "/api/user/devices")
                .header("Authorization", "Bearer " + jwtToken)
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> {
                    // 视图已销毁时不再更新界面
                    if (binding == null) return;
                    binding.refreshLayout.setRefreshing(false);
                    binding.tvEmpty.setText("加载失败，请检查网络");
                    binding.tvEmpty.setVisibility(View.VISIBLE);
                    binding.emptyView.setVisibility(View.VISIBLE);
                    binding.recyclerView.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on the OkHttp thread, and a missing body becomes "{}".
                final String body = response.body() != null ? response.body().string() : "{}";
                final boolean success = response.isSuccessful();
                response.close();
                mainHandler.post(() -> {
                    // 视图已销毁时不再更新界面
                    if (binding == null) return;
                    binding.refreshLayout.setRefreshing(false);
                    // A non-2xx status shows the same message as a network failure and keeps the
                    // old allDevices.
                    if (!success) {
                        binding.tvEmpty.setText("加载失败，请检查网络");
                        binding.tvEmpty.setVisibility(View.VISIBLE);
                        binding.emptyView.setVisibility(View.VISIBLE);
                        binding.recyclerView.setVisibility(View.GONE);
                        return;
                    }
                    // A new list is made before parsing. If parsing throws midway, the items added
                    // so far are kept and shown.
                    allDevices = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(body);
                        JSONArray arr = json.optJSONArray("devices");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.getJSONObject(i);
                                // Each missing field gets a default: name "摄像头", empty key or IP,
                                // offline, and port 0.
                                DeviceAdapter.DeviceItem item = new DeviceAdapter.DeviceItem(
                                        o.optInt("device_id", 0),
                                        o.optString("name", "摄像头"),
                                        o.optString("stream_key", ""),
                                        o.optBoolean("online", false),
                                        o.optString("lan_ip", ""),
                                        o.optInt("lan_port", 0)
                                );
                                item.deviceUuid = o.optString("device_uuid", "");
                                item.streaming = o.optBoolean("is_streaming", false);
                                item.batteryLevel = o.optInt("battery_level", 0);
                                item.storageFreeMB = o.optInt("storage_free_mb", 0);
                                allDevices.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The current search text is re-applied, so the user's filter survives
                    // refreshes.
                    filterDevices(binding.etSearch.getText().toString());
                    updateAddButton();
                });
            }
        });
    }

    /**
     * Keeps items whose name contains the query, ignoring case. An empty query keeps every item.
     */
    private void filterDevices(String query) {
        List<DeviceAdapter.DeviceItem> filtered = new ArrayList<>();
        String lower = query != null ? query.toLowerCase() : "";
        for (DeviceAdapter.DeviceItem item : allDevices) {
            if (lower.isEmpty() || item.name.toLowerCase().contains(lower)) {
                filtered.add(item);
            }
        }
        // 排序：推流中的在最前，然后在线，最后离线
        filtered.sort((a, b) -> {
            // Streaming devices come first, then online ones, then offline ones, with ties broken
            // by name. For example, {offline A, online B, streaming C} sorts to C, B, A.
            if (a.streaming && !b.streaming) return -1;
            if (!a.streaming && b.streaming) return 1;
            if (a.online && !b.online) return -1;
            if (!a.online && b.online) return 1;
            return a.name.compareTo(b.name);
        });
        adapter.updateData(filtered);

        boolean empty = filtered.isEmpty();
        binding.tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        binding.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        binding.recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) {
            // The empty-state message depends on whether the list is empty because of a search.
            binding.tvEmpty.setText(lower.isEmpty() ? "暂无设备，点击添加" : "未找到匹配的设备");
        }
    }

    /** 将 apiBase 中的端口换成 8082，拼出 HLS URL */
    private String buildHlsUrl(String streamKey) {
        String base = apiBase;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        // 端口是 8083 时，替换成 8082
        if (base.endsWith(":8083")) {
            // Subtracting 5 removes exactly the five characters ":8083".
            base = base.substring(0, base.length() - 5) + ":8082";
        } else if (!base.matches(".*:\\d+$")) {
            // 没有端口号，附加 :8082
            base += ":8082";
        } else {
            // 端口不是 8083（可能已经是 8082 或其他），替换成 8082
            base = base.replaceAll(":\\d+$", ":8082");
        }

        return base + "/live/" + streamKey + ".m3u8";
    }

    /** 播放直播 */
    private void playLive(DeviceAdapter.DeviceItem item) {
        // Offline devices are refused here, before any URL is built.
        if (!item.online) {
            com.seltavik.cctv.utils.UiUtils.showError(requireContext(), "设备当前离线，无法播放直播");
            return;
        }
        // The HLS URL and a title built from the device name are the only data PlayerActivity
        // receives.
        String url = buildHlsUrl(item.streamKey);
        Intent intent = new Intent(requireContext(), PlayerActivity.class);
        intent.putExtra("title", item.name + " - 直播");
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /** 打开回放页面 */
    private void openPlayback(DeviceAdapter.DeviceItem item) {
        // Playback is opened by stream key and name, and works whether or not the device is
        // online.
        Intent intent = new Intent(requireContext(), PlaybackActivity.class);
        intent.putExtra("stream_key", item.streamKey);
        intent.putExtra("name", item.name);
        startActivity(intent);
    }

    // ====== 编辑名称 ======
    private void showEditNameDialog(DeviceAdapter.DeviceItem item) {
        com.google.android.material.textfield.TextInputEditText et =
                new com.google.android.material.textfield.TextInputEditText(requireContext());
        et.setText(item.name);
        et.setHint("设备名称");
        com.google.android.material.textfield.TextInputLayout layout =
                new com.google.android.material.textfield.TextInputLayout(requireContext());
        layout.addView(et);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle("编辑设备名称")
                .setView(layout)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Leaving the field blank keeps the old name, but the update is still sent.
                    String newName = et.getText().toString().trim();
                    if (newName.isEmpty()) newName = item.name;
                    // The name is sent as custom_name to the device's id, and no duplicate-name
                    // check is done here.
                    updateDeviceName(item.id, newName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateDeviceName(int deviceId, String customName) {
        // The application context is taken while the fragment is attached, so messages can still
        // be shown if the response arrives after the user leaves.
        Context app = requireContext().getApplicationContext();
        JSONObject body = new JSONObject();
        try {
            body.put("custom_name", customName);
        } catch (Exception ignored) {}

        // A PUT to /api/devices/{id} with a JSON body.
        Request req = new Request.Builder()
                .url(apiBase + "/api/devices/" + deviceId)
                .header("Authorization", "Bearer " + jwtToken)
                .put(RequestBody.create(body.toString(), JSON))
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> com.seltavik.cctv.utils.UiUtils.showNetworkError(app));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Only the status is used here, so the body is closed unread.
                final boolean ok = response.isSuccessful();
                response.close();
                mainHandler.post(() -> {
                    if (ok) {
                        com.seltavik.cctv.utils.UiUtils.showSuccess(app, "名称已更新");
                        loadDevices();
                    } else {
                        com.seltavik.cctv.utils.UiUtils.showError(app, "更新失败");
                    }
                });
            }
        });
    }

    // ====== 删除设备 ======
    private void showDeleteDialog(DeviceAdapter.DeviceItem item) {
        // Asks for confirmation before deleting. Cancelling sends nothing.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle("删除设备")
                .setMessage("确定删除「" + item.name + "」吗？删除后无法恢复。")
                .setPositiveButton("删除", (dialog, which) -> deleteDevice(item.id))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends a DELETE for the device. On success it clears this phone's saved keys if the deleted
     * id is its own, then reloads.
     */
    private void deleteDevice(int deviceId) {
        Context app = requireContext().getApplicationContext();
        Request req = new Request.Builder()
                .url(apiBase + "/api/devices/" + deviceId)
                .header("Authorization", "Bearer " + jwtToken)
                .delete()
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> com.seltavik.cctv.utils.UiUtils.showNetworkError(app));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                final boolean ok = response.isSuccessful();
                response.close();
                mainHandler.post(() -> {
                    if (ok) {
                        // 删除的是本机时，清除本机推流标记
                        SharedPreferences prefs = app.getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
                        // The default of -1 means a phone with no saved device_id never matches.
                        // Removing stream_key re-enables adding this phone.
                        if (prefs.getLong("device_id", -1) == deviceId) prefs.edit()
                                .remove("stream_key")
                                .remove("session_token")
                                .remove("device_id")
                                .apply();
                        com.seltavik.cctv.utils.UiUtils.showSuccess(app, "设备已删除");
                        // Reloading after the cleared keys lets updateAddButton enable the add
                        // buttons again.
                        loadDevices();
                        // 通知 MainActivity 更新 Tab 状态
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateCameraTab();
                        }
                    } else {
                        com.seltavik.cctv.utils.UiUtils.showError(app, "删除失败");
                    }
                });
            }
        });
    }
}
