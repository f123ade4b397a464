/*
 * Animates RecyclerView item changes for card-styled lists: the animate* callbacks only queue
 * holders and records, and runPendingAnimations later plays removals first, then additions. Each
 * pass wraps its holders in CardViewInfo records, splits off saved groups that get a
 * scale-and-fade centred on the group, and reveals or collapses the rest with one 0-to-1
 * ValueAnimator whose update listener clips each card and moves the affected neighbours. The
 * pending and running holder lists are the shared state: isRunning reads all eight, and every
 * finish path removes its holders and then calls checkAnimationsFinished. The public expand,
 * collapse and dynamic methods set flags and saved group sizes, then notify an HnAbsCardAdapter so
 * RecyclerView calls back into the animate* methods.
 */
package com.hihonor.uikit.hwrecyclerview.card;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.hihonor.uikit.hnblurswitch.widget.HnBlurSwitch;
import com.hihonor.uikit.hnlogger.widget.HnLogger;
import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.adapter.HnAbsCardAdapter;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;
import com.hihonor.uikit.hwrecyclerview.card.utils.HnCardEffectUtils;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

import interpolator.CardAnimInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the card default item animator for {@link com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView}.
 */
public class HnCardDefaultItemAnimator extends SimpleItemAnimator {
    /**
     * Durations are in milliseconds; getAddDuration returns the expand value and getRemoveDuration
     * the collapse value once their flags are set.
     */
    public static final int CARD_EXPAND_DURATION = 350;
    public static final int CARD_COLLAPSE_DURATION = 250;

    /**
     * The dynamic value is the default length of the add and remove value animators, while the
     * overall value is the fixed length of the scale-and-fade sets used for grouped cards.
     */
    public static final int DYNAMIC_APPEAR_OR_DISAPPEAR_DURATION = 200;
    public static final int OVERALL_APPEAR_OR_DISAPPEAR_DURATION = 150;
    /**
     * Marks an unset run start, run end or card position, and is also compared with the group id
     * returned by HnAbsCardAdapter.getCardGroupId.
     */
    private static final int NO_POSITION = -1;

    private static final String TAG = "HnCardDefaultItemAnim";

    /**
     * Means no card type is stored in the update_item_card_type tag, so no corner restore is
     * needed.
     */
    private static final int INVALID_CARD_TYPE = -1;

    /**
     * Added grouped cards grow from this scale to 1.
     */
    private static final float CARD_SCALE_START = 0.9f;

    /**
     * Removed grouped cards shrink from 1 to this scale; updateChangeCardCornersProgress also uses
     * it as the animation fraction after which the old change view is hidden.
     */
    private static final float CARD_SCALE_END = 0.9f;
    /**
     * Once the mask height left on a changed card is at or below this many pixels, its full corner
     * shape is put back.
     */
    private static final int CARD_OFFSET_LIMIT = 2;
    private static final int CARD_EDGE_OFFSET_LIMIT = 2;

    /**
     * Shared by every instance and created on first use from a fresh ValueAnimator, so
     * resetItemAnimation can put a view's ViewPropertyAnimator back on the default interpolator.
     */
    private static TimeInterpolator sDefaultInterpolator;
    /**
     * Filled by animateRemove, animateAdd, animateMove and animateChange, and drained by
     * runPendingAnimations or by endAnimation and endAnimations.
     */
    private List<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<>();
    private List<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<>();
    private List<MoveInfo> mPendingMoves = new ArrayList<>();
    private List<ChangeInfo> mPendingChanges = new ArrayList<>();

    /**
     * Holders whose animation has started; each finish path removes its holders, and isRunning
     * stays true while any of these lists or the pending lists is non-empty.
     */
    private List<RecyclerView.ViewHolder> mAddingHolders = new ArrayList<>();
    private List<RecyclerView.ViewHolder> mMovingHolders = new ArrayList<>();
    private List<RecyclerView.ViewHolder> mRemovingHolders = new ArrayList<>();
    private List<RecyclerView.ViewHolder> mChangingHolders = new ArrayList<>();
    /**
     * Each entry maps a group's first position to its number of cards; the add map is matched
     * against adapter positions and the remove map against the save_card_item_position tag, and
     * both are cleared once a pass has read them.
     */
    private Map<Integer, Integer> mSavedAddGroups = new HashMap<>();
    private Map<Integer, Integer> mSavedRemoveGroups = new HashMap<>();

    /**
     * Scale-and-fade sets still running, kept so finishPendingAnimations can cancel them; each set
     * removes itself in its end callback.
     */
    private List<Animator> mCardAnimators = new ArrayList<>();
    /**
     * The single remove and add value animators of the current pass; endAnimator cancels them and
     * sets them to null.
     */
    private ValueAnimator mRemoveAnimator;
    private ValueAnimator mAddAnimator;
    /**
     * Chosen by expandCardItems, collapseCardItems and setCardAnimExpandType; neither flag is
     * cleared in this class, so once set the longer duration applies to every later add or remove.
     */
    private boolean mIsExpandAnimation;
    private boolean mIsCollapseAnimation;
    private RecyclerView mRecyclerView;
    /**
     * Card corner radius in pixels, also used as the threshold below which partly clipped cards
     * get their corners reshaped; it stays 0 when the constructor gets a null context.
     */
    private float mCornerRadius;
    /**
     * Reset at the start of each remove animation so restoreChangeCard adjusts the padding only
     * once per animation.
     */
    private boolean mPaddingApplied;
    /**
     * Set when a dynamic appear or disappear starts at position 0, which switches the change-frame
     * and remove-clip logic to the top-item path.
     */
    private boolean mIsTopItemAnimating;
    /**
     * Receives false when a value animator starts or is cancelled and true when it ends.
     */
    private CardItemAnimatorListener mListener;

    /**
     * constructor
     *
     * @param recyclerView recyclerView
     * @param context      context
     */
    public HnCardDefaultItemAnimator(RecyclerView recyclerView, Context context) {
        // Kept for adapter type checks, scroll and layout state, and the blur grade read in
        // createBlurSwitch.
        this.mRecyclerView = recyclerView;
        // Without a context the corner radius stays 0, so every corner threshold check compares
        // against 0.
        if (context != null) {
            this.mCornerRadius = context.getResources().getDimension(R.dimen.magic_corner_radius_listcard);
        }
    }

    /**
     * Returns -1 only when holder1 has the smaller adapter position and 0 otherwise;
     * animateAddItems sorts mPendingAdditions with it so runs of added cards appear top to bottom.
     */
    private static int compareAdapterPosition(RecyclerView.ViewHolder holder1, RecyclerView.ViewHolder holder2) {
        if (holder1.getAdapterPosition() < holder2.getAdapterPosition()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns null unless the list is an HwRecyclerView whose blur grade is not -1; the result is
     * handed to HnCardDrawable.initBlurSwitch before each clip.
     */
    private HnBlurSwitch createBlurSwitch(View target) {
        HnBlurSwitch hnBlurSwitch = null;
        if (target != null && mRecyclerView != null && mRecyclerView instanceof HwRecyclerView) {
            int blurType = ((HwRecyclerView) mRecyclerView).getViewBlurGrade();
            if (blurType == -1) {
                return hnBlurSwitch;
            }
            hnBlurSwitch = new HnBlurSwitch(target.getContext(), target, blurType);
        }

        return hnBlurSwitch;
    }

    /**
     * Lays out one run of consecutive added cards from the top: each card's offsetTop is the
     * height of the cards above it in the run and every card gets the run's total height. With
     * heights 100, 50 and 80 the offsets are 0, 100 and 150 and totalHeight is 230, so
     * CardAddUpdateListener reveals the first card, then the second, then the third.
     */
    private void updateSavedAddInfo(int left, int right, List<CardViewInfo> cardInfos) {
        // A bad range is only logged and the records keep their zero offsets.
        if (left <= right && right < cardInfos.size()) {
            int offsetTop = 0;
            int totalHeight = 0;

            for (int i = left; i <= right; i++) {
                cardInfos.get(i).offsetTop = offsetTop;
                offsetTop += cardInfos.get(i).height;
            }

            totalHeight = offsetTop;

            // The run counts as a bottom group when its last card draws the bottom card type,
            // which enables the rounded clip during the reveal.
            boolean isBottomGroup = isBottomCard(cardInfos.get(right));
            for (int i = left; i <= right; i++) {
                cardInfos.get(i).totalHeight = totalHeight;
                cardInfos.get(i).isBottomGroup = isBottomGroup;
            }
        } else {
            HnLogger.error(TAG, "updateSavedAddInfo: index is invalid.");
        }
    }

    /**
     * A second save for the same position overwrites the earlier size.
     */
    private void saveGroupSize(int adapterPosition, int count, boolean remove) {
        if (remove) {
            mSavedRemoveGroups.put(adapterPosition, count);
        } else {
            mSavedAddGroups.put(adapterPosition, count);
        }
    }

    private void applyCardPadding(View target, int type) {
        HnCardEffectUtils.adjustCardPadding(target, type);
    }

    /**
     * Called by every animate* method so a holder queued again first loses its older pending
     * records; endAnimator then cancels the running add and remove value animators whenever any
     * holder list is non-empty.
     */
    private void resetItemAnimation(final RecyclerView.ViewHolder itemHolder) {
        if (sDefaultInterpolator == null) {
            sDefaultInterpolator = new ValueAnimator().getInterpolator();
        }
        itemHolder.itemView.animate().setInterpolator(sDefaultInterpolator);
        endAnimation(itemHolder);
        endAnimator();
    }

    /**
     * Grows and fades in one card of a saved group over 150 ms; offsetY, computed by
     * centerAddedCards, is the group's middle measured from this card's top, so all cards of the
     * group scale toward one point.
     */
    private void animateCardAdd(final RecyclerView.ViewHolder holder, int offsetY) {
        final View view = holder.itemView;

        mAddingHolders.add(holder);

        view.setPivotX(view.getWidth() / 2);
        // The pivot may lie above or below the view itself, for example a negative value for a
        // lower card in the group.
        view.setPivotY(offsetY);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", CARD_SCALE_START, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", CARD_SCALE_START, 1f);
        CardAnimInterpolator interpolator = new CardAnimInterpolator();
        scaleXAnim.setInterpolator(interpolator);
        scaleYAnim.setInterpolator(interpolator);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        alphaAnim.setInterpolator(interpolator);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim);
        animatorSet.setDuration(OVERALL_APPEAR_OR_DISAPPEAR_DURATION);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchAddStarting(holder);
            }

