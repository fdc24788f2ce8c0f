/*
 * Binds a list of Parking records to parking_row views, putting the zone name in one field and the
 * start and end times, joined by " - ", in the other. The list is kept by reference, so the
 * adapter shows whatever that list holds when rows are bound.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.model.Parking;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of a plate's last parkings: zone and period.
 */
public class ParkingListAdapter extends RecyclerView.Adapter<ParkingListAdapter.ViewHolder> {
    private final Context context;
    private final List<Parking> parkings;
    /**
     * No locale or time zone is given, so the device defaults apply.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public ParkingListAdapter(Context context, List<Parking> parkings) {
        this.context = context;
        this.parkings = parkings;
    }

    /** Unix seconds as date and time; empty when missing. */
    private String format(Long seconds) {
        // Date takes milliseconds, so the seconds are multiplied by 1000, e.g. 1700000000 becomes
        // 1700000000000; a null end date leaves only the start time and the dash.
        return seconds == null ? "" : dateFormat.format(new Date(seconds * 1000));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.parking_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Parking parking = parkings.get(position);
        holder.zone.setText(parking.getZoneName());
        holder.period.setText(format(parking.getStartDate()) + " - " + format(parking.getEndDate()));
    }

    @Override
    public int getItemCount() {
        return parkings.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView zone;
        final TextView period;

        ViewHolder(View view) {
            super(view);
            zone = view.findViewById(R.id.parking_zone);
            period = view.findViewById(R.id.parking_period);
        }
    }
}
