/*
 * Shows a date-grouped list of email attachments for one category, chosen by intent extras: a type
 * with its extensions, the catch-all "other" type, or a "custom" folder given by a local id and a
 * server folderId. Files come from the local database and pass through sortFiles, which
 * interleaves day headers. FileAdapter then shows that same list instance, which later reloads
 * change in place. For custom folders, LoadAttachments copies the server's attachment list into
 * the database on pull-to-refresh or when the folder starts empty. Long-press menus add a file to
 * a folder or remove it, and the database changes only after the server reports success.
 */
package myinbox.android.myinbox.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.List;

import myinbox.android.myinbox.Adapters.FileAdapter;
import myinbox.android.myinbox.Adapters.FileCategoryAdapter;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Dataclasses.File;
import myinbox.android.myinbox.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesActivity extends BaseActivity {
    private FileAdapter fileAdapter;
    /**
     * Same instance the adapter is built with; reloads clear and refill it instead of reassigning
     * it, so the adapter sees the new entries.
     */
    private List<File> fileList;
    /**
     * Pull-to-refresh control, enabled only for custom folders; LoadAttachments also turns its
     * spinner on and off.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        // category is only the toolbar title; type picks which database query fills the list
        // below, and extensions are passed to that query for ordinary types.
        final String category = getIntent().getStringExtra("category");
        final String type = getIntent().getStringExtra("type");
        final String[] extensions = getIntent().getStringArrayExtra("extensions");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        fileList = new ArrayList<>();

        // Every non-custom category is a fixed database view with refresh disabled; only custom
        // folders can be refreshed from the server.
        if (!type.equals("custom")) {
            if (!type.equals("other")) {
                fileList = db.getFilesByType(accountId, type, extensions);
            } else {
                // The "other" view is queried with a fixed list of extensions and the type labels
                // used by the other categories.
                fileList = db.getOtherFiles(accountId, new String[]{"png", "jpg", "jpeg", "svg", "mp4", "mov",
                        "xls", "pdf", "docx", "pptx"}, "image", "video", "excel", "pdf", "word", "powerpoint");
            }
            swipeRefreshLayout.setEnabled(false);
        } else {
            // id is the folder's local database row and folderId its number on the server; both
            // default to 0 when absent.
            final long id = getIntent().getLongExtra("id", 0);
            final int folderId = getIntent().getIntExtra("folderId", 0);
            fileList = db.getFolderFiles(id);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each pull starts a new task for the server folder number, and the task
                    // reloads fileList when it finishes.
                    new LoadAttachments(id).execute(String.valueOf(folderId));
                }
            });
        }

        // Done before the adapter is created, so the adapter holds the list that already contains
        // the header entries.
        fileList = sortFiles(fileList);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.files);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        fileAdapter = new FileAdapter(this, fileList);
        fileAdapter.setListener(new FileAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // position indexes the list including headers, so it maps directly onto fileList.
                long id = fileList.get(position).getId();
                String messageId = fileList.get(position).getMessageId();
                String name = fileList.get(position).getName();
                String type = fileList.get(position).getType();
                Log.d("My Inbox", type);
                String body = fileList.get(position).getBody();
                String attachmentId = fileList.get(position).getAttachmentId();
                String path = fileList.get(position).getPath();

                openAttachment(messageId, id, name, type, body, attachmentId, path);
            }

            @Override
            public void onItemLongClick(int position, View view) {
                // Fields are copied into finals up front because the menu and request callbacks
                // run later and capture them.
                final long attId = fileList.get(position).getId();
                final long msgId = fileList.get(position).getMsgId();
                final String messageId = fileList.get(position).getMessageId();
                final String filename = fileList.get(position).getName();
                final String mimeType = fileList.get(position).getType();
                final String data = fileList.get(position).getBody();
                final String attachmentId = fileList.get(position).getAttachmentId();
                final String path = fileList.get(position).getPath();
                Log.d("My Inbox", "Path: " + path);

                // type here is the activity's intent extra, not the file's MIME type read in
                // onItemClick. Custom folders get the remove menu; every other category gets the
                // add-to-folder menu.
                if (!type.equals("custom")) {
                    final PopupMenu popupMenu = new PopupMenu(FilesActivity.this, view);
                    popupMenu.inflate(R.menu.menu_attachment);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.addToFolder:
                                    final Dialog dialog = new Dialog(FilesActivity.this);
                                    dialog.setContentView(R.layout.dialog_add_to_folder);

                                    // The folder list is reread from the database each time the
                                    // dialog opens.
                                    final List<Category> categories = db.getAttachmentFolders(accountId);

                                    RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.folders);
                                    recyclerView.setHasFixedSize(true);
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(FilesActivity.this);
                                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    recyclerView.setLayoutManager(layoutManager);

                                    final FileCategoryAdapter adapter = new FileCategoryAdapter(FilesActivity.this,
                                            categories);
                                    // Folders are shown as a plain tap-to-pick list with no remove
                                    // buttons and no checkboxes, which is why onCheck and onRemove
                                    // stay empty.
                                    adapter.setRemoveable(false);
                                    adapter.setSelectionMode(false);
                                    adapter.setListener(new FileCategoryAdapter.onItemClickListener() {
                                        @Override
                                        public void onClick(int position) {
                                            // categoryId is the local row used for the database
                                            // link; folderId is the server number sent with the
                                            // request.
                                            final long categoryId = categories.get(position).getId();
                                            final int folderId = categories.get(position).getFolderId();
                                            // The server request comes first. The local folder
                                            // link is written and the dialog closed only in
                                            // onSucceeded, so on failure the dialog stays open and
                                            // shows a toast.
                                            new AddAttachmentToFolder(new TaskHelper.onRequestListener() {
                                                @Override
                                                public void onSucceeded(String... results) {
                                                    logAddToFolder();
                                                    db.addFolderAttachment(categoryId, msgId, filename);
                                                    dialog.dismiss();
                                                }

                                                @Override
                                                public void onFailed() {
                                                    Toast.makeText(FilesActivity.this, "An error occurred, please try " +
                                                            "again", Toast.LENGTH_SHORT).show();
                                                }
                                            }).execute(String.valueOf(folderId), messageId, filename);
                                        }

                                        @Override
                                        public void onCheck(int position, boolean isChecked) {

                                        }

                                        @Override
                                        public void onRemove(int position) {

                                        }
                                    });
                                    recyclerView.setAdapter(adapter);

                                    ((Button)dialog.findViewById(R.id.ok)).setVisibility(View.GONE);
                                    ((Button) dialog.findViewById(R.id.cancel)).setVisibility(View.GONE);

                                    // With OK and Cancel hidden, the dialog closes only after a
                                    // successful pick or when the user dismisses it.
                                    dialog.show();
                                    break;
                                case R.id.download:
                                    // Download opens the attachment the same way a normal tap
                                    // does.
                                    openAttachment(messageId, attId, filename, mimeType, data, attachmentId, path);
                                    break;
                            }
                            return true;
                        }
                    });

                    popupMenu.show();
                } else {
                    final PopupMenu popupMenu = new PopupMenu(FilesActivity.this, view);
                    popupMenu.inflate(R.menu.menu_folder_attachment);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.download:
                                    openAttachment(messageId, attId, filename, mimeType, data, attachmentId, path);
                                    break;
                                case R.id.removeFromFolder:
                                    // Same intent extras as in onCreate, reread here because those
                                    // locals are not in scope in this listener.
                                    final long folderDbId = getIntent().getLongExtra("id", 0);
                                    final int folderId = getIntent().getIntExtra("folderId", 0);
                                    // As with adding, the database row is removed only after the
                                    // server confirms.
                                    new RemoveAttachmentFromFolder(new TaskHelper.onRequestListener() {
                                        @Override
                                        public void onSucceeded(String... results) {
                                            // The entry is looked up by the long-pressed position
                                            // before the list is cleared; the list is then rebuilt
                                            // from the database with headers.
                                            long folderAttachmentId = fileList.get(position).getFolderAttachmentId();
                                            db.removeFolderAttachment(folderAttachmentId);
                                            fileList.clear();
                                            fileList.addAll(sortFiles(db.getFolderFiles(folderDbId)));
                                            fileAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailed() {
                                            Toast.makeText(FilesActivity.this, "An error occurred, please try again " +
                                                    "later", Toast.LENGTH_SHORT).show();
                                        }
                                    }).execute(String.valueOf(folderId), messageId, filename);
                                    break;
                            }
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            }

            @Override
            public void onLoadMore() {

            }
        });

        recyclerView.setAdapter(fileAdapter);

        // A custom folder with nothing cached locally is fetched from the server right away, which
        // shows the refresh spinner.
        if (fileList.size() == 0 && type.equals("custom")) {
            long id = getIntent().getLongExtra("id", 0);
            int folderId = getIntent().getIntExtra("folderId", 0);
            new LoadAttachments(id).execute(String.valueOf(folderId));
        }
    }

    // Inserts a date header entry before each run of files sharing the same day
    private List<File> sortFiles(List<File> fileList) {
        // Builds a new list and leaves the input untouched; an empty input gives an empty result.
        List<File> fileList2 = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            // Each date must match yyyy-MM-dd HH:mm:ss; otherwise Joda throws
            // IllegalArgumentException, which is not caught here.
            DateTime dt = dateTimeFormatter.parseDateTime(fileList.get(i).getDate());

            // The label is a two-digit day, the full month name from the default locale's
            // DateFormatSymbols, then the year. Day 5 of month 3 in year Y gives "05 ", the third
            // month name and ", Y". The month is shifted by one because Joda months run 1 to 12
            // and the array starts at 0.
            String dateText = String.format("%02d", dt.getDayOfMonth()) + " " + new DateFormatSymbols().getMonths()[dt.getMonthOfYear() - 1] + ", " + String.valueOf(dt.getYear());

            if (i > 0) {
                DateTime prevDt = dateTimeFormatter.parseDateTime(fileList.get(i - 1).getDate());
                String prevDateText = String.format("%02d", prevDt.getDayOfMonth()) + " " + new DateFormatSymbols().getMonths()[prevDt.getMonthOfYear() - 1] + ", " + String.valueOf(prevDt.getYear());

                // Only adjacent entries are compared, so each day gets a single header only if the
                // input is already ordered by date. For days A, A, B the output is header A, file,
                // file, header B, file.
                if (!dateText.equals(prevDateText)) {
                    File file = new File();
                    file.setDate(true);
                    file.setDateText(dateText);
                    fileList2.add(file);
                    fileList2.add(fileList.get(i));
                } else {
                    fileList2.add(fileList.get(i));
                }
            } else {
                // The first file always gets a header.
                File file = new File();
                file.setDate(true);
                file.setDateText(dateText);
                fileList2.add(file);

                fileList2.add(fileList.get(i));
            }
        }

        return fileList2;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                break;
        }

        return false;
    }

    /**
     * Fetches a custom folder's attachment list from the server and mirrors it into the local
     * folder links. id is the local folder row; the execute argument is the server folder number.
     */
    private class LoadAttachments extends AsyncTask<String, String, String> {
        private long id;

        public LoadAttachments(long id) {
            this.id = id;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Any exception becomes null, which onPostExecute treats as nothing to merge.
                return request.getFolderAttachments(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(String response) {
            // The spinner stops first, so it also stops on a failed or unparsable response.
            swipeRefreshLayout.setRefreshing(false);
            if (response != null) {
                try {
                    JSONObject data = new JSONObject(response);
                    if (!data.getBoolean("error")) {
                        JSONArray attachments = data.getJSONArray("attachments");
                        for (int i = 0; i < attachments.length(); i++) {
                            JSONObject obj = attachments.getJSONObject(i);
                            String mId = obj.getString("message_id");
                            String filename = obj.getString("filename");
                            long messageId = db.getMessageId(accountId, mId);

                            // Attachments whose message is not in the local database (getMessageId
                            // gives -1) are skipped, and existing links are not added twice, so
                            // repeated refreshes don't duplicate rows.
                            if (messageId != -1 && !db.hasFolderAttachment(id, messageId, filename)) {
                                db.addFolderAttachment(id, messageId, filename);
                            }
                        }

                        // The list reloads only when the server reports no error. A JSONException
                        // partway through keeps the rows already added but leaves the shown list
                        // unchanged.
                        fileList.clear();
                        fileList.addAll(sortFiles(db.getFolderFiles(id)));
                        fileAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the server folder number, the message id and the filename. The listener gets
     * onSucceeded only for a reply whose error flag is false, and onFailed for a null reply, a
     * true error flag or unparsable JSON.
     */
    private class RemoveAttachmentFromFolder extends AsyncTask<String, String, String> {
        private TaskHelper.onRequestListener listener;

        public RemoveAttachmentFromFolder(TaskHelper.onRequestListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                return request.removeAttachmentFromFolder(args[0], args[1], args[2]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                listener.onFailed();
                return;
            }
            try {
                JSONObject data = new JSONObject(response);
                if (!data.getBoolean("error")) {
                    listener.onSucceeded();
                } else {
                    listener.onFailed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailed();
            }
        }
    }

    /**
     * Logs an analytics event with no parameters after a file is added to a folder.
     */
    private void logAddToFolder() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("addFileToFolder", bundle);
    }
}
