/*
 * Sets up the app-wide libraries once when the process starts and keeps two shared managers for
 * the rest of the app. onCreate initializes Firebase, the Facebook SDK, the image loader and
 * analytics, then builds the remote config manager and starts a fetch. getRemoteConfig reads
 * through that manager, so it needs onCreate to have run first.
 */
package com.galtelix.roar;

import android.app.Application;

import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.geo.GeoLocationManager;
import com.galtelix.roar.helpers.RemoteConfigManager;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class UcAlchemyApplication extends Application {

	private RemoteConfigManager remoteConfigManager;
	private GeoLocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
		FacebookSdk.sdkInitialize(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// AnalyticsHelper's other methods read the instance this caches.
		AnalyticsHelper.getAnalytics(this);
		remoteConfigManager = new RemoteConfigManager();
		remoteConfigManager.fetchConfig();
	}

	public FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfigManager.getRemoteConfig();
	}

	public GeoLocationManager getLocationManager() {
		// Created on the first call and reused after that.
		if (locationManager == null) {
			locationManager = new GeoLocationManager(this);
		}
		return locationManager;
	}
}
