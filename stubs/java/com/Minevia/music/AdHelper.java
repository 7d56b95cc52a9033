package com.Minevia.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the app was built with: no ads are loaded, the ad area stays empty
 * and hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the ad area empty: removes its views and hides it. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The real service refreshes its ads when a screen restarts; the stand-in has none. */
    public static void notifyRestart() {
    }
}
