package com.hihonor.uikit.hwrecyclerview.card.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;
import com.hihonor.uikit.hwrecyclerview.card.utils.HnCardEffectUtils;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

/**
 * Adapter of a card list. Consecutive positions with the same group id form one group of cards:
 * a lone item is rounded all round, a group's first item on top, its last below, and the items
 * between are square. Subclasses bind their views and then call super.onBindViewHolder, which
 * draws the card.
 *
 * @param <VH> view holder type
 */
public abstract class HnAbsCardAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements HnCardTypeCallBack {
    private static final int NO_GROUP = -1;

    private RecyclerView mRecyclerView;

    /**
     * Gets the group of an item.
     *
     * @param position adapter position
     * @return group id; neighbours with the same id share one card group
     */
    public abstract int getGroupId(int position);

    /**
     * Gets the start inset of the divider under an item; the cards of this kit part items by
     * their shapes and draw no divider themselves.
     *
     * @param position adapter position
     * @return inset in pixels, -1 for the default
     */
    public abstract int getDividerPaddingStart(int position);

    /**
     * Gets the end inset of the divider under an item.
     *
     * @param position adapter position
     * @return inset in pixels, -1 for the default
     */
    public abstract int getDividerPaddingEnd(int position);

    /**
     * Gets the group id of a position.
     *
     * @param position adapter position
     * @return the group id, -1 for a position outside the list
     */
    public int getCardGroupId(int position) {
        if (position < 0 || position >= getItemCount()) {
            return NO_GROUP;
        }
        return getGroupId(position);
    }

    @Override
    public int getCardType(int position) {
        int count = getItemCount();
        if (position < 0 || position >= count) {
            return CARD_TYPE_NONE;
        }
        int groupId = getGroupId(position);
        boolean isJoinedAbove = position > 0 && getGroupId(position - 1) == groupId;
        boolean isJoinedBelow = position + 1 < count && getGroupId(position + 1) == groupId;
        if (isJoinedAbove) {
            return isJoinedBelow ? CARD_TYPE_MIDDLE : CARD_TYPE_BOTTOM;
        }
        return isJoinedBelow ? CARD_TYPE_TOP : CARD_TYPE_SINGLE;
    }

    /**
     * Draws the item's card for its place in its group and saves the position on the view, where
     * the card item animator reads it after the item has left the adapter.
     *
     * @param holder view holder
     * @param position adapter position
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        int pressedDrawable = 0;
        if (mRecyclerView instanceof HwRecyclerView) {
            pressedDrawable = ((HwRecyclerView) mRecyclerView).getCardDrawableId();
        }
        HnCardEffectUtils.drawCardBackground(holder.itemView, this, position, pressedDrawable);
        holder.itemView.setTag(R.id.save_card_item_position, position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mRecyclerView == recyclerView) {
            mRecyclerView = null;
        }
    }
}
