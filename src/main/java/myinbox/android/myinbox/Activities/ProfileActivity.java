/*
 * Builds a contact's profile screen from the launching intent's extras: name, email address and an
 * optional picture URL. When there is no picture URL, an initials avatar with a letter-based
 * colour is drawn instead. It shows up to three attachments from the local database and a paged
 * list of threads for that address, supplied by a view model. Each row opens its attachment or
 * thread, and the "more" rows open ListActivity filtered by the address. Long-pressing an
 * attachment can file it into an attachment folder through a background task. The options menu
 * offers going back and adding the address to the device contacts.
 */
package myinbox.android.myinbox.Activities;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.paging.PagedList;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Adapters.AttachmentAdapter;
import myinbox.android.myinbox.Adapters.FileCategoryAdapter;
import myinbox.android.myinbox.Adapters.InboxAdapter;
import myinbox.android.myinbox.Dataclasses.Attachment;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.R;
import myinbox.android.myinbox.ViewModels.ProfileThreadsViewModel;
import myinbox.android.myinbox.ViewModels.ProfileThreadsViewModelFactory;

public class ProfileActivity extends BaseActivity {

    /**
     * Latest paged thread list delivered by the observer in onCreate. It is assigned in the same
     * callback that hands the list to the adapter, so positions from row clicks index the list the
     * rows were built from.
     */
    private List<Inbox> inbox;

    /**
     * Request code tagging the contact-insert screen started by addToContact.
     */
    private static final int WRITE_CONTACT = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The same two extras are read again in addToContact, so both methods depend on the
        // launching intent carrying them.
        final String emailAddress = getIntent().getStringExtra("emailAddress");
        final String fullName = getIntent().getStringExtra("fullName");
        String profilePicture = getIntent().getStringExtra("profilePicture");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar just installed by setSupportActionBar, so it
        // is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        CircleImageView profileImageView = findViewById(R.id.profilePicture);
        RelativeLayout generatedLayout = findViewById(R.id.generated);
        TextView firstChars = findViewById(R.id.firstChars);

        // A null picture extra selects the generated avatar. That branch needs fullName to be
        // non-null and at least one character long, or substring throws.
        if (profilePicture == null) {
            generatedLayout.setVisibility(View.VISIBLE);
            profileImageView.setVisibility(View.GONE);

            String firstInitial = fullName.substring(0, 1);
            String lastInitial = "";

            // Initials are the first character plus the character after the last space. "Ada
            // Lovelace" gives "AL" and "Cher" gives "C". A name ending in a space has no character
            // there, so "Cher " gives "C" too.
            int lastNameIndex = fullName.lastIndexOf(" ");
            if (lastNameIndex > -1 && fullName.length() > lastNameIndex + 1) {
                lastInitial = fullName.substring(lastNameIndex + 1, lastNameIndex + 2);
            }

            String chars = firstInitial + lastInitial;
            firstChars.setText(chars.toUpperCase());

            // mutate() gives this screen its own copy of the shared circle drawable's state, so
            // setting the colour does not recolour other views using the same resource.
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
            // pos is the zero-based alphabet index of the first initial, or -1 for a digit, symbol
            // or non-ASCII letter. Letters map to colours in bands: a–f (0–5) a, g–k b, l–p c, q–u
            // d, v–z e. "Maria" gives pos 12, which picks c, and "Zoe" gives 25, which picks e. A
            // -1 falls into the first band and gets colour a.
            int pos = "abcdefghijklmnopqrstuvwxyz".indexOf(firstInitial.toLowerCase());

            if (pos <= 5) {
                drawable.setColor(getResources().getColor(R.color.a));
            } else if (pos <= 10) {
                drawable.setColor(getResources().getColor(R.color.b));
            } else if (pos <= 15) {
                drawable.setColor(getResources().getColor(R.color.c));
            } else if (pos <= 20) {
                drawable.setColor(getResources().getColor(R.color.d));
            } else {
                drawable.setColor(getResources().getColor(R.color.e));
            }

            generatedLayout.setBackground(drawable);
        } else {
            generatedLayout.setVisibility(View.GONE);
            profileImageView.setVisibility(View.VISIBLE);

            Picasso.get().load(profilePicture).into(profileImageView);
        }

        TextView nameView = findViewById(R.id.name);
        nameView.setText(fullName);

        // Single-element list holding this address, handed to the compose screen as its
        // recipients.
        final ArrayList<String> recipients = new ArrayList<>();
        recipients.add(emailAddress);

        LinearLayout emailAddressLayout = findViewById(R.id.emailAddress);

        TextView emailAddressView = findViewById(R.id.address);

        emailAddressView.setText(emailAddress);

