/*
 * Writes every message under one fixed tag, prefixing the caller's label and a level word. The
 * static initializer runs once at class load. It reads three public static boolean fields of
 * android.util.Log by reflection, combines them with isLoggable checks on the "Log" tag, and logs
 * the resulting debug and module flags.
 */
package app.util;

import android.util.Log;

import java.lang.reflect.Field;

public final class TrustAgentLog {
    private static final String TAG = "HnTrustAgent";
    private static boolean hwLogEnabled = false;
    private static boolean hwInfoEnabled = false;
    private static boolean hwModuleLogEnabled = false;

    static {
        // getField finds only public fields. On a platform whose Log lacks any of these fields,
        // NoSuchFieldException is thrown before anything is assigned, so all three flags keep
        // their false defaults.
        try {
            Field logField = Log.class.getField("HWLog");
            Field moduleLogField = Log.class.getField("HWModuleLog");
            Field infoField = Log.class.getField("HWINFO");
            // The fields are static, so getBoolean takes null as the instance.
            hwLogEnabled = logField.getBoolean(null);
            hwInfoEnabled = infoField.getBoolean(null);
            hwModuleLogEnabled = moduleLogField.getBoolean(null);
            boolean infoEnabled = true;
            // Debug counts as on if the global flag is set, or if module logging is set and the
            // "Log" tag is loggable at DEBUG.
            hwLogEnabled = hwLogEnabled || (hwModuleLogEnabled && Log.isLoggable("Log", Log.DEBUG));
            // Info stays on only through HWINFO, or through module logging with the "Log" tag
            // loggable at INFO.
            if (!hwInfoEnabled && (!hwModuleLogEnabled || !Log.isLoggable("Log", Log.INFO))) {
                infoEnabled = false;
            }
            hwInfoEnabled = infoEnabled;
            StringBuilder builder = new StringBuilder();
            builder.append("HnDebug:");
            builder.append(hwLogEnabled);
            builder.append(" HnModuleDebug:");
            builder.append(hwModuleLogEnabled);
            // This is safe to call during static initialization because info only uses the
            // constant TAG and android.util.Log.
            info("Log", builder.toString());
        } catch (IllegalArgumentException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("error:getLogField--IllegalArgumentException");
            builder.append(e.getMessage());
            error("Log", builder.toString());
        } catch (IllegalAccessException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("error:getLogField--IllegalAccessException");
            builder.append(e.getMessage());
            error("Log", builder.toString());
        } catch (NoSuchFieldException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("error:getLogField--NoSuchFieldException");
            builder.append(e.getMessage());
            error("Log", builder.toString());
        }
    }

    public static void debug(String label, String log) {
        Log.d(TAG, label + " debug:" + log);
    }

    public static void error(String label, String log) {
        Log.e(TAG, label + " error:" + log);
    }

    public static void info(String label, String log) {
        Log.i(TAG, label + " info:" + log);
    }

    public static void warn(String label, String log) {
        Log.w(TAG, label + " warn: " + log);
    }

    public static void warnWithThrowable(String label, String log, Throwable tr) {
        Log.w(TAG, label + " error:" + log, tr);
    }
}
