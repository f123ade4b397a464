package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.view.ExtDisplaySizeUtilEx;
import com.hihonor.trustagent.R;

/**
 * Display facts and insets for the screens: tablet or phone, orientation, notch and curved sides.
 */
public class DisplayUtils {
    /**
     * True on a display whose sides curve away; such screens keep their side insets.
     */
    public static boolean curvedSideDisplay = ExtDisplaySizeUtilEx.hasSideInScreen();

    /**
     * A tablet declares "tablet" among its build characteristics.
     */
    public static boolean isTablet() {
        return SystemPropertiesEx.get("ro.build.characteristics", "default").contains("tablet");
    }

    public static Rect getDisplaySafeInsets() {
        return NotchUtil.getNotchRect();
    }

    /**
     * Adds the left and right insets to the view's own horizontal padding.
     */
    public static void applyPadding(View view, Rect insets) {
        if (view == null || insets == null) {
            return;
        }
        view.setPadding(view.getPaddingLeft() + insets.left, view.getPaddingTop(),
            view.getPaddingRight() + insets.right, view.getPaddingBottom());
    }

    public static DisplayMetrics getRealMetrics(Context context) {
        if (context == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Lets the window lay out into the cutout area on the short edges.
     */
    public static void enableCutoutMode(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(params);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Keeps the toolbar that serves as the action bar clear of the insets.
     */
    public static void applySafeInsetsToActionBar(Activity activity, Rect insets) {
        applyPadding(activity.findViewById(R.id.hw_toolbar), insets);
    }

    /**
     * On a curved-side display the window lays out into the curved sides too.
     */
    public static void setSideDisplayMode(Activity activity) {
        if (!curvedSideDisplay) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        activity.getWindow().setAttributes(params);
    }
}
