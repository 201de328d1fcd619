/*
 * Packages H.264 and AAC frames from MediaCodec into FLV tags and appends them to a 2 MB in-memory
 * ring that many readers can consume at once, each with its own position. onVideoInfo and
 * onAudioFormat must come first: until they have run, onVideoFrame and onAudioFrame drop their
 * frames. The first accepted frame writes the FLV header and an onMetaData tag, then that stream's
 * sequence header, then the frame tag itself. Readers build a stream from streamHead(), then call
 * readFrom from getKeyframePos() onward, using waitForData to block between reads. writePos counts
 * bytes written since reset, so a reader can tell when the writer has lapped it.
 */
package com.seltavik.cctv;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 内存中 FLV 封装器。
 * 将 H.264/AAC 编码帧封装为 FLV，写入环形缓冲区。
 * 支持多客户端独立读取（每客户端独立 read 指针）。
 */
public class FlvMuxer {

    // FLV 头（9 字节）+ PreviousTagSize0
    private static final byte[] FLV_HEADER = {
            'F', 'L', 'V',
            0x01, // version
            0x05, // audio + video
            0x00, 0x00, 0x00, 0x09, // header size
            0x00, 0x00, 0x00, 0x00  // previous tag size 0
    };

    // 环形缓冲区
    static final int BUFFER_SIZE = 2 * 1024 * 1024; // 2MB
    /**
     * BUFFER_SIZE is 2^21, so pos & MASK equals pos % BUFFER_SIZE for any non-negative position.
     */
    private static final int MASK = BUFFER_SIZE - 1; // 2 的幂次方，位运算环形
    private final byte[] buffer = new byte[BUFFER_SIZE];
    // 写位置：reset 以来写入的总字节数，环中下标为 & MASK；读者按它判断是否被套圈
    private final AtomicLong writePos = new AtomicLong(0);

    // 数据到达通知：读取方等待新数据
    private final Object dataLock = new Object();
    /**
     * Read by notifyReaders without the lock, so the writer only synchronizes when at least one
     * reader is inside waitForData.
     */
    private volatile int waitingReaders = 0;

    // 最近一个视频关键帧 Tag 的起点（Tag 头处，与写位置同一计数）；-1 表示还没有
    private volatile long keyframePos = -1;

    // FLV 配置
    private byte[] cachedMetaData;
    private byte[] sps; // SPS NAL 单元
    private byte[] pps; // PPS NAL 单元
    private byte[] audioSpecificConfig; // AAC AudioSpecificConfig
    /**
     * These flags make the header, onMetaData and each sequence header go into the ring once per
     * session; reset clears them.
     */
    private volatile boolean headerWritten;
    private volatile boolean videoSequenceHeaderSent;
    private volatile boolean audioSequenceHeaderSent;

    // 视频参数
    private int videoWidth;
    private int videoHeight;
    private float videoFps = 30f;
    private int videoBitrate;

    // 音频参数
    private int audioSampleRate = 44100;
    private int audioChannels = 1;

    // 基准时间戳（微秒）
    private long baseTs = -1;

    // 上一个 Tag 的大小：作为 PreviousTagSize 写在下一个 Tag 之前
    private int lastTagSize;

    // Tag 缓冲区（复用，避免每次写 Tag 都 new）
    private byte[] tagBuf = new byte[65536];

    /**
     * 写入视频帧
     */
    public void onVideoFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Frames are dropped until onVideoInfo has supplied both SPS and PPS, because the sequence
        // header is built from them.
        if (sps == null || pps == null) return;

        ensureHeaderWritten();

        // 发送 AVC Sequence Header（FLV video tag）
        if (!videoSequenceHeaderSent) {
            sendVideoSequenceHeader();
            videoSequenceHeaderSent = true;
        }

        int len = info.size;
        // The 9 extra bytes are the tag body prefix: frame/codec byte, packet type, 3-byte
        // composition time and 4-byte NALU length.
        if (len + 9 > tagBuf.length) tagBuf = new byte[len + 9]; // 超大帧（如高分辨率关键帧）：扩大 tagBuf
        data.position(info.offset);

