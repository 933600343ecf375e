/*
 * Caches the views of one contact row: the container, a profile picture, a generated layout with
 * its firstChars text, the name and the email address.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import myinbox.android.myinbox.R;

public class SearchContactHolder extends RecyclerView.ViewHolder {

    public LinearLayout contact;
    public CircleImageView profilePicture;
    public RelativeLayout generated;
    public TextView firstChars;
    public TextView name;
    public TextView emailAddress;


    public SearchContactHolder(View v) {
        super(v);
        contact = (LinearLayout) v.findViewById(R.id.contact);
        // profilePicture uses the generic findViewById without a cast, while the others cast
        // explicitly; both end in the same runtime type check.
        profilePicture = v.findViewById(R.id.profilePicture);
        generated = (RelativeLayout) v.findViewById(R.id.generated);
        firstChars = (TextView) v.findViewById(R.id.firstChars);
        name  = (TextView) v.findViewById(R.id.name);
        emailAddress = (TextView) v.findViewById(R.id.emailAddress);
    }
}
