package androidx.preference;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for androidx.preference.c_2, the list adapter of a preference library that no
 * registry serves (the card item animator groups the cards of such adapters by their saved
 * types): a bare abstract RecyclerView adapter.
 *
 * @param <VH> view holder type
 */
public abstract class c_2<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
