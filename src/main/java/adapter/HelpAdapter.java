package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.trustagent.R;

import java.util.List;

import app.util.NamedValue;

/**
 * Shows each help entry as its title over its content.
 */
public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {
    private final LayoutInflater inflater;
    private final List<NamedValue> items;

    public HelpAdapter(Context context, List<NamedValue> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HelpViewHolder(inflater.inflate(R.layout.help_item, parent, false));
    }

    @Override
    public void onBindViewHolder(HelpViewHolder holder, int position) {
        NamedValue item = items.get(position);
        holder.title.setText(item.getName());
        holder.content.setText(item.getValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HelpViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView content;

        HelpViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.help_title);
            content = view.findViewById(R.id.help_content);
        }
    }
}
