package com.hihonor.android.view;

import android.graphics.Rect;

/**
 * Stand-in for the OEM framework SDK's ExtDisplaySizeUtilEx, which can't be had here. It answers
 * for a plain phone: no notch and flat sides.
 */
public class ExtDisplaySizeUtilEx {
    public static Rect getDisplaySafeInsets() {
        return new Rect();
    }

    public static boolean hasSideInScreen() {
        return false;
    }
}
