/*
 * Stand-in for the ad service (the banner-ad SDK the app's screens load ads from). It shows no
 * ads: the screens' ad area (R.id.contentAdLayout) is left empty.
 */
package com.torlavel.dennycaknan;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    private AdManager() {
    }

    /** Would load a banner into adLayout; the stand-in leaves the area empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would forget the loaded ad state when a screen restarts; the stand-in keeps none. */
    public static void reset() {
    }
}
