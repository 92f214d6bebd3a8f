/*
 * Opens GeoRoarFragment full screen and passes it the notification's coordinates when the
 * launching intent carries both.
 */
package com.galtelix.roar.ui.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtelix.roar.ui.fragments.geo.GeoRoarFragment;

public class ShowNotificationsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag check keeps a recreated activity from adding a second fragment over the one the
		// fragment manager restored.
		if (null == getSupportFragmentManager().findFragmentByTag( GeoRoarFragment.TAG)) {
			GeoRoarFragment fragment = new GeoRoarFragment();
			Bundle args = new Bundle();

			// NaN is the default for a missing extra, so the location argument is set only when
			// both latitude and longitude are present; otherwise the fragment gets no arguments.
			double lat = getIntent().getDoubleExtra("NOTIFICATION_LAT", Double.NaN);
			double lng = getIntent().getDoubleExtra("NOTIFICATION_LNG", Double.NaN);

			if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
				Location location = new Location("");
				location.setLatitude(lat);
				location.setLongitude(lng);
				args.putParcelable("location_param", location);
				fragment.setArguments(args);
			}

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, GeoRoarFragment.TAG).commit();
		}
	}
}
