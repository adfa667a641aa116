/*
 * Opens or creates the DRPF event database at schema version 1, with a name passed through
 * CommonUtils.encodeBase64. onCreate builds event_table with an autoincrement id and a timestamp
 * column that the manager uses for ordering and pruning.
 */
package com.netease.mcount.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.mcount.util.CommonUtils;

public class DrpfEventDbHelper extends SQLiteOpenHelper {

    private final String createTableSql =
            "create table event_table(id integer primary key autoincrement, ev_type varchar, ev_source varchar, ev_project varchar, timestamp long, json_data varchar)";

    private final String dropTableSql = "DROP TABLE IF EXISTS event_table";

    public DrpfEventDbHelper(Context context) {
        super(context, CommonUtils.encodeBase64("drpf_event_db"), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist.
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 升级时不做处理
    }

}
