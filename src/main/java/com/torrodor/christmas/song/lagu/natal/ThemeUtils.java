package com.torrodor.christmas.song.lagu.natal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, for controls drawn in the toolbar's colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points to, or 0 when the theme has none. */
    public static int resolveAttr(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    /** The app's theme with the given theme (an overlay such as the toolbar's) applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The theme's secondary text colour, or the active colour at half strength. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, (activeColor & 0x00FFFFFF) | 0x80000000);
        a.recycle();
        return color;
    }

    public static int getThemeColor(Context context, int attrRes) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attrRes});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
