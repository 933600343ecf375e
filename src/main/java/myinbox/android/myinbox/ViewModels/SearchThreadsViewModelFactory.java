/*
 * Gives ViewModelProvider a SearchThreadsViewModel for a stored account id and boundary callback;
 * the id arrives as an int, so unlike the other factories it is not narrowed.
 */
package myinbox.android.myinbox.ViewModels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.PagedList;
import android.support.annotation.NonNull;

import myinbox.android.myinbox.Dataclasses.Inbox;

public class SearchThreadsViewModelFactory implements ViewModelProvider.Factory {

    private int accountId;
    private PagedList.BoundaryCallback<Inbox> callback;

    public SearchThreadsViewModelFactory(int accountID, PagedList.BoundaryCallback<Inbox> callback){
        this.accountId = accountID;
        this.callback = callback;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted.
        return (T) new SearchThreadsViewModel(accountId, callback);
    }
}
