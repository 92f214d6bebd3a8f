/*
 * Sets up Firebase Remote Config and keeps the device's messaging topic subscription in line with
 * the "push_notification_channel" value. The constructor applies settings and XML defaults and
 * subscribes to the current topic. fetchConfig fetches new values, then on success moves the
 * subscription from the old topic to the newly activated one.
 */
package com.galtelix.roar.helpers;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.uc.alchemy.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteConfigManager
{
	private FirebaseRemoteConfig remoteConfig;

	/**
	 * Each new instance repeats this setup on the shared Firebase instance and subscribes again to
	 * the current topic.
	 */
	public RemoteConfigManager()
	{
		this.remoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
			.setDeveloperModeEnabled(false)
			.build();
		this.remoteConfig.setConfigSettings(configSettings);
		this.remoteConfig.setDefaults(R.xml.remote_config_defaults);

		// An empty or missing value leaves subscriptions unchanged.
		String topic = this.remoteConfig.getString("push_notification_channel");
		if (!TextUtils.isEmpty(topic))
			FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}

	public void fetchConfig()
	{
		// Values fetched within the last 3600 seconds come from cache instead of the server. The
		// listener's thread is started only when it runs, and ends after it.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		this.remoteConfig.fetch(3600L)
			.addOnSuccessListener(
				executor,
				new OnSuccessListener<Void>()
				{
					@Override
					public void onSuccess(Void aVoid) {
						applyConfig(aVoid);
						executor.shutdown();
					}

					public void applyConfig(Void aVoid) {
						// Reads the old topic before activation, because activateFetched replaces
						// the value this call returns.
						String topic = remoteConfig.getString("push_notification_channel");
						if (!TextUtils.isEmpty(topic))
							FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

						// Makes the fetched values current; without this step the lookup below
						// would return the old topic again.
						remoteConfig.activateFetched();

						topic = remoteConfig.getString("push_notification_channel");
						if (!TextUtils.isEmpty(topic))
							FirebaseMessaging.getInstance().subscribeToTopic(topic);
					}
		});
	}

	public FirebaseRemoteConfig getRemoteConfig()
	{
		return this.remoteConfig;
	}
}
