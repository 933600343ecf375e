/*
 * Shows settings categories, each row with an icon, a title and a description, and reports a
 * tapped row's position to the listener. The adapter is typed on the generic view holder, but
 * onCreateViewHolder always creates a SettingCategoryHolder, so the casts in onBindViewHolder hold
 * for every row.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.SettingCategory;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.SettingCategoryHolder;

public class SettingCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list is kept by reference. Each bind reads the icon resource, title and description by
     * position.
     */
    private List<SettingCategory> categories;
    private onItemClickListener listener;

    public SettingCategoryAdapter(Context context, List<SettingCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_category, parent, false);
        return new SettingCategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SettingCategoryHolder)holder).category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before a tap. It receives the position captured at bind
                // time.
                listener.onClick(position);
            }
        });
        ((SettingCategoryHolder)holder).icon.setImageResource(categories.get(position).getIcon());
        ((SettingCategoryHolder)holder).title.setText(categories.get(position).getTitle());
        ((SettingCategoryHolder)holder).description.setText(categories.get(position).getDescription());
    }

    /**
     * Receives the bound position of the tapped category.
     */
    public interface onItemClickListener {
        void onClick(int position);
    }
}
