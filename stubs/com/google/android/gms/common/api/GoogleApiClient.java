/*
 * Stand-in for Google Play services: only the members this project calls.
 * The client always connects (every API is on the device). As with the real client, callbacks
 * come on the main thread when connect() is called there; when called from a worker thread, which
 * may be blocked waiting for them while the main thread is busy, they come on that thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public abstract Context getContext();

	public abstract void connect();

	public abstract void disconnect();

	static void deliver(Runnable callback) {
		if (Looper.myLooper() == Looper.getMainLooper())
			new Handler(Looper.getMainLooper()).post(callback);
		else
			callback.run();
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder addApi(Api<?> api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		/** The stand-in's client never fails to connect. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new ClientImpl(context, new ArrayList<>(connectionCallbacks));
		}
	}

	private static final class ClientImpl extends GoogleApiClient {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks;
		private volatile boolean connected;

		ClientImpl(Context context, List<ConnectionCallbacks> connectionCallbacks) {
			this.context = context;
			this.connectionCallbacks = connectionCallbacks;
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public void connect() {
			if (connected)
				return;
			connected = true;
			deliver(new Runnable() {
				@Override
				public void run() {
					if (!connected)
						return;
					for (ConnectionCallbacks callbacks : connectionCallbacks)
						callbacks.onConnected(null);
				}
			});
		}

		@Override
		public void disconnect() {
			connected = false;
		}
	}
}
