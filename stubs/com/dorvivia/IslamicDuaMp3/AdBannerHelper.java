/*
 * Stand-in for the ad banner helper. Ads are not rebuilt: the banner layout is left empty and
 * the refresh calls do nothing.
 */
package com.dorvivia.IslamicDuaMp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    /** Would put a banner into the layout; the layout stays empty. */
    public static void show(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the banner when the screen comes back. */
    public static void refresh() {
    }

    /** Would bring the banner up to date after an interstitial. */
    public static void update() {
    }
}
