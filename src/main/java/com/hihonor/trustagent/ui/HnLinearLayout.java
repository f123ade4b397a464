/*
 * A LinearLayout that, once inflated, fills its introduction tip with tablet or phone text and
 * pads it by the display safe insets.
 */
package com.hihonor.trustagent.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.hihonor.trustagent.R;
import com.hihonor.uikit.hwtextview.widget.HwTextView;

import app.util.DisplayUtils;

public class HnLinearLayout extends LinearLayout {
    public HnLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The tip is optional; a layout without it is left as it is.
        HwTextView warnTextView = findViewById(R.id.introduction_tip);
        if (warnTextView != null) {
            // The same resource is used for both the visible text and the accessibility
            // description.
            int id = DisplayUtils.isTablet()
                    ? R.string.magic_introdution_tip_for_pad
                    : R.string.magic_introdution_tip;
            warnTextView.setText(id);
            warnTextView.setContentDescription(getResources().getString(id));
            // Pads the tip by the current display safe insets.
            DisplayUtils.applyPadding(warnTextView, DisplayUtils.getDisplaySafeInsets());
        }
    }
}
