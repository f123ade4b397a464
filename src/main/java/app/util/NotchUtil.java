/*
 * Caches the display's safe-inset rectangle in one static field shared by all callers.
 * getNotchRect fills it from the display helper, and hasNotch only reads the cached value without
 * querying the display.
 */
package app.util;

import android.graphics.Rect;

import com.hihonor.android.view.ExtDisplaySizeUtilEx;

public class NotchUtil {
    private static final String TAG = "NotchUtil";
    private static Rect notchRect = new Rect();

    public static boolean hasNotch() {
        Rect rect = notchRect;
        if (rect == null || (rect.left == 0 && rect.right == 0)) {
            return false;
        }
        return true;
    }

    public static Rect getNotchRect() {
        // A left edge of 0 counts as not yet loaded, so a rect whose left is 0 is fetched again on
        // every call.
        if (notchRect.left != 0) {
            return notchRect;
        }
        notchRect = ExtDisplaySizeUtilEx.getDisplaySafeInsets();
        TrustAgentLog.info(TAG, " mRect:" + notchRect.left);
        return notchRect;
    }

    public static Rect getCachedNotchRect() {
        return notchRect;
    }

    public static void setCachedNotchRect(Rect rect) {
        notchRect = rect;
    }
}
