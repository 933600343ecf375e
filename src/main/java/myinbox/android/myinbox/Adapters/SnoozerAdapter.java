/*
 * Lists snooze entries. Each row shows either a topic or a sender, with a matching icon, and a
 * "Snoozed till …" line built from the entry's till value. The overflow button opens a popup menu,
 * and its remove item reports the row's position to the listener. A tap anywhere on the row opens
 * the same popup by clicking the overflow button.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Snoozer;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.SnoozerHolder;

public class SnoozerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The list is kept by reference and read by position on every bind.
     */
    private List<Snoozer> snoozers;
    private onSnoozerListener listener;

    public SnoozerAdapter(Context context, List<Snoozer> snoozers) {
        this.context = context;
        this.snoozers = snoozers;
    }

    public void setListener(onSnoozerListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return snoozers.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snoozer, parent, false);
        return new SnoozerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
        SnoozerHolder holder = (SnoozerHolder) holder1;

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click and anchored to the clicked view.
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.menu_snoozer);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.remove) {
                            // Only the remove item reaches the listener, with the position
                            // captured at bind time. Every item returns true, so each menu click
                            // counts as handled.
                            listener.onRemove(position);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        holder.snoozer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is forwarded to the overflow button, so the popup is anchored there
                // rather than on the whole row.
                holder.more.performClick();
            }
        });

        String topic = snoozers.get(position).getType();
        String sender = snoozers.get(position).getSender();

        // A topic takes precedence over a sender. Only "Newsletters" and "Unknown contacts" set an
        // icon. If both topic and sender are null, neither the icon nor the label is set.
        if (topic != null) {
            if (topic.equals("Newsletters")) {
                holder.icon.setImageResource(R.drawable.ic_newspaper);
            } else if (topic.equals("Unknown contacts")) {
                holder.icon.setImageResource(R.drawable.ic_unknown);
            }
            holder.snooze.setText(topic);
        } else if (sender != null) {
            holder.icon.setImageResource(R.drawable.ic_person);
            holder.snooze.setText(sender);
        }

        StringBuilder builder1 = new StringBuilder();
        builder1.append("Snoozed till ");

        String till = snoozers.get(position).getTill();
        // till must be non-null. "custom" appends the day and time, so day "Mon" with time "09:00"
        // gives "Snoozed till Mon 09:00". Any value not listed here leaves just "Snoozed till ".
        if (till.equals("custom")) {
            String day = snoozers.get(position).getDay();
            String time = snoozers.get(position).getTime();
            builder1.append(day);
            builder1.append(" ");
            builder1.append(time);
        } else if (till.equals("afternoon")) {
            builder1.append("this afternoon");
        } else if (till.equals("tomorrow")) {
            builder1.append("the next day");
        } else if (till.equals("next-week")) {
            builder1.append("the next week");
        } else if (till.equals("weekend")) {
            builder1.append("the weekend");
        }
        holder.till.setText(builder1.toString());
    }

    /**
     * Receives the bound position of the row whose remove item was chosen.
     */
    public interface onSnoozerListener {
        void onRemove(int position);
    }
}
