/*
 * Asks the package manager which activities handle a web VIEW intent, then keeps those whose
 * package also resolves the Custom Tabs connection service intent.
 */
package com.galtelix.roar.ui.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds a browser that supports Custom Tabs.
 */
public class BrowserPackageResolver {

    /**
     * The default browser is preferred when it supports Custom Tabs, otherwise the first browser
     * that does. Null when none does.
     */
    public static String resolvePackage(Context context) {
        PackageManager pm = context.getPackageManager();
        // The address only serves to build a plain http VIEW intent that browsers resolve. Nothing
        // is ever loaded from it.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // resolveActivity gives the activity the system would launch for this intent. The package
        // from it is compared below. When it is null, no browser matches it, and the first
        // supporting browser is returned.
        ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
        String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null
                ? defaultInfo.activityInfo.packageName : null;

        String found = null;
        List<ResolveInfo> browsers = pm.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo info : browsers) {
            String packageName = info.activityInfo.packageName;
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                // Example: with browsers A, B and C, where B and C support Custom Tabs and C is
                // the default, B is stored in found, and then C is returned at once.
                if (packageName.equals(defaultPackage)) {
                    return packageName;
                }
                if (found == null) {
                    found = packageName;
                }
            }
        }
        return found;
    }
}
