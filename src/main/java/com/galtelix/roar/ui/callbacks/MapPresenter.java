package com.galtelix.roar.ui.callbacks;

import android.content.Context;
import android.location.Location;

import com.galtelix.roar.geo.GeoLocationManager;

/**
 * Presenter side of the map screen. Callers push location, message, control and screen state
 * into it.
 */
public interface MapPresenter {
	void onLoadingStarted();
	void attach(Context context);
	void updateLocation(Location location);
	void setLocationListener(GeoLocationManager locationManager);
	void showMessage(String message);
	void setControlsVisible(boolean visible);
	void showViewer(boolean show, String sharingLink);
	void setProgressVisible(boolean visible);
	void showPermissionRequest(boolean show);
}
