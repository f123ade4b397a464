package com.hihonor.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Stand-in for the OEM framework SDK's SettingsEx, which can't be had here. It hands on to the
 * platform's per-user secure settings.
 */
public class SettingsEx {
    public static class Secure {
        public static String getStringForUser(ContentResolver resolver, String name, int userId) {
            return Settings.Secure.getStringForUser(resolver, name, userId);
        }

        public static boolean putStringForUser(ContentResolver resolver, String name, String value,
            int userId) {
            return Settings.Secure.putStringForUser(resolver, name, value, userId);
        }

        public static int getIntForUser(ContentResolver resolver, String name, int def, int userId) {
            return Settings.Secure.getIntForUser(resolver, name, def, userId);
        }

        public static boolean putIntForUser(ContentResolver resolver, String name, int value,
            int userId) {
            return Settings.Secure.putIntForUser(resolver, name, value, userId);
        }
    }
}
