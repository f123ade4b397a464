/*
 * Checks that the smart-lock screen's requested orientation and introduction picture follow the
 * fold manager's display mode and fold-device flags. The single test sets the fold flags and
 * display mode before Host.setUp and before opening the activity, then changes them while the same
 * activity stays open. After each change it reads the picture through picture(), which settles the
 * main looper first so the screen has rebound its introduction before the image's resource id is
 * read.
 */
package com.hihonor.trustagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.widget.ImageView;
import android.widget.ListView;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.trustagent.ui.ConductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The smart-lock screen on a foldable phone: its orientation and introduction picture follow
 * the display mode. A class of its own, since the app reads whether the phone folds as it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldScreenTest {
    /**
     * Returns the resource id the introduction drawable was created from, so the test compares
     * resource ids rather than drawables.
     */
    private static int picture(Activity activity) {
        Host.settle();
        ImageView image = activity.findViewById(R.id.introduction);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unfoldedScreenRotatesAndShowsTheFullModePictureOfItsFold() {
        HwFoldScreenManagerEx.setFoldDevice(true, false, false);
        HwFoldScreenManagerEx.setDisplayMode(1);
        Host.setUp();
        ActivityController<ConductActivity> controller = Host.open(ConductActivity.class, null);
        ConductActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(R.drawable.full_mode_introduction_outfold, picture(activity));

        // A one-element array lets the anonymous observer count adapter change notifications; it
        // is registered after the first binding, so only changes caused by the mode switch are
        // counted.
        int[] changes = {0};
        ((ListView) activity.findViewById(android.R.id.list)).getAdapter().registerDataSetObserver(
            new DataSetObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
        // Going from display mode 1 to 2 locks the screen to portrait and swaps in the main-mode
        // picture, and the observer must see exactly one change.
        HwFoldScreenManagerEx.setDisplayMode(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.main_mode_introduction, picture(activity));
        // The fold changes the picture once; binding it again changes nothing more.
        assertEquals(1, changes[0]);

        // With the second fold flag also set, mode 1 shows the plain full-mode picture instead of
        // the out-fold one.
        HwFoldScreenManagerEx.setFoldDevice(true, true, false);
        HwFoldScreenManagerEx.setDisplayMode(1);
        assertEquals(R.drawable.full_mode_introduction, picture(activity));

        // With all three flags set, mode 1 falls back to the main-mode picture.
        HwFoldScreenManagerEx.setFoldDevice(true, true, true);
        HwFoldScreenManagerEx.setDisplayMode(1);
        assertEquals(R.drawable.main_mode_introduction, picture(activity));
        controller.pause().stop().destroy();
    }
}
