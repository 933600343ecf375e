// Stand-in for android.arch.paging.DataSource (Paging 1.x), which the registry does not serve.
// Only what the app and Room's LimitOffsetDataSource use, plus the invalidation hook the paged
// list builder needs.
package android.arch.paging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataSource<Key, Value> {

    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }

    interface InvalidatedCallback {
        void onInvalidated();
    }

    private final AtomicBoolean invalid = new AtomicBoolean(false);
    private final List<InvalidatedCallback> invalidatedCallbacks = new CopyOnWriteArrayList<>();

    DataSource() {
    }

    void addInvalidatedCallback(InvalidatedCallback callback) {
        invalidatedCallbacks.add(callback);
    }

    /**
     * Marks this source stale, once. The builder that made it then makes a new source and a new
     * list. May be called from any thread.
     */
    public void invalidate() {
        if (invalid.compareAndSet(false, true)) {
            for (InvalidatedCallback callback : invalidatedCallbacks) {
                callback.onInvalidated();
            }
        }
    }

    public boolean isInvalid() {
        return invalid.get();
    }
}
