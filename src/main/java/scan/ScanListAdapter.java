/*
 * Lists ScanItems in scan_row rows: the scanned code as title, the server's result message, and
 * the scan time. Its ViewHolder is public with public fields so another adapter can fill the same
 * row layout.
 */
package scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the checked tickets: code, result message and scan time.
 */
public class ScanListAdapter extends RecyclerView.Adapter<ScanListAdapter.ViewHolder> {
    private final List<ScanItem> items;
    /**
     * Formats in the device's default locale and time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public ScanListAdapter(List<ScanItem> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScanItem item = items.get(position);
        holder.title.setText(item.getCode());
        holder.message.setText(item.getMessage());
        // scannedAt is seconds and a long, so multiplying by 1000 stays in long range; e.g. 1000 s
        // becomes 1000000 ms.
        holder.date.setText(dateFormat.format(new Date(item.getScannedAt() * 1000)));
    }

    @Override
    public int getItemCount() {
        // Follows the list's current size.
        return items.size();
    }

    /** A scan_row: title, message and date; the parking scans' adapter uses it too. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Public and final: set once in the constructor from scan_title, scan_message and
         * scan_date.
         */
        public final TextView title;
        public final TextView message;
        public final TextView date;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.scan_title);
            message = view.findViewById(R.id.scan_message);
            date = view.findViewById(R.id.scan_date);
        }
    }
}
