/*
 * Binds a list of device entries to card views in a RecyclerView. Each card shows the name, the
 * online state with an optional LAN address, the battery and free storage when they are positive,
 * and a marker on the entry whose deviceUuid matches the UUID given to setLocalDeviceUuid. The
 * list is held by reference and replaced as a whole through updateData, and both updateData and
 * setLocalDeviceUuid redraw every row. Taps on the card and on its playback, edit and delete views
 * go, with the bound item, to the one OnItemClickListener given at construction; with a null
 * listener the taps do nothing.
 */
package com.seltavik.cctv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * DeviceAdapter — 设备列表适配器
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.VH> {

    /**
     * Gets one call per tap, carrying the DeviceItem of the tapped row; each method belongs to one
     * tappable view in the row.
     */
    public interface OnItemClickListener {
        void onItemClick(DeviceItem item);
        void onPlaybackClick(DeviceItem item);
        void onEditClick(DeviceItem item);
        void onDeleteClick(DeviceItem item);
    }

    /**
     * Mutable record for one row; deviceUuid, streaming, batteryLevel and storageFreeMB are not
     * set by either constructor and keep the Java defaults null, false and 0 until assigned, and a
     * 0 battery or storage value hides that label.
     */
    public static class DeviceItem {
        public int id;
        public String name;
        public String streamKey;
        public boolean online;
        public String lanIp;
        public int lanPort;
        public String deviceUuid;
        public boolean streaming;
        public int batteryLevel;
        public int storageFreeMB;

        /**
         * Short form for devices without LAN details: lanIp becomes an empty string rather than
         * null, so the LAN suffix in onBindViewHolder is skipped, and lanPort becomes 0.
         */
        public DeviceItem(int id, String name, String streamKey, boolean online) {
            this(id, name, streamKey, online, "", 0);
        }

        public DeviceItem(int id, String name, String streamKey, boolean online, String lanIp, int lanPort) {
            this.id = id;
            this.name = name;
            this.streamKey = streamKey;
            this.online = online;
            this.lanIp = lanIp;
            this.lanPort = lanPort;
        }
    }

    /**
     * Null when built through the one-argument constructor until updateData runs; getItemCount
     * then reports 0, so no row is bound.
     */
    private List<DeviceItem> items;
    private OnItemClickListener listener;
    /**
     * Compared with each item's deviceUuid; while null, no row is marked as this device.
     */
    private String localDeviceUuid;

    public DeviceAdapter(OnItemClickListener listener) {
        this(null, listener);
    }

    public void setLocalDeviceUuid(String uuid) {
        this.localDeviceUuid = uuid;
        notifyDataSetChanged();
    }

    public DeviceAdapter(List<DeviceItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void updateData(List<DeviceItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        DeviceItem item = items.get(position);
        holder.tvName.setText(item.name);

        String keyText = item.online ? "在线" : "离线";
        // The suffix is added only for online devices with a non-empty lanIp, giving text of the
        // form "在线 | LAN: " followed by the address; offline rows show just "离线".
        if (item.online && !item.lanIp.isEmpty()) {
            keyText += " | LAN: " + item.lanIp;
        }
        holder.tvKey.setText(keyText);

        holder.statusDot.setBackgroundResource(
                item.online ? R.drawable.dot_online : R.drawable.dot_offline);

        // 电量、剩余存储（已知时显示），标记本机
        holder.tvBattery.setVisibility(item.batteryLevel > 0 ? View.VISIBLE : View.GONE);
        // The text is written even when the label is hidden, so a recycled row never keeps the
        // value of the item it showed before.
        holder.tvBattery.setText("电量 " + item.batteryLevel + "%");
        holder.tvStorage.setVisibility(item.storageFreeMB > 0 ? View.VISIBLE : View.GONE);
        holder.tvStorage.setText("剩余 " + item.storageFreeMB + " MB");
        // The null check comes first, so equals is never called on null; an item with a null
        // deviceUuid never matches.
        boolean isLocal = localDeviceUuid != null && localDeviceUuid.equals(item.deviceUuid);
        holder.tvCurrent.setVisibility(isLocal ? View.VISIBLE : View.GONE);

        // 点击卡片
        holder.itemView.setOnClickListener(v -> {
            // Listeners are set again on every bind and capture the current item, so a recycled
            // view always reports the item it now shows.
            if (listener != null) listener.onItemClick(item);
        });

        // 点击回放图标
        holder.btnPlayback.setOnClickListener(v -> {
            if (listener != null) listener.onPlaybackClick(item);
        });
        holder.btnEdit.setOnClickListener(v -> {
            if (listener != null) listener.onEditClick(item);
        });
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDeleteClick(item);
        });
    }

    @Override
    public int getItemCount() { return items == null ? 0 : items.size(); }

    /**
     * Looks up the row's views once per inflated layout, so binding does not search the view tree
     * each time.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvKey, tvBattery, tvStorage, tvCurrent;
        View statusDot;
        View btnPlayback, btnEdit, btnDelete;

        VH(View v) {
            super(v);
            tvName    = v.findViewById(R.id.tvName);
            tvKey     = v.findViewById(R.id.tvKey);
            statusDot = v.findViewById(R.id.statusDot);
            btnPlayback = v.findViewById(R.id.btnPlayback);
            tvBattery = v.findViewById(R.id.tvBattery);
            tvStorage = v.findViewById(R.id.tvStorage);
            tvCurrent = v.findViewById(R.id.tvCurrent);
            btnEdit = v.findViewById(R.id.btnEdit);
            btnDelete = v.findViewById(R.id.btnDelete);
        }
    }
}
