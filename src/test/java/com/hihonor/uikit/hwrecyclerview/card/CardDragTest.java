/*
 * Drives a long-press drag through an HnItemTouchHelper on one group of four cards. It feeds touch
 * events by hand and checks the card's lift, its swap with the next card, its set-down, and the
 * animator's move listener. It also calls HnCardItemTouchCallback.onMoved directly to see which
 * rows get a payload rebind, and checks the change duration the animator derives from a drop's
 * distance. Events of one gesture share the down time kept in downTime, and each event is followed
 * by 20 ms of looper time and a draw, so the helper's animations advance between events. Rows are
 * 50 px, so y = 25 is the middle of the first card and y = 75 the middle of the second.
 */
package com.hihonor.uikit.hwrecyclerview.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.card.touchhelper.HnCardItemAnimator;
import com.hihonor.uikit.hwrecyclerview.card.touchhelper.HnCardItemTouchCallback;
import com.hihonor.uikit.hwrecyclerview.card.touchhelper.HnItemTouchHelper;
import com.hihonor.uikit.hwrecyclerview.card.touchhelper.HnSingleCardGroupTouchCallback;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A long-press drag with an HnItemTouchHelper and a caller's callback subclass. */
@RunWith(RobolectricTestRunner.class)
public class CardDragTest {
    /**
     * All four items are in group 1, so the cards stay one group whatever order a drag leaves them
     * in.
     */
    private final Cards cards = new Cards(1, 1, 1, 1);
    /**
     * Built when the test instance is made, before the test body runs, so the four rows are
     * already laid out.
     */
    private final HwRecyclerView list = cards.show();
    /**
     * Canvas backed by a bitmap, for drawing the list after each event; at 200 px tall it holds
     * all four 50 px rows.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
    /**
     * Records the move listener's calls, each as start or end plus whether the holder was the
     * dragged card.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set only on ACTION_DOWN and reused for the later events, so the moves and the up read as one
     * gesture.
     */
    private long downTime;

    private void touch(int action, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Every event is at x = 100; only y changes. Running 20 ms of the looper and drawing after
        // each event lets scheduled work and drawable animations catch up before the next event.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, y, 0));
        Cards.run(20);
        list.draw(canvas);
    }

    @Test
    public void longPressDragMovesTheCardAndSetsItDown() {
        View dragged = list.getChildAt(0);
        View next = list.getChildAt(1);
        HnCardItemAnimator animator = new HnCardItemAnimator(list.getContext());
        animator.addCardItemMoveListener(new HnCardItemAnimator.HnCardItemMoveListener() {
            @Override
            public void onCardMoveStart(RecyclerView.ViewHolder viewHolder) {
                heard.add("start " + (viewHolder.itemView == dragged));
            }

            @Override
            public void onCardMoveEnd(RecyclerView.ViewHolder viewHolder) {
                heard.add("end " + (viewHolder.itemView == dragged));
            }
        });
        list.setItemAnimator(animator);
        // A one-element array, so the interpolator lambda can set a flag that the test reads
        // afterwards.
        boolean[] isInterpolated = new boolean[1];
        new HnItemTouchHelper(new HnSingleCardGroupTouchCallback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag up or down only; the swipe flags are 0.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
                // Only the move is told to the adapter; the group list stays as it is, which reads
                // the same either way since every item is group 1.
                cards.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public android.view.animation.Interpolator getRecoverAnimatorInterpolator(RecyclerView recyclerView) {
                // Identity interpolator that records that the set-down animation asked for it.
                return input -> {
                    isInterpolated[0] = true;
                    return input;
                };
            }
        }).attachToRecyclerView(list);

        // Down in the middle of the first card; the 1000 ms run lets the long press fire and the
        // select animation finish.
        touch(MotionEvent.ACTION_DOWN, 25);
        Cards.run(1000);
        list.draw(canvas);
        // Lifted: the select animation, above its neighbours, all corners round.
        assertTrue(dragged.getScaleX() > 1f);
        assertEquals(1f, dragged.getElevation(), 0f);
        assertEquals("1:TB", Cards.shapes(list).substring(0, 4));

