// Stand-in for android.arch.paging.PagedList (Paging 1.x), which the registry does not serve.
// Only what the app, LivePagedListBuilder and PagedListAdapter use. Rows load from position 0
// onwards: the first load happens when the list is built (on a background thread) and reaches the
// start of the page holding the last row read in the list it replaces plus the initial load size,
// and each further page is read on a background thread when the adapter reads a row within the
// prefetch distance of the loaded end. With placeholders on, size() is the source's total count
// and rows not loaded yet are null.
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class PagedList<T> extends AbstractList<T> {

    public static class Config {
        public final int pageSize;
        public final int prefetchDistance;
        public final boolean enablePlaceholders;
        public final int initialLoadSizeHint;

        private Config(int pageSize, int prefetchDistance, boolean enablePlaceholders, int initialLoadSizeHint) {
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
            this.enablePlaceholders = enablePlaceholders;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }

        public static final class Builder {
            private int pageSize = -1;
            private int prefetchDistance = -1;
            private boolean enablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public Builder setPrefetchDistance(int prefetchDistance) {
                this.prefetchDistance = prefetchDistance;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                this.enablePlaceholders = enablePlaceholders;
                return this;
            }

            /**
             * As in the library: the prefetch distance defaults to one page and the first load
             * is three pages.
             */
            public Config build() {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                return new Config(pageSize, prefetchDistance < 0 ? pageSize : prefetchDistance,
                        enablePlaceholders, pageSize * 3);
            }
        }
    }

    /**
     * onZeroItemsLoaded is called once per list, on the main thread, when its first load is empty.
     * onItemAtEndLoaded is called once per list, on the main thread, when the source has no rows
     * after the last loaded one and a row within the prefetch distance of the end was read.
     */
    public abstract static class BoundaryCallback<T> {
        public void onZeroItemsLoaded() {
        }

        public void onItemAtEndLoaded(T itemAtEnd) {
        }
    }

    interface Callback {
        void onChanged(int position, int count);

        void onInserted(int position, int count);
    }

    private final PositionalDataSource<T> dataSource;
    private final Config config;
    private final BoundaryCallback<T> boundaryCallback;
    private final List<T> items = new ArrayList<>();
    private final List<WeakReference<Callback>> callbacks = new ArrayList<>();
    private int totalCount;
    private int highestIndexRead = -1;
    private boolean loading;
    private boolean endReached;
    private boolean endDispatched;

    PagedList(PositionalDataSource<T> dataSource, Config config, final BoundaryCallback<T> boundaryCallback, PagedList<T> replaced) {
        this.dataSource = dataSource;
        this.config = config;
        this.boundaryCallback = boundaryCallback;

        int initialLoadSize = replaced == null ? config.initialLoadSizeHint
                : replaced.highestIndexRead / config.pageSize * config.pageSize + config.initialLoadSizeHint;
        PositionalDataSource.LoadInitialCallback<T> result = new PositionalDataSource.LoadInitialCallback<>();
        dataSource.loadInitial(new PositionalDataSource.LoadInitialParams(0, initialLoadSize,
                config.pageSize, config.enablePlaceholders), result);
        if (result.data != null) {
            items.addAll(result.data);
            totalCount = result.totalCount;
        }
        endReached = items.size() < initialLoadSize
                || (config.enablePlaceholders && items.size() >= totalCount);

        if (items.isEmpty() && boundaryCallback != null) {
            ArchTaskExecutor.getInstance().postToMainThread(new Runnable() {
                @Override
                public void run() {
                    boundaryCallback.onZeroItemsLoaded();
                }
            });
        }
    }

    @Override
    public T get(int index) {
        if (index >= items.size() && index < size()) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public int size() {
        return config.enablePlaceholders ? Math.max(totalCount, items.size()) : items.size();
    }

    public DataSource<?, T> getDataSource() {
        return dataSource;
    }

    void addWeakCallback(Callback callback) {
        callbacks.add(new WeakReference<>(callback));
    }

    void removeWeakCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Callback registered = callbacks.get(i).get();
            if (registered == null || registered == callback) {
                callbacks.remove(i);
            }
        }
    }

    /**
     * Called by the adapter for each row it reads, on the main thread.
     */
    void loadAround(int index) {
        highestIndexRead = Math.max(highestIndexRead, index);

        if (!endReached && !loading && highestIndexRead + config.prefetchDistance >= items.size()) {
            loadNextPage();
        }

        if (endReached && !endDispatched && boundaryCallback != null && !items.isEmpty()
                && highestIndexRead + config.prefetchDistance >= size() - 1) {
            endDispatched = true;
            final T itemAtEnd = items.get(items.size() - 1);
            // Posted, as the adapter reads rows while the RecyclerView lays out.
            ArchTaskExecutor.getInstance().postToMainThread(new Runnable() {
                @Override
                public void run() {
                    boundaryCallback.onItemAtEndLoaded(itemAtEnd);
                }
            });
        }
    }

    private void loadNextPage() {
        loading = true;
        final int start = items.size();

        ArchTaskExecutor.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                final PositionalDataSource.LoadRangeCallback<T> result = new PositionalDataSource.LoadRangeCallback<>();
                dataSource.loadRange(new PositionalDataSource.LoadRangeParams(start, config.pageSize), result);

                // A page from a source invalidated meanwhile is dropped, and this list stops
                // loading; the new list replaces it.
                if (result.data == null || dataSource.isInvalid()) {
                    return;
                }

                ArchTaskExecutor.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onPageLoaded(start, result.data);
                    }
                });
            }
        });
    }

    private void onPageLoaded(int start, List<T> page) {
        loading = false;
        items.addAll(page);
        endReached = page.size() < config.pageSize
                || (config.enablePlaceholders && items.size() >= totalCount);

        // With placeholders the rows replace nulls already counted in size().
        int changed = config.enablePlaceholders ? Math.max(0, Math.min(page.size(), totalCount - start)) : 0;
        int inserted = page.size() - changed;
        for (WeakReference<Callback> reference : new ArrayList<>(callbacks)) {
            Callback callback = reference.get();
            if (callback != null && changed > 0) {
                callback.onChanged(start, changed);
            }
            if (callback != null && inserted > 0) {
                callback.onInserted(start + changed, inserted);
            }
        }

        loadAround(highestIndexRead);
    }
}
