/*
 * Holds the container, icon and name views of one attachment row, found once when the holder is
 * built.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class MessageAttachmentHolder extends RecyclerView.ViewHolder{

    public RelativeLayout attachment;
    public ImageView icon;

    public TextView name;

    public MessageAttachmentHolder(View v) {
        super(v);

        attachment = (RelativeLayout) v.findViewById(R.id.attachment);
        // icon and name map to the fileicon and filename ids rather than to ids that match the
        // field names.
        icon = (ImageView) v.findViewById(R.id.fileicon);

        name = (TextView) v.findViewById(R.id.filename);
    }
}
