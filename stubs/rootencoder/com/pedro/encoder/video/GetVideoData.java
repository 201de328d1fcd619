// 替身（stand-in）：RootEncoder 库（摄像头/编码器/RTMP 的设备封装）的替身，按本项目调用方写成，只含被调用的成员。
package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetVideoData {
    void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);
    void onVideoFormat(MediaFormat mediaFormat);
    void onVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);
}
