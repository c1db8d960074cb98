package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name in the current language, for the share text. The id is the string resource
 * of the application's label (0 when the label is not a resource).
 */
public final class LocalizedStrings {

    private LocalizedStrings() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
