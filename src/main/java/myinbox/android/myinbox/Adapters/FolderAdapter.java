/*
 * Shows a list of folders, each row with an icon, a name and either a message count or, in
 * selection mode, a check box. The adapter reads the caller's list directly, and a check change
 * writes the selected flag back into that list's Folder. Taps and check changes go to the listener
 * from setListener by position, so it must be set before any row is tapped. setSelectionMode
 * decides which layout onCreateViewHolder inflates, so it should be set before holders are
 * created.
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

import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Viewholders.FolderHolder;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private onItemClickListener listener;
    private Context context;
    /**
     * The caller's own list: no copy is made, so later changes to it show once the adapter is
     * notified.
     */
    private List<Folder> folders;
    private boolean count = true;
    /**
     * Picks the night or day border drawable for each row's info view in onBindViewHolder.
     */
    private boolean darkMode;
    private boolean selectionMode = false;

    public FolderAdapter(Context context, List<Folder> folders) {
        this.context = context;
        this.folders = folders;
    }

    public void setListener(onItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the single view type 5, which is the only type onCreateViewHolder
        // builds a holder for.
        return 5;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 5) {
            View view;

            // Normal mode inflates the folder row; selection mode inflates add_folder, whose
            // holder's select box is bound in onBindViewHolder.
            if (!selectionMode) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.folder, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.add_folder, parent, false);
            }

            return new FolderHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder1, final int position) {
        final FolderHolder holder = (FolderHolder) holder1;

        // getIcon holds a drawable resource id, which is looked up in the context's resources.
        Drawable folderIcon = context.getResources().getDrawable(folders.get(position).getIcon());
        holder.icon.setImageDrawable(folderIcon);

        holder.name.setText(folders.get(position).getName());

        // The count is set visible only outside selection mode; in selection mode its visibility
        // is left as the inflated layout has it.
        if (!selectionMode) {
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText(String.valueOf(folders.get(position).getCount()));
        }

        // Every row but the last gets a border in the day or night style. With 3 folders,
        // positions 0 and 1 get it and position 2 gets none.
        if (position < getItemCount() - 1) {
            if (darkMode) {
                holder.info.setBackground(context.getResources().getDrawable(R.drawable.night_border));
            } else {
                holder.info.setBackground(context.getResources().getDrawable(R.drawable.day_border));
            }
        } else {
            holder.info.setBackground(null);
        }

        holder.folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a row tap toggles the box through performClick, which runs the
                // check listener bound below, so onCheck reaches the listener before onClick.
                if (selectionMode) holder.select.performClick();

                listener.onClick(position);
            }
        });

        if (selectionMode) {
            // A recycled holder still carries the listener and checked state of its previous
            // folder: the listener is dropped before the state is restored, so restoring it does
            // not go through either listener. The position passed is the one at bind time.
            holder.select.setOnCheckedChangeListener(null);
            holder.select.setChecked(folders.get(position).isSelected());

            holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Storing the state in the shared list lets a later rebind of this position
                    // restore it.
                    folders.get(position).setSelected(isChecked);
                    listener.onCheck(position, isChecked);
                }
            });
        }
    }

    public interface onItemClickListener {
        void onClick(int position);
        void onCheck(int position, boolean isChecked);
    }
}
