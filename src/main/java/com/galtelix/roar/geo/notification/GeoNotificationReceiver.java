/*
 * Sends each received broadcast to one background task, chosen by its action. A
 * list-of-geo-notifications result starts a geofence update, a show action starts a notification
 * task, and any other action, boot completion included, starts geofence initialisation. The chosen
 * task runs with the PendingResult from goAsync.
 */
package com.galtelix.roar.geo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtelix.roar.geo.tasks.GeoBroadcastTask;
import com.galtelix.roar.geo.tasks.GeofenceInitTask;
import com.galtelix.roar.geo.tasks.GeofenceNotificationTask;
import com.galtelix.roar.geo.tasks.GeofenceUpdateTask;

public class GeoNotificationReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = "GeoNotificationReceiver";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        
        GeoBroadcastTask task = null;
        
        int code;
        
        // These actions are matched by substring with contains, so any action that includes the
        // text is routed here.
        if (action.contains("ACTION_ROAR_GET_LIST_OF_GEO_NOTIFICATIONS")) {
            // A missing result code defaults to 1 and so starts an update. Any other code leaves
            // task null, and nothing runs.
            code = intent.getIntExtra("EXTRA_ACTION_RESULT_CODE", 1);
            if (code == 1) {
                task = new GeofenceUpdateTask(context, intent);
            }
        } else {
            if (action.contains(GeofenceNotificationTask.actionShow)) {
                task = new GeofenceNotificationTask(context, intent);
                
            } else {
                

                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // After boot, the init task is told that this start did not come from
                    // awareness.
                    intent.putExtra(GeofenceInitTask.extraFromAwareness, false);
                }
                
                task = new GeofenceInitTask(context, intent);
            }
        }
        
        if (task != null) {
            task.execute(goAsync());
        }
    }
}
