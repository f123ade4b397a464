package com.hihonor.uikit.hwrecyclerview.card.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.card.HnCardTypeCallBack;
import com.hihonor.uikit.hwrecyclerview.card.drawable.HnCardDrawable;

/**
 * Draws list items as cards of their group.
 */
public final class HnCardEffectUtils {
    private HnCardEffectUtils() {
    }

    /**
     * Gives the view the card background of its position, with the padding of its type. A view
     * that already shows a card keeps its drawable, which takes the new type.
     *
     * @param view item view
     * @param callBack tells the card type of the position
     * @param position adapter position
     * @param pressedDrawable drawable resource shown while the card is pressed, 0 for none
     */
    public static void drawCardBackground(View view, HnCardTypeCallBack callBack, int position,
        int pressedDrawable) {
        int cardType = callBack.getCardType(position);
        if (cardType == HnCardTypeCallBack.CARD_TYPE_NONE) {
            return;
        }
        adjustCardPadding(view, cardType);
        Drawable background = view.getBackground();
        if (background instanceof HnCardDrawable) {
            ((HnCardDrawable) background).setCardType(cardType);
        } else {
            view.setBackground(new HnCardDrawable(view.getContext(), cardType, pressedDrawable));
        }
    }

    /**
     * Gives a card the inner space of its type: the rounded top and bottom ends of a group get
     * extra padding, so the content keeps clear of the corners. The view's own padding is kept.
     *
     * @param view item view
     * @param type card type
     */
    public static void adjustCardPadding(View view, int type) {
        int edge = view.getResources().getDimensionPixelSize(R.dimen.hwrecyclerview_card_edge_padding);
        Object applied = view.getTag(R.id.card_padding_type);
        int oldType = applied instanceof Integer ? (int) applied : HnCardTypeCallBack.CARD_TYPE_NONE;
        int top = view.getPaddingTop() - topEdge(oldType, edge) + topEdge(type, edge);
        int bottom = view.getPaddingBottom() - bottomEdge(oldType, edge) + bottomEdge(type, edge);
        view.setPaddingRelative(view.getPaddingStart(), top, view.getPaddingEnd(), bottom);
        view.setTag(R.id.card_padding_type, type);
    }

    private static int topEdge(int type, int edge) {
        return HnCardDrawable.isTopRound(type) ? edge : 0;
    }

    private static int bottomEdge(int type, int edge) {
        return HnCardDrawable.isBottomRound(type) ? edge : 0;
    }
}
