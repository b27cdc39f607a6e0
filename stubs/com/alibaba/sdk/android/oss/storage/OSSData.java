/*
 * Writes the set bytes to a local file on a new thread, reporting progress through the callback.
 */
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Replacement for the OSS SDK 1.x object: uploadInBackground writes the bytes to the bucket's
 * folder under the key, on a thread of its own.
 */
public class OSSData {
    private static final int CHUNK = 8192;
    private final OSSBucket bucket;
    private final String key;
    private byte[] data;

    public OSSData(OSSBucket bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }

    /**
     * This stub ignores type; the SDK records it as the content type.
     */
    public void setData(byte[] data, String type) {
        this.data = data;
    }

    public void uploadInBackground(final SaveCallback callback) {
        new Thread() {
            @Override
            public void run() {
                File file = new File(bucket.getFolder(), key);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int done = 0; done < data.length;) {
                        int n = Math.min(CHUNK, data.length - done);
                        out.write(data, done, n);
                        done += n;
                        callback.onProgress(key, done, data.length);
                    }
                } catch (IOException e) {
                    callback.onFailure(key, new OSSException(e));
                    return;
                }
                callback.onSuccess(key);
            }
        }.start();
    }
}
