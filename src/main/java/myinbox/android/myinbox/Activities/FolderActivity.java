/*
 * Shows the threads of one mail folder, or of all mail when the intent carries no folder id, as a
 * paged list read from the local database, and lets the user select threads and act on them from
 * the toolbar. Rows come from a view model whose paged list is refreshed by invalidating its data
 * source. When the list reaches its last row or turns out empty, LoadMore asks the server for 50
 * more threads using the page token kept in shared preferences, and writes them to the database. A
 * pull to refresh or a move out of a folder runs SyncMessages, which applies new, moved and
 * deleted items since a history id. The selection list and the starred, archived and draft flags
 * decide which action menu is shown and which server action each menu item calls.
 */
package myinbox.android.myinbox.Activities;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.paging.PagedList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import myinbox.android.myinbox.Adapters.InboxAdapter;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.MessageFolders;
import myinbox.android.myinbox.Dataclasses.Selected;
import myinbox.android.myinbox.Helpers.MyInboxDB;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.MyInboxApplication;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.ViewModels.LastThreadsViewModel;
import myinbox.android.myinbox.ViewModels.LastThreadsViewModelFactory;
import myinbox.android.myinbox.ViewModels.ThreadsViewModel;
import myinbox.android.myinbox.ViewModels.ThreadsViewModelFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits from BaseActivity the account id, preferences and their editor, the database and
 * request helpers, and dark mode, all used throughout. The thread actions that the menu calls,
 * such as starThread, archiveThread and openAttachment, come from there too.
 */
