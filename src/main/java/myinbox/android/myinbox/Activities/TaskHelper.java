/*
 * Runs each mail-server request of the app off the UI thread and hands the outcome to a callback
 * supplied by the caller. The activity builds one RequestHelper in onCreate, and every nested
 * AsyncTask reads that shared field in doInBackground, so the tasks only work once the outer
 * activity has been created. Each task has the same two steps. First, doInBackground calls one
 * RequestHelper method and turns any exception into null. Then onPostExecute, on the UI thread,
 * parses the returned text as a JSON object. It calls onSucceeded with selected fields when
 * "error" is false and onFailed when it is true. A null result or a reply that cannot be parsed
 * leads to neither callback.
 */
package myinbox.android.myinbox.Activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.Attachment;
import myinbox.android.myinbox.Helpers.RequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task classes are inner, not static, classes, so each one needs an enclosing TaskHelper
 * instance, for example new SyncContacts(listener).execute() from inside the activity, because
 * they all read that instance's request field.
 */
public class TaskHelper extends AppCompatActivity {

    /**
     * Every task below shares this field. It stays null until onCreate runs. A task started before
     * then hits a NullPointerException in doInBackground, the catch turns it into null, and the
     * listener is never called.
     */
    public RequestHelper request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built after super.onCreate, once per creation of the activity. A recreated
        // activity gets a new helper, and the tasks of that new instance use it.
        request = new RequestHelper(this);
    }

    /**
     * This is the callback contract for all tasks. onSucceeded receives none, one, two or three
     * strings depending on the task. Exceptions and malformed JSON reach neither method, so a
     * caller waiting for a callback must cope with receiving nothing.
     */
    public interface onRequestListener {
        /**
         * The arguments are positional, and each task defines its own order. Tasks that report no
         * values call this with an empty array.
         */
        void onSucceeded(String ... args);
        /**
         * This runs on the UI thread from onPostExecute, and only when the reply parsed and its
         * "error" flag was true.
         */
        void onFailed();
    }

    /**
     * Fetches the contact list. It ignores any execute arguments and passes the "contacts" array
     * on as JSON text.
     */
    public class SyncContacts extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public SyncContacts(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.getContacts();
            } catch (Exception ex) {
                // Any exception thrown by the helper is only printed. Returning null makes
                // onPostExecute skip both callbacks.
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null here means doInBackground caught an exception, and nothing is reported to the
            // listener in that case.
            if (result != null) {
                try {
                    JSONObject contactsResponse = new JSONObject(result);
                    // getBoolean throws if the reply has no "error" key. That lands in the catch
                    // below and again calls neither method.
                    if (!contactsResponse.getBoolean("error")) {
                        // The array is serialized again, so the listener gets text such as
                        // [{...},{...}] and must parse it itself. An empty array arrives as "[]"
                        // and still counts as success.
                        String contact_data = contactsResponse.getJSONArray("contacts").toString();
                        syncListener.onSucceeded(contact_data);
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Loads one thread. The value for getThread must be the first execute argument.
     */
    public class GetThread extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public GetThread(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Calling execute() with no arguments makes params[0] throw
                // ArrayIndexOutOfBoundsException, which the catch turns into a silent null result.
                return request.getThread(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject messageGetResponse = new JSONObject(result);
                    if (!messageGetResponse.getBoolean("error")) {
                        // Only the "messages" array is forwarded, as JSON text, and the other
                        // fields of the reply are dropped. A missing array throws and skips both
                        // callbacks.
                        String messages_data = messageGetResponse.getJSONArray("messages").toString();
                        syncListener.onSucceeded(messages_data);
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Follows the same flow as SyncContacts but fetches the draft list. The execute arguments are
     * ignored.
     */
    public class SyncDrafts extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public SyncDrafts(onRequestListener listener){
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                return request.getDrafts();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject draftsResponse = new JSONObject(result);
                    if (!draftsResponse.getBoolean("error")) {
                        // A missing or non-array "drafts" value throws JSONException, so even a
                        // reply without an error then reaches neither callback.
                        JSONArray drafts = draftsResponse.getJSONArray("drafts");
                        syncListener.onSucceeded(drafts.toString());
                    } else {
                        syncListener.onFailed();
                    }

                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Sends the draft given by params[0] through sendDraft. Success carries no values.
     */
    public class SendDraft extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public SendDraft(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.sendDraft(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // String.valueOf keeps this log call valid when result is null, printing the word
            // null.
            Log.d("My Inbox", String.valueOf(result));
            if (result != null) {
                try {
                    JSONObject draftSendResponse = new JSONObject(result);
                    if (!draftSendResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Attaches files to a draft. The list comes in through the constructor because execute only
     * takes strings, and params[0] is passed as the first argument of attachToDraft.
     */
    public class AttachToDraft extends AsyncTask<String, String, String> {

        /**
         * The list is read on the background thread when doInBackground runs, not when the task is
         * built.
         */
        private List<Attachment> attachments;
        private onRequestListener syncListener;

        public AttachToDraft(onRequestListener listener, List<Attachment> _attachments) {
            syncListener = listener;
            attachments = _attachments;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.attachToDraft(params[0], attachments);
            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("My Inbox", String.valueOf(result));
            if (result != null) {
                try {
                    JSONObject attachmentPostResponse = new JSONObject(result);
                    if (!attachmentPostResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates an existing draft. The number of execute arguments chooses between two overloads of
     * RequestHelper.modifyDraft.
     */
    public class ModifyDraft extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public ModifyDraft(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String res;
                if (params.length < 8) {

                    res = request.modifyDraft(
                            params[0],
                            new JSONArray(params[1]), //to
                            new JSONArray(params[2]), //cc
                            new JSONArray(params[3]), //bcc
                            params[4], //subject
                            params[5]); //body

                } else {

                    // params[7] is split on the exact two-character separator of a comma followed
                    // by a space. "a.pdf, b.png" becomes two entries, "a.pdf,b.png" stays one, and
                    // an empty string gives a single empty entry.
                    res = request.modifyDraft(
                            params[0],
                            new JSONArray(params[1]), //to
                            new JSONArray(params[2]), //cc
                            new JSONArray(params[3]), //bcc
                            params[4], //subject
                            params[5], //body
                            params[6], //messageId
                            params[6], //InReplyTo
                            new JSONArray(params[7].split(", "))); //attachments
                }

                return res;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Logging happens before the null check, so a failed request still leaves a "null"
            // line in the log.
            Log.d("My Inbox", String.valueOf(result));

            if (result != null) {
                try {
                    JSONObject modifyDraftResponse = new JSONObject(result);
                    if (!modifyDraftResponse.getBoolean("error")) {
                        // The listener gets id, message_id and thread_id in that order. Any of the
                        // three keys missing throws and skips both callbacks.
                        String id = modifyDraftResponse.getString("id");
                        String message_id = modifyDraftResponse.getString("message_id");
                        String thread_id = modifyDraftResponse.getString("thread_id");
                        syncListener.onSucceeded(id, message_id, thread_id);
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Creates a new draft. There is no leading draft argument as in ModifyDraft, so recipients
     * start at index 0 and every later field moves down by one.
     */
    public class CreateDraft extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public CreateDraft(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String res;

                // Five to seven arguments use the short overload with indices 0 to 4. Eight or
                // more also pass indices 5 and 6 and the list split from index 7 on ", ". Fewer
                // than five throw and give null.
                if (params.length < 8) {
                    res = request.createDraft(
                            new JSONArray(params[0]), //to
                            new JSONArray(params[1]), //cc
                            new JSONArray(params[2]), //bcc
                            params[3], //subject
                            params[4]); //body
                } else {
                    // The raw recipient text is logged before parsing, so malformed input shows in
                    // the log even when the JSONArray constructor then throws.
                    Log.d("My Inbox", "Recipients: " + params[0]);
                    res = request.createDraft(
                            new JSONArray(params[0]), //to
                            new JSONArray(params[1]), //cc
                            new JSONArray(params[2]), //bcc
                            params[3], //subject
                            params[4], //body
                            params[5], //message id
                            params[6], //In reply to
                            new JSONArray(params[7].split(", ")));
                }

                return res;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("My Inbox", String.valueOf(result));

            if (result != null) {
                try {
                    JSONObject draftCreateResponse = new JSONObject(result);
                    if (!draftCreateResponse.getBoolean("error")) {
                        // This reports the same id, message_id and thread_id triple as
                        // ModifyDraft, so one listener implementation can handle both tasks.
                        String id = draftCreateResponse.getString("id");
                        String message_id = draftCreateResponse.getString("message_id");
                        String thread_id = draftCreateResponse.getString("thread_id");
                        syncListener.onSucceeded(id, message_id, thread_id);
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Sends a new message directly, with the same argument layout and length rule as CreateDraft.
     */
    public class SendMessage extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public SendMessage(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String res;
                // Here too, five to seven arguments select the short overload and eight or more
                // add the two extra values and the attachment list split from params[7].
                if (params.length < 8) {
                    res = request.sendMessage(
                            new JSONArray(params[0]), //to
                            new JSONArray(params[1]), //cc
                            new JSONArray(params[2]), //bcc
                            params[3], //subject
                            params[4]); //body
                } else {
                    res = request.sendMessage(
                            new JSONArray(params[0]), //to
                            new JSONArray(params[1]), //cc
                            new JSONArray(params[2]), //bcc
                            params[3], //subject
                            params[4], //body
                            params[5], //message id
                            params[6], //In reply to
                            new JSONArray(params[7].split(", ")) //attachments
                    );
                }

                return res;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject messageSendResponse = new JSONObject(result);
                    if (!messageSendResponse.getBoolean("error")) {
                        // Unlike the draft tasks, success hands over the whole "message" object as
                        // JSON text rather than separate ids. A missing object throws and skips
                        // both callbacks.
                        JSONObject message = messageSendResponse.getJSONObject("message");
                        syncListener.onSucceeded(message.toString());
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Removes the draft given in params[0] through removeDraft. Success carries no values.
     */
    public class DeleteDraft extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public DeleteDraft(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.removeDraft(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The raw reply is logged before it is checked, including the "null" case after an
            // exception.
            Log.d("My Inbox", String.valueOf(result));
            if (result != null) {
                try {
                    JSONObject draftDeleteResponse = new JSONObject(result);
                    if (!draftDeleteResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Deletes the thread given in params[0] through deleteThread, whereas TrashThread uses
     * trashThread. Success carries no values.
     */
    public class DeleteThread extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public DeleteThread(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.deleteThread(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject threadDeleteResponse = new JSONObject(result);
                    if (!threadDeleteResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Moves a thread. params[0] is passed as it is, and params[1] and params[2] must each be JSON
     * array text, for example execute(id, "[\"x\"]", "[]").
     */
    public class MoveToFolder extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public MoveToFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Both array texts are parsed here on the background thread. A parse failure is
                // caught below like any helper error.
                return request.moveThread(params[0], new JSONArray(params[1]), new JSONArray(params[2]));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Concatenation prints "Moved: null" when the request failed, so this log line appears
            // either way.
            Log.d("My Inbox", "Moved: " + result);
            if (result != null) {
                try {
                    JSONObject moveResponse = new JSONObject(result);
                    if (!moveResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Sends the thread given in params[0] to trashThread. Success carries no values.
     */
    public class TrashThread extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public TrashThread(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.trashThread(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject threadTrashResponse = new JSONObject(result);
                    if (!threadTrashResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes params[0] and params[1] unchanged to modifyFolder. Both must be present, or the index
     * error ends the task without a callback.
     */
    public class ModifyFolder extends AsyncTask<String, String, String>{

        private onRequestListener syncListener;

        public ModifyFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.modifyFolder(params[0], params[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject folderModifyResponse = new JSONObject(result);
                    if (!folderModifyResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Calls removeFolder with params[0]. Success carries no values.
     */
    public class RemoveFolder extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public RemoveFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.removeFolder(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject folderDeleteResponse = new JSONObject(result);
                    if (!folderDeleteResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a folder from params[0] and reports only the new "id" value from the reply.
     */
    public class CreateFolder extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public CreateFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.createFolder(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("My Inbox", String.valueOf(result));
            if (result != null) {
                try {
                    JSONObject folderCreateResponse = new JSONObject(result);
                    if (!folderCreateResponse.getBoolean("error")) {
                        // getString hands the id to the listener as text. A missing "id" key
                        // throws, and neither callback runs.
                        String id = folderCreateResponse.getString("id");
                        syncListener.onSucceeded(id);
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Calls deleteAttachmentFolder with params[0], handling the reply the same way as
     * RemoveFolder.
     */
    public class RemoveAttachmentFolder extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public RemoveAttachmentFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.deleteAttachmentFolder(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject folderDeleteResponse = new JSONObject(result);
                    if (!folderDeleteResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards three string arguments, in order, to moveAttachmentToFolder. A call with fewer than
     * three ends without a callback.
     */
    public class AddAttachmentToFolder extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public AddAttachmentToFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.moveAttachmentToFolder(params[0], params[1], params[2]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("My Inbox", String.valueOf(result));
            if (result != null) {
                try {
                    JSONObject attachmentPutResponse = new JSONObject(result);
                    if (!attachmentPutResponse.getBoolean("error")) {
                        syncListener.onSucceeded();
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Fetches an attachment using two execute arguments and reports its content and size.
     */
    public class DownloadAttachment extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public DownloadAttachment(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.getAttachment(params[0], params[1]);
            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject attachmentResponse = new JSONObject(result);
                    if (!attachmentResponse.getBoolean("error")) {
                        // The file content arrives as a string field of the JSON reply, so the
                        // whole file is held in memory as text before the listener sees it.
                        String fileData = attachmentResponse.getString("data");
                        int size = attachmentResponse.getInt("size");
                        // The integer size is turned into text to fit the string-only callback. A
                        // size of 2048 arrives as "2048" in the second argument, and the listener
                        // must parse it back.
                        syncListener.onSucceeded(fileData, String.valueOf(size));
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Creates an attachment folder named by params[0] and reports the new folder's id and name.
     */
    public class CreateAttachmentFolder extends AsyncTask<String, String, String> {

        private onRequestListener syncListener;

        public CreateAttachmentFolder(onRequestListener listener) {
            syncListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return request.createAttachmentFolder(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("My Inbox", "Response: " + result);
            if (result != null) {
                try {
                    JSONObject attachmentFolderCreateResponse = new JSONObject(result);
                    if(!attachmentFolderCreateResponse.getBoolean("error")) {
                        // The new folder is nested under "folder". Its numeric id is converted to
                        // text, so id 7 with name "Docs" reaches the listener as ("7", "Docs").
                        JSONObject folder = attachmentFolderCreateResponse.getJSONObject("folder");
                        int id = folder.getInt("id");
                        String folderName = folder.getString("name");
                        syncListener.onSucceeded(String.valueOf(id), folderName);
                    } else {
                        syncListener.onFailed();
                    }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }
    }
}
