package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The kit's list with pinned section headers. This project holds only the part that its subclass
 * {@link HwAlphaIndexerRecyclerView} builds on.
 */
public class PinnedHeaderRecyclerView extends HwRecyclerView {
    public PinnedHeaderRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
