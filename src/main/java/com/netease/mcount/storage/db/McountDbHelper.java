/*
 * Opens one SQLite database per namespace/tag pair, named by passing
 * CommonUtils.joinKeys(namespace, tag) through CommonUtils.encodeBase64. Each database holds a
 * single event_table of client events at schema version 3. Any version increase drops and
 * recreates that table, so stored events do not survive an upgrade.
 */
package com.netease.mcount.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

public class McountDbHelper extends SQLiteOpenHelper {

    private final String namespace;

    private final String tag;

    private final String createTableSql =
            "create table event_table(id integer primary key autoincrement, ev_key varchar, timestamp long, carrier varchar, network_type varchar, vpn varchar, install_time long, segmentation varchar, client_log_header varchar)";

    private final String dropTableSql = "DROP TABLE IF EXISTS event_table";

    public McountDbHelper(Context context, String namespace, String tag) {
        super(context,
                CommonUtils.encodeBase64(CommonUtils.joinKeys(namespace, tag)),
                null,
                3);
        this.namespace = namespace;
        this.tag = tag;
    }

    private void log(String content){
        DebugLog.logDebug(this.namespace, this.tag, content);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log("onUpgrade: " + "oldVersion = " + oldVersion + " newVersion = " + newVersion);
        // The drop must come before onCreate because the create statement has no IF NOT EXISTS and
        // would fail against the existing table.
        db.execSQL(dropTableSql);
        onCreate(db);

        log("onUpgrade: Database upgraded.");
    }

}
