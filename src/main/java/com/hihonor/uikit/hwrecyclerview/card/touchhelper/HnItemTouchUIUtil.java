package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import androidx.recyclerview.widget.ItemTouchUIUtil;

/**
 * Draws the view an {@link HnItemTouchHelper} drags: onDraw, onDrawOver, clearView and onSelected,
 * as RecyclerView's ItemTouchUIUtil declares them.
 */
public interface HnItemTouchUIUtil extends ItemTouchUIUtil {
}
