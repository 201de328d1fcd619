/*
 * Lets the signed-in user list, register, delete and choose the current streaming device, using
 * OkHttp against an HTTP API with a bearer token. onCreate reads the token and API base URL from
 * the "cctv_auth" preferences, sets up a two-column grid with its own inner adapter, and starts
 * loadDevices, which pull-to-refresh also calls. Every request is enqueued on OkHttp's worker
 * threads; each callback reads the body and status, closes the response, then posts all view and
 * preference work to mainHandler. The stream_key entry in the same preferences marks which row is
 * current, and registration, deletion and binding write or remove it.
 */
package com.seltavik.cctv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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

/**
 * DeviceManageActivity — 设备管理：增删改查。
 */
public class DeviceManageActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvEmpty, tvDeviceCount;
    private FloatingActionButton btnAdd;

    /**
     * One client is shared by every request this screen makes.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp runs onFailure and onResponse on its own threads and views may only be touched on the
     * main thread, so every callback posts its result through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Both are read only once in onCreate; later preference changes are not seen until the
     * activity is created again.
     */
    private String apiBase;
    private String jwtToken;
    private DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);

        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        jwtToken = prefs.getString("jwt_token", "");
        apiBase = prefs.getString("api_base", "https://203.0.113.10:8083");

        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvDeviceCount = findViewById(R.id.tvDeviceCount);
        btnAdd = findViewById(R.id.btnAdd);

        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // Resolves to the inner DeviceAdapter declared below, not the top-level class, and starts
        // with an empty list, so the grid stays empty until loadDevices delivers data.
        adapter = new DeviceAdapter(new java.util.ArrayList<>());
        recyclerView.setAdapter(adapter);

        btnAdd.setOnClickListener(v -> showAddDialog());

        // Pull-to-refresh reruns the same load; loadDevices turns the spinner on itself, and the
        // failure and response paths both turn it off.
        refreshLayout.setOnRefreshListener(this::loadDevices);

        loadDevices();
    }

    private void loadDevices() {
        refreshLayout.setRefreshing(true);
        Request request = new Request.Builder()
                .url(apiBase + "/api/user/devices")
                .header("Authorization", "Bearer " + jwtToken)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    refreshLayout.setRefreshing(false);
                    tvEmpty.setText("加载失败");
                    tvEmpty.setVisibility(View.VISIBLE);
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread before close, because a closed response
                // cannot be read; a missing body counts as an empty JSON object and gives an empty
                // list.
                String body = response.body() != null ? response.body().string() : "{}";
                boolean ok = response.isSuccessful();
                response.close();
                mainHandler.post(() -> {
                    refreshLayout.setRefreshing(false);
                    if (!ok) {
                        tvEmpty.setText("加载失败");
                        tvEmpty.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Parsing runs on the main thread. A missing "devices" array gives an empty
                    // list, and a bad entry throws JSONException, which ends the loop but keeps
                    // the devices parsed before it. Missing fields default to id 0, name "摄像头", an
                    // empty stream key and offline.
                    List<DeviceItem> list = new java.util.ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(body);
                        JSONArray arr = json.optJSONArray("devices");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject d = arr.getJSONObject(i);
                                list.add(new DeviceItem(
                                        d.optInt("device_id", 0),
                                        d.optString("name", "摄像头"),
                                        d.optString("stream_key", ""),
                                        d.optBoolean("online", false)
                                ));
                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                    // Even an empty or partly parsed list replaces the old data, and the label
                    // shows its size; for example three parsed devices give "设备数量：3个".
                    adapter.updateData(list);
                    tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    if (list.isEmpty()) tvEmpty.setText("暂无设备，点击右下角添加");
                    // 显示设备数量
                    tvDeviceCount.setText("设备数量：" + list.size() + "个");
                });
            }
        });
    }

    /**
     * Allows one streaming device per phone: a non-empty stream_key in preferences blocks creating
     * another and only shows a toast.
     */
    private void showAddDialog() {
        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String existingKey = prefs.getString("stream_key", null);

        if (existingKey != null && !existingKey.isEmpty()) {
            // 本机已有推流设备，一台手机只能有一个
            Toast.makeText(this, "本机已添加到设备列表", Toast.LENGTH_SHORT).show();
        } else {
            // 创建新设备
            showCreateDeviceDialog();
        }
    }

    private void showCreateDeviceDialog() {
        EditText et = new EditText(this);
        et.setHint("摄像头名称");
        et.setTextColor(getColor(R.color.on_surface));
        et.setPadding(24, 24, 24, 24);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("创建新设备")
                .setView(et)
                .setPositiveButton("创建", (d, w) -> {
                    String name = et.getText().toString().trim();
                    // trim runs before the check, so a blank or whitespace-only name falls back to
                    // "手机摄像头".
                    if (name.isEmpty()) name = "手机摄像头";
                    createDevice(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Registers this phone under its stored device_uuid; without one no request is sent and the
     * user is told to sign in again.
     */
    private void createDevice(String name) {
        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        String deviceUuid = prefs.getString("device_uuid", null);
        if (deviceUuid == null || deviceUuid.isEmpty()) {
            Toast.makeText(this, "本机标识缺失，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // POST body of the form {"device_uuid": ..., "device_name": ...}.
        JSONObject body = new JSONObject();
        try {
            body.put("device_uuid", deviceUuid);
            body.put("device_name", name);
        } catch (Exception ignored) {}

        Request request = new Request.Builder()
                .url(apiBase + "/api/device/register")
                .header("Authorization", "Bearer " + jwtToken)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> Toast.makeText(DeviceManageActivity.this, "网络错误", Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body() != null ? response.body().string() : "{}";
                boolean ok = response.isSuccessful();
                // The status code is kept before close so the failure toast can show it, for
                // example "添加失败: 401".
                int code = response.code();
                response.close();
                mainHandler.post(() -> {
                    if (ok) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            // Missing fields fall back to empty strings and 0 instead of throwing;
                            // only a body that is not a JSON object reaches the JSONException
                            // branch.
                            String sessionToken = json.optString("session_token", "");
                            String streamKey = json.optString("stream_key", "");
                            long deviceId = json.optLong("device_id", 0);

                            // 保存 session_token、stream_key 和 device_id 到 SharedPreferences
                            SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
                            // Saving stream_key here is what makes showAddDialog refuse a second
                            // device and what marks the matching row as current.
                            prefs.edit()
                                .putString("session_token", sessionToken)
                                .putString("stream_key", streamKey)
                                .putLong("device_id", deviceId)
                                .apply();

                            Toast.makeText(DeviceManageActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            loadDevices();
                        } catch (JSONException e) {
                            Toast.makeText(DeviceManageActivity.this, "添加失败: 数据解析错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DeviceManageActivity.this, "添加失败: " + code, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation first; nothing is sent unless the delete button is pressed.
     */
    private void deleteDevice(int deviceId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("删除设备")
                .setMessage("确定删除该设备吗？删除后将无法推流。")
                .setPositiveButton("删除", (d, w) -> doDelete(deviceId))
                .setNegativeButton("取消", null)
                .show();
    }

    private void doDelete(int deviceId) {
        Request request = new Request.Builder()
                .url(apiBase + "/api/devices/" + deviceId)
                .header("Authorization", "Bearer " + jwtToken)
                .delete()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> Toast.makeText(DeviceManageActivity.this, "网络错误", Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read; only the status decides success.
                boolean ok = response.isSuccessful();
                response.close();
                mainHandler.post(() -> {
                    if (ok) {
                        // 删除的是当前推流设备时，清除本地 SharedPreferences 中的推流设备信息
                        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
                        // Scans the list as it stands before the reload below: the deleted row is
                        // current only when both its id and its streamKey match, and only then are
                        // stream_key, session_token and device_id removed, which lets
                        // showAddDialog create a device again.
                        boolean isCurrent = false;
                        for (DeviceItem item : adapter.items) {
                            if (item.id == deviceId && prefs.getString("stream_key", "").equals(item.streamKey)) isCurrent = true;
                        }
                        if (isCurrent) prefs.edit()
                            .remove("stream_key")
                            .remove("session_token")
                            .remove("device_id")
                            .apply();
                        Toast.makeText(DeviceManageActivity.this, "已删除", Toast.LENGTH_SHORT).show();
                        // The reload runs after the preference edit, so redrawn rows already see
                        // the cleared key.
                        loadDevices();
                    } else {
                        Toast.makeText(DeviceManageActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Stores the chosen key only on this phone; no request reaches the server. Redrawing every row
     * moves the current-device marker, because onBindViewHolder reads stream_key again for each
     * row.
     */
    private void bindDevice(String streamKey) {
        getSharedPreferences("cctv_auth", MODE_PRIVATE)
                .edit().putString("stream_key", streamKey).apply();
        Toast.makeText(this, "已设为当前推流设备", Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
    }

    /** 设备管理专用适配器（含绑定、删除按钮） */
    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.VH> {
        /**
         * Left package-visible so doDelete can scan the rows on screen.
         */
        List<DeviceItem> items;

        DeviceAdapter(List<DeviceItem> items) { this.items = items; }

        void updateData(List<DeviceItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_manage_device, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            DeviceItem item = items.get(pos);
            h.tvName.setText(item.name);
            h.tvKey.setText(item.streamKey);
            h.statusDot.setBackgroundResource(
                    item.online ? R.drawable.dot_online : R.drawable.dot_offline);

            // 标记当前推流设备
            SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
            // Read on every bind, so a change from bindDevice or doDelete shows after the next
            // redraw; the empty default keeps the lookup from returning null.
            String currentKey = prefs.getString("stream_key", "");
            boolean isCurrent = currentKey.equals(item.streamKey);
            h.tvCurrent.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

            // Both handlers capture this row's item and are set again on each bind, so a recycled
            // view acts on the item it now shows.
            h.btnBind.setOnClickListener(v -> bindDevice(item.streamKey));
            h.btnDelete.setOnClickListener(v -> deleteDevice(item.id));
        }

        @Override public int getItemCount() { return items == null ? 0 : items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvKey, tvCurrent;
            View statusDot, btnBind, btnDelete;

            VH(View v) {
                super(v);
                tvName    = v.findViewById(R.id.tvName);
                tvKey     = v.findViewById(R.id.tvKey);
                tvCurrent = v.findViewById(R.id.tvCurrent);
                statusDot = v.findViewById(R.id.statusDot);
                btnBind   = v.findViewById(R.id.btnBind);
                btnDelete = v.findViewById(R.id.btnDelete);
            }
        }
    }

    /**
     * Row model for this screen, filled from the device-list response; a separate type from the
     * record used by the top-level adapter.
     */
    static class DeviceItem {
        int id;
        String name, streamKey;
        boolean online;
        DeviceItem(int id, String name, String streamKey, boolean online) {
            this.id = id; this.name = name; this.streamKey = streamKey; this.online = online;
        }
    }
}
