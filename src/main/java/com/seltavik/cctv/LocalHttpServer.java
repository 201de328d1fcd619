/*
 * Answers LAN HTTP requests for camera status, a live FLV stream and stored recordings through
 * NanoHTTPD's serve callback. A request first meets an OPTIONS preflight shortcut, then a token
 * check (skipped for /status) whenever setAuthToken has set a non-empty token, then dispatch by
 * path to a handler that builds a JSON, file or streaming response. The recorder given to the
 * constructor supplies storage figures and the file list. The camera service, set later through
 * setCameraService, supplies live state and the FLV muxer, and both handlers that read it allow it
 * to be null. Most responses carry the same CORS headers from addCorsHeaders.
 */
package com.seltavik.cctv;

import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.Size;

import com.seltavik.cctv.storage.LocalRecorder;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Lightweight embedded HTTP server.
 * Provides LAN access to device status and video recordings via NanoHTTPD.
 *
 * Endpoints:
 *   /status               — Device status (JSON)
 *   /live.flv             — Live video stream (FLV over HTTP)
 *   /list, /recordings    — Recording file list (JSON)
 *   /play/{filename}      — Serve a recorded file with Range support
 *   /thumb/{name}         — Thumbnail placeholder
 */
public class LocalHttpServer extends NanoHTTPD {

    private static final String TAG = "LocalHttpServer";

    /**
     * Required source of the recording list and storage totals for /status, /list and /play.
     */
    private final LocalRecorder localRecorder;
    /**
     * Null or empty disables the token check; otherwise every path except /status and OPTIONS must
     * present it.
     */
    private String authToken;
    /**
     * Null until setCameraService is called, so serveStatus and serveLiveFlv check it before use.
     */
    private CameraService cameraService;

