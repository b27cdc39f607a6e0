package com.alibaba.sdk.android.oss;

/**
 * Replacement for the OSS SDK 1.x service provider: hands out the local OSSService.
 */
public class OSSServiceProvider {
    public static OSSService getService() {
        return new OSSService();
    }
}
