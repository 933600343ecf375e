/*
 * Runs the app's main screen, which has three bottom-bar tabs: a paged list of inbox threads, a
 * list of mail folders, and a list of attachment file categories. Tab selection swaps the shared
 * RecyclerView's adapter and rebinds the floating button and pull-to-refresh to that tab.
 * Background tasks pull threads, history changes, folders and attachment folders from the server
 * into the local database. After each write they invalidate the paged list's data source, or
 * rebuild the folder and category lists, so the screen reloads from the database. Long-press
 * selection keeps an action-mode state that drives the options menu. Most inbox code reads the
 * inbox and inboxAdapter fields, which are only set once the inbox tab has been selected.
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
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import myinbox.android.myinbox.Adapters.AccountAdapter;
import myinbox.android.myinbox.Adapters.FileCategoryAdapter;
import myinbox.android.myinbox.Adapters.FolderAdapter;
import myinbox.android.myinbox.Adapters.InboxAdapter;
import myinbox.android.myinbox.Adapters.MenuAdapter;
import myinbox.android.myinbox.Dataclasses.Account;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Dataclasses.MessageFolders;
import myinbox.android.myinbox.Dataclasses.Selected;
import myinbox.android.myinbox.Helpers.MyInboxDB;
import myinbox.android.myinbox.Helpers.RecyclerviewItemTouchHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.MyInboxApplication;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.ViewModels.LastThreadsViewModel;
import myinbox.android.myinbox.ViewModels.LastThreadsViewModelFactory;
import myinbox.android.myinbox.Viewholders.InboxHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity and uses the accountId, shared, editor, prefs, db, request and darkMode
 * members it inherits, along with the thread helpers trashThread, archiveThread, snoozeThread,
 * starThread, unstarThread, moveThread and openAttachment.
 */
public class MainActivity extends BaseActivity {
    /**
     * Label used three ways: as the folder key given to the view model factory, as the only label
     * sent with each thread page request, and as the folderId extra passed to ThreadActivity.
     */
    private static final String FOLDER = "INBOX";

