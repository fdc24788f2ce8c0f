/*
 * Shows stored ParkingScan entries with the row layout and ViewHolder of scan.ScanListAdapter,
 * which supply the title, message and date fields. The scan result is matched against two known
 * outcomes, and anything else falls back to the no-parkings text.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.model.ParkingScan;

import java.util.List;

import scan.ScanListAdapter.ViewHolder;

/**
 * Rows of the checked plates: plate, result and scan time.
 */
public class ScanHistoryAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final List<ParkingScan> scans;

    public ScanHistoryAdapter(List<ParkingScan> scans) {
        this.scans = scans;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ParkingScan scan = scans.get(position);
        holder.title.setText(scan.getScanned_license_plate());
        // Lower-casing first makes the match case-insensitive, so "ACTIVE_FOR_SCANNED_ZONE" and
        // "active_for_scanned_zone" give the same text.
        String result = scan.getScan_result().toLowerCase();
        // the same three outcomes as the result dialog
        holder.message.setText(result.equals("active_for_scanned_zone") ? R.string.active_for_scanned_zone
                : result.equals("active_for_another_zone") ? R.string.active_for_another_zone : R.string.no_parkings);
        holder.date.setText(scan.getScanned_at());
    }

    @Override
    public int getItemCount() {
        return scans.size();
    }
}
