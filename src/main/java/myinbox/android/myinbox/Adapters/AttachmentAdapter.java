/*
 * Lists email attachments with an icon, name and size, in either a vertical list layout or a
 * horizontal profile layout chosen by setOrientatation. The orientation is the view type of every
 * row, so onCreateViewHolder picks the layout from it and onBindViewHolder uses it to decide
 * whether a remove button or a more button shows. Taps, long taps, the more button and remove all
 * go to the listener by position, so the listener must be set before rows are touched.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Attachment;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.AttachmentHolder;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Attachment> attachments;
    private onItemClickListener listener;
    private boolean deletable;
    /**
     * Defaults to 0, so the adapter is VERTICAL until setOrientatation is called.
     */
    private int orientatation;

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    public AttachmentAdapter(Context context, List<Attachment> attachments){
        this.context = context;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    /**
     * onItemLongClick receives the row's more button as its view argument, from both a long press
     * and a tap on more, so the callee can anchor a menu there.
     */
    public interface onItemClickListener{
        void onItemClick(int position, View view);
        void onItemLongClick(int position, View view);
        void onRemove(int position);
    }

    public void setListener(onItemClickListener listener){
        this.listener = listener;
    }

    public void setDeletable(boolean deletable){
        this.deletable = deletable;
    }

    /**
     * Every row's view type comes from this value, so it should be set before rows are created.
     * Holders already made keep their layout.
     */
    public void setOrientatation(int orientation){
        this.orientatation = orientation;
    }

    @Override
    public int getItemViewType(int position) {
        if(orientatation == HORIZONTAL) {
            return HORIZONTAL;
        }else{
            return VERTICAL;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view;
        // The view type comes from getItemViewType: VERTICAL gives the list layout, and any other
        // value gives the profile layout.
        if(i == VERTICAL) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.attachment, viewGroup, false);
        }else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_attachment, viewGroup, false);
        }
        return new AttachmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
        final AttachmentHolder holder = (AttachmentHolder) viewHolder;
        holder.attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(i, v);
            }
        });
        holder.attachment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(i, holder.more);
                return true;
            }
        });

        holder.preview.setImageResource(attachments.get(i).getIcon());
        holder.name.setText(attachments.get(i).getName());
        // Sizes use integer division. 1,500,000 bytes gives 1464 KB, which is above 1000, so
        // 1464/1024 shows "1 MB". 900,000 bytes shows "878 KB".
        long kb = attachments.get(i).getSize()/1024;
        if(kb > 1000){
            long mb = kb/1024;
            holder.size.setText(String.valueOf(mb) + " MB");
        }else{
            holder.size.setText(String.valueOf(kb) + " KB");
        }

        // Only the vertical layout can show remove, and when deletable is set it replaces the more
        // button. The horizontal layout always shows more.
        if(viewHolder.getItemViewType() == VERTICAL) {
            if (deletable) {
                holder.remove.setVisibility(View.VISIBLE);
                holder.more.setVisibility(View.GONE);
                holder.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(i);
                    }
                });
            } else {
                holder.remove.setVisibility(View.GONE);
                holder.more.setVisibility(View.VISIBLE);
            }
        }else{
            holder.more.setVisibility(View.VISIBLE);
        }

        // more is rebound on every bind, so a recycled holder never keeps a listener for an old
        // position.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemLongClick(i, v);
            }
        });
    }
}
