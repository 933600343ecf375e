/*
 * Shows one conversation thread as a scrolling list of messages, lets the user reply inline or
 * open the full composer, and applies thread-level actions from the toolbar menu. onCreate reads
 * the thread id and state flags from the launching intent and, when the thread arrives unopened,
 * removes its UNREAD label on the server. It loads the messages from the local database into a
 * list that ThreadAdapter shares, and gathers reply addresses and reference ids from every
 * message. A broadcast receiver reloads that list when a "newmessage" broadcast brings more
 * messages. send posts a reply, then stores the returned message, its attachments and folder links
 * locally before appending it to the shared list; menu actions call inherited helpers and update
 * the flags that onPrepareOptionsMenu reads.
 */
package myinbox.android.myinbox.Activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Adapters.FileCategoryAdapter;
import myinbox.android.myinbox.Adapters.ThreadAdapter;
import myinbox.android.myinbox.Dataclasses.Account;
import myinbox.android.myinbox.Dataclasses.Attachment;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadActivity extends BaseActivity {
    private ThreadAdapter adapter;
    private BroadcastReceiver msgReceiver;
    /**
     * The same list object is handed to ThreadAdapter, so any change to it must be followed by an
     * adapter notify call or the view falls out of step.
     */
    private List<Message> thread;
    /**
     * references gets every message's RFC id in thread order; recipients is kept free of
     * duplicates, while ccRecipients and bccRecipients can hold repeats.
     */
    private ArrayList<String> references, recipients, ccRecipients, bccRecipients;
    private String threadId, folderId, snoozeTill, customDateTime;
    /**
     * These flags mirror the thread's state as passed in the intent; the menu callbacks update
     * them and onPrepareOptionsMenu reads them.
     */
    private boolean isDraft, inTrash, isStarred, isArchived, isOpened, selectDateTimeVisible;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);
        // The account named by the intent, when there is one, is the one whose address is left
        // out of the reply recipients below.
        final Account account = db.getAccount(getIntent().getLongExtra("accountId", accountId));
        references = new ArrayList<>();
        recipients = new ArrayList<>();
        ccRecipients = new ArrayList<>();
        bccRecipients = new ArrayList<>();
        // -1 marks "no account in the intent"; only a real id replaces the inherited accountId and
        // is stored through the shared editor as the selected account.
        long intentAccountId = getIntent().getLongExtra("accountId", -1);
        if (intentAccountId != -1) {
            this.accountId = intentAccountId;
            Account intentAccount = db.getAccount(this.accountId);
            if (intentAccount != null) {
                editor.putLong("selectedId", intentAccount.getId());
                editor.putInt("selectedAccountId", intentAccount.getAccountId());
                editor.apply();
            }
        }
        threadId = getIntent().getStringExtra("threadId");
        folderId = getIntent().getStringExtra("folderId");
        isDraft = getIntent().getBooleanExtra("isDraft", false);
        inTrash = getIntent().getBooleanExtra("inTrash", false);
        isStarred = getIntent().getBooleanExtra("isStarred", false);
        isArchived = getIntent().getBooleanExtra("isArchived", false);
        // Defaults to true, so the thread is marked read only when the caller explicitly says it
        // was not opened.
        isOpened = getIntent().getBooleanExtra("isOpened", true);
        if (!isOpened) {
            // The request removes only the UNREAD label (the add list is empty); the local UNREAD
            // folder link is dropped only after the server confirms, and a failure leaves local
            // state unchanged.
            JSONArray removeLabelIds = new JSONArray();
            removeLabelIds.put("UNREAD");
            JSONArray addLabelIds = new JSONArray();
            new TaskHelper.MoveToFolder(new TaskHelper.onRequestListener() {
                @Override
                public void onSucceeded(String... results) {
                    Folder unread = db.getFolder(ThreadActivity.this.accountId, "UNREAD");
                    if (unread != null) {
                        db.removeThreadFromFolder(threadId, unread.getId());
                    }
                }

                @Override
                public void onFailed() {

                }
            }).execute(threadId, removeLabelIds.toString(), addLabelIds.toString());
        }
        // blockImages is used both for the database query and for replies appended later, so every
        // message in the list shares the same setting.
        String subject = getIntent().getStringExtra("subject");
        final boolean blockImages = getIntent().getBooleanExtra("blockImages", false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(subject);
        // The thread must hold at least one message, because the first one is expanded right away.
        thread = db.getThreadMessages(threadId, blockImages);
        thread.get(0).setFoldedOut(true);
        final RecyclerView messages = (RecyclerView) findViewById(R.id.messages);
        messages.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messages.setLayoutManager(linearLayoutManager);
        adapter = new ThreadAdapter(this, thread, request, db);
        adapter.setDarkMode(darkMode);
        adapter.setListener(new ThreadAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {

            }

            @Override
            public void onItemLongClick(int position) {

            }

            @Override
            public void onProfileClick(int position) {
                Intent intent = new Intent(ThreadActivity.this, ProfileActivity.class);
                // Only the first comma-separated sender is used; when it has the form "Name
                // <address>", the part between the angle brackets is taken as the address.
                String emailAddress = thread.get(position).getSenders().split(",")[0];
                if (emailAddress.contains("<")) {
                    emailAddress = emailAddress.substring(emailAddress.indexOf("<") + 1, emailAddress.indexOf(">"));
                }
                intent.putExtra("emailAddress", emailAddress);
                intent.putExtra("fullName", thread.get(position).getName());
                intent.putExtra("profilePicture", thread.get(position).getProfilePicture());
                startActivity(intent);
            }

            @Override
            public void onAttachmentClick(int position, long id, String name, String type, String data, String attachmentId, String path) {
                String messageId = thread.get(position).getMessageId();
                openAttachment(messageId, id, name, type, data, attachmentId, path);
            }

            @Override
            public void onAttachmentLongClick(int position, final long id, final long msgId, final String name, final String type, final String data, final String attachmentId, final String path, View view) {
                final String messageId = thread.get(position).getMessageId();
                PopupMenu popup = new PopupMenu(ThreadActivity.this, view);
                popup.inflate(R.menu.menu_attachment);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.download:
                                openAttachment(messageId, id, name, type, data, attachmentId, path);
                                break;
                            case R.id.addToFolder:
                                // The dialog's ok and cancel buttons are hidden, so tapping a
                                // folder row is the only way to choose one; the tap also closes
                                // the dialog.
                                final Dialog dialog = new Dialog(ThreadActivity.this);
                                dialog.setContentView(R.layout.dialog_add_to_folder);
                                final List<Category> categories = db.getAttachmentFolders(accountId);
                                RecyclerView listView = (RecyclerView) dialog.findViewById(R.id.folders);
                                listView.setHasFixedSize(true);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ThreadActivity.this);
                                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                listView.setLayoutManager(linearLayoutManager);
                                final FileCategoryAdapter adapter = new FileCategoryAdapter(ThreadActivity.this, categories);
                                adapter.setRemoveable(false);
                                adapter.setListener(new FileCategoryAdapter.onItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        dialog.dismiss();
                                        // categoryId is the local row id used for the database
                                        // record, while this local folderId (which hides the field
                                        // of the same name) is the remote id sent to the task; the
                                        // local record is added only on success.
                                        final long categoryId = categories.get(position).getId();
                                        int folderId = categories.get(position).getFolderId();
                                        new TaskHelper.AddAttachmentToFolder(new TaskHelper.onRequestListener() {
                                            @Override
                                            public void onSucceeded(String... results) {
                                                db.addFolderAttachment(categoryId, msgId, name);
                                            }

                                            @Override
                                            public void onFailed() {
                                                Toast.makeText(ThreadActivity.this, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
                                            }
                                        }).execute(String.valueOf(folderId), messageId, name);
                                    }

                                    @Override
                                    public void onCheck(int position, boolean isChecked) {

                                    }

                                    @Override
                                    public void onRemove(int position) {

                                    }
                                });
                                listView.setAdapter(adapter);
                                Button ok = (Button) dialog.findViewById(R.id.ok);
                                ok.setVisibility(View.GONE);
                                Button cancel = (Button) dialog.findViewById(R.id.cancel);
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
            public void onRemoveDraft(final int position) {
                // Draft removal does nothing when the account has no local DRAFT folder.
                final Folder folder = db.getFolder(accountId, "DRAFT");
                if (folder != null) {
                    final long id = thread.get(position).getId();
                    final String messageId = thread.get(position).getMessageId();
                    final String draftId = db.getDraftId(messageId);
                    new TaskHelper.DeleteDraft(new TaskHelper.onRequestListener() {
                        @Override
                        public void onSucceeded(String... results) {
                            db.removeDraft(draftId);
                            // The count is taken after the draft row is removed but before this
                            // message is removed, so more than one means another message stays;
                            // otherwise the whole thread is removed and the screen closes.
                            if (db.getThreadMessages(threadId, false).size() > 1) {
                                db.removeMessage(accountId, messageId);
                                db.removeMessageFromFolder(id, folder.getId());
                                thread.remove(position);
                                adapter.notifyItemRemoved(position);
                                // The items after the removed position are rebound so their
                                // positions match the shortened list.
                                adapter.notifyItemRangeChanged(position, thread.size());
                            } else {
                                db.removeThread(accountId, threadId);
                                finish();
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    }).execute(draftId);
                }
            }
        });
        messages.setAdapter(adapter);

        // The receiver acts only when the database now returns more messages than are shown; it
        // refills the shared list in place so the adapter keeps the same reference, and asks the
        // server again to clear UNREAD.
        msgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<Message> newThread = db.getThreadMessages(threadId, blockImages);
                if (newThread.size() > thread.size()) {
                    thread.clear();
                    thread.addAll(newThread);
                    JSONArray removeLabelIds = new JSONArray();
                    removeLabelIds.put("UNREAD");
                    JSONArray addLabelIds = new JSONArray();
                    new TaskHelper.MoveToFolder(new TaskHelper.onRequestListener() {
                        @Override
                        public void onSucceeded(String... results) {
                            Folder unread = db.getFolder(accountId, "UNREAD");
                            if (unread != null) {
                                db.removeThreadFromFolder(threadId, unread.getId());
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    }).execute(threadId, removeLabelIds.toString(), addLabelIds.toString());
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Registration is paired with unregisterReceiver in onStop, and onResume registers again
        // when the screen returns.
        registerReceiver(msgReceiver, new IntentFilter("newmessage"));
        // Reply addresses come from every message: each entry is kept unless it contains the
        // account's email address or is empty. Entries split on "," keep any leading space, so "A
        // <a>, B <b>" yields "A <a>" and " B <b>". This uses account from above, which must be
        // non-null.
        for (Message message : thread) {
            references.add(message.getRfcMessageId());
            for (String sender : message.getSenders().split(",")) {
                if (!sender.contains(account.getEmail()) && sender.length() > 0) {
                    if (!recipients.contains(sender)) {
                        recipients.add(sender);
                    }
                }
            }
            if (message.getRecipients() != null) {
                for (String recipient : message.getRecipients().split(",")) {
                    if (!recipient.contains(account.getEmail()) && recipient.length() > 0) {
                        if (!recipients.contains(recipient)) {
                            recipients.add(recipient);
                        }
                    }
                }
            }
            if (message.getCc() != null) {
                for (String cc : message.getCc().split(",")) {
                    if (!cc.contains(account.getEmail()) && cc.length() > 0) {
                        ccRecipients.add(cc);
                    }
                }
            }
            if (message.getBcc() != null) {
                for (String bcc : message.getBcc().split(",")) {
                    if (!bcc.contains(account.getEmail()) && bcc.length() > 0) {
                        bccRecipients.add(bcc);
                    }
                }
            }
        }
        ImageButton foldIn = (ImageButton) findViewById(R.id.expand);
        final EditText response = (EditText) findViewById(R.id.response);
        // The keyboard's send action and the send button do the same thing: reply to the last
        // message, using its subject and its RFC id as inReplyTo. The scroll happens before the
        // reply arrives, so it reaches the last message already shown.
        response.setImeOptions(EditorInfo.IME_ACTION_SEND);
        response.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Log.d("My Inbox", "Action send");
                    String content = response.getText().toString();
                    send(thread.get(thread.size() - 1).getSubject(), content, thread.get(thread.size() - 1).getRfcMessageId(), blockImages);
                    messages.scrollToPosition(thread.size() - 1);
                    response.setText("");
                    return true;
                }
                return false;
            }
        });
        ImageButton send = (ImageButton) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = response.getText().toString();
                send(thread.get(thread.size() - 1).getSubject(), content, thread.get(thread.size() - 1).getRfcMessageId(), blockImages);
                messages.scrollToPosition(thread.size() - 1);
                response.setText("");
            }
        });
        // Opens the full composer with the gathered reply lists and references; any typed text is
        // carried over only when it is non-empty.
        foldIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ThreadActivity.this, ComposeActivity.class);
                intent.putExtra("threadId", threadId);
                intent.putExtra("inReplyTo", thread.get(thread.size() - 1).getRfcMessageId());
                intent.putExtra("references", references);
                intent.putExtra("recipients", recipients);
                intent.putExtra("ccRecipients", ccRecipients);
                intent.putExtra("bccRecipients", bccRecipients);
                intent.putExtra("subject", thread.get(thread.size() - 1).getSubject());
                String content = response.getText().toString();
                if (content.length() > 0) {
                    intent.putExtra("content", content);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_thread, menu);
        return true;
    }

    /**
     * Each flag only hides an item or swaps its icon away from the resource defaults; the
     * callbacks below change a flag and call invalidateOptionsMenu so that this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (inTrash) {
            menu.findItem(R.id.delete).setVisible(false);
        }
        if (isStarred) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_star);
        }
        if (isArchived) {
            menu.findItem(R.id.archive).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The inherited helpers take a list of thread ids, so this thread's id is wrapped in a
        // one-element list.
        List<String> threadIds = new ArrayList<>();
        threadIds.add(threadId);
        switch (id) {
            case R.id.favorite:
                // Starring toggles on the current flag, and the flag changes only in the success
                // callback, so a failed request leaves the icon as it was.
                if (!isStarred) {
                    starThread(threadIds, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            isStarred = true;
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                } else {
                    unstarThread(threadIds, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            isStarred = false;
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                }
                break;
            case R.id.snooze:
                // A successful snooze sends the user back to MainActivity and closes this screen.
                snoozeThread(threadIds, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {

                    }

                    @Override
                    public void onThreadsSnoozed() {
                        startActivity(new Intent(ThreadActivity.this, MainActivity.class));
                        finish();
                    }
                });
                break;
            case R.id.archive:
                archiveThread(threadIds, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        isArchived = true;
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;
            case R.id.move:
                moveThread(threadIds, new onThreadListener() {
                    @Override
                    public void onThreadsMoved() {
                        // After a move, the local TRASH link is dropped only when the intent gave
                        // a folder id and the thread was in trash, which brings the delete item
                        // back.
                        if (folderId != null) {
                            if (inTrash) {
                                Folder trash = db.getFolder(accountId, "TRASH");
                                if (trash != null) {
                                    db.removeThreadFromFolder(threadId, trash.getId());
                                    inTrash = false;
                                    invalidateOptionsMenu();
                                }
                            }
                        }
                    }

                    @Override
                    public void onThreadsSnoozed() {

                    }
                });
                break;
            case R.id.delete:
                // Draft threads are deleted outright and the screen closes; other threads are
                // moved to trash, and setting inTrash hides the delete item.
                if (isDraft) {
                    deleteDrafts(threadIds, new onMessageListener() {
                        @Override
                        public void onMessageMoved() {
                            finish();
                        }
                    });
                } else {
                    trashThread(threadIds, new onThreadListener() {
                        @Override
                        public void onThreadsMoved() {
                            inTrash = true;
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onThreadsSnoozed() {

                        }
                    });
                }
                break;
            case android.R.id.home:
                finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(msgReceiver, new IntentFilter("newmessage"));
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(msgReceiver);
    }

    /**
     * The lists are turned into JSON arrays by stripping the brackets from toString and splitting
     * on ", ". For example, [A, B] becomes "A, B" and then ["A","B"], while an empty list becomes
     * "", which splits into a one-element array holding an empty string. References are sent as
     * one comma-and-space-separated string.
     */
    private void send(String subject, String content, final String inReplyTo, final boolean blockImages) {
        try {
            JSONArray jsonRecipients = new JSONArray(recipients.toString().replace("[", "").replace("]", "").split(", "));
            JSONArray jsonCcRecipients = new JSONArray(ccRecipients.toString().replace("[", "").replace("]", "").split(", "));
            JSONArray jsonBccRecipients = new JSONArray(bccRecipients.toString().replace("[", "").replace("]", "").split(", "));
            String referenceIds = references.toString().replace("[", "");
            referenceIds = referenceIds.replace("]", "");
            new TaskHelper.SendMessage(new TaskHelper.onRequestListener() {
                @Override
                public void onSucceeded(String... results)  {
                    try {
                        // results[0] must be a JSON object describing the sent message; any
                        // missing field throws and skips the rest of the local update.
                        JSONObject jsonObject = new JSONObject(results[0]);
                        final String messageId = jsonObject.getString("id");
                        String historyId = jsonObject.getString("history_id");
                        String rfcMessageId = jsonObject.getString("message_id");
                        // Each array is flattened by removing brackets, quotes and the escaping
                        // backslashes that JSON output can contain, so ["a","b"] becomes a,b with
                        // no space after the comma.
                        String recipients = jsonObject.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                        String cc = jsonObject.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                        String bcc = jsonObject.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                        String senders = jsonObject.getJSONArray("senders").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                        String subject = jsonObject.getString("subject");
                        String snippet = jsonObject.getString("snippet");
                        String body = jsonObject.getString("body");
                        String date = jsonObject.getString("received_at");
                        // The local id returned here links the attachments and folder entries
                        // below to this message.
                        int id = db.addMessage(accountId, messageId, historyId, threadId, rfcMessageId, senders, cc, bcc, recipients, subject, snippet, body, date);
                        Message message = new Message();
                        message.setId(id);
                        message.setMessageId(messageId);
                        message.setHistoryId(historyId);
                        message.setThreadId(threadId);
                        message.setRfcMessageId(rfcMessageId);
                        // cc, bcc and recipients are set only when their flattened string is
                        // non-empty.
                        if (cc.length() > 0) {
                            message.setCc(cc);
                        }
                        if (bcc.length() > 0) {
                            message.setBcc(bcc);
                        }
                        if (recipients.length() > 0) {
                            message.setRecipients(recipients);
                        }
                        message.setSenders(senders);
                        // The display name comes from the first sender: "Name <address>" gives
                        // "Name", "<address>" gives "address", and a bare value is used as it is.
                        String sender = senders.split(",")[0];
                        if (sender.contains(" <")) {
                            message.setName(sender.substring(0, sender.indexOf(" <")));
                        } else if (sender.contains("<")) {
                            message.setName(sender.replace("<", "").replace(">", ""));
                        } else {
                            message.setName(sender);
                        }
                        message.setProfilePicture(null);
                        message.setSubject(subject);
                        message.setSnippet(snippet);
                        message.setContent(body);
                        message.setDate(date);
                        ArrayList<Attachment> attachments = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("attachments");
                        for (int l = 0; l < jsonArray.length(); l++) {
                            JSONObject entry = jsonArray.getJSONObject(l);
                            String attachmentId = null;
                            String attachmentData = null;
                            // An attachment carries either a remote id or inline data; when both
                            // are present, the id wins and data stays null. The content id is
                            // optional.
                            if (entry.has("id")) {
                                attachmentId = entry.getString("id");
                            } else if (entry.has("data")) {
                                attachmentData = entry.getString("data");
                            }
                            String filename = entry.getString("filename");
                            String mimeType = entry.getString("content_type");
                            int size = entry.getInt("size");
                            String contentId = null;
                            if (entry.has("cid")) {
                                contentId = entry.getString("cid");
                            }
                            // The attachment row is stored with the server's MIME type, before the
                            // pdf relabelling below, so only the in-memory Attachment gets the
                            // corrected type.
                            db.addAttachment(accountId, attachmentId, id, filename, attachmentData, size, mimeType, contentId);
                            Attachment attachment = new Attachment();
                            // subType is the text after the last dot; a name with no dot gives the
                            // whole filename, because lastIndexOf returns -1 and the substring
                            // starts at 0.
                            String subType = filename.substring(filename.lastIndexOf(".") + 1);
                            if (mimeType.equals("application/octet-stream") && subType.equals("pdf")) {
                                mimeType = "application/pdf";
                            }
                            // The first matching substring picks the icon, so order matters: for
                            // example, "application/vnd.ms-excel" gets the excel icon and
                            // "application/msword" the word icon.
                            if (mimeType.contains("image")) {
                                attachment.setIcon(R.drawable.ic_image_red);
                            } else if (mimeType.contains("video")) {
                                attachment.setIcon(R.drawable.ic_movie);
                            } else if (mimeType.contains("excel")) {
                                attachment.setIcon(R.drawable.ic_excel);
                            } else if (mimeType.contains("pdf")) {
                                attachment.setIcon(R.drawable.ic_pdf);
                            } else if (mimeType.contains("powerpoint")) {
                                attachment.setIcon(R.drawable.ic_powerpoint);
                            } else if (mimeType.contains("word")) {
                                attachment.setIcon(R.drawable.ic_word);
                            } else {
                                attachment.setIcon(R.drawable.ic_file);
                            }
                            attachment.setName(filename);
                            attachment.setAttachmentId(attachmentId);
                            attachment.setBody(attachmentData);
                            attachment.setType(mimeType);
                            attachments.add(attachment);
                        }
                        message.setAttachments(attachments);
                        // The message is linked to each folder label in the response that exists
                        // locally for the account; unknown labels are skipped.
                        JSONArray folders = jsonObject.getJSONArray("folders");
                        for (int i = 0; i < folders.length(); i++) {
                            String label = folders.getString(i);
                            Folder folder = db.getFolder(accountId, label);
                            Log.d("My Inbox", "Add message to folder: " + label);
                            if (folder != null) {
                                db.addThreadToFolder(threadId, id, folder.getId());
                            }
                        }
                        message.setBlockImages(blockImages);
                        message.setFoldedOut(true);
                        // The thread's stored date and history id move to the reply's before it is
                        // appended, expanded, and every row is rebound.
                        db.updateThread(threadId, date, historyId);
                        thread.add(message);
                        adapter.notifyItemInserted(thread.size() - 1);
                        adapter.notifyItemRangeChanged(0, thread.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {
                    Toast.makeText(ThreadActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                }
            }).execute(jsonRecipients.toString(), jsonCcRecipients.toString(), jsonBccRecipients.toString(), subject, content, threadId, inReplyTo, referenceIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
