/*
 * Looks up the views of one inbox row once, when the holder is created. These cover a
 * swipeBackground with left and right icons, the message layout with its picture area, the
 * selected layout, time, name, subject and snippet, and a nested RecyclerView for attachments.
 * Adapters read these public fields to bind an Inbox item.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import myinbox.android.myinbox.R;

public class InboxHolder extends RecyclerView.ViewHolder{

    public RelativeLayout swipeBackground;
    public ImageView iconLeft;
    public ImageView iconRight;

    public RelativeLayout message;

    public RelativeLayout info;
    public RelativeLayout pictureHolder;
    public CircleImageView profilePicture;
    public RelativeLayout generated;
    public TextView firstChars;
    public RelativeLayout selected;

    public TextView time;
    public TextView name;
    public TextView subject;
    public TextView snippet;

    public RecyclerView attachments;

    public InboxHolder(View v) {
        super(v);

        swipeBackground = (RelativeLayout) v.findViewById(R.id.swipeBackground);
        iconLeft = (ImageView) v.findViewById(R.id.icon_left);
        iconRight = (ImageView) v.findViewById(R.id.icon_right);

        message = (RelativeLayout) v.findViewById(R.id.message);

        info = (RelativeLayout) v.findViewById(R.id.info);
        pictureHolder = (RelativeLayout) v.findViewById(R.id.pictureHolder);

        profilePicture = (CircleImageView) v.findViewById((R.id.profilePicture));

        generated = (RelativeLayout) v.findViewById(R.id.generated);
        firstChars = (TextView) v.findViewById(R.id.firstChars);
        // selected is a RelativeLayout here, while AccountHolder's field of the same name is an
        // ImageView, so code shared across the two holders cannot treat them alike.
        selected = (RelativeLayout) v.findViewById(R.id.selected);

        time = (TextView) v.findViewById(R.id.time);
        name = (TextView) v.findViewById(R.id.name);
        subject = (TextView) v.findViewById(R.id.subject);
        snippet = (TextView) v.findViewById(R.id.snippet);

        // A nested RecyclerView shows nothing until a layout manager and an adapter are set on it.
        attachments = v.findViewById(R.id.attachments);
    }
}
