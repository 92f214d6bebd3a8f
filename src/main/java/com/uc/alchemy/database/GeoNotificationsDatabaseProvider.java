/*
 * Serves geo zone and geo notification data through a ContentProvider: a UriMatcher turns each
 * incoming URI into a code, and query, insert, delete and update switch on that code to pick the
 * table, the selection and the result. GeoZone URIs read and write the weather table,
 * GeoNotification URIs the geo_notification table, and the fullcontent URI reads the two joined.
 * Each write that changes rows notifies the fullcontent URI, and every cursor returned watches
 * that same URI, so its observers hear of each change whichever table it touched.
 */
package com.uc.alchemy.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class GeoNotificationsDatabaseProvider extends ContentProvider {
    /**
     * Built once per class load; codes 100 to 102 cover geo zone paths and 200 to 202 notification
     * paths, and a URI that matches none gives NO_MATCH, which each switch sends to its default
     * branch and an UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private static final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    static {
        // Shared static builder fixed to the join of geo_notification with weather; each weather
        // row links to a notification through notificationId, and the inner join leaves out
        // notifications with no weather rows.
        queryBuilder.setTables(
                "geo_notification INNER JOIN weather ON weather.notificationId = geo_notification._id"
        );
    }

    /**
     * The * wildcard matches one path segment of any text, so a non-numeric segment such as
     * geoZone/abc still matches code 101 and reaches query or delete as a bound string argument.
     */
    static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.uc.alchemy.app", "geoZone", 100);
        uriMatcher.addURI("com.uc.alchemy.app", "geoZone/*", 101);

        uriMatcher.addURI("com.uc.alchemy.app", "fullcontent", 102);

        uriMatcher.addURI("com.uc.alchemy.app", "geoNotification", 200);
        uriMatcher.addURI("com.uc.alchemy.app", "geoNotification/*", 201);

        uriMatcher.addURI("com.uc.alchemy.app", "lastupdate", 202);

        return uriMatcher;
    }

    private DatabaseHelper databaseHelper;

    /**
     * Runs the caller's projection, selection and sort over the fixed join with null groupBy and
     * having, so it returns one row for each matching notification and weather pair.
     */
    private Cursor queryJoined(SQLiteDatabase db,
                               String[] projection,
                               String selection,
                               String[] selectionArgs,
                               String sortOrder) {

        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; each operation asks it for a readable or writable database when
        // it runs.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Codes 102 and 202 reuse the geoZone list type and the geoNotification item type:
        // fullcontent returns many rows, lastupdate a single aggregate row.
        switch (uriMatcher.match(uri)) {
            case 100:
            case 102:
                return "vnd.android.cursor.dir/com.uc.alchemy.app/geoZone";
            case 101:
                return "vnd.android.cursor.item/com.uc.alchemy.app/geoZone";
            case 200:
                return "vnd.android.cursor.dir/com.uc.alchemy.app/geoNotification";
            case 201:
            case 202:
                return "vnd.android.cursor.item/com.uc.alchemy.app/geoNotification";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case 100:
                result = db.query(
                        "weather",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            // The id comes from the last path segment and replaces any caller selection and
            // arguments, e.g. geoZone/7 queries weather where _id=7.
            case 101:
                result = db.query(
                        "weather",
                        projection,
                        AppContract.GeoZone._ID + "=?",
                        new String[] { uri.getLastPathSegment()},
                        null,
                        null,
                        sortOrder
                );
                break;
            case 102:
                result = queryJoined(db, projection, selection, selectionArgs, sortOrder);
                break;

            case 200:
                result = db.query(
                        "geo_notification",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                // Cases 200 to 202 set the notification URI and return here; the other cases share
                // the same step after the switch. Every cursor watches the fullcontent URI, which
                // every write notifies.
                result.setNotificationUri(
                        getContext().getContentResolver(),
                        AppContract.GeoZone.getFullContentUri()
                );
                return result;
            case 201:
                result = db.query(
                        "geo_notification",
                        projection,
                        AppContract.GeoNotification._ID + "=?",
                        new String[] {uri.getLastPathSegment()},
                        null,
                        null,
                        sortOrder
                );
                result.setNotificationUri(
                        getContext().getContentResolver(),
                        AppContract.GeoZone.getFullContentUri()
                );
                return result;
            case 202:
                // Ignores the caller's projection and returns one row with one column, the largest
                // createdAt among rows passing the selection, which SQL gives as null when no row
                // matches.
                result = db.query(
                        "geo_notification",
                        new String[] {"max(createdAt)"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                result.setNotificationUri(
                        getContext().getContentResolver(),
                        AppContract.GeoZone.getFullContentUri()
                );
                return result;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        result.setNotificationUri(getContext().getContentResolver(), AppContract.GeoZone.getFullContentUri());

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Uri result;

        switch (uriMatcher.match(uri)) {
            case 100:
            case 101: {
                // List and item URIs both insert into weather; an id in an item URI is ignored,
                // and the row id SQLite assigns decides the returned URI.
                long id = db.insert("weather", null, values);

                // SQLiteDatabase.insert returns -1 on failure, so an id above zero marks a new
                // row, and a failure surfaces as an SQLException rather than a null URI.
                if (id > 0) {
                    result = AppContract.GeoZone.uriForId(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            case 200:
            case 201: {
                long id = db.insert("geo_notification", null, values);

                if (id > 0) {
                    result = AppContract.GeoNotification.uriForId(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Reached only after a successful insert, since failures threw above; the change goes to
        // the fullcontent URI, not to the URI inserted into.
        getContext()
                .getContentResolver()
                .notifyChange(AppContract.GeoZone.getFullContentUri(), null);

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;

        switch (uriMatcher.match(uri)) {
            // List URIs delete the caller's selection, where null deletes every row; item URIs
            // delete the row of the path id, as query reads it.
            case 100:
                count = db.delete("weather", selection, selectionArgs);
                break;
            case 101:
                count = db.delete("weather", AppContract.GeoZone._ID + "=?", new String[] {uri.getLastPathSegment()});
                break;
            case 200:
                count = db.delete("geo_notification", selection, selectionArgs);
                break;
            case 201:
                count = db.delete("geo_notification", AppContract.GeoNotification._ID + "=?", new String[] {uri.getLastPathSegment()});
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // A delete that removed nothing sends no notification, so observers do not requery when no
        // data changed.
        if (count != 0) {
            getContext()
                    .getContentResolver()
                    .notifyChange(AppContract.GeoZone.getFullContentUri(), null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int count;

        // Only the list URIs 100 and 200 can be updated; item, fullcontent and lastupdate URIs
        // fall to the default and throw, so the caller's selection alone picks the rows.
        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.update("weather", values, selection, selectionArgs);
                break;
            case 200:
                count = db.update("geo_notification", values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // As with delete, an update that matched no row notifies nobody.
        if (count != 0) {
            getContext()
                    .getContentResolver()
                    .notifyChange(AppContract.GeoZone.getFullContentUri(), null);
        }

        return count;
    }
}
