/*
 * Shows one of three lists picked by intent extras: the conversation threads with one email
 * address, that address's attachments grouped by day, or the account's contacts. In thread mode a
 * ViewModel delivers a PagedList, and the observer both submits it to the adapter and keeps it in
 * inbox. Swipe-to-refresh runs SyncMessages, which writes the server's changes since the newest
 * thread's history id into the local database and then invalidates the data source so paging
 * reloads. A long press starts a selection mode held in selectionList, inActionmode and isStarred,
 * which drive the toolbar title and the options menu. Each menu action passes the selected thread
 * ids to a thread operation and then leaves that mode.
 */
package myinbox.android.myinbox.Activities;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.paging.PagedList;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import myinbox.android.myinbox.Adapters.FileAdapter;
import myinbox.android.myinbox.Adapters.FileCategoryAdapter;
import myinbox.android.myinbox.Adapters.InboxAdapter;
import myinbox.android.myinbox.Adapters.SearchContactAdapter;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.Dataclasses.File;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.Selected;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.ViewModels.ProfileThreadsViewModel;
import myinbox.android.myinbox.ViewModels.ProfileThreadsViewModelFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends BaseActivity {
    /**
     * Attachments for the address, with the day header entries from sortFiles mixed in; adapter
     * positions index into this expanded list, so header rows count as positions.
     */
    private List<myinbox.android.myinbox.Dataclasses.File> files;
    /**
     * The same list object is handed to SearchContactAdapter, which is why a refresh clears and
     * refills it in place instead of replacing it.
     */
    private List<Contact> contactList;
    /**
     * email is set only in emailAddress mode; title is what the toolbar goes back to when
     * selection mode ends.
     */
    private String email, title;
    private InboxAdapter inboxAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * inActionmode decides which menu gets inflated. isStarred stays true only while every thread
     * added to the selection was starred, and deselecting a thread never sets it back to true.
     */
    private boolean inActionmode = false, isStarred = false;
    /**
     * Each entry holds the adapter position, row id and thread id of one selected thread; a thread
     * id appears at most once.
     */
    private List<Selected> selectionList = new ArrayList<>();
    /**
     * The last PagedList delivered by the ViewModel; it stays null until the observer first fires.
     */
    private PagedList<Inbox> inbox;
    private boolean reachedEnd = false;

    /**
     * Background sync for thread mode: the single execute argument is the history id to sync from,
     * and email picks which threads are reloaded for the result. onPreExecute shows the spinner,
     * doInBackground writes to the database, and onPostExecute hides the spinner again.
     */
    private class SyncMessages extends AsyncTask<String, String, List<Inbox>> {
        private String email;

        public SyncMessages(String email) {
            this.email = email;
        }

        @Override
        protected List<Inbox> doInBackground(String... strings) {
            // Any exception here, whether from the request, the JSON or the database, is printed
            // and stops the remaining items and sections, but rows already written stay.
            try {
                // The response must be a JSON object with an error flag and the arrays messages,
                // moved and deleted; a missing array throws and skips every later section.
                String response = request.getMessagesFrom(strings[0]);

                JSONObject jObject = new JSONObject(response);
                boolean error = jObject.getBoolean("error");

                // When the server reports an error nothing at all is written, and only the reload
                // below happens.
                if (!error) {
                    JSONArray jMessages = jObject.getJSONArray("messages");
                    for (int i = 0; i < jMessages.length(); i++) {
                        JSONObject jMessage = jMessages.getJSONObject(i);
                        String messageId = jMessage.getString("id");
                        // A message is inserted only when its id is not stored yet (the lookup
                        // returns -1), so syncing again from the same history id adds no
                        // duplicates.
                        if (db.getMessageId(accountId, messageId) == -1) {
                            String threadId = jMessage.getString("thread_id");
                            String historyId = jMessage.getString("history_id");
                            String trueMessageId = jMessage.getString("message_id");

                            String recipients = jMessage.getJSONArray("recipients").toString();
                            recipients = recipients.replace("[", "");
                            recipients = recipients.replace("]", "");
                            recipients = recipients.replace("\"", "");
                            recipients = recipients.replace("\\", "");

                            String cc = jMessage.getJSONArray("cc").toString();
                            cc = cc.replace("[", "");
                            cc = cc.replace("]", "");
                            cc = cc.replace("\"", "");
                            cc = cc.replace("\\", "");

                            String bcc = jMessage.getJSONArray("bcc").toString();
                            bcc = bcc.replace("[", "");
                            bcc = bcc.replace("]", "");
                            bcc = bcc.replace("\"", "");
                            bcc = bcc.replace("\\", "");

                            String senders = jMessage.getJSONArray("senders").toString();
                            senders = senders.replace("[", "");
                            senders = senders.replace("]", "");
                            senders = senders.replace("\"", "");
                            senders = senders.replace("\\", "");

                            // Subject is optional; when it is absent, null goes into both
                            // addMessage and addThread.
                            String subject = null;
                            if (jMessage.has("subject")) {
                                subject = jMessage.getString("subject");
                            }

                            String snippet = jMessage.getString("snippet");
                            String body = jMessage.getString("body");

                            String receivedAt = jMessage.getString("received_at");
                            // received_at is read as UTC and turned into the device's default zone
                            // before it is stored, so 12:00:00 UTC is stored as 14:00:00 on a
                            // device at UTC+2.
                            DateTime utcDt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(receivedAt);
                            DateTimeZone timezone = DateTimeZone.forID(TimeZone.getDefault().getID());
                            DateTime dtLocal;
                            try {
                                dtLocal = new DateTime(utcDt, timezone);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                if (timezone.isLocalDateTimeGap(utcDt.toLocalDateTime())) {
                                    utcDt = utcDt.withHourOfDay(3);
                                }
                                dtLocal = new DateTime(utcDt, timezone);
                            }
                            receivedAt = dtLocal.toString("yyyy-MM-dd HH:mm:ss");

                            // The local row id returned here links the attachments and folder
                            // entries below to this message.
                            long messageRowId = db.addMessage(accountId, messageId, historyId, threadId, trueMessageId, senders, cc, bcc, recipients, subject, snippet, body, receivedAt);

                            JSONArray jAttachments = jMessage.getJSONArray("attachments");
                            for (int j = 0; j < jAttachments.length(); j++) {
                                String attachmentId = null;
                                String attBody = null;

                                // An attachment carries either a remote id, to be fetched later,
                                // or inline data. If both are present only the id is kept, and if
                                // neither is, both stay null. filename, content_type and size are
                                // required and throw when missing.
                                JSONObject jAttachment = jAttachments.getJSONObject(j);
                                if (jAttachment.has("id")) {
                                    attachmentId = jAttachment.getString("id");
                                } else if (jAttachment.has("data")) {
                                    attBody = jAttachment.getString("data");
                                }
                                String filename = jAttachment.getString("filename");
                                String type = jAttachment.getString("content_type");
                                int size = jAttachment.getInt("size");

                                String attachmentCID = null;
                                if (jAttachment.has("cid")) {
                                    attachmentCID = jAttachment.getString("cid");
                                }

                                db.addAttachment(accountId, attachmentId, messageRowId, filename, attBody, size, type, attachmentCID);
                            }

                            // Folder names with no local folder (getFolder returns null) are
                            // skipped without notice.
                            JSONArray jFolders = jMessage.getJSONArray("folders");
                            for (int j = 0; j < jFolders.length(); j++) {
                                String folderName = jFolders.getString(j);
                                Folder folder = db.getFolder(accountId, folderName);
                                Log.d("My Inbox", "Add message to folder: " + folderName);
                                if (folder != null) {
                                    db.addThreadToFolder(threadId, messageRowId, folder.getId());
                                }
                            }

                            // If the thread is already stored, only its latest time and history id
                            // are updated. Otherwise it is created with this message as its first,
                            // and receivedAt is passed for both time arguments.
                            long threadRowId = db.getThread(accountId, threadId);
                            Log.d("My Inbox", " Message ID: " + String.valueOf(threadRowId));
                            if (threadRowId != -1) {
                                db.updateThread(threadRowId, receivedAt, historyId);
                            } else {
                                db.addThread(accountId, threadId, messageRowId, subject, snippet, senders, receivedAt, receivedAt, historyId);
                            }
                        }
                    }

                    // For moved threads the folder set is replaced: every current folder link is
                    // removed, then each listed folder that exists locally is added. These links
                    // use the overload without a message row.
                    JSONArray jMoved = jObject.getJSONArray("moved");
                    for (int i = 0; i < jMoved.length(); i++) {
                        JSONObject jMovedThread = jMoved.getJSONObject(i);
                        String threadId = jMovedThread.getString("thread_id");
                        List<Folder> folders = db.getThreadFolders(accountId, threadId);
                        for (Folder folder : folders) {
                            db.removeThreadFromFolder(threadId, folder.getId());
                        }
                        JSONArray jFolders = jMovedThread.getJSONArray("folders");
                        for (int j = 0; j < jFolders.length(); j++) {
                            String folderName = jFolders.getString(j);
                            Folder folder = db.getFolder(accountId, folderName);
                            if (folder != null) {
                                db.addThreadToFolder(threadId, folder.getId());
                            }
                        }
                    }

                    // Deleted threads are removed by their remote thread id.
                    JSONArray jDeleted = jObject.getJSONArray("deleted");
                    for (int i = 0; i < jDeleted.length(); i++) {
                        JSONObject jDeletedThread = jDeleted.getJSONObject(i);
                        String threadId = jDeletedThread.getString("thread_id");
                        db.removeThread(accountId, threadId);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Runs even after a failure; onPostExecute ignores this list and reloads through
            // invalidation instead.
            return db.getProfileThreads(accountId, email);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner also shows for syncs
            // started from the star and unstar actions.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<Inbox> mails) {
            // Invalidating makes the paging library build a fresh PagedList from the database,
            // which reaches the observer and replaces inbox.
            inbox.getDataSource().invalidate();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Intent intent = getIntent();
        // type picks messages or attachments in the query and emailAddress modes; the contacts
        // mode does not read it.
        String type = intent.getStringExtra("type");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        RecyclerView list = findViewById(R.id.list);
        list.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);

        // Precedence is query, then emailAddress, then contacts, and the first extra present wins.
        // In query mode only the title is set and refresh is turned off, with no adapter attached.
        if (getIntent().hasExtra("query")) {
            if (type.equals("messages")) {
                title = "Messages";
                getSupportActionBar().setTitle(title);
            } else {
                title = "Attachments";
                getSupportActionBar().setTitle(title);
            }

            swipeRefreshLayout.setEnabled(false);
        } else if (getIntent().hasExtra("emailAddress")) {
            email = getIntent().getStringExtra("emailAddress");

            if (type.equals("messages")) {
                title = "Messages";
                getSupportActionBar().setTitle(title);

                // Thread mode: the adapter is selectable so long presses can start selection mode.
                inboxAdapter = new InboxAdapter(this);
                inboxAdapter.setSelectable(true);
                inboxAdapter.setDarkMode(darkMode);
                inboxAdapter.setListener(new InboxAdapter.onItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Reads the thread at the clicked position from inbox, the same PagedList
                        // last submitted to the adapter, so positions match.
                        Intent intent = new Intent(ListActivity.this, ThreadActivity.class);
                        intent.putExtra("threadId", inbox.get(position).getThreadId());
                        intent.putExtra("subject", inbox.get(position).getSubject());
                        intent.putExtra("profilePicture", inbox.get(position).getProfilePicture());
                        intent.putExtra("name", inbox.get(position).getName());
                        intent.putExtra("blockImages", inbox.get(position).isBlockImages());
                        intent.putExtra("isStarred", inbox.get(position).isStarred() == 1);
                        // An unopened thread is marked opened in memory and redrawn at once, and
                        // only in that case is the isOpened extra added, with the value false.
                        if (inbox.get(position).isOpened() == 0) {
                            inbox.get(position).setOpened(1);
                            inboxAdapter.notifyItemChanged(position);
                            intent.putExtra("isOpened", false);
                        }
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(int position) {
                        selectItem(position);
                    }

                    @Override
                    public void onAttachmentClick(int position, long attId, String filename, String type, String body, String attachmentId, String path) {
                        openAttachment(null, attId, filename, type, body, attachmentId, path);
                    }
                });
                list.setAdapter(inboxAdapter);

                // The boundary callback does nothing when the end of the list is reached; it is
                // only passed to the factory.
                PagedList.BoundaryCallback<Inbox> boundary = new PagedList.BoundaryCallback<Inbox>() {
                    @Override
                    public void onItemAtEndLoaded(@NonNull Inbox itemAtEnd) {

                    }
                };

                ProfileThreadsViewModelFactory factory = new ProfileThreadsViewModelFactory(accountId, email, boundary);

                // ViewModelProviders scopes the ViewModel to this activity, so it and its LiveData
                // outlive configuration changes.
                ProfileThreadsViewModel profileThreadsViewModel = ViewModelProviders.of(this, factory).get(ProfileThreadsViewModel.class);
                profileThreadsViewModel.getInbox().observe(this, new Observer<PagedList<Inbox>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<Inbox> inboxes) {
                        // Fires for the first load and again after every invalidate; keeping the
                        // new list in inbox keeps click and selection lookups matched to what the
                        // adapter shows.
                        Log.d("My Inbox", "Size: " + inboxes.size());
                        inboxAdapter.submitList(inboxes);
                        inbox = inboxes;
                    }
                });

                // Thread-mode refresh.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The first thread's last history id is where the sync starts. With no
                        // thread loaded there is none, and the spinner just stops.
                        if (inbox != null && inbox.size() > 0) {
                            new SyncMessages(email).execute(inbox.get(0).getLastHistoryId());
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else {
                title = "Attachments";
                getSupportActionBar().setTitle(title);

                // Attachment mode loads the files once from the database and adds the day headers;
                // nothing later reloads them.
                files = db.getProfileFiles(accountId, email);
                files = sortFiles(files);

                final FileAdapter attachmentAdapter = new FileAdapter(this, files);
                attachmentAdapter.setLoadMore(list);
                attachmentAdapter.setDarkMode(darkMode);
                attachmentAdapter.setListener(new FileAdapter.onItemClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        // The position counts header rows, because files is the expanded list
                        // built by sortFiles.
                        long attId = files.get(position).getId();
                        String messageId = files.get(position).getMessageId();
                        String filename = files.get(position).getName();
                        String type = files.get(position).getType();
                        String body = files.get(position).getBody();
                        String attachmentId = files.get(position).getAttachmentId();
                        String path = files.get(position).getPath();
                        openAttachment(messageId, attId, filename, type, body, attachmentId, path);
                    }

                    @Override
                    public void onItemLongClick(int position, View view) {
                        // The values are captured as finals so the popup's listener can use them
                        // after this method returns.
                        final long attId = files.get(position).getId();
                        final long msgId = files.get(position).getMsgId();
                        final String messageId = files.get(position).getMessageId();
                        final String filename = files.get(position).getName();
                        final String type = files.get(position).getType();
                        final String body = files.get(position).getBody();
                        final String attachmentId = files.get(position).getAttachmentId();
                        final String path = files.get(position).getPath();

                        PopupMenu popup = new PopupMenu(ListActivity.this, view);
                        popup.inflate(R.menu.menu_attachment);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.download:
                                        openAttachment(messageId, attId, filename, type, body, attachmentId, path);
                                        break;
                                    // Opens a dialog listing the account's attachment folders;
                                    // tapping one files the attachment there.
                                    case R.id.addToFolder:
                                        final Dialog dialog = new Dialog(ListActivity.this);
                                        dialog.setContentView(R.layout.dialog_add_to_folder);

                                        final List<Category> categories = db.getAttachmentFolders(accountId);

                                        RecyclerView folders = dialog.findViewById(R.id.folders);
                                        folders.setHasFixedSize(true);
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ListActivity.this);
                                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                        folders.setLayoutManager(linearLayoutManager);

                                        FileCategoryAdapter categoryAdapter = new FileCategoryAdapter(ListActivity.this, categories);
                                        categoryAdapter.setRemoveable(false);
                                        categoryAdapter.setListener(new FileCategoryAdapter.onItemClickListener() {
                                            @Override
                                            public void onCheck(int position, boolean checked) {

                                            }

                                            @Override
                                            public void onClick(int position) {
                                                // Closes the dialog first, then sends the folder id,
                                                // message id and filename to the server. Only on
                                                // success is the local link recorded, using the
                                                // category row id and the message row id; a failure
                                                // shows a toast.
                                                dialog.dismiss();
                                                final long id = categories.get(position).getId();
                                                int folderId = categories.get(position).getFolderId();

                                                new AddAttachmentToFolder(new TaskHelper.onRequestListener() {
                                                    @Override
                                                    public void onSucceeded(String... output) {
                                                        db.addFolderAttachment(id, msgId, filename);
                                                    }

                                                    @Override
                                                    public void onFailed() {
                                                        Toast.makeText(ListActivity.this, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
                                                    }
                                                }).execute(String.valueOf(folderId), messageId, filename);
                                            }

                                            @Override
                                            public void onRemove(int position) {

                                            }
                                        });
                                        folders.setAdapter(categoryAdapter);

                                        // OK and Cancel are hidden, so tapping a folder is the
                                        // only action the dialog offers.
                                        Button ok = dialog.findViewById(R.id.ok);
                                        ok.setVisibility(View.GONE);
                                        Button cancel = dialog.findViewById(R.id.cancel);
                                        cancel.setVisibility(View.GONE);

                                        dialog.show();

                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }

                    @Override
                    public void onLoadMore() {

                    }
                });
                list.setAdapter(attachmentAdapter);

                // Refresh does nothing in attachment mode.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                    }
                });
            }
        } else if (getIntent().hasExtra("contacts")) {
            title = "Contacts";
            getSupportActionBar().setTitle(title);

            // Contacts mode: the stored contacts are loaded once, and refresh refills the same
            // list.
            contactList = db.getContacts(accountId);

            final SearchContactAdapter searchContactAdapter = new SearchContactAdapter(ListActivity.this, contactList);
            searchContactAdapter.setListener(new SearchContactAdapter.onItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Tapping a contact opens the compose screen with that contact's address as
                    // the only recipient.
                    ArrayList<String> recipient = new ArrayList<String>();
                    recipient.add(contactList.get(position).getEmail());
                    Intent intent = new Intent(ListActivity.this, ComposeActivity.class);
                    intent.putExtra("recipients", recipient);
                    startActivity(intent);
                }
            });
            list.setAdapter(searchContactAdapter);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Stops the spinner first, then reads output[0] as a JSON array of contacts.
                    // Only emails not stored yet (existsContact returns -1) are added, and after
                    // that the list is refilled from the database and the adapter is told. A parse
                    // error keeps the contacts added before it.
                    new SyncContacts(new TaskHelper.onRequestListener() {
                        @Override
                        public void onSucceeded(String... output) {
                            swipeRefreshLayout.setRefreshing(false);

                            try {
                                JSONArray arr = new JSONArray(output[0]);
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);

                                    String fullName = obj.getString("full_name");
                                    String email = obj.getString("email_address");
                                    String profilePicture = obj.getString("profile_picture");

                                    if (db.existsContact(accountId, email) == -1) {
                                        db.addContact(accountId, fullName, email, profilePicture);
                                    }
                                }

                                contactList.clear();
                                contactList.addAll(db.getContacts(accountId));
                                searchContactAdapter.notifyDataSetChanged();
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
        }
    }

    // Inserts a date header entry before each group of files from the same day
    private List<myinbox.android.myinbox.Dataclasses.File> sortFiles(List<myinbox.android.myinbox.Dataclasses.File> files) {
        // Goes through the files in the order given and adds a header before a file whose day text
        // differs from the previous file's, and before the first file. Grouping therefore depends
        // on input order: days 3, 3, 4 give header, file, file, header, file, while days 3, 4, 3
        // give three headers. An empty input gives an empty list.
        List<myinbox.android.myinbox.Dataclasses.File> sortedFiles = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {
            // No zone is set, so the stored local time strings are parsed in the device's default
            // zone.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            DateTime dt = formatter.parseDateTime(files.get(i).getDate());
            // Day zero-padded, then the month name in the device locale, then the year; day 5
            // becomes "05". The previous file's text is built the same way for the comparison.
            String date = String.format("%02d", dt.getDayOfMonth()) + " " + new DateFormatSymbols().getMonths()[dt.getMonthOfYear() - 1] + ", " + String.valueOf(dt.getYear());
            if (i > 0) {
                DateTime prevDt = formatter.parseDateTime(files.get(i - 1).getDate());
                String prevDate = String.format("%02d", prevDt.getDayOfMonth()) + " " + new DateFormatSymbols().getMonths()[prevDt.getMonthOfYear() - 1] + ", " + String.valueOf(prevDt.getYear());
                if (!date.equals(prevDate)) {
                    myinbox.android.myinbox.Dataclasses.File newFile = new myinbox.android.myinbox.Dataclasses.File();
                    newFile.setDate(true);
                    newFile.setDateText(date);
                    sortedFiles.add(newFile);
                    sortedFiles.add(files.get(i));
                } else {
                    sortedFiles.add(files.get(i));
                }
            } else {
                myinbox.android.myinbox.Dataclasses.File newFile = new myinbox.android.myinbox.Dataclasses.File();
                newFile.setDate(true);
                newFile.setDateText(date);
                sortedFiles.add(newFile);
                sortedFiles.add(files.get(i));
            }
        }

        return sortedFiles;
    }

    private void selectItem(int position) {
        // The first selection records the star state and enters selection mode. Later calls toggle
        // the thread, matched by thread id rather than position.
        int size = selectionList.size();
        long id = inbox.get(position).getId();
        String threadId = inbox.get(position).getThreadId();

        // isStarred starts as the star state of the first selected thread. When it is starred,
        // the star icon shows the filled state.
        if (size == 0) {
            if (inbox.get(position).isStarred() == 1) {
                isStarred = true;
            } else {
                isStarred = false;
            }

            selectionList.add(new Selected(position, id, threadId));
            inbox.get(position).setSelected(true);
            prepareActionmode();
        } else {
            // Linear search by thread id; because duplicates are never added, at most one entry
            // matches.
            int index = -1;
            for (int i = 0; i < selectionList.size(); i++) {
                if (threadId.equals(selectionList.get(i).getThreadId())) {
                    index = i;
                }
            }

            if (index > -1) {
                selectionList.remove(index);
                inbox.get(position).setSelected(false);
            } else {
                int inboxStarred = inbox.get(position).isStarred();
                // Adding an unstarred thread to an all-starred selection clears isStarred and
                // rebuilds the menu, so the filled star is no longer applied.
                if (isStarred && (inboxStarred == 0)) {
                    isStarred = false;
                    invalidateOptionsMenu();
                }

                selectionList.add(new Selected(position, id, threadId));
                inbox.get(position).setSelected(true);
            }

            // Removing the last selected thread leaves selection mode; otherwise only the count in
            // the title changes.
            size = selectionList.size();
            if (size > 0) {
                updateCount();
            } else {
                removeActionmode();
            }
        }
        // Redraws the toggled row in every case; rows cleared by removeActionmode are also redrawn
        // there.
        inboxAdapter.notifyItemChanged(position);
    }

    private void prepareActionmode() {
        // The flag must be set before invalidateOptionsMenu so that onCreateOptionsMenu inflates
        // the thread menu. Refresh is turned off while selecting, so a sync cannot replace the
        // list during a selection.
        inActionmode = true;
        inboxAdapter.setActionMode(true);
        invalidateOptionsMenu();
        updateCount();
        swipeRefreshLayout.setEnabled(false);
    }

    private void updateCount() {
        int size = selectionList.size();
        // With 3 entries the title reads "3 email(s) selected".
        getSupportActionBar().setTitle(String.valueOf(size) + " email(s) selected");
    }

    private void removeActionmode() {
        inActionmode = false;
        inboxAdapter.setActionMode(false);
        // Clears the selection, restores the title and clears the selected flags on every row.
        // isStarred is left as it was, which onOptionsItemSelected relies on after calling this.
        selectionList.clear();
        invalidateOptionsMenu();
        getSupportActionBar().setTitle(title);
        unselectAll();
        swipeRefreshLayout.setEnabled(true);
    }

    private void unselectAll() {
        // Walks every position of the current paged list and redraws only the rows that were
        // marked.
        for (int i = 0; i < inbox.size(); i++) {
            Inbox selectedThread = inbox.get(i);

            if (selectedThread.isSelected()) {
                selectedThread.setSelected(false);
                inboxAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The thread menu appears only in selection mode; otherwise the menu stays empty, but true
        // is still returned.
        if (inActionmode) {
            getMenuInflater().inflate(R.menu.menu_thread, menu);
            return true;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (inActionmode) {
            // The filled star icon is set only when isStarred is true; otherwise the icon from the
            // menu resource stays.
            if (isStarred) {
                MenuItem item = menu.findItem(R.id.favorite);
                item.setIcon(R.drawable.ic_star);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The selection is put in Selected's natural order before its thread ids are collected.
        Collections.sort(selectionList);
        final List<Integer> indexes = new ArrayList<>();
        final List<String> selectedThreads = new ArrayList<>();
        for (Selected selected : selectionList) {
            indexes.add(selected.getIndex());
            selectedThreads.add(selected.getThreadId());
        }

        switch (id) {
            // Archive leaves selection mode before the request and does not reload the list
            // afterwards.
            case R.id.archive:
                removeActionmode();
                archiveThread(selectedThreads, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {

                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;
            // Snooze keeps selection mode until the snooze callback, then leaves it and reloads
            // the list.
            case R.id.snooze:
                snoozeThread(selectedThreads, new onThreadListener() {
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
            // Delete leaves selection mode first and reloads the list once the threads have moved.
            case R.id.delete:
                removeActionmode();
                trashThread(selectedThreads, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        inbox.getDataSource().invalidate();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;
            // Move leaves selection mode only when the move is reported, and does not reload.
            case R.id.move:
                moveThread(selectedThreads, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        removeActionmode();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;
            // isStarred still holds the selection's value here, so an all-starred selection is
            // unstarred and any other selection is starred. Either way, a sync from the newest
            // thread's history id follows to pull the changed state.
            case R.id.favorite:
                removeActionmode();
                if (!isStarred) {
                    starThread(selectedThreads, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            new SyncMessages(email).execute(inbox.get(0).getLastHistoryId());
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                } else {
                    unstarThread(selectedThreads, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            new SyncMessages(email).execute(inbox.get(0).getLastHistoryId());
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                }
                break;
            // Up first cancels an active selection; only outside selection mode does it close the
            // screen.
            case android.R.id.home:
                if (inActionmode) {
                    removeActionmode();
                } else {
                    finish();
                }
                break;
        }

        // Every item is reported as handled, including ids not listed above.
        return true;
    }
}
