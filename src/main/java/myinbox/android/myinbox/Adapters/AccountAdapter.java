/*
 * Shows a list of accounts in a RecyclerView, each row with a picture or generated initials, the
 * name, the email and a mark on the selected account. The list passed in is kept by reference and
 * read on every bind, so the caller changes it and then notifies the adapter. Row taps go to the
 * listener from setListener, with the row's position.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Account;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.AccountHolder;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Account> accounts;
    private onItemClickListener listener;

    public AccountAdapter(Context context, List<Account> accounts){
        this.context = context;
        this.accounts = accounts;
    }

    /**
     * Receives the adapter position of a tapped account row.
     */
    public interface onItemClickListener{
        void onClick(int position);
    }

    public void setListener(onItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Every row uses the same layout, so the view type argument is not read.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.account, viewGroup, false);
        return new AccountHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
        final AccountHolder holder = (AccountHolder) viewHolder;

        // The listener is read at tap time, so setListener must have been called before any row
        // can be tapped. The position passed is the one captured at bind time.
        holder.account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(i);
            }
        });

        // A picture value of the string "null" selects generated initials. Any other value is
        // loaded as an image by Picasso, so the value must not be null here.
        if(accounts.get(i).getProfilePicture().equals("null")){
            holder.generated.setVisibility(View.VISIBLE);
            holder.profilePicture.setVisibility(View.GONE);

            // The initials are the first character of the name plus the character after the last
            // space, so "ada lovelace" gives "AL". A name with no space, or ending in one, gives
            // one letter.
            String first = accounts.get(i).getName().substring(0, 1);
            String last = "";
            int pos = accounts.get(i).getName().lastIndexOf(" ");
            if(pos > -1 && accounts.get(i).getName().length() >= pos + 2){
                last = accounts.get(i).getName().substring(pos + 1, pos + 2);
            }

            String totalText = (first+last).toUpperCase();
            holder.firstChars.setText(totalText);

            // mutate gives this row its own drawable, so setting its color does not recolor the
            // shared circle resource used by other rows.
            GradientDrawable background = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();
            String alphabet = "abcdefghijklmnopqrstuvwxyz";
            // The first initial picks one of five colors: indexes 0-5 (a-f) give a, 6-10 give b,
            // 11-15 give c, 16-20 give d and 21-25 give e. A non-letter gives -1 and falls to a.
            // "maria" gives index 12 and color c.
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

            holder.generated.setBackground(background);
        }else{
            holder.generated.setVisibility(View.GONE);
            holder.profilePicture.setVisibility(View.VISIBLE);
            Picasso.get().load(accounts.get(i).getProfilePicture()).into(holder.profilePicture);
        }

        holder.name.setText(accounts.get(i).getName());
        holder.email.setText(accounts.get(i).getEmail());

        // Both branches set visibility because a recycled holder keeps the state of the last
        // account bound to it.
        if(accounts.get(i).isSelected()){
            holder.selected.setVisibility(View.VISIBLE);
        }else{
            holder.selected.setVisibility(View.GONE);
        }
    }
}
