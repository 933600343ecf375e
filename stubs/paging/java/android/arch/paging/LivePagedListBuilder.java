// Stand-in for android.arch.paging.LivePagedListBuilder (Paging 1.x), which the registry does
// not serve. Only the members the app calls.
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.LiveData;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LivePagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;
    private PagedList.BoundaryCallback<Value> boundaryCallback;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    public LivePagedListBuilder<Key, Value> setBoundaryCallback(PagedList.BoundaryCallback<Value> boundaryCallback) {
        this.boundaryCallback = boundaryCallback;
        return this;
    }

    /**
     * The first time the LiveData becomes active, and whenever the current data source is
     * invalidated while it is active, a new source is created and a new list with its first pages
     * loaded (up to the start of the page holding the last row read in the list it replaces, plus
     * the initial load size) is built on a background thread and posted.
     */
    public LiveData<PagedList<Value>> build() {
        final DataSource.Factory<Key, Value> factory = dataSourceFactory;
        final PagedList.Config listConfig = config;
        final PagedList.BoundaryCallback<Value> callback = boundaryCallback;

        return new LiveData<PagedList<Value>>() {
            private final AtomicBoolean invalid = new AtomicBoolean(true);
            private PagedList<Value> list;

            private final DataSource.InvalidatedCallback onInvalidated = new DataSource.InvalidatedCallback() {
                @Override
                public void onInvalidated() {
                    invalid.set(true);
                    if (hasActiveObservers()) {
                        ArchTaskExecutor.getInstance().executeOnDiskIO(refresh);
                    }
                }
            };

            private final Runnable refresh = new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    // One list is built at a time; an invalidation during a build causes another.
                    synchronized (this) {
                        while (invalid.compareAndSet(true, false)) {
                            PositionalDataSource<Value> dataSource = (PositionalDataSource<Value>) factory.create();
                            dataSource.addInvalidatedCallback(onInvalidated);
                            list = new PagedList<>(dataSource, listConfig, callback, list);
                            postValue(list);
                        }
                    }
                }
            };

            @Override
            protected void onActive() {
                ArchTaskExecutor.getInstance().executeOnDiskIO(refresh);
            }
        };
    }
}
