/*
 * Stand-in for Firebase Cloud Messaging: only the members this project calls.
 * The service handles the com.google.firebase.MESSAGING_EVENT intent that FirebaseMessaging's
 * test hook deliverMessage(...) sends, calling onMessageReceived on a worker thread as the real
 * one does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				onMessageReceived(new RemoteMessage(intent.getExtras()));
				stopSelf(startId);
			}
		}, "FirebaseMessagingService").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
