/*
 * Exposes a paged, observable list of the Inbox rows that the thread DAO's getThreads returns for
 * one account, with the caller's boundary callback attached; the UI observes it through getInbox.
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

public class ThreadsViewModel extends ViewModel{

    public final LiveData<PagedList<Inbox>> inbox;


    public ThreadsViewModel(int accountId, PagedList.BoundaryCallback<Inbox> callback){

        // Placeholders are on, so unloaded positions appear as null items in a list sized to the
        // full count; 25-row pages load once the UI comes within 25 rows of the loaded edge.
        PagedList.Config pagedListConfig =
                new PagedList.Config.Builder().setPageSize(25)
                        .setPrefetchDistance(25)
                        .setEnablePlaceholders(true)
                        .build();

        DataSource.Factory dataSourceFactory = MyInboxDB.getInstance(MyInboxApplication.getContext()).threadDAO().getThreads(accountId);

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
