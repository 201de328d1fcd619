// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetAudioData {
    void getAudioData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info);
    void onAudioFormat(MediaFormat mediaFormat);
}