    public LocalHttpServer(int port, LocalRecorder localRecorder) {
        super(port);
        this.localRecorder = localRecorder;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> headers = session.getHeaders();

        // CORS preflight
        if (Method.OPTIONS.equals(session.getMethod())) {
            Response r = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
            addCorsHeaders(r);
            return r;
        }

        // Auth check — skip for /status (public health check)
        if (authToken != null && !authToken.isEmpty() && !"/status".equals(uri)) {
            // The first present header of x-device-token, X-Device-Token and authorization is
            // used, and its whole value must equal authToken.
            String token = headers.get("x-device-token");
            if (token == null) token = headers.get("X-Device-Token");
            if (token == null) token = headers.get("authorization");
            if (token == null || !token.equals(authToken)) {
                Response r = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
                addCorsHeaders(r);
                return r;
            }
        }

        // The method is not checked, so POST to these paths is served like GET; unknown paths get
        // a 404 without CORS headers.
        if ("/status".equals(uri)) {
            return serveStatus();
        } else if ("/live.flv".equals(uri)) {
            return serveLiveFlv();
        } else if ("/list".equals(uri) || "/recordings".equals(uri)) {
            return serveList();
        } else if (uri.startsWith("/play/")) {
            // Everything after the six-character "/play/" prefix is the name, e.g. /play/a.mp4
            // gives a.mp4; serveFile rejects separators.
            String filename = uri.substring(6);
            return serveFile(filename, headers);
        } else if (uri.startsWith("/thumb/")) {
            String videoName = uri.substring(7);
            return serveThumbnail(videoName);
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    private Response serveLiveFlv() {
        // Returns 503 until both a camera service and its muxer exist; each client then gets its
        // own streaming response.
        FlvMuxer muxer = cameraService != null ? cameraService.getFlvMuxer() : null;
        if (muxer == null) {
            Response r = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "FLV muxer not ready");
            addCorsHeaders(r);
            return r;
        }
        return new FlvStreamResponse(muxer);
    }

    /**
     * Streaming response with no fixed length; each instance keeps its own read position into the
     * shared muxer.
     */
    private static class FlvStreamResponse extends Response {
        private final FlvMuxer muxer;

        FlvStreamResponse(FlvMuxer muxer) {
            // Length -1 and a null data stream mark the size as unknown; the body is produced in
            // send.
            super(Status.OK, "video/x-flv", null, -1);
            this.muxer = muxer;
            addHeader("Cache-Control", "no-cache, no-store");
            addHeader("Connection", "close");
            addHeader("Access-Control-Allow-Origin", "*");
            addHeader("Access-Control-Allow-Methods", "GET, OPTIONS");
            addHeader("Access-Control-Allow-Headers", "Origin, Content-Type, Accept");
            addHeader("Access-Control-Allow-Private-Network", "true");
        }

        @Override
        protected void send(OutputStream outputStream) {
            try {
                // 覆盖了 send，NanoHTTPD 不再代写状态行和响应头：先补上
                StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\n");
                // Only these six headers are echoed with the values set in the constructor; any
                // header added later is not written.
                for (String h : new String[]{"Cache-Control", "Connection", "Access-Control-Allow-Origin", "Access-Control-Allow-Methods",
                        "Access-Control-Allow-Headers", "Access-Control-Allow-Private-Network"}) {
                    head.append(h).append(": ").append(getHeader(h)).append("\r\n");
                }
                // Headers go out before the keyframe wait, so a client sees 200 even if the stream
                // then ends empty.
                outputStream.write(head.append("\r\n").toString().getBytes("UTF-8"));
                // Wait for a keyframe in the ring buffer
                int retries = 0;
                // At most 200 waits with a 100 ms timeout each, roughly 20 seconds when no data
                // arrives.
                while (muxer.getKeyframePos() < 0 && retries < 200) {
                    muxer.waitForData(100);
                    retries++;
                }
                // Still no keyframe: returning ends the response after the headers only.
                if (muxer.getKeyframePos() < 0) return;

                // 流头（FLV 头、onMetaData、序列头）之后，从最近的关键帧 Tag 读起
                long readPos = muxer.getKeyframePos();
                outputStream.write(muxer.streamHead());
                byte[] buf = new byte[32768];
                // Runs until the serving thread is interrupted, readFrom reports a negative count,
                // or a write throws when the client goes away.
                while (!Thread.currentThread().isInterrupted()) {
                    int n = muxer.readFrom(readPos, buf);
                    if (n < 0) break; // 落后超过一圈：断开，客户端重连后从最新关键帧读起
                    if (n > 0) {
                        outputStream.write(buf, 0, n);
                        outputStream.flush();
                        readPos += n;
                    } else {
                        // Zero bytes means the reader has caught up; block up to 100 ms instead of
                        // spinning.
                        muxer.waitForData(100);
                    }
                }
            } catch (IOException e) {
                // Client disconnected — normal
            }
        }
    }

    /**
     * Allows any origin plus the Range and token headers so pages on other origins can seek
     * recordings and authenticate.
     */
    private void addCorsHeaders(Response r) {
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        r.addHeader("Access-Control-Allow-Headers", "Origin, Content-Type, Accept, Range, Authorization, X-Device-Token");
        r.addHeader("Access-Control-Allow-Private-Network", "true");
    }

    private Response serveStatus() {
        StringBuilder sb = new StringBuilder();
        // The JSON is built by hand: the camera block appears only when a service is set, and its
        // trailing comma keeps the storage fields valid either way.
        sb.append("{\"status\":\"").append(cameraService != null && cameraService.isStreaming() ? "streaming" : "online").append("\"");
        sb.append(",\"is_streaming\":").append(cameraService != null && cameraService.isStreaming());
        sb.append(",\"is_recording\":").append(cameraService != null && cameraService.isRecording());
        sb.append(",\"is_on_preview\":").append(cameraService != null && cameraService.isOnPreview());
        sb.append(",");

        if (cameraService != null) {
            Size cur = cameraService.getCurrentResolution();
            // getCurrentResolution is dereferenced directly, so it must return a non-null Size.
            sb.append("\"resolution\":{\"width\":").append(cur.getWidth()).append(",\"height\":").append(cur.getHeight()).append("}");
            sb.append(",\"quality\":\"").append(escapeJson(cameraService.getQualityLabel())).append("\"");
            sb.append(",");
        }

        sb.append("\"storage_used\":").append(localRecorder.getTotalStorageUsed());
        sb.append(",\"storage_used_mb\":").append(localRecorder.getTotalUsedMB());
        sb.append("}");

        Response r = newFixedLengthResponse(Response.Status.OK, "application/json", sb.toString());
        addCorsHeaders(r);
        return r;
    }

    private Response serveList() {
        // Each listed file is opened with MediaMetadataRetriever, so building the list costs one
        // metadata read per recording.
        List<File> recordings = localRecorder.listRecordings();
        StringBuilder sb = new StringBuilder();
        sb.append("{\"recordings\":[");

        for (int i = 0; i < recordings.size(); i++) {
            File f = recordings.get(i);
            if (i > 0) sb.append(",");

            long duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(f.getAbsolutePath());
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr != null) {
                    // Metadata duration is in milliseconds; integer division truncates to whole
                    // seconds, e.g. 61500 gives 61.
                    duration = Long.parseLong(durationStr) / 1000;
                }
            } catch (Exception e) {
                // Ignore
            } finally {
                // Released in finally so native resources are freed even when setDataSource fails;
                // an unreadable file keeps duration 0.
                try { retriever.release(); } catch (Exception e) { /* ignore */ }
            }
            long endTime = f.lastModified();
            // Modification time is taken as the end and start is derived backwards, e.g. end
            // 100000 ms with 61 s gives start 39000.
            long startTime = endTime - (duration * 1000);

            sb.append("{");
            sb.append("\"name\":\"").append(escapeJson(f.getName())).append("\",");
            sb.append("\"size\":").append(f.length()).append(",");
            sb.append("\"time\":").append(endTime).append(",");
            sb.append("\"duration\":").append(duration).append(",");
            sb.append("\"start_time\":").append(startTime).append(",");
            sb.append("\"end_time\":").append(endTime);
            sb.append("}");
        }

