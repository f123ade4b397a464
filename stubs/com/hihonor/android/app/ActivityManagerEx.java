package com.hihonor.android.app;

import android.app.ActivityManager;

/**
 * Stand-in for the OEM framework SDK's ActivityManagerEx, which can't be had here. It hands on to
 * the platform's ActivityManager.
 */
public class ActivityManagerEx {
    public static int getCurrentUser() {
        return ActivityManager.getCurrentUser();
    }
}
