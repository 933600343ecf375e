/*
 * Gives ViewModelProvider a LastThreadsViewModel built from a stored account id, folder id and
 * boundary callback, because that model has no no-argument constructor.
 */
package myinbox.android.myinbox.ViewModels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.PagedList;
import android.support.annotation.NonNull;

import myinbox.android.myinbox.Dataclasses.Inbox;

public class LastThreadsViewModelFactory implements ViewModelProvider.Factory {

    private int accountId;
    private String folderId;
    private PagedList.BoundaryCallback boundaryCallback;

    public LastThreadsViewModelFactory(long accountID, String folderId, PagedList.BoundaryCallback<Inbox> boundaryCallback){
        // Narrowing cast: only the low 32 bits of the long id are kept.
        this.accountId = (int) accountID;
        this.folderId = folderId;
        this.boundaryCallback = boundaryCallback;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted, so every call builds a LastThreadsViewModel.
        return (T) new LastThreadsViewModel(accountId, folderId, boundaryCallback);
    }
}
