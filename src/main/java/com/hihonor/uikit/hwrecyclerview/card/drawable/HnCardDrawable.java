package com.hihonor.uikit.hwrecyclerview.card.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.hihonor.uikit.hnblurswitch.widget.HnBlurSwitch;
import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;

/**
 * Background of a card list item: a rectangle in the card colour whose corners follow the card
 * type (see {@link HnCardTypeCallBack}). While pressed it shows the list's pressed drawable inside
 * the same shape. Item animations may bend the corners or move the bottom edge for a while;
 * setting the card type again puts the shape back.
 */
public class HnCardDrawable extends GradientDrawable {
    private static final int NO_CLIP = -1;
    private static final int CORNER_VALUES = 8;

    private final float mRadius;
    private final Drawable mPressedDrawable;
    private final Rect mFullBounds = new Rect();
    private final Path mShape = new Path();
    private int mCardType = HnCardTypeCallBack.CARD_TYPE_SINGLE;
    private int mClipBottom = NO_CLIP;
    private boolean mIsPressed;
    private HnBlurSwitch mBlurSwitch;

    /**
     * Creates a card in the card colour with the kit's list-card corner radius.
     *
     * @param context context
     * @param cardType card type
     * @param pressedDrawable drawable resource shown while pressed, 0 for none
     */
    public HnCardDrawable(Context context, int cardType, int pressedDrawable) {
        mRadius = context.getResources().getDimension(R.dimen.magic_corner_radius_listcard);
        mPressedDrawable = pressedDrawable == 0 ? null : context.getDrawable(pressedDrawable);
        setColor(context.getColor(R.color.magic_color_bg_cardview));
        setCardType(cardType);
    }

    /**
     * Gets the card type.
     *
     * @return card type
     */
    public int getCardType() {
        return mCardType;
    }

    /**
     * Sets the card type. The corners follow it and any clip of an animation is dropped.
     *
     * @param cardType card type
     */
    public void setCardType(int cardType) {
        mCardType = cardType;
        mClipBottom = NO_CLIP;
        float top = isTopRound(cardType) ? mRadius : 0f;
        float bottom = isBottomRound(cardType) ? mRadius : 0f;
        setCornerRadii(top, top, bottom, bottom);
    }

    /**
     * Tells whether a card of the type is rounded on top: a lone card and a group's first.
     *
     * @param cardType card type
     * @return true for a rounded top
     */
    public static boolean isTopRound(int cardType) {
        return cardType == HnCardTypeCallBack.CARD_TYPE_SINGLE || cardType == HnCardTypeCallBack.CARD_TYPE_TOP;
    }

    /**
     * Tells whether a card of the type is rounded below: a lone card and a group's last.
     *
     * @param cardType card type
     * @return true for a rounded bottom
     */
    public static boolean isBottomRound(int cardType) {
        return cardType == HnCardTypeCallBack.CARD_TYPE_SINGLE || cardType == HnCardTypeCallBack.CARD_TYPE_BOTTOM;
    }

    /**
     * Sets the four corner radii, clockwise from the top left.
     *
     * @param topLeft top-left radius
     * @param topRight top-right radius
     * @param bottomRight bottom-right radius
     * @param bottomLeft bottom-left radius
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        setCornerRadii(new float[] {topLeft, topLeft, topRight, topRight,
            bottomRight, bottomRight, bottomLeft, bottomLeft});
    }

    /**
     * Hands the card the blur renderer of its list, null when the list does not blur.
     *
     * @param blurSwitch blur renderer
     */
    public void initBlurSwitch(HnBlurSwitch blurSwitch) {
        mBlurSwitch = blurSwitch;
    }

    /**
     * Bends the card's bottom for an item animation, until the card type is set again.
     *
     * @param clip with isCornerClip, the radius of the bottom corners (0 to the card radius);
     *     otherwise the height down to which the card is drawn, its bottom corners moving up
     *     with that edge
     * @param isCornerClip whether clip is a corner radius rather than a height
     * @param isAppearing whether the cards below are appearing (the corners give way) rather
     *     than going (the corners come back); the shape is the same either way
     */
    public void clipRoundRect(int clip, boolean isCornerClip, boolean isAppearing) {
        if (isCornerClip) {
            float[] radii = getCornerRadii();
            float bottom = Math.max(0f, Math.min(clip, mRadius));
            setCornerRadii(radii[0], radii[2], bottom, bottom);
        } else {
            mClipBottom = Math.max(0, clip);
            invalidateSelf();
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean isPressed = false;
        for (int item : state) {
            if (item == android.R.attr.state_pressed) {
                isPressed = true;
            }
        }
        boolean isChanged = super.onStateChange(state) || isPressed != mIsPressed;
        mIsPressed = isPressed;
        if (isChanged) {
            invalidateSelf();
        }
        return isChanged;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        boolean isClipped = mClipBottom != NO_CLIP && mClipBottom < bounds.height();
        if (isClipped) {
            mFullBounds.set(bounds);
            setBounds(bounds.left, bounds.top, bounds.right, bounds.top + mClipBottom);
        }
        super.draw(canvas);
        if (mIsPressed && mPressedDrawable != null) {
            float[] radii = getCornerRadii();
            mShape.reset();
            mShape.addRoundRect(new RectF(getBounds()), radii == null ? new float[CORNER_VALUES] : radii,
                    Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(mShape);
            mPressedDrawable.setBounds(getBounds());
            mPressedDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (isClipped) {
            setBounds(mFullBounds);
        }
    }
}
