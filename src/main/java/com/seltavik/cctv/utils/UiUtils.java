package com.seltavik.cctv.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 界面提示工具 — 错误/成功/网络错误提示
 */
public final class UiUtils {

    private UiUtils() {}

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSuccess(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNetworkError(Context context) {
        Toast.makeText(context, "网络错误，请检查连接", Toast.LENGTH_SHORT).show();
    }
}
