/*
 * Looks up the child views of one account row once, when the holder is created, so an adapter can
 * bind account data without repeating findViewById calls.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import myinbox.android.myinbox.R;

public class AccountHolder extends RecyclerView.ViewHolder{

    public LinearLayout account;
    public CircleImageView profilePicture;
    public RelativeLayout generated;
    public TextView firstChars;
    public TextView name;
    public TextView email;
    public ImageView selected;

    public AccountHolder(View v) {
        super(v);

        // findViewById returns null when the inflated layout lacks an id, and the cast passes that
        // null through, so a mismatched layout fails only when the field is first used.
        account = (LinearLayout) v.findViewById(R.id.account);

        profilePicture = (CircleImageView) v.findViewById((R.id.profilePicture));

        generated = (RelativeLayout) v.findViewById(R.id.generated);
        firstChars = (TextView) v.findViewById(R.id.firstChars);

        name = (TextView) v.findViewById(R.id.name);
        email = (TextView) v.findViewById(R.id.email);
        selected = (ImageView) v.findViewById(R.id.selected);
    }
}
