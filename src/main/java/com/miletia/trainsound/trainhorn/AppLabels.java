/*
 * Resolves the app's display label, from a given string resource or from the application's own
 * label.
 */
package com.miletia.trainsound.trainhorn;

import android.content.Context;

final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource of the application's label, or 0 when the label is not a resource.
     */
    static int appNameResource(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the given string resource; without one, the application's label.
     */
    static String labelFor(Context context, int res) {
        // Any id of 0 or below, such as the 0 from appNameResource, falls back to the loaded
        // label.
        if (res > 0) {
            return context.getString(res);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
