/*
 * Holds direct references to the child views of one thread item so a RecyclerView can rebind them
 * without searching the view tree each time. The constructor resolves every field once by resource
 * id and casts it to its widget type, and callers then read and change these public fields
 * directly.
 */
package myinbox.android.myinbox.Viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import myinbox.android.myinbox.R;

public class ThreadHolder extends RecyclerView.ViewHolder {

    public RelativeLayout fullMessage, message, pictureHolder;
    public CircleImageView profilePicture;
    public RelativeLayout generated;
    public TextView firstChars,name,date;
    public ImageButton editDraft, more;
    public RelativeLayout foldedIn;
    public TextView snippet;
    public RelativeLayout foldedOut;
    public TextView recipients;
    public RelativeLayout emailContent, loading;
    public WebView webView;
    public RecyclerView attachments;
    public RelativeLayout downloadImages;
    public RelativeLayout unsubscribe;
    public RelativeLayout scheduled;
    public TextView scheduledFor;


    /**
     * The holder used to display a thread.
     *
     * @param itemView the layout the components will be in.
     */
    public ThreadHolder(View itemView) {
        // The base ViewHolder must receive itemView first, because it keeps it as the holder's
        // root view.
        super(itemView);

        // findViewById returns null when an id is not in itemView's tree, and the cast throws
        // ClassCastException if the view found has another type, so the layout passed in must hold
        // each id with a matching class.
        fullMessage = (RelativeLayout) itemView.findViewById(R.id.fullMessage);
        message = (RelativeLayout) itemView.findViewById(R.id.message);
        pictureHolder = (RelativeLayout) itemView.findViewById(R.id.pictureHolder);
        // CircleImageView comes from the circleimageview library, so the layout's view with this
        // id must be of that class for the cast to succeed.
        profilePicture = (CircleImageView) itemView.findViewById(R.id.profilePicture);
        generated = (RelativeLayout) itemView.findViewById(R.id.generated);
        firstChars = (TextView) itemView.findViewById(R.id.firstChars);
        name = (TextView) itemView.findViewById(R.id.name);
        date = (TextView) itemView.findViewById(R.id.date);
        editDraft = (ImageButton) itemView.findViewById(R.id.editDraft);
        more = (ImageButton) itemView.findViewById(R.id.more);
        foldedIn = (RelativeLayout) itemView.findViewById(R.id.foldedIn);
        snippet = (TextView) itemView.findViewById(R.id.snippet);
        foldedOut = (RelativeLayout) itemView.findViewById(R.id.foldedOut);
        recipients = (TextView) itemView.findViewById(R.id.recipients);
        emailContent = (RelativeLayout) itemView.findViewById(R.id.emailContent);
        loading = (RelativeLayout) itemView.findViewById(R.id.loading);
        webView = (WebView) itemView.findViewById(R.id.webView);
        // This nested RecyclerView shows nothing until it is given its own adapter and layout
        // manager.
        attachments = (RecyclerView) itemView.findViewById(R.id.attachments);
        downloadImages = (RelativeLayout) itemView.findViewById(R.id.downloadImages);
        unsubscribe = (RelativeLayout) itemView.findViewById(R.id.unsubscribe);
        scheduled = (RelativeLayout) itemView.findViewById(R.id.scheduled);
        scheduledFor = (TextView) itemView.findViewById(R.id.scheduledFor);

    }

}
