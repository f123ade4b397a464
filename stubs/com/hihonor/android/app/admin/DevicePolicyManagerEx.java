package com.hihonor.android.app.admin;

import android.app.admin.DevicePolicyManager;

/**
 * Stand-in for the OEM framework SDK's DevicePolicyManagerEx, which can't be had here. Its
 * policy-state action is the platform's device-policy state broadcast.
 */
public class DevicePolicyManagerEx {
    public static String getActionDpmStateChanged() {
        return DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED;
    }
}
