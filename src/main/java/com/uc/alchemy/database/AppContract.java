/*
 * Defines the content URIs of the app's provider under the single authority com.uc.alchemy.app.
 * Each nested class names one table path and builds item URIs from it, and two extra paths name
 * the joined full-content view and the latest-update query.
 */
package com.uc.alchemy.database;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppContract {
    public static final Uri BASE_URI = Uri.parse("content://com.uc.alchemy.app");

    public static final class GeoZone implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("geoZone").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri getFullContentUri() {
            return BASE_URI.buildUpon().appendPath("fullcontent").build();
        }
    }

    public static final class GeoNotification implements BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_URI.buildUpon().appendPath("geoNotification").build();

        public static Uri uriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri getLastUpdateUri() {
            return BASE_URI.buildUpon().appendPath("lastupdate").build();
        }
    }
}
