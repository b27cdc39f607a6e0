package com.alibaba.sdk.android.oss.storage;

import java.io.File;

/**
 * Replacement for the OSS SDK 1.x bucket: a folder under the "oss.root" system property.
 */
public class OSSBucket {
    private final String name;

    public OSSBucket(String name) {
        this.name = name;
    }

    File getFolder() {
        String root = System.getProperty("oss.root",
                new File(System.getProperty("java.io.tmpdir"), "oss").getPath());
        return new File(root, name);
    }
}
