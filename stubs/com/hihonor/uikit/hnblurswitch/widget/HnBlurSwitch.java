package com.hihonor.uikit.hnblurswitch.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for com.hihonor.uikit.hnblurswitch.widget.HnBlurSwitch, the UI kit's blur renderer
 * (a module this project does not hold). It renders no blur: a card given one is drawn plain.
 */
public class HnBlurSwitch {
    /**
     * Creates a renderer for a view.
     *
     * @param context context
     * @param target view whose backdrop would be blurred
     * @param blurType blur grade
     */
    public HnBlurSwitch(Context context, View target, int blurType) {
    }
}
