package com.hihonor.android.widget;

import android.widget.Toolbar;

/**
 * Stand-in for the OEM framework SDK's ActionBarEx, which can't be had here. A plain phone has no
 * split toolbar, so forcing one changes nothing.
 */
public class ActionBarEx {
    public static void setSplitToolbarForce(Toolbar toolbar, boolean force) {
    }
}
