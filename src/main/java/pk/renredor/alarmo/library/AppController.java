/*
 * Application class that holds the app's one analytics tracker, built lazily from a fixed tracking
 * id.
 */
package pk.renredor.alarmo.library;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AppController extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker tracker;

    /**
     * The app's one analytics tracker, created on first use.
     */
    public synchronized Tracker getTracker() {
        // Being synchronized keeps two threads from each creating a tracker on the first call.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
