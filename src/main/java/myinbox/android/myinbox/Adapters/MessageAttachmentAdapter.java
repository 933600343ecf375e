/*
 * Shows one message's attachments as icons with file names, used by InboxAdapter as a nested
 * horizontal list. Each bind picks an icon from the attachment's MIME type and sends taps by
 * position to the listener from setListener, which must be set before a tap. The adapter reads the
 * list it is given and never changes it.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.MessageAttachment;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.MessageAttachmentHolder;

public class MessageAttachmentAdapter extends RecyclerView.Adapter<MessageAttachmentHolder> {

    private onItemClickListener listener;
    private Context context;
    private List<MessageAttachment> attachments;

    public interface onItemClickListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    public MessageAttachmentAdapter(Context context, List<MessageAttachment> attachments) {
        this.context = context;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MessageAttachmentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_attachment, parent, false);
        return new MessageAttachmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MessageAttachmentHolder holder, final int position) {

        holder.attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when the row was bound.
                listener.onItemClick(position);
            }
        });

        String name = attachments.get(position).getName();
        String type = attachments.get(position).getType();

        // A generic binary type is treated as PDF when the text after the last dot is exactly
        // 'pdf': 'report.pdf' gets the PDF icon, while 'report.PDF' keeps the generic file icon. A
        // name with no dot is compared whole.
        if (type.equals("application/octet-stream")) {
            String extension = name.substring(name.lastIndexOf(".") + 1);
            if (extension.equals("pdf")) {
                type = "application/pdf";
            }
        }

        int icon;

        // Types are matched by substring in this order and the first match wins: 'image/png' gets
        // the image icon, 'application/vnd.ms-excel' the Excel icon, 'application/msword' the Word
        // icon and anything unmatched the generic file icon.
        if (type.contains("image")) {
            icon = R.drawable.ic_image_red;
        } else if (type.contains("video")) {
            icon = R.drawable.ic_movie;
        } else if (type.contains("excel")) {
            icon = R.drawable.ic_excel;
        } else if (type.contains("pdf")) {
            icon = R.drawable.ic_pdf;
        } else if (type.contains("powerpoint")) {
            icon = R.drawable.ic_powerpoint;
        } else if (type.contains("word")) {
            icon = R.drawable.ic_word;
        } else {
            icon = R.drawable.ic_file;
        }

        Drawable attachmentIcon = context.getResources().getDrawable(icon);
        holder.icon.setImageDrawable(attachmentIcon);
        holder.name.setText(name);
    }
}
