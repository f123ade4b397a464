package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;

/**
 * Transparent navigation for a bottom bar: the bar reaches under the navigation bar, so its
 * content is padded up above it.
 */
public class TransparentNavHelper {
    private final boolean mTransparentNavEnabled;
    private int mOwnPaddingBottom = -1;

    public TransparentNavHelper(Context context, boolean transparentNavEnabled) {
        mTransparentNavEnabled = transparentNavEnabled;
    }

    public boolean isTransparentNavEnabled() {
        return mTransparentNavEnabled;
    }

    /**
     * Keeps the container's content above the navigation bar: its own bottom padding plus the
     * navigation bar inset.
     */
    public void onContainerLayout(View container) {
        if (!mTransparentNavEnabled) {
            return;
        }
        if (mOwnPaddingBottom < 0) {
            mOwnPaddingBottom = container.getPaddingBottom();
        }
        WindowInsets insets = container.getRootWindowInsets();
        int navigationBar = insets == null ? 0 : insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        int paddingBottom = mOwnPaddingBottom + navigationBar;
        if (container.getPaddingBottom() != paddingBottom) {
            // A layout asked for from within a layout is dropped: pad before the next one.
            container.post(() -> container.setPadding(container.getPaddingLeft(), container.getPaddingTop(),
                    container.getPaddingRight(), paddingBottom));
        }
    }
}
