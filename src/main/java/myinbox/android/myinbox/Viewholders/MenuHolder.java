/*
 * Caches a popup menu row's views at construction, so each bind of a reused row reads these fields
 * directly.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import myinbox.android.myinbox.R;

/**
 * Child views of one popup menu row: an icon and a title.
 */
public class MenuHolder extends RecyclerView.ViewHolder {

    public LinearLayout item;
    public ImageView icon;
    public TextView title;

    public MenuHolder(View v) {
        super(v);
        // The cast throws ClassCastException if R.id.item in the row layout is not a LinearLayout.
        item = (LinearLayout) v.findViewById(R.id.item);
        icon = (ImageView) v.findViewById(R.id.icon);
        title = (TextView) v.findViewById(R.id.title);
    }
}
