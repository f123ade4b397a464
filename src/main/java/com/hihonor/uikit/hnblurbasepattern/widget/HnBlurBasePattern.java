package com.hihonor.uikit.hnblurbasepattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.hihonor.uikit.hnblurbasepattern.R;

/**
 * Layout container of a screen with blurred bars. While content of the bound list (see
 * {@link HnPatternHelper}) lies under the top or the bottom bar, that bar's blur is on: the
 * pattern draws the blur mask behind the bar and tells its {@link HnBlurCallBack}. A direct child
 * {@link HnBlurBottomContainer} is the bottom bar; the pattern hands it the controller, the
 * divider and the corner radius when it is added.
 */
public class HnBlurBasePattern extends FrameLayout {
    private final HnBlurController mBlurController;
    private final Drawable mDivider;
    private final float mBottomCornerRadius;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final RectF mMaskBounds = new RectF();
    private final int[] mLocation = new int[2];
    private final int[] mContentLocation = new int[2];
    private HnBlurBottomContainer mBottomContainer;
    private View mContentView;
    private HnBlurCallBack mBlurCallBack;

    public HnBlurBasePattern(Context context) {
        this(context, null);
    }

    public HnBlurBasePattern(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.hnBlurBasePatternStyle);
    }

    public HnBlurBasePattern(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBlurController = new HnBlurController(this, context.getColor(R.color.magic_toolbar_bg));
        mDivider = context.getDrawable(R.drawable.hn_blur_bottom_divider);
        mBottomCornerRadius = getResources().getDimension(R.dimen.hn_blur_bottom_corner_radius);
    }

    /**
     * Sets the mask colour drawn behind the bars while their blur is on. A bottom container sets
     * its own on each layout.
     */
    public void setBlurMaskColor(int color) {
        mBlurController.setBlurMaskColor(color);
        invalidate();
    }

    /**
     * Sets the opacity of the mask colour, 0 to 1.
     */
    public void setMaskColorAlpha(float alpha) {
        mBlurController.setMaskColorAlpha(alpha);
        invalidate();
    }

    public void setBlurCallBack(HnBlurCallBack callBack) {
        mBlurCallBack = callBack;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof HnBlurBottomContainer) {
            mBottomContainer = (HnBlurBottomContainer) child;
            mBottomContainer.setBlurControllers(mBlurController, null);
            mBottomContainer.setDivider(mDivider);
            mBottomContainer.setBottomCornerRadius(mBottomCornerRadius);
            // The container set its background before it knew of transparent navigation.
            mBottomContainer.setBackground(mBottomContainer.getOriginalBackground());
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == mBottomContainer) {
            mBottomContainer = null;
        }
    }

    /**
     * The list whose scrolling the blur follows; the top bar is what lies above it.
     */
    void setContentView(View contentView) {
        mContentView = contentView;
    }

    /**
     * Turns the blurs on or off; the callback hears each change.
     */
    void updateBlurState(boolean underTopBar, boolean underBottomBar) {
        if (mBlurController.setTopBlurEnabled(underTopBar)) {
            invalidate();
            if (mBlurCallBack != null) {
                if (underTopBar) {
                    mBlurCallBack.topBlurEnabled();
                } else {
                    mBlurCallBack.topBlurDisabled();
                }
            }
        }
        if (mBlurController.setBottomBlurEnabled(underBottomBar)) {
            if (mBottomContainer != null) {
                mBottomContainer.invalidateDivider();
            }
            invalidate();
            if (mBlurCallBack != null) {
                if (underBottomBar) {
                    mBlurCallBack.bottomBlurEnabled();
                } else {
                    mBlurCallBack.bottomBlurDisabled();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mBlurController.isTopBlurEnabled() && mContentView != null) {
            // The top bar is the strip above the content.
            getLocationInWindow(mLocation);
            mContentView.getLocationInWindow(mContentLocation);
            int top = Math.min(mContentLocation[1] - mLocation[1], getHeight());
            if (top > 0) {
                mMaskPaint.setColor(mBlurController.getTopMaskColor());
                canvas.drawRect(0, 0, getWidth(), top, mMaskPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == mBottomContainer && mBlurController.isBottomBlurEnabled()
                && child.getVisibility() == VISIBLE) {
            // The mask takes the container's shape: its top corners rounded.
            float r = mBottomCornerRadius;
            mMaskBounds.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            mMaskPath.reset();
            mMaskPath.addRoundRect(mMaskBounds, new float[]{r, r, r, r, 0, 0, 0, 0}, Path.Direction.CW);
            mMaskPaint.setColor(mBlurController.getBottomMaskColor());
            canvas.drawPath(mMaskPath, mMaskPaint);
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
