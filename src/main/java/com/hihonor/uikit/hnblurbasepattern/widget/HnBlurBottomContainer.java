/*
 * Hosts a bottom bar whose corners are clipped to a rounded path, whose top edge can carry a
 * divider, and whose background follows a transparent-navigation helper. Drawing saves the canvas,
 * clips to a path built from the corner radius, draws the children, adds the divider when either
 * blur controller asks, and restores. Each layout picks the blur mask color by whether the
 * container has visible content, then lets the helper adjust. setBlurControllers must supply a
 * first controller before layout and drawing, since both use it without a null check, and
 * setDivider must precede invalidateDivider.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.hihonor.uikit.hnblurbasepattern.R;
import com.hihonor.uikit.hncurvatureround.widget.HnCurvatureRoundUtils;

public class HnBlurBottomContainer extends FrameLayout {
    private static final int DEFAULT_INDEX = 0;
    protected int mCountableBlurState = 0;
    protected final Drawable mTransparentBackground = new ColorDrawable(Color.TRANSPARENT);
    private int mCardBackgroundColor;
    private int mToolbarBackgroundColor;
    private Drawable mDivider;
    private float mBottomCornerRadius;
    private HnBlurController mSecondBlurController;
    private HnBlurController mBlurController;
    protected Drawable mOriginalBackground;
    protected Drawable mBlurredBackground;
    /**
     * The path, clip rectangle and divider bounds are reused on every draw instead of being
     * allocated each frame.
     */
    private Path mClipPath = new Path();
    private RectF mClipBounds = new RectF();
    private Rect mDividerBounds = new Rect();
    private TransparentNavHelper mTransparentNavHelper;

    public HnBlurBottomContainer(Context context) {
        this(context, null);
    }

    public HnBlurBottomContainer(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.hnBlurBasePatternStyle);
    }

    public HnBlurBottomContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HnBlurBottomContainer, defStyleAttr, 0);
        // Transparent navigation defaults to on when the attribute is absent.
        boolean transparentNavigationBar = typedArray.getBoolean(R.styleable.HnBlurBottomContainer_hnTransparentNav, true);
        typedArray.recycle();
        this.mOriginalBackground = this.getBackground();
        this.mBlurredBackground = new ColorDrawable(Color.TRANSPARENT);
        // Without an XML background, a toolbar-colored drawable becomes both the stored original
        // and the shown background.
        if (this.mOriginalBackground == null) {
            this.mOriginalBackground = new ColorDrawable(this.getResources().getColor(R.color.magic_toolbar_bg));
            // mTransparentNavHelper is still null here, so setBackground applies this drawable as
            // given rather than swapping in the transparent one.
            this.setBackground(this.mOriginalBackground);
        }

        // A clickable view consumes touches, so taps on the bar do not reach views beneath it.
        this.setClickable(true);
        this.mCardBackgroundColor = this.getResources().getColor(R.color.magic_color_bg_cardview);
        this.mToolbarBackgroundColor = this.getResources().getColor(R.color.magic_toolbar_bg);
        this.mTransparentNavHelper = new TransparentNavHelper(context, transparentNavigationBar);
    }

    /**
     * The divider spans the top edge, inset by the corner radius on both sides and truncated to
     * ints, and is as tall as its intrinsic height. With width 1080 and radius 24.6 it runs from
     * 24 to 1055. Without a divider nothing is drawn.
     */
    private void drawDivider(Canvas canvas) {
        if (null != this.mDivider) {
            this.mDividerBounds.left = (int)this.mBottomCornerRadius;
            this.mDividerBounds.right = (int)((this.getRight() - this.getLeft()) - this.mBottomCornerRadius);
            this.mDividerBounds.top = 0;
            this.mDividerBounds.bottom = this.mDivider.getIntrinsicHeight();
            this.mDivider.setBounds(this.mDividerBounds);
            this.mDivider.draw(canvas);
        }

    }

    @Override
    @SuppressLint({"NewApi"})
    protected void dispatchDraw(Canvas canvas) {
        // Saving first lets the final restore drop the rounded clip, so the clip does not carry
        // over to later drawing on this canvas.
        canvas.save();
        this.mClipPath.reset();
        // A zero radius skips both clipping and the outline, leaving the view square.
        if (Float.compare(this.mBottomCornerRadius, 0.0F) != 0) {
            // The first four entries carry the radius and the last four are zero, so radius 24
            // gives 24, 24, 24, 24, 0, 0, 0, 0.
            float[] radius = new float[]{this.mBottomCornerRadius, this.mBottomCornerRadius, this.mBottomCornerRadius, this.mBottomCornerRadius, 0.0F, 0.0F, 0.0F, 0.0F};
            this.mClipBounds.set(0.0F, 0.0F, this.getMeasuredWidth(), this.getMeasuredHeight());
            HnCurvatureRoundUtils.clipCanvasWithType(this.getContext(), canvas, this.mClipPath, HnCurvatureRoundUtils.getWidgetsRoundType(this), this.mClipBounds, radius);
            // The outline provider reads mClipPath when asked, so it follows the path rebuilt on
            // each draw.
            this.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setPath(HnBlurBottomContainer.this.mClipPath);
                }
            });
            this.setClipToOutline(true);
        }

        // Children are drawn before the divider, so the divider lies over them.
        super.dispatchDraw(canvas);
        boolean needDrawDivider;
        // The second controller is optional, and when it is present either controller asking is
        // enough.
        if (null == this.mSecondBlurController) {
            needDrawDivider = this.mBlurController.isDrawBottomDivider();
        } else {
            needDrawDivider = this.mBlurController.isDrawBottomDivider() || this.mSecondBlurController.isDrawBottomDivider();
        }

        if (needDrawDivider) {
            this.drawDivider(canvas);
        }

        canvas.restore();
    }

    public String getHonorWidgetName() {
        // Uses the class literal rather than getClass(), so subclasses report this class's name
        // too.
        return HnBlurBottomContainer.class.getName();
    }

    Drawable getOriginalBackground() {
        return this.mOriginalBackground;
    }

    TransparentNavHelper getYoYoBysideHelper() {
        return this.mTransparentNavHelper;
    }

    protected void invalidateDivider() {
        // Redraws only a strip across the full measured width, as tall as the divider's intrinsic
        // height.
        this.invalidate(0, 0, this.getMeasuredWidth(), this.mDivider.getIntrinsicHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int color;
        // An empty container uses the card background color for its blur mask
        if (this.getChildCount() != 0 && this.getHeight() != this.getPaddingTop() + this.getPaddingBottom()) {
            color = this.mToolbarBackgroundColor;
        } else {
            color = this.mCardBackgroundColor;
        }

        this.mBlurController.setBottomBlurMaskColor(color, false);
        this.mTransparentNavHelper.onContainerLayout(this);
    }

    @Override
    public void setBackground(Drawable background) {
        // While transparent navigation is on, every background request is replaced by the
        // transparent drawable. The null check covers calls made before the constructor creates
        // the helper.
        super.setBackground(null != this.mTransparentNavHelper && this.mTransparentNavHelper.isTransparentNavEnabled() ? this.mTransparentBackground : background);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(null != this.mTransparentNavHelper && this.mTransparentNavHelper.isTransparentNavEnabled() ? Color.TRANSPARENT : color);
    }

    protected void setBlurControllers(HnBlurController controller, HnBlurController secondController) {
        this.mBlurController = controller;
        this.mSecondBlurController = secondController;
    }

    protected void setBottomCornerRadius(float radius) {
        this.mBottomCornerRadius = radius;
    }

    protected void setDivider(Drawable divider) {
        this.mDivider = divider;
    }

    void setOriginalBackground(Drawable background) {
        // Only records the drawable and does not apply it to the view.
        this.mOriginalBackground = background;
    }
}
