/*
 * Reads only the version string of a version manifest, through PMInfo.readManifest.
 */
package com.cyviren.rgx;

/**
 * 版本描述文件 (version.manifest): 版本号
 */
public class VMInfo {
    public String version;

    public VMInfo(String path) {
        version = PMInfo.readManifest(path).optString("version");
    }
}
