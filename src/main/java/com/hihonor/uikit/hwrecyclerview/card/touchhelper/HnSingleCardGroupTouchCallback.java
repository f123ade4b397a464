/*
 * Drag callback for a list holding a single card group: it shortens every animation to 200 ms and
 * gives HnCardDrawable-backed cards the single-group recover animation instead of the card-type
 * one.
 */
package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import android.animation.Animator;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hnlogger.widget.HnLogger;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;
import com.hihonor.uikit.hwrecyclerview.card.utils.HnCardAnimUtils;

/**
 * 单组卡片RecyclerView拖拽事件回调
 */
public abstract class HnSingleCardGroupTouchCallback extends HnCardItemTouchCallback {
    private static final String TAG = "HnSingleCardItemTouchCallback";

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        return 200L;
    }

    @Override
    public Animator getPlayTogetherRecoverAnimator(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        HnLogger.info(TAG, "getPlayTogetherAnimator start");
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (viewHolder != null && viewHolder.itemView != null && adapter instanceof HnCardTypeCallBack) {
            if (viewHolder.itemView.getBackground() instanceof HnCardDrawable) {
                return HnCardAnimUtils.getSingleCardGroupRecoverAnim(viewHolder.itemView);
            }
        }
        // When these checks fail, the parent's identical checks fail too, so the result is the
        // ordinary recover animation, or the base one for a null holder or view.
        return super.getPlayTogetherRecoverAnimator(recyclerView, viewHolder);
    }
}
