package com.Solleren.NehaKakkarJukebox;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme.
 */
public class ThemeUtils {

    /**
     * The colour that the attribute resolves to, following references; 0 when it is unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }

    /**
     * The resource id the attribute refers to, without following it; 0 when it is unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the theme, which is what shows on its background.
     */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the active colour at half its alpha when the theme
     * has none.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        if (color == 0) {
            color = (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
        }
        return color;
    }
}
