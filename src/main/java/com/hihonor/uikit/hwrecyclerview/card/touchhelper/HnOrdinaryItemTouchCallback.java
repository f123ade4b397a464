/*
 * Base drag-only touch callback: swiping is switched off and final, so items can only be dragged.
 * When a drag begins, the item's pressed state is cleared and the lift animation from
 * getSelectAnim starts before the base selection handling. On release, the pressed state is
 * cleared again before the base clean-up. Subclasses change the lift and recover animations by
 * overriding getSelectAnim and getPlayTogetherRecoverAnimator.
 */
package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hnlogger.widget.HnLogger;
import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.utils.HnCardAnimUtils;

/**
 * 不支持拖拽到组外的HnCardTouchCallBack抽象基类，给普通非卡片RecyclerView使用，供开发者进行自定义选中、放下动画
 */
public abstract class HnOrdinaryItemTouchCallback extends HnItemTouchHelper.Callback {
    private static final String TAG = "HnOrdinaryItemTouchCallback";
    private static final float DROP_TARGET_THRESHOLD = 0.8F;

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        HnLogger.info(TAG, "clearView start");
        viewHolder.itemView.setPressed(false);
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        // Every animation type and distance gets the same 250 ms; HnSingleCardGroupTouchCallback
        // overrides it with 200 ms.
        return 250L;
    }

    @Override
    public float getChooseDropTargetThreshold() {
        return DROP_TARGET_THRESHOLD;
    }

    @Override
    public Animator getPlayTogetherRecoverAnimator(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        HnLogger.info(TAG, "getPlayTogetherAnimator start");
        if (viewHolder != null && viewHolder.itemView != null) {
            return HnCardAnimUtils.getOrdinaryRecoverAnim(viewHolder.itemView);
        }
        // Reached only for a null holder or view.
        return super.getPlayTogetherRecoverAnimator(recyclerView, viewHolder);
    }

    @Override
    public Interpolator getRecoverAnimatorInterpolator(RecyclerView recyclerView) {
        return AnimationUtils.loadInterpolator(recyclerView.getContext(),
                R.anim.hwrecyclerview_cubic_bezier_interpolator_type_0_100);
    }

    /**
     * Returning null skips the lift animation, since onSelectedChanged starts only a non-null set.
     */
    protected AnimatorSet getSelectAnim(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return null;
        }
        return HnCardAnimUtils.getOrdinarySelectAnim(viewHolder.itemView);
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        HnLogger.info(TAG, "onSelectedChanged start viewHolder = " + viewHolder + " actionState = " + actionState);
        // Only a drag start with a real view runs the lift; other states go straight to the base
        // handling.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null && viewHolder.itemView != null) {
            viewHolder.itemView.setPressed(false);
            AnimatorSet animatorSet = getSelectAnim(viewHolder);
            if (animatorSet != null) {
                animatorSet.start();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
