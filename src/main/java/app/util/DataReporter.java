package app.util;

import android.content.Context;
import android.util.ArrayMap;

/**
 * Records usage events with their values (100 switch on, 101 switch off, 102 Bluetooth settings,
 * 103 help). The analytics service can't be had, so each event is written to the log.
 */
public class DataReporter {
    private static final String TAG = "DataReporter";

    public static void report(Context context, int event, ArrayMap<String, String> values) {
        TrustAgentLog.info(TAG, "event " + event + " " + values + " from " + context.getPackageName());
    }
}
