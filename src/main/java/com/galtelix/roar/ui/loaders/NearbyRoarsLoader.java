/*
 * Loads geo zones from the content provider and, when a location is given, keeps only the zones
 * within the radius, rebuilt into a new cursor. A content observer on the geo zone URI and its
 * descendants marks the content changed, so a started loader reloads after provider notifications.
 * The constructor registers the observer, and onReset removes it.
 */
package com.galtelix.roar.ui.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;

import com.uc.alchemy.database.AppContract;

public class NearbyRoarsLoader extends CursorLoader {

	/**
	 * The Handler delivers callbacks on the looper of the thread that builds the loader. The
	 * two-argument onChange only calls super, which forwards to the one-argument version, so both
	 * paths reach onContentChanged.
	 */
	private ContentObserver observer = new ContentObserver( new Handler() ) {
		@Override
		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );
			onContentChanged();
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange( boolean selfChange, Uri uri ) {
			super.onChange( selfChange, uri );
		}
	};

	private Location location;
	/**
	 * Radius in meters, compared with the distance computed by distanceBetween.
	 */
	private long radius;

	/**
	 * Loads the geo zones that lie within {@code radius} meters of {@code location}.
	 *
	 * @param context Context of Callbacks.
	 */
	public NearbyRoarsLoader(Context context, Location location, long radius) {
		super(context, AppContract.GeoZone.getFullContentUri(), null, null, null, null);
		this.location = location;
		this.radius = radius;
		context.getContentResolver().registerContentObserver(AppContract.GeoZone.getFullContentUri(), true, observer);
	}

	@Override
	protected void onReset() {
		super.onReset();
		getContext().getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();

		// Without a location, the provider's cursor is returned unfiltered.
		if (location != null) {
			float[] results = new float[1];
			int latColumn = cursor.getColumnIndex("lat");
			int lngColumn = cursor.getColumnIndex("lng");
			int titleColumn = cursor.getColumnIndex("title");
			int messageColumn = cursor.getColumnIndex("message");
			int iconColumn = cursor.getColumnIndex("icon");
			int markerColumn = cursor.getColumnIndex("marker");
			int entityColumn = cursor.getColumnIndex("_id");

			MatrixCursor matrixCursor = new MatrixCursor(new String[]{
					"_id",
					"title",
					"message",
					"icon",
					"marker",
					"lat",
					"lng"});

			while (cursor.moveToNext()) {
				Location.distanceBetween(cursor.getDouble(latColumn), cursor.getDouble(lngColumn),
						location.getLatitude(), location.getLongitude(), results);

				// results[0] is the distance in meters. With a radius of 500, a zone 320 m away is
				// kept, one 610 m away is dropped, and one exactly 500 m away is kept.
				if (results[0] <= radius) {
					MatrixCursor.RowBuilder builder = matrixCursor.newRow();
					builder.add("_id", cursor.getLong(entityColumn))
							.add("title", cursor.getString(titleColumn))
							.add("message", cursor.getString(messageColumn))
							.add("icon", cursor.getString(iconColumn))
							.add("marker", cursor.getString(markerColumn));
				}
			}
			// Only rows within the radius are returned; the queried cursor is done with.
			cursor.close();
			cursor = matrixCursor;
		}

		return cursor;
	}
}
