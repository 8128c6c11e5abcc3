/*
 * All bodies are empty, so ad calls from the screens do nothing here.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner helper: ads are not rebuilt here, so the screens' ad area stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into adLayout; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the ads of a restarted screen; the stand-in does nothing. */
    public static void onRestart() {
    }
}
