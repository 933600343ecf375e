package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import myinbox.android.myinbox.R;

public class UnsubscribeHolder extends RecyclerView.ViewHolder {

    public RelativeLayout info;
    public CircleImageView profilePicture;
    public TextView name;
    public TextView snippet;
    public Button dismiss, unsubscribe;


    /**
     * The holder used to display suggestions to unsubscribe from a certain mailing list.
     *
     * @param itemView the layout the components will be in.
     */
    public UnsubscribeHolder(View itemView) {
        super(itemView);

        // Lookups are scoped to this itemView, so ids shared with other row layouts, like name or
        // snippet, do not clash.
        info = (RelativeLayout) itemView.findViewById(R.id.info);
        profilePicture = (CircleImageView) itemView.findViewById(R.id.profilePicture);
        name = (TextView) itemView.findViewById(R.id.name);
        snippet = (TextView) itemView.findViewById(R.id.snippet);
        dismiss = (Button) itemView.findViewById(R.id.dismiss);
        unsubscribe = (Button) itemView.findViewById(R.id.unsubscribe);

    }

}
