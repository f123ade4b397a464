package compat;

import android.content.Context;

/**
 * Reads colour resources for the kit's widgets.
 */
public final class ColorCompat {
    private ColorCompat() {
    }

    /**
     * Returns the colour of a resource, resolved against the context's theme.
     *
     * @param context the context whose resources and theme are used
     * @param colorResId the colour resource id
     * @return the colour as ARGB
     */
    public static int getColor(Context context, int colorResId) {
        return context.getColor(colorResId);
    }
}
