package com.hihonor.android.content.pm;

import android.content.pm.PackageManager;
import android.os.UserHandle;

/**
 * Stand-in for the OEM framework SDK's PackageManagerEx, which can't be had here. It hands on to
 * the platform's PackageManager.
 */
public class PackageManagerEx {
    public static int getPermissionFlags(PackageManager pm, String permission, String packageName,
        UserHandle user) {
        return pm.getPermissionFlags(permission, packageName, user);
    }
}
