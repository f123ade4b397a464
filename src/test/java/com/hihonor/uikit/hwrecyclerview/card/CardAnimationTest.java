/*
 * Exercises HnCardDefaultItemAnimator on an HwRecyclerView built by Cards with groups 1, 1, 1, 2.
 * Each test changes cards.groups and calls the matching animator method, then drives the main
 * looper: frames() runs six tasks to look mid-animation, and Cards.run(1000) lets the animation
 * finish. Expand, collapse and appear calls come after the data change. settle checks that the
 * animator has stopped and that the listener last reported true. It also checks that every child
 * is back at alpha 1 with no translation and no clip, that each child's drawn height is 50, and
 * that Cards.shapes matches.
 */
package com.hihonor.uikit.hwrecyclerview.card;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** HnCardDefaultItemAnimator on an HwRecyclerView with an HnAbsCardAdapter. */
@RunWith(RobolectricTestRunner.class)
public class CardAnimationTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from a fresh list with
     * groups 1, 1, 1, 2.
     */
    private final Cards cards = new Cards(1, 1, 1, 2);
    private final HwRecyclerView list = cards.show();
    private final HnCardDefaultItemAnimator animator = new HnCardDefaultItemAnimator(list, list.getContext());
    /**
     * Values passed to the animator listener, in order; settle reads only the last one.
     */
    private final List<Boolean> heard = new ArrayList<>();

    private void settle(String shapes) {
        Cards.run(1000);
        assertFalse(animator.isRunning());
        // get(size - 1) throws when nothing was heard, so settle needs the listener to be set, as
        // every test that calls settle does.
        assertEquals(Boolean.TRUE, heard.get(heard.size() - 1));
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            assertEquals(1f, view.getAlpha(), 0f);
            assertEquals(0f, view.getTranslationY(), 0f);
            assertNull(view.getClipBounds());
        }
        assertEquals(shapes, Cards.shapes(list));
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(50f, Cards.drawnHeight(list.getChildAt(i)), 0f);
        }
    }

    /** Runs the first frames of an animation. */
    private void frames() {
        for (int i = 0; i < 6; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
    }

    @Test
    public void cardsAnimateInAndOutAndKeepTheirGroupShapes() {
        list.setItemAnimator(animator);
        animator.setCardItemAnimatorListener(heard::add);

        // Two new entries at indexes 3 and 4 match expandCardItems(3, 2).
        cards.groups.add(3, 1);
        cards.groups.add(4, 1);
        animator.expandCardItems(3, 2);
        settle("1:T- 2:-- 2:-- 2:-- 3:-B 0:TB");

        // Clearing subList(1, 4) removes the entries at 1, 2 and 3, matching collapseCardItems(1,
        // 3).
        cards.groups.subList(1, 4).clear();
        animator.collapseCardItems(1, 3);
        settle("1:T- 3:-B 0:TB");

        cards.groups.add(2, 3);
        animator.dynamicAppearCardItems(2, 1);
        settle("1:T- 3:-B 0:TB 0:TB");

        animator.dynamicDisappearCardItems(0, 2);
        cards.groups.subList(0, 2).clear();
        settle("0:TB 0:TB");
    }

    @Test
    public void aGroupOfItsOwnScalesWhileCardsOfAGroupUnfold() {
        list.setItemAnimator(animator);
        // The new entry lands at adapter position 4 and appears on its own, so it scales without a
        // clip. An entry inserted at 1 joins an existing group, so it is clipped instead of
        // scaled.
        cards.groups.add(5);
        animator.dynamicAppearCardItems(4, 1);
        frames();
        View own = list.findViewHolderForAdapterPosition(4).itemView;
        assertTrue(own.getScaleX() < 1f);
        assertNull(own.getClipBounds());
        Cards.run(1000);

        cards.groups.add(1, 1);
        animator.dynamicAppearCardItems(1, 1);
        frames();
        View joined = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(1f, joined.getScaleX(), 0f);
        assertNotNull(joined.getClipBounds());
        Cards.run(1000);

        // Disappearing items are told before the data lets them go.
        View gone = list.findViewHolderForAdapterPosition(5).itemView;
        animator.dynamicDisappearCardItems(5, 1);
        cards.groups.remove(5);
        frames();
        assertTrue(gone.getScaleX() < 1f);
        Cards.run(1000);

        gone = list.findViewHolderForAdapterPosition(1).itemView;
        animator.dynamicDisappearCardItems(1, 1);
        cards.groups.remove(1);
        frames();
        assertNotNull(gone.getClipBounds());
    }

    @Test
    public void removalsAndAdditionsInOnePassFinishTogether() {
        // A disappearance at 0 and an appearance at 3 run in the same pass; settle sees one final
        // true for both.
        list.setItemAnimator(animator);
        animator.setCardItemAnimatorListener(heard::add);
        animator.dynamicDisappearCardItems(0, 1);
        cards.groups.remove(0);
        cards.groups.add(2);
        animator.dynamicAppearCardItems(3, 1);
        settle("1:T- 3:-B 1:T- 3:-B");
    }

    @Test
    public void endingAnimationsStopsCardsMidFlight() {
        list.setItemAnimator(animator);
        animator.setCardItemAnimatorListener(heard::add);
        cards.groups.add(1, 1);
        animator.dynamicAppearCardItems(1, 1);
        cards.groups.add(3);
        animator.dynamicAppearCardItems(5, 1);
        frames();
        // Ends both appearances after six frames; position 5 is then at full scale, and settle
        // still passes.
        animator.endAnimations();
        assertFalse(animator.isRunning());
        assertEquals(1f, list.findViewHolderForAdapterPosition(5).itemView.getScaleX(), 0f);
        settle("1:T- 2:-- 2:-- 3:-B 0:TB 0:TB");
    }

    @Test
    public void aCollapseAfterADisappearanceAtTheTopClipsItsCardToTheEnd() {
        // Once the top card is gone, collapsing item 1 animates its clip.
        list.setItemAnimator(animator);
        animator.dynamicDisappearCardItems(0, 1);
        cards.groups.remove(0);
        Cards.run(1000);

        View gone = list.findViewHolderForAdapterPosition(1).itemView;
        cards.groups.remove(1);
        animator.collapseCardItems(1, 1);
        frames();
        // Starts at the full height, so a clip lowers it. If no clip ever appears, it stays at the
        // height and the corner-radius check fails.
        int lowest = gone.getHeight();
        for (int i = 0; i < 100 && animator.isRunning(); i++) {
            shadowOf(getMainLooper()).runOneTask();
            if (gone.getClipBounds() != null) {
                lowest = Math.min(lowest, gone.getClipBounds().bottom);
            }
        }
        assertTrue(lowest < list.getResources().getDimension(R.dimen.magic_corner_radius_listcard));
    }
}
