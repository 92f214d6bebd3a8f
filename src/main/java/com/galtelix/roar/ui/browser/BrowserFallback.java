package com.galtelix.roar.ui.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galtelix.roar.ui.activities.WebviewActivity;

/**
 * Opens the url in the app's own WebviewActivity when no Custom Tabs browser is installed.
 */
public class BrowserFallback {

    public void open(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("extra.url", uri.toString());
        activity.startActivity(intent);
    }
}
