package com.galtelix.roar.ui.browser;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;

import com.uc.alchemy.R;

/**
 * Helper for launching URLs with Custom Tabs.
 */
public class CustomTabsLauncher {
    /**
     * Launch Custom Tabs using the given fallback if no suitable Custom Tabs package is found.
     *
     * @param activity         current {@link android.app.Activity}
     * @param customTabsIntent an intent to use when launching the Custom Tabs Activity
     * @param uri              the Uri to be opened
     * @param fallback         a BrowserFallback to be used if Custom Tabs is not available
     */
    public static void launch(Activity activity, android.support.customtabs.CustomTabsIntent customTabsIntent,
                              Uri uri, BrowserFallback fallback) {
        // Null means no Custom Tabs package was found. The uri then goes to the fallback, and with
        // a null fallback nothing opens.
        String packageName = BrowserPackageResolver.resolvePackage(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.open(activity, uri);
            }
        } else {
            // The intent is pinned to the resolved package so the chosen Custom Tabs provider
            // handles it.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public static void openUrl(Activity callingActivity, String url) {
        android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
        builder.setToolbarColor(callingActivity.getResources().getColor(R.color.colorPrimary));
        builder.setSecondaryToolbarColor(Color.WHITE);
        // A new fallback is always passed, so the no-package path still has a handler.
        CustomTabsLauncher.launch(callingActivity, builder.build(), Uri.parse(url), new BrowserFallback());
    }


}
