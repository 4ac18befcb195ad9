/*
 * Each lookup obtains a TypedArray for a single attribute, reads index 0 and recycles the array.
 * getColor is the shared colour path and takes a fallback chosen by the caller. getTheme builds a
 * separate theme copied from the context's, so applying a style to it leaves the context's own
 * theme unchanged.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour that the context's theme gives attr, or 0 when it sets none.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource (a style, for example) that the context's theme gives attr, or 0 when it sets none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        // Index 0 is used because exactly one attribute was requested.
        int resId = a.getResourceId(0, 0);
        // The array goes back to a shared pool and must not be read after this call, so the value
        // is copied out first.
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the style themeResId applied over it.
     */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace any the copied theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's colorAccent, or 0 when it sets none.
     */
    public static int getAccentColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorAccent, 0);
    }

    /**
     * The colour that the theme tints icons with (its colorControlNormal), or defaultColor when it
     * sets none.
     */
    public static int getIconTint(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorControlNormal, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // A colour state list gives its default colour.
        int color = a.getColor(0, defaultColor);
        // Recycled only after the colour has been read into a local variable.
        a.recycle();
        return color;
    }
}
