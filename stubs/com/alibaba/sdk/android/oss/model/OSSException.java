package com.alibaba.sdk.android.oss.model;

/**
 * Replacement for the OSS SDK 1.x error: why a store failed.
 */
public class OSSException extends Exception {
    public OSSException(Throwable cause) {
        super(cause);
    }
}
