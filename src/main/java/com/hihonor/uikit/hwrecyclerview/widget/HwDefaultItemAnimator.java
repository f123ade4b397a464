/*
 * Animates RecyclerView item changes in three timed phases: removed items fade out first, moved
 * and changed items slide together next, and added items fade in last. The animate* callbacks only
 * set each view's starting offsets or alpha and queue the holder in a pending list.
 * runPendingAnimations splits those lists into batches and starts each phase after the durations
 * of the earlier phases. Each holder sits in a pending list, then a scheduled batch, then a
 * running list, and isRunning reports busy while any of these is non-empty. endAnimation and
 * endAnimations jump items from any stage to their final state and send the matching finish
 * callbacks.
 */
package com.hihonor.uikit.hwrecyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's default item animator, run as RecyclerView's DefaultItemAnimator runs: removed items
 * fade out, then moved and changed items slide to their places, then added items fade in.
 * Subclasses shape the moves and changes through {@link #getMoveAnimatorInterpolator()},
 * {@link #getChangeAnimatorInterpolator()} and {@link #isNeedAlphaTransitionWhenChange()}.
 */
public class HwDefaultItemAnimator extends SimpleItemAnimator {
    /**
     * Shared by every instance and created on first use by resetAnimation; it is the interpolator
     * a new ValueAnimator uses by default.
     */
    private static TimeInterpolator sDefaultInterpolator;

    /**
     * Holders queued by the animate* callbacks since the last runPendingAnimations call; they have
     * no animation or scheduled runnable yet.
     */
    private final List<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingMoves = new ArrayList<>();
    private final List<ChangeInfo> mPendingChanges = new ArrayList<>();

    /**
     * Batches copied out of the pending lists and posted to run after a delay, kept here so
     * isRunning and endAnimation can see them before they start.
     */
    private final List<List<RecyclerView.ViewHolder>> mAdditionsList = new ArrayList<>();
    private final List<List<RecyclerView.ViewHolder>> mMovesList = new ArrayList<>();
    private final List<List<ChangeInfo>> mChangesList = new ArrayList<>();

    /**
     * Holders whose ViewPropertyAnimator is running; each end listener removes its holder and then
     * checks whether everything is done.
     */
    private final List<RecyclerView.ViewHolder> mAddAnimations = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mMoveAnimations = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mRemoveAnimations = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mChangeAnimations = new ArrayList<>();

    /**
     * Gets the interpolator of the move animations.
     *
     * @return interpolator, null for the default
     */
    protected Interpolator getMoveAnimatorInterpolator() {
        // Returning non-null replaces the interpolator of the view's animator; resetAnimation puts
        // the default back before the view's next animation.
        return null;
    }

    /**
     * Gets the interpolator of the change animations.
     *
     * @return interpolator, null for the default
     */
    protected Interpolator getChangeAnimatorInterpolator() {
        return null;
    }

    /**
     * Tells whether a change cross-fades: the old view fading out as the new one fades in. Without,
     * both stay opaque and only slide.
     *
     * @return true to cross-fade
     */
    protected boolean isNeedAlphaTransitionWhenChange() {
        return true;
    }

    /**
     * Returns at once when nothing is pending; otherwise removals start now, and moves, changes
     * and additions wait for the phases before them.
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
        for (RecyclerView.ViewHolder holder : mPendingRemovals) {
            animateRemoveImpl(holder);
        }
        // Each pending list is copied into a new batch and then cleared, so holders queued while a
        // batch waits go into a later batch rather than joining one already posted.
        mPendingRemovals.clear();
        // Moves and changes wait only for the remove phase, and wait nothing when no removal was
        // queued.
        long removeDelay = removalsPending ? getRemoveDuration() : 0;
        if (movesPending) {
            final List<RecyclerView.ViewHolder> moves = new ArrayList<>(mPendingMoves);
            mMovesList.add(moves);
            mPendingMoves.clear();
            // The runnable is posted on the batch's first view; once it has run, it empties the
            // batch and takes it out of mMovesList, so isRunning then depends on the running list
            // alone.
            runAfter(moves.get(0).itemView, removeDelay, () -> {
                for (RecyclerView.ViewHolder holder : moves) {
                    animateMoveImpl(holder);
                }
                moves.clear();
                mMovesList.remove(moves);
            });
        }
        if (changesPending) {
            final List<ChangeInfo> changes = new ArrayList<>(mPendingChanges);
            mChangesList.add(changes);
            mPendingChanges.clear();
            runAfter(changes.get(0).oldHolder.itemView, removeDelay, () -> {
                for (ChangeInfo change : changes) {
                    animateChangeImpl(change);
                }
                changes.clear();
                mChangesList.remove(changes);
            });
        }
        if (additionsPending) {
            final List<RecyclerView.ViewHolder> additions = new ArrayList<>(mPendingAdditions);
            mAdditionsList.add(additions);
            mPendingAdditions.clear();
            // Additions wait for the remove phase plus the longer of the move and change phases,
            // counting only phases that have work. For example, with a remove duration of 120, a
            // move duration of 250 and a change duration of 300, additions start after 120 + 300 =
            // 420 ms.
            long moveDelay = Math.max(movesPending ? getMoveDuration() : 0, changesPending ? getChangeDuration() : 0);
            runAfter(additions.get(0).itemView, removeDelay + moveDelay, () -> {
                for (RecyclerView.ViewHolder holder : additions) {
                    animateAddImpl(holder);
                }
                additions.clear();
                mAdditionsList.remove(additions);
            });
        }
    }

    /**
     * A delay of zero runs the action at once on the calling thread, so a phase with no earlier
     * work starts in the same call.
     */
    private static void runAfter(View view, long delay, Runnable action) {
        if (delay > 0) {
            view.postOnAnimationDelayed(action, delay);
        } else {
            action.run();
        }
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Ends any animation the holder already has, so it is never tracked in two stages at once.
        resetAnimation(holder);
        mPendingRemovals.add(holder);
        return true;
    }

    private void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        final ViewPropertyAnimator animation = view.animate();
        mRemoveAnimations.add(holder);
        // The end listener puts alpha back to 1, so a holder that gets recycled is not shown
        // invisible; it then leaves the running list and may report that all animations are done.
        animation.setDuration(getRemoveDuration()).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                dispatchRemoveStarting(holder);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animation.setListener(null);
                view.setAlpha(1);
                dispatchRemoveFinished(holder);
                mRemoveAnimations.remove(holder);
                dispatchFinishedWhenDone();
            }
        }).start();
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        resetAnimation(holder);
        // The view is hidden now so it stays invisible while its fade-in waits for the remove and
        // move phases.
        holder.itemView.setAlpha(0);
        mPendingAdditions.add(holder);
        return true;
    }

    private void animateAddImpl(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        final ViewPropertyAnimator animation = view.animate();
        mAddAnimations.add(holder);
        // Cancelling sets the view fully opaque, and the end listener then dispatches the finish.
        animation.alpha(1).setDuration(getAddDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                dispatchAddStarting(holder);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                view.setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animation.setListener(null);
                dispatchAddFinished(holder);
                mAddAnimations.remove(holder);
                dispatchFinishedWhenDone();
            }
        }).start();
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        final View view = holder.itemView;
        // Any translation left from an earlier animation is added to the start position before
        // resetAnimation clears it, so the slide starts where the view is drawn now. For example,
        // fromY 100 with translationY 20 and toY 200 gives startY 120 and deltaY 80.
        int startX = fromX + (int) view.getTranslationX();
        int startY = fromY + (int) view.getTranslationY();
        resetAnimation(holder);
        int deltaX = toX - startX;
        int deltaY = toY - startY;
        // A holder that is already in place gets its finish right away, and returning false tells
        // RecyclerView that no animation was queued.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        // The view now sits at its new layout position, so a translation of minus the delta draws
        // it at its start; the animation then brings the translation to 0.
        view.setTranslationX(-deltaX);
        view.setTranslationY(-deltaY);
        mPendingMoves.add(holder);
        return true;
    }

    private void animateMoveImpl(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        final ViewPropertyAnimator animation = view.animate();
        mMoveAnimations.add(holder);
        Interpolator interpolator = getMoveAnimatorInterpolator();
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        // Animating translation to 0 slides the view from its start offset to its layout position;
        // the cancel handler sets the translation to 0 so a cancelled move still leaves the view
        // in place.
        animation.translationX(0).translationY(0).setDuration(getMoveDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dispatchMoveStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        view.setTranslationX(0);
                        view.setTranslationY(0);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animation.setListener(null);
                        dispatchMoveFinished(holder);
                        mMoveAnimations.remove(holder);
                        dispatchFinishedWhenDone();
                    }
                }).start();
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
        int fromX, int fromY, int toX, int toY) {
        // Reached when canReuseUpdatedViewHolder let RecyclerView keep the same holder; no
        // cross-fade happens, and a zero delta ends the change at once.
        if (oldHolder == newHolder) {
            // The same view is kept for its update: it only moves.
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // The old view's translation and alpha are saved before resetAnimation, which may reset
        // them, and set back afterwards so the old view continues from how it looks now.
        float prevTranslationX = oldHolder.itemView.getTranslationX();
        float prevTranslationY = oldHolder.itemView.getTranslationY();
        float prevAlpha = oldHolder.itemView.getAlpha();
        resetAnimation(oldHolder);
        // The new view's offset takes off the old view's leftover translation. For example, fromX
        // 0, toX 100 and prevTranslationX 30 give deltaX 70, so the new view starts 70 to the left
        // of its layout position.
        int deltaX = (int) (toX - fromX - prevTranslationX);
        int deltaY = (int) (toY - fromY - prevTranslationY);
        oldHolder.itemView.setTranslationX(prevTranslationX);
        oldHolder.itemView.setTranslationY(prevTranslationY);
        oldHolder.itemView.setAlpha(prevAlpha);
        if (newHolder != null) {
            resetAnimation(newHolder);
            newHolder.itemView.setTranslationX(-deltaX);
            newHolder.itemView.setTranslationY(-deltaY);
            // The new view starts transparent only when cross-fading; otherwise it stays opaque
            // and only slides.
            newHolder.itemView.setAlpha(isNeedAlphaTransitionWhenChange() ? 0 : 1);
        }
        mPendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
        return true;
    }

    /**
     * The old view slides by the full layout delta toward the new position and the new view slides
     * from its start offset to 0, with both animations running at once for the change duration.
     * When cross-fading, the old view fades out while the new one fades in.
     */
    private void animateChangeImpl(final ChangeInfo changeInfo) {
        final boolean isAlphaTransition = isNeedAlphaTransitionWhenChange();
        final Interpolator interpolator = getChangeAnimatorInterpolator();
        final RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
        if (oldHolder != null) {
            ViewPropertyAnimator oldAnimation = oldHolder.itemView.animate().setDuration(getChangeDuration());
            oldAnimation.translationX(changeInfo.toX - changeInfo.fromX)
                    .translationY(changeInfo.toY - changeInfo.fromY);
            if (isAlphaTransition) {
                oldAnimation.alpha(0);
            }
            startChangeAnimation(oldAnimation, interpolator, oldHolder, true);
        }
        final RecyclerView.ViewHolder newHolder = changeInfo.newHolder;
        if (newHolder != null) {
            ViewPropertyAnimator newAnimation = newHolder.itemView.animate().translationX(0).translationY(0)
                    .setDuration(getChangeDuration());
            if (isAlphaTransition) {
                newAnimation.alpha(1);
            }
            startChangeAnimation(newAnimation, interpolator, newHolder, false);
        }
    }

    /**
     * Adds the holder to mChangeAnimations before it starts; isOldItem tells the dispatch calls
     * which side of the change this view is.
     */
    private void startChangeAnimation(final ViewPropertyAnimator animation, Interpolator interpolator,
        final RecyclerView.ViewHolder holder, final boolean isOldItem) {
        final View view = holder.itemView;
        mChangeAnimations.add(holder);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                dispatchChangeStarting(holder, isOldItem);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Alpha and translation are reset because the old view finishes moved and possibly
                // faded out, and a recycled view must start clean.
                animation.setListener(null);
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setTranslationY(0);
                dispatchChangeFinished(holder, isOldItem);
                mChangeAnimations.remove(holder);
                dispatchFinishedWhenDone();
            }
        }).start();
    }

    /**
     * Goes through the list from the end because entries can be removed during the loop. An entry
     * is dropped only when both of its holders are cleared, so a change whose other side is still
     * tracked stays in the list.
     */
    private void endChangeAnimation(List<ChangeInfo> infoList, RecyclerView.ViewHolder item) {
        for (int i = infoList.size() - 1; i >= 0; i--) {
            ChangeInfo changeInfo = infoList.get(i);
            if (endChangeAnimationIfNecessary(changeInfo, item)
                    && changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                infoList.remove(changeInfo);
            }
        }
    }

    private void endChangeAnimationIfNecessary(ChangeInfo changeInfo) {
        if (changeInfo.oldHolder != null) {
            endChangeAnimationIfNecessary(changeInfo, changeInfo.oldHolder);
        }
        if (changeInfo.newHolder != null) {
            endChangeAnimationIfNecessary(changeInfo, changeInfo.newHolder);
        }
    }

    /**
     * Clears whichever side of the change matches the item, giving the new side priority, and
     * returns false when the item belongs to neither. A matched view gets alpha 1 and translation
     * 0, the state it would have after a finished animation.
     */
    private boolean endChangeAnimationIfNecessary(ChangeInfo changeInfo, RecyclerView.ViewHolder item) {
        boolean isOldItem = false;
        if (changeInfo.newHolder == item) {
            changeInfo.newHolder = null;
        } else if (changeInfo.oldHolder == item) {
            changeInfo.oldHolder = null;
            isOldItem = true;
        } else {
            return false;
        }
        item.itemView.setAlpha(1);
        item.itemView.setTranslationX(0);
        item.itemView.setTranslationY(0);
        dispatchChangeFinished(item, isOldItem);
        return true;
    }

    /**
     * Stops the view's running property animation first, then looks for the holder in each pending
     * list and scheduled batch and finishes it there with its final alpha or translation. A
     * scheduled batch that ends up empty is removed, so isRunning does not count it.
     */
    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        final View view = item.itemView;
        view.animate().cancel();
        for (int i = mPendingMoves.size() - 1; i >= 0; i--) {
            if (mPendingMoves.get(i) == item) {
                view.setTranslationY(0);
                view.setTranslationX(0);
                dispatchMoveFinished(item);
                mPendingMoves.remove(i);
            }
        }
        endChangeAnimation(mPendingChanges, item);
        if (mPendingRemovals.remove(item)) {
            view.setAlpha(1);
            dispatchRemoveFinished(item);
        }
        if (mPendingAdditions.remove(item)) {
            view.setAlpha(1);
            dispatchAddFinished(item);
        }
        for (int i = mChangesList.size() - 1; i >= 0; i--) {
            List<ChangeInfo> changes = mChangesList.get(i);
            endChangeAnimation(changes, item);
            if (changes.isEmpty()) {
                mChangesList.remove(i);
            }
        }
        for (int i = mMovesList.size() - 1; i >= 0; i--) {
            List<RecyclerView.ViewHolder> moves = mMovesList.get(i);
            if (moves.remove(item)) {
                view.setTranslationY(0);
                view.setTranslationX(0);
                dispatchMoveFinished(item);
                if (moves.isEmpty()) {
                    mMovesList.remove(i);
                }
            }
        }
        for (int i = mAdditionsList.size() - 1; i >= 0; i--) {
            List<RecyclerView.ViewHolder> additions = mAdditionsList.get(i);
            if (additions.remove(item)) {
                view.setAlpha(1);
                dispatchAddFinished(item);
                if (additions.isEmpty()) {
                    mAdditionsList.remove(i);
                }
            }
        }
        // Takes the holder out of every running list whether or not its end listener ran, then
        // reports completion if nothing is left.
        mRemoveAnimations.remove(item);
        mAddAnimations.remove(item);
        mChangeAnimations.remove(item);
        mMoveAnimations.remove(item);
        dispatchFinishedWhenDone();
    }

    /**
     * A view's ViewPropertyAnimator keeps its interpolator between animations, so a move or change
     * interpolator set earlier is replaced by the default before any earlier animation is ended
     * and a new one queued.
     */
    private void resetAnimation(RecyclerView.ViewHolder holder) {
        if (sDefaultInterpolator == null) {
            sDefaultInterpolator = new ValueAnimator().getInterpolator();
        }
        holder.itemView.animate().setInterpolator(sDefaultInterpolator);
        endAnimation(holder);
    }

    @Override
    public boolean isRunning() {
        // True while any pending list, scheduled batch or running animation is left; any of the
        // eleven lists being non-empty counts as busy.
        return !mPendingAdditions.isEmpty() || !mPendingChanges.isEmpty() || !mPendingMoves.isEmpty()
                || !mPendingRemovals.isEmpty() || !mMoveAnimations.isEmpty() || !mRemoveAnimations.isEmpty()
                || !mAddAnimations.isEmpty() || !mChangeAnimations.isEmpty() || !mMovesList.isEmpty()
                || !mAdditionsList.isEmpty() || !mChangesList.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Pending entries are finished first, with their views set to the final state. The method
     * returns early if that leaves nothing running.
     */
    @Override
    public void endAnimations() {
        for (int i = mPendingMoves.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder item = mPendingMoves.get(i);
            item.itemView.setTranslationY(0);
            item.itemView.setTranslationX(0);
            dispatchMoveFinished(item);
        }
        mPendingMoves.clear();
        for (int i = mPendingRemovals.size() - 1; i >= 0; i--) {
            dispatchRemoveFinished(mPendingRemovals.get(i));
        }
        mPendingRemovals.clear();
        for (int i = mPendingAdditions.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder item = mPendingAdditions.get(i);
            item.itemView.setAlpha(1);
            dispatchAddFinished(item);
        }
        mPendingAdditions.clear();
        for (int i = mPendingChanges.size() - 1; i >= 0; i--) {
            endChangeAnimationIfNecessary(mPendingChanges.get(i));
        }
        mPendingChanges.clear();
        if (!isRunning()) {
            return;
        }
        // Batches waiting in a posted runnable are finished here and their lists cleared. If the
        // runnable runs later it iterates the same now-empty list, so those holders are not
        // animated again.
        for (int i = mMovesList.size() - 1; i >= 0; i--) {
            for (RecyclerView.ViewHolder item : mMovesList.get(i)) {
                item.itemView.setTranslationY(0);
                item.itemView.setTranslationX(0);
                dispatchMoveFinished(item);
            }
        }
        mMovesList.clear();
        for (int i = mAdditionsList.size() - 1; i >= 0; i--) {
            for (RecyclerView.ViewHolder item : mAdditionsList.get(i)) {
                item.itemView.setAlpha(1);
                dispatchAddFinished(item);
            }
        }
        mAdditionsList.clear();
        for (int i = mChangesList.size() - 1; i >= 0; i--) {
            // Goes through a copy of each batch, so a change to the batch during the loop does not
            // disturb the iteration.
            for (ChangeInfo changeInfo : new ArrayList<>(mChangesList.get(i))) {
                endChangeAnimationIfNecessary(changeInfo);
            }
        }
        mChangesList.clear();
        // Each cancel stops that holder's running animation; the end listeners then send its
        // finish and remove it from its running list.
        cancelAll(mRemoveAnimations);
        cancelAll(mMoveAnimations);
        cancelAll(mAddAnimations);
        cancelAll(mChangeAnimations);
        dispatchAnimationsFinished();
    }

    private static void cancelAll(List<RecyclerView.ViewHolder> holders) {
        // Goes through the list from the end, so the loop still works when an end listener removes
        // the holder during the cancel.
        for (int i = holders.size() - 1; i >= 0; i--) {
            holders.get(i).itemView.animate().cancel();
        }
    }

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
        @NonNull List<Object> payloads) {
        // A non-empty payload keeps the same holder for the update, so animateChange receives
        // equal old and new holders and only moves it, with no cross-fade.
        return !payloads.isEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    /**
     * One queued or running change. A side is set to null once that side is finished, and the
     * positions give the old view's slide delta.
     */
    private static class ChangeInfo {
        private RecyclerView.ViewHolder oldHolder;
        private RecyclerView.ViewHolder newHolder;
        private final int fromX;
        private final int fromY;
        private final int toX;
        private final int toY;

        ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromX, int fromY, int toX, int toY) {
            this.oldHolder = oldHolder;
            this.newHolder = newHolder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }
}
