/*
 * Takes a scanned or linked bind payload, pulls a bind code or device UUID out of it, and posts it
 * to the server's bind endpoint with the stored bearer token. onCreate reads the token and base
 * URL from the "cctv_auth" preferences, takes the payload from the "scan_result" extra or else the
 * Intent data URI, and passes it to processBindCode, which picks bindWithCode or
 * bindWithDeviceUuid. Both requests are enqueued on the shared OkHttpClient, and their callbacks
 * post back to the main thread through mainHandler before showing a Toast. Every path finishes the
 * activity, and RESULT_OK is set only when the server reports success.
 */
package com.seltavik.cctv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 扫码绑定页面 — 解析二维码中的绑定码后完成绑定。
 *
 * 二维码内容格式：
 *   seltavik://bind?code=BC_xxx  → 包含 bind_code，直接绑定
 *   seltavik://bind?uuid=du_xxx  → 包含 device_uuid，尝试绑定
 */
public class ScanBindActivity extends AppCompatActivity {

    private static final String TAG = "ScanBindActivity";
    /**
     * Media type for both JSON request bodies.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private TextView tvStatus;

    private String jwtToken;
    private String apiBase;

    /**
     * Calls are enqueued on this client, so the network work runs off the main thread.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp callbacks run on a background thread, so Toasts and finish() are posted through this
     * main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty-string default for jwt_token makes a missing token fall into the isEmpty check
        // below.
        SharedPreferences prefs = getSharedPreferences("cctv_auth", MODE_PRIVATE);
        jwtToken = prefs.getString("jwt_token", "");
        // The fallback base URL is used only when no "api_base" has been stored; it uses https, so
        // the bearer token is never sent in the clear.
        apiBase = prefs.getString("api_base", "https://203.0.113.10:8083");

        // Without a token no request is made; the activity closes before any Intent parsing.
        if (jwtToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 从 Intent 获取扫码结果
        Intent intent = getIntent();
        String scanResult = intent.getStringExtra("scan_result");
        // The extra takes priority: the data URI is read only when the extra is absent, so an
        // Intent carrying both uses the extra.
        if (scanResult == null) {
            // 备用：尝试从 URI 解析
            Uri uri = intent.getData();
            if (uri != null) {
                scanResult = uri.toString();
            }
        }

        if (scanResult != null) {
            // 安全校验：协议白名单 — 只允许 seltavik:// 协议
            // The scheme check applies only when scanResult came from the Intent data URI; a
            // "scan_result" extra is never scheme-checked and goes straight to parsing, where
            // anything not matching a known prefix is rejected later.
            if (intent.getData() != null && scanResult.equals(intent.getData().toString())
                    && !"seltavik".equals(intent.getData().getScheme())) {
                // A rejected scheme exits before any network call.
                Toast.makeText(this, "不支持的链接类型", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            processBindCode(scanResult);
        } else {
            // Neither the extra nor the data URI supplied a string, so there is nothing to parse.
            Toast.makeText(this, "无效的扫码结果", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void processBindCode(String data) {
        String bindCode = null;
        String deviceUuid = null;

        if (data.startsWith("seltavik://bind?")) {
            // 解析 query 参数
            String query = data.substring("seltavik://bind?".length());
            // Pairs are split on '&' and then on the first '=' only, so "code=a=b" gives "a=b";
            // pairs without '=' are skipped, a repeated key keeps its last value, and values are
            // not URL-decoded.
            String[] params = query.split("&");
            for (String param : params) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {
                    if ("code".equals(kv[0])) bindCode = kv[1];
                    else if ("uuid".equals(kv[0])) deviceUuid = kv[1];
                }
            }
        } else if (data.startsWith("BC_")) {
            // 直接是绑定码
            bindCode = data;
        } else if (data.startsWith("du_")) {
            // 直接是设备 UUID
            deviceUuid = data;
        }

        // A bind code takes precedence over a UUID when both are present.
        if (bindCode != null) {
            bindWithCode(bindCode);
        } else if (deviceUuid != null) {
            // 尝试用 UUID 绑定
            bindWithDeviceUuid(deviceUuid);
        } else {
            // The message echoes the raw scanned text back to the user.
            Toast.makeText(this, "无法解析绑定信息: " + data, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Sends {"bind_code": code}; success needs both an HTTP 2xx status and "success": true in the
     * reply body.
     */
    private void bindWithCode(String bindCode) {
        // 调用 /api/devices/bind 端点
        JSONObject body = new JSONObject();
        try {
            // The catch covers the checked JSONException that put declares.
            body.put("bind_code", bindCode);
        } catch (Exception ignored) {}

        Request req = new Request.Builder()
                .url(apiBase + "/api/devices/bind")
                .header("Authorization", "Bearer " + jwtToken)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        // enqueue returns at once; exactly one of onFailure or onResponse runs later on OkHttp's
        // thread.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    Toast.makeText(ScanBindActivity.this, "绑定失败: 网络错误", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the callback thread because reading it may block; a
                // null body becomes "{}", which parses with success false and shows "绑定失败: 未知错误".
                String respStr = response.body() != null ? response.body().string() : "{}";
                mainHandler.post(() -> {
                    // Non-2xx replies skip JSON parsing and show only the status code, e.g. "绑定失败:
                    // 401".
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(respStr);
                            boolean success = json.optBoolean("success", false);
                            if (success) {
                                Toast.makeText(ScanBindActivity.this, "设备绑定成功", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Shows the server's "error" text when present, otherwise a fixed
                                // fallback.
                                String error = json.optString("error", "未知错误");
                                Toast.makeText(ScanBindActivity.this, "绑定失败: " + error, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            // A 2xx reply whose body is not a JSON object, such as an HTML page,
                            // ends up here.
                            Toast.makeText(ScanBindActivity.this, "解析响应失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(ScanBindActivity.this, "绑定失败: " + response.code(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Same endpoint as bindWithCode, but sends an empty bind_code plus the device_uuid and a fixed
     * custom_name.
     */
    private void bindWithDeviceUuid(String deviceUuid) {
        // 调用 bind 端点，bind_code 留空，改传 device_uuid
        JSONObject body = new JSONObject();
        try {
            body.put("bind_code", "");
            body.put("device_uuid", deviceUuid);
            body.put("custom_name", "远程摄像头");
        } catch (Exception ignored) {}

        Request req = new Request.Builder()
                .url(apiBase + "/api/devices/bind")
                .header("Authorization", "Bearer " + jwtToken)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    Toast.makeText(ScanBindActivity.this, "绑定失败: 网络错误", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read off the main thread for the same reason as in bindWithCode, with the same
                // "{}" fallback.
                String respStr = response.body() != null ? response.body().string() : "{}";
                mainHandler.post(() -> {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(respStr);
                            if (json.optBoolean("success", false)) {
                                Toast.makeText(ScanBindActivity.this, "设备绑定成功", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Unlike bindWithCode, the reply's "error" field is not read, so
                                // the user sees no server reason.
                                Toast.makeText(ScanBindActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            Toast.makeText(ScanBindActivity.this, "解析响应失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(ScanBindActivity.this, "绑定失败: " + response.code(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }
}
