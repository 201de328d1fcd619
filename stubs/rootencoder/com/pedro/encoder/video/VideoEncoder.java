// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.encoder.video;

public class VideoEncoder {
    /** 编码输出回调；每一帧都经此字段送出（调用方会用反射替换它） */
    public volatile GetVideoData getVideoData;

    public VideoEncoder(GetVideoData getVideoData) {
        this.getVideoData = getVideoData;
    }
}