public class FolderActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout loadMore;
    /**
     * Latest paged list handed to the adapter by the view model observer. Adapter positions and
     * the indexes in selectionList point into it, and invalidating its data source is how every
     * change here reloads the rows. It stays null until the observer first runs, so code that
     * reads it expects a list to have been delivered already.
     */
    private PagedList<Inbox> inbox;
    private InboxAdapter inboxAdapter;
    private LinearLayout empty;
    /**
     * True while rows are being selected. It switches onCreateOptionsMenu to the thread menu and
     * turns on the item changes in onPrepareOptionsMenu.
     */
    private boolean inActionmode = false;
    /**
     * Reloads the list when a "newmessage" broadcast arrives. It is registered in onCreate and
     * onResume and unregistered in onStop.
     */
    private BroadcastReceiver msgReceiver;

    /**
     * A null folderId means the all-mail view. It decides the page-token key and whether the
     * folder-only menus and callbacks apply. Values such as "TRASH", "SPAM" and "DRAFT" are
     * compared as plain strings throughout.
     */
    private String folderId;
    private String folderName;
    private String folderType;
    /**
     * Both flags are set from the first selected row and cleared when a later row lacks the mark,
     * so they stay true only while every added row is starred or archived. Removing rows never
     * sets them back. They decide the star icon, whether the archive item is hidden, and whether
     * the favorite item stars or unstars.
     */
    private boolean isStarred = false;
    private boolean isArchived = false;
    /**
     * Tells whether the current selection is drafts. selectItem keeps drafts and other threads
     * from mixing, and the delete item uses this flag to choose deleteDrafts over trashThread.
     */
    private boolean isDraft = false;
    /**
     * Holds one entry per selected row: its adapter position, database id and thread id. Entries
     * are matched by thread id, so a thread can be in the list at most once.
     */
    private ArrayList<Selected> selectionList = new ArrayList<>();
    /**
     * Set when the server answers a page request with an error, or when a page adds no new
     * threads. After that, an empty list no longer makes the observers fetch pages, though a pull
     * to refresh or the boundary callback still can.
     */
    private boolean reachedEnd = false;
    /**
     * True while a LoadMore task runs. While it is set, a pull to refresh stops the spinner
     * instead of syncing.
     */
    private boolean isLoading = false;

    /**
     * Reads the folder from the intent, then sets up the list, adapter callbacks, view model,
     * refresh gesture, broadcast receiver and compose button. The toolbar has to become the
     * support action bar before getSupportActionBar() is used below.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        Intent intent = getIntent();
        folderId = intent.getStringExtra("folderId");
        folderName = intent.getStringExtra("folderName");
        folderType = intent.getStringExtra("folderType");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show back button
        getSupportActionBar().setTitle(folderName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        loadMore = findViewById(R.id.loadMore);
        empty = findViewById(R.id.empty);

        final RecyclerView emails = findViewById(R.id.emails);
        // Tells the RecyclerView that adapter changes do not change its own size, so item updates
        // do not force it to lay itself out again.
        emails.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        emails.setLayoutManager(layoutManager);

        // Making the adapter selectable lets long clicks start a selection. Dark mode follows the
        // inherited setting.
        inboxAdapter = new InboxAdapter(this);
        inboxAdapter.setDarkMode(darkMode);
        inboxAdapter.setSelectable(true);

        inboxAdapter.setListener(new InboxAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Passes ThreadActivity what it needs to draw the thread header. Images are
                // blocked when the row asks for it or when the folder is SPAM, and inTrash is true
                // only in the TRASH folder.
                Intent threadIntent = new Intent(FolderActivity.this, ThreadActivity.class);
                threadIntent.putExtra("threadId", inbox.get(position).getThreadId());
                threadIntent.putExtra("folderId", folderId);
                threadIntent.putExtra("subject", inbox.get(position).getSubject());
                threadIntent.putExtra("profilePicture", inbox.get(position).getProfilePicture());
                threadIntent.putExtra("name", inbox.get(position).getName());
                threadIntent.putExtra("blockImages", inbox.get(position).isBlockImages() || "SPAM".equals(folderId));
                threadIntent.putExtra("isStarred", inbox.get(position).isStarred() == 1);
                threadIntent.putExtra("isArchived", inbox.get(position).isArchived() == 1);
                threadIntent.putExtra("isDraft", inbox.get(position).isDraft() == 1);
                threadIntent.putExtra("inTrash", "TRASH".equals(folderId));

                if (inbox.get(position).isOpened() == 0) {
                    // Change text style to opened
                    inbox.get(position).setOpened(1);
                    // The row is redrawn at once, and ThreadActivity gets isOpened false. For rows
                    // already opened, that extra is left out.
                    inboxAdapter.notifyItemChanged(position);

                    threadIntent.putExtra("isOpened", false);
                }

                startActivity(threadIntent);
            }

            @Override
            public void onItemLongClick(int position) {
                // A long click toggles the row into or out of the selection, and the first one
                // enters action mode.
                selectItem(position);
            }

            @Override
            public void onAttachmentClick(int position, long id, String name, String type, String data, String attachmentId, String path) {
                // Forwards attachment taps to the inherited openAttachment, with null as its first
                // argument.
                openAttachment(null, id, name, type, data, attachmentId, path);
            }
        });

        emails.setAdapter(inboxAdapter);

        // Show emails
        if (folderId != null) {
            // Folder view. The factory builds a paged list for this account and folder. Its
            // boundary callback fires once the last row from the database has been loaded, and
            // then asks the server for the next page.
            LastThreadsViewModelFactory factory = new LastThreadsViewModelFactory(accountId, folderId, new PagedList.BoundaryCallback<Inbox>() {
                @Override
                public void onItemAtEndLoaded(@NonNull Inbox itemAtEnd) {
                    // Tokens are stored per account and folder under accountId + "-" + folderId +
                    // "NextPageToken", such as "42-TRASHNextPageToken". The all-mail view uses
                    // "42-AllNextPageToken", and a missing token reads as "".
                    new LoadMore().execute(shared.getString(accountId + "-" + folderId + "NextPageToken", ""));
                }
            });

            // ViewModelProviders keeps the view model across configuration changes, so the paged
            // list survives a rotation instead of being rebuilt.
            LastThreadsViewModel viewModel = ViewModelProviders.of(this, factory).get(LastThreadsViewModel.class);
            viewModel.getInbox().observe(this, new Observer<PagedList<Inbox>>() {
                @Override
                public void onChanged(@Nullable final PagedList<Inbox> inboxMessages) {
                    // Before the list is handed to the adapter, each loaded row gets its starred,
                    // unread and draft flags from its folder links. Rows that are not loaded yet
                    // come through as null and are skipped.
                    for (Inbox msg : inboxMessages) {
                        if (msg != null) {
                            List<MessageFolders> folders = msg.folders;

                            if (folders.size() > 0) {
                                for (MessageFolders folder : folders) {
                                    // This folderId is the folder's database row id. It hides the
                                    // folderId field only inside this loop.
                                    int folderId = folder.getFolderId();

                                    // Looks up each folder link off the main thread, one task per
                                    // link. Each result sets a flag on the row and redraws the
                                    // whole list, so a thread in both STARRED and UNREAD costs two
                                    // lookups and two full redraws. Folder names other than these
                                    // three change nothing.
                                    new AsyncTask<Integer, Integer, Folder>() {
                                        @Override
                                        protected Folder doInBackground(Integer... integers) {
                                            MyInboxDB db = MyInboxDB.getInstance(MyInboxApplication.getContext());
                                            return db.folderDAO().getFolder(integers[0]);
                                        }

                                        @Override
                                        protected void onPostExecute(Folder folder) {
                                            super.onPostExecute(folder);

                                            if (folder != null) {
                                                switch (folder.getName()) {
                                                    case "STARRED":
                                                        msg.setStarred(1);
                                                        inboxAdapter.notifyDataSetChanged();
                                                        break;
                                                    case "UNREAD":
                                                        msg.setOpened(0);
                                                        inboxAdapter.notifyDataSetChanged();
                                                        break;
                                                    case "DRAFT":
                                                        msg.setDraft(1);
                                                        inboxAdapter.notifyDataSetChanged();
                                                        break;
                                                }
                                            }
                                        }
                                    }.execute(folderId);
                                }
                            } else {
                                // Thread without folders is archived
                                msg.setArchived(1);
                            }
                        }
                    }

                    // The adapter gets the list first, and then the field is updated. Later clicks
                    // and selections then index into the same list the adapter shows.
                    inboxAdapter.submitList(inboxMessages);
                    inbox = inboxMessages;

                    // An empty list shows the empty view. Unless the end was already reached, it
                    // also fetches a page from the server, and the adapter's loading row stays on
                    // until LoadMore finishes or is cancelled.
                    if (inbox.size() == 0) {
                        empty.setVisibility(View.VISIBLE);

                        if (!reachedEnd) {
                            // Sync drafts
                            if (folderId.equals("DRAFT")) {
                                // Draft sync saves each returned pair of draft id and message id.
                                // A reply that is not valid JSON is only logged, and onFailed does
                                // nothing.
                                new SyncDrafts(new TaskHelper.onRequestListener() {
                                    @Override
                                    public void onSucceeded(String... data) {
                                        try {
                                            JSONArray drafts = new JSONArray(data[0]);

                                            for (int i = 0; i < drafts.length(); i++) {
                                                JSONObject draft = drafts.getJSONObject(i);
                                                String id = draft.getString("id");
                                                String messageId = draft.getString("message_id");

                                                db.addDraft(id, messageId);
                                            }
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                }).execute();
                            }

                            // FolderActivity.this.folderId is the field. The token key read here
                            // is the same one LoadMore writes after each page.
                            if (FolderActivity.this.folderId != null) {
                                new LoadMore().execute(shared.getString(accountId + "-" + folderId + "NextPageToken", ""));
                            } else {
                                // For all folder
                                new LoadMore().execute(shared.getString(accountId + "-AllNextPageToken", ""));
                            }

                            inboxAdapter.setLoading(true);
                        }
                    }
                }
            });
        } else {
            // Show all emails
            ThreadsViewModelFactory factory = new ThreadsViewModelFactory(accountId, new PagedList.BoundaryCallback<Inbox>() {
                @Override
                public void onItemAtEndLoaded(@NonNull Inbox itemAtEnd) {
                    new LoadMore().execute(shared.getString(accountId + "-AllNextPageToken", ""));
                }
            });

            // All-mail view. It works like the folder view, but the paged list covers every thread
            // of the account, and the page token is kept under the account's all-mail key.
            ThreadsViewModel viewModel = ViewModelProviders.of(this, factory).get(ThreadsViewModel.class);
            viewModel.getInbox().observe(this, new Observer<PagedList<Inbox>>() {
                @Override
                public void onChanged(@Nullable final PagedList<Inbox> inboxMessages) {
                    // Runs the same per-row folder flag pass as the folder view.
                    for (Inbox msg : inboxMessages) {
                        if (msg != null) {
                            List<MessageFolders> folders = msg.folders;

                            if (folders.size() > 0) {
                                for (MessageFolders folder : folders) {
                                    int folderId = folder.getFolderId();

                                    new AsyncTask<Integer, Integer, Folder>() {
                                        @Override
                                        protected Folder doInBackground(Integer... integers) {
                                            MyInboxDB db = MyInboxDB.getInstance(MyInboxApplication.getContext());
                                            return db.folderDAO().getFolder(integers[0]);
                                        }

                                        @Override
                                        protected void onPostExecute(Folder folder) {
                                            super.onPostExecute(folder);

                                            if (folder != null) {
                                                switch (folder.getName()) {
                                                    case "STARRED":
                                                        msg.setStarred(1);
                                                        inboxAdapter.notifyDataSetChanged();
                                                        break;
                                                    case "UNREAD":
                                                        msg.setOpened(0);
                                                        inboxAdapter.notifyDataSetChanged();
                                                        break;
                                                    case "DRAFT":
                                                        msg.setDraft(1);
                                                        inboxAdapter.notifyDataSetChanged();
                                                        break;
                                                }
                                            }
                                        }
                                    }.execute(folderId);
                                }
                            } else {
                                // Thread without folders is archived
                                msg.setArchived(1);
                            }
                        }
                    }

                    inboxAdapter.submitList(inboxMessages);
                    inbox = inboxMessages;

                    if (inbox.size() == 0) {
                        empty.setVisibility(View.VISIBLE);

                        if (!reachedEnd) {
                            // Sync drafts
                            if (folderId != null && folderId.equals("DRAFT")) {
                                // The null check on folderId comes before the DRAFT test because
                                // this branch is reached only when folderId is null.
                                new SyncDrafts(new TaskHelper.onRequestListener() {
                                    @Override
                                    public void onSucceeded(String... data) {
                                        try {
                                            JSONArray drafts = new JSONArray(data[0]);

                                            for (int i = 0; i < drafts.length(); i++) {
                                                JSONObject draft = drafts.getJSONObject(i);
                                                String id = draft.getString("id");
                                                String messageId = draft.getString("message_id");

                                                db.addDraft(id, messageId);
                                            }
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                }).execute();
                            }

                            if (FolderActivity.this.folderId != null) {
                                new LoadMore().execute(shared.getString(accountId + "-" + folderId + "NextPageToken", ""));
                            } else {
                                // For all folder
                                new LoadMore().execute(shared.getString(accountId + "-AllNextPageToken", ""));
                            }

                            inboxAdapter.setLoading(true);
                        }
                    }
                }
            });
        }

        // With rows loaded and no page fetch running, a pull syncs drafts in the DRAFT folder and
        // then syncs changes since the first row's history id. During a fetch the spinner is just
        // stopped. With no rows there is no history id to start from, so the pull fetches a page
        // instead.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (inbox.size() > 0) {
                    if (!isLoading) {
                        if (folderId != null) {
                            // Sync drafts
                            if (folderId.equals("DRAFT")) {
                                new SyncDrafts(new TaskHelper.onRequestListener() {
                                    @Override
                                    public void onSucceeded(String... data) {
                                        try {
                                            JSONArray drafts = new JSONArray(data[0]);

                                            for (int i = 0; i < drafts.length(); i++) {
                                                JSONObject draft = drafts.getJSONObject(i);
                                                String id = draft.getString("id");
                                                String messageId = draft.getString("message_id");

                                                db.addDraft(id, messageId);
                                            }
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                }).execute();
                            }

                            // inbox.get(0) is the first row of the paged list. SyncMessages asks
                            // the server for everything after its last history id.
                            new FolderActivity.SyncMessages().execute(inbox.get(0).getLastHistoryId());
                        } else {
                            new FolderActivity.SyncMessages().execute(inbox.get(0).getLastHistoryId());
                        }
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    swipeRefreshLayout.setRefreshing(false);

                    if (folderId != null) {
                        new LoadMore().execute(shared.getString(accountId + "-" + folderId + "NextPageToken", ""));
                    } else {
                        // For all folder
                        new LoadMore().execute(shared.getString(accountId + "-AllNextPageToken", ""));
                    }
                }
            }
        });

        // Receive message
        msgReceiver = new BroadcastReceiver() {
            // Invalidating makes the view model build a fresh data source, so the list is read
            // from the database again. It also stops any spinner left running by a refresh.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Invalidate data source
                inbox.getDataSource().invalidate();
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        // The same receiver is registered again in onResume and removed in onStop.
        registerReceiver(msgReceiver, new IntentFilter("newmessage"));

        FloatingActionButton compose = findViewById(R.id.fab);
        compose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FolderActivity.this, ComposeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Toggles a row in the selection. The first pick records the row's starred, archived and draft
     * state and enters action mode. A later pick removes the row if its thread id is already
     * selected, or else narrows the flags and adds it. The title count is then updated, and
     * removing the last row ends action mode. Only the tapped row is redrawn at the end, plus any
     * rows dropped when the draft kind changes.
     */
    private void selectItem(int position) {
        int selectionCount = selectionList.size();
        long msgId = inbox.get(position).getId();
        String threadId = inbox.get(position).getThreadId();

        if (selectionCount == 0) {
            if (inbox.get(position).isStarred() == 1) {
                isStarred = true;
            } else {
                isStarred = false;
            }

            if (inbox.get(position).isArchived() == 1) {
                isArchived = true;
            } else {
                isArchived = false;
            }

            if (inbox.get(position).isDraft() == 1) {
                isDraft = true;
            } else {
                isDraft = false;
            }

            selectionList.add(new Selected(position, msgId, threadId));

            inbox.get(position).setSelected(true);
            prepareActionmode();
        } else {
            // Will hold the index in selectionList of the entry with this thread id; -1 means the
            // thread is not selected yet.
            int existenceCheck = -1;

            // Store position of item in selection list
            for (int i = 0; i < selectionList.size(); i++) {
                if (threadId.equals(selectionList.get(i).getThreadId())) {
                    existenceCheck = i;
                }
            }

            // Check if item exists
            if (existenceCheck > -1) {
                selectionList.remove(existenceCheck);
                inbox.get(position).setSelected(false);
            } else {
                // Adding an unstarred row to an all-starred selection makes the favorite item star
                // rather than unstar. The menu is rebuilt without the ic_star icon.
                if (isStarred) {
                    if (inbox.get(position).isStarred() == 0) {
                        isStarred = false;
                        invalidateOptionsMenu();
                    }
                }

                // In the same way, adding an unarchived row brings the archive item back into the
                // rebuilt menu.
                if (isArchived) {
                    if (inbox.get(position).isArchived() == 0) {
                        isArchived = false;
                        invalidateOptionsMenu();
                    }
                }

                if (isDraft != (inbox.get(position).isDraft() == 1)) {
                    // Picking a non-draft while drafts are selected, or a draft while other
                    // threads are, drops the selection and starts over with the new row. With
                    // drafts at 2 and 5 selected, picking a thread at 7 leaves only 7 selected.
                    for (Selected selected : selectionList) {
                        int _position = selected.getIndex();
                        inbox.get(_position).setSelected(false);
                        inboxAdapter.notifyItemChanged(_position);
                    }

                    selectionList.clear();
                    isDraft = !isDraft;
                    invalidateOptionsMenu();
                }

                selectionList.add(new Selected(position, msgId, threadId));
                inbox.get(position).setSelected(true);
            }

            // Removing the last row ends action mode, which also clears the selected flag on every
            // row in the list.
            if (selectionList.size() > 0) {
                updateCount();
            } else {
                removeActionmode();
            }
        }

        inboxAdapter.notifyItemChanged(position);
    }

    /**
     * Enters action mode: the adapter switches to its selection look, the menu is rebuilt as the
     * thread menu, and the title shows the count. The up button is the way out, handled under
     * android.R.id.home.
     */
    private void prepareActionmode() {
        inActionmode = true;
        inboxAdapter.setActionMode(true);
        invalidateOptionsMenu();
        updateCount();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * For example, three entries give the title "3 email(s) selected".
     */
    private void updateCount() {
        int selected = selectionList.size();
        String title = String.valueOf(selected) + " email(s) selected";
        getSupportActionBar().setTitle(title);
    }

    /**
     * Leaves action mode and puts the folder name back as the title. selectionList is cleared
     * here, so callers that still need the selected thread ids copy them first, as
     * onOptionsItemSelected does. The starred, archived and draft flags are left untouched.
     */
    private void removeActionmode() {
        inActionmode = false;
        inboxAdapter.setActionMode(false);
        selectionList.clear();
        invalidateOptionsMenu();
        getSupportActionBar().setTitle(folderName);
        unselectAll();
    }

    /**
     * Walks every position of the paged list rather than selectionList, skips rows that are not
     * loaded, and redraws only rows that were selected.
     */
    private void unselectAll() {
        for (int i = 0; i < inbox.size(); i++) {
            Inbox item = inbox.get(i);

            if (item != null) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    inboxAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Action mode gets menu_thread. Otherwise, custom folders get menu_folder, TRASH gets
     * menu_trash, and every other folder or all mail gets menu_search. The invalidateOptionsMenu
     * calls elsewhere run this again when action mode starts or ends.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inActionmode) {
            getMenuInflater().inflate(R.menu.menu_thread, menu);
        } else {
            if (folderType.equals("custom")) {
                // Folder is created by users
                getMenuInflater().inflate(R.menu.menu_folder, menu);
            } else {
                if (folderId != null) {
                    if (folderId.equals("TRASH")) {
                        // Empty trash
                        getMenuInflater().inflate(R.menu.menu_trash, menu);
                    } else {
                        getMenuInflater().inflate(R.menu.menu_search, menu);
                    }
                } else {
                    // Show menu for all threads
                    getMenuInflater().inflate(R.menu.menu_search, menu);
                }
            }
        }

        return true;
    }

    /**
     * Runs after each creation or invalidation of the menu. In action mode it hides delete in
     * TRASH, shows the filled star while all added rows are starred, and hides archive while all
     * added rows are archived.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (inActionmode) {
            if (folderId != null) {
                if (folderId.equals("TRASH")) {
                    // Remove unwanted menu item
                    menu.findItem(R.id.delete).setVisible(false);
                }
            }

            if (isStarred) {
                menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star);
            }

            if (isArchived) {
                menu.findItem(R.id.archive).setVisible(false);
            }
        }

        return true;
    }

    /**
     * Copies the selection into lists of positions and thread ids, after sorting it by the order
     * Selected defines, before any branch clears selectionList. Most actions then call an
     * inherited thread action with the ids and reload the list from their callback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Collections.sort(selectionList);
        List<Integer> positions = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        for (Selected s : selectionList) {
            positions.add(s.getIndex());
            ids.add(s.getThreadId());
        }

        switch (id) {
            case android.R.id.home:
                if (inActionmode) {
                    removeActionmode();
                } else {
                    finish();
                }

                break;

            case R.id.favorite:
                // removeActionmode runs before the call, which is fine because it leaves isStarred
                // as it was. So the choice between star and unstar still reflects the selection.
                removeActionmode();

                if (!isStarred) {
                    starThread(ids, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            inbox.getDataSource().invalidate();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                } else {
                    unstarThread(ids, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            inbox.getDataSource().invalidate();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                }

                break;

            case R.id.archive:
                removeActionmode();

                // In all mail the list is not reloaded after archiving; only a folder view
                // invalidates its data source.
                archiveThread(ids, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        if (folderId != null) {
                            inbox.getDataSource().invalidate();
                        }
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });

                break;

            case R.id.delete:
                removeActionmode();

                // isDraft also survives removeActionmode. A draft selection is deleted as drafts,
                // and any other selection is moved to trash.
                if (!isDraft) {
                    trashThread(ids, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            inbox.getDataSource().invalidate();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                } else {
                    deleteDrafts(ids, new onMessageListener() {
                        @Override
                        public void onMessageMoved() {
                            inbox.getDataSource().invalidate();
                        }
                    });
                }

                break;

            case R.id.snooze:
                // Action mode ends only when the snooze completes, so the selection stays on
                // screen until then.
                snoozeThread(ids, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {

                    }

                    @Override
                    public void onThreadsSnoozed() {
                        removeActionmode();
                        inbox.getDataSource().invalidate();
                    }
                });

                break;

            case R.id.move:
                // Here removeActionmode runs last, because the TRASH and SPAM branch still reads
                // selectionList to unlink each thread from that folder locally. In other folders
                // the change is picked up by syncing from the first row's history id. In all mail
                // nothing is reloaded, and action mode just ends.
                moveThread(ids, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        if (folderId != null) {
                            // Remove from view if moved from spam or trash
                            if (folderId.equals("TRASH") || folderId.equals("SPAM")) {
                                final Folder folder = db.getFolder(accountId, folderId);

                                if (folder != null) {
                                    for (Selected selected : selectionList) {
                                        final String threadId = selected.getThreadId();

                                        db.removeThreadFromFolder(threadId, folder.getId());
                                    }

                                    inbox.getDataSource().invalidate();
                                }
                            } else {
                                new SyncMessages().execute(inbox.get(0).getLastHistoryId());
                            }
                        }

                        removeActionmode();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });

                break;

            case R.id.clear:
                // Goes only ahead if the current folder has a local row. Each thread in the list
                // is then deleted locally, and a delete is sent to the server with its reply
                // ignored. The list is reloaded once at the end.
                final Folder trash = db.getFolder(accountId, folderId);

                if (trash != null) {
                    for (int i = 0; i < inbox.size(); i++) {
                        final String threadId = inbox.get(i).getThreadId();

                        db.removeThread(accountId, threadId);

                        // Delete at server
                        try {
                            request.deleteThread(threadId, new RequestHelper.RequestListener() {
                                @Override
                                public void onCompleted(String response) {

                                }

                                @Override
                                public void onFailed(String error) {

                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Invalidate data source
                    inbox.getDataSource().invalidate();
                }

                break;

            case R.id.remove:
                try {
                    // The folder is removed from the local database only after the server
                    // confirms, and the app then goes back to MainActivity and closes this screen.
                    // On failure nothing happens.
                    request.removeFolder(folderId, new RequestHelper.RequestListener() {
                        @Override
                        public void onCompleted(String response) {
                            db.removeFolder(folderId);

                            Intent intent = new Intent(FolderActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.rename:
                // Reuses the create-folder dialog, filled in with the current name. A non-empty
                // name updates the local row and the toolbar at once, then sends the rename to the
                // server and ignores the reply. An empty name only shows a toast and keeps the
                // dialog open.
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_create_folder);

                final EditText name = dialog.findViewById(R.id.folderName);
                name.setText(folderName);
                name.requestFocus();

                Button add = dialog.findViewById(R.id.add);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String folderName = name.getText().toString();

                        if (!folderName.isEmpty()) {
                            dialog.dismiss();

                            db.updateFolder(folderId, folderName);

                            getSupportActionBar().setTitle(folderName);

                            // Update at server
                            try {
                                request.modifyFolder(folderId, folderName, new RequestHelper.RequestListener() {
                                    @Override
                                    public void onCompleted(String response) {

                                    }

                                    @Override
                                    public void onFailed(String error) {

                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(FolderActivity.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                dialog.show();
                break;

            case R.id.search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
        }

        return false;
    }

    /**
     * Registers the receiver again when the activity comes back to the foreground, after onStop
     * removed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(msgReceiver, new IntentFilter("newmessage"));
    }

    @Override
    protected void onStop() {
        // Broadcasts sent while the activity is stopped are not received.
        super.onStop();
        unregisterReceiver(msgReceiver);
    }


    /**
     * Applies server changes since a history id to the local database in the background, then
     * reloads the list. The reply holds three arrays, handled in this order: new messages, threads
     * whose folders changed, and deleted messages. Any exception, including a missing key, skips
     * the rest of the reply and is only logged, and the list is still reloaded afterwards.
     */
    private class SyncMessages extends AsyncTask<String, String, List<Inbox>> {
        @Override
        protected List<Inbox> doInBackground(String... params) {
            try {
                // params[0] is the history id to start from.
                String response = request.getMessagesFrom(params[0]);
                JSONObject resp = new JSONObject(response);

                if (!resp.getBoolean("error")) {
                    // Messages
                    JSONArray messages = resp.getJSONArray("messages");

                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject msg = messages.getJSONObject(i);
                        String messageId = msg.getString("id");

                        // Only messages with no local row are inserted, so syncing the same range
                        // twice adds nothing new.
                        if (db.getMessageId(accountId, messageId) == -1) {
                            String threadId = msg.getString("thread_id");
                            String historyId = msg.getString("history_id");
                            String internalId = msg.getString("message_id");
                            // Each JSON array is turned into a comma list by stripping brackets,
                            // quotes and backslashes; for example, the array holding "A" and "B"
                            // becomes A,B.
                            String recipients = msg.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String cc = msg.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String bcc = msg.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String senders = msg.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String subject = null;

                            if (msg.has("subject")) {
                                subject = msg.getString("subject");
                            }

                            String snippet = msg.getString("snippet");
                            String body = msg.getString("body");
                            String receivedAt = msg.getString("received_at");
                            // received_at is parsed as UTC in the pattern yyyy-MM-dd HH:mm:ss and
                            // moved to the device's time zone. For example, 10:00:00 UTC becomes
                            // 12:00:00 in a zone two hours ahead.
                            DateTime time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(receivedAt);
                            DateTimeZone tz = DateTimeZone.forID(TimeZone.getDefault().getID());
                            DateTime converted;

                            try {
                                converted = new DateTime(time, tz);
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();

                                // If the conversion throws and the time falls in the zone's
                                // daylight-saving gap, the hour is set to 3 and the conversion is
                                // tried once more. A second failure ends the sync through the
                                // outer catch.
                                if (tz.isLocalDateTimeGap(time.toLocalDateTime())) {
                                    time = time.withHourOfDay(3);
                                }

                                converted = new DateTime(time, tz);
                            }

                            String receivedAtLocal = converted.toString("yyyy-MM-dd HH:mm:ss");
                            // rowId is the new message's local id, used below to link its
                            // attachments and folders.
                            long rowId = db.addMessage(accountId, messageId, historyId, threadId, internalId, senders, cc, bcc, recipients, subject, snippet, body, receivedAtLocal);

                            // Add attachments
                            JSONArray attachments = msg.getJSONArray("attachments");

                            for (int b = 0; b < attachments.length(); b++) {
                                JSONObject attachment = attachments.getJSONObject(b);
                                String attachmentId = null;
                                String fileContent = null;

                                // An attachment carries either an id or its data inline. If both
                                // are present, only the id is stored. cid is stored only when the
                                // attachment has one.
                                if (attachment.has("id")) {
                                    attachmentId = attachment.getString("id");
                                } else if (attachment.has("data")) {
                                    fileContent = attachment.getString("data");
                                }

                                String fileName = attachment.getString("filename");
                                String contentType = attachment.getString("content_type");
                                int fileSize = attachment.getInt("size");
                                String cid = null;

                                if (attachment.has("cid")) {
                                    cid = attachment.getString("cid");
                                }

                                db.addAttachment(accountId, attachmentId, rowId, fileName, fileContent, fileSize, contentType, cid);
                            }

                            // Add message ID to folder list
                            JSONArray folders = msg.getJSONArray("folders");

                            // Folder ids with no local folder row are logged but not linked.
                            for (int j = 0; j < folders.length(); j++) {
                                String folderId = folders.getString(j);
                                Folder folder = db.getFolder(accountId, folderId);

                                Log.d("My Inbox", "Add message to folder: " + folderId);

                                if (folder != null) {
                                    db.addThreadToFolder(threadId, rowId, folder.getId());
                                }
                            }

                            // Get thread ID
                            long rowThreadId = db.getThread(accountId, threadId);
                            Log.d("My Inbox", " Message ID: " + String.valueOf(rowThreadId));

                            // An existing thread gets this message's local time and history id.
                            // Otherwise a thread is created with this message's local time as both
                            // its first and last time.
                            if (rowThreadId != -1) {
                                // Update received at in thread
                                db.updateThread(rowThreadId, receivedAtLocal, historyId);
                            } else {
                                db.addThread(accountId, threadId, rowId, subject, snippet, senders, receivedAtLocal, receivedAtLocal, historyId);
                            }
                        }
                    }

                    // Moved threads
                    JSONArray idList = resp.getJSONArray("moved");

                    // For each moved thread, every local folder link is dropped and links to the
                    // listed folders are added back, so the local folders match the server's list.
                    // Folder ids with no local row are skipped.
                    for (int i = 0; i < idList.length(); i++) {
                        JSONObject id = idList.getJSONObject(i);
                        String threadId = id.getString("thread_id");

                        // Remove thread from its folders
                        List<Folder> folders = db.getThreadFolders(accountId, threadId);

                        for (Folder folder : folders) {
                            db.removeThreadFromFolder(threadId, folder.getId());
                        }

                        JSONArray folders1 = id.getJSONArray("folders");

                        for (int a = 0; a < folders1.length(); a++) {
                            String folderId1 = folders1.getString(a);
                            Folder folder1 = db.getFolder(accountId, folderId1);

                            if (folder1 != null) {
                                db.addThreadToFolder(threadId, folder1.getId());
                            }
                        }
                    }

                    // Deleted messages
                    JSONArray deleted = resp.getJSONArray("deleted");

                    // Each deleted message is removed by its message_id value, and a thread left
                    // with no messages is removed as well.
                    for (int i = 0; i < deleted.length(); i++) {
                        JSONObject _deleted = deleted.getJSONObject(i);
                        String threadId = _deleted.getString("thread_id");
                        String internalId = _deleted.getString("message_id");

                        // Remove data from local database
                        db.removeMessage(accountId, internalId);

                        // Remove thread if all messages have been deleted
                        if (db.getThreadMessages(threadId, false).size() == 0) {
                            db.removeThread(accountId, threadId);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the work starts, so the spinner shows even when the
            // sync is started from code rather than by a pull.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<Inbox> inboxes) {
            // The list is reloaded even if nothing changed. doInBackground always returns null,
            // and this method does not read the result.
            swipeRefreshLayout.setRefreshing(false);
            inbox.getDataSource().invalidate();
        }
    }


    /**
     * Asks the server for 50 threads of this folder, or of all mail, and stores the threads that
     * are new locally. A thread already stored is skipped entirely, even if the page holds newer
     * messages for it. The Inbox items built here only decide, by their count, whether the list is
     * reloaded or the end is marked. The rows shown come from the reloaded data source.
     */
    private class LoadMore extends AsyncTask<String, String, List<Inbox>> {

        @Override
        protected List<Inbox> doInBackground(String... params) {
            List<Inbox> inboxes = new ArrayList<>();

            try {
                String response;

                // params[0] is the stored page token. The exact text "null" sends the request
                // without a token; any other value is passed on as the token.
                if (!params[0].equals("null")) {
                    if (folderId != null) {
                        response = request.getThreads(50, new String[]{folderId}, params[0]);
                    } else {
                        response = request.getThreads(50, params[0]);
                    }
                } else {
                    if (folderId != null) {
                        response = request.getThreads(50, new String[]{folderId});
                    } else {
                        response = request.getThreads(50);
                    }
                }

                Log.d("My Inbox", "Response: " + response);

                JSONObject resp = new JSONObject(response);

                if (!resp.getBoolean("error")) {
                    // Update next page token
                    String nextPageToken = resp.optString("next_page_token", null);

                    // optString gives null when the key is absent. In that case the stored token
                    // is left as it was, so the next fetch uses the same token again.
                    if (nextPageToken != null) {
                        if (folderId != null) {
                            Log.d("My Inbox", folderId + "NextPageToken");
                            editor.putString(accountId + "-" + folderId + "NextPageToken", nextPageToken);
                        } else {
                            editor.putString(accountId + "-AllNextPageToken", nextPageToken);
                        }

                        editor.apply();
                    }

                    JSONArray threads = resp.getJSONArray("threads");

                    for (int i = 0; i < threads.length(); i++) {
                        List<Long> messageIdList = new ArrayList<>();
                        JSONArray messages = threads.getJSONObject(i).getJSONArray("messages");

                        // Get first message id
                        JSONObject firstMessage = messages.getJSONObject(0);
                        // The first message supplies the thread id, and below also the thread's
                        // subject, snippet and senders.
                        String threadId = firstMessage.getString("thread_id");

                        Log.d("My Inbox", "Message ID: " + threadId);

                        // A thread already stored locally is skipped along with all of its
                        // messages, and only logged.
                        if (db.getThread(accountId, threadId) == -1) {
                            Inbox inboxItem = new Inbox();

                            for (int a = 0; a < messages.length(); a++) {
                                JSONObject msg = messages.getJSONObject(a);
                                String messageId = msg.getString("id");
                                // A message already stored keeps its row id, and only new ones are
                                // inserted. Both kinds go into messageIdList, whose first entry
                                // becomes the thread's first message.
                                long rowId = db.getMessageId(accountId, messageId);

                                if (rowId == -1) {
                                    String historyId = msg.getString("history_id");
                                    String internalId = msg.getString("message_id");
                                    String recipients = msg.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String cc = msg.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String bcc = msg.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String senders = msg.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String subject = null;

                                    if (msg.has("subject")) {
                                        subject = msg.getString("subject");
                                    }

                                    String snippet = msg.getString("snippet");
                                    String body = msg.getString("body");
                                    String receivedAt = msg.getString("received_at");
                                    DateTime time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(receivedAt);
                                    DateTimeZone tz = DateTimeZone.forID(TimeZone.getDefault().getID());
                                    DateTime converted;

                                    try {
                                        converted = new DateTime(time, tz);
                                    } catch (IllegalArgumentException ex) {
                                        ex.printStackTrace();

                                        if (tz.isLocalDateTimeGap(time.toLocalDateTime())) {
                                            time = time.withHourOfDay(3);
                                        }

                                        converted = new DateTime(time, tz);
                                    }

                                    String receivedAtLocal = converted.toString("yyyy-MM-dd HH:mm:ss");
                                    rowId = db.addMessage(accountId, messageId, historyId, threadId, internalId, senders, cc, bcc, recipients, subject, snippet, body, receivedAtLocal);

                                    // Opened is reset to 1 for each new message and drops to 0 if
                                    // that message is in UNREAD, so the last new message decides.
                                    // For example, an unread first message followed by a read one
                                    // gives 1; the reverse order gives 0.
                                    inboxItem.setOpened(1);

                                    // Add message ID to folder list
                                    JSONArray folders = msg.getJSONArray("folders");

                                    for (int j = 0; j < folders.length(); j++) {
                                        // This folderId is the server's folder id string. It hides
                                        // the folderId field inside this loop.
                                        String folderId = folders.getString(j);

                                        if (folderId.equals("UNREAD")) {
                                            inboxItem.setOpened(0);
                                        }

                                        Folder folder = db.getFolder(accountId, folderId);

                                        if (folder != null) {
                                            db.addThreadToFolder(threadId, rowId, folder.getId());
                                        }
                                    }

                                    // Add attachments
                                    JSONArray attachments = msg.getJSONArray("attachments");

                                    for (int b = 0; b < attachments.length(); b++) {
                                        JSONObject attachment = attachments.getJSONObject(b);
                                        String attachmentId = null;
                                        String fileContent = null;

                                        if (attachment.has("id")) {
                                            attachmentId = attachment.getString("id");
                                        } else if (attachment.has("data")) {
                                            fileContent = attachment.getString("data");
                                        }

                                        String fileName = attachment.getString("filename");
                                        String contentType = attachment.getString("content_type");
                                        int fileSize = attachment.getInt("size");
                                        String cid = null;

                                        if (attachment.has("cid")) {
                                            cid = attachment.getString("cid");
                                        }

                                        db.addAttachment(accountId, attachmentId, rowId, fileName, fileContent, fileSize, contentType, cid);
                                    }
                                }

                                messageIdList.add(rowId);
                            }

                            String subject = null;

                            if (firstMessage.has("subject")) {
                                subject = firstMessage.getString("subject");
                            }

                            String snippet = firstMessage.getString("snippet");
                            String senders = firstMessage.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String firstReceivedAt = firstMessage.getString("received_at");
                            // The thread's last time and history id come from the last message in
                            // the reply. The first and last times are the received_at strings as
                            // the server sent them.
                            String lastReceivedAt = messages.getJSONObject(messages.length() - 1).getString("received_at");
                            String lastHistoryId = messages.getJSONObject(messages.length() - 1).getString("history_id");

                            // The new thread row id is cast to int for the Inbox item.
                            int threadRowId = (int) db.addThread(accountId, threadId, messageIdList.get(0), subject, snippet, senders, firstReceivedAt, lastReceivedAt, lastHistoryId);

                            // The display name comes from the first comma-separated sender. "Team
                            // <addr>" gives Team, "<addr>" gives addr, and a value without angle
                            // brackets is used as it is.
                            String[] splittedSenders = senders.split(",");

                            inboxItem.setId(threadRowId);
                            inboxItem.setThreadId(threadId);
                            inboxItem.setLastHistoryId(lastHistoryId);
                            inboxItem.setSenders(senders);

                            String firstSender = splittedSenders[0];

                            if (firstSender.contains(" <")) {
                                inboxItem.setName(firstSender.substring(0, firstSender.indexOf(" <")));
                            } else if (firstSender.contains("<")) {
                                inboxItem.setName(firstSender.replace("<", "").replace(">", ""));
                            } else {
                                inboxItem.setName(firstSender);
                            }

                            inboxItem.setProfilePicture(null);
                            inboxItem.setSubject(subject);
                            inboxItem.setSnippet(snippet);
                            inboxItem.setLastReceivedAt(lastReceivedAt);

                            // Rows fetched while viewing SPAM are marked to block images.
                            if (folderId != null) {
                                // Block images in spam
                                if (folderId.equals("SPAM")) {
                                    inboxItem.setBlockImages(true);
                                }
                            }

                            inboxes.add(inboxItem);
                        } else {
                            Log.d("My Inbox", "Message already exists");
                        }
                    }
                } else {
                    // An error reply is treated as the end of the list, so the observers stop
                    // asking for more when the list is empty.
                    reachedEnd = true;

                    Log.d("My Inbox", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return inboxes;
        }

        @Override
        protected void onPreExecute() {
            // Shows the footer spinner and marks a fetch as running; the pull to refresh checks
            // that mark.
            loadMore.setVisibility(View.VISIBLE);
            isLoading = true;
        }

        @Override
        protected void onCancelled() {
            // A cancelled fetch resets the same views and flag as a normal finish.
            loadMore.setVisibility(View.GONE);
            inboxAdapter.setLoading(false);
            isLoading = false;
        }

        @Override
        protected void onPostExecute(List<Inbox> inbox) {
            // At least one new thread hides the empty view and reloads the list from the database;
            // no new thread marks the end. The parameter named inbox hides the field, so the field
            // is reached as FolderActivity.this.inbox.
            if (inbox.size() > 0) {
                empty.setVisibility(View.GONE);
                FolderActivity.this.inbox.getDataSource().invalidate();
            } else {
                reachedEnd = true;
            }

            loadMore.setVisibility(View.GONE);
            inboxAdapter.setLoading(false);
            isLoading = false;
        }
    }
}
