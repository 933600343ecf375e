/*
 * Exposes a paged, observable list of Inbox rows for one account, matched on a contact's email
 * through the thread DAO's getProfileThreads. The two constructors share one 25-row configuration
 * and the caller's boundary callback. They differ only in whether max is passed on to the DAO, and
 * the UI observes the result through getInbox.
 */
package myinbox.android.myinbox.ViewModels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.paging.DataSource;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;

import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Helpers.MyInboxDB;
import myinbox.android.myinbox.MyInboxApplication;

public class ProfileThreadsViewModel extends ViewModel {

    public final LiveData<PagedList<Inbox>> inbox;


    public ProfileThreadsViewModel(int accountId, String email, PagedList.BoundaryCallback<Inbox> callback){

        // Placeholders are on, so once the total count is known the list reports its full size and
        // rows not yet loaded come back as null, which the binding adapter has to handle.
        PagedList.Config pagedListConfig =
                new PagedList.Config.Builder().setPageSize(25)
                        .setPrefetchDistance(25)
                        .setEnablePlaceholders(true)
                        .build();

        DataSource.Factory dataSourceFactory = MyInboxDB.getInstance(MyInboxApplication.getContext()).threadDAO().getProfileThreads(accountId,"%" + email + "%");

        inbox = (new LivePagedListBuilder<Long, Inbox>(dataSourceFactory, pagedListConfig))
                .setBoundaryCallback(callback)
                .build();
    }

    public ProfileThreadsViewModel(int accountId, String email, int max, PagedList.BoundaryCallback<Inbox> callback){

        PagedList.Config pagedListConfig =
                new PagedList.Config.Builder().setPageSize(25)
                        .setPrefetchDistance(25)
                        .setEnablePlaceholders(true)
                        .build();

        // Same pattern as above, with max passed as the DAO query's third argument.
        DataSource.Factory dataSourceFactory = MyInboxDB.getInstance(MyInboxApplication.getContext()).threadDAO().getProfileThreads(accountId, "%" + email + "%", max);

        inbox = (new LivePagedListBuilder<Long, Inbox>(dataSourceFactory, pagedListConfig))
                .setBoundaryCallback(callback)
                .build();
    }

    /**
     * Expose the LiveData Inbox query so the UI can observe it.
     */
    public LiveData<PagedList<Inbox>> getInbox(){
        return inbox;
    }
}
