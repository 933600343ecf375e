/*
 * Looks up the child views of one advertisement row once, when the holder is built, and keeps them
 * in public fields for an adapter to fill in.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import myinbox.android.myinbox.R;

public class AdvertisementHolder extends RecyclerView.ViewHolder{

    public RelativeLayout info;
    public CircleImageView logo;
    public RelativeLayout generated;
    public TextView firstChars;
    public TextView name;
    public TextView subject;
    public TextView snippet;


    public AdvertisementHolder(View v) {
        super(v);

        info = (RelativeLayout) v.findViewById(R.id.info);
        // No cast is needed here because the generic findViewById infers CircleImageView from the
        // field; a different view type fails with ClassCastException at this assignment.
        logo = v.findViewById(R.id.logo);
        generated = (RelativeLayout) v.findViewById(R.id.generated);
        firstChars = (TextView) v.findViewById(R.id.firstChars);
        name = (TextView) v.findViewById(R.id.name);
        subject = (TextView) v.findViewById(R.id.subject);
        snippet = (TextView) v.findViewById(R.id.snippet);
    }
}
