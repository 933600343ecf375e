/*
 * Keeps the container, icon, snooze and till texts and the more button of one snoozer row, found
 * once when the holder is built so an adapter can bind them.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class SnoozerHolder extends RecyclerView.ViewHolder {

    public LinearLayout snoozer;
    public ImageView icon;
    public TextView snooze;

    public TextView till;
    public ImageButton more;


    public SnoozerHolder(View v) {
        super(v);
        // Each cast fixes the field's type, so a layout with a different view class under one of
        // these ids throws ClassCastException here.
        snoozer = (LinearLayout) v.findViewById(R.id.snoozer);
        icon  = (ImageView) v.findViewById(R.id.icon);
        snooze = (TextView) v.findViewById(R.id.snooze);
        till  = (TextView) v.findViewById(R.id.till);
        more  = (ImageButton) v.findViewById(R.id.more);
    }
}
