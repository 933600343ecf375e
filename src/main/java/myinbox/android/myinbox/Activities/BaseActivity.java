/*
 * Shared activity base that loads preferences, the local DatabaseHelper, analytics, the saved
 * theme and the selected account before a subclass builds its screen, then offers thread and
 * attachment actions to subclasses. Thread actions (delete drafts, trash, star, unstar, archive,
 * move, snooze) change the local database first and then send a matching call through the
 * inherited request object, reporting back through onThreadListener or onMessageListener. Every
 * action works on accountId, which is read once in onCreate, so onCreate must have run before any
 * of them. Opening an attachment writes it into Downloads under the storage permission and hands
 * it to a viewer through a FileProvider URI. Snoozing queues each message of a thread with a
 * wake-up time and starts QueueService.
 */
package myinbox.android.myinbox.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import myinbox.android.myinbox.Adapters.FolderAdapter;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.FolderUpdate;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.Services.QueueService;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class BaseActivity extends TaskHelper {
    public PowerManager powerManager;
    /**
     * shared is the app's own "myinbox" preference file, which holds darkMode and selectedId;
     * prefs is the default preference file, kept separately.
     */
    public SharedPreferences shared, prefs;
    public DatabaseHelper db;
    public SearchManager searchManager;
    /**
     * Editor for shared only; its writes take effect only when a caller commits or applies them.
     */
    public SharedPreferences.Editor editor;
    /**
     * Attachment target chosen by the latest openAttachment call; it is reassigned on every call
     * and on each rename attempt.
     */
    private File file;
    /**
     * Snooze dialog state: snoozeThread resets it on every call, and its spinner, picker and OK
     * listeners all share it.
     */
    private boolean selectDateTimeVisible;
    private String snoozeTill, customDateTime;
    public boolean darkMode;
    /**
     * Account whose folders and threads every action here touches; it is 0 when no selectedId has
     * been saved.
     */
    public long accountId;
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        shared = getSharedPreferences("myinbox", MODE_PRIVATE);
        editor = shared.edit();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        db = new DatabaseHelper(this);
        // The theme is set before super.onCreate so that any layout a subclass inflates afterwards
        // uses it.
        darkMode = shared.getBoolean("darkMode", false);
        if(darkMode) setTheme(R.style.DarkAppTheme);

        accountId = shared.getLong("selectedId", 0);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        super.onCreate(savedInstanceState);
    }

    public boolean hasPermission(String permission){
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when the permission is missing. The answer comes back to
     * onRequestPermissionsResult with requestCode, such as 111 from openAttachment.
     */
    public void requestPermission(String permission, int requestCode){
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            shouldShowRequestPermissionRationale(permission);
        }
    }

    /**
     * Opens an attachment by one of three paths. A known filePath is shown as is. Otherwise, with
     * storage permission, the bytes come from data if it is given, or are downloaded by messageId
     * and attachmentId; they are written to a new file in Downloads, recorded with
     * updateAttachment, and then shown. Without the permission it only asks for it, so the user
     * has to open the attachment again afterwards.
     */
    public void openAttachment(String messageId, long attachmentRowId, String fileName, String fileType, String data, String attachmentId, String filePath){
        try {
            if(filePath != null) {
                file = new File(filePath);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority string must match the FileProvider declared for the app, and the
                // read-grant flag lets the chosen viewer read the content URI.
                Uri uri = FileProvider.getUriForFile(this, "myinbox.android.myinbox.fileprovider", file);
                intent.setDataAndType(uri, fileType);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Open with"));

            } else {

                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Only the last path segment of fileName is kept, so any directory parts are
                    // dropped and the file lands directly in Downloads.
                    String baseName = fileName != null ? new File(fileName).getName() : null;
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + baseName);

                    // Name clashes get a counter prefix: if report.pdf exists, the next try is
                    // (1)report.pdf, then (2)report.pdf, and so on until a free name turns up.
                    int count = 0;
                    while (file.exists()) {
                        count++;
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/(" + String.valueOf(count) + ")" + baseName);
                    }

                    // When createNewFile returns false, nothing is written or opened. An
                    // IOException thrown here goes to the outer catch.
                    if(file.createNewFile()) {

                        if(data != null){

                            try {
                                // Inline data is decoded with the standard Base64 alphabet, while
                                // the downloaded payload below uses the URL-safe one.
                                byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
                                // Append mode still writes from the start, because the file was
                                // just created empty.
                                try (OutputStream outputStream = new FileOutputStream(file, true)) {
                                    outputStream.write(decodedData);

                                    outputStream.flush();
                                }

                                // Stores the written path under attachmentRowId, which a later
                                // call can pass back as filePath to reopen the file without
                                // decoding again.
                                db.updateAttachment(attachmentRowId, file.getPath());

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = FileProvider.getUriForFile(this, "myinbox.android.myinbox.fileprovider", file);
                                intent.setDataAndType(uri, fileType);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, "Open with"));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {

                            // The download writes the file created for this call, even when
                            // another open has changed the field meanwhile.
                            final File file = this.file;
                            // The download is started with messageId and attachmentId. The
                            // listener writes and opens the file only when it succeeds.
                            new DownloadAttachment(new onRequestListener() {
                                @Override
                                public void onSucceeded(String... jsonData) {

                                    // Index 0 holds the Base64 payload.
                                    String data = jsonData[0];

                                    try {
                                        // URL-safe Base64 uses - and _ in place of + and /, so it
                                        // cannot share the decoder flag used for inline data.
                                        byte[] decodedData = Base64.decode(data, Base64.URL_SAFE);
                                        try (OutputStream outputStream = new FileOutputStream(file, true)) {
                                            outputStream.write(decodedData);
                                            outputStream.flush();
                                        }

                                        db.updateAttachment(attachmentRowId, file.getPath());

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // BaseActivity.this is needed here because inside the
                                        // listener, this refers to the anonymous class, not the
                                        // Context.
                                        Uri uri = FileProvider.getUriForFile(BaseActivity.this, "myinbox.android.myinbox.fileprovider", file);
                                        intent.setDataAndType(uri, fileType);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(intent, "Open with"));

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailed() {

                                }
                            }).execute(messageId, attachmentId);
                        }
                    }

                } else {
                    // Request code 111 marks this storage request in the permission result.
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 111);
                }
             }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the system reports an active network; it does not check that any server
     * can be reached.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager conMgr =  (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        return conMgr.getActiveNetworkInfo() != null;
    }

    /**
     * messageIds are matched against each draft's thread id, so they are thread ids. For each
     * match it removes the local draft record, then either that one message or the whole thread,
     * and then sends removeDraft. The listener fires once after the scan, whatever the server
     * replies.
     */
    public void deleteDrafts(List<String> messageIds, final onMessageListener listener){

        Folder folder = db.getFolder(accountId, "DRAFT");
        List<Message> messages = db.getFolderMessages(folder.getId());
        for(int i = 0; i < messages.size(); i++){
            Message message = messages.get(i);
            for(String messageId : messageIds) {
                if (message.getThreadId().equals(messageId)) {
                    // The message id, its row id and its draft id are read before the removals
                    // below, which use them.
                    String id = message.getMessageId();
                    long messageDBId = db.getMessageId(accountId, id);
                    String draftId = db.getDraftId(id);
                    db.removeDraft(draftId);

                    // When the thread has more than one message, only this draft message and its
                    // DRAFT folder link go, so the rest of the thread stays; a thread with a
                    // single message is removed entirely.
                    if (db.getThreadMessages(messageId, false).size() > 1) {
                        db.removeMessage(accountId, id);
                        db.removeMessageFromFolder(messageDBId, folder.getId());
                    } else {
                        db.removeThread(accountId, messageId);
                    }
                    // An exception while sending is printed and the loop goes on; the local
                    // changes above stay in place.
                    try {
                        request.removeDraft(draftId, new RequestHelper.RequestListener() {
                            @Override
                            public void onCompleted(String response) {

                            }

                            @Override
                            public void onFailed(String error) {

                            }
                        });
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        listener.onMessageMoved();
    }

    /**
     * Moves threads to TRASH. First, every folder that getThreadsFolders returns as selected loses
     * all the listed threads; then each thread is added to TRASH and trashThread is sent. If the
     * account has no TRASH folder, nothing changes, but onThreadsMoved is still called.
     */
    public void trashThread(List<String> messageIds, final onThreadListener listener){

        Folder folder = db.getFolder(accountId, "TRASH");

        if(folder != null) {

            List<Folder> threadFolders = db.getThreadsFolders(accountId, messageIds, true);

            for(Folder threadFolder : threadFolders){
                if(threadFolder.isSelected()){
                    for(String id : messageIds) {
                        db.removeThreadFromFolder(id, threadFolder.getId());
                    }
                }
            }

            // The local add happens before each request, so the local lists show the thread in
            // TRASH whatever the request's outcome.
            for (String id : messageIds) {
                db.addThreadToFolder(id, folder.getId());
                try {
                    request.trashThread(id, new RequestHelper.RequestListener() {
                        @Override
                        public void onCompleted(String response) {

                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onThreadsMoved();

    }

    /**
     * Adds each thread to the local STARRED folder and sends a move with STARRED in the add list
     * and an empty remove list. Without a STARRED folder no thread changes, yet the listener still
     * fires.
     */
    public void starThread(List<String> messageIds, final onThreadListener listener){

        Folder folder = db.getFolder(accountId, "STARRED");

        if(folder != null) {
            for (String id : messageIds) {
                db.addThreadToFolder(id, folder.getId());
                try {

                    JSONArray removeFolderIds = new JSONArray();
                    JSONArray addFolderIds = new JSONArray();

                    addFolderIds.put("STARRED");

                    request.moveThread(id,  removeFolderIds, addFolderIds, new RequestHelper.RequestListener() {
                        @Override
                        public void onCompleted(String response) {

                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onThreadsMoved();
    }

    /**
     * Works like starThread in reverse: STARRED goes in the remove list and the add list stays
     * empty.
     */
    public void unstarThread(List<String> messageIds, final onThreadListener listener){

        Folder folder = db.getFolder(accountId, "STARRED");

        if(folder != null) {

            for (String id : messageIds) {
                db.removeThreadFromFolder(id, folder.getId());
                try {

                    JSONArray removeFolderIds = new JSONArray();
                    removeFolderIds.put("STARRED");
                    JSONArray addFolderIds = new JSONArray();

                    request.moveThread(id, removeFolderIds, addFolderIds, new RequestHelper.RequestListener() {
                        @Override
                        public void onCompleted(String response) {

                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onThreadsMoved();
    }

    /**
     * Archives by taking each thread out of every folder it belongs to, both locally and in the
     * request, and adding it to none. A thread with no folders gets no request at all.
     */
    public void archiveThread(List<String> messageIds, final onThreadListener listener){
        for (String id : messageIds) {

            List<Folder> threadFolders = db.getThreadFolders(accountId, id);
            if(threadFolders.size() > 0){
                JSONArray removeFolderIds = new JSONArray();

                for(Folder folder : threadFolders){
                    // The folder id string goes into the request, while the local row id from
                    // getId drives the database removal.
                    removeFolderIds.put(folder.getFolderId());
                    db.removeThreadFromFolder(id, folder.getId());
                }
                JSONArray addFolderIds = new JSONArray();

                try{
                    request.moveThread(id, removeFolderIds, addFolderIds, new RequestHelper.RequestListener() {
                        @Override
                        public void onCompleted(String response) {

                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        listener.onThreadsMoved();
    }

    /**
     * Shows a folder picker for the threads. Checking and unchecking only edit two pending lists,
     * and nothing changes until OK. OK applies the same remove and add sets to every thread,
     * locally and with one moveThread request per thread.
     */
    public void moveThread(List<String> messageIds, final onThreadListener listener){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_to_folder);

        final List<FolderUpdate> removeFromFolder = new ArrayList<>();
        final List<FolderUpdate> addToFolder = new ArrayList<>();

        // Positions passed to onCheck index into this list, so it must stay the same list the
        // adapter shows.
        final List<Folder> foldersList = db.getThreadsFolders(accountId, messageIds, false);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.folders);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        FolderAdapter adapter = new FolderAdapter(this, foldersList);
        adapter.setSelectionMode(true);
        adapter.setListener(new FolderAdapter.onItemClickListener() {
            @Override
            public void onClick(int position) {

            }

            @Override
            public void onCheck(int position, boolean checkValue) {

                long folderId = foldersList.get(position).getId();
                String folder = foldersList.get(position).getFolderId();

                // A check moves the folder from the remove list to the add list, and an uncheck
                // does the reverse, so toggling a folder twice cancels out. Finding the earlier
                // entry relies on FolderUpdate equality.
                if(checkValue){
                    removeFromFolder.remove(new FolderUpdate(folderId, folder));
                    addToFolder.add(new FolderUpdate(folderId, folder));
                } else {
                    addToFolder.remove(new FolderUpdate(folderId, folder));
                    removeFromFolder.add(new FolderUpdate(folderId, folder));
                }
            }
        });
        recyclerView.setAdapter(adapter);

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (String id : messageIds) {
                        JSONArray removeFolderIds = new JSONArray();
                        JSONArray addFolderIds = new JSONArray();
                        for (FolderUpdate folderUpdate : removeFromFolder) {
                            long folderId = folderUpdate.getId();
                            removeFolderIds.put(folderUpdate.getFolderId());
                            db.removeThreadFromFolder(id, folderId);
                        }

                        for (FolderUpdate folderUpdate : addToFolder) {
                            long folderId = folderUpdate.getId();
                            addFolderIds.put(folderUpdate.getFolderId());
                            db.addThreadToFolder(id, folderId);
                        }

                    try {
                        request.moveThread(id, removeFolderIds, addFolderIds, new RequestHelper.RequestListener() {
                            @Override
                            public void onCompleted(String response) {

                            }

                            @Override
                            public void onFailed(String error) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called once, after every thread's request has been issued; the empty callbacks
                // mean server results never reach it.
                listener.onThreadsMoved();
            }
        });
        dialog.show();
    }

    /**
     * Snoozes threads until a preset time or a picked date and time. The choice lives in
     * snoozeTill and customDateTime, which are reset here so a choice from an earlier dialog does
     * not carry over. OK works out the wake-up time; then, for each thread, it stores a snoozer,
     * queues the thread's messages for that time, removes the thread locally and starts
     * QueueService.
     */
    public void snoozeThread(List<String> messageIds, final onThreadListener listener){

        snoozeTill = "afternoon";
        selectDateTimeVisible = false;
        customDateTime = null;
        // Today's date is the date picker's starting value.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final Dialog dialog =  new Dialog(this);
        dialog.setContentView(R.layout.dialog_create_snoozer);
        TextView title = (TextView) dialog.findViewById(R.id.title);

        title.setText("Snooze thread");

        final LinearLayout selectDateTime = (LinearLayout) dialog.findViewById(R.id.selectDateTime);

        final TextView selectedDateTime = (TextView) dialog.findViewById(R.id.selectedDateTime);
        selectedDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking takes two steps: the date picker opens first, and its callback opens a
                // 24-hour time picker that starts at 08:00.
                DatePickerDialog dialog = new DatePickerDialog(BaseActivity.this, R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {

                        TimePickerDialog dialog = new TimePickerDialog(BaseActivity.this, R.style.datepicker, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                // DatePicker months count from 0, which matches the index into
                                // getMonths for the label.
                                selectedDateTime.setText(String.valueOf(day) + " " + new DateFormatSymbols().getMonths()[month] + " " + String.format("%02d", hour) + ":" + String.format("%02d", minute));

                                String yearStr = String.valueOf(year);
                                // Adding 1 gives the calendar month, so month index 2 becomes 03.
                                // The resulting string follows yyyy-MM-dd HH:mm:00, the pattern OK
                                // parses.
                                String monthStr = String.format("%02d", (month + 1));
                                String dayStr = String.format("%02d", day);
                                String hourStr = String.format("%02d", hour);
                                String minuteStr = String.format("%02d", minute);
                                customDateTime = yearStr + "-" + monthStr + "-" + dayStr + " " + hourStr + ":" + minuteStr + ":00";
                            }
                        }, 8, 0, true);
                        dialog.show();
                    }
                }, year, month, day);
                dialog.show();
            }
        });

        Spinner daySelector = (Spinner) dialog.findViewById(R.id.daySelector);
        ArrayAdapter daySelectorAdapter = ArrayAdapter.createFromResource(this, R.array.days, R.layout.spinner_item);
        daySelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySelector.setAdapter(daySelectorAdapter);

        Spinner tillSpinner = (Spinner) dialog.findViewById(R.id.till);
        ArrayAdapter tillAdapter = ArrayAdapter.createFromResource(this, R.array.snooze_thread_till, R.layout.spinner_item);
        tillAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tillSpinner.setAdapter(tillAdapter);
        tillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 to 4 of the snooze_thread_till array map to afternoon, tomorrow,
                // next-week, weekend and custom. Only custom shows the date-time row; the other
                // options hide it only after it has been shown once.
                switch (i) {
                    case 0:
                        snoozeTill = "afternoon";
                        if (selectDateTimeVisible) selectDateTime.setVisibility(View.GONE);
                        break;

                    case 1:
                        snoozeTill = "tomorrow";
                        if (selectDateTimeVisible) selectDateTime.setVisibility(View.GONE);
                        break;

                    case 2:
                        snoozeTill = "next-week";
                        if (selectDateTimeVisible) selectDateTime.setVisibility(View.GONE);
                        break;

                    case 3:
                        snoozeTill = "weekend";
                        if (selectDateTimeVisible) selectDateTime.setVisibility(View.GONE);
                        break;

                    case 4:
                        snoozeTill = "custom";
                        selectDateTimeVisible = true;
                        selectDateTime.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button okay = (Button) dialog.findViewById(R.id.ok);

        // Cancel also reports through onThreadsSnoozed, so callers get that callback whether or
        // not anything was snoozed.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onThreadsSnoozed();
            }
        });

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The wake-up time starts from the current local time and is then moved according
                // to the chosen option.
                DateTime later = DateTime.now();

                if (!snoozeTill.equals("custom")) {
                    if (snoozeTill.equals("afternoon")) {
                        // From 17:00 onward it moves to the next day: at 18:30 the result is 17:00
                        // tomorrow, while at 10:00 it stays at 17:00 today.
                        if (later.getHourOfDay() >= 17)
                            later = later.plusDays(1);

                        later = later.withTime(17, 0, 0, 0);

                    } else if (snoozeTill.equals("tomorrow")) {
                        // Tomorrow and next week both land on 08:00, one day or seven days ahead.
                        later = later.plusDays(1).withTime(8, 0, 0, 0);

                    } else if (snoozeTill.equals("next-week")) {
                        later = later.plusWeeks(1).withTime(8, 0, 0, 0);

                    } else if (snoozeTill.equals("weekend")) {
                        // Joda counts Monday as 1 and Saturday as 6, and withDayOfWeek stays
                        // inside the Monday-to-Sunday week. On a Wednesday this gives Saturday
                        // 08:00 of the same week; on Saturday or Sunday a week is added first, so
                        // Saturday gives the next Saturday and Sunday gives the Saturday six days
                        // later.
                        if (later.getDayOfWeek() >= 6)
                            later = later.plusWeeks(1);

                        later = later.withDayOfWeek(6).withTime(8, 0, 0, 0);

                    }
                } else {
                    // OK does nothing until a date and time are picked for a custom snooze.
                    if (customDateTime == null) return;
                    // The pattern matches the string built in onTimeSet, so the parsed time always
                    // has zero seconds.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    later = DateTime.parse(customDateTime, formatter);
                }

                for (String id : messageIds) {
                    // One analytics event is logged for each thread, carrying the chosen option.
                    logSnoozer("thread ID", snoozeTill);
                    // From Android M onward, a thread is snoozed only if the app is exempt from
                    // battery optimizations. Otherwise an alert offers the system settings, and
                    // the snooze dialog stays open for another try.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (powerManager.isIgnoringBatteryOptimizations(BaseActivity.this.getPackageName())) {
                            dialog.dismiss();
                            if(!snoozeTill.equals("custom")){
                                // Only the custom option stores the picked time with the snoozer;
                                // the presets store just their key.
                                db.addSnoozer(accountId, null, null, id, snoozeTill, null, null, null);
                            } else {
                                db.addSnoozer(accountId, null, null, id, snoozeTill, null, null, customDateTime);
                            }
                            List<Message> messages = db.getThreadMessages(id, false);
                            for (Message message : messages) {
                                // A message is queued only when messageInQueue returns -1, so a
                                // message already in the queue keeps its earlier time.
                                if (db.messageInQueue(accountId, message.getId()) == -1) {
                                    // The queue time uses the same yyyy-MM-dd HH:mm:ss format as
                                    // custom input; for example, the afternoon option yields a
                                    // string ending in 17:00:00.
                                    db.addToQueue(accountId, message.getId(), later.toString("yyyy-MM-dd HH:mm:ss"));
                                }
                            }
                            // The thread's messages are read and queued before the thread is
                            // removed here, since that list comes from this thread.
                            db.removeThread(accountId, id);

                            // QueueService is started after each thread, once the queue holds its
                            // new entries.
                            startService(new Intent(BaseActivity.this, QueueService.class));

                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this, R.style.AlertDialog)
                                    .setTitle("Action required")
                                    .setMessage("To snooze emails a background service is required, please allow us to run in the background.")
                                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Below Android M there is no battery-optimization exemption to check, so
                        // the same steps run directly.
                        dialog.dismiss();
                        if(!snoozeTill.equals("custom")){
                            db.addSnoozer(accountId, null, null, id, snoozeTill, null, null, null);
                        } else {
                            db.addSnoozer(accountId, null, null, id, snoozeTill, null, null, customDateTime);
                        }
                        List<Message> messages = db.getThreadMessages(id, false);
                        for (Message message : messages) {
                            if (db.messageInQueue(accountId, message.getId()) == -1) {
                                db.addToQueue(accountId, message.getId(), later.toString("yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                        db.removeThread(accountId, id);

                        startService(new Intent(BaseActivity.this, QueueService.class));
                    }

                }
                listener.onThreadsSnoozed();
            }
        });

        dialog.show();
    }

    /**
     * Splits long text into 4000-character pieces, since logcat cuts off a single entry at roughly
     * that size. For 9000 characters, chunkCount is 2 and the pieces are 0-4000, 4000-8000 and
     * 8000-9000, the last one taken by substring to the end.
     */
    public void log(String msg) {
        if(msg.length() > 4000) {
            Log.v("My Inbox", "sb.length = " + msg.length());
            int chunkCount = msg.length() / 4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= msg.length()) {
                    Log.v("My Inbox", msg.substring(4000 * i));
                } else {
                    Log.v("My Inbox", msg.substring(4000 * i, max));
                }
            }
        } else {
            Log.v("My Inbox", msg);

        }
    }

    /**
     * Sends a snooze analytics event with type and till as its parameters.
     */
    public void logSnoozer(String type, String snoozeTill) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("till", snoozeTill);
        firebaseAnalytics.logEvent("snooze", bundle);
    }

    /**
     * Callback for thread actions: trash, star, unstar, archive and move call onThreadsMoved, and
     * snoozeThread calls onThreadsSnoozed.
     */
    public interface onThreadListener {
        void onThreadsMoved();
        void onThreadsSnoozed();
    }

    /**
     * Used by deleteDrafts, which calls it once after its scan.
     */
    public interface onMessageListener {
        void onMessageMoved();
    }
}
