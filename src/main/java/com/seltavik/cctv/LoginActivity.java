/*
 * Runs the app's entry screen. It keeps a per-install device ID and the auth values in a private
 * preferences store, and uses a four-page ViewFlipper to guide the user down one of two paths: log
 * in to view monitors, or bind this phone as a camera. On create it picks a page from the stored
 * JWT and stream key, or forwards straight to MainActivity. The binding path posts the device ID
 * to the server, shows a QR code that carries the ID, and polls every three seconds until the
 * server reports the device registered; it then requests session credentials with the stored JWT.
 * All network calls run asynchronously through one OkHttp client, and the callbacks hop to the
 * main thread through a Handler before touching views; each successful path ends by starting
 * MainActivity with a tab extra and finishing this activity.
 */
package com.seltavik.cctv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltavik.cctv.utils.UiUtils;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录/注册界面 - QR码绑定流程
 * 
 * 流程：
 * 1. 启动时生成设备UUID，检查本地auth状态
 * 2. 未登录 → 显示模式选择界面（绑定手机摄像头 / 直接查看监控）
 * 3. 绑定流程：显示设备UUID二维码 → 手机轮询绑定状态 → 自动获取凭证
 * 4. 直接查看监控：登录后进入MainActivity监控Tab
 */
public class LoginActivity extends AppCompatActivity {
    
    private static final String TAG = "LoginActivity";
    /**
     * Name of the private preferences file and the keys under which this activity stores login and
     * device state; KEY_API_BASE is seeded with a default the first time checkDeviceStatus runs.
     */
    public static final String PREFS_NAME = "cctv_auth";
    public static final String KEY_JWT = "jwt_token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_DEVICE_UUID = "device_uuid";
    public static final String KEY_DEVICE_TOKEN = "device_token";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_SESSION_TOKEN = "session_token";
    public static final String KEY_STREAM_KEY = "stream_key";
    public static final String KEY_API_BASE = "api_base";
    
    /**
     * Extra key put on the MainActivity intent; goToCamera passes TAB_CAMERA after a successful
     * bind, and goToMonitor passes TAB_MONITOR for the viewer path.
     */
    public static final String EXTRA_INITIAL_TAB = "initial_tab";
    public static final String TAB_CAMERA = "camera";
    public static final String TAB_MONITOR = "monitor";
    
    /**
     * Media type used for every JSON request body sent by this activity.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Accepts 3 to 32 ASCII letters, digits or underscores over the whole string, so "cam_01"
     * matches while "ab" (too short) and "cam-01" (hyphen) do not.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{3,32}$");
    
    // ViewFlipper
    private ViewFlipper viewFlipper;
    /**
     * Child positions inside the ViewFlipper; setDisplayedChild selects by index, so these values
     * must follow the order of the children in the activity_login layout.
     */
    private static final int FLIPPER_MODE_SELECT = 0;
    private static final int FLIPPER_AUTH = 1;
    private static final int FLIPPER_BIND = 2;
    private static final int FLIPPER_BIND_PROMPT = 3;
    
    // 全局进度条
    private ProgressBar progressGlobal;
    
    // Step 1: 模式选择
    private MaterialButton btnCameraMode, btnViewerMode;
    
    // Step 2: 登录/注册
    private TextView tvAuthTitle;
    /**
     * inputPassword2 is the confirm-password field; updateAuthUI shows it only in register mode.
     */
    private TextInputLayout inputUsername, inputPassword, inputPassword2;
    private TextInputEditText etUsername, etPassword, etPassword2;
    private MaterialButton btnAuth, btnBackFromAuth;
    private TextView tvToggle;
    
    // Step 2: 二维码绑定页（FLIPPER_BIND）
    private TextView tvBindStatus;
    private ImageView ivQRCode;
    private ProgressBar qrProgress;
    private ProgressBar bindProgress;
    /**
     * btnRegisterAndBind and btnLoginAndBind open the auth page with bind mode on, so a successful
     * login goes on to register this device.
     */
    private MaterialButton btnRegisterAndBind, btnLoginAndBind, btnBackToMode;
    
