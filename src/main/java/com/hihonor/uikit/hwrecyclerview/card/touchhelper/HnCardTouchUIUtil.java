/*
 * Draws a dragged item by moving it with translation and raising its elevation above every other
 * child while the drag is active. On the first active frame, onDraw stores the view's original
 * elevation in a tag. clearView puts that elevation back and resets translation, so the two
 * methods share the tag across a drag. The single INSTANCE holds no state.
 */
package com.hihonor.uikit.hwrecyclerview.card.touchhelper;

import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import ids.ViewTagIds;

/**
 * 安排Canvas和view，实现拖拽卡片的立体效果
 */
class HnCardTouchUIUtil implements HnItemTouchUIUtil {
    static final HnItemTouchUIUtil INSTANCE = new HnCardTouchUIUtil();

    private static float getMaxOtherElevation(RecyclerView recyclerView, View ignoredView) {
        int childCount = recyclerView.getChildCount();
        // Starts at zero, so with no other children, or only non-positive elevations, the dragged
        // view is lifted to 1.
        float max = 0.0F;
        for (int i = 0; i < childCount; i++) {
            View currentView = recyclerView.getChildAt(i);
            if (currentView != ignoredView) {
                float currentElevation = ViewCompat.getElevation(currentView);
                if (currentElevation > max) {
                    max = currentElevation;
                }
            }
        }
        return max;
    }

    @Override
    public void clearView(View view) {
        Object tag = view.getTag(ViewTagIds.previousElevation);
        if (tag instanceof Float) {
            ViewCompat.setElevation(view, (Float) tag);
        }
        // The tag is cleared even when it holds no Float, so the next drag raises the view afresh.
        view.setTag(ViewTagIds.previousElevation, null);
        view.setTranslationX(0.0F);
        view.setTranslationY(0.0F);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, View view,
        float dX, float dY, int state, boolean isCurrentlyActive) {
        // The tag doubles as a once-per-drag flag: with others at most 4, the view goes to 5 once,
        // and later frames only translate.
        if (isCurrentlyActive && view.getTag(ViewTagIds.previousElevation) == null) {
            float originalElevation = ViewCompat.getElevation(view);
            float newElevation = 1f + getMaxOtherElevation(recyclerView, view);
            ViewCompat.setElevation(view, newElevation);
            view.setTag(ViewTagIds.previousElevation, originalElevation);
        }
        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
    }

    @Override
    public void onSelected(View view) {
    }
}
