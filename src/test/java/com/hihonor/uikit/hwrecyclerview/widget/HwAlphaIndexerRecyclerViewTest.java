/*
 * Tests the alphabet index of HwAlphaIndexerRecyclerView by drawing the view onto a recording
 * Canvas that keeps each text with its colour and place, then touching where a label was drawn.
 * NamesAdapter supplies five 100 px rows per section and answers the SectionIndexer calls. It also
 * appends each label the index reports to indexed, which the tests compare in order. show() gives
 * the list a chosen height inside a FrameLayout, and that height decides how many index rows fit
 * and whether the index is reduced. Every touch is followed by a main-looper idle, so scrolling
 * and redraws are done before the next assertion.
 */
package com.hihonor.uikit.hwrecyclerview.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HwAlphaIndexerRecyclerViewTest {
    /**
     * Opaque colours equal to the attribute values given in the first test, so drawn paint colours
     * can be compared with them.
     */
    private static final int INACTIVE = 0xFF000010;
    private static final int ACTIVE = 0xFF000020;
    private static final int SELECTED = 0xFF000030;
    private static final int OVERLAY_TEXT = 0xFF000050;
    /**
     * Section n starts at position n × 5 in NamesAdapter.
     */
    private static final int ITEMS_PER_SECTION = 5;

    /**
     * Labels passed to onIndexed, in the order they arrive.
     */
    private final List<String> indexed = new ArrayList<>();

    @Test
    public void indexScrollsToSectionShowsOverlayAndTellsAdapter() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hnAlphaScrollerInactiveTextColor, "#ff000010")
                .addAttribute(R.attr.hnAlphaScrollerActiveTextColor, "#ff000020")
                .addAttribute(R.attr.hnAlphaScrollerSelectedTextColor, "#ff000030")
                .addAttribute(R.attr.hnOverlaySectionTextColor, "#ff000050").build();
        // At full height all 27 labels fit unreduced; DIGIT_LABEL is the last section, after Z.
        HwAlphaIndexerRecyclerView list = show(attrs, ViewGroup.LayoutParams.MATCH_PARENT,
                "A", "B", "D", "M", "Z", HwAlphaIndexerRecyclerView.DIGIT_LABEL);
        List<Text> index = draw(list);
        assertEquals(SELECTED, find(index, "A", SELECTED).color); // the first visible item's section
        // B is a section, so it is drawn active; C is not one, so it is drawn inactive.
        assertEquals(ACTIVE, find(index, "B", ACTIVE).color);
        assertEquals(INACTIVE, find(index, "C", INACTIVE).color);

        Text d = find(index, "D", ACTIVE);
        Text m = find(index, "M", ACTIVE);
        // The place where D was drawn serves as the touch point.
        assertTrue(list.isPointInsideAlphaScroller(d.x, d.y));
        touch(list, MotionEvent.ACTION_DOWN, d.x, d.y);
        // Touch-down alone scrolls: D is section 2, which starts at position 10.
        assertEquals(2 * ITEMS_PER_SECTION, firstVisible(list));
        touch(list, MotionEvent.ACTION_MOVE, m.x, m.y);
        touch(list, MotionEvent.ACTION_UP, m.x, m.y);
        // M is section 3, which starts at position 15.
        assertEquals(3 * ITEMS_PER_SECTION, firstVisible(list));
        assertEquals(Arrays.asList("D", "M"), indexed);
        List<Text> shown = draw(list);
        // After the lift, M stays selected and its overlay is still drawn in the overlay colour.
        find(shown, "M", SELECTED);
        find(shown, "M", OVERLAY_TEXT);

        // Idling for the dismiss delay hides the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlphaIndexScroller.DISMISS_DELAY_MS));
        assertTrue(draw(list).stream().noneMatch(text -> text.color == OVERLAY_TEXT));

        // A drag outside the index scrolls the list as usual.
        assertFalse(list.isPointInsideAlphaScroller(10, d.y));
        // x = 10 is far from the index at the right edge; the drag moves 180 px up in quarter
        // steps and carries the list past position 15.
        drag(list, 10, 200, 10, 20);
        assertTrue(firstVisible(list) > 3 * ITEMS_PER_SECTION);

        // Turning fast scroll off removes the index decoration, so touches where D was drawn no
        // longer index.
        list.setFastScrollEnabled(false);
        assertEquals(0, list.getItemDecorationCount());
        touch(list, MotionEvent.ACTION_DOWN, d.x, d.y);
        touch(list, MotionEvent.ACTION_UP, d.x, d.y);
        assertEquals(2, indexed.size());
        list.setFastScrollEnabled(true);
        // Turning it back on restores the one decoration.
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void touchPicksLetterUnderItAndItsSectionOrTheNextOne() {
        // 27 rows share 270 px: 10 px each, A at 0, B at 10, ... Z at 250, "#" at 260.
        HwAlphaIndexerRecyclerView list = show(null, 270, "B", "D", "F");
        // 5 px from the right edge, inside the index column.
        float x = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, x, 25); // C, no section: D follows
        // Row 2 spans 20 to 30 px. D is section 1 of B, D and F, so the list scrolls to position
        // 5.
        assertEquals(ITEMS_PER_SECTION, firstVisible(list));
        touch(list, MotionEvent.ACTION_MOVE, x, 1); // A: B follows
        // B is section 0, at position 0.
        assertEquals(0, firstVisible(list));
        touch(list, MotionEvent.ACTION_MOVE, x, 265); // "#": nothing follows, the last one
        // F, section 2, stands in for "#", at position 10.
        assertEquals(2 * ITEMS_PER_SECTION, firstVisible(list));
        // The label under the finger is reported, not the section scrolled to.
        assertEquals(Arrays.asList("C", "A", "#"), indexed);
    }

    @Test
    public void shortViewReducesIndexWithGapMarksThatStandForLeftOutLetters() {
        // 195 px holds 16 rows of 12 px: 8 letters kept with 7 gap marks, 13 px a row.
        HwAlphaIndexerRecyclerView list = show(null, 195, "A");
        assertTrue(list.isAlphaScrollerReduce());
        assertEquals("A•E•H•L•P•T•W•#", labels(list));
        float x = list.getWidth() - 5;
        // Rows are 13 px, so the gap mark between A and E spans 13 to 26 px and stands for B, C
        // and D, about 4.3 px each. y = 14 lies 1 px in and picks B; y = 25 lies 12 px in and
        // picks D.
        touch(list, MotionEvent.ACTION_DOWN, x, 14); // top of the gap between A and E
        touch(list, MotionEvent.ACTION_MOVE, x, 25); // its bottom
        assertEquals(Arrays.asList("B", "D"), indexed);

        // 27 rows of 12 px fit in 330 px, but not with a fixed height of 16 px a row: 20 rows.
        HwAlphaIndexerRecyclerView tall = show(null, 330, "A");
        // At 12 px a row the index is not reduced; the fixed-height setting takes effect at once,
        // with no refresh.
        assertFalse(tall.isAlphaScrollerReduce());
        tall.setFixedSectionHeight(true);
        assertTrue(tall.isAlphaScrollerReduce());
        assertEquals("A•D•G•J•M•O•R•U•X•#", labels(tall));
    }

    @Test
    public void starAndGapOptionsTakeEffectOnRefresh() {
        HwAlphaIndexerRecyclerView list = show(null, 195, "A");
        // Setting these two options leaves the drawn labels as they were.
        list.setIncludeStar(true);
        list.setAlphaGapMark(false);
        assertEquals("A•E•H•L•P•T•W•#", labels(list));
        // Re-enabling fast scroll refreshes the index with the new options.
        list.setFastScrollEnabled(true);
        // 28 labels in 16 rows, every row a kept letter.
        assertEquals("*BDEGIKMNPRTVWY#", labels(list));
        // Rows are 195 / 16 ≈ 12.2 px, so B's row spans about 12.2 to 24.4 px. With no gap marks,
        // that row also stands for the dropped C, and y = 20 in its lower half gives C.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 5, 20); // the second half of B's row
        assertEquals(Arrays.asList("C"), indexed);
    }

    private HwAlphaIndexerRecyclerView show(AttributeSet attrs, int height, String... sections) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HwAlphaIndexerRecyclerView list = new HwAlphaIndexerRecyclerView(activity, attrs);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new NamesAdapter(sections));
        FrameLayout root = new FrameLayout(activity);
        // The FrameLayout holds the list at the given height.
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        activity.setContentView(root);
        // Runs pending main-looper tasks, so layout is done before the test touches the view.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static int firstVisible(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled right after dispatch; each touch obtains a new event.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int step = 1; step <= 4; step++) {
            // Four equal steps; for 200 to 20, y goes 155, 110, 65, 20.
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
        }
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private static String labels(View view) {
        // Joins every drawn text in drawing order. In this file it is called only while no overlay
        // shows, and the rows draw no text, so only index labels appear.
        return draw(view).stream().map(text -> text.text).collect(Collectors.joining());
    }

    private static Text find(List<Text> texts, String label, int color) {
        // Takes the first text with both the label and the colour; otherwise it throws an
        // AssertionError naming both, so each find call is itself an assertion.
        return texts.stream().filter(text -> text.text.equals(label) && text.color == color).findFirst()
                .orElseThrow(() -> new AssertionError(label + " not drawn in " + Integer.toHexString(color)));
    }

    /** Draws the view on a canvas that keeps each text drawn with its colour and place. */
    private static List<Text> draw(View view) {
        List<Text> texts = new ArrayList<>();
        // Canvas without a bitmap; only this drawText overload is recorded, and texts drawn
        // through other overloads are not.
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Text(text, paint.getColor(), x, y));
            }
        });
        return texts;
    }

    private record Text(String text, int color, float x, float y) {
    }

    /** Names under the given sections, five to a section; the listener of the index. */
    private final class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements SectionIndexer, AlphaIndexScroller.OnIndexedListener {
        /**
         * The label order; a label's index in this array is its section number.
         */
        private final String[] sections;

        NamesAdapter(String[] sections) {
            this.sections = sections;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = new View(parent.getContext());
            // 100 px rows, five to a section.
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return sections.length * ITEMS_PER_SECTION;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            return section * ITEMS_PER_SECTION;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Integer division: position 12 falls in section 2.
            return position / ITEMS_PER_SECTION;
        }

        @Override
        public void onIndexed(String section) {
            // Appends to the enclosing test's list, which the inner (non-static) class can reach.
            indexed.add(section);
        }
    }
}
