/*
 * Shows an introduction image whose drawable depends on the device form and whose height is a
 * third of the real display height. onBindView takes the image view from the bound layout, then
 * refreshImage picks the mode and applies the drawable without notifying, since it already runs
 * during binding. The public applyImageForMode and updateImageHeight can be called with
 * notifyChange to rebind after a display change.
 */
package com.hihonor.trustagent.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.trustagent.R;
import com.hihonor.uikit.hwimageview.widget.HwImageView;

import app.util.DisplayUtils;
import app.util.FoldDisplayManager;
import app.util.TrustAgentLog;

/**
 * Preference showing the function of TrustAgent.
 *
 */
public class IntroductionPreference extends Preference {
    private static final String TAG = "IntroductionPreference";
    private HwImageView introductionImage;
    private Context context;
    /**
     * Stays 0 until updateImageHeight runs, and onBindView returns early while it is 0. Someone
     * must call updateImageHeight before a bind for the image to be set up at all.
     */
    private int imageHeight = 0;

    /**
     * IntroductionPreference
     *
     * @param context : context
     */
    public IntroductionPreference(Context context) {
        this(context, null);
    }

    /**
     * IntroductionPreference
     *
     * @param context : context
     * @param attrs   : attrs
     */
    public IntroductionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void refreshImage() {
        boolean isTablet = DisplayUtils.isTablet();
        boolean isFoldable = FoldDisplayManager.foldSupported;
        // Tablet wins over foldable: 1 means tablet, 3 means foldable, 0 means anything else.
        int displayState = isTablet ? 1 : isFoldable ? 3 : 0;
        int tabletOrientation = context != null && isTablet
                ? context.getResources().getConfiguration().orientation
                : Configuration.ORIENTATION_PORTRAIT;
        int foldDisplayState = isFoldable
                ? FoldDisplayManager.getInstance().getDisplayMode()
                : 0;
        // Called while binding, so no change is notified: that would bind the view again.
        updateImageHeight(false);
        applyImageForMode(displayState, tabletOrientation, foldDisplayState, false);
    }

    /**
     * 根据显示状态设置介绍图片
     *
     * @param displayState:       displayState
     * @param tabletOrientation:   tabletOrientation
     * @param foldDisplayState:     foldDisplayState
     * @param notifyChange         是否需要通知变更
     */
    public void applyImageForMode(int displayState, int tabletOrientation, int foldDisplayState,
        boolean notifyChange) {
        // Nothing is done until a bind has found the image view.
        if (introductionImage == null) {
            return;
        }
        int drawableId = R.drawable.introduction;
        switch (displayState) {
            case 1:
                // A notifying caller passes the mode in, so it is checked against the device again
                // before being used.
                if (notifyChange && !DisplayUtils.isTablet()) {
                    TrustAgentLog.info(TAG, "interrupt setImageDrawable is not table");
                    return;
                }
                drawableId = tabletOrientation == Configuration.ORIENTATION_LANDSCAPE
                        ? R.drawable.pad_land_introduction : R.drawable.pad_port_introduction;
                break;
            case 3:
                if (notifyChange && !FoldDisplayManager.foldSupported) {
                    TrustAgentLog.info(TAG, "interrupt setImageDrawable is not fold able");
                    return;
                }
                // Display mode 1 picks the full-screen image, with an outward-fold variant; any
                // other mode picks the main-screen image.
                drawableId = foldDisplayState == 1
                        ? !HwFoldScreenManagerEx.isInwardFoldDevice()
                        ? R.drawable.full_mode_introduction_outfold : R.drawable.full_mode_introduction
                        : R.drawable.main_mode_introduction;

                // 竖向内折设备始终使用主屏图片
                if (HwFoldScreenManagerEx.isVerticalInwardFoldDevice()) {
                    drawableId = R.drawable.main_mode_introduction;
                }
                break;
            default:
                break;
        }

        introductionImage.setImageResource(drawableId);
        if (notifyChange) {
            updateImageHeight(false);
            notifyChanged();
        }
    }

    /**
     * 更新图片高度
     *
     * @param notifyChange the switch of notify change
     */
    public void updateImageHeight(boolean notifyChange) {
        DisplayMetrics metrics = DisplayUtils.getRealMetrics(context);
        // A display height of 2400 gives 800, while null metrics give 0, which makes the next
        // onBindView skip the image.
        int displayHeight = metrics == null ? 0 : metrics.heightPixels;
        this.imageHeight = displayHeight / 3;
        if (notifyChange) {
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The whole row ignores clicks.
        view.setClickable(false);
        if (imageHeight == 0) {
            return;
        }
        View preferenceView = view.findViewById(R.id.introduction);
        if (preferenceView instanceof HwImageView) {
            introductionImage = (HwImageView) preferenceView;
        }
        if (introductionImage != null) {
            refreshImage();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) introductionImage.getLayoutParams();
            params.height = imageHeight;
            introductionImage.setLayoutParams(params);
        }
    }
}
