/*
 * Keeps the one email TextView of a recipient row, looked up by id when the holder is created, for
 * an adapter to set.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class RecipientHolder extends RecyclerView.ViewHolder{

    public TextView email;

    public RecipientHolder(View v) {
        super(v);
        this.email = (TextView) v.findViewById(R.id.email);
    }
}
