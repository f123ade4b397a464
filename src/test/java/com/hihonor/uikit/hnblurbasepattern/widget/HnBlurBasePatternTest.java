/*
 * Checks the blur callbacks and drawing of HnBlurBasePattern under Robolectric's native graphics.
 * setUp builds an activity and a black-backed pattern whose callback appends to heard, so each
 * test reads the order of top and bottom enable and disable events as one string. Helpers place a
 * list under a 50 px bar or under a bottom container inside the pattern, bind lists through
 * HnPatternHelper, and idle the main looper so layout and posted work run. draw() renders the
 * pattern to a bitmap whose pixels are compared with expected colours. One test gives the display
 * a navigation bar through Robolectric's SystemUi shadow and restores it afterwards.
 */
package com.hihonor.uikit.hnblurbasepattern.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hnblurbasepattern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which every getPixel assertion
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HnBlurBasePatternTest {
    /**
     * Callback events in arrival order, for example "bottom on;top on;".
     */
    private final StringBuilder heard = new StringBuilder();
    private Activity activity;
    private HnBlurBasePattern pattern;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pattern = new HnBlurBasePattern(activity);
        // A black background makes uncovered pixels read as Color.BLACK, the baseline for the bar
        // check before scrolling.
        pattern.setBackgroundColor(Color.BLACK);
        pattern.setBlurCallBack(new HnBlurCallBack() {
            public void topBlurEnabled() { heard.append("top on;"); }
            public void topBlurDisabled() { heard.append("top off;"); }
            public void bottomBlurEnabled() { heard.append("bottom on;"); }
            public void bottomBlurDisabled() { heard.append("bottom off;"); }
        });
    }

    /** A 50 px bar above the list, as the app's screens put the toolbar. */
    private void showUnderBar(View list) {
        // The bar occupies y 0 to 50; the list gets the remaining height through a height of 0
        // with weight 1.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        pattern.addView(column);
        activity.setContentView(pattern);
        idle();
    }

    private void idle() {
        // Runs every queued main-looper task, so layout passes and posted scroll callbacks finish
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap draw() {
        // The pattern must already be laid out; a width or height of 0 would make createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(), Bitmap.Config.ARGB_8888);
        pattern.draw(new Canvas(bitmap));
        return bitmap;
    }

    private ListView list() {
        // Forty rows, more than fit on screen, so the list can scroll in both directions.
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                Collections.nCopies(40, "item")));
        HnPatternHelper.bindListView(list, pattern);
        return list;
    }

    /** The list fills the pattern; the bottom bar lies over its end, as the kit lays them out. */
    private void showOverList(ListView list, HnBlurBottomContainer container, int height) {
        pattern.addView(list);
        // The container is anchored at the bottom; WRAP_CONTENT lets it size to its children, or a
        // fixed height can be given.
        pattern.addView(container,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        activity.setContentView(pattern);
        idle();
    }

    /** Robolectric's system UI has no navigation bar unless told so, and no public switch. */
    private static void setNavigationBar(String behavior) throws Exception {
        // Gets the default display's SystemUi, reads the named static field (for example
        // THREE_BUTTON_NAVIGATION), and passes its value to setNavigationBarBehavior, using the
        // field's type as the parameter type.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = systemUi.getMethod("systemUiForDefaultDisplay");
        Field value = systemUi.getField(behavior);
        Method set = systemUi.getMethod("setNavigationBarBehavior", value.getType());
        for (AccessibleObject member : new AccessibleObject[]{forDisplay, set, value}) {
            member.setAccessible(true);
        }
        set.invoke(forDisplay.invoke(null), value.get(null));
    }

    @Test
    public void listScrolledUnderTheBarsTurnsTheirBlurOnAndBackOff() {
        ListView list = list();
        // A blue mask at alpha 0.5 makes the top blur visible in the bar's pixels once it turns
        // on.
        pattern.setBlurMaskColor(Color.BLUE);
        pattern.setMaskColorAlpha(0.5f);
        showUnderBar(list);
        // At first only the bottom fires, because the list starts at row 0 and its rows run past
        // the bottom edge.
        assertEquals("bottom on;", heard.toString());
        assertEquals(Color.BLACK, draw().getPixel(10, 10));

        // Two 30 px scrolls, 60 px in total, move content under the bar and turn the top blur on.
        list.scrollListBy(30);
        list.scrollListBy(30);
        idle();
        assertEquals("bottom on;top on;", heard.toString());
        // Blue at half opacity over black, in the bar above the list.
        int bar = draw().getPixel(10, 10);
        assertEquals(0, Color.red(bar));
        // A tolerance of 1 covers 0.5 × 255 = 127.5 rounding to either 127 or 128.
        assertEquals(128, Color.blue(bar), 1);

        // Jumping to row 0 turns top off. Jumping to row 39 turns top on again and, with nothing
        // left below, turns bottom off.
        list.setSelection(0);
        idle();
        list.setSelection(39);
        idle();
        assertEquals("bottom on;top on;top off;top on;bottom off;", heard.toString());
    }

    @Test
    public void recyclerViewScrolledUnderTheTopBarTurnsTopBlurOnAndBackOff() {
        // Forty rows of 60 px make 2400 px of content. Scrolling 40 px down and back gives top on,
        // then top off.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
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

    @Test
    public void bottomBarOverAListDrawsItsDividerWhileContentIsUnderIt() {
        ListView list = list();
        HnBlurBottomContainer container = new HnBlurBottomContainer(activity);
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        container.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        showOverList(list, container, ViewGroup.LayoutParams.WRAP_CONTENT);
        // top is the container's first row, where the divider is drawn; the red content starts one
        // row lower.
        int top = container.getTop();
        int middle = pattern.getWidth() / 2;
        Bitmap bitmap = draw();
        assertEquals("bottom on;", heard.toString());
        assertEquals(activity.getColor(R.color.hn_blur_divider_color), bitmap.getPixel(middle, top));
        assertEquals(Color.RED, bitmap.getPixel(middle, top + 1));
        // The top corners are rounded off.
        assertNotEquals(Color.RED, bitmap.getPixel(1, top + 1));
        assertEquals(Color.RED, bitmap.getPixel(1, container.getBottom() - 1));

        // Once the list reaches its last row, bottom turns off and the divider row shows the red
        // content instead.
        list.setSelection(39);
        idle();
        assertEquals("bottom on;top on;bottom off;", heard.toString());
        assertEquals(Color.RED, draw().getPixel(middle, top));
    }

    @Test
    public void bottomMaskIsTheCardColourBehindAnEmptyBarAndTheToolbarColourBehindAFilledOne() {
        HnBlurBottomContainer container = new HnBlurBottomContainer(activity);
        showOverList(list(), container, 40);
        // The container is fixed at 40 px, so y is its middle row. When empty it shows the card
        // background; after a child is added it shows the toolbar background.
        int y = container.getTop() + 20;
        assertEquals(activity.getColor(R.color.magic_color_bg_cardview), draw().getPixel(10, y));

        container.addView(new View(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
        idle();
        assertEquals(activity.getColor(R.color.magic_toolbar_bg), draw().getPixel(10, y));
    }

    @Test
    public void transparentNavigationKeepsTheBarTransparentAndItsContentAboveTheNavigationBar()
            throws Exception {
        // Three-button navigation is set before the activity is built, so its window insets
        // include a bar. The finally block restores NO_NAVIGATION_BAR for other tests.
        setNavigationBar("THREE_BUTTON_NAVIGATION");
        try {
            Activity withBar = Robolectric.buildActivity(Activity.class).setup().get();
            // Both containers get a red background attribute, and the second also sets
            // hnTransparentNav to false. Ten pixels above the bottom, the left one reads 0 (fully
            // transparent) even after red is set again, while the right one reads red.
            HnBlurBottomContainer transparent = new HnBlurBottomContainer(withBar, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.background, "#FFFF0000").build());
            HnBlurBottomContainer opaque = new HnBlurBottomContainer(withBar, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.background, "#FFFF0000")
                    .addAttribute(R.attr.hnTransparentNav, "false").build());
            View content = new View(withBar);
            transparent.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
            transparent.setBackgroundColor(Color.RED);
            pattern = new HnBlurBasePattern(withBar);
            pattern.addView(transparent, new FrameLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.LEFT));
            pattern.addView(opaque, new FrameLayout.LayoutParams(100, 40, Gravity.BOTTOM | Gravity.RIGHT));
            withBar.setContentView(pattern);
            idle();
            Bitmap bitmap = draw();
            assertEquals(0, bitmap.getPixel(50, pattern.getHeight() - 10));
            assertEquals(Color.RED, bitmap.getPixel(pattern.getWidth() - 50, pattern.getHeight() - 10));
            // The content's bottom equals the container height minus the navigation bar inset, so
            // the container keeps its content above the bar.
            int navigationBar = pattern.getRootWindowInsets()
                    .getInsets(WindowInsets.Type.navigationBars()).bottom;
            assertNotEquals(0, navigationBar);
            assertEquals(transparent.getHeight() - navigationBar, content.getBottom());
        } finally {
            setNavigationBar("NO_NAVIGATION_BAR");
        }
    }
}
