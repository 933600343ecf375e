/*
 * Stores the arguments for a ProfileThreadsViewModel and, when ViewModelProvider asks for one,
 * picks its constructor by whether a max was given.
 */
package myinbox.android.myinbox.ViewModels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.paging.PagedList;
import android.support.annotation.NonNull;

import myinbox.android.myinbox.Dataclasses.Inbox;

public class ProfileThreadsViewModelFactory implements ViewModelProvider.Factory {

    private int accountId;
    private String email;
    /**
     * -1 marks "no max"; only the four-argument constructor overwrites it.
     */
    private int max = -1;
    private PagedList.BoundaryCallback boundaryCallback;

    public ProfileThreadsViewModelFactory(long accountID, String contactEmail, int maximum, PagedList.BoundaryCallback<Inbox> boundaryCallback){
        this.accountId = (int) accountID;
        this.email = contactEmail;
        this.max = maximum;
        this.boundaryCallback = boundaryCallback;
    }

    public ProfileThreadsViewModelFactory(long accountID, String contactEmail, PagedList.BoundaryCallback<Inbox> boundaryCallback){
        this.accountId = (int) accountID;
        this.email = contactEmail;
        this.boundaryCallback = boundaryCallback;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A max of 0 or more selects the model that passes max to the DAO, so 10 is passed on as
        // 10; -1 or any other negative value selects the query without it.
        if(max > -1)
            return (T) new ProfileThreadsViewModel(accountId, email, max, boundaryCallback);
        else
            return (T) new ProfileThreadsViewModel(accountId, email, boundaryCallback);
    }
}
