package com.miletia.trainsound.trainhorn;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads and shows no ad, and leaves the
 * ad container empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
