/*
 * A search screen for mail threads and contacts. On open it lists contacts from the local
 * database, and each tap opens the compose screen addressed to that contact. A query arrives
 * either from the keyboard search key or 500 ms after the last edit, and is passed to a view model
 * whose paged thread list is observed here. When that paged list reaches its end or loads nothing,
 * SearchThreads asks the server for a page of results. It stores new messages, threads, folder
 * mappings and attachments locally, saves the next page token in shared preferences, and
 * invalidates the list so it is rebuilt. The fields query, searched, reachedEnd and inbox,
 * together with the adapter's loading flag, tie these paths together.
 */
package myinbox.android.myinbox.Activities;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.paging.PagedList;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import myinbox.android.myinbox.Adapters.InboxAdapter;
import myinbox.android.myinbox.Adapters.SearchContactAdapter;
import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.MessageFolders;
import myinbox.android.myinbox.Helpers.MyInboxDB;
import myinbox.android.myinbox.MyInboxApplication;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.ViewModels.SearchThreadsViewModel;
import myinbox.android.myinbox.ViewModels.SearchThreadsViewModelFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity
{
    private EditText searchQuery;
    /**
     * The contact panel and the empty panel are shown or hidden in opposite ways, depending on
     * whether a non-empty query is active.
     */
    private LinearLayout empty, contactResults;
    private LinearLayout moreContacts;
    private NestedScrollView nested;
    private RecyclerView messages;

    /**
     * Becomes true once a query has been applied, by the search key or by the debounce task. Every
     * edit resets it, so a pending debounce task skips text the search key has already applied.
     */
    private boolean searched = false;
    /**
     * Set when the server returns a page with no threads. It blocks further server requests from
     * the boundary callback until a new query is applied, since both query paths reset it to
     * false.
     */
    private boolean reachedEnd = false;
    /**
     * The query currently in force. The boundary callback reads it, and
     * SearchThreads.onPostExecute compares it with the query a response belongs to before chaining
     * another page.
     */
    private String query;
    private InboxAdapter inboxAdapter;
    private SearchThreadsViewModel threadsViewModel;
    /**
     * The paged list last delivered to the observer. The click handlers index into it by adapter
     * position, and onPostExecute invalidates its data source.
     */
    private PagedList<Inbox> inbox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated layout picks up its styles.
        if(!darkMode) setTheme(R.style.SearchToolbar);

        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchQuery = findViewById(R.id.query);
        nested = findViewById(R.id.nested);
        contactResults = findViewById(R.id.contactResults);
        moreContacts = findViewById(R.id.moreContacts);

        // Opens the list screen with the contacts extra set to true.
        moreContacts.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(SearchActivity.this, ListActivity.class);
                intent.putExtra("contacts", true);
                startActivity(intent);
            }
        });

        // Contacts are loaded once and kept final, because the click listener below looks up the
        // tapped contact in this same list by position.
        final List<Contact> contactList = db.getContacts(accountId, 10);

        // RecyclerView for contacts
        RecyclerView contacts = findViewById(R.id.contacts);
        // With nested scrolling disabled, the list scrolls with the enclosing NestedScrollView
        // instead of on its own.
        contacts.setNestedScrollingEnabled(false);
        contacts.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contacts.setLayoutManager(layoutManager);

        final SearchContactAdapter contactAdapter = new SearchContactAdapter(this, contactList);
        contactAdapter.setListener(new SearchContactAdapter.onItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // A one-element list holding the tapped contact's email is handed to the compose
                // screen as its recipients.
                ArrayList<String> recipients = new ArrayList();
                recipients.add(contactList.get(position).getEmail());

                Intent intent = new Intent(SearchActivity.this, ComposeActivity.class);
                intent.putExtra("recipients", recipients);
                startActivity(intent);
            }
        });
        contacts.setAdapter(contactAdapter);

        empty = findViewById(R.id.empty);

        // RecyclerView for search results
        messages = findViewById(R.id.messages);
        messages.setHasFixedSize(true);
        messages.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SearchActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messages.setLayoutManager(linearLayoutManager);

        inboxAdapter = new InboxAdapter(this);
        // Selection is turned off, which matches the empty long-click handler below.
        inboxAdapter.setSelectable(false);
        inboxAdapter.setDarkMode(darkMode);
        inboxAdapter.setListener(new InboxAdapter.onItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                Intent intent = new Intent(SearchActivity.this, ThreadActivity.class);
                // Every extra is read from the current paged list at the clicked position, and the
                // starred int is turned into a boolean by comparing it with 1.
                intent.putExtra("threadId", inbox.get(position).getThreadId());
                intent.putExtra("subject", inbox.get(position).getSubject());
                intent.putExtra("profilePicture", inbox.get(position).getProfilePicture());
                intent.putExtra("name", inbox.get(position).getName());
                intent.putExtra("blockImages", inbox.get(position).isBlockImages());
                intent.putExtra("isStarred", inbox.get(position).isStarred() == 1);

                // An unopened thread is marked opened and its row redrawn before the thread screen
                // starts. Only in this case is isOpened passed, as false; already-opened threads
                // get no isOpened extra.
                if(inbox.get(position).isOpened() == 0)
                {
                    inbox.get(position).setOpened(1);
                    inboxAdapter.notifyItemChanged(position);
                    intent.putExtra("isOpened", false);
                }

                startActivity(intent);
            }

            @Override
            public void onItemLongClick(int position) {}

            @Override
            public void onAttachmentClick(int position, long id, String filename, String contentType, String data, String attachmentId, String path)
            {
                // The first argument to openAttachment is null here, and the remaining attachment
                // details are passed on unchanged.
                openAttachment(null, id, filename, contentType, data, attachmentId, path);
            }
        });
        messages.setAdapter(inboxAdapter);

        // Server search, loads the next page when the end of the list is reached
        threadsViewModel = ViewModelProviders.of(this, new SearchThreadsViewModelFactory((int) accountId, new PagedList.BoundaryCallback<Inbox>()
        {
            // Called when the paged list has shown its last loaded item. It starts a server search
            // only while reachedEnd is false.
            @Override
            public void onItemAtEndLoaded(@NonNull Inbox itemAtEnd)
            {
                if(!reachedEnd)
                {
                    // Tokens are stored per account and query under accountId + "-" + query +
                    // "NextPageToken". Without one, the first page for the query is requested.
                    String nextPageToken = shared.getString(accountId + "-" + query + "NextPageToken", null); // Get next page token

                    Log.d("My Inbox", "Next page token: " + nextPageToken);

                    // With a stored token the request carries it as a second argument; otherwise
                    // SearchThreads is given only the query and requests without a token.
                    if(nextPageToken != null) new SearchThreads().execute(query, nextPageToken);
                    else new SearchThreads().execute(query);
                }
            }

            // Passing null as the item is harmless, because onItemAtEndLoaded never reads its
            // argument. A null or empty query keeps the server out of it, so the initial empty
            // filter sends no request.
            @Override
            public void onZeroItemsLoaded()
            {
                // No local hit: the server is searched for the query as at the end of a list
                if(query != null && !query.isEmpty()) onItemAtEndLoaded(null);
            }
        })).get(SearchThreadsViewModel.class);
        // The list starts with an empty filter. While the query field is still null, a zero-item
        // load does not reach the server.
        threadsViewModel.setFilterQuery("");
        threadsViewModel.getInbox().observe(this, new Observer<PagedList<Inbox>>()
        {
            @Override
            public void onChanged(@Nullable PagedList<Inbox> threads)
            {
                Log.d("My Inbox", "New list: " + String.valueOf(threads.size()));

                // Paged lists can hold null placeholder entries for items not yet loaded, and
                // those are skipped.
                for(final Inbox thread_ : threads)
                {
                    if(thread_ != null)
                    {
                        // Set icon visibility and text colour from the thread's folders
                        final List<MessageFolders> threadFolders = thread_.folders;
                        // A thread with no folder mappings is flagged archived at once. Otherwise
                        // each mapping is resolved in the background.
                        if(threadFolders.size() > 0)
                        {
                            // Loop through thread folders and check unread, draft and starred status
                            for(MessageFolders folders : threadFolders)
                            {
                                // One AsyncTask runs per folder mapping. The DAO lookup runs off
                                // the main thread, and onPostExecute applies the result on the
                                // main thread, usually after the list below has already been
                                // submitted.
                                AsyncTask<Integer, Integer, Folder> updateView = new AsyncTask<Integer, Integer, Folder>()
                                {
                                    @Override
                                    protected Folder doInBackground(Integer... ids)
                                    {
                                        // Retrieve folder associated with each thread
                                        return MyInboxDB.getInstance(MyInboxApplication.getContext()).folderDAO().getFolder(ids[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(Folder folder)
                                    {
                                        super.onPostExecute(folder);

                                        // Check if folder can be found
                                        if(folder != null)
                                        {
                                            // Update starred and draft icon
                                            // Mark thread as unread if it is in the unread folder
                                            switch(folder.getName())
                                            {
                                                // Only these three folder names change the thread,
                                                // and any other name leaves it as it is. Each change
                                                // redraws the whole adapter, so a thread in several
                                                // of these folders triggers several full redraws.
                                                case "STARRED":
                                                    thread_.setStarred(1);
                                                    inboxAdapter.notifyDataSetChanged();
                                                    break;
                                                case "DRAFT":
                                                    thread_.setDraft(1);
                                                    inboxAdapter.notifyDataSetChanged();
                                                    break;
                                                case "UNREAD":
                                                    thread_.setOpened(0);
                                                    inboxAdapter.notifyDataSetChanged();
                                                    break;
                                            }
                                        }
                                    }
                                };

                                // The folder id is the task's single Integer parameter, read back
                                // as ids[0].
                                updateView.execute(folders.getFolderId());
                            }
                        }
                        else thread_.setArchived(1);
                    }
                }

                // The adapter and the inbox field then refer to the same list, so positions in the
                // click handlers match the rows shown. Later folder results update these same
                // objects in place.
                inboxAdapter.submitList(threads);
                inbox = threads;

                // Clearing the loading flag lets the next query be applied to the filter.
                inboxAdapter.setLoading(false);
            }
        });

        // Listen for the keyboard search button being clicked
        searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // Only the search action is handled and consumed. Other editor actions return
                // false, so default handling still runs.
                if(i == EditorInfo.IME_ACTION_SEARCH)
                {
                    query = searchQuery.getText().toString();

                    // An empty query brings the contact panel back and hides the results. The view
                    // model's filter is left unchanged.
                    if(!query.isEmpty())
                    {
                        // No need to track future search refreshes if already loading
                        if(!inboxAdapter.isLoading())
                        {
                            nested.setVisibility(View.VISIBLE);
                            empty.setVisibility(View.GONE);
                            contactResults.setVisibility(View.GONE);
                            messages.setVisibility(View.VISIBLE);

                            threadsViewModel.setFilterQuery(query);

                            inboxAdapter.setLoading(true);
                        }
                    }
                    else
                    {
                        nested.setVisibility(View.VISIBLE);
                        contactResults.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                        messages.setVisibility(View.GONE);
                    }

                    // Setting searched stops a pending debounce task from applying the same text
                    // again. Resetting reachedEnd lets server paging run for the new query.
                    searched = true;
                    reachedEnd = false;
                    return true;
                }

                return false;
            }
        });

        // Search delay
        searchQuery.addTextChangedListener(new TextWatcher()
        {
            // Each edit cancels the previous Timer and schedules on a fresh one, because a
            // cancelled Timer cannot take new tasks. For example, if edits come 200 ms apart, only
            // the task scheduled after the last edit survives, and it runs 500 ms after it.
            Timer timer = new Timer();
            final long DELAY = 500; // Milliseconds

            @Override
            public void afterTextChanged(Editable editable)
            {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The TimerTask runs on the Timer's own thread, so view changes and field
                        // writes are moved to the main thread.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // The task is skipped when the search key has already applied the
                                // text since the last edit. Otherwise it follows the same steps as
                                // the search-key handler.
                                if(!searched)
                                {
                                    query = searchQuery.getText().toString();

                                    if(!query.isEmpty())
                                    {
                                        // No need to track future search refreshes if already loading
                                        if(!inboxAdapter.isLoading())
                                        {
                                            nested.setVisibility(View.VISIBLE);
                                            empty.setVisibility(View.GONE);
                                            contactResults.setVisibility(View.GONE);
                                            messages.setVisibility(View.VISIBLE);

                                            threadsViewModel.setFilterQuery(query);

                                            inboxAdapter.setLoading(true);
                                        }
                                    }
                                    else
                                    {
                                        nested.setVisibility(View.VISIBLE);
                                        contactResults.setVisibility(View.VISIBLE);
                                        empty.setVisibility(View.GONE);
                                        messages.setVisibility(View.GONE);
                                    }

                                    searched = true;
                                    reachedEnd = false;
                                }
                            }
                        });
                    }
                }, DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2)
            {
                // The text watcher calls onTextChanged before afterTextChanged, so searched is
                // cleared before the next debounce task is scheduled. This includes the setText
                // from the clear menu item, which shows the contacts panel again 500 ms later.
                if(searched) searched = false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource is chosen to match the dark mode setting.
        if(!darkMode) getMenuInflater().inflate(R.menu.menu_clear, menu);
        else getMenuInflater().inflate(R.menu.menu_clear_dark, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The up button closes this screen.
                finish();
                break;
            case R.id.clear:
                // Setting the text fires the watcher, and query is emptied at once. A server
                // result still in flight for the old query therefore no longer matches it and does
                // not chain further pages.
                searchQuery.setText("");
                query = "";
                break;
        }

        return false;
    }

    // Submit search request to server
    private class SearchThreads extends AsyncTask<String, String, List<Inbox>>
    {
        // The query searched, and how many threads the server's page held, known ones included;
        // -1 when the search failed
        private String searchedQuery;
        /**
         * Stays at -1 unless the whole page parses without an exception and the error flag is
         * false. A page that fails part way through is therefore treated as failed, even if some
         * rows were already written.
         */
        private int pageThreads = -1;

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the request and brings the results container into
            // view.
            nested.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            contactResults.setVisibility(View.GONE);
        }

        @Override
        protected List<Inbox> doInBackground(String... args)
        {
            // Collects only threads that were not yet in the local database; threads already
            // stored are left out.
            List<Inbox> threads = new ArrayList();

            Log.d("My Inbox", "Search server");
            // args[0] is the query and an optional args[1] is the page token. The query is kept so
            // onPostExecute can tell whether the user has moved on.
            searchedQuery = args[0];

            try
            {
                String response;
                // The three-argument call is used only when a token was passed in.
                if(args.length > 1) response = request.searchThreads(50, args[0], args[1]);
                else response = request.searchThreads(50, args[0]);

                JSONObject jsonObject = new JSONObject(response);

                // When the error flag is true, nothing is stored and threads stays empty, so
                // onPostExecute shows the error toast.
                if(!jsonObject.getBoolean("error"))
                {
                    // Extract next page token
                    String nextPageToken = jsonObject.optString("next_page_token", null);

                    // Save next page token
                    editor.putString(accountId + "-" + args[0] + "NextPageToken", nextPageToken);
                    // When the response has no token, null is written under a key such as
                    // "3-invoiceNextPageToken" for account 3 and query "invoice". A later lookup
                    // then falls back to null, so the next boundary request starts without a
                    // token.
                    editor.apply();

                    // Extract threads
                    JSONArray threadData = jsonObject.getJSONArray("threads");

                    // Loop through threads
                    for(int z = 0; z < threadData.length(); z++)
                    {
                        // Keep track of message row IDs
                        List<Long> messageIds = new ArrayList();

                        // Extract messages
                        JSONArray messageData = threadData.getJSONObject(z).getJSONArray("messages");
                        // Each message is matched against stored rows by its server id, so a
                        // message already saved is reused and not written again.
                        for(int i = 0; i < messageData.length(); i++)
                        {
                            // Extract message
                            JSONObject message = messageData.getJSONObject(i);
                            String mid = message.getString("id");
                            String threadId = message.getString("thread_id");
                            String historyId = message.getString("history_id");
                            String messageId = message.getString("message_id");
                            // Address arrays are flattened to comma-separated text by stripping
                            // brackets, quotes and backslashes from their JSON text. For example,
                            // ["A <x>","y"] becomes A <x>,y.
                            String recipients = message.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String cc = message.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String bcc = message.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String senders = message.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                            String subject = message.getString("subject");
                            String snippet = message.getString("snippet");
                            String body = message.getString("body");
                            String receivedAt = message.getString("received_at");

                            // The timestamp is read as UTC in this pattern, moved to the device's
                            // default zone, and written back in the same pattern. For example,
                            // 10:30:00 UTC becomes 12:30:00 in a zone two hours ahead.
                            DateTime dt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(receivedAt);

                            DateTimeZone tz = DateTimeZone.forID(TimeZone.getDefault().getID());
                            DateTime dtLocal;
                            try
                            {
                                dtLocal = new DateTime(dt, tz);
                            }
                            catch(IllegalArgumentException e)
                            {
                                e.printStackTrace();

                                // Local time falls in a DST gap, move it to 03:00
                                LocalDateTime ldt = dt.toLocalDateTime();
                                if(tz.isLocalDateTimeGap(ldt)) dt = dt.withHourOfDay(3);

                                dtLocal = new DateTime(dt, tz);
                            }

                            receivedAt = dtLocal.toString("yyyy-MM-dd HH:mm:ss");

                            // A result of -1 means the message is not stored. Only then are the
                            // message, its folder mappings and its attachments written.
                            long rowId = db.getMessageId(accountId, mid);
                            if(rowId == -1)
                            {
                                // Save new message to DB
                                long id = db.addMessage(accountId, mid, historyId, threadId, messageId, senders, cc, bcc, recipients, subject, snippet, body, receivedAt);

                                // Map message to folder(s)
                                JSONArray folders = message.getJSONArray("folders");
                                // Folder names with no local folder for the account are skipped
                                // without a mapping.
                                for(int j = 0; j < folders.length(); j++)
                                {
                                    String name = folders.getString(j);
                                    Folder folder = db.getFolder(accountId, name);
                                    if(folder != null) db.addThreadToFolder(threadId, id, folder.getId());
                                }

                                // Save attachments
                                JSONArray attachments = message.getJSONArray("attachments");
                                for(int j = 0; j < attachments.length(); j++)
                                {
                                    JSONObject attachment = attachments.getJSONObject(j);

                                    // Loop through attachments and save to database
                                    String attachmentId = null;
                                    String data = null;
                                    // An attachment carries either a server id or inline data. If
                                    // both are present, the id wins and data stays null; the
                                    // content id is optional.
                                    if(attachment.has("id")) attachmentId = attachment.getString("id");
                                    else if(attachment.has("data")) data = attachment.getString("data");
                                    String name = attachment.getString("filename");
                                    String mimeType = attachment.getString("content_type");
                                    int size = attachment.getInt("size");
                                    String cid = null; // Content-ID
                                    if(attachment.has("cid")) cid = attachment.getString("cid");

                                    // Add attachment to DB
                                    db.addAttachment(accountId, attachmentId, id, name, data, size, mimeType, cid);
                                }

                                // After this, messageIds holds row ids for stored and new messages
                                // alike, in the order the server listed them.
                                rowId = id;
                            }

                            messageIds.add(rowId);
                        }

                        // Use details from first message in thread
                        JSONObject message = messageData.getJSONObject(0);
                        String id = message.getString("thread_id");
                        String subject = message.getString("subject");
                        String snippet = message.getString("snippet");
                        String senders = message.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                        String receivedAt = message.getString("received_at");

                        // Use historyId from last message in the thread
                        message = messageData.getJSONObject(messageData.length() - 1);
                        String lastReceivedAt = message.getString("received_at");
                        String lastHistoryId = message.getString("history_id");

                        // The stored thread lookup returns a long, which is cast to int for the
                        // row id.
                        int rowId = (int) db.getThread(accountId, id);
                        // A thread that is already stored is not added to the results. A page made
                        // only of known threads therefore returns an empty list, and the next page
                        // is asked for.
                        if(rowId == -1)
                        {
                            // Save thread to local database
                            rowId = (int) db.addThread(accountId, id, messageIds.get(0), subject, snippet, senders, receivedAt, lastReceivedAt, lastHistoryId);

                            // Extract sender name
                            String[] addresses = senders.split(",");
                            String name;

                            // Create inbox item for the results
                            Inbox inbox = new Inbox();
                            inbox.setId(rowId);
                            inbox.setThreadId(id);
                            inbox.setLastHistoryId(lastHistoryId);
                            inbox.setSenders(senders);

                            // Extract sender name
                            String firstAddress = addresses[0];
                            // The name is the text before " <" when present. A bare "<...>" entry
                            // loses its angle brackets, and anything else is used whole. Only the
                            // first comma-separated sender is considered.
                            if (firstAddress.contains(" <")) name = firstAddress.substring(0, firstAddress.indexOf(" <"));
                            else if (firstAddress.contains("<")) name = firstAddress.replace("<", "").replace(">", "");
                            else name = firstAddress;
                            inbox.setName(name);

                            // No profile picture yet
                            inbox.setProfilePicture(null);

                            inbox.setSubject(subject);
                            inbox.setSnippet(snippet);
                            inbox.setLastReceivedAt(lastReceivedAt);
                            // Known threads never reach the results, which appear only after the
                            // list reloads.
                            threads.add(inbox); // Save to list so UI can be updated
                        }
                    }

                    // Counts every thread on the page, new or known, so onPostExecute can tell a
                    // page of only known threads (count above 0) from an empty page (0).
                    pageThreads = threadData.length();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return threads;
        }

        @Override
        protected void onPostExecute(List<Inbox> results)
        {
            // New rows were added, so the current data source is invalidated and the paged list
            // reloads from the database with them. A page of known threads only asks for the next
            // page of the query still searched; an empty page stops further paging for this query;
            // an error flag or an exception is told.
            if(results.size() > 0) inbox.getDataSource().invalidate();
            else if(pageThreads > 0)
            {
                // For example, a page of 20 threads that are all already stored gives empty
                // results with pageThreads 20. The next page is then requested, but only if the
                // query searched is still the current one, and it uses whatever token is stored
                // for that query now.
                if(searchedQuery.equals(query)) new SearchThreads().execute(query, shared.getString(accountId + "-" + query + "NextPageToken", null));
            }
            else if(pageThreads == 0) reachedEnd = true;
            else Toast.makeText(SearchActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();

            // The loading flag is cleared in every branch, including when a chained request has
            // just started.
            inboxAdapter.setLoading(false);
        }
    }
}
