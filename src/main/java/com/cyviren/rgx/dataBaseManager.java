/*
 * Process-wide singleton over one SQLite table of downloaded files. setDataBase must be called
 * first: it stores the handle and creates the table if absent, and every other method uses that
 * handle. Rows are keyed by the UNIQUE filePath column. insertOneItem overwrites a row,
 * updateOneItem changes an existing row only, and searchOneItem reads one back.
 */
package com.cyviren.rgx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the hot-update table: one row per file, found by its filePath.
 */
public class dataBaseManager {
    private static final String TABLE = "rgxfiles";
    private static dataBaseManager instance;
    private SQLiteDatabase db;

    private dataBaseManager() {
    }

    /**
     * synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized dataBaseManager getInstance() {
        if (instance == null) {
            instance = new dataBaseManager();
        }
        return instance;
    }

    public void setDataBase(SQLiteDatabase db) {
        this.db = db;
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (fileName TEXT, filePath TEXT UNIQUE, fileSize INTEGER, MD5 TEXT)");
    }

    /**
     * 按filePath查找; 没有时返回空的dbItem (filePath为null)
     */
    public dbItem searchOneItem(dbItem item) {
        // A fresh item is returned even when nothing matches, so callers test its filePath for
        // null rather than testing the result itself.
        dbItem out = new dbItem();
        Cursor c = db.query(TABLE, null, "filePath=?", new String[]{item.filePath}, null, null, null);
        try {
            if (c.moveToFirst()) {
                out.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
                out.filePath = c.getString(c.getColumnIndexOrThrow("filePath"));
                out.fileSize = c.getInt(c.getColumnIndexOrThrow("fileSize"));
                out.MD5 = c.getString(c.getColumnIndexOrThrow("MD5"));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * 插入, 替换同一filePath的旧行
     */
    public void insertOneItem(dbItem item) {
        // replace deletes any row that clashes on filePath before inserting, which keeps one row
        // per path.
        db.replace(TABLE, null, toValues(item));
    }

    public void updateOneItem(dbItem item) {
        // Matches no row and changes nothing when the path is not stored yet.
        db.update(TABLE, toValues(item), "filePath=?", new String[]{item.filePath});
    }

    private ContentValues toValues(dbItem item) {
        ContentValues values = new ContentValues();
        values.put("fileName", item.fileName);
        values.put("filePath", item.filePath);
        values.put("fileSize", item.fileSize);
        values.put("MD5", item.MD5);
        return values;
    }
}
