package analytics;

import android.util.Log;

/**
 * Stand-in for the outside analytics service, which is not part of this project: it only logs the
 * screens that the app reports.
 */
public class Analytics {
    public void trackScreen(Enum<?> screen) {
        Log.i("Analytics", "Screen: " + screen);
    }
}
