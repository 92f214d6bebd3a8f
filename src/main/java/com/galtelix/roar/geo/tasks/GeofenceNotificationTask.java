/*
 * Shows or clears one geo notification when an awareness zone fence reports a change. The intent
 * carries the fence state plus the notification extras set by GeofenceUpdateTask. TRUE builds and
 * posts the notification under the intent's id, with a tap that broadcasts the activate action.
 * FALSE cancels the notification with that same id, and any other state is ignored.
 */
package com.galtelix.roar.geo.tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.awareness.fence.FenceState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.uc.alchemy.R;

public class GeofenceNotificationTask extends GeoBroadcastTask
{
	private static final String TAG = "d";
	public static String actionShow = "ACTION_SHOW_GEO_NOTIFICATION";
	public static String actionActivate = "ACTION_ACTIVATE_GEO_NOTIFICATION";

	public GeofenceNotificationTask(Context ctx, Intent intent) {
		super(ctx, intent);
	}

	@Override
	protected void run()
	{
		final Intent intent = this.getIntent();
		final Context ctx = this.getContext();
		FenceState fenceState = FenceState.extract(intent);
		// -1 when the extra is missing; the same value serves as notification id and PendingIntent
		// request code.
		int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

		switch (fenceState.getCurrentState())
		{
			case FenceState.TRUE:
				String title = intent.getStringExtra("NOTIFICATION_TITLE");
				String text = intent.getStringExtra("NOTIFICATION_MESSAGE");
				String iconUrl = intent.getStringExtra("NOTIFICATION_MARKER");
				// Blocking load, which runs on the worker thread started by execute.
				Bitmap largeIcon = ImageLoader.getInstance().loadImageSync(iconUrl);

				// Posted on the "geo_notification" channel.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "geo_notification");
				mBuilder.setContentTitle(title);
				mBuilder.setLargeIcon(largeIcon);
				mBuilder.setContentText(text);
				mBuilder.setSmallIcon(R.drawable.combined_shape);
				mBuilder.setCategory("promo");
				mBuilder.setColor(Color.BLUE);
				mBuilder.setAutoCancel(true);

				Intent activateIntent = new Intent(GeoBroadcastTask.buildActionName(this.getContext(), actionActivate));
				// The tap broadcast carries every extra of the fence intent plus the fence key
				// under AWARNESS_ID.
				activateIntent.putExtras(intent.getExtras());
				activateIntent.putExtra("AWARNESS_ID", fenceState.getFenceKey());

				// The request code is the notification id, so each notification gets its own
				// PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with that code.
				PendingIntent actionPendingIntent = PendingIntent.getBroadcast(ctx, notificationId, activateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(actionPendingIntent);

				NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this.getContext());
				mNotificationManager.notify(notificationId, mBuilder.build());
				break;

			case FenceState.FALSE:
				mNotificationManager = NotificationManagerCompat.from(this.getContext());
				// Uses the same id as notify above, so leaving the zone removes the notification
				// posted on entry.
				mNotificationManager.cancel(notificationId);
				break;
		}
	}
}
