package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;

/**
 * The kit's RecyclerView: the list that card adapters, card animators and the alphabet index
 * build on.
 */
public class HwRecyclerView extends RecyclerView {
    private static final int NO_BLUR = -1;

    public HwRecyclerView(Context context) {
        this(context, null);
    }

    public HwRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.hwRecyclerViewStyle);
    }

    public HwRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets the blur grade of the backdrop behind this list's cards.
     *
     * @return blur grade, -1 when the cards are not blurred (this list draws them plain)
     */
    public int getViewBlurGrade() {
        return NO_BLUR;
    }

    /**
     * Gets the drawable a card of this list shows while it is pressed.
     *
     * @return drawable resource id
     */
    public int getCardDrawableId() {
        return R.drawable.hwrecyclerview_card_pressed;
    }

    /**
     * In a parent that scrolls (an unspecified height, such as a list item) the list is as tall
     * as all its items: the parent's height hint would otherwise cut the cards off.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Lays out the items, then keeps each card's saved position (save_card_item_position) at the
     * position it holds now: items pushed up or down are not bound again, and the card item
     * animator reads the saved position of an item once it has left the adapter.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            if (position != NO_POSITION && child.getTag(R.id.save_card_item_position) != null) {
                child.setTag(R.id.save_card_item_position, position);
            }
        }
    }

    public String getHonorWidgetName() {
        return HwRecyclerView.class.getName();
    }
}
