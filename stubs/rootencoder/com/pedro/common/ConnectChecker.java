// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onNewBitrate(long bitrate);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
