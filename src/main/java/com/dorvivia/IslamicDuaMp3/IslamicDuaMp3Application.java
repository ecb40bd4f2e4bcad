package com.dorvivia.IslamicDuaMp3;

import android.app.Application;

import com.flurry.android.a;

/**
 * The app's start: hands the analytics agent its session listener, then starts the session.
 */
public class IslamicDuaMp3Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        a.a(new AppLaunchListener());
        AnalyticsHelper.startSession();
    }
}