        // FLV video tag body
        boolean key = detectKeyframe(data, len);
        // 去掉 Annex-B 起始码：FLV 里的 NALU 以 4 字节长度开头
        int sc = len > 4 && data.get(info.offset) == 0 && data.get(info.offset + 1) == 0
                ? (data.get(info.offset + 2) == 1 ? 3 : data.get(info.offset + 3) == 1 ? 4 : 0) : 0;
        // sc is 3 for a leading 00 00 01 and 4 for 00 00 00 01; otherwise 0, and the frame is
        // copied unchanged.
        data.position(info.offset + sc);
        len -= sc;
        // High nibble is frame type (1 key, 2 inter) and low nibble is codec id 7 (AVC).
        tagBuf[0] = key ? (byte) 0x17 : (byte) 0x27;
        tagBuf[1] = 0x01; // avc_packet_type = NALU
        tagBuf[2] = 0x00; // composition_time
        tagBuf[3] = 0x00;
        tagBuf[4] = 0x00;
        // Big-endian 4-byte NALU length, matching lengthSizeMinusOne = 3 in the decoder
        // configuration record.
        tagBuf[5] = (byte) ((len >> 24) & 0xFF);
        tagBuf[6] = (byte) ((len >> 16) & 0xFF);
        tagBuf[7] = (byte) ((len >> 8) & 0xFF);
        tagBuf[8] = (byte) (len & 0xFF);
        data.get(tagBuf, 9, len);

