package com.hihonor.uikit.hnblurbasepattern.widget;

import android.view.View;

/**
 * Blur state of a pattern's bars: whether content lies under the top and the bottom bar, and the
 * mask colours the pattern draws behind them while it does.
 */
public class HnBlurController {
    private final View mHost;
    private boolean mTopBlurEnabled;
    private boolean mBottomBlurEnabled;
    private int mTopBlurMaskColor;
    private int mBottomBlurMaskColor;
    private float mMaskColorAlpha = 1.0f;

    /**
     * @param host the view that draws the masks
     * @param maskColor mask colour of both bars until one is set
     */
    HnBlurController(View host, int maskColor) {
        mHost = host;
        mTopBlurMaskColor = maskColor;
        mBottomBlurMaskColor = maskColor;
    }

    /**
     * The bottom bar draws its divider while content lies under it.
     */
    public boolean isDrawBottomDivider() {
        return mBottomBlurEnabled;
    }

    /**
     * Sets the mask colour behind the bottom bar; isInvalidate redraws the host now.
     */
    public void setBottomBlurMaskColor(int color, boolean isInvalidate) {
        mBottomBlurMaskColor = color;
        if (isInvalidate) {
            mHost.invalidate();
        }
    }

    void setBlurMaskColor(int color) {
        mTopBlurMaskColor = color;
        mBottomBlurMaskColor = color;
    }

    void setMaskColorAlpha(float alpha) {
        mMaskColorAlpha = alpha;
    }

    boolean isTopBlurEnabled() {
        return mTopBlurEnabled;
    }

    boolean isBottomBlurEnabled() {
        return mBottomBlurEnabled;
    }

    /**
     * Returns true if the state changed.
     */
    boolean setTopBlurEnabled(boolean enabled) {
        boolean changed = mTopBlurEnabled != enabled;
        mTopBlurEnabled = enabled;
        return changed;
    }

    /**
     * Returns true if the state changed.
     */
    boolean setBottomBlurEnabled(boolean enabled) {
        boolean changed = mBottomBlurEnabled != enabled;
        mBottomBlurEnabled = enabled;
        return changed;
    }

    int getTopMaskColor() {
        return withMaskAlpha(mTopBlurMaskColor);
    }

    int getBottomMaskColor() {
        return withMaskAlpha(mBottomBlurMaskColor);
    }

    private int withMaskAlpha(int color) {
        int alpha = Math.round((color >>> 24) * mMaskColorAlpha);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
