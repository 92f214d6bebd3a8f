/*
 * Routes an incoming intent by the last path segment of its data URI: "link" opens the "url" extra
 * in a Custom Tab tinted with the app's main color, and "roar" hands the "markerId" extra to the
 * caller's callback. Intents without data, or with any other segment, are ignored.
 */
package com.galtelix.roar.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.uc.alchemy.R;

public class DeepLinkHandler {

    /**
     * The callback may be null, in which case a "roar" link is dropped without effect.
     */
    public static void handle(Context context, Intent intent, MarkerIdCallback markerIdCallback) {
        Uri data = intent.getData();

        if (data != null) {

            switch (data.getLastPathSegment()) {
                case "link":
                    String linkUrl = intent.getStringExtra("url");
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(context.getResources().getColor(R.color.main_color))
                            .setSecondaryToolbarColor(Color.WHITE)
                            .build();
                    customTabsIntent.launchUrl(context, Uri.parse(linkUrl));
                    break;
                case "roar":
                    if(markerIdCallback != null){
                        markerIdCallback.onMarkerId(intent.getStringExtra("markerId"));
                    }
                    break;
            }
        }
    }

    /**
     * Receives the raw "markerId" extra, which is null when the intent did not carry one.
     */
    public interface MarkerIdCallback {
        void onMarkerId(String markerId);
    }

}