        // 基准时间戳
        if (baseTs < 0) {
            // baseTs is shared with onAudioFrame, so whichever stream delivers first sets time
            // zero for both.
            baseTs = info.presentationTimeUs;
        }
        // Microseconds become milliseconds relative to baseTs; a frame 1,500,000 us after the base
        // gets ts 1500.
        int ts = (int) ((info.presentationTimeUs - baseTs) / 1000);
        // Captured before writing: +4 skips the PreviousTagSize, so keyframePos points at this
        // tag's header byte.
        long tagPos = writePos.get() + 4;
        writeTagDirect(len + 9, (byte) 0x09, ts);
        if (key) keyframePos = tagPos;
    }

    /** 保存 SPS/PPS */
    public void onVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        if (sps != null) {
            // Each buffer is copied from its current position to its limit, and that position is
            // advanced.
            this.sps = new byte[sps.remaining()];
            sps.get(this.sps);
        }
        if (pps != null) {
            this.pps = new byte[pps.remaining()];
            pps.get(this.pps);
        }
    }

    /** 写入音频帧 */
    public void onAudioFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Audio frames are dropped until onAudioFormat has produced an AudioSpecificConfig.
        if (audioSpecificConfig == null) return;

        ensureHeaderWritten();

        if (!audioSequenceHeaderSent) {
            sendAudioSequenceHeader();
            audioSequenceHeaderSent = true;
        }

        int len = info.size;
        // Unlike video, tagBuf does not grow here; an audio frame that does not fit is dropped.
        if (len + 2 > tagBuf.length) return; // 跳过超大帧，避免 tagBuf 溢出
        data.position(info.offset);

        // FLV audio tag body
        tagBuf[0] = (byte) 0xAF; // AAC
        // Packet type 1 marks raw AAC data; 0 is used only for the sequence header.
        tagBuf[1] = 0x01; // AAC raw
        data.get(tagBuf, 2, len);

        // Timestamps use the same shared base as the video path.
        if (baseTs < 0) baseTs = info.presentationTimeUs;
        int ts = (int) ((info.presentationTimeUs - baseTs) / 1000);
        writeTagDirect(len + 2, (byte) 0x08, ts);
    }

    /** 保存 AAC AudioSpecificConfig */
    public void onAudioFormat(MediaFormat format) {
        // The config is built only when the format carries an AAC profile; otherwise earlier
        // values stay.
        if (format.containsKey("aac-profile")) {
            int profile = format.getInteger("aac-profile");
            int sampleRate = format.getInteger("sample-rate");
            int channels = format.getInteger("channel-count");
            this.audioSampleRate = sampleRate;
            this.audioChannels = channels;
            // Example: profile 2, 44100 Hz, 1 channel gives the bytes 0x12 0x08.
            this.audioSpecificConfig = buildAudioSpecificConfig(profile, sampleRate, channels);
        }
    }

    /**
     * 从缓冲区读取数据
     * 每个客户端独立维护 read 位置
     */
    public int readFrom(long pos, byte[] out) {
        // Returns 0 when caught up, -1 when lapped, or the count copied into out; the caller adds
        // that count to its pos.
        long end = writePos.get();
        if (pos == end) return 0;
        // 落后超过一整圈：未读的数据已被覆盖
        if (end - pos > BUFFER_SIZE) return -1;
        // Both absolute positions are reduced to ring indexes.
        int readPos = (int) (pos & MASK);
        int wp = (int) (end & MASK);

        int copyLen;
        // The else branch also covers wp == readPos when the reader is exactly one full lap
        // behind, and then copies up to a whole ring.
        if (wp > readPos) {
            // 连续
            copyLen = Math.min(wp - readPos, out.length);
            System.arraycopy(buffer, readPos, out, 0, copyLen);
        } else {
            // 环绕
            copyLen = Math.min(BUFFER_SIZE - readPos + wp, out.length);
            // Example: readPos 2,097,000 and wp 100 give firstPart 152 and up to 252 bytes, the
            // last 100 taken from the ring start.
            int firstPart = BUFFER_SIZE - readPos;
            if (copyLen <= firstPart) {
                System.arraycopy(buffer, readPos, out, 0, copyLen);
            } else {
                System.arraycopy(buffer, readPos, out, 0, firstPart);
                System.arraycopy(buffer, 0, out, firstPart, copyLen - firstPart);
            }
        }
        return copyLen;
    }

    public long getWritePos() {
        return writePos.get();
    }

    /**
     * Absolute position of the latest keyframe tag header, or -1; readers start readFrom there
     * after sending streamHead().
     */
    public long getKeyframePos() {
        return keyframePos;
    }

    /**
     * 新读者的流头：FLV 头、onMetaData、AVC/AAC 序列头，每个 Tag 后跟它的 PreviousTagSize；
     * 读者随后从 getKeyframePos() 起读环中的整 Tag
     */
    public byte[] streamHead() {
        // Uses cachedMetaData, sps and pps, which are all set once the first video frame after
        // onVideoInfo has been written.
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        out.write(FLV_HEADER, 0, FLV_HEADER.length);
        headTag(out, (byte) 0x12, cachedMetaData);
        headTag(out, (byte) 0x09, videoSequenceHeader());
        if (audioSpecificConfig != null) headTag(out, (byte) 0x08, audioSequenceHeader());
        return out.toByteArray();
    }

    private static void headTag(ByteArrayOutputStream out, byte type, byte[] payload) {
        int n = payload.length;
        // Tag header: type, 24-bit body size, then zero timestamp, timestamp extension and stream
        // id.
        out.write(new byte[]{type, (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0, 0, 0, 0, 0}, 0, 11);
        out.write(payload, 0, n);
        n += 11;
        // Trailing PreviousTagSize is body plus 11 header bytes, so the ring tag that follows
        // lines up.
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
    }

    /** 阻塞等待新数据 */
    public void waitForData(long timeoutMs) {
        // The counter changes only under dataLock so notifyReaders sees waiting readers.
        synchronized (dataLock) {
            waitingReaders++;
            try {
                // Returns on notify, timeout, spurious wakeup or interrupt; callers must recheck
                // readFrom.
                dataLock.wait(timeoutMs);
            } catch (InterruptedException ignored) {}
            waitingReaders--;
        }
    }

    private void notifyReaders() {
        // Skips locking when nobody waits.
        if (waitingReaders > 0) {
            synchronized (dataLock) {
                dataLock.notifyAll();
            }
        }
    }

    /** 重置所有状态 */
    public void reset() {
        // lastTagSize and the audio/video parameters are not cleared here; writeFlvHeader sets
        // lastTagSize to 0 on the next header.
        writePos.set(0);
        keyframePos = -1;
        headerWritten = false;
        videoSequenceHeaderSent = false;
        audioSequenceHeaderSent = false;
        cachedMetaData = null;
        sps = null;
        pps = null;
        audioSpecificConfig = null;
        baseTs = -1;
    }

    // ========== 内部方法 ==========

    private void ensureHeaderWritten() {
        // The metadata is built once and cached, so later setVideoParams calls do not change it
        // until reset.
        if (headerWritten) return;
        writeFlvHeader();

        // 写入 onMetaData
        if (cachedMetaData == null) {
            cachedMetaData = buildOnMetaDataAmf();
        }
        writeTagPayload(cachedMetaData, (byte) 0x12, 0);

        headerWritten = true;
    }

    private void writeFlvHeader() {
        // All 13 bytes go to ring offset 0, but the position is set to 9 so the first tag rewrites
        // bytes 9 to 12 with PreviousTagSize 0.
        writeToBuffer(FLV_HEADER, 0, FLV_HEADER.length);
        // 头部只占 9 字节，PreviousTagSize0 由第一个 Tag 写出
        writePos.set(9);
        // The first tag written after the header therefore carries PreviousTagSize 0.
        lastTagSize = 0;
    }

    private void sendVideoSequenceHeader() {
        writeTagPayload(videoSequenceHeader(), (byte) 0x09, 0);
    }

    private void sendAudioSequenceHeader() {
        writeTagPayload(audioSequenceHeader(), (byte) 0x08, 0);
    }

    /** AVC sequence header 的 Tag 体（环中与新读者的流头共用） */
    private byte[] videoSequenceHeader() {
        // Shared by the ring copy and streamHead, so both hold identical bytes.
        byte[] record = buildAvcDecoderConfigurationRecord(sps, pps);
        byte[] body = new byte[5 + record.length];
        body[0] = 0x17; // keyframe + AVC
        // body[1] = 0x00: AVC sequence header；body[2..4]: composition time 0
        System.arraycopy(record, 0, body, 5, record.length);
        return body;
    }

    /** AAC sequence header 的 Tag 体 */
    private byte[] audioSequenceHeader() {
        // Bytes 1 stay zero, marking the AAC sequence header packet type.
        byte[] body = new byte[2 + audioSpecificConfig.length];
        body[0] = (byte) 0xAF; // AAC
        // body[1] = 0x00: AAC sequence header
        System.arraycopy(audioSpecificConfig, 0, body, 2, audioSpecificConfig.length);
        return body;
    }

    /** 写 FLV Tag 固定部分 */
    private void writeTagDirect(int payloadLen, byte type, int timestamp) {
        // lastTagSize is swapped before writing so each tag is prefixed by the size of the one
        // before it.
        int prevSize = lastTagSize;
        lastTagSize = payloadLen + 11; // 11 = type(1) + dataSize(3) + ts(3) + tsExt(1) + streamId(3)
        // Every index below is masked again, so a tag header may straddle the ring end.
        int wp = (int) (writePos.get() & MASK);

        // PreviousTagSize (4 bytes)
        buffer[wp & MASK] = (byte) ((prevSize >> 24) & 0xFF);
        buffer[(wp + 1) & MASK] = (byte) ((prevSize >> 16) & 0xFF);
        buffer[(wp + 2) & MASK] = (byte) ((prevSize >> 8) & 0xFF);
        buffer[(wp + 3) & MASK] = (byte) (prevSize & 0xFF);

        // Tag Header (11 bytes)
        int off = wp + 4;
        buffer[off & MASK] = type;
        buffer[(off + 1) & MASK] = (byte) ((payloadLen >> 16) & 0xFF);
        buffer[(off + 2) & MASK] = (byte) ((payloadLen >> 8) & 0xFF);
        buffer[(off + 3) & MASK] = (byte) (payloadLen & 0xFF);
        buffer[(off + 4) & MASK] = (byte) ((timestamp >> 16) & 0xFF);
        buffer[(off + 5) & MASK] = (byte) ((timestamp >> 8) & 0xFF);
        buffer[(off + 6) & MASK] = (byte) (timestamp & 0xFF);
        // FLV stores the low 24 bits first and the high 8 bits in the extension byte; 1500 gives
        // 00 05 DC, extension 00.
        buffer[(off + 7) & MASK] = (byte) ((timestamp >> 24) & 0xFF);
        buffer[(off + 8) & MASK] = 0; // stream id
        buffer[(off + 9) & MASK] = 0;
        buffer[(off + 10) & MASK] = 0;

        // Payload 由调用者预先填充到 tagBuf[0..payloadLen)
        writeToBuffer(tagBuf, wp + 15, payloadLen);
        // 4 bytes PreviousTagSize + 11 header bytes = 15; the counter advances after the bytes are
        // in place.
        writePos.addAndGet(15 + payloadLen);

        notifyReaders();
    }

    /** 写入数据到环形缓冲区（自动处理环绕） */
    private void writeToBuffer(byte[] data, int offset, int len) {
        // offset is a ring position, not a source index: data is always copied from its index 0.
        int pos = offset & MASK;
        if (pos + len <= BUFFER_SIZE) {
            System.arraycopy(data, 0, buffer, pos, len);
        } else {
            int firstPart = BUFFER_SIZE - pos;
            System.arraycopy(data, 0, buffer, pos, firstPart);
            System.arraycopy(data, firstPart, buffer, 0, len - firstPart);
        }
    }

    /** 写任意大小 payload（通用方法） */
    private void writeTagPayload(byte[] data, byte type, int timestamp) {
        // Same layout as writeTagDirect, but takes its body from data instead of tagBuf, with no
        // size limit.
        int prevSize = lastTagSize;
        lastTagSize = data.length + 11;
        int wp = (int) (writePos.get() & MASK);

        // Previous Tag Size
        buffer[wp & MASK] = (byte) ((prevSize >> 24) & 0xFF);
        buffer[(wp + 1) & MASK] = (byte) ((prevSize >> 16) & 0xFF);
        buffer[(wp + 2) & MASK] = (byte) ((prevSize >> 8) & 0xFF);
        buffer[(wp + 3) & MASK] = (byte) (prevSize & 0xFF);

        // Tag header
        int off = wp + 4;
        buffer[off & MASK] = type;
        buffer[(off + 1) & MASK] = (byte) ((data.length >> 16) & 0xFF);
        buffer[(off + 2) & MASK] = (byte) ((data.length >> 8) & 0xFF);
        buffer[(off + 3) & MASK] = (byte) (data.length & 0xFF);
        buffer[(off + 4) & MASK] = (byte) ((timestamp >> 16) & 0xFF);
        buffer[(off + 5) & MASK] = (byte) ((timestamp >> 8) & 0xFF);
        buffer[(off + 6) & MASK] = (byte) (timestamp & 0xFF);
        buffer[(off + 7) & MASK] = (byte) ((timestamp >> 24) & 0xFF);
        buffer[(off + 8) & MASK] = 0; // stream id
        buffer[(off + 9) & MASK] = 0;
        buffer[(off + 10) & MASK] = 0;

        // Payload
        writeToBuffer(data, wp + 15, data.length);
        writePos.addAndGet(15 + data.length);

        notifyReaders();
    }

    /** 简单的关键帧检测 */
    private boolean detectKeyframe(ByteBuffer data, int len) {
        // Only the first 64 bytes are scanned; the buffer position is restored for the caller.
        byte[] nal = new byte[Math.min(len, 64)];
        int savePos = data.position();
        data.get(nal, 0, nal.length);
        data.position(savePos);

        // Finds the first start code and classifies only that NAL unit.
        for (int i = 0; i < nal.length - 4; i++) {
            if (nal[i] == 0 && nal[i + 1] == 0) {
                int start;
                if (nal[i + 2] == 1) {
                    start = i + 3;
                } else if (nal[i + 2] == 0 && nal[i + 3] == 1) {
                    start = i + 4;
                } else {
                    continue;
                }
                if (start < nal.length) {
                    // Example: 00 00 00 01 65 gives start 4 and 0x65 & 0x1F = 5, a keyframe; 0x41
                    // gives 1.
                    int nalType = nal[start] & 0x1F;
                    return nalType == 5; // I-frame
                }
            }
        }
        return false;
    }

    private byte[] buildAvcDecoderConfigurationRecord(byte[] sps, byte[] pps) {
        // 11 fixed bytes: 5 header, SPS count, 2 SPS length, PPS count, 2 PPS length.
        byte[] record = new byte[11 + sps.length + pps.length];
        record[0] = 0x01; // configurationVersion
        // Reads sps[1..3], so sps needs at least four bytes with the NAL header byte first.
        record[1] = sps[1]; // AVCProfileIndication
        record[2] = sps[2]; // profile_compatibility
        record[3] = sps[3]; // AVCLevelIndication
        // Six reserved bits set plus the value 3.
        record[4] = (byte) 0xFF; // lengthSizeMinusOne (3 = 4 bytes)

        // SPS count (1 SPS)
        record[5] = (byte) 0xE1; // numOfSequenceParameterSets = 1 | 0xE0 reserved bits

        // SPS length + data
        record[6] = (byte) ((sps.length >> 8) & 0xFF);
        record[7] = (byte) (sps.length & 0xFF);
        System.arraycopy(sps, 0, record, 8, sps.length);

        // PPS count (1 PPS)
        int offset = 8 + sps.length;
        record[offset] = 0x01; // numOfPictureParameterSets

        // PPS length + data
        record[offset + 1] = (byte) ((pps.length >> 8) & 0xFF);
        record[offset + 2] = (byte) (pps.length & 0xFF);
        System.arraycopy(pps, 0, record, offset + 3, pps.length);

        return record;
    }

    private byte[] buildOnMetaDataAmf() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        try {
            // AMF0 String: "onMetaData"
            writeAmfString(baos, "onMetaData");
            // AMF0 ECMA Array
            baos.write(0x08); // ECMA_ARRAY type
            // The ECMA array count is left as zero; properties end with the 00 00 09 marker.
            baos.write(new byte[4], 0, 4); // count (dummy)
            // Properties
            writeAmfProp(baos, "width", videoWidth);
            writeAmfProp(baos, "height", videoHeight);
            writeAmfProp(baos, "framerate", videoFps);
            // Converted to kilobits per second.
            writeAmfProp(baos, "videodatarate", videoBitrate / 1000.0);
            writeAmfProp(baos, "videocodecid", 7.0); // AVC
            writeAmfProp(baos, "audiosamplerate", audioSampleRate);
            writeAmfProp(baos, "audiocodecid", 10.0); // AAC
            // End marker
            baos.write(0x00);
            baos.write(0x00);
            baos.write(0x09); // END marker
        } catch (Exception ignored) {}
        // Any partial bytes written before an exception are returned as they are.
        return baos.toByteArray();
    }

    private void writeAmfString(OutputStream out, String s) throws Exception {
        out.write(0x02); // STRING type
        // AMF0 short strings carry a 16-bit big-endian byte length.
        byte[] bytes = s.getBytes("UTF-8");
        out.write((bytes.length >> 8) & 0xFF);
        out.write(bytes.length & 0xFF);
        out.write(bytes);
    }

    private void writeAmfProp(OutputStream o, String key, double value) throws Exception {
        // key
        byte[] kb = key.getBytes("UTF-8");
        o.write((kb.length >> 8) & 0xFF);
        o.write(kb.length & 0xFF);
        o.write(kb);
        // value (number)
        o.write(0x00); // NUMBER type
        // AMF0 numbers are the 8-byte IEEE 754 double, written big-endian.
        long bits = Double.doubleToLongBits(value);
        for (int i = 56; i >= 0; i -= 8) {
            o.write((int) ((bits >> i) & 0xFF));
        }
    }

    private void writeAmfProp(OutputStream o, String key, int value) throws Exception {
        writeAmfProp(o, key, (double) value);
    }

    private byte[] buildAudioSpecificConfig(int profile, int sampleRate, int channels) {
        int freqIdx = getSampleRateIndex(sampleRate);
        // 5-bit object type, 4-bit frequency index split across the bytes, 4-bit channel count.
        return new byte[]{
                (byte) ((profile << 3) | (freqIdx >> 1)),
                (byte) (((freqIdx & 1) << 7) | (channels << 3))
        };
    }

    private int getSampleRateIndex(int rate) {
        // The returned value is the position in this table; an unmatched rate falls back to 4, the
        // index of 44100.
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == rate) return i;
        }
        return 4; // default 44100
    }

    // ========== 配置更新 ==========

    public void setAudioParams(int sampleRate, int channels) {
        // Sample rate reaches onMetaData only if set before the header is cached; channels are
        // only stored.
        this.audioSampleRate = sampleRate;
        this.audioChannels = channels;
    }

    public void setVideoParams(int width, int height, float fps, int bitrate) {
        // These feed onMetaData, which is cached on first write, so set them before the first
        // frame or after reset.
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoFps = fps;
        this.videoBitrate = bitrate;
    }
}
