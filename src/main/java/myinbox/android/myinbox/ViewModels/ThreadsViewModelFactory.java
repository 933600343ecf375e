/*
 * Gives ViewModelProvider a ThreadsViewModel built from a stored account id and boundary callback.
 */
package myinbox.android.myinbox.ViewModels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.PagedList;
import android.support.annotation.NonNull;

import myinbox.android.myinbox.Dataclasses.Inbox;

public class ThreadsViewModelFactory implements ViewModelProvider.Factory {

    private int accountId;
    private PagedList.BoundaryCallback boundaryCallback;

    public ThreadsViewModelFactory(long accountID, PagedList.BoundaryCallback<Inbox> boundaryCallback){
        // Narrowing cast: only the low 32 bits of the long id are kept.
        this.accountId = (int) accountID;
        this.boundaryCallback = boundaryCallback;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // ViewModelProvider keeps the created model for each owner, so these arguments take effect
        // only on first creation.
        return (T) new ThreadsViewModel(accountId, boundaryCallback);
    }
}