        // A tap starts a new message to this address, and a long press, below, copies the address
        // instead.
        emailAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, ComposeActivity.class);
                intent.putExtra("recipients", recipients);
                ProfileActivity.this.startActivity(intent);
            }
        });

        emailAddressLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Email address", emailAddress);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(ProfileActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the tap listener does not also open
                // the compose screen.
                return true;
            }
        });

        LinearLayout moreAttachments = findViewById(R.id.moreAttachments);
        moreAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, ListActivity.class);
                intent.putExtra("type", "attachments");
                intent.putExtra("emailAddress", emailAddress);
                startActivity(intent);
            }
        });

        // db and accountId are inherited from BaseActivity. The third argument is the same 3 later
        // given to the thread view model factory.
        final List<Attachment> attachmentList = db.getProfileAttachments(accountId, emailAddress, 3);
        RecyclerView attachments = findViewById(R.id.attachments);
        // With no attachments, both the strip and its "more" row are hidden, so the section
        // disappears entirely.
        if (attachmentList.size() > 0) {
            attachments.setHasFixedSize(false);
            attachments.setNestedScrollingEnabled(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            attachments.setLayoutManager(layoutManager);

            AttachmentAdapter adapter = new AttachmentAdapter(this, attachmentList);
            adapter.setDeletable(false);
            // Handlers look up the tapped item by position in attachmentList, the same list the
            // adapter was built with.
            adapter.setListener(new AttachmentAdapter.onItemClickListener() {
                @Override
                public void onItemClick(int position, View view) {
                    long attId = attachmentList.get(position).getId();
                    String messageId = attachmentList.get(position).getMessageId();
                    Log.d("My Inbox", "MessageID: " + messageId);
                    String filename = attachmentList.get(position).getName();
                    String mimeType = attachmentList.get(position).getType();
                    String data = attachmentList.get(position).getBody();
                    String attachmentId = attachmentList.get(position).getAttachmentId();
                    String path = attachmentList.get(position).getPath();

                    // A tap here passes the attachment's message id. Attachments tapped inside
                    // thread rows further down pass null instead.
                    openAttachment(messageId, attId, filename, mimeType, data, attachmentId, path);
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    // Values are copied into finals because the popup menu and the folder dialog
                    // use them later, from their own callbacks.
                    final long attId = attachmentList.get(position).getId();
                    // Two identifiers are kept: the numeric msgId goes into the local folder
                    // record on success, while the string messageId is sent to the background
                    // task.
                    final long msgId = attachmentList.get(position).getMsgId();
                    final String messageId = attachmentList.get(position).getMessageId();
                    final String filename = attachmentList.get(position).getName();
                    final String mimeType = attachmentList.get(position).getType();
                    final String data = attachmentList.get(position).getBody();
                    final String attachmentId = attachmentList.get(position).getAttachmentId();
                    final String path = attachmentList.get(position).getPath();

                    PopupMenu popupMenu = new PopupMenu(ProfileActivity.this, view);
                    popupMenu.inflate(R.menu.menu_attachment);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.download:
                                    // "Download" takes the same path as a plain tap.
                                    openAttachment(messageId, attId, filename, mimeType, data, attachmentId, path);
                                    break;
                                case R.id.addToFolder:
                                    final Dialog dialog = new Dialog(ProfileActivity.this);
                                    dialog.setContentView(R.layout.dialog_add_to_folder);

                                    // Folders come from the local database for this account and
                                    // fill a one-choice list inside a dialog.
                                    final List<Category> categories = db.getAttachmentFolders(accountId);

                                    RecyclerView folders = dialog.findViewById(R.id.folders);
                                    folders.setHasFixedSize(true);

                                    LinearLayoutManager folderLayoutManager = new LinearLayoutManager(ProfileActivity.this);
                                    folderLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    folders.setLayoutManager(folderLayoutManager);

                                    FileCategoryAdapter folderAdapter = new FileCategoryAdapter(ProfileActivity.this, categories);
                                    folderAdapter.setRemoveable(false);
                                    folderAdapter.setListener(new FileCategoryAdapter.onItemClickListener() {
                                        @Override
                                        public void onCheck(int position, boolean checked) {

                                        }

                                        @Override
                                        public void onClick(int position) {
                                            // The dialog closes as soon as a folder is picked,
                                            // before the background task reports back.
                                            dialog.dismiss();

                                            // id is the local category row used for the database
                                            // record. folderId is sent to the task as its first
                                            // string argument, followed by messageId and filename.
                                            final long id = categories.get(position).getId();
                                            int folderId = categories.get(position).getFolderId();

                                            new AddAttachmentToFolder(new TaskHelper.onRequestListener() {
                                                @Override
                                                public void onSucceeded(String... values) {
                                                    // The local link is written only after the task
                                                    // succeeds. On failure nothing is stored and a toast
                                                    // asks the user to retry.
                                                    db.addFolderAttachment(id, msgId, filename);
                                                }

                                                @Override
                                                public void onFailed() {
                                                    Toast.makeText(ProfileActivity.this, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
                                                }
                                            }).execute(String.valueOf(folderId), messageId, filename);
                                        }

                                        @Override
                                        public void onRemove(int position) {

                                        }
                                    });
                                    folders.setAdapter(folderAdapter);

                                    Button ok = dialog.findViewById(R.id.ok);
                                    // OK and Cancel are hidden because choosing a folder row is
                                    // what closes the dialog.
                                    ok.setVisibility(View.GONE);
                                    Button cancel = dialog.findViewById(R.id.cancel);
                                    cancel.setVisibility(View.GONE);

                                    dialog.show();
                                    break;
                            }
                            // Every menu item, including ones not matched above, is reported as
                            // handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }

                @Override
                public void onRemove(int position) {

                }
            });
            // The adapter is told the strip is horizontal, to match the layout manager set above.
            adapter.setOrientatation(AttachmentAdapter.HORIZONTAL);
            attachments.setAdapter(adapter);
        } else {
            moreAttachments.setVisibility(View.GONE);
            attachments.setVisibility(View.GONE);
        }

        LinearLayout moreMessages = findViewById(R.id.moreMessages);
        moreMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, ListActivity.class);
                intent.putExtra("type", "messages");
                intent.putExtra("emailAddress", emailAddress);
                startActivity(intent);
            }
        });

        RecyclerView messages = findViewById(R.id.messages);
        messages.setHasFixedSize(false);
        messages.setNestedScrollingEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messages.setLayoutManager(layoutManager);

        // The adapter starts empty. Rows arrive only when the observer below calls submitList.
        final InboxAdapter inboxAdapter = new InboxAdapter(this);
        inboxAdapter.setSelectable(false);
        inboxAdapter.setDarkMode(darkMode);
        inboxAdapter.setListener(new InboxAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(ProfileActivity.this, ThreadActivity.class);
                // Reads from the inbox field, which the observer keeps equal to the list currently
                // shown.
                intent.putExtra("threadId", inbox.get(position).getThreadId());
                intent.putExtra("subject", inbox.get(position).getSubject());
                intent.putExtra("profilePicture", inbox.get(position).getProfilePicture());
                intent.putExtra("name", inbox.get(position).getName());
                intent.putExtra("blockImages", inbox.get(position).isBlockImages());
                // The thread screen receives a boolean, so the stored starred value counts as
                // starred only when it equals 1.
                intent.putExtra("isStarred", inbox.get(position).isStarred() == 1);
                ProfileActivity.this.startActivity(intent);
            }

            @Override
            public void onItemLongClick(int position) {

            }

            @Override
            public void onAttachmentClick(int position, long attId, String filename, String mimeType, String data, String attachmentId, String path) {
                // No message id is known in this callback, so null is passed along with the
                // attachment's own fields.
                openAttachment(null, attId, filename, mimeType, data, attachmentId, path);
            }
        });

        messages.setAdapter(inboxAdapter);

        // The factory receives the account, the address, the same 3, and a boundary callback. Its
        // end-of-list hook is empty, so reaching the last loaded thread triggers nothing from this
        // screen.
        ProfileThreadsViewModelFactory factory = new ProfileThreadsViewModelFactory(accountId, emailAddress, 3, new PagedList.BoundaryCallback<Inbox>() {
            @Override
            public void onItemAtEndLoaded(@NonNull Inbox itemAtEnd) {

            }
        });

        // ViewModelProviders reuses an existing view model for this activity across configuration
        // changes. The factory is used only when none exists yet.
        ProfileThreadsViewModel model = ViewModelProviders.of(this, factory).get(ProfileThreadsViewModel.class);
        // Observing with this activity as lifecycle owner delivers lists only while it is started
        // and drops the observer when it is destroyed.
        model.getInbox().observe(this, new Observer<PagedList<Inbox>>() {
            @Override
            public void onChanged(@Nullable PagedList<Inbox> inboxes) {
                Log.d("My Inbox", "Size: " + inboxes.size());
                inboxAdapter.submitList(inboxes);

                // The field is updated after submitList, in the same main-thread callback, so no
                // click can fall between the two steps.
                inbox = inboxes;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow simply closes this screen.
                finish();
                break;
            case R.id.addToContact:
                addToContact();
                break;
        }
        return false;
    }

    /**
     * Opens the system's insert-contact screen, prefilled with the name and address re-read from
     * the launching intent. The user confirms or edits there, and the request is tagged with
     * WRITE_CONTACT.
     */
    private void addToContact() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.NAME, getIntent().getStringExtra("fullName"));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, getIntent().getStringExtra("emailAddress"));
        startActivityForResult(intent, WRITE_CONTACT);
    }
}
