/*
 * Binds each WalletLog to a row inflated from the layout id given by the caller, which must hold
 * log_date, log_action and log_result TextViews. The adapter reads the list in place, so changes
 * to it show only after the caller notifies the adapter.
 */
package history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.model.WalletLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of a wallet's history: time, action and result, in the given row layout.
 */
public class WalletLogAdapter extends RecyclerView.Adapter<WalletLogAdapter.ViewHolder> {
    private final Context context;
    private final List<WalletLog> logs;
    private final int layout;
    /**
     * Formats in the device's default locale and time zone; one instance per adapter, used only
     * while binding.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public WalletLogAdapter(Context context, List<WalletLog> logs, int layout) {
        this.context = context;
        this.logs = logs;
        this.layout = layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The time is converted from seconds to the milliseconds Date expects, e.g. performedAt 90
        // becomes 90000 ms before formatting.
        WalletLog log = logs.get(position);
        // performedAt is in seconds
        holder.date.setText(dateFormat.format(new Date(log.getPerformedAt() * 1000)));
        holder.action.setText(log.getAction());
        holder.result.setText(log.getResult());
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * Looks up the three TextViews once per inflated row, so rebinding skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView action;
        final TextView result;

        ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.log_date);
            action = view.findViewById(R.id.log_action);
            result = view.findViewById(R.id.log_result);
        }
    }
}
