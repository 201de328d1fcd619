// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.encoder.audio;

public class AudioEncoder {
    /** 编码输出回调；每一帧都经此字段送出（调用方会用反射替换它） */
    public volatile GetAudioData getAudioData;

    public AudioEncoder(GetAudioData getAudioData) {
        this.getAudioData = getAudioData;
    }
}
