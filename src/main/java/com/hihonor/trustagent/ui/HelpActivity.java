/*
 * Shows a help list of title and content pairs under a blurred toolbar. The string arrays are
 * chosen by whether the device is a tablet, paired by index, and shown in a vertical RecyclerView.
 * Rotation follows the same fold-mode rule as ConductActivity, applied at creation and updated by
 * a fold listener. Closing the screen sends a statistics report.
 */
package com.hihonor.trustagent.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.android.widget.ActionBarEx;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.trustagent.R;
import com.hihonor.uikit.hnblurbasepattern.widget.HnBlurBasePattern;
import com.hihonor.uikit.hnblurbasepattern.widget.HnPatternHelper;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapter.HelpAdapter;
import app.util.DisplayUtils;
import app.util.FoldDisplayManager;
import app.util.NamedValue;
import app.util.NotchUtil;
import app.util.StatisticsReporter;
import app.util.UiStyleUtil;

public class HelpActivity extends Activity {
    private HwRecyclerView recyclerView;
    private HwToolbar toolbar;
    private String[] titles;
    private String[] contents;
    private HelpAdapter adapter;
    private List<NamedValue> helpItems;
    private HnBlurBasePattern blurPattern;
    private FoldDisplayManager.FoldListener configListener = mode -> HelpActivity.this.setOrientationMode(mode);

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Adds the help title to each accessibility event so screen readers announce it.
        accessibilityEvent.getText().add(getString(R.string.help));
        return super.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public void finish() {
        super.finish();
        new StatisticsReporter(this).report(2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window and bar setup runs before super.onCreate and setContentView.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(getResources().getColor(R.color.magic_color_bg_cardview));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        // Phones stay in portrait unless the fold display mode is 1; tablets are left free.
        if (!DisplayUtils.isTablet()) {
            if (FoldDisplayManager.getInstance().getDisplayMode() != 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        applyWindowInsets();
        // Tablets get their own arrays; titles and contents must be set before initRecyclerView
        // runs below.
        if (DisplayUtils.isTablet()) {
            titles = getResources().getStringArray(R.array.help_title_table);
            contents = getResources().getStringArray(R.array.help_content_table);
        } else {
            titles = getResources().getStringArray(R.array.help_title_default);
            contents = getResources().getStringArray(R.array.help_content_default);
        }
        DisplayUtils.enableCutoutMode(this);
        initToolbar();
        recyclerView = findViewById(R.id.recyclerView);
        // Needs recyclerView found on the line above and both arrays already loaded.
        initRecyclerView();
        // register fold listener
        FoldDisplayManager.getInstance().addListener(configListener);
        UiStyleUtil.setStatusBarStyle(this);

        blurPattern = findViewById(R.id.hn_help_blur_pattern);
        HnPatternHelper.bindRecyclerView(recyclerView, blurPattern);
        UiStyleUtil.applyBlurToToolbar(blurPattern, toolbar, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregister fold listener
        FoldDisplayManager.getInstance().removeListener(configListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true even for a null item, and for any id other than home.
        if (menuItem == null) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return true;
    }

    @SuppressLint("RestrictedApi")
    private void initRecyclerView() {
        helpItems = new ArrayList<>();
        // Pairs entries by index over the titles, so the contents array must have at least as many
        // entries as titles.
        for (int i = 0; i < titles.length; i++) {
            helpItems.add(new NamedValue(titles[i], contents[i]));
        }
        adapter = new HelpAdapter(this, helpItems);
        recyclerView.setAdapter(adapter);
        // Turning off the item animator makes item updates apply with no animation.
        recyclerView.setItemAnimator(null);
        // RecyclerView 添加布局
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                // Default items take the full width and wrap their height.
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.hw_toolbar);
        ActionBarEx.setSplitToolbarForce(toolbar, true);
        this.setActionBar(toolbar);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.help);
        }
        // Reads the notch rect cached in NotchUtil; in portrait, applyWindowInsets has just filled it.
        if (NotchUtil.hasNotch() && !DisplayUtils.curvedSideDisplay) {
            // The notch left and right values are added to the existing side padding, and the top
            // and bottom are zeroed.
            int marginStart = NotchUtil.getCachedNotchRect().left;
            int marginEnd = NotchUtil.getCachedNotchRect().right;
            toolbar.setPadding(marginStart + toolbar.getPaddingLeft(), 0, marginEnd + toolbar.getPaddingRight(), 0);
        }
    }

    /**
     * Only the action bar insets and side display mode are applied; no view padding is applied
     * here. In landscape nothing is changed.
     */
    private void applyWindowInsets() {
        if (DisplayUtils.isLandscape(this)) {
            return;
        }

        Rect rect = DisplayUtils.getDisplaySafeInsets();
        DisplayUtils.applySafeInsetsToActionBar(this, rect);
        DisplayUtils.setSideDisplayMode(this);
    }

    /**
     * Only mode 1 unlocks rotation; any other mode locks the screen to portrait.
     */
    private void setOrientationMode(int mode) {
        if (mode == 1) {
            // allow auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // disable auto rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
