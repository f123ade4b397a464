/*
 * Adds a side alphabet index scroller (AlphaIndexScroller) on top of a pinned-header RecyclerView.
 * The constructor reads style attributes into two color arrays and then creates the scroller,
 * which is handed those colors. Each touch event is offered to the scroller before the list; if
 * the scroller claims it, the list never sees it. Most public setters forward to the scroller and
 * do nothing while it is null, which is the case whenever fast scroll has been disabled. The star,
 * gap and listener settings are held in fields so they can be applied again when the scroller is
 * set up.
 */
package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;

import compat.ColorCompat;

public class HwAlphaIndexerRecyclerView extends PinnedHeaderRecyclerView {
    /** 供adapter使用，标识Section为“#” */
    public static final String DIGIT_LABEL = "#";

    private static final String TAG = "HwAlphaIndexerRecyclerView";

    /**
     * The MODE values are used only as array indexes here: 0 to 2 into overlayColors and 0 to 3
     * into scrollerTextColors.
     */
    private static final int MODE_NONE = 0;

    private static final int MODE_FIRST = 1;

    private static final int MODE_SECOND = 2;

    private static final int MODE_THIRD = 3;

    private static final int STATE_IDLE = 0;

    private static final int STATE_SHOWN = 1;

    private static final int STATE_DRAGGING = 2;

    private static final int STATE_DISMISSING = 3;

    private static final int STATE_HIDDEN = 4;

    private final Context context;

    private int overlaySectionTextColor;

    private int overlaySectionBgColor;

    private int overlayBodyBgColor;

    private int scrollerInactiveTextColor;

    private int scrollerActiveTextColor;

    private int scrollerSelectedTextColor;

    private int scrollerSlidingTextBgColor;

    private int overlayTopGradientRes;

    private int overlayBottomGradientRes;

    /**
     * Starts true, so every constructor path builds a scroller.
     */
    private boolean fastScrollEnabled = true;

    /**
     * Slots: section text color, section background color, body background color, filled in
     * readStyleAttributes.
     */
    private int[] overlayColors = new int[3];

    /**
     * Slots: inactive text, active text, selected text, sliding text background, filled in
     * readStyleAttributes.
     */
    private int[] scrollerTextColors = new int[4]; // 固定是4个颜色

    private AlphaIndexScroller alphaScroller;

    /**
     * Kept so that re-enabling fast scroll can hand the last listener to the scroller again.
     */
    private AlphaIndexScroller.OnIndexedListener indexedListener;

    /**
     * Stored only; it reaches the scroller when setupAlphaScroller runs while a scroller already
     * exists.
     */
    private boolean includeStar = false;

    private boolean useDefaultGap = true;

    private boolean fixedSectionHeight = false;

    public HwAlphaIndexerRecyclerView(Context context) {
        this(context, null);
    }

    public HwAlphaIndexerRecyclerView(Context context, AttributeSet attrs) {
        // With no attrs, the library's hwRecyclerViewStyle theme attribute supplies the defaults.
        this(context, attrs, R.attr.hwRecyclerViewStyle);
    }

