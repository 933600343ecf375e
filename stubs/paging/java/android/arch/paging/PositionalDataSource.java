// Stand-in for android.arch.paging.PositionalDataSource (Paging 1.x), which the registry does
// not serve. Only what Room's LimitOffsetDataSource calls and overrides. The callbacks are plain
// holders: the paged list calls loadInitial and loadRange on a background thread and reads the
// result when they return.
package android.arch.paging;

import java.util.List;

public abstract class PositionalDataSource<T> extends DataSource<Integer, T> {

    public static class LoadInitialParams {
        public final int requestedStartPosition;
        public final int requestedLoadSize;
        public final int pageSize;
        public final boolean placeholdersEnabled;

        LoadInitialParams(int requestedStartPosition, int requestedLoadSize, int pageSize, boolean placeholdersEnabled) {
            this.requestedStartPosition = requestedStartPosition;
            this.requestedLoadSize = requestedLoadSize;
            this.pageSize = pageSize;
            this.placeholdersEnabled = placeholdersEnabled;
        }
    }

    public static class LoadRangeParams {
        public final int startPosition;
        public final int loadSize;

        LoadRangeParams(int startPosition, int loadSize) {
            this.startPosition = startPosition;
            this.loadSize = loadSize;
        }
    }

    public static class LoadInitialCallback<T> {
        List<T> data;
        int position;
        int totalCount;

        LoadInitialCallback() {
        }

        public void onResult(List<T> data, int position, int totalCount) {
            this.data = data;
            this.position = position;
            this.totalCount = totalCount;
        }
    }

    public static class LoadRangeCallback<T> {
        List<T> data;

        LoadRangeCallback() {
        }

        public void onResult(List<T> data) {
            this.data = data;
        }
    }

    public abstract void loadInitial(LoadInitialParams params, LoadInitialCallback<T> callback);

    public abstract void loadRange(LoadRangeParams params, LoadRangeCallback<T> callback);

    /**
     * The requested start rounded down to a page, but not so far on that the initial load would
     * end short of the last row.
     */
    public static int computeInitialLoadPosition(LoadInitialParams params, int totalCount) {
        int pageStart = params.requestedStartPosition / params.pageSize * params.pageSize;
        int maximumLoadPage = ((totalCount - params.requestedLoadSize + params.pageSize - 1) / params.pageSize) * params.pageSize;
        return Math.max(0, Math.min(maximumLoadPage, pageStart));
    }

    public static int computeInitialLoadSize(LoadInitialParams params, int initialLoadPosition, int totalCount) {
        return Math.min(totalCount - initialLoadPosition, params.requestedLoadSize);
    }
}