            // Runs after a cancel as well, so the holder always leaves mAddingHolders and the add
            // is dispatched as finished.
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                mCardAnimators.remove(animation);
                dispatchAddFinished(holder);
                mAddingHolders.remove(holder);
                checkAnimationsFinished();
            }

            // A cancelled set jumps the card to its final visible state before the end callback
            // runs.
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setAlpha(1f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        });
        // Tracked so finishPendingAnimations can cancel it.
        mCardAnimators.add(animatorSet);
        animatorSet.start();
    }

    /**
     * Ends a pending change on both sides: each holder is reset to alpha 1 and zero translation
     * and its change is dispatched as finished.
     */
    private void applyChangeCardState(ChangeInfo changeInfo) {
        if (changeInfo.oldHolder != null) {
            clearChangeHolder(changeInfo, changeInfo.oldHolder);
        }
        if (changeInfo.newHolder != null) {
            clearChangeHolder(changeInfo, changeInfo.newHolder);
        }
    }

    /**
     * Shapes the old change view while an add reveals a gap above it. After fraction 0.9 the new
     * view replaces the old. For a single or bottom card the bottom corners are flattened, the
     * drawable is clipped with radius minus hiddenHeight (radius 24, hiddenHeight 10 gives 14; 0
     * once hiddenHeight reaches the radius), and after fraction 0.9 the rounded bottom corners
     * come back.
     */
    private void updateChangeCardCornersProgress(ChangeInfo changeInfo, int hiddenHeight, float fraction) {
        final View oldView = changeInfo.oldHolder.itemView;
        final View newView = changeInfo.newHolder.itemView;
        if (fraction > CARD_SCALE_END) {
            oldView.setAlpha(0.0f);
            newView.setAlpha(1.0f);
        }

        Drawable background = oldView.getBackground();
        if (!(background instanceof HnCardDrawable)) {
            return;
        }
        HnCardDrawable hnCardDrawable = (HnCardDrawable) background;
        int targetCardType = hnCardDrawable.getCardType();
        // Only the single and bottom types get new radii; any other bottom-round type just gets
        // the blur switch and the clip.
        if (HnCardDrawable.isBottomRound(targetCardType)) {
            if (targetCardType == HnCardTypeCallBack.CARD_TYPE_SINGLE) {
                hnCardDrawable.setCornerRadii(mCornerRadius, mCornerRadius, 0, 0);
            } else if (targetCardType == HnCardTypeCallBack.CARD_TYPE_BOTTOM) {
                hnCardDrawable.setCornerRadii(0, 0, 0, 0);
            }

            hnCardDrawable.initBlurSwitch(createBlurSwitch(oldView));
            int bottom = 0;
            if (hiddenHeight < mCornerRadius) {
                bottom = (int) (mCornerRadius - hiddenHeight);
            }

            hnCardDrawable.clipRoundRect(bottom, true, true);
            if (fraction > CARD_SCALE_END) {
                if (targetCardType == HnCardTypeCallBack.CARD_TYPE_SINGLE) {
                    hnCardDrawable.setCornerRadii(mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius);
                } else if (targetCardType == HnCardTypeCallBack.CARD_TYPE_BOTTOM) {
                    hnCardDrawable.setCornerRadii(0, 0, mCornerRadius, mCornerRadius);
                }
            }
        }
    }

    /**
     * Settles queued moves and changes without animating: each view jumps to alpha 1 and zero
     * translation, the change or move is dispatched as finished, and the lists are cleared. These
     * records were never put into the running holder lists, so only checkAnimationsFinished is
     * needed afterwards.
     */
    private void endPendingCardAnimations(List<ChangeInfo> changePendingCards, List<MoveInfo> movePendingCards) {
        if (changePendingCards.size() > 0) {
            for (ChangeInfo changeInfo : changePendingCards) {
                View oldView = null;
                View newView = null;
                RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
                oldView = oldHolder == null ? null : oldHolder.itemView;
                RecyclerView.ViewHolder newHolder = changeInfo.newHolder;

                if (oldView != null) {
                    oldView.setAlpha(1.0f);
                    oldView.setTranslationX(0f);
                    oldView.setTranslationY(0f);
                    dispatchChangeFinished(changeInfo.oldHolder, true);
                }
                newView = newHolder != null ? newHolder.itemView : null;
                if (newView != null) {
                    newView.setAlpha(1.0f);
                    newView.setTranslationX(0f);
                    newView.setTranslationY(0f);
                    // Drops the saved card type so a later animateChange on this view does not
                    // start a corner restore.
                    newView.setTag(R.id.update_item_card_type, null);
                    dispatchChangeFinished(changeInfo.newHolder, false);
                }
            }
            changePendingCards.clear();
        }

        if (movePendingCards.size() > 0) {
            for (MoveInfo moveInfo : movePendingCards) {
                View view = moveInfo.holder == null ? null : moveInfo.holder.itemView;
                if (view != null) {
                    view.setTranslationX(0f);
                    view.setTranslationY(0f);
                    dispatchMoveFinished(moveInfo.holder);
                }
            }
            movePendingCards.clear();
        }
        checkAnimationsFinished();
    }

    /**
     * Moves change views during a remove. hiddenHeight is fromY minus toY; the new view goes from
     * hiddenHeight to 0 and the old view from 0 to minus hiddenHeight. For fromY 300 and toY 200
     * at fraction 0.4, animHeight is 40, the new view sits at 60 and the old at -40.
     */
    private void updateChangeTranslations(List<CardViewInfo> cardInfos, List<ChangeInfo> changePendingCards,
                                          float fraction) {
        if (changePendingCards.isEmpty()) {
            return;
        }

        for (int i = 0; i < changePendingCards.size(); i++) {
            ChangeInfo changeInfo = changePendingCards.get(i);
            if (changeInfo.fromY != changeInfo.toY) {
                float hiddenHeight = changeInfo.fromY - changeInfo.toY;
                float animHeight = fraction * hiddenHeight;
                changeInfo.newHolder.itemView.setTranslationY(hiddenHeight - animHeight);
                changeInfo.oldHolder.itemView.setTranslationY(-animHeight);
                // Once the new view is within one corner radius of its place, the new view is
                // shown and the old one hidden.
                if (Math.abs((changeInfo.newHolder.itemView.getTranslationY())) <= mCornerRadius) {
                    changeInfo.oldHolder.itemView.setAlpha(0.0F);
                    changeInfo.newHolder.itemView.setAlpha(1.0F);
                }
                // Outside the top-item path, removed cards lying below the changed item's old top
                // follow it upward.
                if (!mIsTopItemAnimating) {
                    for (CardViewInfo viewInfo : cardInfos) {
                        if (viewInfo != null && viewInfo.holder != null && viewInfo.holder.itemView != null
                                && viewInfo.originY > changeInfo.fromY) {
                            viewInfo.holder.itemView.setTranslationY(-animHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves change views during an add and then shapes corners. heightChanges is toY minus fromY;
     * for fromY 200, toY 320 and fraction 0.25, animHeight is 30, so outside preference adapters
     * the new view sits at -90 and the old at 30. hiddenHeight is the revealed height of the first
     * added run.
     */
    private void updateChangeAnimationFrame(List<CardViewInfo> cardInfos, List<ChangeInfo> changePendingCards,
                                            float fraction, int hiddenHeight) {
        if (changePendingCards.isEmpty()) {
            return;
        }

        for (ChangeInfo changeInfo : changePendingCards) {
            if (changeInfo.fromY != changeInfo.toY) {
                float heightChanges = changeInfo.toY - changeInfo.fromY;
                float animHeight = fraction * heightChanges;
                // For androidx.preference.PreferenceGroupAdapter, the new view moves from 0 to
                // heightChanges and the old view from -heightChanges to 0. Other adapters use the
                // reverse: new from -heightChanges to 0, old from 0 to heightChanges.
                if (mRecyclerView != null
                        && mRecyclerView.getAdapter() instanceof androidx.preference.PreferenceGroupAdapter) {
                    changeInfo.newHolder.itemView.setTranslationY(animHeight);
                    changeInfo.oldHolder.itemView.setTranslationY(animHeight - heightChanges);
                } else {
                    changeInfo.newHolder.itemView.setTranslationY(animHeight - heightChanges);
                    changeInfo.oldHolder.itemView.setTranslationY(animHeight);
                }

                // Added cards whose original Y lies below the change target move with the new
                // view.
                if (!mIsTopItemAnimating) {
                    for (CardViewInfo viewInfo : cardInfos) {
                        if (viewInfo != null && viewInfo.holder != null && viewInfo.originY > changeInfo.toY) {
                            viewInfo.holder.itemView.setTranslationY(animHeight - heightChanges);
                        }
                    }
                }
            }
        }

        // On the top-item path the first change swaps to its new view once the reveal has passed
        // the corner radius; otherwise the last change record gets its corner progress.
        if (mIsTopItemAnimating && hiddenHeight >= mCornerRadius) {
            changePendingCards.get(0).oldHolder.itemView.setAlpha(0);
            changePendingCards.get(0).newHolder.itemView.setAlpha(1);
        } else {
            ChangeInfo topChangeInfo = changePendingCards.get(changePendingCards.size() - 1);
            updateChangeCardCornersProgress(topChangeInfo, hiddenHeight, fraction);
        }
    }

    /**
     * Runs the clip-collapse of removed cards together with the moves and changes of this pass.
     * With no cards left after grouping, the moves and changes are settled at once instead. The
     * move and change lists are the same objects the add pass received, so clearing them here also
     * empties them for an add animator still running.
     */
    private void animateRemoveImpl(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                   List<ChangeInfo> changeInfos) {
        if (cardInfos == null || cardInfos.isEmpty()) {
            endPendingCardAnimations(changeInfos, moveInfos);
            HnLogger.error(TAG, "animateRemoveImpl removals isEmpty");
            return;
        }

        for (CardViewInfo cardInfo : cardInfos) {
            mRemovingHolders.add(cardInfo.holder);
        }

        for (MoveInfo moveInfo : moveInfos) {
            mMovingHolders.add(moveInfo.holder);
        }
        for (ChangeInfo changeInfo : changeInfos) {
            mChangingHolders.add(changeInfo.oldHolder);
            mChangingHolders.add(changeInfo.newHolder);
        }
        // Lets restoreChangeCard adjust the padding once more during this animation.
        mPaddingApplied = false;
        CardAnimInterpolator interpolator = new CardAnimInterpolator();
        mRemoveAnimator = ValueAnimator.ofFloat(0f, 1f);
        mRemoveAnimator.setDuration(getRemoveDuration());
        mRemoveAnimator.setInterpolator(interpolator);
        CardRemoveUpdateListener listener = new CardRemoveUpdateListener(cardInfos, moveInfos, changeInfos);
        mRemoveAnimator.addUpdateListener(listener);
        mRemoveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyRemoveStarting(cardInfos, moveInfos, changeInfos);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                finishRemoveAnimation(cardInfos, moveInfos, changeInfos);
                cardInfos.clear();
                moveInfos.clear();
                changeInfos.clear();
                checkAnimationsFinished();
                if (mListener != null) {
                    mListener.onCardAnimFinished(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetMoveTranslations(moveInfos);
                if (mListener != null) {
                    mListener.onCardAnimFinished(false);
                }
            }
        });
        mRemoveAnimator.start();
    }

    /**
     * Slides moved items during a remove: translation is minus (1 - fraction) times (toY - fromY).
     * For fromY 400 and toY 300 at fraction 0.3 the item sits at 70 and reaches 0 at the end. When
     * there are no changes and the move goes down or not at all, every removed card follows by
     * toTranslationY times fraction.
     */
    private void updateMoveTranslations(List<CardViewInfo> cardInfos, List<ChangeInfo> changeInfos,
                                        List<MoveInfo> movePendingCards, float fraction) {
        if (movePendingCards.size() > 0) {
            for (MoveInfo moveInfo : movePendingCards) {
                float toTranslationY = moveInfo.toY - moveInfo.fromY;
                float animTranslationY = (1 - fraction) * toTranslationY;
                moveInfo.holder.itemView.setTranslationY(-animTranslationY);
                if (changeInfos.size() == 0 && animTranslationY >= 0) {
                    for (CardViewInfo viewInfo : cardInfos) {
                        if (viewInfo != null && viewInfo.holder != null && viewInfo.holder.itemView != null) {
                            viewInfo.holder.itemView.setTranslationY(toTranslationY * fraction);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the clip-reveal of added cards; when skipPositionAnim is true the remove pass already
     * owns the moves and changes, so they are neither registered nor animated here. With no cards
     * left after grouping, moves and changes are settled at once unless the remove pass owns them.
     */
    private void animateAddImpl(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                List<ChangeInfo> changeInfos, boolean skipPositionAnim) {
        if (cardInfos == null || cardInfos.isEmpty()) {
            if (!skipPositionAnim) {
                endPendingCardAnimations(changeInfos, moveInfos);
            }
            HnLogger.error(TAG, "animateAddImpl additions isEmpty");
            return;
        }
        for (CardViewInfo cardInfo : cardInfos) {
            mAddingHolders.add(cardInfo.holder);
        }

        // With removals in this pass, the remove path has registered the shared moves and changes.
        if (!skipPositionAnim) {
            for (MoveInfo moveInfo : moveInfos) {
                mMovingHolders.add(moveInfo.holder);
            }
            for (ChangeInfo changeInfo : changeInfos) {
                mChangingHolders.add(changeInfo.oldHolder);
                mChangingHolders.add(changeInfo.newHolder);
            }
        }
        CardAnimInterpolator interpolator = new CardAnimInterpolator();
        mAddAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAddAnimator.setDuration(getAddDuration());
        mAddAnimator.setInterpolator(interpolator);
        CardAddUpdateListener listener = new CardAddUpdateListener(cardInfos, moveInfos, changeInfos,
                skipPositionAnim);
        mAddAnimator.addUpdateListener(listener);

        mAddAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyAddStarting(cardInfos, moveInfos, changeInfos);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after a cancel, once resetAddedCardsState has put the cards in their
                // final state.
                animation.removeAllListeners();
                finishAddAnimation(cardInfos, moveInfos, changeInfos);
                cardInfos.clear();
                moveInfos.clear();
                changeInfos.clear();
                checkAnimationsFinished();
                if (mListener != null) {
                    mListener.onCardAnimFinished(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetAddedCardsState(cardInfos, moveInfos);
            }
        });
        mAddAnimator.start();
    }

    /**
     * Builds the add pass. Additions are sorted by adapter position, saved groups are cut out
     * starting at each card whose adapter position is a saved key and taking the following entries
     * up to the group size, and those get the centred scale-and-fade. For saved {4: 3} and cards
     * at 4, 5, 6 and 9, the first three fade in as a group and only 9 takes the clip-reveal path.
     */
    private void animateAddItems(List<MoveInfo> moveInfos, List<ChangeInfo> changeInfos,
                                 boolean skipPositionAnim) {
        mPendingAdditions.sort((lhs, rhs) -> compareAdapterPosition(lhs, rhs));

        List<CardViewInfo> cardInfos = new ArrayList<CardViewInfo>();
        for (RecyclerView.ViewHolder holder : mPendingAdditions) {
            cardInfos.add(new CardViewInfo(holder));
        }

        // Must run before mPendingAdditions is cleared, since it reads the holders' backgrounds
        // and tags.
        recordSavedCardGroups(mPendingAdditions, false);
        mPendingAdditions.clear();
        if (mSavedAddGroups.size() > 0) {
            List<List<CardViewInfo>> cardGroups = new ArrayList<>();
            for (int i = 0; i < cardInfos.size(); i++) {
                RecyclerView.ViewHolder holder = cardInfos.get(i).holder;
                if (holder != null) {
                    int adapterPosition = cardInfos.get(i).holder.getAdapterPosition();
                    if (mSavedAddGroups.containsKey(adapterPosition) && mSavedAddGroups.get(adapterPosition) != null) {
                        List<CardViewInfo> cardGroup = new ArrayList<>();
                        cardGroup.add(cardInfos.get(i));
                        // Indices past the end are skipped, so a saved size larger than the rest
                        // of the list takes only the cards that remain.
                        for (int j = i + 1; j < i + mSavedAddGroups.get(adapterPosition); j++) {
                            if (j < 0 || j >= cardInfos.size()) {
                                continue;
                            }
                            cardGroup.add(cardInfos.get(j));
                        }
                        cardGroups.add(cardGroup);
                    }
                }
            }
            // Cleared here so a group saved for this pass cannot match in a later one.
            mSavedAddGroups.clear();
            for (List<CardViewInfo> cardGroup : cardGroups) {
                centerAddedCards(cardGroup);
                if (!cardInfos.removeAll(cardGroup)) {
                    HnLogger.error(TAG, "animateAddItems：remove group items is fail");
                }

                cardGroup.clear();
            }
        }
        // The cards left after grouping are split into runs before the value animator starts,
        // because the update listener reads offsetTop and totalHeight.
        updateSavedAddGroups(cardInfos);
        animateAddImpl(cardInfos, moveInfos, changeInfos, skipPositionAnim);
    }

    /**
     * Groups cards by the background card type, but only for adapters that are
     * androidx.preference.PreferenceGroupAdapter; for any other adapter nothing is saved and
     * every item takes the clip-reveal path. Holders must carry an Integer tag under
     * save_card_item_position, and holders without one are skipped. Each saved entry maps a
     * group's first position to its size.
     * For example, positions 5 (type 1), 6 (type 2) and 7 (type 3) in that order save 5 -> 3.
     */
    private void recordSavedCardGroups(List<RecyclerView.ViewHolder> holders, boolean isRemove) {
        // The run start, the last position added to the run, and the position that closes a run.
        int groupStartPosition = NO_POSITION;
        int lastCardPosition = NO_POSITION;
        int cardPosition = NO_POSITION;
        if (mRecyclerView == null
                || !(mRecyclerView.getAdapter() instanceof androidx.preference.PreferenceGroupAdapter)) {
            return;
        }
        for (int i = 0; i < holders.size(); i++) {
            RecyclerView.ViewHolder holder = holders.get(i);
            if (holder == null || holder.itemView == null) {
                continue;
            }
            Object tagCardPosition = holder.itemView.getTag(R.id.save_card_item_position);
            if (!(tagCardPosition instanceof Integer)) {
                continue;
            }
            // A holder without background opens a run at its own position, and a lone holder of
            // this kind is saved as a group of 1; it then goes to the next holder, because a null
            // background is not an HnCardDrawable.
            Drawable background = holder.itemView.getBackground();
            if (background == null) {
                groupStartPosition = (int) tagCardPosition;
                if (holders.size() == 1) {
                    saveGroupSize(groupStartPosition, 1, isRemove);
                }
                lastCardPosition = groupStartPosition;
            }
            if (!(background instanceof HnCardDrawable)) {
                continue;
            }
            int cardType = ((HnCardDrawable) background).getCardType();
            // A single card right after the run's last position closes the run with itself, so a
            // background-less holder at 5 followed by a single card at 6 saves 5 -> 2; otherwise
            // the single card is saved on its own.
            if (cardType == HnCardTypeCallBack.CARD_TYPE_SINGLE) {
                if (groupStartPosition != NO_POSITION
                        && (lastCardPosition + 1) == (int) tagCardPosition) {
                    cardPosition = (int) tagCardPosition;
                    saveGroupSize(groupStartPosition, cardPosition - groupStartPosition + 1, isRemove);
                } else {
                    saveGroupSize((int) tagCardPosition, 1, isRemove);
                }
                groupStartPosition = NO_POSITION;
            } else if (cardType == HnCardTypeCallBack.CARD_TYPE_TOP) {
                // A top card right after the run's last position joins the open run; otherwise it
                // opens a new run at its own position.
                if (groupStartPosition != NO_POSITION && (lastCardPosition + 1) == (int) tagCardPosition) {
                    lastCardPosition = (int) tagCardPosition;
                    continue;
                }
                groupStartPosition = (int) tagCardPosition;
                lastCardPosition = groupStartPosition;
            } else {
                // Middle, bottom and any other types need an open run ending at the position just
                // before them; without one the run is dropped.
                if (groupStartPosition == NO_POSITION
                        || (lastCardPosition + 1) != (int) tagCardPosition) {
                    groupStartPosition = NO_POSITION;
                    continue;
                }
                if (cardType == HnCardTypeCallBack.CARD_TYPE_MIDDLE) {
                    lastCardPosition = (int) tagCardPosition;
                } else if (cardType == HnCardTypeCallBack.CARD_TYPE_BOTTOM) {
                    cardPosition = (int) tagCardPosition;
                    saveGroupSize(groupStartPosition, cardPosition - groupStartPosition + 1, isRemove);
                    groupStartPosition = NO_POSITION;
                }
            }
        }
    }

    /**
     * True only when the holder's background is an HnCardDrawable of the bottom type.
     */
    private boolean isBottomCard(CardViewInfo cardInfo) {
        boolean isBottomCard = false;
        if (cardInfo.holder != null && cardInfo.holder.itemView != null) {
            Drawable background = cardInfo.holder.itemView.getBackground();
            isBottomCard = background instanceof HnCardDrawable
                    && ((HnCardDrawable) background).getCardType() == HnCardTypeCallBack.CARD_TYPE_BOTTOM;
        }

        return isBottomCard;
    }

    /**
     * Returns false when the holder is on neither side of the record. The new side is checked
     * first, so when old and new are the same holder only the new side is cleared and it is
     * dispatched with oldItem false.
     */
    private boolean clearChangeHolder(ChangeInfo changeInfo, RecyclerView.ViewHolder item) {

        boolean oldItem = false;
        if (changeInfo.newHolder == item) {
            changeInfo.newHolder = null;
        } else if (changeInfo.oldHolder == item) {
            changeInfo.oldHolder = null;
            oldItem = true;
        } else {
            return false;
        }
        item.itemView.setAlpha(1);
        item.itemView.setTranslationX(0);
        item.itemView.setTranslationY(0);
        dispatchChangeFinished(item, oldItem);
        return true;
    }

    /**
     * Returns -1 only when holder1 is higher on screen and 0 otherwise; animateRemoveItems sorts
     * removals with it.
     */
    private static int compareItemY(RecyclerView.ViewHolder holder1, RecyclerView.ViewHolder holder2) {
        if (holder1.itemView.getY() < holder2.itemView.getY()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Dispatches the overall finish after the running value animators and scale sets, and every
     * tracked holder, have been cancelled.
     */
    private void finishPendingAnimations() {
        endAnimator();
        // Iterates over a copy because each cancelled set's end callback removes itself from
        // mCardAnimators.
        for (Animator cardAnimator : new ArrayList<>(mCardAnimators)) {
            cardAnimator.cancel();
        }
        // Cancels each tracked view's ViewPropertyAnimator; the holder lists are left as they are.
        cancelCardAnimations(mRemovingHolders);
        cancelCardAnimations(mMovingHolders);

        cancelCardAnimations(mAddingHolders);
        cancelCardAnimations(mChangingHolders);

        dispatchAnimationsFinished();
    }

    /**
     * Like updateSavedAddInfo but the offsets start at the bottom of the run: heights 100, 50 and
     * 80 from top to bottom get offsets 130, 80 and 0 with totalHeight 230.
     * CardRemoveUpdateListener therefore collapses the lowest card first and the top card last.
     */
    private void updateSavedRemoveInfo(int left, int right, List<CardViewInfo> cardInfos) {
        if (left <= right && right < cardInfos.size()) {
            int offsetTop = 0;
            int totalHeight = 0;
            for (int i = right; i >= left; i--) {
                cardInfos.get(i).offsetTop = offsetTop;
                offsetTop += cardInfos.get(i).height;
            }

            totalHeight = offsetTop;
            boolean isBottomGroup = isBottomCard(cardInfos.get(right));
            for (int i = left; i <= right; i++) {
                cardInfos.get(i).totalHeight = totalHeight;
                cardInfos.get(i).isBottomGroup = isBottomGroup;
            }
        } else {
            HnLogger.error(TAG, "updateSavedRemoveInfo: index is invalid.");
        }
    }

    /**
     * Only called when the view's update_item_card_type tag holds a valid card type. A maskHeight
     * of -1, sent on the first add frame, applies the saved type and its padding at once.
     * Otherwise the view is clipped with radius minus maskHeight (radius 24, maskHeight 10 gives
     * 14) and gets its saved type back once maskHeight is 2 or less.
     */
    private void restoreChangeCard(View view, int maskHeight) {
        int originalCardType = (int) view.getTag(R.id.update_item_card_type);
        Drawable background = view.getBackground();
        if (!(background instanceof HnCardDrawable)) {
            return;
        }
        HnCardDrawable hnCardDrawable = (HnCardDrawable) background;
        if (maskHeight == -1) {
            applyCardPadding(view, originalCardType);
            hnCardDrawable.setCardType(originalCardType);
        } else {
            // mPaddingApplied makes the padding adjustment run only the first time through this
            // branch in each remove animation, not on every frame.
            if (!mPaddingApplied) {
                applyCardPadding(view, originalCardType);
                mPaddingApplied = true;
            }
            hnCardDrawable.initBlurSwitch(createBlurSwitch(view));
            hnCardDrawable.clipRoundRect((int) (mCornerRadius - maskHeight), true, false);
            if (maskHeight <= CARD_OFFSET_LIMIT) {
                hnCardDrawable.setCardType(originalCardType);
            }
        }
    }

    /**
     * Shrinks and fades out one card of a saved removal group over 150 ms around the group's
     * middle, given as offsetY from this card's top.
     */
    private void animateCardRemove(final RecyclerView.ViewHolder holder, int offsetY) {
        final View view = holder.itemView;
        mRemovingHolders.add(holder);
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(offsetY);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1f, CARD_SCALE_END);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1, CARD_SCALE_END);
        CardAnimInterpolator interpolator = new CardAnimInterpolator();
        scaleXAnim.setInterpolator(interpolator);
        scaleYAnim.setInterpolator(interpolator);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        alphaAnim.setInterpolator(interpolator);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim);
        animatorSet.setDuration(OVERALL_APPEAR_OR_DISAPPEAR_DURATION);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchRemoveStarting(holder);
            }

            // Runs after a cancel too; alpha and scale are put back before the remove is
            // dispatched so a recycled view does not keep the faded, shrunken state.
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                view.setAlpha(1f);
                view.setScaleX(1f);
                view.setScaleY(1f);
                mCardAnimators.remove(animation);
                dispatchRemoveFinished(holder);
                mRemovingHolders.remove(holder);
                checkAnimationsFinished();
            }
        });

        mCardAnimators.add(animatorSet);
        animatorSet.start();
    }

    /**
     * Sums the group height and gives each card a pivot at the group's middle measured from its
     * own top: heights 100, 60 and 40 make the group 200 high, so the pivots are 100, 0 and -60.
     */
    private void centerRemovedCards(List<CardViewInfo> cardGroup) {
        int groupHeight = 0;

        for (CardViewInfo cardInfo : cardGroup) {
            if (cardInfo.holder != null) {
                groupHeight += cardInfo.holder.itemView.getHeight();
            }
        }

        int offsetAbove = 0;
        for (int k = 0; k < cardGroup.size(); k++) {
            if (k == 0) {
                animateCardRemove(cardGroup.get(k).holder, groupHeight / 2);
            } else if (cardGroup.get(k - 1).holder != null) {
                offsetAbove += cardGroup.get(k - 1).holder.itemView.getHeight();
                animateCardRemove(cardGroup.get(k).holder, groupHeight / 2 - offsetAbove);
            }
        }
    }

    /**
     * Builds the remove pass the same way as animateAddItems, but sorts by on-screen Y and matches
     * saved groups by the save_card_item_position tag; an untagged card looks up key NO_POSITION.
     */
    private void animateRemoveItems(List<MoveInfo> moveInfos, List<ChangeInfo> changeInfos) {
        mPendingRemovals.sort((lhs, rhs) -> compareItemY(lhs, rhs));

        List<CardViewInfo> cardInfos = new ArrayList<CardViewInfo>();
        for (RecyclerView.ViewHolder holder : mPendingRemovals) {
            cardInfos.add(new CardViewInfo(holder));
        }

        // Must run before mPendingRemovals is cleared, since it reads the holders' backgrounds and
        // tags.
        recordSavedCardGroups(mPendingRemovals, true);
        mPendingRemovals.clear();
        if (mSavedRemoveGroups.size() > 0) {
            List<List<CardViewInfo>> cardGroups = new ArrayList<>();
            for (int i = 0; i < cardInfos.size(); i++) {
                RecyclerView.ViewHolder holder = cardInfos.get(i).holder;
                if (holder == null) {
                    continue;
                }
                int cardPosition = NO_POSITION;
                Object tagCardPosition = holder.itemView.getTag(R.id.save_card_item_position);
                if (tagCardPosition instanceof Integer) {
                    cardPosition = (Integer) tagCardPosition;
                }
                if (mSavedRemoveGroups.containsKey(cardPosition) && mSavedRemoveGroups.get(cardPosition) != null) {
                    List<CardViewInfo> cardGroup = new ArrayList<>();
                    cardGroup.add(cardInfos.get(i));
                    for (int j = i + 1; j < i + mSavedRemoveGroups.get(cardPosition); j++) {
                        if (j < 0 || j >= cardInfos.size()) {
                            continue;
                        }
                        cardGroup.add(cardInfos.get(j));
                    }
                    cardGroups.add(cardGroup);
                }
            }

            mSavedRemoveGroups.clear();
            for (List<CardViewInfo> cardGroup : cardGroups) {
                centerRemovedCards(cardGroup);
                if (!cardInfos.removeAll(cardGroup)) {
                    HnLogger.error(TAG, "animateRemoveItems：remove group items is fail");
                }

                cardGroup.clear();
            }
        }
        // Offsets are assigned bottom-up here, matching the way CardRemoveUpdateListener shrinks
        // cards.
        updateSavedRemoveGroups(cardInfos);
        animateRemoveImpl(cardInfos, moveInfos, changeInfos);
    }

    /**
     * Dispatches the start of every add, move and change in this pass, then tells the listener
     * with false.
     */
    private void notifyAddStarting(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                   List<ChangeInfo> changeInfos) {
        for (CardViewInfo cardInfo : cardInfos) {
            dispatchAddStarting(cardInfo.holder);
        }
        for (MoveInfo moveInfo : moveInfos) {
            dispatchMoveStarting(moveInfo.holder);
        }
        for (ChangeInfo changeInfo : changeInfos) {
            dispatchChangeStarting(changeInfo.oldHolder, true);
            dispatchChangeStarting(changeInfo.newHolder, false);
        }
        if (mListener != null) {
            mListener.onCardAnimFinished(false);
        }
    }

    /**
     * While the collapsing card k has less than one corner radius left, rounds the bottom of the
     * card above it with radius minus that height: radius 24 and 6 pixels left give 18. Nothing
     * happens for the first card or a non-card background.
     */
    private void clipLastRemovedCard(List<CardViewInfo> cardInfos, int clipOffset, int index) {
        if (clipOffset >= mCornerRadius) {
            return;
        }

        if ((index - 1) >= 0 && cardInfos.get(index - 1).holder != null) {
            RecyclerView.ViewHolder lastHolder = cardInfos.get(index - 1).holder;
            if (lastHolder != null && lastHolder.itemView != null) {
                Drawable background = lastHolder.itemView.getBackground();
                if (!(background instanceof HnCardDrawable)) {
                    return;
                }
                HnCardDrawable mask = (HnCardDrawable) background;
                mask.initBlurSwitch(createBlurSwitch(lastHolder.itemView));
                mask.clipRoundRect((int) (mCornerRadius - clipOffset), true, false);
            }
        }
    }

    /**
     * Cancels each view's ViewPropertyAnimator, walking from the end; the list itself is not
     * changed.
     */
    private void cancelCardAnimations(List<RecyclerView.ViewHolder> holders) {
        for (int i = holders.size() - 1; i >= 0; i--) {
            holders.get(i).itemView.animate().cancel();
        }

    }

    /**
     * Puts added cards back to full alpha with no clip and no translation.
     */
    private void resetAddedCardsState(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos) {
        for (CardViewInfo cardInfo : cardInfos) {
            cardInfo.holder.itemView.setAlpha(1.0f);
            cardInfo.holder.itemView.setClipBounds(null);
            cardInfo.holder.itemView.setTranslationY(0);
        }

        // Moved views also lose any leftover translation.
        for (MoveInfo moveInfo : moveInfos) {
            moveInfo.holder.itemView.setTranslationX(0);
            moveInfo.holder.itemView.setTranslationY(0);
        }

        // Unlike the end callback, a cancel reports false to the listener.
        if (mListener != null) {
            mListener.onCardAnimFinished(false);
        }
    }

    /**
     * Dispatches the start of every remove, move and change in this pass, then tells the listener
     * with false.
     */
    private void notifyRemoveStarting(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                      List<ChangeInfo> changeInfos) {
        for (CardViewInfo cardInfo : cardInfos) {
            dispatchRemoveStarting(cardInfo.holder);
        }
        for (MoveInfo moveInfo : moveInfos) {
            dispatchMoveStarting(moveInfo.holder);
        }
        for (ChangeInfo changeInfo : changeInfos) {
            dispatchChangeStarting(changeInfo.oldHolder, true);
            dispatchChangeStarting(changeInfo.newHolder, false);
        }
        if (mListener != null) {
            mListener.onCardAnimFinished(false);
        }
    }

    /**
     * Splits the remaining added cards into runs of consecutive adapter positions, comparing each
     * card with the current end of the run. Cards at positions 2, 3, 4, 8 and 9 form runs at
     * indices 0 to 2 and 3 to 4, and each run gets its offsets from updateSavedAddInfo.
     */
    private void updateSavedAddGroups(List<CardViewInfo> cardInfos) {
        int listSize = cardInfos.size();
        int left = NO_POSITION;
        int right = NO_POSITION;
        for (int i = 0; i < listSize; i++) {
            if (left != NO_POSITION) {
                RecyclerView.ViewHolder addHolder = cardInfos.get(i).holder;
                RecyclerView.ViewHolder rightHolder = cardInfos.get(right).holder;
                // A card with a null holder is skipped and leaves the current run open.
                if (addHolder == null || rightHolder == null) {
                    continue;
                }
                int firstAdapterPosition = addHolder.getAdapterPosition();
                int secondAdapterPosition = rightHolder.getAdapterPosition();
                if (firstAdapterPosition == (secondAdapterPosition + 1)) {
                    right++;
                } else {
                    updateSavedAddInfo(left, right, cardInfos);
                    left = i;
                    right = left;
                }
            } else {
                left = i;
                right = left;
            }
        }
        // The last run is only flushed here, after the loop.
        if (left != NO_POSITION) {
            updateSavedAddInfo(left, right, cardInfos);
        }
    }

    /**
     * Restores each added card's drawing, dispatches the add, move and change finishes and drops
     * every holder from the running lists; change views are put back to alpha 1, zero translation
     * and no saved card type.
     */
    private void finishAddAnimation(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                    List<ChangeInfo> changeInfos) {
        for (CardViewInfo cardInfo : cardInfos) {
            restoreCardShape(cardInfo.holder.itemView);
            dispatchAddFinished(cardInfo.holder);
            mAddingHolders.remove(cardInfo.holder);
        }
        for (MoveInfo moveInfo : moveInfos) {
            dispatchMoveFinished(moveInfo.holder);
            mMovingHolders.remove(moveInfo.holder);
        }
        for (ChangeInfo changeInfo : changeInfos) {
            changeInfo.oldHolder.itemView.setAlpha(1f);
            changeInfo.oldHolder.itemView.setTranslationX(0);
            changeInfo.oldHolder.itemView.setTranslationY(0);
            dispatchChangeFinished(changeInfo.oldHolder, true);
            mChangingHolders.remove(changeInfo.oldHolder);

            changeInfo.newHolder.itemView.setAlpha(1f);
            changeInfo.newHolder.itemView.setTranslationX(0);
            changeInfo.newHolder.itemView.setTranslationY(0);
            changeInfo.newHolder.itemView.setTag(R.id.update_item_card_type, null);
            dispatchChangeFinished(changeInfo.newHolder, false);
            mChangingHolders.remove(changeInfo.newHolder);
        }
    }

    /**
     * The reveal frames draw an added card down to its revealed edge, and the last of them stops
     * short of the full height; its type draws it whole again.
     */
    private static void restoreCardShape(View view) {
        Drawable background = view.getBackground();
        // Passes the drawable's own current type back to setCardType, so the type value does not
        // change.
        if (background instanceof HnCardDrawable) {
            ((HnCardDrawable) background).setCardType(((HnCardDrawable) background).getCardType());
        }
    }

    /**
     * Used when the remove animator is cancelled, so moved items do not stay shifted.
     */
    private void resetMoveTranslations(List<MoveInfo> moveInfos) {
        for (MoveInfo moveInfo : moveInfos) {
            moveInfo.holder.itemView.setTranslationX(0);
            moveInfo.holder.itemView.setTranslationY(0);
        }
    }

    /**
     * Removed views get alpha 1, no clip and zero translation before the remove is dispatched,
     * since the collapse left them hidden or clipped.
     */
    private void finishRemoveAnimation(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                       List<ChangeInfo> changeInfos) {
        for (CardViewInfo cardInfo : cardInfos) {
            cardInfo.holder.itemView.setAlpha(1.0f);
            cardInfo.holder.itemView.setClipBounds(null);
            cardInfo.holder.itemView.setTranslationY(0);
            dispatchRemoveFinished(cardInfo.holder);
            mRemovingHolders.remove(cardInfo.holder);
        }
        for (MoveInfo moveInfo : moveInfos) {
            dispatchMoveFinished(moveInfo.holder);
            mMovingHolders.remove(moveInfo.holder);
        }
        for (ChangeInfo changeInfo : changeInfos) {
            changeInfo.oldHolder.itemView.setAlpha(1f);
            changeInfo.oldHolder.itemView.setTranslationX(0);
            changeInfo.oldHolder.itemView.setTranslationY(0);
            dispatchChangeFinished(changeInfo.oldHolder, true);
            mChangingHolders.remove(changeInfo.oldHolder);

            changeInfo.newHolder.itemView.setAlpha(1f);
            changeInfo.newHolder.itemView.setTranslationX(0);
            changeInfo.newHolder.itemView.setTranslationY(0);
            changeInfo.newHolder.itemView.setTag(R.id.update_item_card_type, null);
            dispatchChangeFinished(changeInfo.newHolder, false);
            mChangingHolders.remove(changeInfo.newHolder);
        }
    }

    /**
     * Splits the remaining removed cards into runs of consecutive save_card_item_position tags, in
     * on-screen order; cards without an Integer tag, or with a null holder, are skipped and leave
     * the run open.
     */
    private void updateSavedRemoveGroups(List<CardViewInfo> cardInfos) {
        int listSize = cardInfos.size();
        int left = NO_POSITION;
        int right = NO_POSITION;
        for (int i = 0; i < listSize; i++) {
            if (left != NO_POSITION) {
                RecyclerView.ViewHolder firstHolder = cardInfos.get(i).holder;
                RecyclerView.ViewHolder secondHolder = cardInfos.get(right).holder;
                if (firstHolder == null || secondHolder == null) {
                    continue;
                }

                Object firstTag = firstHolder.itemView.getTag(R.id.save_card_item_position);
                Object secondTag = secondHolder.itemView.getTag(R.id.save_card_item_position);
                if (!(firstTag instanceof Integer) || !(secondTag instanceof Integer)) {
                    continue;
                }

                if ((int) firstTag == ((int) secondTag + 1)) {
                    right++;
                } else {
                    updateSavedRemoveInfo(left, right, cardInfos);
                    left = i;
                    right = left;
                }
            } else {
                left = i;
                right = left;
            }
        }

        // When the loop never moved past index 0, for example with three untagged cards, the whole
        // list is treated as one run from index 0 to the last card.
        if (left == 0 && right == 0) {
            updateSavedRemoveInfo(left, cardInfos.size() - 1, cardInfos);
        } else if (left != NO_POSITION) {
            updateSavedRemoveInfo(left, right, cardInfos);
        }
    }

    /**
     * Dispatches the overall finish only once every pending and running holder list is empty.
     */
    void checkAnimationsFinished() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        resetItemAnimation(holder);
        // Hidden until the clip-reveal or the scale-and-fade shows it.
        holder.itemView.setAlpha(0f);
        mPendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        int oldViewCardType = INVALID_CARD_TYPE;
        // The tag holds a card type set before the update; when present, the change also has to
        // animate the card's corners back.
        Object tag = oldHolder.itemView.getTag(R.id.update_item_card_type);
        if (tag != null) {
            oldViewCardType = (int) tag;
        }
        boolean needRestoreCornerAnim = oldViewCardType != INVALID_CARD_TYPE;

        if (newHolder != null) {
            // When the same holder is reused and a type was saved, the drawable is given the old
            // type for now and the tag takes its current type, which restoreChangeCard applies
            // later.
            if (oldHolder == newHolder && needRestoreCornerAnim) {
                Drawable background = newHolder.itemView.getBackground();
                if (background instanceof HnCardDrawable) {
                    HnCardDrawable hnCardDrawable = (HnCardDrawable) background;
                    int currentCardType = hnCardDrawable.getCardType();
                    newHolder.itemView.setTag(R.id.update_item_card_type, currentCardType);
                    hnCardDrawable.setCardType(oldViewCardType);
                }
            } else {
                newHolder.itemView.setTag(R.id.update_item_card_type, null);
            }

            // A real change is queued when the holders differ or a corner restore is needed; a
            // reused holder without a saved type, or a null new holder, is handled as a plain
            // move.
            if (oldHolder != newHolder || needRestoreCornerAnim) {
                float prevTranslationX = oldHolder.itemView.getTranslationX();
                float prevTranslationY = oldHolder.itemView.getTranslationY();
                // resetItemAnimation may zero the translation of a pending move, so the old view's
                // translation is saved first and set again afterwards.
                resetItemAnimation(oldHolder);
                oldHolder.itemView.setTranslationX(prevTranslationX);
                oldHolder.itemView.setTranslationY(prevTranslationY);
                oldHolder.itemView.setAlpha(1f);
                resetItemAnimation(newHolder);
                // Places the new view over the old one: fromTop 100, toTop 160 and no prior
                // translation give translationY -60.
                newHolder.itemView.setTranslationX(-(int) (toLeft - fromLeft - prevTranslationX));
                newHolder.itemView.setTranslationY(-(int) (toTop - fromTop - prevTranslationY));
                // A reused view stays visible during a corner restore; a separate new view stays
                // hidden until the frames swap it in.
                if (needRestoreCornerAnim) {
                    newHolder.itemView.setAlpha(1f);
                } else {
                    newHolder.itemView.setAlpha(0f);
                }
                mPendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop));
                return true;
            }
        }

        return animateMove(oldHolder, fromLeft, fromTop, toLeft, toTop);
    }

    /**
     * Adds the view's current translation to the start point so an interrupted move continues from
     * where the view is: fromY 200 with translationY 30 becomes 230, and toY 300 gives deltaY 70
     * and translationY -70. A zero delta is finished at once and returns false.
     */
    @Override
    public boolean animateMove(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        final View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        resetItemAnimation(holder);
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        if (deltaX != 0) {
            view.setTranslationX(-deltaX);
        }
        if (deltaY != 0) {
            view.setTranslationY(-deltaY);
        }
        mPendingMoves.add(new MoveInfo(holder, fromX, fromY, toX, toY));
        return true;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        resetItemAnimation(holder);
        mPendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder, List<Object> payloads) {
        // Non-empty payloads keep the same holder, which reaches animateChange with old and new
        // holder equal; otherwise the base class decides.
        return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    /**
     * collapse card items
     *
     * @param positionStart positionStart
     * @param itemCount     itemCount
     */
    public void collapseCardItems(int positionStart, int itemCount) {
        if (mRecyclerView == null) {
            HnLogger.error(TAG, "collapseCardItems mRecyclerView is null");
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter instanceof HnAbsCardAdapter) {
            endAnimator();
            // While the list scrolls or lays out, nothing is notified; only the running animators
            // have been ended.
            if (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE ||
                    mRecyclerView.isComputingLayout()) {
                return;
            } else {
                mIsTopItemAnimating = false;
                mIsCollapseAnimation = true;
                adapter.notifyItemRangeRemoved(positionStart, itemCount);
                adapter.notifyItemChanged(positionStart - 1);
            }
        } else {
            HnLogger.error(TAG, "collapseCardItems adapter is not HnAbsCardAdapter");
        }
    }

    /**
     * dynamically show card items
     *
     * @param positionStart positionStart
     * @param itemCount     itemCount
     */
    public void dynamicAppearCardItems(int positionStart, int itemCount) {
        if (mRecyclerView == null) {
            HnLogger.error(TAG, "dynamicAppearCardItems mRecyclerView is null");
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter instanceof HnAbsCardAdapter) {
            endAnimator();
            if (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                    || mRecyclerView.isComputingLayout()) {
                return;
            } else {
                mIsTopItemAnimating = false;
                HnAbsCardAdapter cardAdapter = (HnAbsCardAdapter) adapter;
                int dynamicAppearGroupId = cardAdapter.getCardGroupId(positionStart);
                int preItemGroupId = cardAdapter.getCardGroupId(positionStart - 1);
                int lastItemGroupId = cardAdapter.getCardGroupId(positionStart + itemCount - 1);
                int nextItemGroupId = cardAdapter.getCardGroupId(positionStart + itemCount);
                if (dynamicAppearGroupId == NO_POSITION
                        || dynamicAppearGroupId != (preItemGroupId)
                        && lastItemGroupId != nextItemGroupId) {
                    mSavedAddGroups.put(positionStart, itemCount);
                }
                adapter.notifyItemRangeInserted(positionStart, itemCount);
                // At the top the item after the range is notified as changed and the top-item path
                // is used; elsewhere the item before the range is.
                if (positionStart == 0) {
                    mIsTopItemAnimating = true;
                    adapter.notifyItemChanged(positionStart + itemCount);
                } else {
                    adapter.notifyItemChanged(positionStart - 1);
                }
            }
        } else {
            HnLogger.error(TAG, "dynamicAppearCardItems adapter is not HnAbsCardAdapter");
        }
    }

    /**
     * dynamically hide card items
     *
     * @param positionStart positionStart
     * @param itemCount     itemCount
     */
    public void dynamicDisappearCardItems(int positionStart, int itemCount) {
        if (mRecyclerView == null) {
            HnLogger.error(TAG, "dynamicDisappearCardItems mRecyclerView is null");
            return;
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter instanceof HnAbsCardAdapter) {
            endAnimator();
            if (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                    || mRecyclerView.isComputingLayout()) {
                return;
            } else {
                mIsTopItemAnimating = false;
                HnAbsCardAdapter cardAdapter = (HnAbsCardAdapter) adapter;
                int dynamicDisappearGroupId = cardAdapter.getCardGroupId(positionStart);
                int preItemGroupId = cardAdapter.getCardGroupId(positionStart - 1);
                int lastDisappearItemGroupId = cardAdapter.getCardGroupId(
                        positionStart + itemCount - 1);
                int nextItemGroupId = cardAdapter.getCardGroupId(positionStart + itemCount);
                if (dynamicDisappearGroupId == NO_POSITION
                        || (dynamicDisappearGroupId != preItemGroupId)
                        && (lastDisappearItemGroupId != nextItemGroupId)) {
                    mSavedRemoveGroups.put(positionStart, itemCount);
                }
                adapter.notifyItemRangeRemoved(positionStart, itemCount);
                // After the removal is notified, positionStart names the first item that followed
                // the range, which is the one notified as changed on the top-item path.
                if (positionStart == 0) {
                    mIsTopItemAnimating = true;
                    adapter.notifyItemChanged(positionStart);
                } else {
                    adapter.notifyItemChanged(positionStart - 1);
                }
            }
        } else {
            HnLogger.error(TAG, "dynamicDisappearCardItems adapter is not HnAbsCardAdapter");
        }
    }

    /**
     * Stops everything recorded for one holder: its pending moves are reset and finished, its
     * change records cleared, its pending remove or add finished at alpha 1, and it is dropped
     * from every running list before checking for the overall finish.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        final View view = item.itemView;
        view.animate().cancel();

        // Walks backwards so removing by index does not skip the next entry.
        for (int i = mPendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = mPendingMoves.get(i);
            if (moveInfo.holder == item) {
                view.setTranslationY(0);
                view.setTranslationX(0);
                dispatchMoveFinished(item);
                mPendingMoves.remove(i);
            }
        }
        removeChangeInfoFor(mPendingChanges, item);
        if (mPendingRemovals.remove(item)) {
            view.setAlpha(1);
            dispatchRemoveFinished(item);
        }
        if (mPendingAdditions.remove(item)) {
            view.setAlpha(1);
            dispatchAddFinished(item);
        }

        mRemovingHolders.remove(item);
        mAddingHolders.remove(item);
        mChangingHolders.remove(item);
        mMovingHolders.remove(item);
        checkAnimationsFinished();
    }

    /**
     * Ends every pending and running card animation at once.
     */
    @Override
    public void endAnimations() {
        int count = mPendingMoves.size();
        for (int i = count - 1; i >= 0; i--) {
            MoveInfo moveInfo = mPendingMoves.get(i);
            View view = moveInfo.holder.itemView;
            view.setTranslationY(0);
            view.setTranslationX(0);
            dispatchMoveFinished(moveInfo.holder);
            mPendingMoves.remove(i);
        }
        // Pending removals are dispatched as finished as they are, without changing alpha.
        int countRemoval = mPendingRemovals.size();
        for (int i = countRemoval - 1; i >= 0; i--) {
            RecyclerView.ViewHolder item = mPendingRemovals.get(i);
            dispatchRemoveFinished(item);
            mPendingRemovals.remove(i);
        }
        int countAddition = mPendingAdditions.size();
        for (int i = countAddition - 1; i >= 0; i--) {
            RecyclerView.ViewHolder item = mPendingAdditions.get(i);
            item.itemView.setAlpha(1);
            dispatchAddFinished(item);
            mPendingAdditions.remove(i);
        }

        // Each pending change has both holders reset and finished before the list is cleared.
        int changeCount = mPendingChanges.size();
        for (int i = changeCount - 1; i >= 0; i--) {
            applyChangeCardState(mPendingChanges.get(i));
        }
        mPendingChanges.clear();

        // Only a started animation needs its animators and views cancelled and the overall finish
        // dispatched.
        if (!isRunning()) {
            return;
        }

        finishPendingAnimations();
    }

    /**
     * Cancels the running add and remove animators.
     */
    public void endAnimator() {
        // With every holder list empty nothing is cancelled, even if an animator object is still
        // held.
        if (!isRunning()) {
            return;
        }
        if (mAddAnimator != null && mAddAnimator.isRunning()) {
            mAddAnimator.cancel();
            // Set to null so later calls skip it.
            mAddAnimator = null;
        }

        if (mRemoveAnimator != null && mRemoveAnimator.isRunning()) {
            mRemoveAnimator.cancel();
            mRemoveAnimator = null;
        }
    }

    /**
     * expand card items
     *
     * @param positionStart positionStart
     * @param itemCount     itemCount
     */
    public void expandCardItems(int positionStart, int itemCount) {
        if (mRecyclerView == null) {
            HnLogger.error(TAG, "expandCardItems mRecyclerView is null");
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter instanceof HnAbsCardAdapter) {
            endAnimator();
            if (mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                    || mRecyclerView.isComputingLayout()) {
                return;
            } else {
                mIsTopItemAnimating = false;
                mIsExpandAnimation = true;
                adapter.notifyItemRangeInserted(positionStart, itemCount);
                adapter.notifyItemChanged(positionStart - 1);
            }
        } else {
            HnLogger.error(TAG, "expandCardItems adapter is not HnAbsCardAdapter");
        }
    }

    @Override
    public long getAddDuration() {
        // For example 350 ms after an expand request, otherwise 200 ms.
        return mIsExpandAnimation ? CARD_EXPAND_DURATION : DYNAMIC_APPEAR_OR_DISAPPEAR_DURATION;
    }

    @Override
    public long getRemoveDuration() {
        return mIsCollapseAnimation ? CARD_COLLAPSE_DURATION : DYNAMIC_APPEAR_OR_DISAPPEAR_DURATION;
    }

    @Override
    public boolean isRunning() {
        // The animator objects themselves are not checked; running means some holder is still
        // queued or tracked.
        return (!mPendingAdditions.isEmpty() || !mPendingChanges.isEmpty() || !mPendingMoves.isEmpty()
                || !mPendingRemovals.isEmpty()
                || !mMovingHolders.isEmpty() || !mRemovingHolders.isEmpty() || !mAddingHolders.isEmpty()
                || !mChangingHolders.isEmpty());
    }

    /**
     * Plays the queued work: moves and changes are copied into fresh lists shared by both passes,
     * removals start first, and additions are told whether removals exist so the moves and changes
     * are animated only once, by the remove listener when there are removals. With neither
     * removals nor additions, moves and changes jump to their final place without animation.
     */
    @Override
    public void runPendingAnimations() {
        boolean removalsPending = !mPendingRemovals.isEmpty();
        boolean movesPending = !mPendingMoves.isEmpty();
        boolean changesPending = !mPendingChanges.isEmpty();
        boolean additionsPending = !mPendingAdditions.isEmpty();
        if (!removalsPending && !movesPending && !additionsPending && !changesPending) {
            return;
        }

        List<MoveInfo> moves = new ArrayList<MoveInfo>();
        moves.addAll(mPendingMoves);
        mPendingMoves.clear();

        List<ChangeInfo> changes = new ArrayList<ChangeInfo>();
        changes.addAll(mPendingChanges);
        mPendingChanges.clear();

        if (removalsPending) {
            animateRemoveItems(moves, changes);
        }

        if (additionsPending) {
            animateAddItems(moves, changes, removalsPending);
        }
        if (!removalsPending && !additionsPending) {
            endPendingCardAnimations(changes, moves);
        }
    }

    /**
     * Gives the next add and remove animations the expand and collapse durations.
     */
    public void setCardAnimExpandType() {
        // Both flags stay set, so every later add and remove uses the longer durations.
        mIsExpandAnimation = true;
        mIsCollapseAnimation = true;
    }

    /**
     * set card animator listener
     *
     * @param listener card animator listener
     */
    public void setCardItemAnimatorListener(CardItemAnimatorListener listener) {
        this.mListener = listener;
    }

    /**
     * Walks backwards and drops a record only after both of its sides have been cleared.
     */
    private void removeChangeInfoFor(List<ChangeInfo> changeInfos, RecyclerView.ViewHolder holder) {
        for (int i = changeInfos.size() - 1; i >= 0; i--) {
            final ChangeInfo changeInfo = changeInfos.get(i);
            if (clearChangeHolder(changeInfo, holder)) {
                if (changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                    changeInfos.remove(changeInfo);
                }
            }
        }
    }

    /**
     * Rounds the bottom of the card above card k while k is being revealed: radius 24 and 8
     * revealed pixels give 16, and once the revealed height reaches the radius 0 is passed.
     * Nothing happens for the first card or a non-card background.
     */
    private void clipLastAddedCard(List<CardViewInfo> cardInfos, int clipOffset, int index) {
        if ((index - 1) < 0 || cardInfos.get(index - 1).holder == null) {
            return;
        }
        final RecyclerView.ViewHolder lastHolder = cardInfos.get(index - 1).holder;
        if (lastHolder != null && lastHolder.itemView != null) {
            Drawable background = lastHolder.itemView.getBackground();
            if (!(background instanceof HnCardDrawable)) {
                return;
            }
            HnCardDrawable mask = (HnCardDrawable) background;
            mask.initBlurSwitch(createBlurSwitch(lastHolder.itemView));
            mask.clipRoundRect(clipOffset >= mCornerRadius ? 0 : (int) (mCornerRadius - clipOffset), true,
                    true);
        }
    }

    /**
     * A new view carrying a saved card type goes to restoreChangeCard. Otherwise a maskHeight of
     * -1 does nothing, and a single or bottom card gets flat bottom corners, a clip of radius
     * minus maskHeight, and its rounded bottom back once maskHeight is 2 or less.
     */
    private void updateChangeCardCorners(ChangeInfo changeInfo, int maskHeight) {
        final View view = changeInfo.newHolder != null ? changeInfo.newHolder.itemView : null;
        if (view != null && view.getTag(R.id.update_item_card_type) != null && (int) view.getTag(
                R.id.update_item_card_type) != INVALID_CARD_TYPE) {
            restoreChangeCard(view, maskHeight);
            return;
        }

        if (view == null) {
            return;
        }

        if (maskHeight == -1) {
            return;
        }
        Drawable background = view.getBackground();
        if (!(background instanceof HnCardDrawable)) {
            return;
        }
        HnCardDrawable hnCardDrawable = (HnCardDrawable) background;
        int targetCardType = hnCardDrawable.getCardType();
        if (HnCardDrawable.isBottomRound(targetCardType)) {
            if (targetCardType == HnCardTypeCallBack.CARD_TYPE_SINGLE) {
                hnCardDrawable.setCornerRadii(mCornerRadius, mCornerRadius, 0, 0);
            } else if (targetCardType == HnCardTypeCallBack.CARD_TYPE_BOTTOM) {
                hnCardDrawable.setCornerRadii(0, 0, 0, 0);
            }
            hnCardDrawable.initBlurSwitch(createBlurSwitch(view));
            hnCardDrawable.clipRoundRect((int) (mCornerRadius - maskHeight), true, false);
            if (maskHeight <= CARD_OFFSET_LIMIT) {
                if (targetCardType == HnCardTypeCallBack.CARD_TYPE_SINGLE) {
                    hnCardDrawable.setCornerRadii(mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius);
                } else if (targetCardType == HnCardTypeCallBack.CARD_TYPE_BOTTOM) {
                    hnCardDrawable.setCornerRadii(0, 0, mCornerRadius, mCornerRadius);
                }
            }
        }
    }

    /**
     * Same centring as centerRemovedCards: heights 100, 60 and 40 give pivots 100, 0 and -60 from
     * each card's top.
     */
    private void centerAddedCards(List<CardViewInfo> cardGroup) {
        int groupHeight = 0;

        for (CardViewInfo cardInfo : cardGroup) {
            if (cardInfo.holder != null) {
                groupHeight += cardInfo.holder.itemView.getHeight();
            }
        }

        int offsetAbove = 0;
        for (int k = 0; k < cardGroup.size(); k++) {
            if (k == 0) {
                animateCardAdd(cardGroup.get(k).holder, groupHeight / 2);
            } else if (cardGroup.get(k - 1).holder != null) {
                offsetAbove += cardGroup.get(k - 1).holder.itemView.getHeight();
                animateCardAdd(cardGroup.get(k).holder, groupHeight / 2 - offsetAbove);
            }
        }
    }

    /**
     * card item infomation listener call back
     */
    public interface CardItemAnimatorListener {
        /**
         * call back
         *
         * @param isSuccessAdd is success add
         */
        void onCardAnimFinished(boolean isSuccessAdd);
    }

    /**
     * Holds one queued change; fromY and toY drive the change translations, and clearChangeHolder
     * sets either holder to null once that side is finished.
     */
    private static class ChangeInfo {
        private RecyclerView.ViewHolder oldHolder;
        private RecyclerView.ViewHolder newHolder;
        private int fromX;
        private int fromY;
        private int toX;
        private int toY;

        private ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
        }

        ChangeInfo(RecyclerView.ViewHolder oldHolder,
                   RecyclerView.ViewHolder newHolder,
                   int fromX, int fromY, int toX, int toY) {
            this(oldHolder, newHolder);
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }

        @Override
        public String toString() {
            return "ChangeInfo{"
                    + "oldHolder=" + oldHolder
                    + ", newHolder=" + newHolder
                    + ", fromX=" + fromX
                    + ", fromY=" + fromY
                    + ", toX=" + toX
                    + ", toY=" + toY + '}';
        }
    }

    /**
     * Holds one added or removed card; height and originY are read when the record is built,
     * before any animation, and the updateSaved*Info methods fill the run fields.
     */
    private class CardViewInfo {
        private RecyclerView.ViewHolder holder;
        /**
         * Compared with change and move targets to decide which cards move along with them.
         */
        private float originY;
        private int height;
        /**
         * Distance from the top of the run for additions and from the bottom of the run for
         * removals, in pixels.
         */
        private int offsetTop;
        private int totalHeight;
        private boolean isBottomGroup;

        private CardViewInfo(RecyclerView.ViewHolder holder) {
            this.holder = holder;
            if (this.holder != null) {
                this.height = this.holder.itemView.getHeight();
                this.originY = this.holder.itemView.getY();
            } else {
                HnLogger.error(TAG, "CardViewInfo: view is null.");
            }
        }
    }

    /**
     * Holds one queued move; only fromY and toY feed the frame updates.
     */
    private static class MoveInfo {
        private RecyclerView.ViewHolder holder;
        private int fromX;
        private int fromY;
        private int toX;
        private int toY;

        MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * Applies one add frame: clipOffset is the run's total height times fraction. With totalHeight
     * 230 at fraction 0.5, clipOffset is 115, so a card at offset 0 and height 100 is shown whole,
     * one at offset 100 and height 50 shows its top 15 pixels, and one at offset 150 stays hidden.
     */
    private class CardAddUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Makes the first-frame corner setup of the change records run only once.
         */
        private boolean mStarted;
        private List<CardViewInfo> mCardInfos;
        private List<MoveInfo> mMoveInfos;
        private List<ChangeInfo> mChangeInfos;
        private boolean mSkipPositionAnim;

        CardAddUpdateListener(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                              List<ChangeInfo> changeInfos, boolean skipPositionAnim) {
            mCardInfos = cardInfos;
            mMoveInfos = moveInfos;
            mChangeInfos = changeInfos;
            mSkipPositionAnim = skipPositionAnim;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (float) animation.getAnimatedValue();

            for (int k = 0; k < mCardInfos.size(); k++) {
                CardViewInfo cardInfo = mCardInfos.get(k);
                if (cardInfo == null || cardInfo.holder == null || cardInfo.holder.itemView == null) {
                    continue;
                }
                int clipOffset = (int) (cardInfo.totalHeight * fraction);
                if (clipOffset < cardInfo.offsetTop) {
                    // Cards the reveal has not reached keep the alpha 0 set in animateAdd.
                    continue;
                }

                if (clipOffset >= cardInfo.offsetTop + cardInfo.height) {
                    cardInfo.holder.itemView.setAlpha(1f);
                    cardInfo.holder.itemView.setClipBounds(null);
                } else {
                    cardInfo.holder.itemView.setAlpha(1f);
                    Rect rect = new Rect(0, 0, cardInfo.holder.itemView.getWidth(), clipOffset - cardInfo.offsetTop);
                    cardInfo.holder.itemView.setClipBounds(rect);
                    Drawable background = cardInfo.holder.itemView.getBackground();
                    boolean isCardDrawable = background instanceof HnCardDrawable;
                    if (isCardDrawable) {
                        ((HnCardDrawable) background).initBlurSwitch(createBlurSwitch(cardInfo.holder.itemView));
                    }

                    // Only a run ending in a bottom card gets a rounded clip, and the card above
                    // it is rounded while the edge is within the corner radius.
                    if (cardInfo.isBottomGroup && isCardDrawable) {
                        ((HnCardDrawable) background).clipRoundRect(rect.bottom, false, false);
                        clipLastAddedCard(mCardInfos, rect.bottom, k);
                    }
                }
            }

            // On the first frame with a non-zero fraction, each change view carrying a saved card
            // type gets that type and its padding.
            if (!mStarted && fraction != 0.0F && mChangeInfos.size() > 0) {
                for (ChangeInfo info : mChangeInfos) {
                    updateChangeCardCorners(info, -1);
                }

                mStarted = true;
            }

            // When removals share this pass, the remove listener moves the changes and moves
            // instead.
            if (!mSkipPositionAnim && mChangeInfos.size() > 0) {
                updateChangeAnimationFrame(mCardInfos, mChangeInfos, fraction, (int) (mCardInfos.get(0).totalHeight * fraction));
            }

            // Each moved item goes from minus delta to 0 as delta times (fraction - 1): fromY 100,
            // toY 180 and fraction 0.25 give -60. Added cards below the move target follow it.
            if (!mSkipPositionAnim && mMoveInfos.size() > 0) {
                for (MoveInfo moveInfo : mMoveInfos) {
                    int delta = moveInfo.toY - moveInfo.fromY;
                    View view = moveInfo.holder.itemView;
                    float anim = delta * (fraction - 1f);
                    view.setTranslationY(anim);

                    for (CardViewInfo cardInfo : mCardInfos) {
                        if (cardInfo == null || cardInfo.holder == null || moveInfo.toY >= cardInfo.originY) {
                            continue;
                        }

                        cardInfo.holder.itemView.setTranslationY(anim);
                    }
                }
            }
        }
    }

    /**
     * Applies one remove frame: the visible height of a card is its height minus clipOffset plus
     * its offsetTop. With offsets 130, 80 and 0, heights 100, 50 and 80 and fraction 0.5,
     * clipOffset is 115, so the bottom card is hidden, the middle one shows 15 pixels and the top
     * card is untouched.
     */
    private class CardRemoveUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private List<CardViewInfo> mCardInfos;
        private List<MoveInfo> mMoveInfos;
        private List<ChangeInfo> mChangeInfos;

        CardRemoveUpdateListener(List<CardViewInfo> cardInfos, List<MoveInfo> moveInfos,
                                 List<ChangeInfo> changeInfos) {
            mCardInfos = cardInfos;
            mMoveInfos = moveInfos;
            mChangeInfos = changeInfos;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (float) animation.getAnimatedValue();

            for (int k = 0; k < mCardInfos.size(); k++) {
                CardViewInfo cardInfo = mCardInfos.get(k);
                if (cardInfo == null || cardInfo.holder == null || cardInfo.holder.itemView == null) {
                    continue;
                }

                int clipOffset = (int) (cardInfo.totalHeight * fraction);
                if (clipOffset < cardInfo.offsetTop) {
                    continue;
                }

                if (clipOffset >= cardInfo.offsetTop + cardInfo.height) {
                    cardInfo.holder.itemView.setAlpha(0f);
                    cardInfo.holder.itemView.setClipBounds(null);
                } else {
                    Rect rect = new Rect(0, 0, cardInfo.holder.itemView.getWidth(),
                            (cardInfo.height - clipOffset) + cardInfo.offsetTop);

                    // On the top-item path the first card stops being clipped once it has one
                    // corner radius or less left.
                    if (mIsTopItemAnimating && k == 0 && rect.bottom <= mCornerRadius) {
                        continue;
                    }
                    cardInfo.holder.itemView.setClipBounds(rect);
                    Drawable background = cardInfo.holder.itemView.getBackground();
                    boolean isCardDrawable = background instanceof HnCardDrawable;
                    if (isCardDrawable) {
                        ((HnCardDrawable) background).initBlurSwitch(createBlurSwitch(cardInfo.holder.itemView));
                    }

                    if (cardInfo.isBottomGroup && isCardDrawable) {
                        ((HnCardDrawable) background).clipRoundRect(rect.bottom, false, false);
                        clipLastRemovedCard(mCardInfos, rect.bottom, k);
                        // When the whole run has less than one corner radius left, every change
                        // swaps to its new view and that view's corners are shaped with the
                        // remaining height.
                        if (cardInfo.totalHeight - clipOffset < mCornerRadius) {
                            int maskHeight = cardInfo.totalHeight - clipOffset;
                            for (ChangeInfo changeInfo : mChangeInfos) {
                                changeInfo.oldHolder.itemView.setAlpha(0.0F);
                                changeInfo.newHolder.itemView.setAlpha(1.0F);
                                updateChangeCardCorners(changeInfo, maskHeight);
                            }
                        }
                    }
                }
            }
            // Change and move translations are applied after the clips in every frame.
            updateChangeTranslations(mCardInfos, mChangeInfos, fraction);
            updateMoveTranslations(mCardInfos, mChangeInfos, mMoveInfos, fraction);
        }
    }
}
