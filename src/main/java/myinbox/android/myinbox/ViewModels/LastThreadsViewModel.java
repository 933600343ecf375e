/*
 * Exposes a paged, observable list of Inbox rows for one account and folder, read through the
 * thread DAO's getLastThreads. The constructor combines that query, a 25-row page configuration
 * and the caller's boundary callback in a LivePagedListBuilder once, and the UI observes the
 * result through getInbox.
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

public class LastThreadsViewModel extends ViewModel {

    public final LiveData<PagedList<Inbox>> inbox;


    public LastThreadsViewModel(int accountId, String folderId, PagedList.BoundaryCallback<Inbox> callback) {

        // Placeholders are off, so the list size counts only loaded rows and items are never null;
        // a further page of 25 loads once the UI comes within 25 rows of the loaded end.
        PagedList.Config pagedListConfig =
                new PagedList.Config.Builder().setPageSize(25)
                        .setPrefetchDistance(25)
                        .setEnablePlaceholders(false)
                        .build();

        DataSource.Factory dataSourceFactory = MyInboxDB.getInstance(MyInboxApplication.getContext()).threadDAO().getLastThreads(accountId, folderId);

        inbox = (new LivePagedListBuilder<Long, Inbox>(dataSourceFactory, pagedListConfig))
                .setBoundaryCallback(callback)
                .build();
    }

    /**
     * Expose the LiveData Inbox query so the UI can observe it.
     */
    public LiveData<PagedList<Inbox>> getInbox() {
        return inbox;
    }
}
