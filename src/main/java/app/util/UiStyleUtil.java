/*
 * Styling helpers that act only when given an Activity context. applyBlurToToolbar sets the blur
 * mask color and alpha. It installs callbacks that make the toolbar transparent while top blur is
 * on and restore its earlier background when top blur turns off. setStatusBarStyle picks one of
 * four fixed system UI visibility values from orientation and night mode.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.hihonor.android.widget.HwToolbar;
import com.hihonor.trustagent.R;
import com.hihonor.uikit.hnblurbasepattern.widget.HnBlurBasePattern;
import com.hihonor.uikit.hnblurbasepattern.widget.HnBlurCallBack;

public class UiStyleUtil {
    public static void applyBlurToToolbar(HnBlurBasePattern pattern, final HwToolbar toolbar, Context context) {
        // With a null pattern, a null toolbar, or a non-Activity context, nothing is changed.
        if (pattern != null && toolbar != null && (context instanceof Activity)) {
            // Captured once, before the callbacks exist, so topBlurDisabled restores the
            // background the toolbar had when this method ran.
            final Drawable background = toolbar.getBackground();

            pattern.setBlurMaskColor(context.getResources().getColor(R.color.magic_color_bg_cardview));
            pattern.setMaskColorAlpha(0.6f);
            pattern.setBlurCallBack(new HnBlurCallBack() {
                @Override // com.hihonor.uikit.hnblurbasepattern.widget.HnBlurCallBack
                public void topBlurEnabled() {
                    toolbar.setBackground(new ColorDrawable(Color.TRANSPARENT));
                }

                @Override // com.hihonor.uikit.hnblurbasepattern.widget.HnBlurCallBack
                public void topBlurDisabled() {
                    toolbar.setBackground(background);
                }

                // Only top blur affects the toolbar; the bottom callbacks intentionally do
                // nothing.
                @Override // com.hihonor.uikit.hnblurbasepattern.widget.HnBlurCallBack
                public void bottomBlurEnabled() {
                }

                @Override // com.hihonor.uikit.hnblurbasepattern.widget.HnBlurCallBack
                public void bottomBlurDisabled() {
                }
            });
        }
    }

    public static void setStatusBarStyle(Context context) {
        if (context instanceof Activity) {
            Configuration configuration = context.getResources().getConfiguration();
            View decorView = ((Activity) context).getWindow().getDecorView();
            boolean isPortrait = true;
            // Only ORIENTATION_PORTRAIT counts as portrait; landscape and undefined both take the
            // second set of flags.
            if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = false;
            }
            // Night mode keeps dark system bar icons off
            int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Example: a landscape device in day mode takes the else branch with a non-night mode
            // and gets 9984. A portrait device in night mode gets 1796.
            if (isPortrait) {
                decorView.setSystemUiVisibility(nightMode == Configuration.UI_MODE_NIGHT_YES ? 1796 : 9478);
            } else {
                decorView.setSystemUiVisibility(nightMode == Configuration.UI_MODE_NIGHT_YES ? 1792 : 9984);
            }
        }
    }
}
