/*
 * Keeps references to one attachment row's views: preview, file name, size, and the remove and
 * more buttons, all found once when the holder is built.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class AttachmentHolder extends RecyclerView.ViewHolder{

    public RelativeLayout attachment;
    public ImageView preview;
    public TextView name;
    public TextView size;
    public ImageButton remove;
    public ImageButton more;

    public AttachmentHolder(View v) {
        super(v);
        attachment = v.findViewById(R.id.attachment);
        preview = v.findViewById(R.id.preview);
        // The name field maps to the filename id in the layout, not to an id called name.
        name  = v.findViewById(R.id.filename);
        size  = v.findViewById(R.id.size);
        remove  = v.findViewById(R.id.remove);
        more  = v.findViewById(R.id.more);
    }
}
