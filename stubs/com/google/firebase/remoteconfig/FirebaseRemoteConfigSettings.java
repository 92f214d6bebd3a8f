/*
 * Stand-in for Firebase Remote Config: only the members this project calls.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

	public static class Builder {

		/** Developer mode only changes fetch throttling, which this stand-in does not have. */
		public Builder setDeveloperModeEnabled(boolean enabled) {
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}
