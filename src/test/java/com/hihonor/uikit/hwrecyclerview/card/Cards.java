/*
 * A card adapter built from a list of group ids, one item per id, whose rows are 50 px TextViews.
 * show() puts it on an HwRecyclerView in a fresh Robolectric activity. The static helpers advance
 * the paused main looper and read back what the cards' HnCardDrawable backgrounds draw. shapes()
 * reads every adapter position, so every row must be laid out when it is called.
 */
package com.hihonor.uikit.hwrecyclerview.card;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.card.adapter.HnAbsCardAdapter;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A caller's card adapter (rows of 50 px, one group id each) on an HwRecyclerView. */
class Cards extends HnAbsCardAdapter<RecyclerView.ViewHolder> {
    /**
     * Group id per adapter position, copied into an ArrayList, which unlike Arrays.asList can grow
     * and shrink.
     */
    final List<Integer> groups;

    Cards(Integer... groups) {
        this.groups = new ArrayList<>(Arrays.asList(groups));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getGroupId(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size − 1.
        return groups.get(position);
    }

    @Override
    public int getDividerPaddingStart(int position) {
        return -1;
    }

    @Override
    public int getDividerPaddingEnd(int position) {
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // 50 px rows, which the drag test relies on when it aims touches at the middles of rows.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText("group " + groups.get(position));
        // The text is set here; the base binding then runs, and this class never sets the
        // background that card() reads.
        super.onBindViewHolder(holder, position);
    }

    HwRecyclerView show() {
        // setup() takes the activity through create, start and resume, so the list gets attached
        // to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HwRecyclerView list = new HwRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(this);
        activity.setContentView(list);
        // Runs the looper tasks already due, so the list is laid out and its holders exist when
        // show() returns.
        run(0);
        return list;
    }

    static void run(long millis) {
        // Advances the paused main looper's clock by millis and runs each task due by then; 0 runs
        // only the tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static HnCardDrawable card(RecyclerView list, int position) {
        // An unlaid position gives a null holder and a NullPointerException; a background of
        // another type throws ClassCastException.
        return (HnCardDrawable) list.findViewHolderForAdapterPosition(position).itemView.getBackground();
    }

    /** The height down to which a card's background draws itself. */
    static float drawnHeight(View view) {
        RectF drawn = new RectF();
        Drawable background = view.getBackground();
        background.setBounds(0, 0, view.getWidth(), view.getHeight());
        // Canvas without a bitmap that keeps path bounds. Each drawPath overwrites drawn, so the
        // last path drawn decides, and 0 comes back if none is drawn.
        background.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(drawn, true);
            }
        });
        return drawn.bottom;
    }

    /** Each shown card's type, and whether its top and bottom are rounded, as "type:TB". */
    static String shapes(RecyclerView list) {
        StringBuilder shapes = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            HnCardDrawable card = card(list, i);
            float[] radii = card.getCornerRadii();
            // radii holds x/y pairs clockwise from the top-left corner: index 0 is the top-left x
            // radius and 4 the bottom-right x radius, one corner standing for each edge.
            shapes.append(card.getCardType()).append(':').append(radii[0] > 0 ? 'T' : '-')
                    .append(radii[4] > 0 ? 'B' : '-').append(' ');
        }
        // trim drops the space after the last entry.
        return shapes.toString().trim();
    }
}