    public HwAlphaIndexerRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Must run before setupAlphaScroller, because a newly created scroller is given
        // scrollerTextColors straight away.
        readStyleAttributes(context, attrs, defStyleAttr);
        setupAlphaScroller(fastScrollEnabled);
    }

    private void readStyleAttributes(Context ctx, AttributeSet attrs, int defStyleAttr) {
        // Each color falls back to a library color resource when the layout and style leave the
        // attribute unset; the gradients fall back to library drawables.
        TypedArray attributes = ctx.obtainStyledAttributes(attrs,
                R.styleable.HwAlphaIndexerRecyclerView, defStyleAttr, 0);
        overlaySectionTextColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnOverlaySectionTextColor,
            ColorCompat.getColor(getContext(), R.color.magic_text_primary_inverse));
        overlaySectionBgColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnOverlaySectionBgColor,
            ColorCompat.getColor(getContext(), R.color.alpha_overlay_section_bg_default));
        overlayBodyBgColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnOverlayBodyBgColor,
            ColorCompat.getColor(getContext(), R.color.alpha_overlay_body_bg_default));
        overlayTopGradientRes = attributes.getResourceId(
            R.styleable.HwAlphaIndexerRecyclerView_hnOverlayBodyTopGradient,
            R.drawable.family_body_gradient_top_default);
        overlayBottomGradientRes = attributes.getResourceId(
            R.styleable.HwAlphaIndexerRecyclerView_hnOverlayBodyBottomGradient,
            R.drawable.family_body_gradient_bottom_default);

        overlayColors[MODE_NONE] = overlaySectionTextColor;
        overlayColors[MODE_FIRST] = overlaySectionBgColor;
        overlayColors[MODE_SECOND] = overlayBodyBgColor;

        scrollerInactiveTextColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnAlphaScrollerInactiveTextColor,
            ColorCompat.getColor(getContext(), R.color.alpha_scroller_inactive_text));
        scrollerActiveTextColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnAlphaScrollerActiveTextColor,
            ColorCompat.getColor(getContext(), R.color.alpha_scroller_active_text));
        scrollerSelectedTextColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnAlphaScrollerSelectedTextColor,
            ColorCompat.getColor(getContext(), R.color.alpha_scroller_selected_text));
        scrollerSlidingTextBgColor = attributes.getColor(
            R.styleable.HwAlphaIndexerRecyclerView_hnScrollerSlidingTextBgColor,
            ColorCompat.getColor(getContext(), R.color.alpha_scroller_sliding_text_background));
        // The TypedArray is released once all values are read; the arrays below are filled from
        // the plain fields, so they do not depend on it.
        attributes.recycle();

        scrollerTextColors[MODE_NONE] = scrollerInactiveTextColor;
        scrollerTextColors[MODE_FIRST] = scrollerActiveTextColor;
        scrollerTextColors[MODE_SECOND] = scrollerSelectedTextColor;
        scrollerTextColors[MODE_THIRD] = scrollerSlidingTextBgColor;
    }

    /**
     * 设置字母索引器控件
     * @param isFastScrollEnabled isFastScrollEnabled
     */
    private void setupAlphaScroller(boolean isFastScrollEnabled) {
        // A freshly created scroller receives only the text colors and the listener. The stored
        // includeStar and useDefaultGap values are pushed, and dynamic properties rebuilt, only on
        // a later call that finds the scroller already present. For example, setIncludeStar(true)
        // followed by setFastScrollEnabled(true) takes the else branch and applies the star.
        if (isFastScrollEnabled) {
            if (alphaScroller == null) {
                alphaScroller = new AlphaIndexScroller(getContext(), this);
                alphaScroller.setScrollerTextColor(scrollerTextColors);
            } else {
                alphaScroller.setIncludeStar(includeStar);
                alphaScroller.useDefaultGap(useDefaultGap);
                alphaScroller.initDynamicProp(getContext());
            }
            // Runs on both branches, so the stored listener (possibly null) is always reattached.
            alphaScroller.setOnIndexedListener(indexedListener);
        } else {
            // Disabling detaches the scroller as an item decoration and drops it, so later
            // forwarding setters and queries become no-ops or return defaults until it is enabled
            // again.
            removeItemDecoration(alphaScroller);
            alphaScroller = null;
        }
    }

    /**
     * 拖动索引列表后会弹出一个section预览框，调用这个方法来取消预览框消失的动画
     */
    public void cancelDismissOverlay() {
        if (this.fastScrollEnabled && (alphaScroller != null)) {
            alphaScroller.cancelDismissOverlay();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // When the scroller consumes the event, ancestors are told not to intercept, so a
        // scrolling parent cannot take over the index drag. super is skipped, so the list itself
        // does not scroll for that gesture.
        if (alphaScroller != null && alphaScroller.onInterceptTouchEvent(e)) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    public AlphaIndexScroller getAlphaScroller() {
        return alphaScroller;
    }

    @Override
    public String getHonorWidgetName() {
        return HwAlphaIndexerRecyclerView.class.getName();
    }

    public int getOverlayBottomGradientRes() {
        return overlayBottomGradientRes;
    }

    /**
     * Returns the field itself, so changes made by the caller affect this view's overlay colors.
     */
    public int[] getOverlayColor() {
        return this.overlayColors;
    }

    public int getOverlayTopGradientRes() {
        return overlayTopGradientRes;
    }

    /**
     * 获取右侧预览框的顶部距离控件顶部的距离
     * @return 右侧预览框的顶部距离控件顶部的距离
     */
    public int getOverlayTopMargin() {
        if (alphaScroller == null) {
            return 0;
        }
        return alphaScroller.getOverlayTopMargin();
    }

    /**
     * Unlike the neighbouring delegates there is no null check, so this is only usable while a
     * scroller exists.
     */
    protected boolean isAlphaScrollerReduce() {
        return alphaScroller.isAlphaScrollerReduce();
    }

    /**
     * Stored and reported only; nothing in this class reads it otherwise.
     */
    public boolean isFixedSectionHeight() {
        return fixedSectionHeight;
    }

    /**
     * x,y是否在字母索引器的区域内，这个可以用来判断是否应该拦截ACTION_DOWN
     * @param x x
     * @param y y
     * @return true if the x,y is in the alpha scroller,otherwise false
     */
    public boolean isPointInsideAlphaScroller(float x, float y) {
        if (alphaScroller == null) {
            return false;
        }
        return alphaScroller.isPointInside(x, y);
    }

    /**
     * 滚到到对应的字母的位置
     * @param sectionIndex 字母的位置
     */
    void scrollToSection(int sectionIndex) {
        if (alphaScroller == null) {
            return;
        }
        alphaScroller.scrollToSectionIndex(sectionIndex);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Like the other overlay-dismiss calls, this requires both the enabled flag and a live
     * scroller.
     */
    public void postDismissOverlay() {
        if (this.fastScrollEnabled && (alphaScroller != null)) {
            alphaScroller.postDismissOverlay();
        }
    }

    /**
     * 拖动索引列表后会弹出一个section预览框，过了一段时间这个预览框会自动消失，调用这个方法来收起预览框并重新计时
     */
    public void refreshDismissOverlay() {
        if (this.fastScrollEnabled && (alphaScroller != null)) {
            alphaScroller.refreshDismissOverlay();
        }
    }

    /**
     * 输入adapter的时候如果adapter实现了OnIndexedListener，会自动将其设置为索引监听
     * @param adapter adapter
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The listener is registered before the adapter is attached. Because
        // setOverLayIndexerListener ignores calls while the scroller is null, an adapter set while
        // fast scroll is off is not kept as the listener.
        if (adapter instanceof AlphaIndexScroller.OnIndexedListener) {
            setOverLayIndexerListener((AlphaIndexScroller.OnIndexedListener) adapter);
        }
        super.setAdapter(adapter);
    }

    /**
     * Set the alpha gap mark should be used default.
     * @param useDefault true should be used default, otherwise false.
     */
    public void setAlphaGapMark(boolean useDefault) {
        // Stored only; see setupAlphaScroller for when it takes effect.
        useDefaultGap = useDefault;
    }

    /**
     * 设置是否启用Fast scroller功能
     * @param enabled The flag whether fast scroller is enabled
     */
    public void setFastScrollEnabled(boolean enabled) {
        // The flag is stored first, so the overlay-dismiss methods and updateAlphaScroller follow
        // the new state.
        this.fastScrollEnabled = enabled;
        // Setup up the Alpha Scroller
        setupAlphaScroller(enabled);
    }

    public void setFixedSectionHeight(boolean fixedSectionHeight) {
        this.fixedSectionHeight = fixedSectionHeight;
    }

    /**
     * 设置是否包含右侧索引列表上的*号
     * @param includeStar 是否包含
     */
    public void setIncludeStar(boolean includeStar) {
        this.includeStar = includeStar;
    }

    /**
     * 监听右边alphaScroller中section的改变
     * @param indexedListener 监听器
     */
    public void setOverLayIndexerListener(AlphaIndexScroller.OnIndexedListener indexedListener) {
        // Both the scroller and the stored field change only when a scroller exists; otherwise the
        // call has no lasting effect.
        if (alphaScroller != null) {
            alphaScroller.setOnIndexedListener(indexedListener);
            this.indexedListener = indexedListener;
        }
    }

    /**
     * 设置右侧预览框与item的横向距离（预览框出现的时候）
     * @param margin 预览框与item的横向距离
     */
    public void setOverlayEndMargin(int margin) {
        if (alphaScroller == null) {
            return;
        }
        alphaScroller.setOverlayEndMargin(margin);
    }

    /**
     * 设置右侧预览框的顶部距离控件顶部的距离
     * @param top 右侧预览框的顶部距离控件顶部的距离
     */
    public void setOverlayTopMargin(int top) {
        if (alphaScroller == null) {
            return;
        }
        alphaScroller.setOverlayTopMargin(top);
    }

    /**
     * 设置索引选中字体颜色
     * @param color 字体颜色
     */
    public void setSelectedTextColor(int color) {
        if (alphaScroller != null) {
            alphaScroller.setSelectedTextColor(color);
        }
    }

    /**
     * 设置右侧预览框垂直居中还是顶部对齐
     * @param isTopAlign true则顶部对齐，否则垂直居中
     */
    public void setTopAlign(boolean isTopAlign) {
        if (alphaScroller == null) {
            return;
        }
        alphaScroller.setTopAlign(isTopAlign);
    }

    /**
     * 设置震动反馈
     * @param enabled boolean
     */
    public void setVibrateEnabled(boolean enabled) {
        if (alphaScroller != null) {
            alphaScroller.setVibrateEnabled(enabled);
        }
    }

    /**
     * 更新索引和预览界面
     */
    public void updateAlphaScroller() {
        if (this.fastScrollEnabled && (alphaScroller != null)) {
            // Section positions are rebuilt first, then the drawing properties are recomputed from
            // this view; call it after the indexed data changes.
            alphaScroller.initSectionPosition();
            alphaScroller.initOnDrawProp(this);
        }
    }
}
