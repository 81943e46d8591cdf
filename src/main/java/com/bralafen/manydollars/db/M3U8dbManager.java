/*
 * Opens the SQLite database m3u8.db at schema version 1 and owns the single DAO for its
 * downloading table. getInstance keeps one helper per application context.
 */
package com.bralafen.manydollars.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class M3U8dbManager extends SQLiteOpenHelper {
    private static M3U8dbManager instance;
    private final Context context;
    /**
     * Built around the helper itself, so the DAO opens the database through it on each call rather
     * than at construction.
     */
    private final M3u8DownloadingDao dao = new M3u8DownloadingDao(this);

    private M3U8dbManager(Context context) {
        super(context, "m3u8.db", null, 1);
        this.context = context;
    }

    // One helper per application (a test run makes a new application for each test).
    public static synchronized M3U8dbManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity, so a different Application object gets a new helper
        // and the previous one is dropped.
        if (instance == null || instance.context != app) {
            instance = new M3U8dbManager(app);
        }
        return instance;
    }

    public M3u8DownloadingDao downingDao() {
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // task_id is the primary key, which the DAO's insert relies on to replace a record instead
        // of adding a second one.
        db.execSQL("CREATE TABLE " + M3u8DownloadingDao.TABLE
                + " (task_id TEXT PRIMARY KEY, task_name TEXT, task_poster TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
