/*
 * Builds a grouped settings screen from SharedPreferences and lets the user edit each value in
 * place. buildSettings reads the stored values once, in onCreate, into a list of SettingItem rows.
 * SettingsAdapter draws each item as a header row or as a general row, showing only the widget
 * that the item's type needs. An edit starts from a row click, switch or slider and reaches
 * showTextDialog, showSelectionDialog or a listener. These update the item's in-memory value and
 * then call saveSetting, which picks the stored type per key, so the getters used in buildSettings
 * must match it.
 */
package com.seltavik.cctv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.seltavik.cctv.storage.LocalRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页，分组列表
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference file name shared by buildSettings and saveSetting; both must use the same name,
     * or values saved here would not be read back the next time the screen opens.
     */
    private static final String PREFS_NAME = "cctv_prefs";
    private RecyclerView recyclerView;
    private SettingsAdapter adapter;

    /**
     * One row of the settings list. type chooses both the view holder and the widget
     * SettingVH.bind shows. value always holds the current setting as a string, whatever type
     * saveSetting stores, so switches hold "true" or "false" and numbers hold decimal text.
     */
    static class SettingItem {
        static final int TYPE_HEADER = 0;
        static final int TYPE_TEXT = 1;
        static final int TYPE_SWITCH = 2;
        static final int TYPE_SELECTION = 3;
        static final int TYPE_SLIDER = 4;
        static final int TYPE_INFO = 5;    // 纯展示，如存储用量

        int type;
        String key;
        String title;
        String value;
        String defaultValue;
        /**
         * Parallel arrays for selection rows: optionLabels[i] is what the user sees and
         * optionValues[i] is what gets stored, so both must have the same length and order.
         */
        String[] optionLabels;
        String[] optionValues;
        /**
         * Checked only in showTextDialog before a value is saved; null accepts any text, and
         * errorMessage is the toast shown when the check fails.
         */
        Validator validator;
        String errorMessage;
        /**
         * Optional second line under the title; null hides the summary view in SettingVH.bind.
         */
        String summary;

        SettingItem(int type, String key, String title, String value, String defaultValue,
                    Validator validator, String errorMessage) {
            this.type = type;
            this.key = key;
            this.title = title;
            this.value = value;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.errorMessage = errorMessage;
        }

        /**
         * Header rows carry only a title; their key is null and none of the edit paths is attached
         * to them.
         */
        static SettingItem header(String title) {
            return new SettingItem(TYPE_HEADER, null, title, null, null, null, null);
        }

        /**
         * Read-only row: it has no validator, and SettingVH.bind gives it no click listener.
         */
        static SettingItem info(String key, String title, String value) {
            return new SettingItem(TYPE_INFO, key, title, value, null, null, null);
        }

        /**
         * Returns this so that the options can be chained onto the constructor call inside
         * items.add.
         */
        SettingItem withSelectionOptions(String[] labels, String[] values) {
            this.optionLabels = labels;
            this.optionValues = values;
            return this;
        }

        SettingItem withSummary(String summary) {
            this.summary = summary;
            return this;
        }
    }

    /**
     * Single-method check, so each text setting can supply its rule as a lambda such as a prefix
     * test on the entered address.
     */
    interface Validator {
        boolean validate(String value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon just closes the screen; there is no separate save step because every
        // edit is written as soon as it is made.
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerSettings);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Items are built once per creation, so the preference values and storage figures reflect
        // the moment the activity opened.
        List<SettingItem> items = buildSettings();
        adapter = new SettingsAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    private List<SettingItem> buildSettings() {
        // Each getter's type must match what saveSetting writes for that key; SharedPreferences
        // throws ClassCastException when a key is read with the wrong getter.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        List<SettingItem> items = new ArrayList<>();

        // ── 服务器 ──
        items.add(SettingItem.header("服务器配置"));

        items.add(new SettingItem(SettingItem.TYPE_TEXT, "server_url",
                "RTMP 服务器地址",
                sp.getString("server_url", "rtmp://203.0.113.10/live"),
                "rtmp://203.0.113.10/live",
                v -> v.startsWith("rtmp://"),
                "必须以 rtmp:// 开头"));

        // Accepts either scheme; saveSetting also copies this key into the cctv_auth preference
        // file.
        items.add(new SettingItem(SettingItem.TYPE_TEXT, "api_base",
                "API 服务器地址",
                sp.getString("api_base", "https://203.0.113.10:8083"),
                "https://203.0.113.10:8083",
                v -> v.startsWith("http://") || v.startsWith("https://"),
                "必须以 http:// 或 https:// 开头"));

        // ── MinIO 云存储 ──
        items.add(SettingItem.header("MinIO 云存储"));

        items.add(new SettingItem(SettingItem.TYPE_TEXT, "minio_endpoint",
                "MinIO 端点",
                sp.getString("minio_endpoint", "http://203.0.113.10:9000"),
                "http://203.0.113.10:9000",
                v -> v.startsWith("http://") || v.startsWith("https://"),
                "必须以 http:// 或 https:// 开头"));

        // No validator, so trimmed empty text from the dialog is accepted and saved as an empty
        // string.
        items.add(new SettingItem(SettingItem.TYPE_TEXT, "minio_bucket",
                "Bucket 名称",
                sp.getString("minio_bucket", "cctv-recordings"),
                "cctv-recordings", null, null));

        items.add(new SettingItem(SettingItem.TYPE_TEXT, "minio_access_key",
                "Access Key",
                sp.getString("minio_access_key", "YOUR_MINIO_ACCESS_KEY"),
                "YOUR_MINIO_ACCESS_KEY", null, null));

        items.add(new SettingItem(SettingItem.TYPE_TEXT, "minio_secret_key",
                "Secret Key",
                sp.getString("minio_secret_key", "YOUR_MINIO_SECRET_KEY"),
                "YOUR_MINIO_SECRET_KEY", null, null));

        // ── 视频 ──
        items.add(SettingItem.header("视频画质"));

        // Stored as a boolean but held as text here so SettingVH.bind can parse it with
        // Boolean.parseBoolean.
        items.add(new SettingItem(SettingItem.TYPE_SWITCH, "auto_stream",
                "开机自动推流",
                String.valueOf(sp.getBoolean("auto_stream", true)),
                "true", null, null)
                .withSummary("作为摄像头时自动上线，无需手动点开始（看家推荐开启）"));

        // The stored string is expected to be one of optionValues. If it is not,
        // formatSelectionLabel shows the raw value and the dialog opens with nothing checked.
        items.add(new SettingItem(SettingItem.TYPE_SELECTION, "video_quality",
                "画质档位",
                sp.getString("video_quality", "high"),
                "high", null, null)
                .withSelectionOptions(
                        new String[]{"极清 (原画/局域网)", "超清 (1080p)", "高清 (720p) — 推荐",
                                "标清 (480p)", "流畅 (360p)"},
                        new String[]{"original", "ultra", "high", "medium", "low"}));

        // ── 录制 ──
        // 显示当前存储状态
        LocalRecorder rec = new LocalRecorder(this);
        // Both figures come from LocalRecorder in MB and are passed through formatMB, e.g. 2560
        // becomes "2.5 GB", before being placed in the read-only info row.
        long usedMB = rec.getTotalUsedMB();
        long freeMB = rec.getFreeSpaceMB();
        String storageText = String.format("已用 %s / 剩余 %s", formatMB(usedMB), formatMB(freeMB));
        items.add(SettingItem.header("录制存储"));
        items.add(SettingItem.info("storage_info", "手机存储", storageText));
        items.add(new SettingItem(SettingItem.TYPE_SWITCH, "local_loop_record",
                "本地循环录制",
                String.valueOf(sp.getBoolean("local_loop_record", true)),
                "true", null, null)
                .withSummary("推流时自动录制到手机存储，存满自动删除旧文件"));

        // 该项由 saveSetting 以 long 保存
        items.add(new SettingItem(SettingItem.TYPE_SELECTION, "max_recording_mb",
                "录像存储上限",
                String.valueOf(sp.getLong("max_recording_mb", 0L)),
                "0", null, null)
                .withSummary("达到上限后自动删除最旧的录像")
                .withSelectionOptions(
                        new String[]{"不限制（用剩余空间的50%）", "1 GB", "2 GB", "5 GB", "10 GB", "20 GB"},
                        new String[]{"0", "1024", "2048", "5120", "10240", "20480"}));

        // The validator limits the number of seconds to 60–600. "300" parses to 300 and passes,
        // "30" fails the range, and "abc" throws and is rejected. All four offered option values
        // lie inside the range.
        items.add(new SettingItem(SettingItem.TYPE_SELECTION, "segment_duration",
                "分段时长",
                sp.getString("segment_duration", "300"),
                "300",
                v -> {
                    // A NumberFormatException from non-numeric text is caught and reported as
                    // invalid rather than escaping the lambda.
                    try {
                        int seconds = Integer.parseInt(v);
                        return seconds >= 60 && seconds <= 600;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                },
                "必须在 60-600 秒之间")
                .withSelectionOptions(
                        new String[]{"1 分钟", "3 分钟", "5 分钟", "10 分钟"},
                        new String[]{"60", "180", "300", "600"}));

        items.add(new SettingItem(SettingItem.TYPE_SWITCH, "cloud_record",
                "云端录制",
                String.valueOf(sp.getBoolean("cloud_record", false)),
                "false", null, null)
                .withSummary("本地录像完成后自动上传到云空间"));

        // ── 移动侦测 ──
        items.add(SettingItem.header("移动侦测"));
        items.add(new SettingItem(SettingItem.TYPE_SWITCH, "motion_detection",
                "启用移动侦测",
                String.valueOf(sp.getBoolean("motion_detection", false)),
                "false", null, null));

        // Stored as an int and shown on a 0–100 slider; 50 is also the slider's fallback when the
        // text cannot be parsed.
        items.add(new SettingItem(SettingItem.TYPE_SLIDER, "motion_sensitivity",
                "灵敏度",
                String.valueOf(sp.getInt("motion_sensitivity", 50)),
                "50", null, null));

        return items;
    }

    /**
     * Converts the string value back into the typed form each key is read with in buildSettings.
     * Keys not listed fall through to putString, so any new non-string setting needs a case here
     * as well.
     */
    private void saveSetting(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        switch (key) {
            case "motion_sensitivity":
                // Only the slider writes this key, and it passes its value truncated to an int,
                // e.g. 73.6 becomes "73", which parses cleanly.
                editor.putInt(key, Integer.parseInt(value));
                break;
            case "motion_detection":
            case "auto_stream":
            case "local_loop_record":
            case "cloud_record":
                editor.putBoolean(key, Boolean.parseBoolean(value));
                break;
            // Selection values such as "5120" become the long 5120, so getLong in buildSettings
            // can read them back.
            case "max_recording_mb":
                editor.putLong(key, Long.parseLong(value));
                break;
            default:
                editor.putString(key, value);
        }
        // apply writes to disk in the background and reports no failure, but the in-memory
        // preferences show the change at once.
        editor.apply();
        // 其他页面从 cctv_auth 读取 api_base，同步写入
        if ("api_base".equals(key)) getSharedPreferences("cctv_auth", MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Edits free text in a dialog. The item and its stored value change only when Save is pressed
     * and the trimmed text passes the item's validator.
     */
    private void showTextDialog(SettingItem item, int position) {
        TextInputLayout layout = new TextInputLayout(this);
        layout.setPadding(48, 16, 48, 0);
        TextInputEditText input = new TextInputEditText(layout.getContext());
        input.setText(item.value);
        // The URI keyboard variation suits the address-like values; every text item uses it.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(input);

        new MaterialAlertDialogBuilder(this)
                .setTitle(item.title)
                .setView(layout)
                .setPositiveButton("保存", (d, w) -> {
                    // getText may return null, so a missing text becomes the empty string; spaces
                    // around the text are trimmed before validation.
                    String newVal = input.getText() != null
                            ? input.getText().toString().trim() : "";
                    if (item.validator != null && !item.validator.validate(newVal)) {
                        Toast.makeText(this, item.errorMessage, Toast.LENGTH_SHORT).show();
                        // Rejected input leaves both the item and the stored preference unchanged,
                        // and only the toast reports it.
                        return;
                    }
                    item.value = newVal;
                    saveSetting(item.key, newVal);
                    // Rebinds only this row so its value text shows the new entry.
                    adapter.notifyItemChanged(position);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Finds the index of the current value among optionValues so the dialog can pre-check it; -1
     * leaves no option checked when nothing matches.
     */
    private void showSelectionDialog(SettingItem item, int position) {
        int checked = -1;
        for (int i = 0; i < item.optionValues.length; i++) {
            if (item.optionValues[i].equals(item.value)) {
                checked = i;
                break;
            }
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(item.title)
                .setSingleChoiceItems(item.optionLabels, checked, (d, w) -> {
                    // w is the tapped index, valid for both the label and value arrays. A pick
                    // saves at once and closes the dialog without a confirm button.
                    item.value = item.optionValues[w];
                    saveSetting(item.key, item.value);
                    adapter.notifyItemChanged(position);
                    d.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Values below 1024 stay in MB; larger ones are shown in GB to one decimal place, e.g. 1023
     * gives "1023 MB" and 1536 gives "1.5 GB".
     */
    private String formatMB(long mb) {
        if (mb < 1024) return mb + " MB";
        return String.format("%.1f GB", mb / 1024.0);
    }

    /**
     * Draws the item list with two holder kinds, HeaderVH for header items and SettingVH for all
     * others. It holds the same item objects the dialogs change, so notifyItemChanged is enough to
     * redraw a row.
     */
    class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<SettingItem> items;

        SettingsAdapter(List<SettingItem> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Using the item's type constant as the view type means header rows are only recycled
            // into header rows.
            return items.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == SettingItem.TYPE_HEADER) {
                // 分组标题使用系统简单列表布局
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                return new HeaderVH(view);
            }
            // Info rows inflate the same layout as editable settings; SettingVH.bind decides which
            // parts are shown.
            if (viewType == SettingItem.TYPE_INFO) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_setting, parent, false);
                return new SettingVH(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_setting, parent, false);
            return new SettingVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SettingItem item = items.get(position);
            // The holder kind follows from getItemViewType, so the cast to SettingVH holds for
            // every type except headers.
            if (holder instanceof HeaderVH) {
                ((HeaderVH) holder).bind(item);
            } else {
                ((SettingVH) holder).bind(item, position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * 分组标题
         */
        class HeaderVH extends RecyclerView.ViewHolder {
            TextView tv;

            HeaderVH(View view) {
                super(view);
                tv = view.findViewById(android.R.id.text1);
                // Styling is set once per holder, because a recycled header row keeps it.
                tv.setTextColor(getColor(R.color.on_surface_variant));
                tv.setTextSize(14);
                tv.setPadding(0, 24, 0, 8);
            }

            void bind(SettingItem item) {
                tv.setText(item.title);
            }
        }

        /**
         * 通用设置项
         */
        class SettingVH extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvSummary;
            TextView tvValue;
            SwitchMaterial switchWidget;
            Slider sliderWidget;

            SettingVH(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvSummary = view.findViewById(R.id.tvSummary);
                tvValue = view.findViewById(R.id.tvValue);
                switchWidget = view.findViewById(R.id.switchWidget);
                sliderWidget = view.findViewById(R.id.sliderWidget);
            }

            /**
             * Resets the summary, widgets and click listener before the per-type switch, because a
             * recycled row may still carry another item's state. The bound position is captured
             * into the click lambdas and later passed to notifyItemChanged.
             */
            void bind(SettingItem item, int position) {
                tvTitle.setText(item.title);

                // 摘要
                tvSummary.setVisibility(item.summary != null ? View.VISIBLE : View.GONE);
                if (item.summary != null) tvSummary.setText(item.summary);

                // 默认隐藏所有控件
                tvValue.setVisibility(View.GONE);
                switchWidget.setVisibility(View.GONE);
                sliderWidget.setVisibility(View.GONE);
                // Cleared so that a row reused for an info item does not keep the previous item's
                // click handler.
                itemView.setOnClickListener(null);

                switch (item.type) {
                    case SettingItem.TYPE_TEXT:
                        tvValue.setVisibility(View.VISIBLE);
                        tvValue.setText(item.value);
                        itemView.setOnClickListener(v ->
                                showTextDialog(item, position));
                        break;

                    case SettingItem.TYPE_SWITCH:
                        switchWidget.setVisibility(View.VISIBLE);
                        switchWidget.setOnCheckedChangeListener(null); // 复用的行不再写入上一项
                        // Set while no listener is attached, so binding a row never triggers
                        // saveSetting.
                        switchWidget.setChecked(Boolean.parseBoolean(item.value));
                        switchWidget.setOnCheckedChangeListener((b, checked) -> {
                            item.value = String.valueOf(checked);
                            saveSetting(item.key, item.value);
                        });
                        // Tapping anywhere on the row toggles the switch, which fires the listener
                        // above and saves the new state.
                        itemView.setOnClickListener(v -> switchWidget.toggle());
                        break;

                    case SettingItem.TYPE_SELECTION:
                        tvValue.setVisibility(View.VISIBLE);
                        tvValue.setText(formatSelectionLabel(item));
                        itemView.setOnClickListener(v ->
                                showSelectionDialog(item, position));
                        break;

                    case SettingItem.TYPE_SLIDER:
                        sliderWidget.setVisibility(View.VISIBLE);
                        sliderWidget.setValueFrom(0);
                        sliderWidget.setValueTo(100);
                        try {
                            // The stored int text, e.g. "50", becomes 50f. The listener below
                            // saves only when fromUser is true, so this programmatic set never
                            // writes a setting.
                            sliderWidget.setValue(Float.parseFloat(item.value));
                        } catch (NumberFormatException e) {
                            // Text that cannot be parsed falls back to the midpoint, 50.
                            sliderWidget.setValue(50);
                        }
                        sliderWidget.clearOnChangeListeners();
                        sliderWidget.addOnChangeListener((s, value, fromUser) -> {
                            if (fromUser) {
                                // The float is truncated to an int string, matching the putInt
                                // case in saveSetting.
                                item.value = String.valueOf((int) value);
                                saveSetting(item.key, item.value);
                            }
                        });
                        break;

                    case SettingItem.TYPE_INFO:
                        tvValue.setVisibility(View.VISIBLE);
                        tvValue.setText(item.value);
                        // Info values use the muted color to set them apart from editable values.
                        tvValue.setTextColor(itemView.getContext().getColor(R.color.on_surface_variant));
                        itemView.setOnClickListener(null);
                        break;
                }
            }

            /**
             * Maps the stored value to its label by index, e.g. "high" at index 2 gives the third
             * label. Without options or a match, the raw stored value is shown instead.
             */
            String formatSelectionLabel(SettingItem item) {
                if (item.optionValues == null || item.optionLabels == null) return item.value;
                for (int i = 0; i < item.optionValues.length; i++) {
                    if (item.optionValues[i].equals(item.value)) {
                        return item.optionLabels[i];
                    }
                }
                return item.value;
            }
        }
    }
}
