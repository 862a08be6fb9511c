/*
 * Theme lookups built on Resources.Theme.resolveAttribute. The colour helpers all go through
 * color(), which accepts only colour-int values and otherwise returns the caller's fallback.
 * loadTheme builds a standalone theme from a style id, so its colours can be read without applying
 * it to a window.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the attribute points at in the context's theme, or 0 when it has none.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument makes resolution follow references, so an attribute that points at
        // another attribute still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour the attribute gives in the context's theme, or 0 when it has none.
     */
    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    static Resources.Theme loadTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's colorPrimary, or white when the theme has none.
     */
    static int primaryColor(Resources.Theme theme) {
        return color(theme, R.attr.colorPrimary, Color.WHITE);
    }

    static int accentColor(Resources.Theme theme, int fallback) {
        return color(theme, R.attr.colorAccent, fallback);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }
}