        // 45 px down covers 90% of the next card, past the callback's 80% drop threshold: they swap; the
        // next card is redrawn for the top, the dragged one floats with all corners round.
        touch(MotionEvent.ACTION_MOVE, 50);
        touch(MotionEvent.ACTION_MOVE, 70);
        // Dropping 45 px into the second row has moved the card to position 1.
        assertEquals(1, list.getChildAdapterPosition(dragged));
        assertEquals(45f, dragged.getTranslationY() + dragged.getTop(), 0f);
        assertEquals("1:T- 1:TB 2:-- 3:-B", Cards.shapes(list));
        // The card that was second is now laid out first.
        assertEquals(next, list.getChildAt(0));

        touch(MotionEvent.ACTION_UP, 70);
        Cards.run(1000);
        // Set down with the callback's interpolator, taking the middle shape of its new place.
        assertTrue(isInterpolated[0]);
        assertEquals(0f, dragged.getElevation(), 0f);
        assertEquals(0f, dragged.getTranslationY(), 0f);
        assertEquals(1f, dragged.getScaleX(), 0f);
        assertEquals("1:T- 2:-- 2:-- 3:-B", Cards.shapes(list));

        // A change of the card while it is lifted is told to the animator's move listeners.
        touch(MotionEvent.ACTION_DOWN, 75);
        // y = 75 lands on the dragged card in its new row; the run lifts it again before its item
        // is changed.
        Cards.run(1000);
        list.draw(canvas);
        cards.notifyItemChanged(1);
        Cards.run(1000);
        assertEquals("[start true, end true]", heard.toString());
        assertEquals(0f, dragged.getElevation(), 0f);
    }

    /** The positions HnCardItemTouchCallback.onMoved rebinds with a payload, the data already swapped. */
    private static List<Integer> spacersRebound(Cards moved, int from, int to) {
        // Each case lays out a new list in its own activity, so holders and observers don't carry
        // over between cases.
        HwRecyclerView movedList = moved.show();
        List<Integer> rebound = new ArrayList<>();
        // Only range changes with a non-null payload are recorded, by their start position.
        moved.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                if (payload != null) {
                    rebound.add(positionStart);
                }
            }
        });
        // The flags and onMove are filled in only to make the callback concrete. onMoved gets the
        // holder now at to as the moved one and the holder at from as the target, with x and y 0,
        // matching data that is already swapped.
        new HnCardItemTouchCallback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
                return false;
            }
        }.onMoved(movedList, movedList.findViewHolderForAdapterPosition(to), from,
                movedList.findViewHolderForAdapterPosition(from), to, 0, 0);
        return rebound;
    }

    @Test
    public void dropRules() {
        // The card above the move is rebound only when the move changes whether a group ends there.
        assertEquals("[]", spacersRebound(new Cards(1, 2, 2, 3), 1, 2).toString());
        // Before the swap the list was 1,2,1,3: row 0 was followed by group 2 and ended its group.
        // After the swap it is followed by group 1 and doesn't, so row 0 is rebound. Swapping the
        // two group 2 rows above changes nothing, so nothing is rebound.
        assertEquals("[0]", spacersRebound(new Cards(1, 1, 2, 3), 1, 2).toString());
        // Before: 1,1,2,3, with row 0 not a group end; after: 1,2,1,3, where it is one.
        assertEquals("[0]", spacersRebound(new Cards(1, 2, 1, 3), 2, 1).toString());

        // The change after a drop lasts 105 ms for one step, 22 ms more for each further step.
        HnCardItemAnimator animator = new HnCardItemAnimator(list.getContext());
        // Three steps from 2 to 5: 105 + 2 × 22 = 149 ms.
        animator.setChangeDuration(2, 5);
        assertEquals(149, animator.getChangeDuration());
        animator.setChangeDuration(4, 3);
        // One step, in the other direction, gives the base 105 ms.
        assertEquals(105, animator.getChangeDuration());
    }
}
