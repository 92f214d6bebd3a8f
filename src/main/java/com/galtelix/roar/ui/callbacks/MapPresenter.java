package com.galtelix.roar.ui.callbacks;

import android.content.Context;
import android.location.Location;

import com.galtelix.roar.geo.GeoLocationManager;

/**
 * Presenter side of the map screen. Callers push location, loading, error and visibility state
 * into it.
 */
public interface MapPresenter {
	void onLoadingStarted();
	void attach(Context context);
	void updateLocation(Location location);
	void setLocationListener(GeoLocationManager locationManager);
	void showMessage(String message);
	void setLoading(boolean isLoading);
	void showError(boolean show, String error);
	void setVisible(boolean visible);
	void setEnabled(boolean enabled);
}
