/*
 * Runs a first sync for one account. Five background tasks fetch folders, attachment folders,
 * inbox threads, contacts and drafts in a fixed chain. Each one stores its results in the local
 * database and swaps its row's spinner for a done icon. A task's onPostExecute starts the next
 * task only when the response is non-null, parses, and has a false "error" flag; a null response,
 * a JSONException or a true flag stops the chain with that spinner still showing. All tasks share
 * the activity's account id, RequestHelper, DatabaseHelper and preferences editor, and the last
 * one marks the account synced and opens MainActivity.
 */
package myinbox.android.myinbox.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends AppCompatActivity {

    /**
     * Read from the launching intent and passed to every database insert except drafts; it also
     * prefixes the preference keys, so a missing extra syncs everything under account 0.
     */
    private long accountId;
    private RequestHelper request;
    private DatabaseHelper db;
    /**
     * Both point at the private "myinbox" preferences file; the one editor is reused by
     * GetMessages and GetDrafts, and each apply() writes in the background.
     */
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    /**
     * Each sync step has a row container, made visible in that task's onPreExecute, plus a spinner
     * hidden and a done icon shown once the step succeeds.
     */
    private LinearLayout folders, attachmentFolders, messages, contacts, drafts;
    private ProgressBar foldersLoading, attachmentFoldersLoading, messagesLoading, contactsLoading, draftsLoading;
    private ImageView foldersDone, attachmentFoldersDone, messagesDone, contactsDone, draftsDone;

    /**
     * Binds every step's views before starting the chain, because each task's onPreExecute touches
     * its row as soon as it is executed.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        accountId = intent.getLongExtra("accountId", 0);

        request = new RequestHelper(this);
        db = new DatabaseHelper(this);

        shared = getSharedPreferences("myinbox", Context.MODE_PRIVATE);
        // A single editor is created here and shared, so the tasks' puts go through the same
        // instance.
        editor = shared.edit();

        folders = (LinearLayout) findViewById(R.id.folders);
        foldersLoading = (ProgressBar) findViewById(R.id.foldersLoading);
        foldersDone = (ImageView) findViewById(R.id.foldersDone);
        attachmentFolders = (LinearLayout) findViewById(R.id.attachmentFolders);
        attachmentFoldersLoading = (ProgressBar) findViewById(R.id.attachmentFolderLoading);
        attachmentFoldersDone = (ImageView) findViewById(R.id.attachmentFoldersDone);
        messages = (LinearLayout) findViewById(R.id.messages);
        messagesLoading = (ProgressBar) findViewById(R.id.messagesLoading);
        messagesDone = (ImageView) findViewById(R.id.messagesDone);
        contacts = (LinearLayout) findViewById(R.id.contacts);
        contactsLoading = (ProgressBar) findViewById(R.id.contactsLoading);
        contactsDone = (ImageView) findViewById(R.id.contactsDone);
        drafts = (LinearLayout) findViewById(R.id.drafts);
        draftsLoading = (ProgressBar) findViewById(R.id.draftsLoading);
        draftsDone = (ImageView) findViewById(R.id.draftsDone);

        // Starts the chain here; every later step is launched from the previous task's
        // onPostExecute, so only one task runs at a time.
        new GetFolders().execute();
    }

    /**
     * First step: loads the account's folders, which GetMessages later looks up by title when
     * linking threads to folders.
     */
    private class GetFolders extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Stays null if the request throws; onPostExecute treats null as a failed step and
            // starts nothing further.
            String response = null;

            try {
                response = request.getFolders();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        /**
         * Runs on the main thread before doInBackground, so the row appears while the request is
         * in flight.
         */
        @Override
        protected void onPreExecute() {
            folders.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d("My Inbox", "Response: " + response);

            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    // getBoolean throws JSONException when "error" is missing, which is caught
                    // below and also ends the chain.
                    if (!responseJson.getBoolean("error")) {
                        JSONArray foldersArray = responseJson.getJSONArray("folders");

                        for (int i = 0; i < foldersArray.length(); i++) {
                            JSONObject folder = foldersArray.getJSONObject(i);

                            String id = folder.getString("id");
                            String name = folder.getString("name");
                            int totalUnread = folder.getInt("total_unread");
                            String visibility = folder.getString("visibility");

                            // Folder ids are kept as strings here, unlike attachment folder ids,
                            // which are read as ints.
                            db.addFolder(accountId, id, name, totalUnread, visibility);
                        }

                        foldersLoading.setVisibility(View.GONE);
                        foldersDone.setVisibility(View.VISIBLE);

                        // Launched only after every folder row is written, so the title lookups in
                        // GetMessages can find them.
                        new GetAttachmentFolders().execute();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Second step: stores each attachment folder's integer id and name for the account.
     */
    private class GetAttachmentFolders extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = null;

            try {
                response = request.getAttachmentFolders();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            attachmentFolders.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    if (!responseJson.getBoolean("error")) {
                        JSONArray attachmentFoldersArray = responseJson.getJSONArray("folders");

                        for (int i = 0; i < attachmentFoldersArray.length(); i++) {
                            JSONObject folder = attachmentFoldersArray.getJSONObject(i);

                            int id = folder.getInt("id");
                            String name = folder.getString("name");

                            db.addAttachmentFolder(accountId, id, name);
                        }

                        try {
                            // This runs in onPostExecute, so it holds the main thread for half a
                            // second before the icons swap; an interrupt skips the swap and the
                            // next step.
                            Thread.sleep(500);

                            attachmentFoldersLoading.setVisibility(View.GONE);
                            attachmentFoldersDone.setVisibility(View.VISIBLE);

                            new GetMessages().execute();
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Third step: fetches inbox threads and stores each message, its folder links and its
     * attachments, then one summary row per thread.
     */
    private class GetMessages extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = null;

            try {
                // Passes 100 and a one-element label array holding "INBOX"; any exception leaves
                // the response null.
                response = request.getThreads(100, new String[]{"INBOX"});
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            messages.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    JSONObject responseJSON = new JSONObject(response);

                    if (!responseJSON.getBoolean("error")) {
                        // A reply without a token gives null; a JSON null one is kept as "null".
                        String nextPageToken = responseJSON.optString("next_page_token", null);

                        // The stored token is only overwritten when the reply carries one;
                        // otherwise any earlier value stays.
                        if (nextPageToken != null) {
                            // Stored per account, like "<id>-synced", e.g. "42-inboxNextPageToken".
                            editor.putString(accountId + "-inboxNextPageToken", nextPageToken);
                            editor.apply();
                        }

                        JSONArray threadsArray = responseJSON.getJSONArray("threads");

                        for (int i = 0; i < threadsArray.length(); i++) {
                            // Reset for each thread; its first entry becomes the thread's
                            // first-message row id in addThread.
                            List<Long> messageRowIds = new ArrayList<>();

                            JSONObject thread = threadsArray.getJSONObject(i);
                            JSONArray threadMessagesArray = thread.getJSONArray("messages");

                            for (int j = 0; j < threadMessagesArray.length(); j++) {
                                JSONObject message = threadMessagesArray.getJSONObject(j);

                                String messageId = message.getString("id");
                                String threadId = message.getString("thread_id");
                                // Logs the thread id, despite the label.
                                Log.d("My Inbox", "Message Id: " + threadId);
                                String historyId = message.getString("history_id");
                                String internetMessageId = message.getString("message_id");
                                String recipients = message.getJSONArray("recipients").toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace("\"", "")
                                        .replace("\\", "");
                                String cc = message.getJSONArray("cc").toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace("\"", "")
                                        .replace("\\", "");
                                String bcc = message.getJSONArray("bcc").toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace("\"", "")
                                        .replace("\\", "");
                                String senders = message.getJSONArray("senders").toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace("\"", "")
                                        .replace("\\", "");
                                // Optional field; a message without it is stored with a null
                                // subject.
                                String subject = null;

                                if (message.has("subject")) {
                                    subject = message.getString("subject");
                                }

                                String snippet = message.getString("snippet");
                                String body = message.getString("body");

                                String receivedAtString = message.getString("received_at");
                                // The server time is parsed as UTC with this exact pattern; a
                                // value in another format makes parseDateTime throw
                                // IllegalArgumentException, which this method does not catch.
                                DateTime receivedAt = DateTimeFormat
                                        .forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC()
                                        .parseDateTime(receivedAtString);
                                // Uses the device's default zone, so a 14:00:00 UTC message shows
                                // as 16:00:00 on a device in a UTC+2 zone.
                                DateTimeZone localTimezone = DateTimeZone.forID(TimeZone.getDefault().getID());
                                DateTime converted;

                                try {
                                    converted = new DateTime(receivedAt, localTimezone);
                                }
                                catch (IllegalArgumentException e) {
                                    e.printStackTrace();

                                    if (localTimezone.isLocalDateTimeGap(receivedAt.toLocalDateTime())) {
                                        receivedAt = receivedAt.withHourOfDay(3);
                                    }

                                    converted = new DateTime(receivedAt, localTimezone);
                                }

                                // Stored as local wall-clock text with no zone, in the same layout
                                // the server sent.
                                String convertedString = converted.toString("yyyy-MM-dd HH:mm:ss");

                                // The returned row id ties the message's folder links and
                                // attachments to this row.
                                long messageRowId = db.addMessage(accountId, messageId, historyId, threadId, internetMessageId, senders, cc,
                                        bcc, recipients, subject, snippet, body, convertedString);

                                messageRowIds.add(messageRowId);

                                JSONArray messageFoldersArray = message.getJSONArray("folders");

                                // Each folder title is matched against folders saved by
                                // GetFolders; titles with no stored folder are skipped silently.
                                for (int k = 0; k < messageFoldersArray.length(); k++) {
                                    String folderTitle = messageFoldersArray.getString(k);

                                    Folder folder = db.getFolder(accountId, folderTitle);

                                    if (folder != null) {
                                        db.addThreadToFolder(threadId, messageRowId, folder.getId());
                                    }
                                }

                                JSONArray attachmentsArray = message.getJSONArray("attachments");

                                for (int k = 0; k < attachmentsArray.length(); k++) {
                                    JSONObject attachment = attachmentsArray.getJSONObject(k);

                                    // An attachment carries either a server id or inline data;
                                    // when both keys exist only the id is kept, and when neither
                                    // does both stay null.
                                    String attachmentId = null;
                                    String attachmentData = null;

                                    if (attachment.has("id")) {
                                        attachmentId = attachment.getString("id");
                                    }
                                    else if (attachment.has("data")) {
                                        attachmentData = attachment.getString("data");
                                    }

                                    String filename = attachment.getString("filename");
                                    String contentType = attachment.getString("content_type");
                                    int size = attachment.getInt("size");

                                    // Content id is optional and stays null when absent.
                                    String cid = null;

                                    if (attachment.has("cid")) {
                                        cid = attachment.getString("cid");
                                    }

                                    db.addAttachment(accountId, attachmentId, messageRowId, filename, attachmentData, size, contentType, cid);
                                }
                            }

                            // The thread summary comes from the first message; an empty messages
                            // array makes this throw JSONException, which stops the chain after
                            // earlier threads were already written.
                            JSONObject threadDetails = threadMessagesArray.getJSONObject(0);
                            String threadId = threadDetails.getString("thread_id");
                            String subject = null;

                            if (threadDetails.has("subject")) {
                                subject = threadDetails.getString("subject");
                            }

                            String snippet = threadDetails.getString("snippet");
                            String senders = threadDetails.getJSONArray("senders").toString()
                                    .replace("[", "")
                                    .replace("]", "")
                                    .replace("\"", "")
                                    .replace("\\", "");
                            // Kept as the raw UTC string from the server, unlike the per-message
                            // times above, which were converted to local time.
                            String receivedAt = threadDetails.getString("received_at");

                            // The last array entry is taken as the newest, e.g. with three
                            // messages index 2 supplies the latest time and history id.
                            JSONObject mostRecentMessage = threadMessagesArray.getJSONObject(threadMessagesArray.length() - 1);
                            String mostRecentMessageReceivedAt = mostRecentMessage.getString("received_at");
                            String mostRecentHistoryId = mostRecentMessage.getString("history_id");

                            db.addThread(accountId, threadId, messageRowIds.get(0), subject, snippet, senders, receivedAt,
                                    mostRecentMessageReceivedAt, mostRecentHistoryId);
                        }

                        messagesLoading.setVisibility(View.GONE);
                        messagesDone.setVisibility(View.VISIBLE);

                        new GetContacts().execute();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fourth step: stores each contact's name, email address and picture for the account.
     */
    private class GetContacts extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = null;

            try {
                response = request.getContacts();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            contacts.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    JSONObject responseJSON = new JSONObject(response);

                    if (!responseJSON.getBoolean("error")) {
                        JSONArray contactsArray = responseJSON.getJSONArray("contacts");

                        for (int i = 0; i < contactsArray.length(); i++) {
                            JSONObject contact = contactsArray.getJSONObject(i);

                            String fullName = contact.getString("full_name");
                            String emailAddress = contact.getString("email_address");
                            // All three keys are required; a contact missing one throws
                            // JSONException, and the contacts already added stay stored.
                            String profilePicture = contact.getString("profile_picture");

                            db.addContact(accountId, fullName, emailAddress, profilePicture);
                        }

                        contactsLoading.setVisibility(View.GONE);
                        contactsDone.setVisibility(View.VISIBLE);

                        new GetDrafts().execute();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Final step: stores drafts, marks the account synced, and hands over to the main screen.
     */
    private class GetDrafts extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = null;

            try {
                response = request.getDrafts();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            drafts.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    JSONObject responseJSON = new JSONObject(response);

                    if (!responseJSON.getBoolean("error")) {
                        JSONArray draftsArray = responseJSON.getJSONArray("drafts");

                        for (int i = 0; i < draftsArray.length(); i++) {
                            JSONObject draft = draftsArray.getJSONObject(i);

                            String id = draft.getString("id");
                            String messageId = draft.getString("message_id");

                            // Only the draft id and its message id are passed; no account id is
                            // stored with drafts here.
                            db.addDraft(id, messageId);
                        }

                        draftsLoading.setVisibility(View.GONE);
                        draftsDone.setVisibility(View.VISIBLE);

                        // Written only when all five steps succeed, e.g. key "42-synced" for
                        // account 42.
                        editor.putBoolean(String.valueOf(accountId) + "-synced", true);
                        editor.apply();

                        Intent intent = new Intent(SyncActivity.this, MainActivity.class);
                        startActivity(intent);

                        // Closing this activity keeps Back on MainActivity from returning to the
                        // sync screen.
                        finish();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
