/*
 * Wraps a row view but keeps no references to its children.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LoadingHolder extends RecyclerView.ViewHolder {

    public LoadingHolder(View v) {
        super(v);
    }
}
