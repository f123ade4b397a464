package com.hihonor.uikit.hnblurbasepattern.widget;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Binds a pattern's content list to its blur: content scrolled under the top bar (the list is not
 * at its top) turns the top blur on, content under the bottom bar (the list can scroll on down)
 * turns the bottom blur on.
 */
public final class HnPatternHelper {
    private HnPatternHelper() {
    }

    public static void bindListView(final ListView listView, final HnBlurBasePattern pattern) {
        pattern.setContentView(listView);
        // A ListView reports its scrolls and each layout through onScrollChanged.
        listView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) ->
                pattern.updateBlurState(listView.canScrollList(-1), listView.canScrollList(1)));
        pattern.updateBlurState(listView.canScrollList(-1), listView.canScrollList(1));
    }

    public static void bindRecyclerView(final RecyclerView recyclerView, final HnBlurBasePattern pattern) {
        pattern.setContentView(recyclerView);
        // onScrolled also runs after each layout, with no distance.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                pattern.updateBlurState(view.canScrollVertically(-1), view.canScrollVertically(1));
            }
        });
        pattern.updateBlurState(recyclerView.canScrollVertically(-1), recyclerView.canScrollVertically(1));
    }
}