    /**
     * True while at least one thread is selected. It makes onCreateOptionsMenu inflate menu_thread
     * instead of menu_main, and any tab change clears it.
     */
    private boolean inActionmode = false;
    /**
     * Takes its value from the first thread selected and is cleared when an unstarred thread is
     * added to the selection. It decides whether the favorite action stars or unstars, and which
     * icon onPrepareOptionsMenu shows.
     */
    private boolean isStarred = false;
    /**
     * Set to true when a LoadMore page comes back with no threads.
     */
    private boolean reachedEnd = false;
    /**
     * Reset to false at the start of each swipe delete or archive, and set to true when that
     * swipe's UNDO action is tapped.
     */
    private boolean isUndo;
    /**
     * History id of the first item of the latest paged list. SyncMessages sends it to the server
     * to ask for the changes made after it. It stays null until a non-empty list has been
     * delivered.
     */
    private String lastHistoryId;
    /**
     * One Selected entry per selected thread, holding the adapter position, row id and thread id.
     * Entries are matched by thread id, so one thread is never added twice.
     */
    private List<Selected> selectionList = new ArrayList<>();
    /**
     * Starts with six fixed entries (All emails, then the five system labels), followed by the
     * user folders from the database. SyncFolders clears and refills this same list object in
     * place rather than replacing it.
     */
    private List<Folder> folders;
    /**
     * Starts with seven built-in categories matched by file extension, followed by the attachment
     * folders from the database. SyncAttachmentFolders clears and refills this same list object in
     * place.
     */
    private List<Category> categories;
    /**
     * Latest PagedList delivered by the view model. It is null until the first onChanged call, and
     * entries that have not loaded yet can be null.
     */
    private PagedList<Inbox> inbox;
    private InboxAdapter inboxAdapter;
    private FolderAdapter folderAdapter;
    private FileCategoryAdapter fileCategoryAdapter;
    /**
     * Owns the live paged list of inbox threads. It is looked up once in onCreate and observed
     * each time the inbox tab is selected.
     */
    private LastThreadsViewModel lastThreadsViewModel;
    private LastThreadsViewModelFactory viewModelFactory;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Invalidates the inbox data source whenever a "newmessage" broadcast arrives. A new instance
     * is created each time the inbox tab is selected.
     */
    private BroadcastReceiver msgReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The extras are checked in the order sent, draft, scheduled, and only the first one that
        // is true shows a snackbar. An intent with none of them shows nothing.
        if (getIntent().getBooleanExtra("sent", false)) {
            Snackbar.make(findViewById(R.id.coordinator), "Message has been sent", Snackbar.LENGTH_SHORT).show();
        } else if (getIntent().getBooleanExtra("draft", false)) {
            Snackbar.make(findViewById(R.id.coordinator), "Saved as draft", Snackbar.LENGTH_SHORT).show();
        } else if (getIntent().getBooleanExtra("scheduled", false)) {
            Snackbar.make(findViewById(R.id.coordinator), "Scheduled to be sent", Snackbar.LENGTH_SHORT).show();
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // The boundary callback fires when paging reaches the last item the database holds. It
        // then starts LoadMore with the page token saved under "<accountId>-inboxNextPageToken",
        // for example "7-inboxNextPageToken" for account 7. An empty string is passed when no
        // token has been saved yet.
        viewModelFactory = new LastThreadsViewModelFactory(accountId,
                FOLDER, new PagedList.BoundaryCallback<Inbox>() {
            @Override
            public void onItemAtEndLoaded(@NonNull Inbox itemAtEnd) {
                new LoadMore().execute(shared.getString(accountId + "-inboxNextPageToken", ""));
            }
        });

        // ViewModelProviders returns the same view model for this activity across configuration
        // changes, so the paged list and its boundary callback are created only once.
        lastThreadsViewModel = ViewModelProviders.of(MainActivity.this, viewModelFactory).get(LastThreadsViewModel.class);

        folders = new ArrayList<>();
        // "All emails" has a null folder id, and its count comes from the database's account-wide
        // folder lookup. Each of the next five entries uses -1 as its row id and the label name as
        // its folder id.
        folders.add(new Folder(-1, null, R.drawable.ic_email, "All emails", db.getFolder(accountId).getCount(), "standard"));
        folders.add(new Folder(-1, "DRAFT", R.drawable.ic_drafts_dark, "Drafts", db.getFolder(accountId, "DRAFT").getCount(), "standard"));
        folders.add(new Folder(-1, "SPAM", R.drawable.ic_spam, "Spam", db.getFolder(accountId, "SPAM").getCount(), "standard"));
        folders.add(new Folder(-1, "SENT", R.drawable.ic_send_dark, "Sent", db.getFolder(accountId, "SENT").getCount(), "standard"));
        folders.add(new Folder(-1, "STARRED", R.drawable.ic_star_dark, "Starred", db.getFolder(accountId, "STARRED").getCount(), "standard"));
        folders.add(new Folder(-1, "TRASH", R.drawable.ic_delete_dark, "Trash", db.getFolder(accountId, "TRASH").getCount(), "standard"));
        // User folders are appended after the six fixed entries, so positions 0 to 5 are always
        // the fixed folders when an item is clicked.
        folders.addAll(db.getFolders(accountId));

        categories = new ArrayList<>();
        // Each built-in category has an icon, a display name, a type string and the file
        // extensions it matches. Attachment folders from the database are appended after the
        // seventh entry.
        categories.add(new Category(R.drawable.ic_images, "Images", "image", new String[] {"png", "jpg", "jpeg", "svg"}));
        categories.add(new Category(R.drawable.ic_videos, "Videos", "video", new String[] {"mp4", "mov"}));
        categories.add(new Category(R.drawable.ic_excel_dark, "Sheets", "excel", new String[] {"xls"}));
        categories.add(new Category(R.drawable.ic_pdf_dark, "PDF Documents", "pdf", new String[] {"pdf"}));
        categories.add(new Category(R.drawable.ic_word, "Word Documents", "word", new String[] {"docx"}));
        categories.add(new Category(R.drawable.ic_powerpoint_dark, "Presentations", "powerpoint", new String[] {"pptx"}));
        categories.add(new Category(R.drawable.ic_files, "Files", "other", new String[] {"other"}));
        categories.addAll(db.getAttachmentFolders(accountId));

        // One RecyclerView serves all three tabs. Each tab swaps its own adapter in and sets its
        // own item listeners.
        final RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final FloatingActionButton fab = findViewById(R.id.fab);
        final BottomBar bottomBar = findViewById(R.id.bottombar);
        // Tapping the tab that is already selected re-syncs that tab's data from the server and
        // scrolls the list back to the top.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {
                switch (tabId) {
                    case R.id.inbox:
                        // Starts the incremental sync from lastHistoryId. Before any list has been
                        // delivered, that value is null.
                        new SyncMessages().execute(lastHistoryId);
                        recyclerView.smoothScrollToPosition(0);
                        break;

                    case R.id.folders:
                        new SyncFolders().execute();
                        recyclerView.smoothScrollToPosition(0);
                        break;

                    case R.id.files:
                        new SyncAttachmentFolders().execute();
                        recyclerView.smoothScrollToPosition(0);
                        break;
                }
            }
        });

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // Leaving action mode first clears the selection, resets the title and redraws the
                // inbox rows before the adapter is replaced. This uses inboxAdapter and inbox,
                // which the inbox tab sets up.
                if (inActionmode) {
                    removeActionmode();
                }

                switch (tabId) {
                    case R.id.inbox:
                        getSupportActionBar().setTitle("Inbox");

                        // A new adapter is built on every selection of this tab, with selection
                        // enabled and the current dark-mode setting applied.
                        inboxAdapter = new InboxAdapter(MainActivity.this);
                        inboxAdapter.setSelectable(true);
                        inboxAdapter.setDarkMode(darkMode);
                        inboxAdapter.setListener(new InboxAdapter.onItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                Intent intent = new Intent(MainActivity.this, ThreadActivity.class);
                                intent.putExtra("threadId", inbox.get(position).getThreadId());
                                intent.putExtra("folderId", FOLDER);
                                intent.putExtra("subject", inbox.get(position).getSubject());
                                intent.putExtra("profilePicture", inbox.get(position).getProfilePicture());
                                intent.putExtra("name", inbox.get(position).getName());
                                intent.putExtra("blockImages", inbox.get(position).isBlockImages());
                                // The row stores its star flag as an int, and only the value 1
                                // counts as starred.
                                intent.putExtra("isStarred", inbox.get(position).isStarred() == 1);

                                if (inbox.get(position).isOpened() == 0) {
                                    inbox.get(position).setOpened(1);
                                    inboxAdapter.notifyItemChanged(position);
                                    intent.putExtra("isOpened", false);
                                }

                                startActivity(intent);
                            }

                            @Override
                            public void onItemLongClick(int position) {
                                // A long press toggles the row's selection and enters action mode
                                // on the first selection.
                                selectItem(position);
                            }

                            @Override
                            public void onAttachmentClick(int position, long id, String name, String type, String data, String attachmentId, String path) {
                                // Passes null as the first argument. The remaining attachment
                                // details come straight from the row.
                                openAttachment(null, id, name, type, data, attachmentId, path);
                            }
                        });
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        // Passing true to swapAdapter makes the RecyclerView drop and recycle the
                        // views it built with the previous tab's adapter.
                        recyclerView.swapAdapter(inboxAdapter, true);

                        // Passing 0 as the drag flags disables dragging, so only left and right
                        // swipes are handled by the listener below.
                        RecyclerviewItemTouchHelper itemTouchHelper = new RecyclerviewItemTouchHelper(MainActivity.this,
                                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, new RecyclerviewItemTouchHelper.RecyclerviewItemTouchListener() {
                            @Override
                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                                // Only inbox thread holders react to a swipe. Rows with any other
                                // holder type are left alone.
                                if (viewHolder instanceof InboxHolder) {
                                    // Reads the current adapter position from the holder rather
                                    // than using the position argument.
                                    final int pos = viewHolder.getAdapterPosition();

                                    // The swipe action for each side comes from the "left" and "right" preferences
                                    switch (direction) {
                                        case ItemTouchHelper.LEFT:
                                            // The stored preference value picks the action: "1"
                                            // deletes (and is the default), "2" archives, "3"
                                            // snoozes, "4" forwards, "5" marks read and "6" only
                                            // redraws the row so it slides back. Any other value
                                            // matches no case.
                                            String action = prefs.getString("left", "1");

                                            switch (action) {
                                                case "1":
                                                    swipeDelete(pos);
                                                    break;

                                                case "2":
                                                    swipeArchive(pos);
                                                    break;

                                                case "3":
                                                    swipeSnooze(pos);
                                                    break;

                                                case "4":
                                                    swipeForward(pos);
                                                    break;

                                                case "5":
                                                    swipeMarkRead(pos);
                                                    break;

                                                case "6":
                                                    inboxAdapter.notifyItemChanged(pos);
                                            }
                                            break;

                                        case ItemTouchHelper.RIGHT:
                                            // The right-swipe preference uses the same value
                                            // mapping as the left one, and also defaults to "1"
                                            // (delete).
                                            action = prefs.getString("right", "1");

                                            switch (action) {
                                                case "1":
                                                    swipeDelete(pos);
                                                    break;

                                                case "2":
                                                    swipeArchive(pos);
                                                    break;

                                                case "3":
                                                    swipeSnooze(pos);
                                                    break;

                                                case "4":
                                                    swipeForward(pos);
                                                    break;

                                                case "5":
                                                    swipeMarkRead(pos);
                                                    break;

                                                case "6":
                                                    inboxAdapter.notifyItemChanged(pos);
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);

                        // Each tab sets both the button's icon and its click listener, so
                        // whichever tab was selected last decides what the button does.
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_create));
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, ComposeActivity.class);
                                startActivity(intent);
                            }
                        });

                        // Placeholder entries are skipped. For each loaded thread, every folder
                        // link starts its own background lookup, whose result later sets the
                        // starred, draft or unread flag and redraws the list. A thread with no
                        // folder links is marked archived right away. Because the lookups finish
                        // after submitList, the flags show up on a later redraw.
                        lastThreadsViewModel.getInbox().observe(MainActivity.this, new Observer<PagedList<Inbox>>() {
                            @Override
                            public void onChanged(@Nullable PagedList<Inbox> inboxes) {
                                for (final Inbox msg : inboxes) {
                                    if (msg != null) {
                                        List<MessageFolders> folders = msg.folders;

                                        if (folders.size() > 0) {
                                            for (final MessageFolders messageFolder : folders) {
                                                new AsyncTask<Integer, Integer, Folder>() {
                                                    @Override
                                                    protected Folder doInBackground(Integer... params) {
                                                        // Looks up the folder by the link's folder row id
                                                        // through the database singleton's folder DAO, on
                                                        // the AsyncTask worker thread.
                                                        return MyInboxDB.getInstance(MyInboxApplication.getContext()).folderDAO()
                                                                .getFolder(params[0]);
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Folder folder) {
                                                        super.onPostExecute(folder);

                                                        if (folder != null) {
                                                            // Only the STARRED, DRAFT and UNREAD folder names
                                                            // change the row. Any other folder name leaves it as
                                                            // it is.
                                                            switch (folder.getName()) {
                                                                case "STARRED":
                                                                    msg.setStarred(1);
                                                                    inboxAdapter.notifyDataSetChanged();
                                                                    break;

                                                                case "DRAFT":
                                                                    msg.setDraft(1);
                                                                    inboxAdapter.notifyDataSetChanged();
                                                                    break;

                                                                case "UNREAD":
                                                                    msg.setOpened(0);
                                                                    inboxAdapter.notifyDataSetChanged();
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }.execute(messageFolder.getFolderId());
                                            }
                                        } else {
                                            msg.setArchived(1);
                                        }
                                    }
                                }

                                // The list is handed to the adapter and also kept in the field,
                                // because clicks, swipes and the sync tasks index into it by
                                // position.
                                inboxAdapter.submitList(inboxes);
                                inbox = inboxes;

                                // After each delivery, position 0's history id becomes the
                                // starting point for the next SyncMessages call.
                                if (inbox.size() > 0) {
                                    lastHistoryId = inbox.get(0).getLastHistoryId();
                                }
                            }
                        });

                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // When the list already has threads, an incremental sync runs and
                                // clears the spinner itself. When the list is empty, the spinner
                                // is cleared here and the first page is fetched with the saved
                                // token.
                                if (inbox.size() > 0){
                                    new SyncMessages().execute(lastHistoryId);
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                    new LoadMore().execute(shared.getString(accountId + "-inboxNextPageToken", ""));
                                }

                                // Runs alongside the message sync. Each contact entry supplies
                                // full_name, email_address and profile_picture. A contact is added
                                // only when existsContact returns -1 for its email, so contacts
                                // already stored are not duplicated. A JSONException stops the
                                // loop at the bad entry, and the contacts added before it stay
                                // stored.
                                new SyncContacts(new TaskHelper.onRequestListener() {
                                    @Override
                                    public void onSucceeded(String... output) {
                                        try {
                                            JSONArray array = new JSONArray(output[0]);

                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject object = array.getJSONObject(i);
                                                String name = object.getString("full_name");
                                                String email = object.getString("email_address");
                                                String profilePicture = object.getString("profile_picture");
                                                long contactId = db.existsContact(accountId, email);

                                                if (contactId == -1) {
                                                    db.addContact(accountId, name, email, profilePicture);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                }).execute();
                            }
                        });

                        msgReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Makes the paged list reload from the database, which picks up
                                // rows written elsewhere.
                                inbox.getDataSource().invalidate();
                            }
                        };

                        // Registers the new receiver for the "newmessage" action each time the
                        // inbox tab is selected.
                        registerReceiver(msgReceiver, new IntentFilter("newmessage"));
                        break;

                    case R.id.folders:
                        getSupportActionBar().setTitle("Folders");

                        // The adapter receives the shared folders list, and SyncFolders later
                        // refills that list before calling notifyDataSetChanged.
                        folderAdapter = new FolderAdapter(MainActivity.this, folders);
                        folderAdapter.setDarkMode(darkMode);
                        folderAdapter.setListener(new FolderAdapter.onItemClickListener() {
                            @Override
                            public void onClick(int position) {
                                // FolderActivity receives the folder id, display name and type.
                                // For the "All emails" entry the folder id is null.
                                Intent intent = new Intent(MainActivity.this, FolderActivity.class);
                                intent.putExtra("folderId", folders.get(position).getFolderId());
                                intent.putExtra("folderName", folders.get(position).getName());
                                intent.putExtra("folderType", folders.get(position).getType());
                                startActivity(intent);
                            }

                            @Override
                            public void onCheck(int position, boolean check) {

                            }
                        });
                        recyclerView.swapAdapter(folderAdapter, true);

                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_light));
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Dialog dialog = new Dialog(MainActivity.this);
                                dialog.setContentView(R.layout.dialog_create_folder);

                                final EditText name = dialog.findViewById(R.id.folderName);
                                name.requestFocus();

                                final Button add = dialog.findViewById(R.id.add);
                                add.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Only an empty name is rejected. A name made only of
                                        // spaces passes this check.
                                        String folderName = name.getText().toString();

                                        if (!folderName.isEmpty()) {
                                            dialog.dismiss();
                                            // On success, output[0] is the server id of the new
                                            // folder. It is stored with an unread count of 0 and
                                            // visibility "labelShow", then appended to the list as
                                            // a custom folder with the row id the database
                                            // returned.
                                            new CreateFolder(new TaskHelper.onRequestListener() {
                                                @Override
                                                public void onSucceeded(String... output) {
                                                    int folderId = db.addFolder(accountId, output[0], folderName, 0, "labelShow");
                                                    folders.add(new Folder(folderId, output[0], R.drawable.ic_folder, folderName, 0, "custom"));
                                                    folderAdapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onFailed() {
                                                    Toast.makeText(MainActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                                                }
                                            }).execute(folderName);
                                        } else {
                                            Toast.makeText(MainActivity.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                dialog.show();
                            }
                        });

                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // The folder tab's pull-to-refresh rebuilds the list from the
                                // server in the same way as reselecting the tab.
                                new SyncFolders().execute();
                            }
                        });
                        break;

                    case R.id.files:
                        getSupportActionBar().setTitle("Files");

                        fileCategoryAdapter = new FileCategoryAdapter(MainActivity.this, categories);
                        fileCategoryAdapter.setDarkMode(darkMode);
                        // Lets the adapter offer removal, which reports back through onRemove.
                        fileCategoryAdapter.setRemoveable(true);
                        fileCategoryAdapter.setListener(new FileCategoryAdapter.onItemClickListener() {
                            @Override
                            public void onClick(int position) {
                                // FilesActivity receives the category's name, type, extension
                                // list, row id and server folder id. The built-in categories are
                                // created without an id or folder id.
                                Intent intent = new Intent(MainActivity.this, FilesActivity.class);
                                intent.putExtra("category", categories.get(position).getName());
                                intent.putExtra("type", categories.get(position).getType());
                                intent.putExtra("extensions", categories.get(position).getExtensions());
                                intent.putExtra("id", categories.get(position).getId());
                                intent.putExtra("folderId", categories.get(position).getFolderId());
                                startActivity(intent);
                            }

                            @Override
                            public void onRemove(final int position) {
                                // The row id and server folder id are read before the request
                                // starts, so the callback works with the values of the category
                                // that was tapped.
                                final long id = categories.get(position).getId();
                                final int folderId = categories.get(position).getFolderId();

                                new RemoveAttachmentFolder(new TaskHelper.onRequestListener() {
                                    @Override
                                    public void onSucceeded(String... output) {
                                        // After the server confirms, both the attachment folder
                                        // row and its attachment links are deleted, and the entry
                                        // at the tapped position is removed from the list.
                                        db.removeAttachmentFolder(id);
                                        db.removeFolderAttachments(id);
                                        categories.remove(position);
                                        fileCategoryAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                }).execute(String.valueOf(folderId));
                            }

                            @Override
                            public void onCheck(int position, boolean check) {

                            }
                        });
                        recyclerView.swapAdapter(fileCategoryAdapter, true);

                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_light));
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Dialog dialog = new Dialog(MainActivity.this);
                                dialog.setContentView(R.layout.dialog_create_folder);

                                final EditText name = dialog.findViewById(R.id.folderName);
                                name.requestFocus();

                                final Button add = dialog.findViewById(R.id.add);
                                add.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String folderName = name.getText().toString();

                                        if (!folderName.isEmpty()) {
                                            dialog.dismiss();
                                            new CreateAttachmentFolder(new TaskHelper.onRequestListener() {
                                                @Override
                                                public void onSucceeded(String... output) {
                                                    // output[0] must be a numeric server id, or
                                                    // Integer.valueOf throws NumberFormatException.
                                                    // output[1] is the name the server returned, and
                                                    // that name, not the typed one, is stored and shown.
                                                    int folderId = Integer.valueOf(output[0]);
                                                    String realFolderName = output[1];
                                                    long id = db.addAttachmentFolder(accountId, Integer.valueOf(output[0]), output[1]);
                                                    categories.add(new Category(id, folderId, R.drawable.ic_folder, realFolderName, "custom", null));
                                                    fileCategoryAdapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onFailed() {

                                                }
                                            }).execute(folderName);
                                        } else {
                                            Toast.makeText(MainActivity.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                dialog.show();
                            }
                        });

                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                new SyncAttachmentFolders().execute();
                            }
                        });
                }
            }
        });
    }

    /**
     * Fetches one page of up to 50 threads carrying the inbox label, starting after the given page
     * token. It stores every message, its folder links and its attachments, plus one thread row,
     * in the database and saves the next page token. It returns one Inbox object per thread.
     * onPostExecute only looks at the list's size, because the screen reloads the stored rows
     * through the invalidated data source.
     */
    private class LoadMore extends AsyncTask<String, String, List<Inbox>> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Inbox> doInBackground(String... params) {
            // This local list shadows the field of the same name. Any exception while parsing the
            // response leaves it holding only the threads completed before the failure.
            List<Inbox> inbox = new ArrayList<>();

            try {
                // Arguments are the page size, the label filter and the page token. The token is
                // an empty string when none has been saved.
                String output = request.getThreads(50, new String[] { FOLDER }, params[0]);
                JSONObject json = new JSONObject(output);
                // A response without an "error" boolean throws, which the outer catch turns into
                // an empty result.
                boolean error = json.getBoolean("error");

                if (!error) {
                    // When the response carries no next_page_token, the previously saved token
                    // stays in preferences unchanged.
                    String nextPageToken = json.optString("next_page_token", null);

                    if (nextPageToken != null) {
                        editor.putString(accountId + "-inboxNextPageToken", nextPageToken);
                        editor.apply();
                    }

                    JSONArray threads = json.getJSONArray("threads");

                    for (int i = 0; i < threads.length(); i++) {
                        Inbox msg = new Inbox();
                        JSONObject object = threads.getJSONObject(i);
                        // Every message of the thread is stored with its own row, and the row ids
                        // are collected in array order.
                        JSONArray messages = object.getJSONArray("messages");

                        List<Long> msgIds = new ArrayList<>();
                        for (int j = 0; j < messages.length(); j++) {
                            JSONObject m = messages.getJSONObject(j);

                            String messageId = m.getString("id");
                            String threadId = m.getString("thread_id");
                            String historyId = m.getString("history_id");
                            String msgId = m.getString("message_id");
                            String recipients = m.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String cc = m.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String bcc = m.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String senders = m.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            // A message's subject is optional and is stored as null when the key
                            // is missing.
                            String subject = m.has("subject") ? m.getString("subject") : null;
                            String snippet = m.getString("snippet");
                            String content = m.getString("body");
                            String receivedAt = m.getString("received_at");

                            // The server time is parsed as UTC in "yyyy-MM-dd HH:mm:ss" form and
                            // rewritten in the device's default zone using the same pattern. So
                            // 12:30:00 UTC is stored as 14:30:00 on a device in a UTC+2 zone.
                            DateTime utcTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(receivedAt);
                            DateTimeZone timeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
                            DateTime dateTime;

                            try {
                                dateTime = new DateTime(utcTime, timeZone);
                            } catch (IllegalArgumentException e) {
                                // On IllegalArgumentException, the hour is moved to 3 only when
                                // the zone reports the value's local date-time as a gap, and then
                                // the conversion is tried once more. This second attempt has no
                                // handler of its own, so if it throws again the outer catch ends
                                // the whole page.
                                e.printStackTrace();
                                // Can't create a DateTime if the local time doesn't exist.
                                if (timeZone.isLocalDateTimeGap(utcTime.toLocalDateTime())) {
                                    utcTime = utcTime.withHourOfDay(3);
                                }

                                dateTime = new DateTime(utcTime, timeZone);
                            }

                            receivedAt = dateTime.toString("yyyy-MM-dd HH:mm:ss");

                            Log.d("My Inbox", "Datetime: " + receivedAt);

                            // The returned row id links the message's folders and attachments, and
                            // is also collected for the thread row.
                            long id = db.addMessage(accountId, messageId, historyId, threadId,
                                    msgId, senders, cc, bcc, recipients, subject, snippet, content, receivedAt);
                            // The flag is reset to opened for each message, and an UNREAD label on
                            // that message clears it. The shared Inbox object therefore keeps the
                            // value set by the last message in the array. For messages [unread,
                            // read], the thread ends up opened.
                            msg.setOpened(1);

                            JSONArray folders = m.getJSONArray("folders");
                            for (int k = 0; k < folders.length(); k++) {
                                String folderName = folders.getString(k);

                                if (folderName.equals("UNREAD")) {
                                    msg.setOpened(0);
                                }

                                // Labels that have no folder row in the database for this account
                                // are skipped without a link.
                                Folder folder = db.getFolder(accountId, folderName);

                                if (folder != null) {
                                    db.addThreadToFolder(threadId, id, folder.getId());
                                }
                            }

                            JSONArray attachments = m.getJSONArray("attachments");
                            for (int k = 0; k < attachments.length(); k++) {
                                JSONObject file = attachments.getJSONObject(k);
                                String remoteAttachmentId = null;
                                String data = null;
                                String filename;
                                String contentType;
                                int size;

                                // An attachment carries either a remote id or inline data. When
                                // both are present, only the id is kept. When neither is present,
                                // both stay null.
                                if (file.has("id")) {
                                    remoteAttachmentId = file.getString("id");
                                } else if (file.has("data")) {
                                    data = file.getString("data");
                                }

                                filename = file.getString("filename");
                                contentType = file.getString("content_type");
                                // filename, content_type and size are required. A missing one
                                // throws, and the outer catch ends the page.
                                size = file.getInt("size");

                                String cid = file.has("cid") ? file.getString("cid") : null;

                                db.addAttachment(accountId, remoteAttachmentId,
                                        id, filename, data, size, contentType, cid);
                            }

                            // The first collected row id becomes the thread's message id in
                            // addThread.
                            msgIds.add(id);
                        }

                        // Message 0 supplies the thread id, subject, snippet, senders and sent
                        // time, while the last message supplies the last received time and history
                        // id. These times are stored as the raw server strings. Here the subject
                        // is read with getString, which throws when the key is missing.
                        JSONObject lastMessage = messages.getJSONObject(0);
                        String threadId = lastMessage.getString("thread_id");
                        String subject = lastMessage.getString("subject");
                        String snippet = lastMessage.getString("snippet");
                        String senders = lastMessage.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                        String sentAt = lastMessage.getString("received_at");

                        lastMessage = messages.getJSONObject(messages.length() - 1);
                        String lastReceivedAt = lastMessage.getString("received_at");
                        String lastHistoryId = lastMessage.getString("history_id");

                        // The thread row id returned by addThread is cast to int before being set
                        // on the Inbox object.
                        int id = (int) db.addThread(accountId, threadId, msgIds.get(0), subject, snippet, senders, sentAt, lastReceivedAt, lastHistoryId);
                        String[] splittedSenders = senders.split(",");

                        msg.setId(id);
                        msg.setThreadId(threadId);
                        msg.setLastHistoryId(lastHistoryId);
                        msg.setSenders(senders);

                        String sender = splittedSenders[0];

                        if (sender.contains(" <")) {
                            msg.setName(sender.substring(0, sender.indexOf(" <")));
                        } else if (sender.contains("<")) {
                            msg.setName(sender.replace("<", "").replace(">", ""));
                        } else {
                            msg.setName(sender);
                        }

                        msg.setProfilePicture(null);
                        msg.setSubject(subject);
                        msg.setSnippet(snippet);
                        msg.setLastReceivedAt(lastReceivedAt);

                        inbox.add(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return inbox;
        }

        @Override
        protected void onPostExecute(List<Inbox> msg) {
            // A non-empty page makes the paged list reload from the database. An empty page sets
            // reachedEnd instead. The adapter's loading state is cleared either way, which needs
            // the inbox tab to have been set up.
            if (msg.size() > 0) {
                inbox.getDataSource().invalidate();
            } else {
                reachedEnd = true;
            }

            inboxAdapter.setLoading(false);
        }
    }

    /**
     * Asks the server for the changes made after a history id and applies three sections of the
     * response to the database: new messages, threads whose folders changed, and deleted messages.
     * doInBackground always returns null. onPostExecute clears the spinner, reloads the list and
     * takes the new newest history id.
     */
    private class SyncMessages extends AsyncTask<String, String, List<Inbox>> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected List<Inbox> doInBackground(String... params) {
            try {
                // params[0] is lastHistoryId, which is null when the inbox list has never had an
                // item.
                String output = request.getMessagesFrom(params[0]);
                JSONObject json = new JSONObject(output);
                boolean error = json.getBoolean("error");

                if (!error) {
                    JSONArray messages = json.getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject msg = messages.getJSONObject(i);
                        String messageId = msg.getString("id");

                        // Messages that already have a row (getMessageId returns something other
                        // than -1) are skipped entirely, so a message delivered twice is stored
                        // once.
                        long id = db.getMessageId(accountId, messageId);
                        Log.d("My Inbox", "Id: " + String.valueOf(id));
                        if (id == -1) {
                            String threadId = msg.getString("thread_id");
                            String historyId = msg.getString("history_id");
                            String msgId = msg.getString("message_id");
                            String recipients = msg.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String cc = msg.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String bcc = msg.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String senders = msg.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String subject = msg.has("subject") ? msg.getString("subject") : null;
                            String snippet = msg.getString("snippet");
                            String content = msg.getString("body");
                            String receivedAt = msg.getString("received_at");

                            // Converts the time the same way LoadMore does, from the UTC server
                            // string to the device zone, including the retry at hour 3 for a gap.
                            DateTime utcTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(receivedAt);
                            DateTimeZone timeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
                            DateTime dateTime;

                            try {
                                dateTime = new DateTime(utcTime, timeZone);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                // Can't create a DateTime if the local time doesn't exist.
                                if (timeZone.isLocalDateTimeGap(utcTime.toLocalDateTime())) {
                                    utcTime = utcTime.withHourOfDay(3);
                                }

                                dateTime = new DateTime(utcTime, timeZone);
                            }

                            receivedAt = dateTime.toString("yyyy-MM-dd HH:mm:ss");

                            long messageRowId = db.addMessage(accountId, messageId, historyId, threadId,
                                    msgId, senders, cc, bcc, recipients, subject, snippet, content, receivedAt);

                            // Attachment rules match LoadMore: the remote id wins over inline
                            // data, and filename, content_type and size are required.
                            JSONArray attachments = msg.getJSONArray("attachments");

                            for (int j = 0; j < attachments.length(); j++) {
                                JSONObject file = attachments.getJSONObject(j);
                                String remoteAttachmentId = null;
                                String data = null;
                                String filename;
                                String contentType;
                                int size;

                                if (file.has("id")) {
                                    remoteAttachmentId = file.getString("id");
                                } else if (file.has("data")) {
                                    data = file.getString("data");
                                }

                                filename = file.getString("filename");
                                contentType = file.getString("content_type");
                                size = file.getInt("size");

                                String cid = file.has("cid") ? file.getString("cid") : null;

                                db.addAttachment(accountId, remoteAttachmentId,
                                        messageRowId, filename, data, size, contentType, cid);
                            }

                            JSONArray folders = msg.getJSONArray("folders");

                            // Each label is linked by name. Labels the database does not know are
                            // logged and skipped.
                            for (int j = 0; j < folders.length(); j++) {
                                String folderName = folders.getString(j);
                                Folder folder = db.getFolder(accountId, folderName);
                                Log.d("My Inbox", "Add message to folder: " + folderName);

                                if (folder != null) {
                                    db.addThreadToFolder(threadId, messageRowId, folder.getId());
                                }
                            }

                            // The id variable is reused for the thread row. An existing thread
                            // gets this message's received time and history id. A new thread is
                            // created with this message as its first message, and the same time is
                            // used for both its sent and last received times.
                            id = db.getThread(accountId, threadId);
                            Log.d("My Inbox", " Message ID: " + String.valueOf(id));
                            if (id != -1) {
                                db.updateThread(id, receivedAt, historyId);
                            } else {
                                id = db.addThread(accountId, threadId, messageRowId, subject, snippet, senders, receivedAt, receivedAt, historyId);
                            }
                        }
                    }

                    // For each moved thread, every current folder link is removed first, then
                    // links are rebuilt from the server's folder list using the overload that
                    // takes no message row. Unknown labels are skipped, so a thread can end up
                    // with fewer links than the server lists.
                    JSONArray moved = json.getJSONArray("moved");
                    for (int i = 0; i < moved.length(); i++) {
                        JSONObject object = moved.getJSONObject(i);
                        String threadId = object.getString("thread_id");
                        List<Folder> folders = db.getThreadFolders(accountId, threadId);

                        for (Folder folder : folders) {
                            db.removeThreadFromFolder(threadId, folder.getId());
                        }

                        JSONArray threadFolders = object.getJSONArray("folders");
                        for (int j = 0; j < threadFolders.length(); j++) {
                            String folderName = threadFolders.getString(j);
                            Folder folder = db.getFolder(accountId, folderName);

                            if (folder != null) {
                                db.addThreadToFolder(threadId, folder.getId());
                            }
                        }
                    }

                    JSONArray deletedMessages = json.getJSONArray("deleted");

                    // Each deleted message is removed by its server id. When that leaves the
                    // thread with no messages, the thread row is removed too.
                    for (int i = 0; i < deletedMessages.length(); i++) {
                        JSONObject object = deletedMessages.getJSONObject(i);
                        String threadId = object.getString("thread_id");
                        String messageId = object.getString("message_id");

                        db.removeMessage(accountId, messageId);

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
        protected void onPostExecute(List<Inbox> msg) {
            swipeRefreshLayout.setRefreshing(false);
            // The reload runs even when the sync failed, and lastHistoryId is read from the list
            // still held, which is the one from before the reload.
            inbox.getDataSource().invalidate();
            if (inbox.size() > 0) lastHistoryId = inbox.get(0).getLastHistoryId();
        }
    }

    /**
     * Adds every server folder whose id is not yet in the database, using its name, unread count
     * and visibility. Existing rows are neither updated nor removed here. onPostExecute rebuilds
     * the folder list whether or not the request succeeded.
     */
    private class SyncFolders extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String output = request.getFolders();
                JSONObject json = new JSONObject(output);
                // A response without an "error" boolean throws, and the task then returns false.
                boolean error = json.getBoolean("error");

                if (!error) {
                    JSONArray foldersArray = json.getJSONArray("folders");

                    for (int i = 0; i < foldersArray.length(); i++) {
                        JSONObject folder = foldersArray.getJSONObject(i);
                        String id = folder.getString("id");
                        // The lookup uses the server's folder id string. A null result means the
                        // folder is new.
                        Folder f = db.getFolder(accountId, id);

                        if (f == null) {
                            String name = folder.getString("name");
                            int totalUnread = folder.getInt("total_unread");
                            String visibility = folder.getString("visibility");

                            db.addFolder(accountId, id, name, totalUnread, visibility);
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The list is cleared and refilled in the same order as in onCreate, so positions 0 to
            // 5 stay the fixed folders and their counts are reread from the database. This runs
            // only from the folders tab, after folderAdapter has been set.
            folders.clear();

            folders.add(new Folder(-1, null, R.drawable.ic_email, "All emails", db.getFolder(accountId).getCount(), "standard"));
            folders.add(new Folder(-1, "DRAFT", R.drawable.ic_drafts_dark, "Drafts", db.getFolder(accountId, "DRAFT").getCount(), "standard"));
            folders.add(new Folder(-1, "SPAM", R.drawable.ic_spam, "Spam", db.getFolder(accountId, "SPAM").getCount(), "standard"));
            folders.add(new Folder(-1, "SENT", R.drawable.ic_send_dark, "Sent", db.getFolder(accountId, "SENT").getCount(), "standard"));
            folders.add(new Folder(-1, "STARRED", R.drawable.ic_star_dark, "Starred", db.getFolder(accountId, "STARRED").getCount(), "standard"));
            folders.add(new Folder(-1, "TRASH", R.drawable.ic_delete_dark, "Trash", db.getFolder(accountId, "TRASH").getCount(), "standard"));
            folders.addAll(db.getFolders(accountId));

            folderAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Adds every server attachment folder whose integer id is not yet stored for this account.
     * Existing rows are not updated or removed. onPostExecute always rebuilds the category list
     * from the database.
     */
    private class SyncAttachmentFolders extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String output = request.getAttachmentFolders();
                JSONObject json = new JSONObject(output);
                boolean error = json.getBoolean("error");

                if (!error) {
                    JSONArray foldersArray = json.getJSONArray("folders");

                    for (int i = 0; i < foldersArray.length(); i++) {
                        JSONObject folder = foldersArray.getJSONObject(i);
                        // getInt throws when the id is missing or not numeric, and the task then
                        // returns false.
                        int id = folder.getInt("id");

                        if (db.getAttachmentFolder(accountId, id) == null) {
                            String name = folder.getString("name");
                            db.addAttachmentFolder(accountId, id, name);
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Refills the shared list in place, with the seven built-in categories first, then
            // reloads the adapter. This runs only from the files tab, after fileCategoryAdapter
            // has been set.
            categories.clear();

            categories.add(new Category(R.drawable.ic_images, "Images", "image", new String[] {"png", "jpg", "jpeg", "svg"}));
            categories.add(new Category(R.drawable.ic_videos, "Videos", "video", new String[] {"mp4", "mov"}));
            categories.add(new Category(R.drawable.ic_excel_dark, "Sheets", "excel", new String[] {"xls"}));
            categories.add(new Category(R.drawable.ic_pdf_dark, "PDF Documents", "pdf", new String[] {"pdf"}));
            categories.add(new Category(R.drawable.ic_word, "Word Documents", "word", new String[] {"docx"}));
            categories.add(new Category(R.drawable.ic_powerpoint_dark, "Presentations", "powerpoint", new String[] {"pptx"}));
            categories.add(new Category(R.drawable.ic_files, "Files", "other", new String[] {}));
            categories.addAll(db.getAttachmentFolders(accountId));

            fileCategoryAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Toggles a thread in or out of the selection. The first selection takes isStarred from that
     * thread and enters action mode. Later selections add or remove by thread id, update the
     * title, or leave action mode when nothing is left selected. For example, selecting starred A
     * sets isStarred to true, and adding unstarred B sets it to false. Removing B afterwards does
     * not set it back to true.
     */
    private void selectItem(int position) {
        int size = selectionList.size();
        long messageId = inbox.get(position).getId();
        String threadId = inbox.get(position).getThreadId();

        if (size == 0) {
            int starred = inbox.get(position).isStarred();
            Log.d("My Inbox", "Starred: " + String.valueOf(starred));
            if (starred == 1) {
                isStarred = true;
            } else {
                isStarred = false;
            }

            selectionList.add(new Selected(position, messageId, threadId));
            inbox.get(position).setSelected(true);
            prepareActionmode();
        } else {
            boolean selected = false;
            int index = -1;

            // The loop does not break early, so it keeps the index of the last match. Because adds
            // only happen when no match exists, there is at most one.
            for (int i = 0; i < selectionList.size(); i++) {
                if (threadId.equals(selectionList.get(i).getThreadId())) {
                    selected = true;
                    index = i;
                }
            }

            if (selected) {
                selectionList.remove(index);
                inbox.get(position).setSelected(false);
            } else {
                int starred = inbox.get(position).isStarred();

                if (isStarred && starred == 0) {
                    isStarred = false;
                    // Refreshing the menu lets onPrepareOptionsMenu stop showing the filled star
                    // once the selection includes an unstarred thread.
                    invalidateOptionsMenu();
                }

                selectionList.add(new Selected(position, messageId, threadId));
                inbox.get(position).setSelected(true);
            }

            if (selectionList.size() > 0) {
                updateCount();
            } else {
                // When the last selected thread is removed, leaving action mode clears the list
                // and unselects every row.
                removeActionmode();
            }
        }

        // Redraws only the toggled row. unselectAll redraws the others when action mode ends.
        inboxAdapter.notifyItemChanged(position);
    }

    private void prepareActionmode() {
        // The flag must be set before invalidateOptionsMenu so that the rebuilt menu is
        // menu_thread.
        inActionmode = true;
        inboxAdapter.setActionMode(true);

        invalidateOptionsMenu();
        updateCount();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Pull-to-refresh stays off while threads are selected. removeActionmode turns it back on.
        swipeRefreshLayout.setEnabled(false);
    }

    private void updateCount() {
        int size = selectionList.size();

        // For example, three selected threads give the title "3 email(s) selected".
        getSupportActionBar().setTitle(String.valueOf(size) + " email(s) selected");
    }

    private void removeActionmode() {
        // The flag is cleared before the menu is invalidated, so menu_main comes back. The title
        // is reset to "Inbox" even though this is also called when switching to other tabs, where
        // the tab listener then sets its own title.
        inActionmode = false;
        inboxAdapter.setActionMode(false);

        selectionList.clear();
        invalidateOptionsMenu();

        getSupportActionBar().setTitle("Inbox");

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        unselectAll();
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Walks the whole paged list, skips entries that have not loaded (null), and redraws only the
     * rows that were selected.
     */
    private void unselectAll() {
        for (int i = 0; i < inbox.size(); i++) {
            Inbox msg = inbox.get(i);

            if (msg != null) {
                if (msg.isSelected()) {
                    msg.setSelected(false);
                    inboxAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Moves the swiped thread to trash, reloads the list and offers UNDO for the length of a long
     * snackbar. UNDO re-links the thread locally to the folders captured before the move, and asks
     * the server to remove TRASH and add those folders back. The local TRASH link is dropped only
     * once the server reports success.
     */
    private void swipeDelete(int position) {
        isUndo = false;
        final Inbox m = inbox.get(position);
        final List<String> threadIds = new ArrayList<>();
        threadIds.add(m.getThreadId());

        // The thread's folders are read before trashThread is called, and UNDO restores from this
        // list.
        final List<Folder> threadFolders = db.getThreadsFolders(accountId, threadIds, true);

        trashThread(threadIds, new onThreadListener() {
            @Override
            public void onThreadsMoved() {
                inbox.getDataSource().invalidate();

                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator), "Moved to trash", Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isUndo = true;
                        JSONArray removeFolders = new JSONArray();
                        JSONArray addFolders = new JSONArray();
                        removeFolders.put("TRASH");

                        for (Folder folder : threadFolders) {
                            // Only entries whose isSelected is true are restored.
                            if (folder.isSelected()) {
                                long folderId = folder.getId();
                                // The server request takes each folder's server id, while the
                                // local link uses the folder's row id.
                                addFolders.put(folder.getFolderId());
                                db.addThreadToFolder(threadIds.get(0), folderId);
                            }
                        }

                        try {
                            // A thrown exception is only logged. The list is still reloaded right
                            // away, so it shows the local re-links without waiting for the server.
                            request.moveThread(threadIds.get(0), removeFolders, addFolders, new RequestHelper.RequestListener() {
                                @Override
                                public void onCompleted(String output) {
                                    Folder trash = db.getFolder(accountId, "TRASH");

                                    if (trash != null) {
                                        db.removeThreadFromFolder(threadIds.get(0), trash.getId());
                                    }
                                }

                                @Override
                                public void onFailed(String output) {
                                    Log.d("My Inbox", "Response: " + output);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        inbox.getDataSource().invalidate();
                    }
                });

                snackbar.setActionTextColor(Color.WHITE);
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                    }
                });

                snackbar.show();
            }

            @Override
            public void onThreadsSnoozed() {

            }
        });
    }

    /**
     * Follows the same pattern as swipeDelete, but with archiveThread. Its UNDO sends an empty
     * removal list, so the server call only adds the saved folders back, and a completed response
     * changes nothing locally.
     */
    private void swipeArchive(int position) {
        isUndo = false;
        final Inbox m = inbox.get(position);
        final List<String> threadIds = new ArrayList<>();
        threadIds.add(m.getThreadId());

        final List<Folder> threadFolders = db.getThreadsFolders(accountId, threadIds, true);

        archiveThread(threadIds, new onThreadListener() {
            @Override
            public void onThreadsMoved() {
                inbox.getDataSource().invalidate();

                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator), "Archived thread", Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isUndo = true;
                        JSONArray removeFolders = new JSONArray();
                        JSONArray addFolders = new JSONArray();

                        for (Folder folder : threadFolders) {
                            if (folder.isSelected()) {
                                long folderId = folder.getId();
                                addFolders.put(folder.getFolderId());
                                db.addThreadToFolder(threadIds.get(0), folderId);
                            }
                        }

                        try {
                            request.moveThread(threadIds.get(0), removeFolders, addFolders, new RequestHelper.RequestListener() {
                                @Override
                                public void onCompleted(String output) {

                                }

                                @Override
                                public void onFailed(String output) {
                                    Log.d("My Inbox", "Response: " + output);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        inbox.getDataSource().invalidate();
                    }
                });

                snackbar.setActionTextColor(Color.WHITE);
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                    }
                });

                snackbar.show();
            }

            @Override
            public void onThreadsSnoozed() {

            }
        });
    }

    /**
     * Snoozes one swiped thread. Once snoozeThread reports back, action mode is left and the list
     * reloads.
     */
    private void swipeSnooze(int position) {
        Inbox m = inbox.get(position);
        List<String> threadIds = new ArrayList<>();
        threadIds.add(m.getThreadId());

        snoozeThread(threadIds, new onThreadListener() {
            @Override
            public void onThreadsMoved() {

            }

            @Override
            public void onThreadsSnoozed() {
                removeActionmode();

                inbox.getDataSource().invalidate();
            }
        });
    }

    /**
     * Builds nested quotes from the thread's stored messages: an opening tag is added before each
     * URL-safe Base64-decoded body, and all the closing tags are added at the end. For messages m1
     * and m2 this gives <blockquote>m1<blockquote>m2</blockquote></blockquote>, in the order
     * getThreadMessages returns them. The result opens ComposeActivity with "Fwd: " added before
     * the subject.
     */
    private void swipeForward(int position) {
        Inbox m = inbox.get(position);

        StringBuilder content = new StringBuilder();
        List<Message> msgs = db.getThreadMessages(m.getThreadId(), false);
        for (Message msg : msgs) {
            content.append("<blockquote>");
            // new String(bytes) decodes with the platform's default charset.
            content.append(new String(Base64.decode(msg.getContent(), Base64.URL_SAFE)));
        }

        for (int i = 0; i < msgs.size(); i++) {
            content.append("</blockquote>");
        }

        Log.d("My Inbox", "Content: " + content.toString());
        Intent intent = new Intent(MainActivity.this, ComposeActivity.class);
        intent.putExtra("subject", "Fwd: " + m.getSubject());
        intent.putExtra("forward", content.toString());
        startActivity(intent);
    }

    /**
     * Removes the local UNREAD link first, then asks the server to remove UNREAD and add nothing,
     * and reloads the list right away without waiting. When the server fails, the error is only
     * logged and the local change stays.
     */
    private void swipeMarkRead(int position) {
        Inbox m = inbox.get(position);

        JSONArray removeFolders = new JSONArray();
        removeFolders.put("UNREAD");
        JSONArray addFolders = new JSONArray();

        // Accounts without an UNREAD folder row skip the local change but still send the server
        // request.
        Folder unread = db.getFolder(accountId, "UNREAD");

        if (unread != null) {
            db.removeThreadFromFolder(m.getThreadId(), unread.getId());
        }

        try {
            request.moveThread(m.getThreadId(), removeFolders, addFolders, new RequestHelper.RequestListener() {
                @Override
                public void onCompleted(String output) {

                }

                @Override
                public void onFailed(String output) {
                    Log.d("My Inbox", "Response: " + output);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        inbox.getDataSource().invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu calls rebuild the menu, so the menu follows inActionmode as it
        // changes.
        if (inActionmode) {
            getMenuInflater().inflate(R.menu.menu_thread, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The filled star is set only while selecting with isStarred true. Otherwise the icon from
        // menu_thread is shown.
        if (inActionmode && isStarred) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sorts the selection by Selected's natural ordering before the thread ids are collected.
        Collections.sort(selectionList);

        List<Integer> indexes = new ArrayList<>();
        List<String> threadIds = new ArrayList<>();
        for (Selected selected : selectionList) {
            indexes.add(selected.getIndex());
            threadIds.add(selected.getThreadId());
        }

        switch (id) {
            case android.R.id.home:
                // The up arrow shown during action mode exits selection.
                removeActionmode();
                break;

            case R.id.archive:
                // Thread ids were already copied from selectionList, so they stay valid after
                // removeActionmode clears the selection.
                removeActionmode();

                archiveThread(threadIds, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        inbox.getDataSource().invalidate();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;

            case R.id.delete:
                removeActionmode();

                trashThread(threadIds, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        inbox.getDataSource().invalidate();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;

            case R.id.favorite:
                // removeActionmode does not reset isStarred, so the check below still sees the
                // selection's starred state.
                removeActionmode();
                if (!isStarred) {
                    starThread(threadIds, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            inbox.getDataSource().invalidate();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                } else {
                    unstarThread(threadIds, new onThreadListener() {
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

            case R.id.more:
                // Builds a popup anchored to the menu item's view, with the account header, an
                // account switcher and a small menu.
                final View anchorView = findViewById(R.id.more);
                final PopupWindow popup;

                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                final View popupLayout = inflater.inflate(R.layout.popup, null, false);
                popup = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Elevation on a PopupWindow needs API 21 or newer, so older devices show it
                    // without a shadow.
                    popup.setElevation(5.0f);
                }

                LinearLayout ivAccount = popupLayout.findViewById(R.id.account);
                ivAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();

                        final Dialog dialog = new Dialog(MainActivity.this);
                        dialog.setContentView(R.layout.dialog_accounts);

                        // getAccounts is given the current account id, and each Account reports
                        // isSelected.
                        final List<Account> accounts = db.getAccounts(accountId);

                        RecyclerView recyclerView = dialog.findViewById(R.id.accounts);
                        recyclerView.setHasFixedSize(true);
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(layoutManager);

                        AccountAdapter accountAdapter = new AccountAdapter(MainActivity.this, accounts);
                        accountAdapter.setListener(new AccountAdapter.onItemClickListener() {
                            @Override
                            public void onClick(int position) {
                                // Choosing a different account saves its ids to preferences,
                                // restarts through StartActivity and finishes this activity.
                                // Tapping the current account only closes the dialog.
                                if (!accounts.get(position).isSelected()) {
                                    editor.putLong("selectedId", accounts.get(position).getId());
                                    editor.putInt("selectedAccountId", accounts.get(position).getAccountId());
                                    editor.apply();

                                    startActivity(new Intent(MainActivity.this, StartActivity.class));
                                    finish();
                                }

                                dialog.dismiss();
                            }
                        });
                        recyclerView.setAdapter(accountAdapter);

                        LinearLayout addAccount = dialog.findViewById(R.id.addAccount);
                        addAccount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(MainActivity.this, AuthenticateActivity.class).putExtra("addAccount", true));
                            }
                        });

                        dialog.show();
                    }
                });

                final CircleImageView profilePicture = popupLayout.findViewById(R.id.profilePicture);
                final RelativeLayout layout = popupLayout.findViewById(R.id.generated);
                final TextView firstChars = popupLayout.findViewById(R.id.firstChars);
                final TextView name = popupLayout.findViewById(R.id.name);
                TextView email = popupLayout.findViewById(R.id.email);

                Account account = db.getAccount(accountId);

                String aName = account.getName();
                String aEmail = account.getEmail();
                name.setText(aName);
                email.setText(aEmail);

                // Compares against the literal text "null". Only that value shows generated
                // initials. Any other value is loaded as an image by Picasso.
                if (account.getProfilePicture().equals("null")) {
                    layout.setVisibility(View.VISIBLE);
                    profilePicture.setVisibility(View.GONE);

                    // Initials are the first character plus the character after the last space, so
                    // "ab cd" gives "AC". The name must not be empty, or substring throws; one
                    // ending with a space gives only the first character.
                    String aFirstChar = aName.substring(0, 1);
                    String aLast = "";
                    int index = aName.lastIndexOf(" ");

                    if (index > -1 && aName.length() > index + 1) {
                        aLast = aName.substring(index + 1, index + 2);
                    }

                    firstChars.setText((aFirstChar + aLast).toUpperCase());

                    GradientDrawable bg = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();

                    // The background color is picked from the position of the first letter in the alphabet
                    String alphabet = "abcdefghijklmnopqrstuvwxyz";
                    int letterIndex = alphabet.indexOf(aFirstChar.toLowerCase());

                    // Uses the first letter's index: a to f (0 to 5) give color a, g to k give b,
                    // l to p give c, q to u give d, and v to z give e. For example, "m" has index
                    // 12 and gives c. A first character that is not a letter has index -1 and
                    // falls into color a.
                    if (letterIndex <= 5) {
                        bg.setColor(getResources().getColor(R.color.a));
                    } else if (letterIndex <= 10) {
                        bg.setColor(getResources().getColor(R.color.b));
                    } else if (letterIndex <= 15) {
                        bg.setColor(getResources().getColor(R.color.c));
                    } else if (letterIndex <= 20) {
                        bg.setColor(getResources().getColor(R.color.d));
                    } else {
                        bg.setColor(getResources().getColor(R.color.e));
                    }

                    layout.setBackground(bg);
                } else {
                    layout.setVisibility(View.GONE);
                    profilePicture.setVisibility(View.VISIBLE);

                    Picasso.get().load(account.getProfilePicture()).into(profilePicture);
                }

                // The menu items are Premium (1), Settings (2) and a dark-mode toggle (3), whose
                // label depends on darkMode. Only ids 2 and 3 have actions, so tapping Premium
                // only dismisses the popup.
                final List<myinbox.android.myinbox.Dataclasses.MenuItem> items = new ArrayList<>();
                items.add(new myinbox.android.myinbox.Dataclasses.MenuItem(1, R.drawable.ic_premium, "Premium"));
                items.add(new myinbox.android.myinbox.Dataclasses.MenuItem(2, R.drawable.ic_settings_dark, "Settings"));

                if (darkMode) {
                    items.add(new myinbox.android.myinbox.Dataclasses.MenuItem(3, R.drawable.ic_night, "Light mode"));
                } else {
                    items.add(new myinbox.android.myinbox.Dataclasses.MenuItem(3, R.drawable.ic_night, "Dark mode"));
                }

                RecyclerView menu = popupLayout.findViewById(R.id.menu);
                menu.setHasFixedSize(true);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                menu.setLayoutManager(manager);

                final MenuAdapter menuAdapter = new MenuAdapter(this, items);
                menuAdapter.setListener(new MenuAdapter.onItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        popup.dismiss();

                        switch (items.get(position).getId()) {
                            case 2:
                                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                                break;

                            case 3:
                                // Flips the stored darkMode flag, then starts a new MainActivity
                                // and finishes this one.
                                if (shared.getBoolean("darkMode", false)) {
                                    editor.putBoolean("darkMode", false);
                                } else {
                                    editor.putBoolean("darkMode", true);
                                }

                                editor.apply();
                                startActivity(new Intent(MainActivity.this, MainActivity.class));
                                finish();
                                break;
                        }
                    }
                });
                menu.setAdapter(menuAdapter);

                popup.setAnimationStyle(R.style.popup_window_animation);
                popup.setOutsideTouchable(true);
                // Shows the popup at the top end of the window, offset by 10 pixels on each axis.
                popup.showAtLocation(anchorView, Gravity.TOP | Gravity.END, 10, 10);
                break;

            case R.id.snooze:
                // Unlike archive and delete, action mode is left only after the snooze callback
                // fires, so the selection stays visible until then.
                snoozeThread(threadIds, new onThreadListener() {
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
                // Action mode is left and the list reloads only once moveThread reports that the
                // threads were moved.
                moveThread(threadIds, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        removeActionmode();
                        inbox.getDataSource().invalidate();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;

            case R.id.search:
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers msgReceiver for "newmessage" broadcasts each time the activity resumes. onStop
        // unregisters it.
        registerReceiver(msgReceiver, new IntentFilter("newmessage"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters the receiver that onResume registered. msgReceiver is only non-null once the
        // inbox tab has been selected.
        unregisterReceiver(msgReceiver);
    }
}
