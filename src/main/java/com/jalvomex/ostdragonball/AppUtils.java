/*
 * Reads the application's label, localised through a theme-wrapped context when the manifest gives
 * a string resource, and reads the manifest's theme id.
 */
package com.jalvomex.ostdragonball;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.ContextThemeWrapper;

/**
 * The application's name and theme.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The application's label, read through a context in the given theme. */
    public static String getAppName(Context context, int themeId) {
        ApplicationInfo info = context.getApplicationInfo();
        // A labelRes of 0 means there is no string resource. The literal label is used instead, or
        // the package name when there is none.
        if (info.labelRes != 0) {
            return new ContextThemeWrapper(context, themeId).getString(info.labelRes);
        }
        return (info.nonLocalizedLabel != null) ? info.nonLocalizedLabel.toString() : info.packageName;
    }

    /** The theme the manifest gives the application. */
    public static int getDefaultThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
