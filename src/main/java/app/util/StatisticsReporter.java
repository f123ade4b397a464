package app.util;

import android.content.Context;

/**
 * Records usage events (1 a settings screen opened, 2 a screen finished). The analytics service
 * can't be had, so each event is written to the log.
 */
public class StatisticsReporter {
    private static final String TAG = "StatisticsReporter";
    private final Context context;

    public StatisticsReporter(Context context) {
        this.context = context;
    }

    public void report(int event) {
        TrustAgentLog.info(TAG, "event " + event + " from " + context.getPackageName());
    }
}
