/*
 * Stateless helpers for the update code: an MD5 hex digest, regex tests, dotted-version
 * comparison, path splitting on the last slash, and file replace, delete and exists checks. Each
 * method stands alone and keeps nothing between calls.
 */
package com.cyviren.rgx;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the hot update: md5, patterns, versions, paths and files.
 */
public class rgxTools {
    public String getStringMd5(String str) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number and %032x keeps leading zeros, so the
            // result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isInclude(String str, String regex) {
        // find succeeds on a match anywhere in str, not only on a match of the whole string.
        return Pattern.compile(regex).matcher(str).find();
    }

    /**
     * 第一个匹配, 没有时返回""
     */
    public String getIncludeString(String str, String regex) {
        Matcher m = Pattern.compile(regex).matcher(str);
        return m.find() ? m.group() : "";
    }

    /**
     * 比较点分版本号: 新版本高或没有旧版本时大于0, 相同为0, 低于旧版本时小于0
     */
    public int getVersionCompare(String newVersion, String oldVersion) {
        if (oldVersion == null) {
            return 1;
        }
        String[] n = newVersion.split("\\.");
        String[] o = oldVersion.split("\\.");
        // Missing parts count as 0, so 1.0 equals 1.0.0. Parts compare as numbers, so 1.0.10
        // against 1.0.9 gives 10 - 9 = 1. A part that is not a number throws
        // NumberFormatException.
        for (int i = 0; i < Math.max(n.length, o.length); i++) {
            int a = i < n.length ? Integer.parseInt(n[i]) : 0;
            int b = i < o.length ? Integer.parseInt(o[i]) : 0;
            if (a != b) {
                return a - b;
            }
        }
        return 0;
    }

    /**
     * "src/app.js" -> "src/", "app.js" -> ""
     */
    public String getFileDir(String path) {
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * "src/app.js" -> "app.js"
     */
    public String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * x.tmp改名为x, 替换旧的x
     */
    public void coverOldtmpFile(String path) {
        // Drops the last four characters whatever they are, then deletes the old target so that
        // the rename has no file in its way.
        File target = new File(path.substring(0, path.length() - ".tmp".length()));
        target.delete();
        new File(path).renameTo(target);
    }

    public void removeFile(String path) {
        new File(path).delete();
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
