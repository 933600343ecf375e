/*
 * Looks up each child view of a file row once, when the holder is built, so an adapter can bind a
 * reused row straight from these fields without searching its view tree again.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import myinbox.android.myinbox.R;

/**
 * Child views of one file row, including its more button.
 */
public class FileHolder extends RecyclerView.ViewHolder {

    public View file;
    public ImageButton more;
    public ImageView preview;
    public TextView time;
    public TextView name;
    public TextView size;
    public TextView sender;
    public View info;

    public FileHolder(View v) {
        super(v);
        // file and info stay plain Views; the others are cast, so a different widget under one of
        // these ids throws ClassCastException here, and an id absent from the layout leaves its
        // field null.
        file = v.findViewById(R.id.file);
        more = (ImageButton) v.findViewById(R.id.more);
        preview = (ImageView) v.findViewById(R.id.preview);
        time = (TextView) v.findViewById(R.id.time);
        // The name field is bound to R.id.filename, not R.id.name.
        name = (TextView) v.findViewById(R.id.filename);
        size = (TextView) v.findViewById(R.id.size);
        sender = (TextView) v.findViewById(R.id.sender);
        info = v.findViewById(R.id.info);
    }
}
