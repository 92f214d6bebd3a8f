/*
 * Turns a broadcast into a launch of ShowNotificationsActivity, copying every extra across and
 * rebuilding the activity's declared parent stack so Back leads into the app instead of out of it.
 */
package com.galtelix.roar.notification;

import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtelix.roar.ui.activities.ShowNotificationsActivity;

public class ShowNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = ShowNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: 16842797");
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

        TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
        Intent intentShowNotifications = new Intent(context, ShowNotificationsActivity.class);
        // Extras are copied first so the NOTIFICATION_ID put next stays set, falling back to -1
        // when the broadcast had none.
        intentShowNotifications.putExtras(intent.getExtras());
        intentShowNotifications.putExtra("NOTIFICATION_ID", notificationId);
        intentShowNotifications.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Parents come from the activity's manifest declaration and are started beneath it in one
        // task.
        taskBuilder.addNextIntentWithParentStack(intentShowNotifications);
        taskBuilder.startActivities();
    }
}
