package com.hihonor.uikit.hwrecyclerview.card;

/**
 * Tells the shape of the card at a list position: where it stands in its group of cards.
 */
public interface HnCardTypeCallBack {
    /**
     * A card alone in its group, rounded all round.
     */
    int CARD_TYPE_SINGLE = 0;

    /**
     * The first card of a group, rounded on top.
     */
    int CARD_TYPE_TOP = 1;

    /**
     * A card inside a group, square.
     */
    int CARD_TYPE_MIDDLE = 2;

    /**
     * The last card of a group, rounded below.
     */
    int CARD_TYPE_BOTTOM = 3;

    /**
     * No card: the position is outside the list.
     */
    int CARD_TYPE_NONE = -1;

    /**
     * Gets the card type at a position.
     *
     * @param position adapter position
     * @return one of the CARD_TYPE_ values
     */
    int getCardType(int position);
}
