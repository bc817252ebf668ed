/*
 * Stand-in for the ad service: the ad area stays empty and nothing is loaded or refreshed.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Shows no banner: the ad area is left empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }
}
