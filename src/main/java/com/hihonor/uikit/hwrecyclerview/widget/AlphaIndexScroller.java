package com.hihonor.uikit.hwrecyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alphabet index of an {@link HwAlphaIndexerRecyclerView}. As an item decoration of the view it
 * draws the index along the view's end side and, once a letter is picked, the overlay that shows
 * it. It takes the touches that land on the index: the list scrolls to the first item of the
 * section under the finger, the letter is drawn selected, the overlay shows it and the
 * {@link OnIndexedListener} is told. The overlay is dismissed a while after the touch ends.
 *
 * <p>The index holds A to Z and {@link HwAlphaIndexerRecyclerView#DIGIT_LABEL}, with "*" on top when
 * the star is included. The sections come from the view's adapter through {@link SectionIndexer}: a
 * letter that names one of the adapter's sections is drawn active, the others inactive; a letter
 * with no section leads to the next section below it (or, at the end, the last one). Out of a
 * touch, the selected letter is the section of the first visible item.
 *
 * <p>Each letter has a row. With a fixed section height the rows keep one height and the index is
 * centred; otherwise they share the view's height. When the view is too short for a row of the
 * least height per letter, the index is reduced: letters spread evenly over it are kept, the first
 * and the last among them. With the default gap, a gap mark stands between two kept letters for
 * the letters left out, and a touch on it picks one of them by where it lands in the row; without
 * it, every row is a kept letter, which also stands for the letters left out after it.
 */
public class AlphaIndexScroller extends RecyclerView.ItemDecoration {
    /** Time from the end of a touch on the index to the dismissal of the overlay. */
    static final long DISMISS_DELAY_MS = 1500L;

    private static final String STAR_LABEL = "*";

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String DEFAULT_GAP_MARK = "\u2022";

    // Indexes into the scroller text colours: 0 inactive, 1 active, 2 selected, 3 sliding text
    // background; and into the view's overlay colours: 0 section text, 1 section background, 2 body.
    private static final int INACTIVE = 0;

    private static final int ACTIVE = 1;

    private static final int SELECTED = 2;

    private static final int SLIDING_BG = 3;

    private static final int SECTION_TEXT = 0;

    private static final int SECTION_BG = 1;

    private static final int BODY_BG = 2;

    private static final float TEXT_TO_ROW = 0.8f;

    private final HwAlphaIndexerRecyclerView view;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint overlayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF overlayRect = new RectF();

    private final List<Row> rows = new ArrayList<>();

    private final Runnable dismissRunnable = this::dismissOverlay;

    private int[] textColors = new int[4];

    private boolean isIncludeStar = false;

    private boolean isDefaultGap = true;

    private boolean isVibrateEnabled = true;

    private boolean isTopAlign = false;

    private OnIndexedListener indexedListener;

    private int overlayTopMargin;

    private int overlayEndMargin;

    // Set by initDynamicProp.
    private List<String> labels = new ArrayList<>();

    private float indexWidth;

    private float minRowHeight;

    private float fixedRowHeight;

    private float textSize;

    private float overlayWidth;

    private float overlayHeight;

    private float gradientHeight;

    private Drawable topGradient;

    private Drawable bottomGradient;

    // Set by initSectionPosition: the adapter section of each label (-1 for none) and the reverse.
    private int[] sectionOfLabel = new int[0];

    private int[] labelOfSection = new int[0];

    // Set by initOnDrawProp.
    private boolean isDrawPropDirty = true;

    private int drawnWidth;

    private int drawnHeight;

    private boolean isDrawnFixed;

    private boolean isReduced;

    private float indexLeft;

    private float indexTop;

    private float rowHeight;

    // Touch and overlay state.
    private boolean isDragging;

    private boolean isOverlayShown;

    private boolean isDismissPending;

    private int touchedLabel = -1;

    private String overlaySection = "";

    /**
     * Creates the index of a view and adds it to the view as an item decoration.
     *
     * @param context the context whose display metrics size the index
     * @param recyclerView the view the index belongs to
     */
    public AlphaIndexScroller(Context context, HwAlphaIndexerRecyclerView recyclerView) {
        view = recyclerView;
        textPaint.setTextAlign(Paint.Align.CENTER);
        overlayTextPaint.setTextAlign(Paint.Align.CENTER);
        initDynamicProp(context);
        overlayTopMargin = Math.round(dp(context.getResources().getDisplayMetrics(), 16));
        overlayEndMargin = overlayTopMargin;
        recyclerView.addItemDecoration(this);
    }

    /**
     * Listens to the letters picked on the index.
     */
    public interface OnIndexedListener {
        /**
         * Called when a touch on the index picks a letter.
         *
         * @param section the letter as the index shows it
         */
        void onIndexed(String section);
    }

    /**
     * Builds the index (the star, if included, A to Z and the digit label) and the sizes, which
     * follow the context's display metrics. The rows are worked out again before the next draw or
     * touch.
     *
     * @param context the context whose display metrics size the index
     */
    public void initDynamicProp(Context context) {
        labels = new ArrayList<>();
        if (isIncludeStar) {
            labels.add(STAR_LABEL);
        }
        for (char letter : LETTERS.toCharArray()) {
            labels.add(String.valueOf(letter));
        }
        labels.add(HwAlphaIndexerRecyclerView.DIGIT_LABEL);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        indexWidth = dp(metrics, 24);
        minRowHeight = dp(metrics, 12);
        fixedRowHeight = dp(metrics, 16);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, metrics);
        overlayTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, metrics));
        overlayWidth = dp(metrics, 64);
        overlayHeight = dp(metrics, 96);
        gradientHeight = dp(metrics, 12);
        topGradient = context.getDrawable(view.getOverlayTopGradientRes());
        bottomGradient = context.getDrawable(view.getOverlayBottomGradientRes());
        touchedLabel = -1;
        isDrawPropDirty = true;
        view.invalidate();
    }

    /**
     * Reads the sections of the view's adapter and finds the letter of each. It runs again before
     * each draw and touch, so the index follows the adapter and its data.
     */
    public void initSectionPosition() {
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        Object[] sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        sectionOfLabel = new int[labels.size()];
        Arrays.fill(sectionOfLabel, -1);
        labelOfSection = new int[sections == null ? 0 : sections.length];
        for (int section = 0; section < labelOfSection.length; section++) {
            int label = sections[section] == null ? -1 : labels.indexOf(sections[section].toString());
            labelOfSection[section] = label;
            if (label >= 0 && sectionOfLabel[label] < 0) {
                sectionOfLabel[label] = section;
            }
        }
    }

    /**
     * Lays the index out in the view as it is now: its rows (reduced when the view is too short),
     * their height and where the index stands.
     *
     * @param recyclerView the view the index is drawn in
     */
    public void initOnDrawProp(HwAlphaIndexerRecyclerView recyclerView) {
        int top = recyclerView.getPaddingTop();
        int available = Math.max(0, recyclerView.getHeight() - recyclerView.getPaddingBottom() - top);
        boolean isFixed = recyclerView.isFixedSectionHeight();
        buildRows((int) (available / (isFixed ? fixedRowHeight : minRowHeight)));
        if (rows.isEmpty()) {
            rowHeight = 0;
        } else {
            rowHeight = isFixed ? fixedRowHeight : (float) available / rows.size();
        }
        indexTop = top + (available - rowHeight * rows.size()) / 2f;
        indexLeft = isRtl() ? recyclerView.getPaddingLeft()
                : recyclerView.getWidth() - recyclerView.getPaddingRight() - indexWidth;
        textPaint.setTextSize(Math.min(textSize, rowHeight * TEXT_TO_ROW));
        drawnWidth = recyclerView.getWidth();
        drawnHeight = recyclerView.getHeight();
        isDrawnFixed = isFixed;
        isDrawPropDirty = false;
        recyclerView.invalidate();
    }

    private void buildRows(int maxRows) {
        rows.clear();
        int count = labels.size();
        isReduced = maxRows > 0 && count > maxRows;
        if (maxRows <= 0) {
            return;
        }
        if (!isReduced) {
            for (int label = 0; label < count; label++) {
                rows.add(new Row(labels.get(label), label, label));
            }
            return;
        }
        int kept = Math.max(2, isDefaultGap ? (maxRows + 1) / 2 : maxRows);
        int from = 0;
        for (int keptIndex = 1; keptIndex < kept; keptIndex++) {
            int next = Math.round(keptIndex * (count - 1) / (float) (kept - 1));
            if (isDefaultGap) {
                rows.add(new Row(labels.get(from), from, from));
                if (next - from > 1) {
                    rows.add(new Row(DEFAULT_GAP_MARK, from + 1, next - 1));
                }
            } else {
                rows.add(new Row(labels.get(from), from, next - 1));
            }
            from = next;
        }
        rows.add(new Row(labels.get(from), from, from));
    }

    private void ensureProps() {
        initSectionPosition();
        if (isDrawPropDirty || view.getWidth() != drawnWidth || view.getHeight() != drawnHeight
                || view.isFixedSectionHeight() != isDrawnFixed) {
            initOnDrawProp(view);
        }
    }

    /**
     * Tells whether the index is reduced, the view being too short for a row per letter.
     *
     * @return true if some letters are left out of the rows
     */
    public boolean isAlphaScrollerReduce() {
        ensureProps();
        return isReduced;
    }

    /**
     * Tells whether a point of the view is on the index.
     *
     * @param x x in the view
     * @param y y in the view
     * @return true if the point is on the index
     */
    public boolean isPointInside(float x, float y) {
        ensureProps();
        return !rows.isEmpty() && x >= indexLeft && x < indexLeft + indexWidth && y >= indexTop
                && y < indexTop + rowHeight * rows.size();
    }

    private int labelAt(float y) {
        if (rows.isEmpty()) {
            return -1;
        }
        float place = (y - indexTop) / rowHeight;
        int rowIndex = Math.max(0, Math.min(rows.size() - 1, (int) Math.floor(place)));
        Row row = rows.get(rowIndex);
        float inRow = Math.max(0f, Math.min(0.999f, place - rowIndex));
        return row.from + (int) (inRow * (row.to - row.from + 1));
    }

    /**
     * Takes the touches on the index: a touch that starts on it is the index's until it ends.
     *
     * @param event the touch event the view dispatches
     * @return true if the index takes the event
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isPointInside(event.getX(), event.getY())) {
                    return false;
                }
                isDragging = true;
                touchedLabel = -1;
                cancelDismissOverlay();
                pickLabel(labelAt(event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    pickLabel(labelAt(event.getY()));
                }
                return isDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDragging) {
                    return false;
                }
                isDragging = false;
                postDismissOverlay();
                view.invalidate();
                return true;
            default:
                return isDragging;
        }
    }

    private void pickLabel(int label) {
        if (label < 0 || label == touchedLabel) {
            return;
        }
        touchedLabel = label;
        int section = sectionAtOrAfter(label);
        if (section >= 0) {
            scrollToSectionIndex(section);
        }
        overlaySection = labels.get(label);
        isOverlayShown = true;
        if (isVibrateEnabled) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        if (indexedListener != null) {
            indexedListener.onIndexed(overlaySection);
        }
        view.invalidate();
    }

    private int sectionAtOrAfter(int label) {
        for (int index = label; index < sectionOfLabel.length; index++) {
            if (sectionOfLabel[index] >= 0) {
                return sectionOfLabel[index];
            }
        }
        for (int index = label - 1; index >= 0; index--) {
            if (sectionOfLabel[index] >= 0) {
                return sectionOfLabel[index];
            }
        }
        return -1;
    }

    /**
     * Scrolls the list so that the first item of an adapter section is at the top.
     *
     * @param sectionIndex the section, as an index into the adapter's sections
     */
    public void scrollToSectionIndex(int sectionIndex) {
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        int position = ((SectionIndexer) adapter).getPositionForSection(sectionIndex);
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        view.stopScroll();
        if (view.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            view.scrollToPosition(position);
        }
    }

    /**
     * Dismisses the overlay after the delay, unless a dismissal is already on its way or the index
     * is being touched.
     */
    public void postDismissOverlay() {
        if (isOverlayShown && !isDragging && !isDismissPending) {
            isDismissPending = true;
            view.postDelayed(dismissRunnable, DISMISS_DELAY_MS);
        }
    }

    /**
     * Starts the delay before the overlay's dismissal again from now.
     */
    public void refreshDismissOverlay() {
        cancelDismissOverlay();
        postDismissOverlay();
    }

    /**
     * Cancels the dismissal on its way: the overlay stays until a dismissal is posted again.
     */
    public void cancelDismissOverlay() {
        view.removeCallbacks(dismissRunnable);
        isDismissPending = false;
    }

    private void dismissOverlay() {
        isDismissPending = false;
        isOverlayShown = false;
        touchedLabel = -1;
        view.invalidate();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        ensureProps();
        int selected = isOverlayShown && touchedLabel >= 0 ? touchedLabel : currentLabel();
        float centerX = indexLeft + indexWidth / 2f;
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2f;
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Row row = rows.get(rowIndex);
            float centerY = indexTop + rowHeight * (rowIndex + 0.5f);
            boolean isSelected = selected >= row.from && selected <= row.to;
            if (isSelected && isDragging) {
                fillPaint.setColor(textColors[SLIDING_BG]);
                canvas.drawCircle(centerX, centerY, Math.min(indexWidth, rowHeight) / 2f, fillPaint);
            }
            textPaint.setColor(textColors[isSelected ? SELECTED : hasSection(row) ? ACTIVE : INACTIVE]);
            canvas.drawText(row.label, centerX, centerY + textOffset, textPaint);
        }
        if (isOverlayShown) {
            drawOverlay(canvas);
        }
    }

    private int currentLabel() {
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        if (!(adapter instanceof SectionIndexer) || view.getChildCount() == 0) {
            return -1;
        }
        int position = view.getChildAdapterPosition(view.getChildAt(0));
        if (position == RecyclerView.NO_POSITION) {
            return -1;
        }
        int section = ((SectionIndexer) adapter).getSectionForPosition(position);
        return section >= 0 && section < labelOfSection.length ? labelOfSection[section] : -1;
    }

    private boolean hasSection(Row row) {
        for (int label = row.from; label <= row.to; label++) {
            if (sectionOfLabel[label] >= 0) {
                return true;
            }
        }
        return false;
    }

    private void drawOverlay(Canvas canvas) {
        // Read on each draw: the view hands out its own array, and a caller may write into it.
        int[] colors = view.getOverlayColor();
        float left = isRtl() ? indexLeft + indexWidth + overlayEndMargin
                : indexLeft - overlayEndMargin - overlayWidth;
        float top = isTopAlign ? overlayTopMargin : (view.getHeight() - overlayHeight) / 2f;
        overlayRect.set(left, top, left + overlayWidth, top + overlayHeight);
        fillPaint.setColor(colors[BODY_BG]);
        canvas.drawRect(overlayRect, fillPaint);
        topGradient.setBounds((int) overlayRect.left, (int) overlayRect.top, (int) overlayRect.right,
                (int) (overlayRect.top + gradientHeight));
        topGradient.draw(canvas);
        bottomGradient.setBounds((int) overlayRect.left, (int) (overlayRect.bottom - gradientHeight),
                (int) overlayRect.right, (int) overlayRect.bottom);
        bottomGradient.draw(canvas);
        fillPaint.setColor(colors[SECTION_BG]);
        canvas.drawCircle(overlayRect.centerX(), overlayRect.centerY(), overlayWidth * 0.375f, fillPaint);
        overlayTextPaint.setColor(colors[SECTION_TEXT]);
        canvas.drawText(overlaySection, overlayRect.centerX(),
                overlayRect.centerY() - (overlayTextPaint.ascent() + overlayTextPaint.descent()) / 2f,
                overlayTextPaint);
    }

    private boolean isRtl() {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private static float dp(DisplayMetrics metrics, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    /**
     * Sets the index text colours, in the order 0 inactive, 1 active, 2 selected, 3 sliding text
     * background. The scroller keeps its own copy.
     *
     * @param colors the four colours
     */
    public void setScrollerTextColor(int[] colors) {
        textColors = colors.clone();
        view.invalidate();
    }

    public void setSelectedTextColor(int color) {
        textColors[SELECTED] = color;
        view.invalidate();
    }

    /**
     * Includes "*" on top of the index from the next {@link #initDynamicProp(Context)}.
     *
     * @param includeStar true to include the star
     */
    public void setIncludeStar(boolean includeStar) {
        isIncludeStar = includeStar;
    }

    /**
     * Uses the default gap mark in a reduced index, from the next {@link #initDynamicProp(Context)}.
     *
     * @param useDefault true for gap marks between kept letters, false for kept letters only
     */
    public void useDefaultGap(boolean useDefault) {
        isDefaultGap = useDefault;
    }

    public void setOnIndexedListener(OnIndexedListener listener) {
        indexedListener = listener;
    }

    public int getOverlayTopMargin() {
        return overlayTopMargin;
    }

    /**
     * Sets the distance from the view's top to the overlay's top, used when the overlay is top
     * aligned.
     *
     * @param top the distance in pixels
     */
    public void setOverlayTopMargin(int top) {
        overlayTopMargin = top;
        view.invalidate();
    }

    /**
     * Sets the horizontal distance between the overlay and the index.
     *
     * @param margin the distance in pixels
     */
    public void setOverlayEndMargin(int margin) {
        overlayEndMargin = margin;
        view.invalidate();
    }

    /**
     * Aligns the overlay to its top margin, or centres it vertically in the view.
     *
     * @param isTopAlign true to align it to the top margin
     */
    public void setTopAlign(boolean isTopAlign) {
        this.isTopAlign = isTopAlign;
        view.invalidate();
    }

    /**
     * Sets whether each letter picked gives a haptic tick.
     *
     * @param enabled true for the tick
     */
    public void setVibrateEnabled(boolean enabled) {
        isVibrateEnabled = enabled;
    }

    /** A row of the index: its label and the labels of the full index it stands for. */
    private static final class Row {
        final String label;

        final int from;

        final int to;

        Row(String label, int from, int to) {
            this.label = label;
            this.from = from;
            this.to = to;
        }
    }
}
