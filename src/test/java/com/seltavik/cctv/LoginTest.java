/*
 * Runs LoginActivity and ScanBindActivity against the local backend. It checks which ViewFlipper
 * page each stored auth state opens, the form validation messages, registration and login, and
 * device binding by QR code, deep link or scanner extra. Each test starts from user "amy", created
 * in setUp. Results are read from the "cctv_auth" preferences, toasts, activity results and the
 * intent handed to MainActivity. mainTab consumes the next started activity and keeps it in
 * started for a later MainActivity launch, and qrText decodes the rendered QR bitmap with ZXing so
 * its link can be compared and fed back in as a deep link.
 */
package com.seltavik.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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
import org.robolectric.shadows.ShadowToast;

/** 启动、登录/注册、扫码绑定（LoginActivity、ScanBindActivity），连到后端替身。 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendStandIn server;
    private SharedPreferences auth;
    /**
     * Last MainActivity intent taken by mainTab. It is reused to build MainActivity after the
     * camera-phone login.
     */
    private Intent started;

    @Before
    public void setUp() {
        server = TestEnv.server();
        Context c = RuntimeEnvironment.getApplication();
        TestEnv.pointAppAtLocalhost(c);
        // Mode 0 is MODE_PRIVATE. This is the same preferences file the activities write their
        // credentials to.
        auth = c.getSharedPreferences("cctv_auth", 0);
        server.createUser("amy", "secret1");
    }

    private static LoginActivity login() {
        // setup runs create, start and resume, so onCreate logic such as uuid creation and page
        // choice has already happened.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static int page(Activity a) {
        // Displayed child index as the tests observe it: 0 with nothing stored, 1 after viewer
        // mode, 2 after camera mode, and 3 for a logged-in user without a device.
        return ((ViewFlipper) a.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as a page switch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String err(Activity a, int id) {
        // getError is null when the field has no error.
        CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** 填写并提交，返回三个输入框的错误提示。 */
    private static String submit(Activity a, String user, String pw, String pw2) {
        ((EditText) a.findViewById(R.id.etUsername)).setText(user);
        ((EditText) a.findViewById(R.id.etPassword)).setText(pw);
        ((EditText) a.findViewById(R.id.etPassword2)).setText(pw2);
        click(a, R.id.btnAuth);
        // Joins the three errors with "|". A field without an error adds the string "null" through
        // concatenation, for example "请输入用户名|请输入密码|null".
        return err(a, R.id.inputUsername) + "|" + err(a, R.id.inputPassword) + "|" + err(a, R.id.inputPassword2);
    }

    /** 等到页面打开 MainActivity，返回所带的初始 Tab。 */
    private String mainTab(Activity a) {
        // Polls because the start follows a network reply. peek leaves the intent in place, and
        // get then consumes it.
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return i.getStringExtra(LoginActivity.EXTRA_INITIAL_TAB);
    }

    /**
     * Builds ScanBindActivity from the intent and waits until it finishes itself, whether the bind
     * succeeded or not.
     */
    private static ScanBindActivity scan(Intent i) {
        ScanBindActivity s = Robolectric.buildActivity(ScanBindActivity.class, i).setup().get();
        TestEnv.waitFor(s::isFinishing);
        return s;
    }

    private static String qrText(Activity a) throws Exception {
        ImageView iv = a.findViewById(R.id.ivQRCode);
        TestEnv.waitFor(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap() != null);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // Copies the ARGB pixels row by row to build the luminance source.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                // 生成的图只有码本身：按纯码读，不去找定位图形（那样对少数内容会读错）
                java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void startKeepsUuidAndPicksPage() {
        // With api_base removed, launching the activity writes the default address.
        auth.edit().remove("api_base").commit();
        assertEquals(0, page(login()));
        assertTrue(auth.getString("api_base", "").startsWith("https://")); // 默认服务器地址不走明文
        // device_uuid is generated once with the "du_" prefix and must be the same after a second
        // launch.
        String uuid = auth.getString("device_uuid", "");
        assertTrue(uuid.startsWith("du_"));
        login();
        assertEquals(uuid, auth.getString("device_uuid", ""));

        // A token plus a stream key skips every page and opens MainActivity on the monitor tab.
        auth.edit().putString("jwt_token", server.tokenFor("amy")).putString("stream_key", "sk_1").commit();
        assertEquals(LoginActivity.TAB_MONITOR, mainTab(login()));
    }

    @Test
    public void viewerRegistersThenLogsIn() {
        LoginActivity a = login();
        click(a, R.id.btnViewerMode);
        assertEquals(1, page(a));
        // tvToggle switches the form to registration, where the confirmation field is checked.
        click(a, R.id.tvToggle);
        submit(a, "bob_1", "secret2", "secret2");
        // Registration success is shown as the password field's error text, and the form switches
        // back to login.
        TestEnv.waitFor(() -> "注册成功，请登录".equals(err(a, R.id.inputPassword)));
        assertEquals("用户登录", ((TextView) a.findViewById(R.id.tvAuthTitle)).getText().toString());

        submit(a, "bob_1", "wrong12", "");
        TestEnv.waitFor(() -> "账号或密码错误".equals(err(a, R.id.inputPassword)));
        submit(a, "bob_1", "secret2", "");
        assertEquals(LoginActivity.TAB_MONITOR, mainTab(a));
        assertEquals("bob_1", auth.getString("username", null));
        assertTrue(auth.getInt("user_id", 0) > 0);
        // A JWT has three dot-separated parts.
        assertTrue(auth.getString("jwt_token", "").split("\\.").length == 3);
    }

    @Test
    public void inputChecksShowOnFields() {
        LoginActivity a = login();
        click(a, R.id.btnViewerMode);
        // A single space counts as an empty username.
        assertEquals("请输入用户名|请输入密码|null", submit(a, " ", "", ""));
        String name = "用户名3-32位，仅限字母、数字、下划线";
        // Limits are 3 to 32 characters for the username and 6 to 64 for the password. "ab" fails
        // on length and "a-b" on the "-". Five and 65 characters fail the password rule.
        // Thirty-three a's fail the name while 64 x's pass.
        assertEquals(name + "|密码长度6-64位|null", submit(a, "ab", "12345", ""));
        assertEquals(name + "|密码长度6-64位|null", submit(a, "a-b", "x".repeat(65), ""));
        assertEquals(name + "|null|null", submit(a, "a".repeat(33), "x".repeat(64), ""));
        // The confirmation field is only checked in registration mode, hence the toggle.
        click(a, R.id.tvToggle);
        assertEquals("null|null|请确认密码", submit(a, "a".repeat(32), "123456", ""));
        assertEquals("null|null|两次密码不一致", submit(a, "abc", "123456", "1234567"));
    }

    @Test
    public void cameraPhonePollsUntilScannedThenOpensCameraTab() throws Exception {
        LoginActivity a = login();
        click(a, R.id.btnCameraMode);
        assertEquals(2, page(a));
        String uuid = auth.getString("device_uuid", "");
        String qr = qrText(a);
        // The QR text is the bind deep link carrying this device's uuid.
        assertEquals("seltavik://bind?uuid=" + uuid, qr);
        assertEquals("设备尚未绑定账号", ((TextView) a.findViewById(R.id.tvBindStatus)).getText().toString());

        // 同一账号在本机登录后扫码（深链接进入 ScanBindActivity）
        auth.edit().putString("jwt_token", server.tokenFor("amy")).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(qr));
        // The manifest resolves this link to ScanBindActivity.
        assertEquals(ScanBindActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        assertEquals(Activity.RESULT_OK, shadowOf(scan(link)).getResultCode());
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started as soon as the bind succeeds. The QR page only sees the binding on a
        // later check, which the 3 seconds of looper time below let run.
        assertNull(shadowOf(a).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.TAB_CAMERA, mainTab(a));
        assertEquals(server.device(uuid).streamKey, auth.getString("stream_key", null));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhoneRegistersOrLogsInToBind() throws Exception {
        LoginActivity a = login();
        click(a, R.id.btnCameraMode);
        qrText(a);
        // The register-and-bind button switches the form to "注册并绑定", and submitting it both
        // registers and binds this device.
        click(a, R.id.btnRegisterAndBind);
        assertEquals("注册并绑定", ((TextView) a.findViewById(R.id.tvAuthTitle)).getText().toString());
        submit(a, "cam_1", "secret3", "secret3");
        assertEquals(LoginActivity.TAB_CAMERA, mainTab(a));
        String uuid = auth.getString("device_uuid", "");
        assertEquals(server.device(uuid).streamKey, auth.getString("stream_key", null));

        // 设备已绑定但本机没有登录：转到“登录并绑定”，登录后取得凭证
        auth.edit().remove("jwt_token").remove("stream_key").commit();
        LoginActivity b = login();
        click(b, R.id.btnCameraMode);
        TestEnv.waitFor(() -> page(b) == 1);
        assertEquals("登录并绑定", ((TextView) b.findViewById(R.id.tvAuthTitle)).getText().toString());
        submit(b, "cam_1", "secret3", "");
        assertEquals(LoginActivity.TAB_CAMERA, mainTab(b));
        // 摄像 Tab 落地即可：不给 CameraService 绑定，权限预先授予
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(b, CameraService.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("camera").isVisible());
    }

    @Test
    public void loggedInWithoutDeviceGetsBindPrompt() {
        auth.edit().putString("jwt_token", server.tokenFor("amy")).commit();
        LoginActivity a = login();
        // Page 3 is offered to a logged-in user whose device is not bound.
        assertEquals(3, page(a));
        click(a, R.id.btnJustView);
        assertEquals(LoginActivity.TAB_MONITOR, mainTab(a));

        LoginActivity b = login();
        click(b, R.id.btnBindThisDevice);
        assertEquals(LoginActivity.TAB_CAMERA, mainTab(b));
        assertEquals(server.device(auth.getString("device_uuid", "")).streamKey, auth.getString("stream_key", null));
    }

    private static void init(String uuid) throws Exception {
        // Calls the init endpoint so the uuid exists on the server as an unbound device that a
        // scan can then bind.
        new OkHttpClient().newCall(new Request.Builder().url(TestEnv.API + "/api/device/init")
                .post(RequestBody.create("{\"device_uuid\":\"" + uuid + "\"}", MediaType.get("application/json")))
                .build()).execute().close();
    }

    private static Intent extra(String text) {
        // Simulates a scanner result delivered as the "scan_result" extra instead of a deep link.
        return new Intent().putExtra("scan_result", text);
    }

    @Test
    public void scanBindParsesAndRefuses() throws Exception {
        init("du_a");
        init("du_b");
        scan(new Intent(Intent.ACTION_VIEW, Uri.parse("seltavik://bind?uuid=du_a")));
        // Scanning before any login is refused with a toast.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        auth.edit().putString("jwt_token", server.tokenFor("amy")).commit();
        scan(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bind?uuid=du_a")));
        // Only the seltavik scheme is accepted, so the same path under https is rejected.
        assertEquals("不支持的链接类型", ShadowToast.getTextOfLatestToast());
        scan(extra("hello"));
        assertEquals("无法解析绑定信息: hello", ShadowToast.getTextOfLatestToast());
        // code 优先于 uuid：错误的绑定码即失败，显示服务器的错误
        ScanBindActivity s = scan(new Intent(Intent.ACTION_VIEW, Uri.parse("seltavik://bind?uuid=du_a&code=BC_NOPE")));
        assertEquals("绑定失败: 绑定码无效或已过期", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        // The failed attempt leaves the device without an owner.
        assertNull(server.device("du_a").ownerId);

        // The scan_result extra can carry a bind code or a bare uuid, and either one binds.
        assertEquals(Activity.RESULT_OK, shadowOf(scan(extra(server.device("du_a").bindCode))).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(scan(extra("du_b"))).getResultCode());
        assertEquals("设备绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.device("du_a").ownerId != null && server.device("du_b").ownerId != null);
    }
}
