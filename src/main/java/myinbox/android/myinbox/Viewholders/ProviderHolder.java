/*
 * Caches the container, icon and name views of one provider row so an adapter can fill them
 * without repeated lookups.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import myinbox.android.myinbox.R;

public class ProviderHolder extends RecyclerView.ViewHolder{

    public LinearLayout provider;
    public ImageView providerIcon;
    public TextView providerName;

    public ProviderHolder(View v) {
        super(v);

        // Each of these ids must exist in the inflated layout; otherwise that field stays null.
        provider = (LinearLayout) v.findViewById(R.id.provider);
        providerIcon = (ImageView) v.findViewById(R.id.providerIcon);
        providerName = (TextView)  v.findViewById(R.id.providerName);
    }
}
