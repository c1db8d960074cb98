package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name in the current language, for the share text. The index is the string resource
 * of the application's label (0 when the label is not a resource).
 */
public final class LocalizedStrings {

    private LocalizedStrings() {
    }

    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int index) {
        if (index != 0) {
            return context.getString(index);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
