/*
 * Animates card item changes and moves with one shared cubic Bezier interpolator, and stretches
 * the change duration with the distance of a drag. The caller sets the duration through
 * setChangeDuration before the change runs, because getChangeDuration only returns the last stored
 * value. An item view that carries a Float under card_effect_item_previous_elevation is treated as
 * a moved card. The start and end of its change are relayed to every registered
 * HnCardItemMoveListener. At the end, its saved elevation is put back and the tag is cleared.
 */
package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.widget.HwDefaultItemAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算属性动画实现类
 */
public class HnCardItemAnimator extends HwDefaultItemAnimator {
    private static final String TAG = "HnCardItemAnimator";
    private static final int DEFAULT_CHANGE_DURATION = 105;
    /**
     * Milliseconds added for each position crossed beyond the first.
     */
    private static final int DURATION_PER_STEP = 22;
    private Interpolator interpolator;
    private Context context;
    /**
     * Starts at the default and keeps the last value set, so it also applies to later changes
     * until setChangeDuration is called again.
     */
    private int changeDuration = DEFAULT_CHANGE_DURATION;
    /**
     * Held in the order they were added; null entries are skipped when dispatching, and a listener
     * added twice is called twice.
     */
    private List<HnCardItemMoveListener> moveListeners;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public HnCardItemAnimator(Context context) {
        this.context = context;
        this.interpolator = AnimationUtils.loadInterpolator(context,
                R.anim.hwrecyclerview_cubic_bezier_interpolator_type_0_100);
        moveListeners = new ArrayList<>();
    }

    /**
     * 添加卡片拖拽监听事件
     *
     * @param moveListener 卡片拖拽监听实例
     */
    public void addCardItemMoveListener(HnCardItemMoveListener moveListener) {
        moveListeners.add(moveListener);
    }

    @Override
    protected Interpolator getChangeAnimatorInterpolator() {
        return interpolator;
    }

    @Override
    public long getChangeDuration() {
        return changeDuration;
    }

    @Override
    protected Interpolator getMoveAnimatorInterpolator() {
        return interpolator;
    }

    @Override
    protected boolean isNeedAlphaTransitionWhenChange() {
        return false;
    }

    @Override
    public void onChangeFinished(RecyclerView.ViewHolder viewHolder, boolean oldItem) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        Object previousElevation = viewHolder.itemView.getTag(R.id.card_effect_item_previous_elevation);
        if (previousElevation instanceof Float) {
            // Listeners hear the end while the view still has its lifted elevation; clearing the
            // tag afterwards keeps a later change on the same view from firing a second end.
            dispatchCardMoveEnd(viewHolder);
            viewHolder.itemView.setElevation((float) previousElevation);
            viewHolder.itemView.setTag(R.id.card_effect_item_previous_elevation, null);
        }
    }

    @Override
    public void onChangeStarting(RecyclerView.ViewHolder viewHolder, boolean oldItem) {
        // Uses the same tag test as onChangeFinished, so a tagged view gets a start and later a
        // matching end.
        if (viewHolder.itemView.getTag(R.id.card_effect_item_previous_elevation) instanceof Float) {
            dispatchCardMoveStart(viewHolder);
        }
    }

    /**
     * 根据不同的滑动终点改变滑动的快慢
     *
     * @param fromPosition 启动位置
     * @param toPosition 滑动终点
     */
    public void setChangeDuration(int fromPosition, int toPosition) {
        // Moving from 2 to 5 gives 3 - 1 = 2 steps, so 2 * 22 + 105 = 149 ms; a move to the next
        // position gives 105 ms.
        int dragLength = Math.abs(toPosition - fromPosition) - 1;
        changeDuration = dragLength * DURATION_PER_STEP + DEFAULT_CHANGE_DURATION;
    }

    private void dispatchCardMoveStart(RecyclerView.ViewHolder viewHolder) {
        for (HnCardItemMoveListener moveListener : moveListeners) {
            if (moveListener != null) {
                moveListener.onCardMoveStart(viewHolder);
            }
        }
    }

    private void dispatchCardMoveEnd(RecyclerView.ViewHolder viewHolder) {
        for (HnCardItemMoveListener moveListener : moveListeners) {
            if (moveListener != null) {
                moveListener.onCardMoveEnd(viewHolder);
            }
        }
    }

    /**
     * 卡片拖拽监听实例
     */
    public interface HnCardItemMoveListener {
        /**
         * 卡片拖拽开始回调
         *
         * @param viewHolder current viewHolder
         */
        void onCardMoveStart(RecyclerView.ViewHolder viewHolder);

        /**
         * 卡片拖拽结束回调
         *
         * @param viewHolder current viewHolder
         */
        void onCardMoveEnd(RecyclerView.ViewHolder viewHolder);
    }
}
