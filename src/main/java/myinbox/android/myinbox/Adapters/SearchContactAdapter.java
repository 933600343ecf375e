/*
 * Lists contacts with their name and address, and reports a tapped row's position to the listener
 * set through setListener. When a contact has no profile picture, the row hides the picture view
 * and shows a generated circle instead. The circle holds up to two uppercase initials, and its
 * colour depends on where the first initial falls in the alphabet.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.SearchContactHolder;

public class SearchContactAdapter extends RecyclerView.Adapter<SearchContactHolder> {

    private Context context;
    /**
     * The list is kept by reference. Each bind reads its entries again by position.
     */
    private List<Contact> contacts;
    private onItemClickListener listener;

    public SearchContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_contact, parent, false);
        return new SearchContactHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchContactHolder holder, int position) {
        holder.contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reports the position captured when the row was bound, not the position at
                // the time of the tap.
                listener.onItemClick(position);
            }
        });

        String profilePicture = contacts.get(position).getProfilePicture();
        // Besides a real null, the literal text "null" is also treated as a missing picture.
        if (profilePicture == null || profilePicture.equals("null")) {
            holder.generated.setVisibility(View.VISIBLE);
            holder.profilePicture.setVisibility(View.GONE);
            String name = contacts.get(position).getName();
            // When the name is null or empty, the email address is used to build the initials
            // instead.
            if (name == null || name.isEmpty()) {
                name = contacts.get(position).getEmail();
            }
            if (name.length() > 0) {
                String first = name.substring(0, 1);
                String last = "";
                // The second initial comes after the last space. For "Ann Marie Lee", index is 9
                // and the length is 13, so last is "L" and the circle shows "AL". For "Ann "
                // nothing follows the space, so only "A" is shown.
                int index = name.lastIndexOf(" ");
                if (index > -1) {
                    if (name.length() >= index+2) {
                        last = name.substring(index + 1, index+2);
                    }
                }
                String twoGlyph = new String(first+last).toUpperCase();
                holder.firstChars.setText(twoGlyph);

                // Colour the circle by the initial's position in the alphabet
                GradientDrawable gd = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();
                String alphabet = "abcdefghijklmnopqrstuvwxyz";
                // Letters map to buckets: a–f, g–k, l–p, q–u and v–z. A non-letter initial such as
                // a digit gives an index of -1, which falls into the first bucket.
                int alphabetIndex = alphabet.indexOf(first.toLowerCase());
                if (alphabetIndex <= 5) {
                    gd.setColor(context.getResources().getColor(R.color.a));
                } else if (alphabetIndex <= 10) {
                    gd.setColor(context.getResources().getColor(R.color.b));
                } else if (alphabetIndex <= 15) {
                    gd.setColor(context.getResources().getColor(R.color.c));
                } else if (alphabetIndex <= 20) {
                    gd.setColor(context.getResources().getColor(R.color.d));
                } else {
                    gd.setColor(context.getResources().getColor(R.color.e));
                }
                holder.generated.setBackground(gd);
            }
        } else {
            holder.generated.setVisibility(View.GONE);
            holder.profilePicture.setVisibility(View.VISIBLE);
        }
        // The name is shown even when it is null. The initials may have come from the email
        // instead.
        holder.name.setText(contacts.get(position).getName());
        holder.emailAddress.setText(contacts.get(position).getEmail());
    }

    /**
     * Receives the bound position of the tapped contact row.
     */
    public interface onItemClickListener {
        void onItemClick(int position);
    }
}
