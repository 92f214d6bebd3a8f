package com.uc.alchemy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the geo notifications provider: geo_notification holds the notifications and weather
 * their zones. A zone's notificationId refers to its notification's _id, and deleting a
 * notification deletes its zones with it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "geo_notifications.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Foreign keys are off in SQLite unless enabled per connection; the zones' ON DELETE CASCADE
     * needs them.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE geo_notification ("
                + "_id INTEGER PRIMARY KEY, "
                + "title TEXT, "
                + "message TEXT, "
                + "icon TEXT, "
                + "marker TEXT, "
                + "createdAt INTEGER)");

        db.execSQL("CREATE TABLE weather ("
                + "_id INTEGER PRIMARY KEY, "
                + "notificationId INTEGER NOT NULL REFERENCES geo_notification(_id) ON DELETE CASCADE, "
                + "lat REAL, "
                + "lng REAL, "
                + "radius REAL)");
    }

    /**
     * The tables only cache the last server response, so an upgrade starts them over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS weather");
        db.execSQL("DROP TABLE IF EXISTS geo_notification");
        onCreate(db);
    }
}
