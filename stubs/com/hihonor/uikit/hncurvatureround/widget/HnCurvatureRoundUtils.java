package com.hihonor.uikit.hncurvatureround.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Stand-in for the UI kit's curvature-round module (HnCurvatureRoundUtils), which this project
 * does not hold. Every widget gets the one plain round type: a rounded rectangle.
 */
public final class HnCurvatureRoundUtils {
    private static final int ROUND_TYPE_PLAIN = 0;

    private HnCurvatureRoundUtils() {
    }

    /**
     * Returns the round type of the widget; the stand-in knows only plain rounded corners.
     */
    public static int getWidgetsRoundType(View view) {
        return ROUND_TYPE_PLAIN;
    }

    /**
     * Adds the rounded rectangle to path and clips the canvas to it.
     *
     * @param radii eight values, x/y pairs from the top-left corner clockwise
     */
    public static void clipCanvasWithType(Context context, Canvas canvas, Path path, int roundType,
            RectF bounds, float[] radii) {
        path.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.clipPath(path);
    }
}
