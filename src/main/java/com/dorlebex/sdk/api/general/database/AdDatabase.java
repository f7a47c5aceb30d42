/*
 * Opens one SQLite file per process through a lazily created singleton and exposes one clicks
 * table, whose insert writes a click record's content values as a row. onCreate builds the schema
 * the first time the file is opened, at version 1.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.structure.AdItemRecord;

/**
 * Local database of the SDK. It holds the clicks table, where promoted-app clicks are recorded.
 */
public class AdDatabase extends SQLiteOpenHelper {

    private static AdDatabase instance;
    private final ClicksTable clicksTable = new ClicksTable();

    private AdDatabase(Context context) {
        super(context, "dorlebex_sdk.db", null, 1);
    }

    public static synchronized AdDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the process-wide
            // instance holds no activity alive.
            instance = new AdDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE clicks (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, item_type TEXT, name TEXT, "
                + "position INTEGER, campaign_id TEXT, advertiser_id TEXT, timestamp TEXT, widget_type TEXT, style_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ClicksTable getClicksTable() {
        return clicksTable;
    }

    public class ClicksTable {

        /** Values are bound as parameters; a failed insert is logged only. */
        public void insert(AdItemRecord record) {
            try {
                // getWritableDatabase opens the file, running onCreate on first use; insertOrThrow
                // throws on any SQL error, which the catch below reduces to a log line.
                getWritableDatabase().insertOrThrow("clicks", null, record.toContentValues());
            } catch (Exception e) {
                DorlebexLog.logErrorTagged("AdDatabase", "Error when trying to store a click record: " + e.getMessage());
            }
        }
    }
}
