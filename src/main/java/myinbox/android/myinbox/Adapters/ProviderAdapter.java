/*
 * Lists sign-in providers, each row with an icon loaded by Picasso and a label, and sends the
 * tapped position to the listener from setListener. setAddAccount switches the label between a
 * login text and an add-account text; it is read on each bind, so a change shows on rows bound
 * after it.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Provider;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.ProviderHolder;

public class ProviderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private onItemClickListener listener;
    private Context context;
    private List<Provider> providers;
    /**
     * Chooses the label wording in onBindViewHolder; false gives the login text.
     */
    private boolean addAccount;

    public ProviderAdapter(Context context, List<Provider> providers) {
        this.context = context;
        this.providers = providers;
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return providers.size();
    }

    public void setAddAccount(boolean addAccount) {
        this.addAccount = addAccount;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.provider, parent, false);
        return new ProviderHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ProviderHolder providerHolder = (ProviderHolder) holder;

        providerHolder.provider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when the row was bound.
                listener.onClick(position);
            }
        });

        // getIcon is handed to Picasso, which loads it asynchronously into the icon view.
        Picasso.get().load(providers.get(position).getIcon()).into(providerHolder.providerIcon);

        // For a provider named N the label reads 'Login with N' normally and 'Add N account' when
        // adding an account.
        if (!addAccount) providerHolder.providerName.setText("Login with " + providers.get(position).getProviderName());
        else providerHolder.providerName.setText("Add " + providers.get(position).getProviderName() + " account");
    }

    public interface onItemClickListener {
        void onClick(int position);
    }
}
