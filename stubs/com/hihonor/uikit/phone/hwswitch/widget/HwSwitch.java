package com.hihonor.uikit.phone.hwswitch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Stand-in for the UI kit's HwSwitch, a module this project doesn't hold: a plain Switch.
 */
public class HwSwitch extends Switch {
    public HwSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
