package com.hihonor.uikit.hwrecyclerview.card.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;

/**
 * Animations of a dragged item: the select animation lifts it (a card also rounds all its
 * corners, standing alone while it floats), the recover animation sets it down again (a card
 * takes the corners of its type at its new place).
 */
public final class HnCardAnimUtils {
    private static final float SELECT_SCALE = 1.03f;
    private static final long SELECT_DURATION = 150L;
    private static final long RECOVER_DURATION = 200L;

    private HnCardAnimUtils() {
    }

    /**
     * Lifts a card: it grows a little and rounds all four corners.
     *
     * @param view card item view
     * @return the animator, not started
     */
    public static AnimatorSet getNormalSelectAnim(View view) {
        AnimatorSet animatorSet = getOrdinarySelectAnim(view);
        if (view.getBackground() instanceof HnCardDrawable) {
            float radius = view.getResources().getDimension(R.dimen.magic_corner_radius_listcard);
            animatorSet.playTogether(cornersTo((HnCardDrawable) view.getBackground(), radius, radius));
        }
        return animatorSet;
    }

    /**
     * Lifts an item: it grows a little.
     *
     * @param view item view
     * @return the animator, not started
     */
    public static AnimatorSet getOrdinarySelectAnim(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, SELECT_SCALE),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, SELECT_SCALE));
        animatorSet.setDuration(SELECT_DURATION);
        return animatorSet;
    }

    /**
     * Sets a card down: back to its size, its corners turning to those of the given type, which
     * it takes at the end.
     *
     * @param view card item view
     * @param type card type at the card's new place
     * @return the animator, not started
     */
    public static Animator getNormalRecoverAnim(View view, int type) {
        AnimatorSet animatorSet = (AnimatorSet) getOrdinaryRecoverAnim(view);
        if (view.getBackground() instanceof HnCardDrawable && type != HnCardTypeCallBack.CARD_TYPE_NONE) {
            final HnCardDrawable card = (HnCardDrawable) view.getBackground();
            float radius = view.getResources().getDimension(R.dimen.magic_corner_radius_listcard);
            Animator corners = cornersTo(card, HnCardDrawable.isTopRound(type) ? radius : 0f,
                    HnCardDrawable.isBottomRound(type) ? radius : 0f);
            corners.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    card.setCardType(type);
                    HnCardEffectUtils.adjustCardPadding(view, type);
                }
            });
            animatorSet.playTogether(corners);
        }
        return animatorSet;
    }

    /**
     * Sets an item down: back to its size.
     *
     * @param view item view
     * @return the animator, not started
     */
    public static Animator getOrdinaryRecoverAnim(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f));
        animatorSet.setDuration(RECOVER_DURATION);
        return animatorSet;
    }

    /**
     * Sets a card of a one-group list down, taking the type of the place it was dropped at in
     * its list.
     *
     * @param view card item view, a child of its list
     * @return the animator, not started
     */
    public static Animator getSingleCardGroupRecoverAnim(View view) {
        int type = HnCardTypeCallBack.CARD_TYPE_NONE;
        if (view.getParent() instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            if (recyclerView.getAdapter() instanceof HnCardTypeCallBack) {
                type = ((HnCardTypeCallBack) recyclerView.getAdapter()).getCardType(
                        recyclerView.getChildAdapterPosition(view));
            }
        }
        return getNormalRecoverAnim(view, type);
    }

    private static Animator cornersTo(final HnCardDrawable card, float top, float bottom) {
        final float[] from = card.getCornerRadii();
        final float[] to = {top, top, bottom, bottom};
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            float[] now = new float[to.length];
            for (int i = 0; i < to.length; i++) {
                // The radii array holds an x and a y radius per corner.
                float start = from == null ? 0f : from[i * 2];
                now[i] = start + (to[i] - start) * fraction;
            }
            card.setCornerRadii(now[0], now[1], now[2], now[3]);
        });
        return animator;
    }
}
