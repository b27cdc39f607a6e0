package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;

/**
 * Replacement for the OSS SDK 1.x service: a storage server in a local folder, each object
 * stored as the file {@code <oss.root>/<bucket>/<key>}. The system property "oss.root" sets the
 * folder (default: {@code <java.io.tmpdir>/oss}).
 */
public class OSSService {
    public OSSBucket getOssBucket(String bucketName) {
        return new OSSBucket(bucketName);
    }

    public OSSData getOssData(OSSBucket bucket, String key) {
        return new OSSData(bucket, key);
    }
}
