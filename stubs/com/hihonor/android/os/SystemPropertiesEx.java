package com.hihonor.android.os;

import android.os.SystemProperties;

/**
 * Stand-in for the OEM framework SDK's SystemPropertiesEx, which can't be had here. It hands on to
 * the platform's SystemProperties.
 */
public class SystemPropertiesEx {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