        sb.append("],\"total\":").append(recordings.size()).append("}");
        Response r = newFixedLengthResponse(Response.Status.OK, "application/json", sb.toString());
        addCorsHeaders(r);
        return r;
    }

    /**
     * Serve a video file with HTTP Range support.
     * Handles Range headers for seeking support.
     */
    private Response serveFile(String filename, Map<String, String> headers) {
        // Names with a separator or ".." are refused before lookup, and only names found in the
        // recording list can be served.
        if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
            Response r = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Invalid filename");
            addCorsHeaders(r);
            return r;
        }

        // Search recordings directory
        List<File> recordings = localRecorder.listRecordings();
        File file = null;
        for (File f : recordings) {
            if (f.getName().equals(filename)) {
                file = f;
                break;
            }
        }

        // exists() also covers a file deleted between listing and serving.
        if (file == null || !file.exists()) {
            Response r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
            addCorsHeaders(r);
            return r;
        }

        try {
            String rangeHeader = headers.get("range");
            if (rangeHeader == null) rangeHeader = headers.get("Range");

            // Only one range is parsed: bytes=0-1,5-9 makes parseLong fail on "1,5-9" and yields
            // 416.
            if (rangeHeader != null && rangeHeader.toLowerCase().startsWith("bytes=")) {
                // Parse range: bytes=start-end
                String rangeSpec = rangeHeader.substring(6);
                long start = 0, end = -1;

                int dash = rangeSpec.indexOf('-');
                if (dash == 0) {
                    // bytes=-500 → last 500 bytes
                    long suffix = Long.parseLong(rangeSpec.substring(1));
                    start = Math.max(0, file.length() - suffix);
                    end = file.length() - 1;
                } else if (dash > 0) {
                    // bytes=200- runs to the last byte; bytes=200-299 gives exactly 100 bytes.
                    start = Long.parseLong(rangeSpec.substring(0, dash));
                    String endStr = rangeSpec.substring(dash + 1);
                    end = endStr.isEmpty() ? file.length() - 1 : Long.parseLong(endStr);
                } else {
                    // A spec without a dash, e.g. bytes=200, is treated as from 200 to the end.
                    start = Long.parseLong(rangeSpec);
                    end = file.length() - 1;
                }

                // Clamp
                if (start < 0) start = 0;
                if (end >= file.length()) end = file.length() - 1;
                // Catches a start past the end, e.g. bytes=1500- on 1000 bytes, and any range on
                // an empty file, where end becomes -1.
                if (start > end) {
                    Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Invalid range");
                    addCorsHeaders(r);
                    return r;
                }

                // Both ends are inclusive, so 200-299 gives 100.
                long length = end - start + 1;
                FileInputStream fis = new FileInputStream(file);
                fis.skip(start);

                // The response reads length bytes from fis; the content type is always video/mp4
                // whatever the name.
                Response r = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp4", fis, length);
                r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
                r.addHeader("Accept-Ranges", "bytes");
                addCorsHeaders(r);
                return r;
            } else {
                // Full file
                FileInputStream fis = new FileInputStream(file);
                Response r = newFixedLengthResponse(Response.Status.OK, "video/mp4", fis, file.length());
                r.addHeader("Accept-Ranges", "bytes");
                addCorsHeaders(r);
                return r;
            }
        } catch (NumberFormatException e) {
            Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Invalid range");
            addCorsHeaders(r);
            return r;
        } catch (IOException e) {
            Log.e(TAG, "serveFile error", e);
            Response r = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error");
            addCorsHeaders(r);
            return r;
        }
    }

    private Response serveThumbnail(String videoName) {
        // Always 404 with CORS headers, whatever name is asked for.
        Response r = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Thumbnail not available");
        addCorsHeaders(r);
        return r;
    }

    private String escapeJson(String s) {
        // Backslashes go first so those added for quotes and line breaks are not doubled; s must
        // be non-null, and other control characters are left as they are.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    public void setAuthToken(String token) {
        // Read on each request, so a change applies to the next one.
        this.authToken = token;
    }

    public void setCameraService(CameraService service) {
        // Read on each request; null makes status report offline state and the live stream answer
        // 503.
        this.cameraService = service;
    }
}
