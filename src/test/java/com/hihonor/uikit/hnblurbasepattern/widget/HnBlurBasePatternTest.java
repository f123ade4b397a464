package com.hihonor.uikit.hnblurbasepattern.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HnBlurBasePatternTest {
    private final StringBuilder heard = new StringBuilder();
    private Activity activity;
    private HnBlurBasePattern pattern;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pattern = new HnBlurBasePattern(activity);
        pattern.setBackgroundColor(Color.WHITE);
        pattern.setBlurCallBack(new HnBlurCallBack() {
            public void topBlurEnabled() { heard.append("top on;"); }
            public void topBlurDisabled() { heard.append("top off;"); }
            public void bottomBlurEnabled() { heard.append("bottom on;"); }
            public void bottomBlurDisabled() { heard.append("bottom off;"); }
        });
    }

    /** A 50 px bar above the list, as the app's screens put the toolbar. */
    private void showUnderBar(View list) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new View(activity), new LinearLayout.LayoutParams(-1, 50));
        column.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        pattern.addView(column);
        activity.setContentView(pattern);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(), Bitmap.Config.ARGB_8888);
        pattern.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void listScrolledUnderTheBarsTurnsTheirBlurOnAndBackOff() {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Collections.nCopies(40, "item")));
        HnPatternHelper.bindListView(list, pattern);
        pattern.setBlurMaskColor(Color.BLUE);
        pattern.setMaskColorAlpha(0.5f);
        showUnderBar(list);
        assertEquals("bottom on;", heard.toString());
        assertEquals(Color.WHITE, pixel(10, 10));

        list.scrollListBy(30);
        list.scrollListBy(30);
        idle();
        assertEquals("bottom on;top on;", heard.toString());
        // Blue at half opacity over white, in the bar above the list.
        int bar = pixel(10, 10);
        assertEquals(127, Color.red(bar), 1);
        assertEquals(255, Color.blue(bar));

        list.setSelection(0);
        idle();
        list.setSelection(39);
        idle();
        assertEquals("bottom on;top on;top off;top on;bottom off;", heard.toString());
    }

    @Test
    public void recyclerViewScrolledUnderTheTopBarTurnsTopBlurOnAndBackOff() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(-1, 60));
                return new RecyclerView.ViewHolder(item) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 40; }
        });
        HnPatternHelper.bindRecyclerView(list, pattern);
        showUnderBar(list);
        list.scrollBy(0, 40);
        idle();
        list.scrollBy(0, -40);
        idle();
        assertEquals("bottom on;top on;top off;", heard.toString());
    }
}
