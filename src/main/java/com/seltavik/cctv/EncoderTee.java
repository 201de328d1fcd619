/*
 * Adds an extra consumer to the encoder output of the streaming library. It uses reflection to
 * swap the callback field that receives encoded video or audio for a wrapper, which first calls
 * the callback it replaced and then gives a view of the same bytes to a FlvMuxer. installVideo
 * works on a VideoEncoder directly, while installAudio first reads the audioEncoder field declared
 * in the superclass of the given camera object. Each install logs and returns false, leaving the
 * encoder as it was, when a field is missing, has the wrong type or is still null, so video and
 * audio succeed or fail on their own.
 */
package com.seltavik.cctv;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.audio.GetAudioData;
import com.pedro.encoder.video.GetVideoData;
import com.pedro.encoder.video.VideoEncoder;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * EncoderTee — 给 rootEncoder 注入编码数据分发器。
 * 不修改库文件，运行时通过反射替换回调，将数据 tee 到 FlvMuxer。
 */
public class EncoderTee {
    private static final String TAG = "EncoderTee";

    /**
     * 安装视频 tee：拦截 GetVideoData，将编码好的帧副本发给 FlvMuxer。
     */
    public static boolean installVideo(VideoEncoder rootVideoEncoder, FlvMuxer flvMuxer) {
        try {
            // GetVideoData 回调存放在 VideoEncoder 的字段 getVideoData 中
            Field field = VideoEncoder.class.getDeclaredField("getVideoData");
            field.setAccessible(true);
            Object original = field.get(rootVideoEncoder);
            // While the field is null there is nothing to wrap, so nothing is replaced.
            if (original == null) return false;

            GetVideoData tee = new VideoTee((GetVideoData) original, flvMuxer);
            field.set(rootVideoEncoder, tee);
            Log.i(TAG, "视频 tee 安装成功");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "视频 tee 安装失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 安装音频 tee：拦截 GetAudioData，将编码好的帧副本发给 FlvMuxer。
     * 音频失败不影响视频。
     */
    public static boolean installAudio(Object camera, FlvMuxer flvMuxer) {
        try {
            // getSuperclass means the field must be declared exactly one level above the camera's
            // runtime class; otherwise NoSuchFieldException is thrown and caught below.
            Field encField = camera.getClass().getSuperclass()
                    .getDeclaredField("audioEncoder");
            encField.setAccessible(true);
            AudioEncoder audioEncoder = (AudioEncoder) encField.get(camera);
            if (audioEncoder == null) return false;

            Field field = AudioEncoder.class.getDeclaredField("getAudioData");
            field.setAccessible(true);
            Object original = field.get(audioEncoder);
            if (original == null) return false;

            GetAudioData tee = new AudioTee((GetAudioData) original, flvMuxer);
            field.set(audioEncoder, tee);
            Log.i(TAG, "音频 tee 安装成功");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "音频 tee 安装失败（不影响视频）: " + e.getMessage());
            return false;
        }
    }

    // ==================================================================
    // 视频数据 tee
    // ==================================================================
    private static class VideoTee implements GetVideoData {
        private final GetVideoData original;
        private final FlvMuxer muxer;

        VideoTee(GetVideoData original, FlvMuxer muxer) {
            this.original = original;
            this.muxer = muxer;
        }

        @Override
        public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
            // 1. 原样传递给原回调
            original.getVideoData(h264Buffer, info);
            // 2. 额外发给 FlvMuxer
            if (muxer != null) {
                // duplicate shares the bytes but has its own position and limit, set here from
                // info and not inherited, so nothing the original callback did to the buffer's
                // markers changes the muxer's view. For example, offset 0 and size 1200 expose
                // bytes 0 to 1199.
                ByteBuffer copy = h264Buffer.duplicate();
                ((Buffer) copy).position(info.offset);
                ((Buffer) copy).limit(info.offset + info.size);
                muxer.onVideoFrame(copy, info);
            }
        }

        @Override
        public void onVideoFormat(MediaFormat mediaFormat) {
            // The format goes only to the original callback; the muxer gets codec data through
            // onVideoInfo.
            original.onVideoFormat(mediaFormat);
        }

        @Override
        public void onVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
            original.onVideoInfo(sps, pps, vps);
            if (muxer != null) {
                // Each parameter set is duplicated so the muxer's reads do not move the library's
                // buffers; any of them may be null, and vps is absent for H.264.
                muxer.onVideoInfo(
                    sps != null ? sps.duplicate() : null,
                    pps != null ? pps.duplicate() : null,
                    vps != null ? vps.duplicate() : null
                );
            }
        }
    }

    // ==================================================================
    // 音频数据 tee
    // ==================================================================
    private static class AudioTee implements GetAudioData {
        private final GetAudioData original;
        private final FlvMuxer muxer;

        AudioTee(GetAudioData original, FlvMuxer muxer) {
            this.original = original;
            this.muxer = muxer;
        }

        @Override
        public void getAudioData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
            // 原样传递给原回调
            original.getAudioData(aacBuffer, info);
            // 额外发给 FlvMuxer
            if (muxer != null) {
                // Same narrowed duplicate as for video, bounded by info.offset and info.size.
                ByteBuffer copy = aacBuffer.duplicate();
                ((Buffer) copy).position(info.offset);
                ((Buffer) copy).limit(info.offset + info.size);
                muxer.onAudioFrame(copy, info);
            }
        }

        @Override
        public void onAudioFormat(MediaFormat mediaFormat) {
            original.onAudioFormat(mediaFormat);
            // Unlike video, the audio format object itself is also passed on to the muxer.
            if (muxer != null) {
                muxer.onAudioFormat(mediaFormat);
            }
        }
    }
}
