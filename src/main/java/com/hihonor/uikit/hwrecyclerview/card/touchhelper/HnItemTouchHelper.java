package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView's ItemTouchHelper for card lists: the dragged card is lifted above its neighbours
 * and, on release, comes back with its callback's recover animation and interpolator.
 */
public class HnItemTouchHelper extends ItemTouchHelper {
    /**
     * Creates a helper; attach it with {@link #attachToRecyclerView(RecyclerView)}.
     *
     * @param callback callback
     */
    public HnItemTouchHelper(@NonNull Callback callback) {
        super(callback);
    }

    /**
     * ItemTouchHelper's callback, with the recover animation that plays together with the dragged
     * card's way back, its interpolator, and the share of a target the card must cover to take its
     * place.
     */
    public abstract static class Callback extends ItemTouchHelper.Callback {
        private static final float DEFAULT_DROP_TARGET_THRESHOLD = 1f;

        private RecyclerView.ViewHolder mDragged;
        private RecyclerView.ViewHolder mRecovering;
        private ValueAnimator mRecoverProgress;
        private AnimatorSet mRecoverAnimator;
        private float mRecoverStartX;
        private float mRecoverStartY;

        /**
         * Gets the animator played together with the released card's way back to its place.
         *
         * @param recyclerView list
         * @param viewHolder released card
         * @return animator, null for none
         */
        public Animator getPlayTogetherRecoverAnimator(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return null;
        }

        /**
         * Gets the interpolator of the released card's way back and of the animator played with it.
         *
         * @param recyclerView list
         * @return interpolator
         */
        public Interpolator getRecoverAnimatorInterpolator(RecyclerView recyclerView) {
            return new AccelerateDecelerateInterpolator();
        }

        /**
         * Gets the share of a target's height (or width) that the dragged card must cover before
         * they swap; 1, the default, is RecyclerView's rule: the whole target.
         *
         * @return share from 0 to 1
         */
        public float getChooseDropTargetThreshold() {
            return DEFAULT_DROP_TARGET_THRESHOLD;
        }

        @Override
        public RecyclerView.ViewHolder chooseDropTarget(@NonNull RecyclerView.ViewHolder selected,
            @NonNull List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
            View dragged = selected.itemView;
            float threshold = getChooseDropTargetThreshold();
            int dx = curX - dragged.getLeft();
            int dy = curY - dragged.getTop();
            RecyclerView.ViewHolder winner = null;
            int winnerScore = 0;
            for (RecyclerView.ViewHolder target : dropTargets) {
                View view = target.itemView;
                int coverX = (int) (threshold * view.getWidth());
                int coverY = (int) (threshold * view.getHeight());
                // How far the dragged card has passed the line it must cross into the target.
                int score = 0;
                if (dx > 0 && view.getRight() > dragged.getRight()) {
                    score = Math.max(score, curX + dragged.getWidth() - (view.getLeft() + coverX));
                }
                if (dx < 0 && view.getLeft() < dragged.getLeft()) {
                    score = Math.max(score, view.getRight() - coverX - curX);
                }
                if (dy > 0 && view.getBottom() > dragged.getBottom()) {
                    score = Math.max(score, curY + dragged.getHeight() - (view.getTop() + coverY));
                }
                if (dy < 0 && view.getTop() < dragged.getTop()) {
                    score = Math.max(score, view.getBottom() - coverY - curY);
                }
                if (score > winnerScore) {
                    winnerScore = score;
                    winner = target;
                }
            }
            return winner;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {
                endRecover();
                mDragged = actionState == ItemTouchHelper.ACTION_STATE_DRAG ? viewHolder : null;
                HnCardTouchUIUtil.INSTANCE.onSelected(viewHolder.itemView);
            } else if (mDragged != null) {
                startRecover(mDragged);
                mDragged = null;
            }
        }

        /**
         * The helper has let the card go and moves it back over the drag's animation duration; the
         * card's own way back runs with the callback's interpolator instead, together with the
         * callback's recover animator.
         */
        private void startRecover(RecyclerView.ViewHolder holder) {
            View view = holder.itemView;
            if (!(view.getParent() instanceof RecyclerView)) {
                return;
            }
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            mRecovering = holder;
            mRecoverStartX = view.getTranslationX();
            mRecoverStartY = view.getTranslationY();
            mRecoverProgress = ValueAnimator.ofFloat(0f, 1f);
            mRecoverAnimator = new AnimatorSet();
            Animator together = getPlayTogetherRecoverAnimator(recyclerView, holder);
            if (together != null) {
                mRecoverAnimator.playTogether(mRecoverProgress, together);
            } else {
                mRecoverAnimator.play(mRecoverProgress);
            }
            mRecoverAnimator.setDuration(getAnimationDuration(recyclerView, ItemTouchHelper.ANIMATION_TYPE_DRAG,
                    -mRecoverStartX, -mRecoverStartY));
            mRecoverAnimator.setInterpolator(getRecoverAnimatorInterpolator(recyclerView));
            mRecoverAnimator.start();
        }

        private void endRecover() {
            AnimatorSet recover = mRecoverAnimator;
            mRecoverAnimator = null;
            mRecovering = null;
            if (recover != null) {
                recover.end();
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
            boolean isCurrentlyActive) {
            float drawX = dX;
            float drawY = dY;
            if (!isCurrentlyActive && viewHolder == mRecovering) {
                float remaining = 1f - (float) mRecoverProgress.getAnimatedValue();
                drawX = mRecoverStartX * remaining;
                drawY = mRecoverStartY * remaining;
            }
            HnCardTouchUIUtil.INSTANCE.onDraw(canvas, recyclerView, viewHolder.itemView, drawX, drawY, actionState,
                    isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            HnCardTouchUIUtil.INSTANCE.onDrawOver(canvas, recyclerView, viewHolder.itemView, dX, dY, actionState,
                    isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // The helper's own way back has ended: the recover animation ends with it.
            if (viewHolder == mRecovering) {
                endRecover();
            }
            HnCardTouchUIUtil.INSTANCE.clearView(viewHolder.itemView);
        }
    }
}
