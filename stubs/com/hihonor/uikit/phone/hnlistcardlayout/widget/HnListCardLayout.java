package com.hihonor.uikit.phone.hnlistcardlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the UI kit's HnListCardLayout, a module this project doesn't hold: a plain LinearLayout.
 */
public class HnListCardLayout extends LinearLayout {
    public HnListCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
