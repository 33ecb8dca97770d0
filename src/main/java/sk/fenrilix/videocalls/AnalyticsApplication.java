package sk.fenrilix.videocalls;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's one analytics tracker, made on first use.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
