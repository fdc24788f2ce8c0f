/*
 * Binds Message entries to message_row views, showing the title and the message date as
 * day/month/year hours:minutes. Read state is not stored on the message; it is looked up by id in
 * PreferenceStore at bind time, so after a message is marked read the adapter must be notified
 * before its row turns normal.
 */
package app.util;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.model.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Message rows: title and date, unread ones in bold.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private final List<Message> messages;
    /**
     * No locale or time zone is given, so the device defaults apply.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public MessageAdapter(List<Message> messages) {
        this.messages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.title.setText(message.getTitle());
        // date is in seconds
        holder.date.setText(message.getDate() == null ? "" : dateFormat.format(new Date(message.getDate() * 1000)));
        // Both styles are set explicitly, so a recycled bold row turns normal when it is reused
        // for a read message.
        holder.title.setTypeface(null, PreferenceStore.isMessageRead(message.getId()) ? Typeface.NORMAL : Typeface.BOLD);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.message_title);
            date = view.findViewById(R.id.message_date);
        }
    }
}
