/*
 * Lists file categories as folder rows with an icon and a name, with a divider on all rows but the
 * last, in one of two modes. selectionMode fixes the layout when holders are made. Outside it,
 * rows respond to taps and custom categories can show a remove button. In it, each row's check box
 * writes the category's selected flag and reports the change. All events go to the listener by
 * position.
 */
package myinbox.android.myinbox.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.FileCategoryHolder;

public class FileCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Category> categories;
    private onItemClickListener listener;
    private boolean darkMode;
    /**
     * Lets categories of type "custom" show a remove button; no other type does.
     */
    private boolean removeable;
    /**
     * Read both when holders are created, to pick the layout, and when they are bound, so it
     * should be set before the list is shown.
     */
    private boolean selectionMode = false;

    public FileCategoryAdapter(Context context, List<Category> categories){
        this.context = context;
        this.categories = categories;
    }

    public interface onItemClickListener{
        void onClick(int position);
        void onRemove(int position);
        void onCheck(int position, boolean isChecked);
    }

    public void setListener(onItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setDarkMode(boolean darkMode){
        this.darkMode = darkMode;
    }

    public void setRemoveable(boolean remove){
        this.removeable = remove;
    }

    public void setSelectionMode(boolean selectionMode){
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so onCreateViewHolder always takes its first branch.
        return 6;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if(i == 6){
            View view;
            // The selection layout carries the check box that is bound below, and the normal
            // layout is used otherwise. Holders already made keep their layout if the mode changes
            // later.
            if(selectionMode == false) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category, viewGroup, false);
            }else{
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.add_folder, viewGroup, false);
            }
            return new FileCategoryHolder(view);
        }else{
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        FileCategoryHolder holder = (FileCategoryHolder) viewHolder;

        // getIcon must return a drawable resource id.
        Drawable drawable = context.getResources().getDrawable(categories.get(position).getIcon());
        holder.icon.setImageDrawable(drawable);
        holder.name.setText(categories.get(position).getName());

        // Every row but the last gets a divider. The last gets null so a recycled holder drops its
        // old divider.
        if(position < getItemCount() - 1){
            if(darkMode){
                holder.info.setBackground(context.getResources().getDrawable(R.drawable.night_border));
            }else{
                holder.info.setBackground(context.getResources().getDrawable(R.drawable.day_border));
            }
        }else{
            holder.info.setBackground(null);
        }

        holder.folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(position);
            }
        });

        String type = categories.get(position).getType();
        // Only a category of type "custom" can be removed, and only when removeable is set. type
        // must not be null.
        if(removeable && type.equals("custom")){
            holder.remove.setVisibility(View.VISIBLE);
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemove(position);
                }
            });
        }else{
            holder.remove.setVisibility(View.GONE);
        }

        // In selection mode each check change reports the position and the new state to the
        // listener. A recycled holder's old listener is dropped before its box is set to this
        // category's state.
        if(selectionMode) {
            holder.select.setOnCheckedChangeListener(null);
            holder.select.setChecked(categories.get(position).isSelected());
            holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    categories.get(position).setSelected(isChecked);
                    listener.onCheck(position, isChecked);
                }
            });
        }
    }
}
