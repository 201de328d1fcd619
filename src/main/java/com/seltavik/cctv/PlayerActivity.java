/*
 * Plays the stream URL passed in the launching Intent with ExoPlayer in a full-screen, screen-on
 * window, under a top bar that hides itself after three seconds. Taps on the video toggle the bar,
 * and horizontal swipes seek ten seconds. onPlayerError schedules a new player on the main-thread
 * handler after bad-HTTP-status errors, and that handler also runs the bar's auto-hide. onPause
 * and onDestroy save the URL and position to SharedPreferences, and the first READY state for the
 * same URL seeks back to that position once.
 */
package com.seltavik.cctv;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

/**
 * 播放页
 *
 * 使用 ExoPlayer 播放传入的流地址
 * - PlayerView 全屏显示
 * - 顶部自定义 topBar：返回按钮、标题、速度按钮
 * - HTTP 状态错误（2004）时自动重试3次
 *
 * Intent extras:
 *   EXTRA_URL   - 流地址
 *   EXTRA_TITLE - 页面标题
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys that callers use to pass the stream address and the page title; a missing
     * URL, or an empty one, shows an error instead of playing.
     */
    public static final String EXTRA_URL   = "url";
    public static final String EXTRA_TITLE = "title";

    /**
     * Only one URL/position pair is stored, so each save overwrites the entry left by the previous
     * stream.
     */
    private static final String PREFS_PLAYER    = "player_state";
    private static final String KEY_LAST_URL    = "last_url";
    private static final String KEY_LAST_POS    = "last_pos";

    private ExoPlayer player;
    private PlayerView playerView;

    private ProgressBar progressBar;
    private LinearLayout errorOverlay;
    private LinearLayout topBar;
    private TextView tvError;
    private TextView tvTitle;
    private String currentUrl;

    /**
     * Counts consecutive bad-HTTP-status retries; both READY and the manual retry button set it
     * back to zero.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY = 3;
    /**
     * Runs on the main thread, so scheduled retries and the bar auto-hide touch views and the
     * player safely, and clearing it cancels both kinds of callback.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    // 触摸快进/快退阈值（px）
    private float touchStartX;
    /**
     * Recorded on ACTION_DOWN and compared on ACTION_UP to tell a swipe from a tap.
     */
    private float touchStartY;
    private static final float SWIPE_THRESHOLD = 60f;

    // 控制栏自动隐藏
    private static final long UI_HIDE_TIMEOUT_MS = 3000L;
    /**
     * Kept so that delayedHideUi can cancel the previous hide before scheduling a new one, which
     * restarts the three-second countdown instead of stacking timers.
     */
    private Runnable hideUiRunnable;
    // 已排定、尚未执行的重试；onPause 取消后 onResume 重新排定
    private Runnable pendingRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 沉浸式全屏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // API 30 and above hide the bars through WindowInsetsController, and a swipe from the
            // edge shows them only for a moment.
            getWindow().getInsetsController().hide(
                    android.view.WindowInsets.Type.statusBars()
                            | android.view.WindowInsets.Type.navigationBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // Older releases use the deprecated system UI flags; IMMERSIVE_STICKY likewise brings
            // the bars back only briefly after a swipe.
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }

        // 获取传入参数
        currentUrl = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        // 初始化自定义 topBar
        tvTitle = findViewById(R.id.tvTitle);
        // A missing title falls back to a default label rather than leaving the bar empty.
        tvTitle.setText(title != null ? title : "播放中");
        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        // 顶部栏/速度按钮
        topBar = findViewById(R.id.topBar);
        TextView btnSpeed = findViewById(R.id.btnSpeed);
        btnSpeed.setOnClickListener(v -> showSpeedDialog(btnSpeed));

        // 播放视图与错误提示
        playerView        = findViewById(R.id.playerView);
        progressBar       = findViewById(R.id.progressBar);
        errorOverlay      = findViewById(R.id.errorOverlay);
        tvError           = findViewById(R.id.tvError);
        View btnRetry     = findViewById(R.id.btnRetry);
        // Manual retry rebuilds the player from scratch with a fresh retry budget of MAX_RETRY
        // automatic attempts.
        btnRetry.setOnClickListener(v -> {
            if (currentUrl == null) {
                return;
            }
            hideError();
            retryCount = 0;
            initPlayer(currentUrl);
        });

        // 监听触摸事件：短按显示/隐藏UI，横向滑动快进/快退
        playerView.setOnTouchListener((v, event) -> {
            // Only a horizontal swipe reports the event as consumed; a tap returns false.
            boolean consumed = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float endX = event.getX();
                    float endY = event.getY();
                    float dx = endX - touchStartX;
                    float dy = endY - touchStartY;
                    // A swipe must travel more than 60 px horizontally and more horizontally than
                    // vertically, so a mostly vertical drag never seeks.
                    if (Math.abs(dx) > SWIPE_THRESHOLD && Math.abs(dx) > Math.abs(dy)) {
                        // 横向滑动：快进/快退 10秒
                        if (player != null && player.getDuration() > 0) {
                            long cur = player.getCurrentPosition();
                            long duration = player.getDuration();
                            long delta = dx > 0 ? 10000L : -10000L;
                            // The target is clamped to [0, duration]: at 5000 ms a back swipe
                            // gives max(0, -5000) = 0, and at 55000 ms of 60000 a forward swipe
                            // gives min(60000, 65000) = 60000.
                            long newPos = Math.max(0, Math.min(duration, cur + delta));
                            player.seekTo(newPos);
                            Toast.makeText(this,
                                    (dx > 0 ? "快进 " : "快退 ") + "10秒",
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The swipe is consumed even when the duration is not positive and no seek
                        // happens.
                        consumed = true;
                    } else if (Math.abs(dx) < SWIPE_THRESHOLD && Math.abs(dy) < SWIPE_THRESHOLD) {
                        // 短按：显示/隐藏 UI
                        toggleUi();
                    }
                    break;
            }
            return consumed;
        });

        // Returning here skips both player creation and the auto-hide, so the top bar and the
        // error overlay stay visible.
        if (currentUrl == null || currentUrl.isEmpty()) {
            showError("播放地址为空");
            return;
        }

        // 初始化 ExoPlayer 并开始播放
        initPlayer(currentUrl);
        delayedHideUi();
    }

    /**
     * Reverses showError by swapping the error overlay back out for the video view.
     */
    private void hideError() {
        errorOverlay.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
    }

    /**
     * Showing the bar always restarts the auto-hide timer, while hiding it does not cancel a
     * pending hide, which would find the bar already gone.
     */
    private void toggleUi() {
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.setVisibility(View.GONE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            delayedHideUi();
        }
    }

    private void delayedHideUi() {
        if (hideUiRunnable != null) {
            retryHandler.removeCallbacks(hideUiRunnable);
        }
        hideUiRunnable = () -> {
            if (topBar != null) topBar.setVisibility(View.GONE);
        };
        retryHandler.postDelayed(hideUiRunnable, UI_HIDE_TIMEOUT_MS);
    }

    private void showSpeedDialog(TextView speedButton) {
        // Labels and the speed array in the click handler are parallel by index: choosing "1.5x"
        // gives which = 2, which maps to 1.5f.
        String[] labels = {"0.5x", "1.0x", "1.5x", "2.0x"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("播放速度");
        builder.setItems(labels, (dialog, which) -> {
            float speed = new float[]{0.5f, 1.0f, 1.5f, 2.0f}[which];
            if (player != null) {
                player.setPlaybackParameters(new PlaybackParameters(speed));
            }
            // The button shows the chosen label even when no player exists, and initPlayer builds
            // a new player at normal speed without resetting this label.
            speedButton.setText(labels[which]);
        });
        builder.show();
    }

    private void initPlayer(String url) {
        // Releasing first keeps at most one player alive, because each call builds a new player
        // with its own listener.
        releasePlayer();

        // 创建加载工厂（支持 HTTP 网络流）
        DefaultDataSource.Factory httpDataSourceFactory =
                new DefaultDataSource.Factory(this);

        // 创建媒体源工厂
        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(httpDataSourceFactory);

        // 构建 ExoPlayer
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        // seek 到最近的关键帧
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);

        // 绑定视图
        playerView.setPlayer(player);

        // 启用 PlayerView 自带控制条
        playerView.setUseController(true);

        // 监听播放器状态
        player.addListener(new Player.Listener() {
            // Each player gets its own listener instance, and the listener shares retryCount and
            // the views with the activity.
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }

                // READY can recur after every seek or rebuffer, so restorePosition removes the
                // saved position after its one seek.
                if (playbackState == Player.STATE_READY) {
                    // 播放器准备好，重置重试计数
                    retryCount = 0;
                    restorePosition();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                progressBar.setVisibility(View.GONE);

                // 判断是否为 HTTP 状态错误且未超过重试次数
                if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                        && retryCount < MAX_RETRY) {
                    // Trace: errors one to three raise the count to 1, 2 and 3 and each schedules
                    // a rebuild; a fourth error in a row, with no READY in between, fails the
                    // check and shows the final message.
                    retryCount++;
                    tvError.setText("视频准备中，" + retryCount + "/" + MAX_RETRY + " 秒后重试...");
                    errorOverlay.setVisibility(View.VISIBLE);
                    playerView.setVisibility(View.GONE);
                    // Each retry builds a new player 3000 ms later. The same handler also runs the
                    // UI auto-hide, so onPause and onDestroy clearing it cancels both; onResume
                    // schedules a cancelled retry again.
                    retryHandler.postDelayed(pendingRetry = () -> {
                        // Cleared first, so onResume does not schedule again a retry that has
                        // already run.
                        pendingRetry = null;
                        if (currentUrl != null) {
                            hideError();
                            initPlayer(currentUrl);
                        }
                    }, 3000);
                } else {
                    // Also reached by a bad-HTTP-status error once MAX_RETRY consecutive retries
                    // have failed, which selects the case below.
                    String errorMsg;
                    switch (error.errorCode) {
                        case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                            errorMsg = "网络连接失败，设备可能已离线";
                            break;
                        case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                            errorMsg = "获取视频失败，请检查设备是否正在推流";
                            break;
                        case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                            errorMsg = "视频解码失败";
                            break;
                        default:
                            errorMsg = "播放失败: " + error.getMessage();
                            break;
                    }
                    showError(errorMsg);
                }
            }
        });

        // 设置媒体项并准备播放
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    /**
     * Saves even a zero position, and called from both onPause and onDestroy, which overwrites the
     * stored pair with the latest URL and position.
     */
    private void savePosition() {
        if (player != null && currentUrl != null) {
            long pos = player.getCurrentPosition();
            getSharedPreferences(PREFS_PLAYER, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_URL, currentUrl)
                    .putLong(KEY_LAST_POS, pos)
                    .apply();
        }
    }

    private void restorePosition() {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYER, MODE_PRIVATE);
        // The empty default lets equals run without a null check when nothing has been saved yet.
        String lastUrl = prefs.getString(KEY_LAST_URL, "");
        long lastPos = prefs.getLong(KEY_LAST_POS, 0);
        // Example: a saved position of 30000 ms in a 120000 ms stream seeks to 30000; a duration
        // that is unknown or not longer than the saved position skips the restore.
        if (lastUrl.equals(currentUrl) && lastPos > 0 && player != null && player.getDuration() > lastPos) {
            player.seekTo(lastPos);
            // 只恢复一次：否则 seek 后每次回到 READY 都会再跳回，播放无法前进
            prefs.edit().remove(KEY_LAST_POS).apply();
        }
    }

    /**
     * Hides the video view, so the overlay is all that shows until hideError or the retry button
     * runs.
     */
    private void showError(String message) {
        tvError.setText(message);
        errorOverlay.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes the player null checks in the touch, speed, pause and resume
            // handlers skip cleanly after release.
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves before pausing, while the player still reports the position it was playing at.
        savePosition();
        if (player != null) {
            player.pause();
        }
        // Removes every pending callback on the shared handler, including a scheduled retry (which
        // onResume schedules again) and the topBar auto-hide.
        retryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.play();
        }
        // The retry is scheduled again with the full 3000 ms delay, not the time that was left
        // when it was cancelled.
        if (pendingRetry != null) retryHandler.postDelayed(pendingRetry, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        savePosition();
        // Callbacks are cleared before release so that a scheduled retry cannot build a new player
        // after the activity is destroyed.
        retryHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }
}
