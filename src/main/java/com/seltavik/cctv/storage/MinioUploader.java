/*
 * Uploads local files to an S3-compatible object store through the AWS Android SDK, configured
 * from endpoint and key values in shared preferences. The constructor builds the S3 client and
 * transfer utility only when all three values are present. Otherwise both stay null and every
 * upload reports failure through the callback. uploadFile validates synchronously, then on a new
 * thread makes sure the bucket exists and starts the transfer, mapping transfer states and errors
 * onto UploadCallback.
 */
package com.seltavik.cctv.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

/**
 * MinioUploader — 使用 AWS S3 SDK 上传录像到 MinIO 存储
 *
 * MinIO 兼容 S3 API，所以我们可以直接使用 AWS SDK for Android。
 */
public class MinioUploader {

    private final TransferUtility transferUtility;
    private final AmazonS3Client s3Client;
    private final Context context;

    public MinioUploader(Context context) {
        // Keeping the application context means the stored reference and the transfer utility do
        // not hold on to an activity.
        this.context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE);
        String endpoint = prefs.getString("minio_endpoint", null);
        String accessKey = prefs.getString("minio_access_key", null);
        String secretKey = prefs.getString("minio_secret_key", null);

        if (endpoint == null || accessKey == null || secretKey == null) {
            s3Client = null;
            transferUtility = null;
            // 未配置 MinIO：不崩溃，上传时回调失败
            return;
        }

        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        // A fixed region is supplied for the client; setEndpoint then points requests at the
        // configured server.
        s3Client = new AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1));
        s3Client.setEndpoint(endpoint);

        transferUtility = TransferUtility.builder()
                .s3Client(s3Client)
                .context(this.context)
                .build();
    }

    /**
     * 上传本地文件到 MinIO。
     *
     * @param localFilePath 本地文件绝对路径
     * @param remoteKey     远程对象键（为 null 时使用文件名）
     * @param callback      上传结果回调
     */
    public void uploadFile(String localFilePath, String remoteKey, UploadCallback callback) {
        // An unconfigured uploader fails at once, on the caller's thread.
        if (s3Client == null || transferUtility == null) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("MinIO not configured"));
            }
            return;
        }

        File file = new File(localFilePath);
        if (!file.exists()) {
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("文件不存在: " + localFilePath));
            }
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE);
        // The bucket is read on every call, falling back to cctv-recordings when unset.
        String bucket = prefs.getString("minio_bucket", "cctv-recordings");

        // With a null key the object is named after the file, so REC_x.mp4 with the default bucket
        // reports cctv-recordings/REC_x.mp4 on success.
        if (remoteKey == null) {
            remoteKey = file.getName();
        }

        final String finalRemoteKey = remoteKey;
        // 查建 bucket 是同步网络请求：放到后台线程，失败走回调
        new Thread(() -> {
            try {
                // 确保 bucket 存在
                if (!s3Client.doesBucketExist(bucket)) {
                    s3Client.createBucket(bucket);
                }

                TransferObserver observer = transferUtility.upload(bucket, finalRemoteKey, file);
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Only terminal states reach the callback; intermediate states such as
                        // in-progress are ignored.
                        if (state == TransferState.COMPLETED) {
                            if (callback != null) {
                                callback.onSuccess(bucket + "/" + finalRemoteKey);
                            }
                        } else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
                            if (callback != null) {
                                callback.onFailure(new Exception("上传失败: " + state));
                            }
                        }
                    }

                    // Progress is not forwarded.
                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // Errors reported by the transfer service are passed through unchanged.
                        if (callback != null) {
                            callback.onFailure(ex);
                        }
                    }
                });
            } catch (Exception e) {
                if (callback != null) callback.onFailure(e);
            }
        }, "MinioUpload").start();
    }

    /** 上传结果回调 */
    public interface UploadCallback {
        /**
         * remotePath has the form bucket/key.
         */
        void onSuccess(String remotePath);
        /**
         * Receives configuration and missing-file errors, exceptions from the bucket check or
         * upload start, and failed or cancelled transfers.
         */
        void onFailure(Exception e);
    }
}
