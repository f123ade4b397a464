/*
 * Drag callback for grouped card lists that keeps card backgrounds and group spacers correct while
 * an item is dragged. After the base move handling, onMoved redraws the target and refreshes the
 * spacer just above the moved range when that spacer's group boundary shifts. It then redraws the
 * cards just above and below the range. This work needs an HnAbsCardAdapter on an HwRecyclerView;
 * with anything else it logs a warning and stops. The lift and recover animations come from
 * HnCardAnimUtils, and the recover one is keyed by card type.
 */
package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hnlogger.widget.HnLogger;
import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;
import com.hihonor.uikit.hwrecyclerview.card.adapter.HnAbsCardAdapter;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;
import com.hihonor.uikit.hwrecyclerview.card.utils.HnCardAnimUtils;
import com.hihonor.uikit.hwrecyclerview.card.utils.HnCardEffectUtils;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

/**
 * 不支持拖拽到组外的HnCardTouchCallBack抽象基类，给换组卡片RecyclerView使用，供开发者进行自定义选中、放下动画
 */
public abstract class HnCardItemTouchCallback extends HnOrdinaryItemTouchCallback {
    private static final String TAG = "HnCardItemTouchCallback";

    @Override
    public Animator getPlayTogetherRecoverAnimator(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        HnLogger.info(TAG, "getPlayTogetherAnimator start");
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (viewHolder != null && viewHolder.itemView != null && adapter instanceof HnCardTypeCallBack) {
            int cardType = ((HnCardTypeCallBack) adapter).getCardType(viewHolder.getAdapterPosition());
            if (viewHolder.itemView.getBackground() instanceof HnCardDrawable) {
                // Only views whose background is an HnCardDrawable get the card-type recover
                // animation; any other view falls through to the parent class's ordinary recover
                // animation.
                return HnCardAnimUtils.getNormalRecoverAnim(viewHolder.itemView, cardType);
            }
        }
        return super.getPlayTogetherRecoverAnimator(recyclerView, viewHolder);
    }

    @Override
    public Interpolator getRecoverAnimatorInterpolator(RecyclerView recyclerView) {
        return AnimationUtils.loadInterpolator(recyclerView.getContext(),
                R.anim.hwrecyclerview_cubic_bezier_interpolator_type_0_100);
    }

    @Override
    protected AnimatorSet getSelectAnim(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return null;
        }
        // Started by the parent's onSelectedChanged when a drag begins.
        return HnCardAnimUtils.getNormalSelectAnim(viewHolder.itemView);
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
        RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || !(adapter instanceof HnAbsCardAdapter) || !(recyclerView instanceof HwRecyclerView)) {
            HnLogger.warning(TAG, "Invalid adapter or recyclerView");
            return;
        }
        HnAbsCardAdapter cardAdapter = (HnAbsCardAdapter) adapter;
        int pressedDrawable = ((HwRecyclerView) recyclerView).getCardDrawableId();
        // The target is painted with the background for fromPos, the slot the dragged item came
        // from.
        HnCardEffectUtils.drawCardBackground(target.itemView, cardAdapter, fromPos, pressedDrawable);
        int oldGroupId = cardAdapter.getCardGroupId(fromPos);
        int targetGroupId = cardAdapter.getCardGroupId(toPos);
        // The spacer is always the item just above the moved range: 3 to 5 and 5 to 3 both give 2.
        // At the top of the list it becomes -1 and the check is skipped.
        int spacerPos = fromPos < toPos ? fromPos - 1 : toPos - 1;
        if (spacerPos >= 0) {
            int spacerGroupId = cardAdapter.getCardGroupId(spacerPos);
            boolean frontChangeWithOld = isGroupChanged(spacerGroupId, oldGroupId);
            boolean frontChangeWithTarget = isGroupChanged(spacerGroupId, targetGroupId);
            // A refresh is needed only when the spacer differs in group from one side but not the
            // other. For example, spacer group 1, old group 1 and target group 2 give false and
            // true, so the spacer rebinds.
            if (frontChangeWithOld != frontChangeWithTarget) {
                notifyCardSpacerChanged(adapter, spacerPos);
            }
        }
        refreshNeighborBackgrounds(recyclerView, fromPos, toPos, pressedDrawable);
    }

    private boolean isGroupChanged(int groupId, int dstGroupId) {
        // Any NO_ID group counts as no change, so unknown groups never trigger a spacer refresh.
        return groupId != RecyclerView.NO_ID && dstGroupId != RecyclerView.NO_ID && dstGroupId != groupId;
    }

    private void notifyCardSpacerChanged(RecyclerView.Adapter adapter, int position) {
        // The payload reaches the adapter's payload-aware bind, letting it tell a spacer refresh
        // from a full rebind.
        adapter.notifyItemChanged(position, "CardSpacerPayload");
    }

    private void refreshNeighborBackgrounds(RecyclerView recyclerView, int fromPos, int toPos, int pressedDrawable) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof HnCardTypeCallBack) {
            HnCardTypeCallBack cardAdapter = (HnCardTypeCallBack) adapter;
            int min = fromPos - toPos < 0 ? fromPos : toPos;
            int max = fromPos - toPos < 0 ? toPos : fromPos;
            // The neighbours sit just outside the swapped range: 6 to 4 gives min 4 and max 6, so
            // rows 3 and 7 are redrawn.
            int topPosition = min - 1;
            int bottomPosition = max + 1;
            RecyclerView.ViewHolder topViewHolder = recyclerView.findViewHolderForAdapterPosition(topPosition);
            RecyclerView.ViewHolder bottomViewHolder = recyclerView.findViewHolderForAdapterPosition(bottomPosition);
            // The min check keeps topPosition at 0 or more, and the max check keeps bottomPosition
            // within the item count. A neighbour without a bound holder is rebound through the
            // adapter instead.
            if (min > 0) {
                if (topViewHolder != null) {
                    HnCardEffectUtils.drawCardBackground(topViewHolder.itemView, cardAdapter, topPosition,
                            pressedDrawable);
                } else {
                    adapter.notifyItemChanged(topPosition);
                }
            }
            if (max < recyclerView.getAdapter().getItemCount() - 1) {
                if (bottomViewHolder != null) {
                    HnCardEffectUtils.drawCardBackground(bottomViewHolder.itemView, cardAdapter, bottomPosition,
                            pressedDrawable);
                } else {
                    adapter.notifyItemChanged(bottomPosition);
                }
            }
        }
    }
}
