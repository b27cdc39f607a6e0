/*
 * Plain mutable holder for the four columns of one table row.
 */
package com.cyviren.rgx;

/**
 * One row of the hot-update table: a downloaded file, or a manifest version row.
 */
public class dbItem {
    public String fileName;
    public String filePath;
    public int fileSize;
    public String MD5;
}
