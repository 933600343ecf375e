/*
 * Finds a link row's child views once, at construction, so a list adapter can fill reused rows
 * from these fields.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import myinbox.android.myinbox.R;

/**
 * Child views of one link row: title, description and address.
 */
public class LinkHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView description;
    public TextView url;
    public View info;

    public LinkHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.title);
        description = (TextView) v.findViewById(R.id.description);
        url = (TextView) v.findViewById(R.id.url);
        // info is held as a plain View, so it needs no cast; any id the layout lacks leaves that
        // field null.
        info = v.findViewById(R.id.info);
    }
}
