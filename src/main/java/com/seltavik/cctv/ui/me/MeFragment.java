package com.seltavik.cctv.ui.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltavik.cctv.DeviceManageActivity;
import com.seltavik.cctv.LogActivity;
import com.seltavik.cctv.LoginActivity;
import com.seltavik.cctv.R;
import com.seltavik.cctv.SettingsActivity;

/**
 * 我的 Tab — 用户名、设置 / 日志 / 设备管理入口、退出登录
 */
public class MeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_me, container, false);
        SharedPreferences prefs = requireContext().getSharedPreferences("cctv_auth", Context.MODE_PRIVATE);
        ((TextView) v.findViewById(R.id.tvUsername)).setText(prefs.getString("username", ""));

        v.findViewById(R.id.menuSettings).setOnClickListener(x -> open(SettingsActivity.class));
        v.findViewById(R.id.menuLogs).setOnClickListener(x -> open(LogActivity.class));
        v.findViewById(R.id.menuDeviceManage).setOnClickListener(x -> open(DeviceManageActivity.class));

        // 退出登录：清除 JWT，回到登录页
        v.findViewById(R.id.btnLogout).setOnClickListener(x -> {
            prefs.edit().remove("jwt_token").apply();
            open(LoginActivity.class);
            requireActivity().finish();
        });
        return v;
    }

    private void open(Class<?> cls) {
        startActivity(new Intent(requireContext(), cls));
    }
}
