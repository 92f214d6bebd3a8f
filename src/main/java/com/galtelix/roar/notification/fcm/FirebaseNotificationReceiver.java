/*
 * Forwards a tapped notification's broadcast to MainActivity, carrying over the data URI and any
 * extras.
 */
package com.galtelix.roar.notification.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtelix.roar.ui.activities.MainActivity;

public class FirebaseNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = FirebaseNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: 16842797");
        Intent roarIntent = new Intent( context, MainActivity.class);
        roarIntent.setData(intent.getData());
        // getExtras is null when the broadcast carried none, so the copy is skipped then.
        if(intent.getExtras() != null){
            roarIntent.putExtras(intent.getExtras());
        }
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity and delivers the intent to it instead of
        // stacking a new copy.
        roarIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(roarIntent);


    }
}
