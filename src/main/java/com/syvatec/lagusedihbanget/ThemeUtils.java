package com.syvatec.lagusedihbanget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme: the style an attribute points at, and colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, such as the style of toolbar_theme;
     * 0 when the theme does not set it.
     */
    public static int getAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryColor(Context themed) {
        return getColor(themed, R.attr.colorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    /**
     * A colour attribute given as a colour or as a colour resource (a colour state list gives its
     * default colour); the fallback when the theme does not set it.
     */
    static int getColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return fallback;
    }
}
