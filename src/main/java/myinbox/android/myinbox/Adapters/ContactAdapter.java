/*
 * Backs a filterable list of contacts whose rows show a picture or generated initials next to the
 * email. getCount, getItem and getView all read the contacts field, which ListFilter replaces with
 * each filtered result. Filtering therefore changes the rows without touching the list given to
 * the ArrayAdapter superclass. The first filtering call copies the starting list into
 * contactsAllItems, and every later filter searches that copy. getItem yields the contact's email
 * string, not the Contact.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.R;

public class ContactAdapter extends ArrayAdapter {
    private Context context;
    private int resource;
    private List<Contact> contacts;

    private ListFilter listFilter = new ListFilter();
    /**
     * Stays unset until the first filtering pass. After that it holds the full list that every
     * filter result is drawn from.
     */
    private List<Contact> contactsAllItems;

    public ContactAdapter(Context context, int resource, List<Contact> contacts){
        super(context, resource, contacts);
        this.context = context;
        this.resource = resource;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        // contacts is replaced by each filter result, so a null list counts as empty.
        if(contacts != null){
            return contacts.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // An item here is the email text, not the Contact object.
        return contacts.get(position).getEmail();
    }

    @Override
    public Filter getFilter() {
        return listFilter;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View itemView = convertView;
        // A recycled convertView is reused, so each branch below resets the visibility it changes.
        if(itemView == null){
            itemView = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        }

        CircleImageView profilePicture = (CircleImageView) itemView.findViewById(R.id.profilePicture);
        RelativeLayout generated = (RelativeLayout) itemView.findViewById(R.id.generated);
        TextView firstChars = (TextView) itemView.findViewById(R.id.firstChars);
        // A null or the string "null" marks a contact with no picture, and generated initials are
        // shown instead.
        if(contacts.get(position).getProfilePicture() == null || contacts.get(position).getProfilePicture().equals("null")){
            generated.setVisibility(View.VISIBLE);
            profilePicture.setVisibility(View.GONE);

            String name = contacts.get(position).getName();
            if(name == null || name.isEmpty()){
                name = contacts.get(position).getEmail();
            }

            String first = name.substring(0, 1);
            String last = "";
            int pos = name.lastIndexOf(" ");
            // The second initial needs at least two characters after the last space: "ann lee"
            // gives "AL", while "ann l" gives only "A".
            if(pos > -1 && name.length() > pos + 2){
                last = name.substring(pos + 1, pos + 2);
            }

            String totalText = (first + last).toUpperCase();
            firstChars.setText(totalText);

            GradientDrawable background = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();
            String alphabet = "abcdefghijklmnopqrstuvwxyz";
            // This uses the same five-way color split by alphabet index: a-f give a, g-k give b,
            // l-p give c, q-u give d and v-z give e. A digit or symbol gives -1 and color a.
            int value = alphabet.indexOf(first.toLowerCase());
            if(value <= 5){
                background.setColor(context.getResources().getColor(R.color.a));
            }else if(value <= 10){
                background.setColor(context.getResources().getColor(R.color.b));
            }else if(value <= 15){
                background.setColor(context.getResources().getColor(R.color.c));
            }else if(value <= 20){
                background.setColor(context.getResources().getColor(R.color.d));
            }else{
                background.setColor(context.getResources().getColor(R.color.e));
            }

            generated.setBackground(background);
        }else{
            generated.setVisibility(View.GONE);
            profilePicture.setVisibility(View.VISIBLE);
            Picasso.get().load(contacts.get(position).getProfilePicture()).into(profilePicture);
        }

        TextView name = (TextView) itemView.findViewById(R.id.name);
        // The row text is the email, not the name.
        name.setText(contacts.get(position).getEmail());

        return itemView;
    }

    public class ListFilter extends Filter {
        /**
         * Guards the one-time snapshot and the reads of it, since Filter runs performFiltering on
         * a worker thread.
         */
        private Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Copying contacts on the first pass keeps the full list available after
            // publishResults has replaced contacts with a filtered one.
            if (contactsAllItems == null){
                synchronized (lock) {
                    contactsAllItems = new ArrayList<>(contacts);
                }
            }

            if (prefix == null || prefix.length() == 0){
                synchronized (lock) {
                    results.values = contactsAllItems;
                    results.count = contactsAllItems.size();
                }
            }else{
                // Matching ignores case, because the prefix and each name and email are
                // lowercased. A contact is kept when either its name or its email contains the
                // prefix anywhere, so "son" matches "alice johnson". A null name counts as empty,
                // but the email must be non-null.
                String prefixString = prefix.toString().toLowerCase();

                final List<Contact> values = contactsAllItems;
                final int count = values.size();

                final ArrayList<Contact> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++){
                    final Contact value = values.get(i);
                    final String valueText = value.getName() != null ? value.getName().toLowerCase() : "";
                    final String email = value.getEmail().toLowerCase();

                    if (valueText.startsWith(prefixString) || email.startsWith(prefixString) || valueText.contains(prefixString) || email.contains(prefixString)){
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null){
                // From here on, getCount and getView read this new list.
                contacts = (ArrayList<Contact>) results.values;
            }else{
                contacts = new ArrayList<>();
            }

            // A non-empty result reports a change, while an empty one invalidates the data set.
            if (results.count > 0){
                notifyDataSetChanged();
            }else{
                notifyDataSetInvalidated();
            }
        }
    }
}