    // Step 3: 已登录快速绑定
    private MaterialButton btnBindThisDevice, btnJustView;
    
    /**
     * OkHttp runs callbacks on background threads, so every callback below posts to mainHandler
     * before it touches views.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 状态
    private boolean isRegisterMode = false;
    /**
     * isRegisterMode chooses between the register and login forms; isBindMode decides whether a
     * successful login binds the device and opens the camera tab, or opens the monitor tab.
     */
    private boolean isBindMode = false; // true=绑定流程, false=直接查看
    
    // 设备UUID
    private String currentDeviceUUID;
    
    // 绑定轮询
    private Runnable bindPollTask;
    /**
     * bindPollTask is non-null only while polling is scheduled; each tick is spaced by this many
     * milliseconds.
     */
    private static final long BIND_POLL_INTERVAL = 3000; // 每3秒轮询
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Views must be bound before checkDeviceStatus, because that call may switch the flipper
        // page or start another activity.
        initViews();
        checkDeviceStatus();
    }
    
    private void initViews() {
        viewFlipper = findViewById(R.id.viewFlipper);
        progressGlobal = findViewById(R.id.progressGlobal);
        
        // Step 1
        btnCameraMode = findViewById(R.id.btnCameraMode);
        btnViewerMode = findViewById(R.id.btnViewerMode);
        
        // Step 2 - 登录/注册
        tvAuthTitle = findViewById(R.id.tvAuthTitle);
        inputUsername = findViewById(R.id.inputUsername);
        inputPassword = findViewById(R.id.inputPassword);
        inputPassword2 = findViewById(R.id.inputPassword2);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etPassword2 = findViewById(R.id.etPassword2);
        btnAuth = findViewById(R.id.btnAuth);
        tvToggle = findViewById(R.id.tvToggle);
        btnBackFromAuth = findViewById(R.id.btnBackFromAuth);
        
        // Step 2 - 二维码绑定（同一ViewFlipper子View）
        tvBindStatus = findViewById(R.id.tvBindStatus);
        ivQRCode = findViewById(R.id.ivQRCode);
        qrProgress = findViewById(R.id.qrProgress);
        bindProgress = findViewById(R.id.bindProgress);
        btnRegisterAndBind = findViewById(R.id.btnRegisterAndBind);
        btnLoginAndBind = findViewById(R.id.btnLoginAndBind);
        btnBackToMode = findViewById(R.id.btnBackToMode);
        
        // Step 3 - 已登录快速绑定
        btnBindThisDevice = findViewById(R.id.btnBindThisDevice);
        btnJustView = findViewById(R.id.btnJustView);
        
        // Step 1 事件
        btnCameraMode.setOnClickListener(v -> {
            // 绑定手机摄像头 → 显示二维码绑定页
            showBindFlow();
        });
        btnViewerMode.setOnClickListener(v -> {
            // 直接查看监控 → 显示登录/注册页
            showAuthFlow(false);
        });
        
        // Step 2 - 模式切换
        btnRegisterAndBind.setOnClickListener(v -> {
            // 注册并绑定 → 显示登录/注册页（注册模式）
            showAuthFlow(true);
            // showAuthFlow always resets isRegisterMode to false, so the toggle that follows flips
            // it to true and the page opens as the register form; swapping the two calls would
            // leave it in login mode.
            toggleMode();
        });
        btnLoginAndBind.setOnClickListener(v -> {
            // 登录并绑定 → 显示登录/注册页（登录模式）
            showAuthFlow(true);
        });
        btnBackToMode.setOnClickListener(v -> showModeSelection());
        
        // Step 2 - 登录/注册
        btnAuth.setOnClickListener(v -> doAuth());
        tvToggle.setOnClickListener(v -> toggleMode());
        btnBackFromAuth.setOnClickListener(v -> {
            // In bind mode, back returns to the QR page; showBindFlow re-runs initDevice, so the
            // server is asked again about the device's state.
            if (isBindMode) showBindFlow();
            else showModeSelection();
        });
        
        // Step 3 - 已登录快速绑定
        btnBindThisDevice.setOnClickListener(v -> bindCurrentDevice());
        btnJustView.setOnClickListener(v -> goToMonitor());
        
        // 输入框变更时清除错误
        etUsername.addTextChangedListener(new SimpleTextWatcher() {
            // Typing in a field clears the error shown under it, so stale validation or server
            // messages go away as soon as the user edits.
            @Override public void afterTextChanged(Editable s) { inputUsername.setError(null); }
        });
        etPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) { inputPassword.setError(null); }
        });
        etPassword2.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) { inputPassword2.setError(null); }
        });
    }
    
    /**
     * 检查设备状态，决定显示哪个流程
     */
    private void checkDeviceStatus() {
        // The default API base is written only when the key is absent, so a stored value is never
        // replaced; getApiBase still prefers a non-empty value from the separate cctv_prefs file.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (!prefs.contains(KEY_API_BASE)) {
            prefs.edit().putString(KEY_API_BASE, "https://203.0.113.10:8083").apply();
        }
        
        // 生成或获取设备UUID
        currentDeviceUUID = prefs.getString(KEY_DEVICE_UUID, null);
        // The ID is generated once and persisted, so the same ID goes into every request and QR
        // code across restarts.
        if (currentDeviceUUID == null) {
            currentDeviceUUID = generateDeviceUUID();
            prefs.edit().putString(KEY_DEVICE_UUID, currentDeviceUUID).apply();
        }
        
        // 检查是否已登录（有JWT）
        String jwt = prefs.getString(KEY_JWT, null);
        // A missing stream key reads as "", so a logged-in user who has never finished a bind sees
        // the bind prompt page; a user with a stream key goes straight to the monitor tab.
        if (jwt != null) {
            // 已登录 → 直接进入监控
            if (prefs.getString(KEY_STREAM_KEY, "").isEmpty()) showBindPromptAfterLogin();
            else goToMonitor();
        } else {
            // 未登录 → 显示模式选择
            showModeSelection();
        }
    }
    
    /**
     * 生成设备UUID
     */
    private String generateDeviceUUID() {
        // ANDROID_ID can be null, and one specific fixed value is treated the same as a missing
        // ID; either case falls back to a random UUID.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || "9774d56d682e549c".equals(androidId)) {
            androidId = UUID.randomUUID().toString();
        }
        // Keeps at most the first 16 characters; a fallback UUID such as
        // 123e4567-e89b-12d3-a456-426614174000 becomes "du_123e4567-e89b-12", and a shorter ID is
        // kept whole.
        return "du_" + androidId.substring(0, Math.min(16, androidId.length()));
    }
    
    // ==================== 流程切换 ====================
    
    /**
     * 显示模式选择界面
     */
    private void showModeSelection() {
        stopBindPolling(); // 离开绑定页（查看者登录也经由此页）：停止轮询
        viewFlipper.setDisplayedChild(FLIPPER_MODE_SELECT);
    }
    
    /**
     * 显示二维码绑定流程（绑定手机摄像头）
     */
    private void showBindFlow() {
        // Switches to the QR page, then checks the device on the server each time the page is
        // shown; isBindMode is left as it is until showAuthFlow sets it.
        viewFlipper.setDisplayedChild(FLIPPER_BIND);
        initDevice();
    }
    
    /**
     * 显示登录/注册流程
     * @param forBind true=绑定流程（登录后自动绑定），false=直接查看
     */
    private void showAuthFlow(boolean forBind) {
        // isBindMode is set before updateAuthUI, so the title and button text match the chosen
        // path; the form always opens in login mode.
        isBindMode = forBind;
        viewFlipper.setDisplayedChild(FLIPPER_AUTH);
        isRegisterMode = false;
        updateAuthUI();
        
        // 清除错误和旧输入
        inputUsername.setError(null);
        inputPassword.setError(null);
        inputPassword2.setError(null);
        // Clearing the fields also fires the text watchers, which clear any errors again.
        etUsername.setText("");
        etPassword.setText("");
        etPassword2.setText("");
        inputPassword2.setVisibility(View.GONE);
        
        // 自动填充上次用户名
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastUsername = prefs.getString(KEY_USERNAME, "");
        if (!lastUsername.isEmpty()) {
            // Pre-fills the username saved by the last successful login; the password fields stay
            // empty.
            etUsername.setText(lastUsername);
        }
    }
    
    /**
     * 显示绑定提示（已登录但没绑定设备）
     */
    private void showBindPromptAfterLogin() {
        // Reached only from checkDeviceStatus, for a user who is logged in but has no stream key;
        // its buttons either bind this device or open the monitor tab.
        viewFlipper.setDisplayedChild(FLIPPER_BIND_PROMPT);
    }
    
    /**
     * 更新登录/注册界面文字
     */
    private void updateAuthUI() {
        // Four text combinations: register or login, each with bind wording or plain wording; the
        // confirm-password field follows register mode.
        if (isRegisterMode) {
            tvAuthTitle.setText(isBindMode ? "注册并绑定" : "用户注册");
            btnAuth.setText(isBindMode ? "注册并绑定" : "注册");
            tvToggle.setText("已有账号？去登录");
            inputPassword2.setVisibility(View.VISIBLE);
        } else {
            tvAuthTitle.setText(isBindMode ? "登录并绑定" : "用户登录");
            btnAuth.setText(isBindMode ? "登录并绑定" : "登录");
            tvToggle.setText("没有账号？去注册");
            inputPassword2.setVisibility(View.GONE);
        }
    }
    
    // ==================== 二维码绑定流程 ====================
    
    /**
     * 初始化设备信息 → 生成二维码
     */
    private void initDevice() {
        // Clears the old QR image and shows the spinner before the request, so a code from an
        // earlier visit is not left on screen.
        qrProgress.setVisibility(View.VISIBLE);
        ivQRCode.setImageBitmap(null);
        tvBindStatus.setText("正在初始化设备...");
        
        String apiBase = getApiBase();
        JSONObject json = new JSONObject();
        try {
            // put with a non-null name and a string value does not throw, so the empty catch only
            // satisfies the checked exception.
            json.put("device_uuid", currentDeviceUUID);
            json.put("device_name", "手机摄像头");
        } catch (JSONException ignored) {}
        
        Request request = new Request.Builder()
                .url(apiBase + "/api/device/init")
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    qrProgress.setVisibility(View.GONE);
                    tvBindStatus.setText("网络错误，请检查连接");
                    UiUtils.showNetworkError(LoginActivity.this);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread because reading the stream blocks; a
                // missing body becomes "{}", which parses so that is_registered defaults to false.
                final String body = response.body() != null ? response.body().string() : "{}";
                mainHandler.post(() -> {
                    qrProgress.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(body);
                            // A registered device goes straight to fetching credentials; an
                            // unregistered one gets a QR code, and polling starts.
                            boolean isRegistered = result.optBoolean("is_registered", false);
                            
                            if (isRegistered) {
                                tvBindStatus.setText("设备已绑定，正在获取凭证...");
                                fetchSessionForRegisteredDevice();
                            } else {
                                tvBindStatus.setText("设备尚未绑定账号");
                                generateBindQRCode();
                            }
                        } catch (JSONException e) {
                            tvBindStatus.setText("解析响应失败");
                        }
                    } else {
                        tvBindStatus.setText("初始化失败: " + response.code());
                    }
                });
            }
        });
    }
    
    /**
     * 生成绑定二维码
     */
    private void generateBindQRCode() {
        // The QR payload is a bind URI carrying only the device UUID; the scanning phone must read
        // the ID from the uuid parameter.
        String qrContent = "seltavik://bind?uuid=" + currentDeviceUUID;
        
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // ZXing returns a 400x400 module matrix; each cell is copied to one pixel, black when
            // set. RGB_565 is enough for two colours, and x is the column, y the row.
            BitMatrix bitMatrix = writer.encode(qrContent, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565);
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 400; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ivQRCode.setImageBitmap(bmp);
        } catch (WriterException e) {
            tvBindStatus.setText("生成二维码失败");
        }
        
        // Polling starts after the image is set; the first check runs one interval later, because
        // initDevice has just asked the server.
        startBindPolling();
    }
    
    /**
     * 开始轮询绑定状态
     */
    private void startBindPolling() {
        // Any earlier chain is cancelled first, so repeated calls never leave two tasks polling in
        // parallel.
        stopBindPolling();
        bindPollTask = new Runnable() {
            @Override
            public void run() {
                // The next tick is scheduled right after the asynchronous check is fired, so the
                // 3-second spacing is measured between request starts, not from each response.
                checkBindStatus();
                mainHandler.postDelayed(this, BIND_POLL_INTERVAL);
            }
        };
        mainHandler.postDelayed(bindPollTask, BIND_POLL_INTERVAL);
    }
    
    private void stopBindPolling() {
        if (bindPollTask != null) {
            // removeCallbacks drops the pending run of this task; nulling the field makes a second
            // stop call do nothing.
            mainHandler.removeCallbacks(bindPollTask);
            bindPollTask = null;
        }
    }
    
    /**
     * 检查绑定状态
     */
    private void checkBindStatus() {
        // Polls the same init endpoint as initDevice but sends only the UUID; the server's
        // is_registered flag is the bind signal.
        String apiBase = getApiBase();
        JSONObject json = new JSONObject();
        try {
            json.put("device_uuid", currentDeviceUUID);
        } catch (JSONException ignored) {}
        
        Request request = new Request.Builder()
                .url(apiBase + "/api/device/init")
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            // Network errors are ignored here; the next scheduled tick simply tries again.
            @Override
            public void onFailure(Call call, IOException e) {
                // 静默失败，继续轮询
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body() != null ? response.body().string() : "{}";
                // A non-2xx reply is skipped, and the JSON is parsed off the main thread; only a
                // positive result is posted to the UI.
                if (!response.isSuccessful()) return;
                
                try {
                    JSONObject result = new JSONObject(body);
                    boolean isRegistered = result.optBoolean("is_registered", false);
                    
                    if (isRegistered) {
                        mainHandler.post(() -> {
                            // Polling is stopped on the main thread before fetching credentials,
                            // so later ticks cannot trigger a second fetch.
                            stopBindPolling();
                            tvBindStatus.setText("绑定成功！正在获取凭证...");
                            fetchSessionForRegisteredDevice();
                        });
                    }
                } catch (JSONException ignored) {}
            }
        });
    }
    
    /**
     * 设备已绑定时获取session
     */
    private void fetchSessionForRegisteredDevice() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String jwt = prefs.getString(KEY_JWT, null);
        
        // Without a JWT the user is sent to the auth page in bind mode; after login,
        // bindAfterLogin performs the registration instead of this method.
        if (jwt == null) {
            // 没有JWT，需要先登录
            showAuthFlow(true);
            return;
        }
        
        bindProgress.setVisibility(View.VISIBLE);
        
        String apiBase = getApiBase();
        JSONObject json = new JSONObject();
        try {
            json.put("device_uuid", currentDeviceUUID);
        } catch (JSONException ignored) {}
        
        // Registers the device under the logged-in account using a bearer JWT; this request sends
        // only the UUID, while the other register calls also send a device name.
        Request request = new Request.Builder()
                .url(apiBase + "/api/device/register")
                .header("Authorization", "Bearer " + jwt)
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    bindProgress.setVisibility(View.GONE);
                    tvBindStatus.setText("获取凭证失败");
                    UiUtils.showNetworkError(LoginActivity.this);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body() != null ? response.body().string() : "{}";
                mainHandler.post(() -> {
                    bindProgress.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(body);
                            // A 2xx status alone is not enough; the body must also carry
                            // success=true. Missing fields default to "" for the tokens and 0 for
                            // the device ID.
                            if (result.optBoolean("success", false)) {
                                String sessionToken = result.optString("session_token", "");
                                String streamKey = result.optString("stream_key", "");
                                long deviceId = result.optLong("device_id", 0);
                                
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the values can be read as soon as the
                                // next activity starts.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KEY_SESSION_TOKEN, sessionToken);
                                editor.putString(KEY_STREAM_KEY, streamKey);
                                editor.putLong(KEY_DEVICE_ID, deviceId);
                                editor.apply();
                                
                                UiUtils.showSuccess(LoginActivity.this, "绑定成功");
                                goToCamera();
                            } else {
                                tvBindStatus.setText("获取凭证失败");
                            }
                        } catch (JSONException e) {
                            tvBindStatus.setText("解析响应失败");
                        }
                    } else {
                        tvBindStatus.setText("获取凭证失败: " + response.code());
                    }
                });
            }
        });
    }
    
    /**
     * 已登录用户 - 绑定当前设备
     */
    private void bindCurrentDevice() {
        // Used by the bind prompt page for a user who is already logged in; the flow has the same
        // shape as bindAfterLogin.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String jwt = prefs.getString(KEY_JWT, null);
        
        if (jwt == null) {
            // 没登录，跳转到登录页
            showAuthFlow(true);
            return;
        }
        
        progressGlobal.setVisibility(View.VISIBLE);
        // The button is disabled to stop double submits; every callback path turns it back on.
        btnBindThisDevice.setEnabled(false);
        
        String apiBase = getApiBase();
        JSONObject json = new JSONObject();
        try {
            json.put("device_uuid", currentDeviceUUID);
            json.put("device_name", "手机摄像头");
        } catch (JSONException ignored) {}
        
        Request request = new Request.Builder()
                .url(apiBase + "/api/device/register")
                .header("Authorization", "Bearer " + jwt)
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    progressGlobal.setVisibility(View.GONE);
                    btnBindThisDevice.setEnabled(true);
                    UiUtils.showError(LoginActivity.this, "网络错误");
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body() != null ? response.body().string() : "{}";
                mainHandler.post(() -> {
                    progressGlobal.setVisibility(View.GONE);
                    btnBindThisDevice.setEnabled(true);
                    
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(body);
                            if (result.optBoolean("success", false)) {
                                String sessionToken = result.optString("session_token", "");
                                String streamKey = result.optString("stream_key", "");
                                long deviceId = result.optLong("device_id", 0);
                                
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KEY_SESSION_TOKEN, sessionToken);
                                editor.putString(KEY_STREAM_KEY, streamKey);
                                editor.putLong(KEY_DEVICE_ID, deviceId);
                                editor.apply();
                                
                                UiUtils.showSuccess(LoginActivity.this, "绑定成功");
                                goToCamera();
                            } else {
                                UiUtils.showError(LoginActivity.this, "绑定失败");
                            }
                        } catch (JSONException e) {
                            UiUtils.showError(LoginActivity.this, "解析失败");
                        }
                    } else {
                        UiUtils.showError(LoginActivity.this, "绑定失败: " + response.code());
                    }
                });
            }
        });
    }
    
    // ==================== 登录/注册流程 ====================
    
    private void toggleMode() {
        // Flips between the login and register forms, refreshes the labels and clears all three
        // field errors.
        isRegisterMode = !isRegisterMode;
        updateAuthUI();
        inputUsername.setError(null);
        inputPassword.setError(null);
        inputPassword2.setError(null);
    }
    
    private boolean validateInput() {
        // The username is trimmed but the password is not, so surrounding spaces count toward the
        // password length: "abc  " is 5 characters and fails the 6-character minimum.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        
        // Every check runs, with no early return, so all invalid fields show their errors at once.
        boolean valid = true;
        
        if (username.isEmpty()) {
            inputUsername.setError("请输入用户名");
            valid = false;
        } else if (!USERNAME_PATTERN.matcher(username).matches()) {
            inputUsername.setError("用户名3-32位，仅限字母、数字、下划线");
            valid = false;
        }
        
        if (password.isEmpty()) {
            inputPassword.setError("请输入密码");
            valid = false;
        } else if (password.length() < 6 || password.length() > 64) {
            inputPassword.setError("密码长度6-64位");
            valid = false;
        }
        
        // The confirm field is checked only in register mode, where it is visible.
        if (isRegisterMode) {
            String password2 = etPassword2.getText().toString();
            if (password2.isEmpty()) {
                inputPassword2.setError("请确认密码");
                valid = false;
            } else if (!password.equals(password2)) {
                inputPassword2.setError("两次密码不一致");
                valid = false;
            }
        }
        
        return valid;
    }
    
    private void doAuth() {
        // The keyboard is hidden first so error messages under the fields are not covered.
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) 
            getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(btnAuth.getWindowToken(), 0);
        }
        
        if (!validateInput()) return;
        
        // Reads the same trimmed values that validateInput just accepted.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        
        if (isRegisterMode) {
            register(username, password);
        } else {
            login(username, password);
        }
    }
    
    private void register(String username, String password) {
        setLoading(true);
        String apiBase = getApiBase();
        
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
        } catch (JSONException e) {
            inputUsername.setError("数据错误");
            setLoading(false);
            return;
        }
        
        Request request = new Request.Builder()
                .url(apiBase + "/api/auth/register")
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    inputUsername.setError("网络错误");
                    setLoading(false);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) {
                // Only the status code matters, so the response is closed on the OkHttp thread and
                // its body is never read.
                boolean success = response.isSuccessful();
                response.close();
                
                mainHandler.post(() -> {
                    setLoading(false);
                    if (success) {
                        // In bind mode a successful registration logs in at once with the same
                        // credentials; otherwise the form switches to login and reuses the
                        // password field's error slot for the success message.
                        if (isBindMode) {
                            // 绑定流程：注册成功后自动登录并绑定
                            loginAndBind(username, password);
                        } else {
                            // 查看流程：注册成功，切换到登录
                            isRegisterMode = false;
                            updateAuthUI();
                            inputPassword.setError("注册成功，请登录");
                        }
                    } else {
                        inputUsername.setError("注册失败，用户名可能已存在");
                    }
                });
            }
        });
    }
    
    private void login(String username, String password) {
        setLoading(true);
        String apiBase = getApiBase();
        
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
        } catch (JSONException e) {
            inputUsername.setError("数据错误");
            setLoading(false);
            return;
        }
        
        Request request = new Request.Builder()
                .url(apiBase + "/api/auth/login")
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    inputPassword.setError("网络错误");
                    setLoading(false);
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body becomes "", which the JSONObject constructor rejects, so it ends
                // in the parse-error branch.
                final String body = response.body() != null ? response.body().string() : "";
                final boolean success = response.isSuccessful();
                
                mainHandler.post(() -> {
                    setLoading(false);
                    if (success) {
                        try {
                            JSONObject result = new JSONObject(body);
                            // getString, getJSONObject and getInt throw when a field is missing or
                            // has the wrong type; all of these end in the catch below.
                            String token = result.getString("token");
                            JSONObject user = result.getJSONObject("user");
                            int userId = user.getInt("id");
                            
                            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            // Stores the JWT, the numeric user ID and the trimmed username;
                            // showAuthFlow later uses the username to pre-fill the form.
                            prefs.edit()
                                    .putString(KEY_JWT, token)
                                    .putInt(KEY_USER_ID, userId)
                                    .putString(KEY_USERNAME, username)
                                    .apply();
                            
                            // isBindMode is read when the response arrives, so it reflects the
                            // page the user was on when the request completed.
                            if (isBindMode) {
                                // 绑定流程：登录成功后自动绑定设备
                                bindAfterLogin();
                            } else {
                                // 查看流程：直接进入监控
                                goToMonitor();
                            }
                        } catch (JSONException e) {
                            inputUsername.setError("登录响应解析失败");
                        }
                    } else {
                        inputPassword.setError("账号或密码错误");
                    }
                });
            }
        });
    }
    
    /**
     * 登录并自动绑定
     */
    private void loginAndBind(String username, String password) {
        // 这里简化处理：登录后自动跳转到绑定流程
        login(username, password);
    }
    
    /**
     * 登录后自动绑定设备
     */
    private void bindAfterLogin() {
        // Reads the JWT that login has just stored; apply has already updated the in-memory
        // values, so it is available here.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String jwt = prefs.getString(KEY_JWT, null);
        
        setLoading(true);
        String apiBase = getApiBase();
        
        JSONObject json = new JSONObject();
        try {
            json.put("device_uuid", currentDeviceUUID);
            json.put("device_name", "手机摄像头");
        } catch (JSONException ignored) {}
        
        Request request = new Request.Builder()
                .url(apiBase + "/api/device/register")
                .header("Authorization", "Bearer " + jwt)
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    setLoading(false);
                    UiUtils.showError(LoginActivity.this, "绑定失败：网络错误");
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same success rules and stored keys as the other register calls; on success the
                // camera tab opens.
                final String body = response.body() != null ? response.body().string() : "{}";
                mainHandler.post(() -> {
                    setLoading(false);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(body);
                            if (result.optBoolean("success", false)) {
                                String sessionToken = result.optString("session_token", "");
                                String streamKey = result.optString("stream_key", "");
                                long deviceId = result.optLong("device_id", 0);
                                
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KEY_SESSION_TOKEN, sessionToken);
                                editor.putString(KEY_STREAM_KEY, streamKey);
                                editor.putLong(KEY_DEVICE_ID, deviceId);
                                editor.apply();
                                
                                UiUtils.showSuccess(LoginActivity.this, "绑定成功");
                                goToCamera();
                            } else {
                                UiUtils.showError(LoginActivity.this, "绑定失败");
                            }
                        } catch (JSONException e) {
                            UiUtils.showError(LoginActivity.this, "解析失败");
                        }
                    } else {
                        UiUtils.showError(LoginActivity.this, "绑定失败: " + response.code());
                    }
                });
            }
        });
    }
    
    private void goToCamera() {
        // Finishing after startActivity removes the login screen from the back stack, so back from
        // MainActivity does not return here.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_INITIAL_TAB, TAB_CAMERA);
        startActivity(intent);
        finish();
    }
    
    private void goToMonitor() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_INITIAL_TAB, TAB_MONITOR);
        startActivity(intent);
        finish();
    }
    
    /**
     * While loading, the auth and both bind-entry buttons are disabled and the global spinner
     * shows; false reverses each step.
     */
    private void setLoading(boolean loading) {
        progressGlobal.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnAuth.setEnabled(!loading);
        if (btnRegisterAndBind != null) btnRegisterAndBind.setEnabled(!loading);
        if (btnLoginAndBind != null) btnLoginAndBind.setEnabled(!loading);
    }
    
    private String getApiBase() {
        // A non-empty api_base in the separate cctv_prefs file takes priority; otherwise the value
        // seeded in the auth file is used, with the same literal as the final fallback.
        SharedPreferences deviceConfig = getSharedPreferences("cctv_prefs", MODE_PRIVATE);
        String base = deviceConfig.getString("api_base", null);
        if (base != null && !base.isEmpty()) return base;
        
        SharedPreferences authPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return authPrefs.getString(KEY_API_BASE, "https://203.0.113.10:8083");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending poll so the Handler stops running a task that refers to this
        // destroyed activity.
        stopBindPolling();
    }
    
    /**
     * Gives no-op bodies for the two unused callbacks, so each anonymous watcher above only has to
     * implement afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
