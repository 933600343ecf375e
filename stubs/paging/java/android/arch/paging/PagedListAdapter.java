// Stand-in for android.arch.paging.PagedListAdapter (Paging 1.x), which the registry does not
// serve. Only the members the app uses. A new list is compared with the shown one on the main
// thread through the item callback; rows a shown list loads later are notified as they arrive.
package android.arch.paging;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Compares the lists and notifies the RecyclerView before submitList returns, unlike the library,
 * which computes the difference on a background thread and applies it later. In both, getItem asks
 * the shown list to load pages near the row it reads.
 */
public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final DiffUtil.ItemCallback<T> diffCallback;
    private PagedList<T> pagedList;

    private final PagedList.Callback pagedListCallback = new PagedList.Callback() {
        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }
    };

    protected PagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
    }

    public void submitList(PagedList<T> newList) {
        if (newList == pagedList) {
            return;
        }

        final List<T> oldItems = pagedList == null ? Collections.<T>emptyList() : pagedList;
        final List<T> newItems = newList == null ? Collections.<T>emptyList() : newList;
        if (pagedList != null) {
            pagedList.removeWeakCallback(pagedListCallback);
        }
        pagedList = newList;
        if (newList != null) {
            newList.addWeakCallback(pagedListCallback);
        }

        // Placeholders (null rows) only match each other.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                T oldItem = oldItems.get(oldPosition);
                T newItem = newItems.get(newPosition);
                return oldItem == null || newItem == null ? oldItem == newItem : diffCallback.areItemsTheSame(oldItem, newItem);
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                T oldItem = oldItems.get(oldPosition);
                T newItem = newItems.get(newPosition);
                return oldItem == null || newItem == null ? oldItem == newItem : diffCallback.areContentsTheSame(oldItem, newItem);
            }
        }).dispatchUpdatesTo(this);
    }

    protected T getItem(int position) {
        pagedList.loadAround(position);
        return pagedList.get(position);
    }

    @Override
    public int getItemCount() {
        return pagedList == null ? 0 : pagedList.size();
    }
}
