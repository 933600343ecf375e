/*
 * Exposes a paged list of Inbox rows for one account that follows a text filter. Each new
 * filterQuery value goes through Transformations.switchMap, which builds a fresh paged LiveData
 * from the thread DAO and moves the observed source over to it. A non-empty query uses
 * searchThreads, and null or empty uses getThreads. The UI sets the filter with setFilterQuery and
 * observes getInbox.
 */
package myinbox.android.myinbox.ViewModels;

import android.arch.core.util.Function;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.paging.DataSource;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Helpers.MyInboxDB;
import myinbox.android.myinbox.Interfaces.ThreadDAO;
import myinbox.android.myinbox.MyInboxApplication;

public class SearchThreadsViewModel extends ViewModel {

    public LiveData<PagedList<Inbox>> inbox;
    /**
     * Starts with no value, so inbox emits nothing until setFilterQuery is first called, even if
     * the first call passes an empty string.
     */
    public MutableLiveData<String> filterQuery = new MutableLiveData();

    public SearchThreadsViewModel(int accountId, PagedList.BoundaryCallback<Inbox> callback){

        PagedList.Config pagedListConfig =
                new PagedList.Config.Builder().setPageSize(25)
                        .setPrefetchDistance(25)
                        .setEnablePlaceholders(false)
                        .build();

        final ThreadDAO threadDAO = MyInboxDB.getInstance(MyInboxApplication.getContext()).threadDAO();

        // switchMap stops observing the previous query's list when a new value arrives, so only
        // the latest filter's results reach the UI.
        inbox = Transformations.switchMap(filterQuery, new Function<String, LiveData<PagedList<Inbox>>>() {
            private Map<String, LiveData<PagedList<Inbox>>> cachedLiveData = new HashMap<>();
            @Override
            public LiveData<PagedList<Inbox>> apply(String input) {

                Log.d("My Inbox", "Query: " + input);

                // For example, "inv" searches with %inv%, while null and "" both fall back to the
                // account's unfiltered threads; the same configuration and callback serve every
                // list built here.
                if(input != null && !input.equals("")){
                    DataSource.Factory dataSourceFactory = threadDAO.searchThreads(accountId, "%" + input + "%");
                    return (new LivePagedListBuilder<Long, Inbox>(dataSourceFactory, pagedListConfig))
                            .setBoundaryCallback(callback)
                            .build();
                }else{
                    DataSource.Factory dataSourceFactory = threadDAO.getThreads(accountId);
                    return (new LivePagedListBuilder<Long, Inbox>(dataSourceFactory, pagedListConfig))
                            .setBoundaryCallback(callback)
                            .build();
                }
            }
        });
    }

    /**
     * LiveData.setValue must be called on the main thread.
     */
    public void setFilterQuery(String query) {
        filterQuery.setValue(query);
    }

    /**
     * Expose the LiveData Inbox query so the UI can observe it.
     */
    public LiveData<PagedList<Inbox>> getInbox(){
        return inbox;
    }
}
