package com.dorvivia.IslamicDuaMp3;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides helper methods for working with Flurry analytics in this package.
 */

public final class AnalyticsHelper {
    
    /**
     * Logs a page view. If the activity type is null or empty, only the package name will be logged.
     * @param activityType The activity type.
     */
    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.dorvivia.IslamicDuaMp3");
            // An empty string counts as missing, so the event then carries only the package name.
            if (activityType != null && !activityType.equals("")) {
                map.put("activity_type", activityType);
            }
            a.a("page_view", map);
        }
    }
    
    /**
     * Returns whether analytics are currently enabled.
     * @return Whether analytics are enabled.
     */
    public static boolean isEnabled() {
        return a.a();
    }
    
    /**
     * Starts the analytics session when analytics are enabled; otherwise does nothing.
     */
    public static void startSession() {
        if (a.a()) {
            a.b();
        }
    }
    
    /**
     * Logs a banner ad event with the package name.
     */
    public static void logBannerAd() {
        // Unlike page views, this event never carries an activity type.
        if (a.a()) {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.dorvivia.IslamicDuaMp3");
            a.a("banner_ad", map);
        }
    }
    
}
