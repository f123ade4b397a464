package interpolator;

import android.view.animation.PathInterpolator;

/**
 * The curve of the card item animations: a quick start that eases out, the cubic Bezier
 * (0.2, 0) (0.2, 1).
 */
public class CardAnimInterpolator extends PathInterpolator {
    private static final float CONTROL_X1 = 0.2f;
    private static final float CONTROL_Y1 = 0f;
    private static final float CONTROL_X2 = 0.2f;
    private static final float CONTROL_Y2 = 1f;

    public CardAnimInterpolator() {
        super(CONTROL_X1, CONTROL_Y1, CONTROL_X2, CONTROL_Y2);
    }
}
