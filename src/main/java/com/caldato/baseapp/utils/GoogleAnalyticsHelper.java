/*
 * Wraps Google Analytics. One lazily built Tracker, configured from the R.xml.analytics resource,
 * is shared by every event sent. Activity start and stop are reported to the GoogleAnalytics
 * instance.
 */
package com.caldato.baseapp.utils;

import android.app.Activity;

import com.caldato.baseapp.App;
import com.caldato.baseapp.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {
    private static Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls build only one Tracker.
     */
    synchronized public static Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.getInstance());
            mTracker = analytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }

    /**
     * Only builds the shared tracker early, so the first event does not pay for its creation.
     */
    public static void onActivityCreate(Activity activity) {
        getTracker();
    }

    public static void onActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void onActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void sendEvent(String category, String action, String label, long value) {
        Tracker tracker = getTracker();
        tracker.send((new HitBuilders.EventBuilder()).setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }
}
