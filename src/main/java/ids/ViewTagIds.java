package ids;

import com.hihonor.uikit.hwrecyclerview.R;

/**
 * Keys of the tags the card kit keeps on item views.
 */
public final class ViewTagIds {
    /**
     * The elevation a dragged card had before it was lifted; the card item animator reads the
     * same tag.
     */
    public static final int previousElevation = R.id.card_effect_item_previous_elevation;

    private ViewTagIds() {
    }
}
