/*
 * Static helpers that resolve theme attributes through a context's theme. resolveAttribute with
 * true follows references to the final value, and an attribute the theme does not set gives 0.
 */
package com.jalvomex.ostdragonball;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names, directly or through a colour resource. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // As a colour, 0 is fully transparent, so callers cannot tell an unset attribute from
            // a transparent one.
            return 0;
        }
        // A nonzero resourceId means the attribute points at a colour resource, which
        // ContextCompat turns into a colour (the default of a state list). Otherwise data holds
        // the literal ARGB value.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** The resource a theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Also 0 when the attribute holds a literal value rather than a resource.
        return value.resourceId;
    }

    /** A context in the given theme, laid over the caller's. */
    public static Context getThemeBackground(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of text on the theme's background. */
    public static int getPrimaryTextColor(Context theme) {
        return resolveColorAttr(theme, android.R.attr.textColorPrimary);
    }

    /** The primary colour at the theme's disabled alpha (half when it sets none). */
    public static int getSecondaryTextColor(Context theme, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (theme.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Only alpha changes: a colour alpha of 255 with a disabledAlpha of 0.5 gives round(127.5)
        // = 128, and RGB stay as they were. It works on the colour passed in, not on the theme's.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
