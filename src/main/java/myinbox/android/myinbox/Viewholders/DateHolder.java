/*
 * Holds the single date TextView of a date row, looked up by the dateText id when the holder is
 * created.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class DateHolder extends RecyclerView.ViewHolder{

    public TextView date;

    public DateHolder(View v) {
        super(v);
        date = (TextView) v.findViewById(R.id.dateText);
    }
}
