/*
 * Shows InfoRow label and value pairs through InfoAdapter's ViewHolder, so both adapters bind rows
 * the same way, but the row layout and inflating context come from the caller.
 */
package info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Label and value rows in a row layout chosen by the caller; the layout holds the row_label and
 * row_value TextViews.
 */
public class InfoRowAdapter extends RecyclerView.Adapter<InfoAdapter.ViewHolder> {
    private final Context context;
    private final List<InfoRow> rows;
    private final int layoutRes;

    public InfoRowAdapter(Context context, List<InfoRow> rows, int layoutRes) {
        this.context = context;
        this.rows = rows;
        this.layoutRes = layoutRes;
    }

    @Override
    public InfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's, so that context's theme
        // styles the rows.
        return new InfoAdapter.ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(InfoAdapter.ViewHolder holder, int position) {
        holder.label.setText(rows.get(position).getLabel());
        holder.value.setText(rows.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        // Counts the list on each call, so rows added later appear once the adapter is notified.
        return rows.size();
    }
}
