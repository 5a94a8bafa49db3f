/*
 * Stand-in for Google Analytics (Google Play services) in this build: only what the app calls.
 * It sends nothing; the Tracker keeps what it is given and screen starts/stops are counted.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public final List<String> startedActivities = new ArrayList<>();
    public final List<String> stoppedActivities = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        stoppedActivities.add(activity.getClass().getName());
    }
}
