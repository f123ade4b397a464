package com.hihonor.uikit.hwrecyclerview.card;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.uikit.hwrecyclerview.R;
import com.hihonor.uikit.hwrecyclerview.widget.HwRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An HwRecyclerView with an HnAbsCardAdapter draws its items as cards grouped by group id. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {
    @Test
    public void itemsAreDrawnAsCardsOfTheirGroups() {
        HwRecyclerView list = new Cards(7, 1, 1, 1, 2, 2).show();

        // A lone item is rounded all round, a group's first on top, its last below, the middle square.
        assertEquals("0:TB 1:T- 2:-- 3:-B 1:T- 3:-B", Cards.shapes(list));
        RecyclerView.ViewHolder third = list.findViewHolderForAdapterPosition(2);
        assertEquals(2, third.itemView.getTag(R.id.save_card_item_position));
    }

    @Test
    public void groupIdsAndTypesFollowTheNeighbours() {
        Cards cards = new Cards(1, 1, 2, 1);

        assertEquals(-1, cards.getCardGroupId(-1));
        assertEquals(1, cards.getCardGroupId(3));
        assertEquals(-1, cards.getCardGroupId(4));
        // The same id after another group starts a new group: not joined across the gap.
        assertEquals(HnCardTypeCallBack.CARD_TYPE_SINGLE, cards.getCardType(3));
    }
}
