package com.valvaLin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the colours of the app's theme and of the toolbar theme it names. */
public final class ThemeUtils {
    private static final int[] TOOLBAR_COLORS = {R.attr.colorAccent, R.attr.colorControlNormal};

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme has none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static TypedArray obtainToolbarStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, TOOLBAR_COLORS);
    }

    /** The toolbar's main tint, for the controls and texts. */
    public static int getToolbarAccentColor(TypedArray style) {
        int color = style.getColor(0, 0);
        style.recycle();
        return color;
    }

    /** The toolbar's secondary tint, for the mode indicators. */
    public static int getToolbarNormalColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
