/*
 * Builds and posts a system notification from each FCM data payload. Tapping it fires a one-shot
 * broadcast to FirebaseNotificationReceiver; when the payload has a "roarLink", that URI becomes
 * the intent data and "url" and "markerId" ride along as extras. A "cover" image, fetched
 * synchronously, switches the notification to a big-picture style with a scaled large icon. Every
 * message reuses request code 0 and notification id 0, so a new message replaces the one before.
 */
package com.galtelix.roar.notification.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.uc.alchemy.R;

import java.util.Map;

public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final String TAG = FirebaseNotificationService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            sendNotification(remoteMessage.getData());

        }
    }

    /**
     * Create and show a notification from the received FCM data payload.
     *
     * @param data FCM data payload received.
     */
    private void sendNotification(Map<String, String> data) {
        // Without a roarLink this intent carries no data and no extras.
        Intent intent = new Intent(this, FirebaseNotificationReceiver.class);

        String roarLink = data.get("roarLink");
        if(!TextUtils.isEmpty(roarLink)){
            intent.setData(Uri.parse(roarLink));
            intent.putExtra("url", data.get("url"));
            intent.putExtra("markerId", data.get("markerId"));
        }
        // Because the request code is shared, FLAG_UPDATE_CURRENT overwrites the extras of any
        // pending intent still outstanding, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);


        String imageURL = null;
        if (data != null) {
            imageURL = data.get("cover");
        }
        Bitmap bitmap = null;
        if (imageURL != null) {
            // Blocks the calling thread until the image is fetched; a failed load leaves bitmap
            // null and the plain style is used.
            bitmap = ImageLoader.getInstance().loadImageSync(imageURL);
        }

        // On Android 8 and later the "in_app_notification" channel must already exist, or the
        // system does not show the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "in_app_notification")
                .setSmallIcon(R.drawable.combined_shape)
                .setCategory("promo")
                .setColor(Color.BLUE)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent);

        if (bitmap != null) {
            // A second load of the same URL, requested at the platform's large-icon dimensions, so
            // the collapsed icon is small while the expanded view shows the full bitmap.
            Bitmap bitmapBigResize = ImageLoader.getInstance().loadImageSync(imageURL, new ImageSize(getApplicationContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    getApplicationContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height)));
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .setBigContentTitle(data.get("title"))
                    .setSummaryText(data.get("body"));
            notificationBuilder.setStyle(bigPictureStyle);
            // The icon is optional; the big picture still shows if this scaled load fails.
            if(bitmapBigResize != null){
                notificationBuilder.setLargeIcon(bitmapBigResize);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
