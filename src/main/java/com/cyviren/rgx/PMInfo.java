/*
 * Parses a project manifest JSON file into its version, package URL and asset map. A file that is
 * missing or not valid JSON is logged and read as an empty object. The fields then become empty
 * strings and the map stays empty, rather than the constructor throwing. VMInfo also reads its
 * file through readManifest.
 */
package com.cyviren.rgx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目描述文件 (project.manifest): 版本号, 资源地址和资源列表 (相对更新目录的路径 -> {"md5":...})
 */
public class PMInfo {
    public String version;
    public String packageUrl;
    /**
     * Keeps the manifest's key order; an entry whose value is not a JSON object is stored as null.
     */
    public Map<String, JSONObject> assets = new LinkedHashMap<String, JSONObject>();

    public PMInfo(String path) {
        JSONObject json = readManifest(path);
        version = json.optString("version");
        packageUrl = json.optString("packageUrl");
        JSONObject list = json.optJSONObject("assets");
        if (list != null) {
            Iterator<String> keys = list.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                assets.put(key, list.optJSONObject(key));
            }
        }
    }

    static JSONObject readManifest(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
