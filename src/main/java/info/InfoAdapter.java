/*
 * Fills each info_row with an InfoItem's label and value, inflating from the parent's context so
 * no Context is kept.
 */
package info;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;

import java.util.List;

/**
 * Rows of the info screen.
 */
public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.ViewHolder> {
    private final List<InfoItem> items;

    public InfoAdapter(List<InfoItem> items) {
        // Kept by reference; the row count follows the list's current size.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.info_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.label.setText(items.get(position).getLabel());
        holder.value.setText(items.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Package-visible so InfoRowAdapter reuses it; any layout given there must have row_label and
     * row_value, or the fields are null and binding throws.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        ViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.row_label);
            value = view.findViewById(R.id.row_value);
        }
    }
}
