package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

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

    public String getHonorWidgetName() {
        return HwRecyclerView.class.getName();
    }
}
