/*
 * Shows a list of recipients, one row per entry, with only the bare address as the row text. A tap
 * on a row is passed to the listener as a removal request for that row. The click handler calls
 * the listener without a null check, so setListener must be called before any row can be tapped.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Recipient;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.RecipientHolder;

public class RecipientAdapter extends RecyclerView.Adapter<RecipientHolder> {

    private Context context;
    /**
     * The caller's list is kept by reference, and getItemCount reads its size each time. After the
     * caller changes this list, the adapter must be notified.
     */
    private List<Recipient> recipients;
    private onItemClickListener listener;

    public RecipientAdapter(Context context, List<Recipient> recipients) {
        this.context = context;
        this.recipients = recipients;
    }

    /**
     * A tap on a recipient asks for its removal.
     */
    public interface onItemClickListener {
        void onRemove(int position);
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    @NonNull
    @Override
    public RecipientHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipient, parent, false);
        return new RecipientHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecipientHolder holder, int position) {
        holder.email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than when the row is bound.
                // Rows shifted by earlier removals therefore still report their current index.
                listener.onRemove(holder.getAdapterPosition());
            }
        });
        String email = recipients.get(position).getEmail();
        if (email.contains(" <")) {
            int s = email.indexOf("<") + 1;
            int e = email.lastIndexOf(">");
            String fixEmail = email.substring(s, e);
            holder.email.setText(fixEmail);
        } else {
            holder.email.setText(recipients.get(position).getEmail());
        }
    }
}
