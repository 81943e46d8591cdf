/*
 * Reads and writes the downloading table, whose records are a task id with a name and a poster.
 * Every call asks the helper for a database, so it works whether or not the database was opened
 * before.
 */
package com.bralafen.manydollars.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralafen.manydollars.db.table.M3u8DownloadingInfo;

import java.util.ArrayList;
import java.util.List;

public class M3u8DownloadingDao {
    static final String TABLE = "downloading";
    /**
     * The order matters: getAll reads the columns by index 0 to 2 in this order.
     */
    private static final String[] COLUMNS = {"task_id", "task_name", "task_poster"};
    private final SQLiteOpenHelper helper;

    M3u8DownloadingDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public List<M3u8DownloadingInfo> getAll() {
        List<M3u8DownloadingInfo> list = new ArrayList<>();
        // try-with-resources closes the cursor even if building a record throws; an empty table
        // gives an empty list, never null.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null)) {
            while (c.moveToNext()) {
                list.add(new M3u8DownloadingInfo(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        return list;
    }

    // A record with the same task id is replaced.
    public void insert(M3u8DownloadingInfo info) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], info.getTaskId());
        values.put(COLUMNS[1], info.getTaskName());
        values.put(COLUMNS[2], info.getTaskPoster());
        // CONFLICT_REPLACE on the task_id key deletes the old row and inserts the new one, so all
        // three columns take the new values, nulls included.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String taskId) {
        // The id is a bound argument, not part of the SQL text; an id with no row deletes nothing.
        helper.getWritableDatabase().delete(TABLE, "task_id = ?", new String[]{taskId});
    }
}
