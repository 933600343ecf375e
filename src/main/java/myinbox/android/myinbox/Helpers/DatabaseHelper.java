/*
 * Keeps the app's local mail store in one SQLite file: accounts, contacts, threads, messages,
 * folder memberships, attachments, drafts, user file folders, scheduled sends, snooze rules and a
 * snooze queue. Each write method opens the writable database, runs one parameterized insert,
 * update or delete, and closes it again. Each read method runs a query, walks the cursor and maps
 * every row to a data object, often running extra per-row queries for flags, drafts and
 * attachments. Tables are linked only by plain id columns: local _id values tie threads, messages,
 * attachments, queue and folder rows together, while text ids such as thread_id, message_id and
 * folder_id hold identifiers that callers supply. Icons and display names are worked out while
 * reading and are never stored.
 */
package myinbox.android.myinbox.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Dataclasses.Account;
import myinbox.android.myinbox.Dataclasses.Attachment;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Dataclasses.MessageAttachment;
import myinbox.android.myinbox.Dataclasses.Queue;
import myinbox.android.myinbox.Dataclasses.Schedule;
import myinbox.android.myinbox.Dataclasses.Snoozer;
import myinbox.android.myinbox.R;

/**
 * One helper serves every table. SQLiteOpenHelper runs onCreate the first time a database is
 * requested, and getReadableDatabase and getWritableDatabase then hand out the connection that all
 * methods below share.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the framework call onUpgrade on existing installs, and onUpgrade
     * has an empty body. Table changes made in onCreate therefore only reach devices that create
     * the file fresh.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "myinbox";

    // Table names
    private static final String TABLE_ACCOUNTS = "accounts";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_THREADS = "threads";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_DRAFTS = "drafts";
    private static final String TABLE_DRAFT_ATTACHMENTS = "draft_attachments";
    private static final String TABLE_MESSAGE_FOLDERS = "message_folders";
    private static final String TABLE_FOLDERS = "folders";
    private static final String TABLE_ATTACHMENTS = "attachments";
    private static final String TABLE_ATTACHMENT_FOLDERS = "attachment_folders";
    private static final String TABLE_FOLDER_ATTACHMENTS = "folder_attachments";
    private static final String TABLE_SCHEDULE = "schedule";
    private static final String TABLE_SNOOZERS = "snoozers";
    private static final String TABLE_QUEUE = "queue";

    // Common column names
    private static final String KEY_ID = "_id";
    /**
     * Most tables carry account_id, but the value in it is whatever the caller passes. logout
     * matches the same number against account_id in the child tables and against _id in accounts.
     * Child rows must therefore be written with the account's local row id for logout to find
     * them.
     */
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_CREATED_AT = "created_at";

    // Accounts table column names
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_EMAIL_ADDRESS = "email_address";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    private static final String KEY_PROVIDER = "provider";

    // Threads table column names
    private static final String KEY_THREAD_ID = "thread_id";
    private static final String KEY_FIRST_MESSAGE_ID = "first_message_id";
    private static final String KEY_HISTORY_ID = "history_id";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_SNIPPET = "snippet";
    private static final String KEY_SENDERS = "senders";
    private static final String KEY_RECEIVED_AT = "received_at";
    private static final String KEY_LAST_RECEIVED_AT = "last_received_at";
    private static final String KEY_LAST_HISTORY_ID = "last_history_id";

    // Messages table column names
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_RFC_MESSAGE_ID = "rfc_message_id";
    private static final String KEY_CC = "cc";
    private static final String KEY_BCC = "bcc";
    private static final String KEY_RECIPIENTS = "recipients";
    private static final String KEY_BODY = "body";
    private static final String KEY_CONCEPT_ID_MESSAGES = "concept_id";

    // Folders table column names
    private static final String KEY_FOLDER_ID = "folder_id";
    /**
     * The strings "name", "folder_id", "message_id" and "filename" are each held by more than one
     * constant. addAttachmentFolder and getAttachmentFolder use KEY_NAME_FOLDER and KEY_FOLDER_ID
     * on attachment_folders, and getFolderFiles filters on KEY_FOLDER_ID. These work only because
     * the duplicate constants hold the same strings.
     */
    private static final String KEY_NAME_FOLDER = "name";
    private static final String KEY_UNREAD = "unread_messages";
    private static final String KEY_VISIBILITY = "visibility";

    // Attachments table column names
    private static final String KEY_ATTACHMENT_ID = "attachment_id";
    private static final String KEY_FILENAME_ATT = "filename";
    private static final String KEY_DATA_ATT = "data";
    private static final String KEY_SIZE_ATT = "size";
    private static final String KEY_MIME_ATT = "mime_type";
    private static final String KEY_CID = "cid";
    private static final String KEY_PATH_ATT = "path";

    // Attachment_folders table column names
    private static final String KEY_NAME_ATT_FOLDER = "name";

    // Folder_attachments table column names
    private static final String KEY_FOLDER_ID_FATT = "folder_id";
    /**
     * These repeat the strings of KEY_FOLDER_ID, KEY_MESSAGE_ID and KEY_FILENAME_ATT.
     * getFolderFiles mixes both sets in one join, so the values must stay equal.
     */
    private static final String KEY_MESSAGE_ID_FATT = "message_id";
    private static final String KEY_FILENAME_FATT = "filename";

    // Schedule table column names
    private static final String KEY_DRAFT_ID = "draft_id";
    /**
     * KEY_MESSAGE_ID_ATT and KEY_THREAD_ID_SNOOZERS equal KEY_MESSAGE_ID and KEY_THREAD_ID. The
     * drafts, schedule and snoozers tables are created with the aliases, while addDraft,
     * addToSchedule and getSchedule read and write them through the plain names.
     */
    private static final String KEY_MESSAGE_ID_ATT = "message_id";
    private static final String KEY_THREAD_ID_SNOOZERS = "thread_id";
    private static final String KEY_SCHEDULED_FOR = "scheduled_for";

    // Snoozers table column names
    private static final String KEY_TYPE_SNOOZERS = "type";
    private static final String KEY_SENDER_SNOOZERS = "sender";
    private static final String KEY_TILL_SNOOZERS = "snooze_till";
    private static final String KEY_DAY_SNOOZERS = "custom_day";
    private static final String KEY_TIME_SNOOZERS = "custom_time";
    /**
     * The snooze times and custom day, time and date are stored as TEXT exactly as the caller
     * gives them. Nothing here parses or checks them.
     */
    private static final String KEY_DATE_SNOOZERS = "custom_date";

    // Queue table column names
    private static final String KEY_SNOOZED_TILL = "snoozed_till";

    public DatabaseHelper(Context context) {
        // A null cursor factory selects the default cursor. The file is opened or created lazily,
        // on the first call to getReadableDatabase or getWritableDatabase, not in this
        // constructor.
        super(context,DB_NAME,null,DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the local row id that getAccount, updateAccount, removeAccount and logout take,
        // while account_id is a separate integer that existsAccount checks. full_name can hold the
        // text "null", which the account readers replace with the email address.
        String CREATE_ACCOUNTS_TABLE = "CREATE TABLE " + TABLE_ACCOUNTS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_FULL_NAME + " TEXT, " +
                KEY_EMAIL_ADDRESS + " TEXT, " +
                KEY_PROFILE_PICTURE + " TEXT, " +
                KEY_PROVIDER + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_ACCOUNTS_TABLE);

        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_FULL_NAME + " TEXT, " +
                KEY_EMAIL_ADDRESS + " TEXT, " +
                KEY_PROFILE_PICTURE + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_CONTACTS_TABLE);

        // thread_id is the thread's text id from the caller, and first_message_id holds the
        // messages._id of the thread's first message. received_at and last_received_at are two
        // separate timestamps, and the readers choose one or the other as the thread's display
        // date.
        String CREATE_THREADS_TABLE = "CREATE TABLE " + TABLE_THREADS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_THREAD_ID + " TEXT, " +
                KEY_FIRST_MESSAGE_ID + " INTEGER, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_SUBJECT + " TEXT, " +
                KEY_SNIPPET + " TEXT, " +
                KEY_SENDERS + " TEXT, " +
                KEY_RECEIVED_AT + " TEXT, " +
                KEY_LAST_RECEIVED_AT + " TEXT, " +
                KEY_LAST_HISTORY_ID + " TEXT )";
        db.execSQL(CREATE_THREADS_TABLE);

        // message_id is the caller's text id for a message, while _id is the local key that
        // attachments, message_folders and queue point to. Dates are kept as TEXT, so ORDER BY on
        // them follows string order.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_MESSAGE_ID + " TEXT, " +
                KEY_HISTORY_ID + " TEXT, " +
                KEY_THREAD_ID + " TEXT, " +
                KEY_RFC_MESSAGE_ID + " TEXT, " +
                KEY_SENDERS + " TEXT, " +
                KEY_CC + " TEXT, " +
                KEY_BCC + " TEXT, " +
                KEY_RECIPIENTS + " TEXT, " +
                KEY_SUBJECT + " TEXT, " +
                KEY_SNIPPET + " TEXT, " +
                KEY_BODY + " TEXT, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_CONCEPT_ID_MESSAGES + " TEXT, " +
                KEY_RECEIVED_AT + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_MESSAGES_TABLE);

        // Links a draft id to the text message_id of its message. getThreadMessages and getDraftId
        // look drafts up by that message_id, and schedule rows refer back by draft_id.
        String CREATE_DRAFTS_TABLE = "CREATE TABLE " + TABLE_DRAFTS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_DRAFT_ID + " TEXT, " +
                KEY_MESSAGE_ID_ATT + " TEXT, " +
                "FOREIGN KEY ( " + KEY_MESSAGE_ID + ") REFERENCES " + TABLE_MESSAGES + "(" + KEY_MESSAGE_ID  + ") ON DELETE CASCADE)";
        db.execSQL(CREATE_DRAFTS_TABLE);

        // Each row is one file path on the device that belongs to a draft. getDraftAttachments
        // rebuilds the name, size and icon from the path itself.
        String CREATE_DRAFTATTACHMENTS_TABLE = "CREATE TABLE " + TABLE_DRAFT_ATTACHMENTS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_DRAFT_ID + " TEXT, " +
                KEY_PATH_ATT + " TEXT, " +
                "FOREIGN KEY ( " + KEY_DRAFT_ID + ") REFERENCES " + TABLE_DRAFTS + "(" + KEY_DRAFT_ID  + ") ON DELETE CASCADE)";
        db.execSQL(CREATE_DRAFTATTACHMENTS_TABLE);

        // A join table between messages and folders. folder_id holds a folders._id, not a label
        // text. message_id holds a messages._id, or -1 when a whole thread was filed with the
        // two-argument addThreadToFolder. thread_id is stored on every row, so the thread queries
        // never need the messages table to find a thread's folders.
        String CREATE_MESSAGE_FOLDERS_TABLE = "CREATE TABLE " + TABLE_MESSAGE_FOLDERS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_MESSAGE_ID + " INTEGER, " +
                KEY_FOLDER_ID + " INTEGER, " +
                KEY_THREAD_ID + " TEXT, " +
                "FOREIGN KEY ( " + KEY_MESSAGE_ID + ") REFERENCES " + TABLE_MESSAGES + "(" + KEY_ID  + ") ON DELETE CASCADE)";
        db.execSQL(CREATE_MESSAGE_FOLDERS_TABLE);

        // folder_id is a label text such as "INBOX", "STARRED", "UNREAD" or "DRAFT", which the
        // thread readers test for. visibility set to "labelShow" is what getFolders and
        // getThreadFolders use to include a folder.
        String CREATE_FOLDERS_TABLE = "CREATE TABLE " + TABLE_FOLDERS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_FOLDER_ID + " TEXT, " +
                KEY_NAME_FOLDER + " TEXT, " +
                KEY_UNREAD + " INTEGER, " +
                KEY_VISIBILITY + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_FOLDERS_TABLE);

        // message_id holds the owning messages._id. data, size and mime_type come from
        // addAttachment, path is filled in later by updateAttachment, and cid is matched in its
        // angle-bracketed form by getAttachmentByCID.
        String CREATE_ATTACHMENTS_TABLE = "CREATE TABLE " + TABLE_ATTACHMENTS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_MESSAGE_ID + " INTEGER, " +
                KEY_ATTACHMENT_ID + " TEXT, " +
                KEY_FILENAME_ATT + " TEXT, " +
                KEY_DATA_ATT + " TEXT, " +
                KEY_SIZE_ATT + " INTEGER, " +
                KEY_MIME_ATT + " TEXT, " +
                KEY_CID + " TEXT, " +
                KEY_PATH_ATT + " TEXT, " +
                KEY_CREATED_AT + " TEXT, " +
                "FOREIGN KEY ( " + KEY_MESSAGE_ID + ") REFERENCES " + TABLE_MESSAGES + "(" + KEY_ID  + ") ON DELETE CASCADE)";
        db.execSQL(CREATE_ATTACHMENTS_TABLE);

        // User-made file categories, separate from mail folders. folder_id is an integer chosen by
        // the caller, and _id is what folder_attachments rows point to.
        String CREATE_ATTACHMENTFOLDERS_TABLE = "CREATE TABLE " + TABLE_ATTACHMENT_FOLDERS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_FOLDER_ID + " INTEGER, " +
                KEY_NAME_ATT_FOLDER + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_ATTACHMENTFOLDERS_TABLE);

        // Files a stored attachment into a category through the pair message_id and filename, not
        // through attachments._id. getFolderFiles joins on that same pair, so an attachment is
        // found only while both values match.
        String CREATE_FOLDERATTACHMENTS_TABLE = "CREATE TABLE " + TABLE_FOLDER_ATTACHMENTS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_FOLDER_ID_FATT + " INTEGER, " +
                KEY_MESSAGE_ID_FATT + " INTEGER, " +
                KEY_FILENAME_FATT + " TEXT, " +
                KEY_CREATED_AT + " TEXT, " +
                "FOREIGN KEY ( " + KEY_FOLDER_ID_FATT + ") REFERENCES " + TABLE_ATTACHMENT_FOLDERS + "(" + KEY_ID  + ") ON DELETE CASCADE)";
        db.execSQL(CREATE_FOLDERATTACHMENTS_TABLE);

        // One row per scheduled send. It is keyed for removal by draft_id, and getThreadMessages
        // reads scheduled_for to mark a draft as scheduled.
        String CREATE_SCHEDULE_TABLE = "CREATE TABLE " + TABLE_SCHEDULE + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_DRAFT_ID + " TEXT, " +
                KEY_MESSAGE_ID_ATT + " TEXT, " +
                KEY_THREAD_ID_SNOOZERS + " TEXT, " +
                KEY_SCHEDULED_FOR + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_SCHEDULE_TABLE);

        // A snoozer targets a type, a sender or a single thread. Rows with a NULL thread_id are
        // the general rules that getSnoozeRules returns.
        String CREATE_SNOOZERS_TABLE = "CREATE TABLE " + TABLE_SNOOZERS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_TYPE_SNOOZERS + " TEXT, " +
                KEY_SENDER_SNOOZERS + " TEXT, " +
                KEY_THREAD_ID_SNOOZERS + " TEXT, " +
                KEY_TILL_SNOOZERS + " TEXT, " +
                KEY_DAY_SNOOZERS + " TEXT, " +
                KEY_TIME_SNOOZERS + " TEXT, " +
                KEY_DATE_SNOOZERS + " TEXT, " +
                KEY_CREATED_AT + " TEXT )";
        db.execSQL(CREATE_SNOOZERS_TABLE);

        // message_id holds a messages._id. Any row here hides that message from getThreadMessages
        // until removeFromQueue deletes it.
        String CREATE_QUEUE_TABLE = "CREATE TABLE " + TABLE_QUEUE + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_ACCOUNT_ID + " INTEGER, " +
                KEY_MESSAGE_ID + " INTEGER, " +
                KEY_SNOOZED_TILL + " TEXT )";
        db.execSQL(CREATE_QUEUE_TABLE);
    }

    /**
     * With DB_VERSION fixed at 1 this body never runs. If the version is raised, existing tables
     * stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a
     * downgrade. An older build can therefore open a newer file unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Add account
    public long addAccount( int account_id, String full_name, String email_address, String profile_picture, String provider){
        // Returns the new _id from insert, or -1 when the insert fails. created_at is never put,
        // so it stays NULL. No duplicate check is made; existsAccount exists for callers to test
        // account_id first.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, account_id);
        values.put(KEY_FULL_NAME, full_name);
        values.put(KEY_EMAIL_ADDRESS, email_address);
        values.put(KEY_PROFILE_PICTURE, profile_picture);
        values.put(KEY_PROVIDER, provider);
        long id = db.insert(TABLE_ACCOUNTS,null,values);
        db.close();
        return id;
    }

    // Check existing account
    public boolean existsAccount(int accountId){
        // Matches the account_id column, not the local _id. The result is true as soon as at least
        // one row matches.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ACCOUNTS + " WHERE " + KEY_ACCOUNT_ID + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId)});
        boolean account = false;
        if(cursor.moveToFirst()){
            account = true;
        }
        cursor.close();
        return account;
    }

    // Update account
    public void updateAccount(long id, String profilePicture) {
        // Only profile_picture is changed, on the row with this _id. An unknown id updates zero
        // rows and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PROFILE_PICTURE, profilePicture);
        db.update(TABLE_ACCOUNTS,values,KEY_ID + " =? ", new String[]{String.valueOf(id)});
        db.close();
    }

    // Remove account
    public void removeAccount(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ACCOUNTS, KEY_ID + " =? ", new String[]{ String.valueOf(id) });
        db.close();
    }

    // Logout
    public void logout(long id) {
        // Clears the seven listed tables by account_id, then deletes the account row itself by
        // _id. Tables not in the array, such as queue, snoozers, drafts and message_folders, are
        // not touched by this loop. Deleting the accounts row last keeps it present while the
        // child deletes run.
        SQLiteDatabase db = this.getWritableDatabase();
        String[] tables = { TABLE_ATTACHMENTS , TABLE_SCHEDULE, TABLE_FOLDERS, TABLE_MESSAGES, TABLE_THREADS, TABLE_ATTACHMENT_FOLDERS, TABLE_CONTACTS};
        for(String table: tables) {
            db.execSQL("DELETE FROM " + table + " WHERE " + KEY_ACCOUNT_ID + " =? ", new String[]{String.valueOf(id)});
        }
        db.execSQL("DELETE FROM " + TABLE_ACCOUNTS + " WHERE " + KEY_ID + " =? ", new String[]{String.valueOf(id)});
        db.close();
    }

    // Get account
    public Account getAccount(long id){
        // Looks up by local _id and returns null when there is no row. Only id, account_id, name,
        // email and picture are copied; provider is not read.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ACCOUNTS + " WHERE " + KEY_ID + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        Account account = null;
        if(cursor.moveToFirst()){
            account = new Account();
            account.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
            account.setAccountId(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT_ID)));
            account.setName(cursor.getString(cursor.getColumnIndex(KEY_FULL_NAME)));
            account.setEmail(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_ADDRESS)));
            account.setProfilePicture(cursor.getString(cursor.getColumnIndex(KEY_PROFILE_PICTURE)));
        }
        return account;
    }

    // Get account id
    public long getAccountIdFromEmail(String email){
        // Matches the email exactly and returns the first matching _id, or -1 when no account has
        // that address.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ACCOUNTS + " WHERE " + KEY_EMAIL_ADDRESS + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{email});
        long id = -1;
        if(cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        return id;
    }

    // Get accounts
    public List<Account> getAccounts() {
        // Lists every account in the table's row order, with no ORDER BY and no filter.
        List<Account> accounts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ACCOUNTS;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()){
            do{
                Account account = new Account();
                account.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                account.setAccountId(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT_ID)));
                String full_name = cursor.getString(cursor.getColumnIndex(KEY_FULL_NAME));
                String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL_ADDRESS));
                // A name stored as the text "null" falls back to the email. For example, full_name
                // "null" with an email value X gives X as the display name, while any other
                // full_name is used as it is.
                if(!full_name.equals("null")){
                    account.setName(full_name);
                } else {
                    account.setName(email);
                }
                account.setEmail(email);
                account.setProfilePicture(cursor.getString(cursor.getColumnIndex(KEY_PROFILE_PICTURE)));
                accounts.add(account);
            } while(cursor.moveToNext());
        }
        return accounts;
    }

    // Get accounts
    public List<Account> getAccounts(long selectedAccountId) {
        // Same mapping as getAccounts(), but also flags the row whose _id equals
        // selectedAccountId. If no row matches, every account comes back unselected.
        List<Account> accounts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ACCOUNTS;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()){
            do{
                Account account = new Account();
                long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                account.setId(id);
                account.setAccountId(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT_ID)));
                String full_name = cursor.getString(cursor.getColumnIndex(KEY_FULL_NAME));
                String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL_ADDRESS));
                if(!full_name.equals("null")){
                    account.setName(full_name);
                } else {
                    account.setName(email);
                }
                account.setEmail(email);
                account.setProfilePicture(cursor.getString(cursor.getColumnIndex(KEY_PROFILE_PICTURE)));
                // Compares against the local _id, so callers must pass the value getAccount or
                // addAccount returned, not account_id.
                if(id == selectedAccountId){
                    account.setSelected(true);
                } else {
                    account.setSelected(false);
                }
                accounts.add(account);
            } while(cursor.moveToNext());
        }
        return accounts;
    }

    // Add contact
    public void addContact(long account_id, String full_name, String email_address, String profile_picture){
        // Inserts without checking for an existing row. Calling existsContact first prevents a
        // second row for the same account and email.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, account_id);
        values.put(KEY_FULL_NAME, full_name);
        values.put(KEY_EMAIL_ADDRESS, email_address);
        values.put(KEY_PROFILE_PICTURE, profile_picture);
        db.insert(TABLE_CONTACTS,null,values);
        db.close();
    }

    // Check existing contact
    public long existsContact(long accountId, String email){
        // Returns the _id of the first contact with this account and exact email, or -1 when there
        // is none. That id is what updateContact and removeContact take.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_CONTACTS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_EMAIL_ADDRESS + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), email});
        long id = -1;
        if(cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        return id;
    }

    // Update contact
    public void updateContact(long id, String profilePicture) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PROFILE_PICTURE, profilePicture);
        db.update(TABLE_CONTACTS,values,KEY_ID + " =? ", new String[]{String.valueOf(id)});
        db.close();
    }

    // Remove contact
    public void removeContact(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS,KEY_ID + " =? ", new String[]{ String.valueOf(id) });
        db.close();
    }

    // Get contacts
    public List<Contact> getContacts(long accountId) {
        List<Contact> contacts = new ArrayList<>();
        // Sorts by full_name ascending. Rows whose name is stored as "null" sort by that text,
        // even though the mapper later shows them under their email.
        String query = "SELECT * FROM " + TABLE_CONTACTS + " WHERE " + KEY_ACCOUNT_ID + " =? ORDER BY " + KEY_FULL_NAME + " ASC ";
        contacts = getContacts(query, new String[]{String.valueOf(accountId)});
        return contacts;
    }

    // Get contacts
    public List<Contact> getContacts(long accountId, int limit) {
        List<Contact> contacts = new ArrayList<>();
        // The limit is bound as a string parameter. SQLite accepts a bound value in LIMIT, so a
        // limit of 5 returns at most five contacts.
        String query = "SELECT * FROM " + TABLE_CONTACTS + " WHERE " + KEY_ACCOUNT_ID + " =? ORDER BY " + KEY_FULL_NAME + " ASC LIMIT ? ";
        contacts = getContacts(query, new String[]{String.valueOf(accountId), String.valueOf(limit)});
        return contacts;
    }

    // Search contacts
    public List<Contact> searchContacts(long accountId, String term) {
        List<Contact> contacts = new ArrayList<>();
        // term is passed into LIKE unchanged, so the caller must add any % wildcards. A bare term
        // only matches a whole name or email, and for ASCII letters SQLite's LIKE ignores case.
        String query = "SELECT * FROM " + TABLE_CONTACTS + " WHERE " + KEY_ACCOUNT_ID + " =? AND (" + KEY_FULL_NAME + " LIKE ? OR " + KEY_EMAIL_ADDRESS + " LIKE ?) ";
        contacts = getContacts(query, new String[]{String.valueOf(accountId), term, term});
        return contacts;
    }

    // Get contacts
    public List<Contact> getContacts(String query, String[] params) {
        // Shared row mapper for the contact queries. The query must return _id, full_name,
        // email_address and profile_picture, and an empty result gives an empty list.
        List<Contact> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                Contact contact = new Contact();
                contact.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                String full_name = cursor.getString(cursor.getColumnIndex(KEY_FULL_NAME));
                String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL_ADDRESS));
                if(!full_name.equals("null")){
                    contact.setName(full_name);
                } else {
                    contact.setName(email);
                }
                contact.setEmail(email);
                contact.setProfilePicture(cursor.getString(cursor.getColumnIndex(KEY_PROFILE_PICTURE)));
                contacts.add(contact);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }

    // Add thread
    public long addThread(long accountId, String threadId, long firstMessageId, String subject, String snippet, String senders, String receivedAt, String lastReceivedAt, String lastHistoryId) {
        // Returns the inserted _id, or -1 when the insert fails. received_at and last_received_at
        // both start as given, and updateThread later moves only the "last" pair.
        long id = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_THREAD_ID, threadId);
        values.put(KEY_FIRST_MESSAGE_ID, firstMessageId);
        values.put(KEY_SUBJECT, subject);
        values.put(KEY_SNIPPET, snippet);
        values.put(KEY_SENDERS, senders);
        values.put(KEY_RECEIVED_AT, receivedAt);
        values.put(KEY_LAST_RECEIVED_AT, lastReceivedAt);
        values.put(KEY_LAST_HISTORY_ID, lastHistoryId);

        id = db.insert(TABLE_THREADS,null,values);

        db.close();

        return id;
    }

    // Update thread
    public void updateThread(long id, String lastReceivedAt, String lastHistoryId) {
        // Moves the thread's last_received_at and last_history_id forward, matching the local _id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_RECEIVED_AT, lastReceivedAt);
        values.put(KEY_LAST_HISTORY_ID, lastHistoryId);
        db.update(TABLE_THREADS, values, KEY_ID + " =? ", new String[]{String.valueOf(id)});
        db.close();
    }

    // Update thread
    public void updateThread(String threadId, String lastReceivedAt, String lastHistoryId) {
        // This overload matches thread_id alone with no account filter, so every row with that
        // text id is updated.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_RECEIVED_AT, lastReceivedAt);
        values.put(KEY_LAST_HISTORY_ID, lastHistoryId);
        db.update(TABLE_THREADS,values,KEY_THREAD_ID + " =? ",new String[]{threadId});
        db.close();
    }

    // Remove thread
    public void removeThread(long accountId, String threadId) {
        // Deletes only the threads row. The thread's messages and message_folders entries stay
        // until they are removed through their own methods.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_THREADS, KEY_ACCOUNT_ID + " =? AND " + KEY_THREAD_ID + " =? ", new String[]{ String.valueOf(accountId), threadId });
        db.close();
    }

    // Check existing thread
    public long getThread(long accountId, String threadId){
        // Returns the local _id of the thread for this account and text id, or -1 when it is
        // absent. Callers can use this to decide between addThread and updateThread.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_THREADS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_THREAD_ID + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), threadId});
        long id = -1;
        if(cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        return id;
    }

    // Get account threads
    public List<Inbox> getThreads(long accountId) {
        // Returns all of the account's threads, newest first by last_received_at. lastThreads is
        // passed as true, so each thread's display date is that same column.
        String query = "SELECT * FROM " + TABLE_THREADS + " WHERE " + KEY_ACCOUNT_ID + " =? ORDER BY " + KEY_LAST_RECEIVED_AT + " DESC ";
        List<Inbox> threads = getThreads(query, new String[]{String.valueOf(accountId)}, false, true);
        return threads;
    }

    // Get threads
    public List<Inbox> getThreads(long accountId, String folderId) {
        // Threads listed from the "SPAM" label are flagged so their images are blocked. Every
        // other folder id leaves images allowed.
        boolean blockImages = false;
        if(folderId.equals("SPAM")){
            blockImages = true;
        }

        // Starts at message_folders, joins folders on folders._id to filter by label text, then
        // joins threads by thread_id. GROUP BY collapses the repeated rows that appear when
        // several messages of one thread sit in the same folder. Rows are ordered by the first
        // received_at as plain text.
        String query = "SELECT " + TABLE_THREADS + ".* FROM " + TABLE_MESSAGE_FOLDERS + " AS " + TABLE_MESSAGE_FOLDERS + " INNER JOIN " + TABLE_FOLDERS + " AS " + TABLE_FOLDERS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_FOLDER_ID + " = " + TABLE_FOLDERS + "." + KEY_ID + " INNER JOIN " + TABLE_THREADS + " AS " + TABLE_THREADS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_THREAD_ID + " = " + TABLE_THREADS + "." + KEY_THREAD_ID + " WHERE " + TABLE_FOLDERS + "." + KEY_FOLDER_ID + " =? AND " + TABLE_THREADS + "." + KEY_ACCOUNT_ID + " =? GROUP BY " + TABLE_THREADS + "." + KEY_THREAD_ID + " ORDER BY " + TABLE_THREADS + "." + KEY_RECEIVED_AT + " DESC ";
        List<Inbox> threads = getThreads(query, new String[]{folderId, String.valueOf(accountId)}, blockImages, false);
        return threads;
    }

    // Get threads
    public List<Inbox> getLastThreads(long accountId, String folderId) {
        boolean blockImages = false;
        if(folderId.equals("SPAM")){
            blockImages = true;
        }

        // Same join as getThreads(accountId, folderId), but it orders by
        // DATETIME(last_received_at) and shows last_received_at as the date. DATETIME turns text
        // that SQLite can parse into a comparable value and gives NULL for anything else.
        String query = "SELECT " + TABLE_THREADS + ".* FROM " + TABLE_MESSAGE_FOLDERS + " AS " + TABLE_MESSAGE_FOLDERS + " INNER JOIN " + TABLE_FOLDERS + " AS " + TABLE_FOLDERS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_FOLDER_ID + " = " + TABLE_FOLDERS + "." + KEY_ID + " INNER JOIN " + TABLE_THREADS + " AS " + TABLE_THREADS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_THREAD_ID + " = " + TABLE_THREADS + "." + KEY_THREAD_ID + " WHERE " + TABLE_FOLDERS + "." + KEY_FOLDER_ID + " =? AND " + TABLE_THREADS + "." + KEY_ACCOUNT_ID + " =? GROUP BY " + TABLE_THREADS + "." + KEY_THREAD_ID + " ORDER BY DATETIME(" + TABLE_THREADS + "." + KEY_LAST_RECEIVED_AT + ") DESC ";
        List<Inbox> threads = getThreads(query, new String[]{folderId, String.valueOf(accountId)}, blockImages, true);
        return threads;
    }

    // Get profile threads
    public List<Inbox> getProfileThreads(long accountId, String sender) {
        // Joins each message to the thread whose first_message_id is that message's _id, so only
        // threads whose first message's senders contain the text match. The sender is wrapped in %
        // on both sides.
        String query = "SELECT " + TABLE_THREADS + ".* FROM " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " INNER JOIN " + TABLE_THREADS + " AS " + TABLE_THREADS + " ON " + TABLE_MESSAGES + "." + KEY_ID + " = " + TABLE_THREADS + "." + KEY_FIRST_MESSAGE_ID + " WHERE " + TABLE_MESSAGES + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_MESSAGES + "." + KEY_SENDERS + " LIKE ? GROUP BY " + TABLE_MESSAGES + "." + KEY_THREAD_ID + " ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC ";
        List<Inbox> threads = getThreads(query, new String[]{String.valueOf(accountId), "%" + sender + "%"}, false, false);
        return threads;
    }

    // Get profile threads
    public List<Inbox> getProfileThreads(long accountId, String sender, int limit) {
        // The limit is concatenated into the SQL as an int rather than bound; because it is an
        // int, only digits can reach the statement.
        String query = "SELECT " + TABLE_THREADS + ".* FROM " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " INNER JOIN " + TABLE_THREADS + " AS " + TABLE_THREADS + " ON " + TABLE_MESSAGES + "." + KEY_ID + " = " + TABLE_THREADS + "." + KEY_FIRST_MESSAGE_ID + " WHERE " + TABLE_MESSAGES + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_MESSAGES + "." + KEY_SENDERS + " LIKE ? GROUP BY " + TABLE_MESSAGES + "." + KEY_THREAD_ID + " ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC LIMIT " + String.valueOf(limit);
        List<Inbox> threads = getThreads(query, new String[]{String.valueOf(accountId), "%" + sender + "%"}, false, false);
        return threads;
    }

    // Search threads
    public List<Inbox> searchThreads(long accountId, String term) {
        // A thread matches if any of its messages holds the term in senders, cc, bcc, recipients,
        // subject or snippet. The term is wrapped once per column, which is why it appears six
        // times in the argument array. GROUP BY then returns each thread once.
        String query = "SELECT " + TABLE_THREADS + ".* FROM " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " INNER JOIN " + TABLE_THREADS + " AS " + TABLE_THREADS + " ON " + TABLE_MESSAGES + "." + KEY_THREAD_ID + " = " + TABLE_THREADS + "." + KEY_THREAD_ID + " WHERE " + TABLE_THREADS + "." + KEY_ACCOUNT_ID + " =? AND (" + TABLE_MESSAGES + "." + KEY_SENDERS + " LIKE ? OR " + TABLE_MESSAGES + "." + KEY_CC + " LIKE ? OR " + TABLE_MESSAGES + "." + KEY_BCC + " LIKE ? OR " + TABLE_MESSAGES + "." + KEY_RECIPIENTS + " LIKE ? OR " + TABLE_MESSAGES + "." + KEY_SUBJECT + " LIKE ? OR " + TABLE_MESSAGES + "." + KEY_SNIPPET + " LIKE ?) GROUP BY " + TABLE_THREADS + "." + KEY_THREAD_ID + " ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC ";
        List<Inbox> threads = getThreads(query, new String[]{String.valueOf(accountId), "%" + term + "%", "%" + term + "%", "%" + term + "%", "%" + term + "%", "%" + term + "%", "%" + term + "%"}, false, false);
        return threads;
    }

    // Get threads
    public List<Inbox> getThreads(String query, String[] params, boolean blockImages, boolean lastThreads) {
        // Shared mapper for every thread query. The query must select all threads columns. For
        // each row it runs five more queries, for the star, unread, archive and draft flags and
        // for attachments, so cost grows with the number of threads.
        List<Inbox> threads = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                Inbox thread = new Inbox();

                int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                int firstMessageId = cursor.getInt(cursor.getColumnIndex(KEY_FIRST_MESSAGE_ID));
                String threadId = cursor.getString(cursor.getColumnIndex(KEY_THREAD_ID));
                String lastHistoryId = cursor.getString(cursor.getColumnIndex(KEY_LAST_HISTORY_ID));
                String senders = cursor.getString(cursor.getColumnIndex(KEY_SENDERS));
                String subject = cursor.getString(cursor.getColumnIndex(KEY_SUBJECT));
                String snippet = cursor.getString(cursor.getColumnIndex(KEY_SNIPPET));
                String receivedAt = "";
                // Picks which stored timestamp becomes the thread's display date. Callers ordering
                // by last_received_at pass true so the shown date matches the sort.
                if(lastThreads){
                    receivedAt = cursor.getString(cursor.getColumnIndex(KEY_LAST_RECEIVED_AT));
                } else {
                    receivedAt = cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_AT));
                }

                thread.setId(id);
                thread.setThreadId(threadId);
                thread.setFirstMessageId(firstMessageId);
                thread.setLastHistoryId(lastHistoryId);
                thread.setSenders(senders);

                // The display name comes from the first comma-separated sender. For example,
                // "Sales Team <addr>, Other <addr2>" gives "Sales Team <addr>", which contains "
                // <" and so is cut to "Sales Team". "<addr>" alone becomes "addr", and a plain
                // entry is used as it is.
                String[] splitSenders = senders.split(",");
                String firstSender = splitSenders[0];
                if(firstSender.contains(" <")) {
                    thread.setName(firstSender.substring(0, firstSender.indexOf(" <")));
                } else if(firstSender.contains("<")) {
                    thread.setName(firstSender.replace("<","").replace(">",""));
                } else {
                    thread.setName(firstSender);
                }

                // Profile pictures are not looked up here; the thread always starts with none.
                thread.setProfilePicture(null);
                thread.setSubject(subject);
                thread.setSnippet(snippet);
                thread.setLastReceivedAt(receivedAt);

                // The thread is starred if any message_folders row for its thread_id points to a
                // folder whose label text is "STARRED". The match uses thread_id only, with no
                // account filter.
                Cursor cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " AS " + TABLE_MESSAGE_FOLDERS + " INNER JOIN " + TABLE_FOLDERS + " as " + TABLE_FOLDERS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_FOLDER_ID + " = " + TABLE_FOLDERS + "." + KEY_ID + " WHERE " + TABLE_FOLDERS + "." + KEY_FOLDER_ID + " =? AND " + TABLE_MESSAGE_FOLDERS + "." + KEY_THREAD_ID + " =? ", new String[]{"STARRED", threadId});
                if(cursorMessages.moveToFirst()) {
                    thread.setStarred(1);
                }
                cursorMessages.close();

                // Unread works the same way, through the "UNREAD" label. Any matching row sets
                // opened to 0, and otherwise opened is 1.
                cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " AS " + TABLE_MESSAGE_FOLDERS + " INNER JOIN " + TABLE_FOLDERS + " as " + TABLE_FOLDERS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_FOLDER_ID + " = " + TABLE_FOLDERS + "." + KEY_ID + " WHERE " + TABLE_FOLDERS + "." + KEY_FOLDER_ID + " =? AND " + TABLE_MESSAGE_FOLDERS + "." + KEY_THREAD_ID + " =? ", new String[]{"UNREAD", threadId});
                if(cursorMessages.moveToFirst()) {
                    thread.setOpened(0);
                } else {
                    thread.setOpened(1);
                }
                cursorMessages.close();

                // A thread with no message_folders rows at all counts as archived. For example, a
                // thread whose only row was removed by removeThreadFromFolder comes back archived.
                cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " WHERE " + KEY_THREAD_ID + " =? ", new String[]{threadId});
                if(!cursorMessages.moveToFirst()) {
                    thread.setArchived(1);
                }
                cursorMessages.close();

                // The draft flag is set when any entry of the thread sits under the "DRAFT" label.
                cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " AS " + TABLE_MESSAGE_FOLDERS + " INNER JOIN " + TABLE_FOLDERS + " as " + TABLE_FOLDERS + " ON " + TABLE_MESSAGE_FOLDERS + "." + KEY_FOLDER_ID + " = " + TABLE_FOLDERS + "." + KEY_ID + " WHERE " + TABLE_FOLDERS + "." + KEY_FOLDER_ID + " =? AND " + TABLE_MESSAGE_FOLDERS + "." + KEY_THREAD_ID + " =? ", new String[]{"DRAFT", threadId});
                if(cursorMessages.moveToFirst()) {
                    thread.setDraft(1);
                }
                cursorMessages.close();

                List<MessageAttachment> attachments = new ArrayList<>();
                // Only attachments of the thread's first message are loaded, matched through
                // first_message_id, which is a messages._id.
                cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_MESSAGE_ID +  " =? ", new String[]{String.valueOf(firstMessageId)});
                if(cursorMessages.moveToFirst()){
                    do{
                        MessageAttachment attachment = new MessageAttachment();
                        attachment.setId(cursorMessages.getInt(cursorMessages.getColumnIndex(KEY_ID)));

                        String filename = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_FILENAME_ATT));
                        String mimeType = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MIME_ATT));

                        // A generic "application/octet-stream" type is corrected from the file
                        // extension. For "report.pdf", lastIndexOf gives 6 and substring(7) gives
                        // "pdf", so the type becomes "application/pdf". A name with no dot gives
                        // -1, so the whole name is compared, and only "pdf" is recognised here.
                        if(mimeType.equals("application/octet-stream")){
                            int pos = filename.lastIndexOf(".");
                            String ext = filename.substring(pos + 1);

                            if(ext.equals("pdf")){
                                mimeType = "application/pdf";
                            }
                        }

                        // The first substring that matches picks the icon, in this order: image,
                        // video, excel, pdf, powerpoint, word, then a generic file icon. For
                        // example, "application/vnd.ms-excel" matches "excel" before any later
                        // test is tried.
                        if(mimeType.contains("image")){
                            attachment.setIcon(R.drawable.ic_image_red);
                        } else if(mimeType.contains("video")){
                            attachment.setIcon(R.drawable.ic_movie);
                        } else if(mimeType.contains("excel")){
                            attachment.setIcon(R.drawable.ic_excel);
                        } else if(mimeType.contains("pdf")){
                            attachment.setIcon(R.drawable.ic_pdf);
                        } else if(mimeType.contains("powerpoint")){
                            attachment.setIcon(R.drawable.ic_powerpoint);
                        } else if(mimeType.contains("word")){
                            attachment.setIcon(R.drawable.ic_word);
                        } else {
                            attachment.setIcon(R.drawable.ic_file);
                        }

                        attachment.setName(filename);
                        attachment.setAttachmentId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_ATTACHMENT_ID)));
                        attachment.setData(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_DATA_ATT)));
                        attachment.setSize(cursorMessages.getInt(cursorMessages.getColumnIndex(KEY_SIZE_ATT)));
                        attachment.setType(mimeType);
                        attachment.setPath(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_PATH_ATT)));
                        attachments.add(attachment);
                    } while(cursorMessages.moveToNext());
                }
                cursorMessages.close();
                thread.setAttachments(attachments);
                // Carries the SPAM decision made by the caller onto each thread.
                thread.setBlockImages(blockImages);
                threads.add(thread);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return threads;
    }

    // Add message
    public int addMessage(long accountId, String messageId, String historyId, String threadId, String rfcMessageId, String senders, String cc, String bcc, String recipients, String subject, String snippet, String body, String receivedAt) {
        // The _id returned by insert is cast to int and returned, or -1 on failure. This value is
        // what addAttachment, addToQueue and addThreadToFolder expect as the message id.
        int id = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_MESSAGE_ID, messageId);
        values.put(KEY_HISTORY_ID, historyId);
        values.put(KEY_THREAD_ID, threadId);
        values.put(KEY_RFC_MESSAGE_ID, rfcMessageId);
        values.put(KEY_SENDERS, senders);
        values.put(KEY_CC, cc);
        values.put(KEY_BCC, bcc);
        values.put(KEY_RECIPIENTS, recipients);
        values.put(KEY_SUBJECT, subject);
        values.put(KEY_SNIPPET, snippet);
        values.put(KEY_BODY, body);
        values.put(KEY_RECEIVED_AT, receivedAt);
        id = (int)db.insert(TABLE_MESSAGES, null, values);
        db.close();
        return id;
    }

    // Update message body
    public void updateMessageBody(long id, String body) {
        // Replaces only the body text of the message with this local _id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_BODY, body);
        db.update(TABLE_MESSAGES,values,KEY_ID + " =? ", new String[]{String.valueOf(id)});
        db.close();
    }

    // Remove message
    public void removeMessage(long accountId, String messageId) {
        // Deletes by account and the text message_id. Attachment, folder and queue rows that point
        // to the message's _id are not removed here.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, KEY_ACCOUNT_ID + " =? AND " + KEY_MESSAGE_ID + " =? ", new String[]{ String.valueOf(accountId), messageId });
        db.close();
    }

    // Check existing message
    public long getMessageId(long accountId, String messageId){
        // Returns the local _id for an account's text message id, or -1. Callers use it to avoid
        // inserting the same message twice.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_MESSAGE_ID + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), messageId});
        long id = -1;
        if(cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        return id;
    }

    // Get message
    public Message getMessage(int id){
        // Looks up by local _id and returns null when no row exists. accountId and rfcMessageId
        // are not filled in, unlike in getThreadMessages.
        Message message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_ID +  " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if(cursor.moveToFirst()){
            message = new Message();
            String threadId = cursor.getString(cursor.getColumnIndex(KEY_THREAD_ID));
            String subject = cursor.getString(cursor.getColumnIndex(KEY_SUBJECT));

            message.setId(id);
            message.setMessageId(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
            message.setHistoryId(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_ID)));
            message.setThreadId(threadId);
            message.setCc(cursor.getString(cursor.getColumnIndex(KEY_CC)));
            message.setBcc(cursor.getString(cursor.getColumnIndex(KEY_BCC)));
            message.setRecipients(cursor.getString(cursor.getColumnIndex(KEY_RECIPIENTS)));

            String senders = cursor.getString(cursor.getColumnIndex(KEY_SENDERS));
            message.setSenders(senders);

            // Same first-sender rule as the thread mapper: a "Name <addr>" entry becomes "Name",
            // and "<addr>" becomes "addr".
            String[] splitSenders = senders.split(",");
            String sender = splitSenders[0];
            if(sender.contains(" <")) {
                message.setName(sender.substring(0, sender.indexOf(" <")));
            } else if(sender.contains("<")) {
                message.setName(sender.replace("<","").replace(">",""));
            } else {
                message.setName(sender);
            }

            message.setProfilePicture(null);
            message.setSubject(subject);
            message.setSnippet(cursor.getString(cursor.getColumnIndex(KEY_SNIPPET)));
            message.setContent(cursor.getString(cursor.getColumnIndex(KEY_BODY)));
            message.setDate(cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_AT)));

            ArrayList<Attachment> attachments = new ArrayList<>();
            // Attachments are matched by this message's local _id. The stored mime type is used as
            // it is, with no octet-stream correction in this method.
            Cursor cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_MESSAGE_ID +  " =? ", new String[]{String.valueOf(id)});
            if (cursorMessages.moveToFirst()) {
                do{
                    Attachment attachment = new Attachment();
                    attachment.setId(cursorMessages.getLong(cursorMessages.getColumnIndex(KEY_ID)));

                    String mimeType = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MIME_ATT));
                    if(mimeType.contains("image")){
                        attachment.setIcon(R.drawable.ic_image_red);
                    } else if(mimeType.contains("video")){
                        attachment.setIcon(R.drawable.ic_movie);
                    } else if(mimeType.contains("excel")){
                        attachment.setIcon(R.drawable.ic_excel);
                    } else if(mimeType.contains("pdf")){
                        attachment.setIcon(R.drawable.ic_pdf);
                    } else if(mimeType.contains("powerpoint")){
                        attachment.setIcon(R.drawable.ic_powerpoint);
                    } else if(mimeType.contains("word")){
                        attachment.setIcon(R.drawable.ic_word);
                    } else {
                        attachment.setIcon(R.drawable.ic_file);
                    }

                    attachment.setName(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_FILENAME_ATT)));
                    attachment.setAttachmentId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_ATTACHMENT_ID)));
                    attachment.setBody(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_DATA_ATT)));
                    attachment.setSize(cursorMessages.getLong(cursorMessages.getColumnIndex(KEY_SIZE_ATT)));
                    attachment.setType(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MIME_ATT)));
                    attachment.setPath(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_PATH_ATT)));
                    attachments.add(attachment);
                } while(cursorMessages.moveToNext());
            }
            cursorMessages.close();
            message.setAttachments(attachments);
        }
        cursor.close();
        return message;
    }

    // Get messages
    public List<Message> getMessages(long accountId) {
        List<Message> messages = new ArrayList<>();
        // All of an account's messages, newest first by received_at compared as text.
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_ACCOUNT_ID + " =? ORDER BY " + KEY_RECEIVED_AT + " DESC ";
        messages = getMessages(query, new String[]{String.valueOf(accountId)});
        return messages;
    }

    // Search messages
    public List<Message> searchMessages(long accountId, String term) {
        List<Message> messages = new ArrayList<>();
        // Searches only senders, subject and snippet, each with the term wrapped in %, so three
        // copies of it are bound.
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_ACCOUNT_ID + " =? AND (" + KEY_SENDERS + " LIKE ? OR " + KEY_SUBJECT + " LIKE ? OR " + KEY_SNIPPET + " LIKE ?) ORDER BY " + KEY_RECEIVED_AT + " DESC ";
        messages = getMessages(query, new String[]{String.valueOf(accountId), "%" + term + "%", "%" + term + "%", "%" + term + "%"});
        return messages;
    }

    // Get messages
    public List<Message> getMessages(String query, String[] params) {
        // Shared mapper for message lists. It runs one attachment query per message, and the query
        // must select every messages column it reads.
        List<Message> messages = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                Message message = new Message();
                int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                String threadId = cursor.getString(cursor.getColumnIndex(KEY_THREAD_ID));
                String subject = cursor.getString(cursor.getColumnIndex(KEY_SUBJECT));

                message.setId(id);
                message.setMessageId(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                message.setHistoryId(cursor.getString(cursor.getColumnIndex(KEY_HISTORY_ID)));
                message.setThreadId(threadId);
                message.setCc(cursor.getString(cursor.getColumnIndex(KEY_CC)));
                message.setBcc(cursor.getString(cursor.getColumnIndex(KEY_BCC)));
                message.setRecipients(cursor.getString(cursor.getColumnIndex(KEY_RECIPIENTS)));

                String senders = cursor.getString(cursor.getColumnIndex(KEY_SENDERS));
                message.setSenders(senders);

                String[] splitSenders = senders.split(",");
                String sender = splitSenders[0];
                if(sender.contains(" <")) {
                    message.setName(sender.substring(0, sender.indexOf(" <")));
                } else if(sender.contains("<")) {
                    message.setName(sender.replace("<","").replace(">",""));
                } else {
                    message.setName(sender);
                }

                message.setProfilePicture(null);
                message.setSubject(subject);
                message.setSnippet(cursor.getString(cursor.getColumnIndex(KEY_SNIPPET)));
                message.setContent(cursor.getString(cursor.getColumnIndex(KEY_BODY)));
                message.setDate(cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_AT)));

                ArrayList<Attachment> attachments = new ArrayList<>();
                Cursor cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_MESSAGE_ID +  " =? ", new String[]{String.valueOf(id)});
                if (cursorMessages.moveToFirst()) {
                    do{
                        Attachment attachment = new Attachment();
                        attachment.setId(cursorMessages.getLong(cursorMessages.getColumnIndex(KEY_ID)));

                        String mimeType = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MIME_ATT));
                        if(mimeType.contains("image")){
                            attachment.setIcon(R.drawable.ic_image_red);
                        } else if(mimeType.contains("video")){
                            attachment.setIcon(R.drawable.ic_movie);
                        } else if(mimeType.contains("excel")){
                            attachment.setIcon(R.drawable.ic_excel);
                        } else if(mimeType.contains("pdf")){
                            attachment.setIcon(R.drawable.ic_pdf);
                        } else if(mimeType.contains("powerpoint")){
                            attachment.setIcon(R.drawable.ic_powerpoint);
                        } else if(mimeType.contains("word")){
                            attachment.setIcon(R.drawable.ic_word);
                        } else {
                            attachment.setIcon(R.drawable.ic_file);
                        }

                        attachment.setName(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_FILENAME_ATT)));
                        attachment.setAttachmentId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_ATTACHMENT_ID)));
                        attachment.setBody(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_DATA_ATT)));
                        attachment.setSize(cursorMessages.getLong(cursorMessages.getColumnIndex(KEY_SIZE_ATT)));
                        attachment.setType(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MIME_ATT)));
                        attachment.setPath(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_PATH_ATT)));
                        attachments.add(attachment);
                    } while(cursorMessages.moveToNext());
                }
                cursorMessages.close();
                message.setAttachments(attachments);
                messages.add(message);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    // Get thread messages, skipping messages that are snoozed in the queue
    public List<Message> getThreadMessages(String threadId, boolean blockImages) {
        List<Message> messages = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        // The LEFT JOIN keeps every message of the thread and adds its queue row if there is one.
        // Requiring queue._id IS NULL keeps only messages with no queue row, so snoozed messages
        // stay hidden until removed from the queue. There is no account filter; thread_id alone
        // selects the messages.
        Cursor cursorMessages = db.rawQuery("SELECT " + TABLE_MESSAGES + ".* FROM " + TABLE_MESSAGES + " as " + TABLE_MESSAGES + " LEFT JOIN " + TABLE_QUEUE + " as " + TABLE_QUEUE + " ON " + TABLE_QUEUE + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_MESSAGES + "." + KEY_THREAD_ID + " =? AND " + TABLE_QUEUE + "." + KEY_ID + " IS NULL ", new String[]{threadId});
        if(cursorMessages.moveToFirst()){
            do{
                Message message = new Message();
                int id = cursorMessages.getInt(cursorMessages.getColumnIndex(KEY_ID));
                String messageId = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MESSAGE_ID));

                // Writes each text message id to the debug log under the "My Inbox" tag.
                Log.d("My Inbox", "MessageId: " + messageId);

                message.setId(id);
                message.setAccountId(cursorMessages.getInt(cursorMessages.getColumnIndex(KEY_ACCOUNT_ID)));
                message.setMessageId(messageId);
                message.setHistoryId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_HISTORY_ID)));
                message.setThreadId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_THREAD_ID)));
                message.setRfcMessageId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_RFC_MESSAGE_ID)));

                // An empty cc, bcc or recipients string leaves that field unset on the message
                // rather than set to "".
                String cc = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_CC));
                if(cc.length() > 0){
                    message.setCc(cc);
                }

                String bcc = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_BCC));
                if(bcc.length() > 0){
                    message.setBcc(bcc);
                }

                String recipients = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_RECIPIENTS));
                if(recipients.length() > 0){
                    message.setRecipients(recipients);
                }

                String senders = cursorMessages.getString(cursorMessages.getColumnIndex(KEY_SENDERS));
                message.setSenders(senders);

                String[] splitSenders = senders.split(",");
                String sender = splitSenders[0];
                if(sender.contains(" <")) {
                    message.setName(sender.substring(0, sender.indexOf(" <")));
                } else if(sender.contains("<")) {
                    message.setName(sender.replace("<","").replace(">",""));
                } else {
                    message.setName(sender);
                }

                message.setProfilePicture(null);
                message.setSubject(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_SUBJECT)));
                message.setSnippet(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_SNIPPET)));
                message.setContent(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_BODY)));
                message.setDate(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_RECEIVED_AT)));

                ArrayList<Attachment> attachments = new ArrayList<>();
                // Attachments here get name, attachment id, body, type and icon; id, size and path
                // are not copied in this method.
                Cursor cursorAttachments = db.rawQuery("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_MESSAGE_ID +  " =? ", new String[]{String.valueOf(id)});
                if (cursorAttachments.moveToFirst()) {
                    do{
                        Attachment attachment = new Attachment();

                        String filename = cursorAttachments.getString(cursorAttachments.getColumnIndex(KEY_FILENAME_ATT));
                        String mimeType = cursorAttachments.getString(cursorAttachments.getColumnIndex(KEY_MIME_ATT));

                        // Same octet-stream correction as in the thread mapper: a ".pdf" name
                        // turns the type into "application/pdf" before the icon is chosen.
                        if(mimeType.equals("application/octet-stream")){
                            int pos = filename.lastIndexOf(".");
                            String ext = filename.substring(pos + 1);

                            if(ext.equals("pdf")){
                                mimeType = "application/pdf";
                            }
                        }

                        if(mimeType.contains("image")){
                            attachment.setIcon(R.drawable.ic_image_red);
                        } else if(mimeType.contains("video")){
                            attachment.setIcon(R.drawable.ic_movie);
                        } else if(mimeType.contains("excel")){
                            attachment.setIcon(R.drawable.ic_excel);
                        } else if(mimeType.contains("pdf")){
                            attachment.setIcon(R.drawable.ic_pdf);
                        } else if(mimeType.contains("powerpoint")){
                            attachment.setIcon(R.drawable.ic_powerpoint);
                        } else if(mimeType.contains("word")){
                            attachment.setIcon(R.drawable.ic_word);
                        } else {
                            attachment.setIcon(R.drawable.ic_file);
                        }

                        attachment.setName(filename);
                        attachment.setAttachmentId(cursorAttachments.getString(cursorAttachments.getColumnIndex(KEY_ATTACHMENT_ID)));
                        attachment.setBody(cursorAttachments.getString(cursorAttachments.getColumnIndex(KEY_DATA_ATT)));
                        attachment.setType(mimeType);
                        attachments.add(attachment);
                    } while(cursorAttachments.moveToNext());
                }
                cursorAttachments.close();

                message.setAttachments(attachments);
                message.setBlockImages(blockImages);

                // Draft status is looked up by the text message_id, and a found draft is then
                // looked up in schedule by its draft_id. For example, a message with a draft row
                // and a schedule row comes back with draft true, scheduled true and the
                // scheduled_for text.
                Cursor cursorDrafts = db.rawQuery("SELECT * FROM " + TABLE_DRAFTS + " WHERE " + KEY_MESSAGE_ID +  " =? ", new String[]{ messageId });
                if (cursorDrafts.moveToFirst()) {
                    String draftId = cursorDrafts.getString(cursorDrafts.getColumnIndex(KEY_DRAFT_ID));
                    message.setDraft(true);
                    Cursor cursorSchedule = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " WHERE " + KEY_DRAFT_ID +  " =? ", new String[]{ draftId });
                    if (cursorSchedule.moveToFirst()) {
                        message.setScheduled(true);
                        message.setScheduledFor(cursorSchedule.getString(cursorSchedule.getColumnIndex(KEY_SCHEDULED_FOR)));
                    }
                    cursorSchedule.close();
                }
                cursorDrafts.close();

                messages.add(message);
            } while(cursorMessages.moveToNext());
        }
        cursorMessages.close();
        return messages;
    }

    // Add draft
    public void addDraft(String draftId, String messageId){
        // One insert per call with no duplicate check, so a message can end up with several draft
        // rows. getDraftId and getThreadMessages read only the first of them.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DRAFT_ID, draftId);
        values.put(KEY_MESSAGE_ID, messageId);
        db.insert(TABLE_DRAFTS,null,values);
        db.close();
    }

    // Get draft
    public String getDraftId(String messageId){
        // The starting "" is always replaced: the result is the draft_id of the first row for this
        // message, or null when there is none.
        String draftId = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_DRAFTS + " WHERE " + KEY_MESSAGE_ID + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{ messageId });
        if(cursor.moveToFirst()){
            draftId = cursor.getString(cursor.getColumnIndex(KEY_DRAFT_ID));
        } else {
            draftId = null;
        }
        cursor.close();
        return draftId;
    }

    // Remove draft
    public void removeDraft(String id) {
        // Deletes every draft row with this draft_id. Its schedule row is removed separately
        // through removeFromSchedule.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DRAFTS, KEY_DRAFT_ID + " =? ", new String[]{ id });
        db.close();
    }

    // Add draft attachment
    public void addDraftAttachment(String draftId, String path){
        // Stores the path as given. The file itself is read later, in getDraftAttachments.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DRAFT_ID, draftId);
        values.put(KEY_PATH_ATT, path);
        db.insert(TABLE_DRAFT_ATTACHMENTS,null,values);
        db.close();
    }

    // Get draft attachments
    public List<Attachment> getDraftAttachments(String draftId) {
        // Rebuilds each attachment from its stored path alone. The name is the last path segment,
        // and the size is the current file length.
        List<Attachment> attachmentLists = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DRAFT_ATTACHMENTS + " WHERE " + KEY_DRAFT_ID + " =? ", new String[]{ draftId });
        if(cursor.moveToFirst()){
            do{
                Attachment attachment = new Attachment();
                String path = cursor.getString(cursor.getColumnIndex(KEY_PATH_ATT));
                File file = new File(path);

                // The type comes from the path's extension, for example "/files/report.pdf" gives
                // "pdf" and then "application/pdf". An unknown or missing extension gives no type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                int icon = R.drawable.ic_file;
                // A null type, from an unknown or missing extension, gets the generic file icon.
                // Unlike the attachment readers, this chain also treats "presentation" types as
                // PowerPoint.
                if(mimeType == null){
                    icon = R.drawable.ic_file;
                } else if(mimeType.contains("image")){
                    icon = R.drawable.ic_image_red;
                } else if(mimeType.contains("video")){
                    icon = R.drawable.ic_movie;
                } else if(mimeType.contains("excel")){
                    icon = R.drawable.ic_excel;
                } else if(mimeType.contains("pdf")){
                    icon = R.drawable.ic_pdf;
                } else if(mimeType.contains("powerpoint") || mimeType.contains("presentation")){
                    icon = R.drawable.ic_powerpoint;
                } else if(mimeType.contains("word")){
                    icon = R.drawable.ic_word;
                } else {
                    icon = R.drawable.ic_file;
                }

                attachment.setIcon(icon);
                // java.io.File.length() returns 0 for a path that no longer exists, so a removed
                // file shows size 0 instead of failing.
                attachment.setName(file.getName());
                attachment.setPath(path);
                attachment.setSize(file.length());

                attachmentLists.add(attachment);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return attachmentLists;
    }

    // Add thread to folder
    public void addThreadToFolder(String threadId, long folderId) {
        // -1 stands for "no particular message": the row files the whole thread. getFolderMessages
        // finds no message for such a row and skips it.
        addThreadToFolder(threadId, -1, folderId);
    }

    // Add thread to folder
    public void addThreadToFolder(String threadId, long messageId, long folderId) {
        // folderId must be a folders._id, the integer that the thread queries join on, not the
        // label text.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_THREAD_ID, threadId);
        values.put(KEY_MESSAGE_ID, messageId);
        values.put(KEY_FOLDER_ID, folderId);
        db.insert(TABLE_MESSAGE_FOLDERS,null,values);
        db.close();
    }

    // Remove thread from folder
    public void removeThreadFromFolder(String threadId, long folderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row for this thread under this folder, including per-message rows. If it
        // was the thread's last row, the thread reads as archived afterwards.
        db.delete(TABLE_MESSAGE_FOLDERS,KEY_THREAD_ID + " =? AND " + KEY_FOLDER_ID + " =? ",new String[]{ threadId, String.valueOf(folderId) });
        db.close();
    }

    // Remove message from folder
    public void removeMessageFromFolder(long messageId, long folderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only rows filed for this local message id, leaving thread-wide rows in place.
        db.delete(TABLE_MESSAGE_FOLDERS,KEY_MESSAGE_ID + " =? AND " + KEY_FOLDER_ID + " =? ",new String[]{ String.valueOf(messageId), String.valueOf(folderId) });
        db.close();
    }

    // Get folder messages
    public List<Message> getFolderMessages(long folderId){
        // Walks the folder's message_folders rows and loads each message by its local _id, one
        // query per row.
        List<Message> messages = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " WHERE " + KEY_FOLDER_ID + " =? ", new String[]{ String.valueOf(folderId) });
        if(cursor.moveToFirst()){
            do{
                Cursor cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGES + " WHERE " + KEY_ID +  " =? ", new String[]{ String.valueOf(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID))) });
                // Rows with message_id -1, or with a message since deleted, find no message and
                // add nothing, so the list can be shorter than the row count.
                if(cursorMessages.moveToFirst()){
                    Message message = new Message();

                    message.setId(cursorMessages.getInt(cursorMessages.getColumnIndex(KEY_ID)));
                    message.setMessageId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_MESSAGE_ID)));
                    message.setHistoryId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_HISTORY_ID)));
                    message.setThreadId(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_THREAD_ID)));
                    message.setCc(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_CC)));
                    message.setBcc(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_BCC)));
                    message.setRecipients(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_RECIPIENTS)));
                    message.setSenders(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_SENDERS)));
                    message.setProfilePicture(null);
                    message.setSubject(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_SUBJECT)));
                    message.setSnippet(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_SNIPPET)));
                    message.setDate(cursorMessages.getString(cursorMessages.getColumnIndex(KEY_RECEIVED_AT)));
                    messages.add(message);
                }
                cursorMessages.close();
            } while(cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    // Add folder
    public int addFolder(long accountId, String folderId, String name, int unread, String visibility) {
        // Returns the new _id, cast to int, or -1 on failure. This is the value addThreadToFolder
        // and removeThreadFromFolder take.
        int id = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_FOLDER_ID, folderId);
        values.put(KEY_NAME_FOLDER, name);
        values.put(KEY_UNREAD, unread);
        values.put(KEY_VISIBILITY, visibility);
        id = (int)db.insert(TABLE_FOLDERS, null, values);
        db.close();
        return id;
    }

    // Update folder
    public void updateFolder(String folderId, String name) {
        // Matches folder_id text alone with no account filter, so every row with that label id
        // gets the new name.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME_FOLDER, name);
        db.update(TABLE_FOLDERS, values, KEY_FOLDER_ID + " =? ",new String[]{folderId});
        db.close();
    }

    // Remove folder
    public void removeFolder(String folderId) {
        // Deletes by label text across all accounts.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FOLDERS,KEY_FOLDER_ID + " =? ",new String[]{ folderId });
        db.close();
    }

    // Get folder
    public Folder getFolder(long accountId, String folderId){
        Folder folder = null;
        SQLiteDatabase db =  this.getReadableDatabase();
        // Returns the account's folder with this label text, or null. The icon is always the
        // generic folder icon, and the count comes from the stored unread_messages column.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_FOLDER_ID +" =? ", new String[]{ String.valueOf(accountId), folderId });
        if(cursor.moveToFirst()){
            folder = new Folder();
            folder.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            folder.setFolderId(cursor.getString(cursor.getColumnIndex(KEY_FOLDER_ID)));
            folder.setIcon(R.drawable.ic_folder);
            folder.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
            folder.setCount(cursor.getInt(cursor.getColumnIndex(KEY_UNREAD)));
        }
        cursor.close();
        return folder;
    }

    // Get first folder of the account
    public Folder getFolder(long accountId){
        Folder folder = null;
        SQLiteDatabase db =  this.getReadableDatabase();
        // There is no ORDER BY, so this is the first row SQLite returns for the account, or null
        // when it has no folders.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? ", new String[]{ String.valueOf(accountId) });
        if(cursor.moveToFirst()){
            folder = new Folder();
            folder.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            folder.setFolderId(cursor.getString(cursor.getColumnIndex(KEY_FOLDER_ID)));
            folder.setIcon(R.drawable.ic_folder);
            folder.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
            folder.setCount(cursor.getInt(cursor.getColumnIndex(KEY_UNREAD)));
        }
        cursor.close();
        return folder;
    }

    // Get folders
    public List<Folder> getFolders(long accountId){
        List<Folder> folders = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        // Lists only visible ("labelShow") folders that are not one of the six system labels. The
        // remaining user labels are all marked as "custom".
        List<String> folderExclude = new ArrayList<>();
        folderExclude.add("INBOX");
        folderExclude.add("DRAFT");
        folderExclude.add("SPAM");
        folderExclude.add("SENT");
        folderExclude.add("STARRED");
        folderExclude.add("TRASH");
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_VISIBILITY + " =? ", new String[]{String.valueOf(accountId), "labelShow"});
        if(cursor.moveToFirst()){
            do{
                String folderId = cursor.getString(cursor.getColumnIndex(KEY_FOLDER_ID));
                if(!folderExclude.contains(folderId)) {
                    Folder folder = new Folder();
                    folder.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                    folder.setFolderId(folderId);

                    folder.setIcon(R.drawable.ic_folder);
                    folder.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
                    folder.setCount(cursor.getInt(cursor.getColumnIndex(KEY_UNREAD)));
                    folder.setType("custom");
                    folders.add(folder);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        return folders;
    }

    // Get folders
    public List<Folder> getThreadsFolders(long accountId, List<String> threadIds, boolean showAll){
        List<Folder> folders = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();

        // showAll lists every folder of the account, hidden ones and system labels included.
        // Otherwise only visible folders outside the exclusion list are returned, and INBOX is
        // allowed through.
        String query = "";
        String[] params = null;
        if(showAll){
            query = "SELECT * FROM " + TABLE_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? ";
            params = new String[]{String.valueOf(accountId)};
        } else {
            query = "SELECT * FROM " + TABLE_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_VISIBILITY + " =? ";
            params = new String[]{String.valueOf(accountId), "labelShow"};
        }

        List<String> folderExclude = new ArrayList<>();
        folderExclude.add("DRAFT");
        folderExclude.add("SPAM");
        folderExclude.add("SENT");
        folderExclude.add("STARRED");
        folderExclude.add("TRASH");

        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                String folderId = cursor.getString(cursor.getColumnIndex(KEY_FOLDER_ID));
                if(showAll || !folderExclude.contains(folderId)) {
                    Folder folder = new Folder();
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    folder.setId(id);
                    folder.setFolderId(folderId);

                    // INBOX gets its own icon and the fixed name "Inbox" instead of the stored
                    // name.
                    if(folderId.equals("INBOX")){
                        folder.setIcon(R.drawable.ic_inbox);
                        folder.setName("Inbox");
                    } else {
                        folder.setIcon(R.drawable.ic_folder);
                        folder.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
                    }

                    folder.setCount(cursor.getInt(cursor.getColumnIndex(KEY_UNREAD)));
                    folder.setType("custom");

                    // A folder is selected if any of the given threads is filed in it. Once
                    // isSelected() is true the check stays true for the remaining threads; for
                    // example, threads {A, B} with only A filed still end selected. An empty list
                    // leaves the flag unset.
                    for (String threadId: threadIds) {
                        Cursor cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " WHERE " + KEY_FOLDER_ID +  " =? AND " + KEY_THREAD_ID + " =? ", new String[]{ String.valueOf(id), threadId });
                        if(folder.isSelected() || cursorMessages.moveToFirst()) {
                            folder.setSelected(true);
                        } else {
                            folder.setSelected(false);
                        }
                        cursorMessages.close();
                    }
                    folders.add(folder);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        return folders;
    }

    // Get thread folders
    public List<Folder> getThreadFolders(long accountId, String threadId){
        List<Folder> folders = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();

        // Excludes only DRAFT, SENT and TRASH, so SPAM, STARRED and INBOX appear here, while
        // getFolders excludes them.
        List<String> folderExclude = new ArrayList<>();
        folderExclude.add("DRAFT");
        folderExclude.add("SENT");
        folderExclude.add("TRASH");

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_VISIBILITY + " =? ", new String[]{String.valueOf(accountId), "labelShow"});
        if(cursor.moveToFirst()){
            do{
                String folderId = cursor.getString(cursor.getColumnIndex(KEY_FOLDER_ID));
                if(!folderExclude.contains(folderId)) {
                    Folder folder = new Folder();
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    folder.setId(id);
                    folder.setFolderId(folderId);

                    if(folderId.equals("INBOX")){
                        folder.setIcon(R.drawable.ic_inbox);
                        folder.setName("Inbox");
                    } else {
                        folder.setIcon(R.drawable.ic_folder);
                        folder.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
                    }
                    folder.setCount(cursor.getInt(cursor.getColumnIndex(KEY_UNREAD)));
                    folder.setType("custom");

                    // selected is set only when this thread has a row under the folder; otherwise
                    // the Folder keeps its default.
                    Cursor cursorMessages = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE_FOLDERS + " WHERE " + KEY_FOLDER_ID +  " =? AND " + KEY_THREAD_ID + " =? ", new String[]{ String.valueOf(id), threadId });
                    if(cursorMessages.moveToFirst()) {
                        folder.setSelected(true);
                    }
                    cursorMessages.close();
                    folders.add(folder);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        return folders;
    }

    // Get files
    public List<myinbox.android.myinbox.Dataclasses.File> getFiles(long accountId){
        // Every column is aliased to a plain name, and messages._id is aliased as msg_id so it
        // does not clash with the attachment's _id. getFiles(String, String[]) reads exactly these
        // aliases. There is no ORDER BY, so files come in SQLite's join order.
        String query = "SELECT " + TABLE_ATTACHMENTS + "." + KEY_ID + " as " + KEY_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " as " + KEY_FILENAME_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_DATA_ATT + " as " + KEY_DATA_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_ATTACHMENT_ID + " as " + KEY_ATTACHMENT_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_PATH_ATT + " as " + KEY_PATH_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_SIZE_ATT + " as " + KEY_SIZE_ATT + ", " + TABLE_MESSAGES + "." + KEY_SENDERS + " as " + KEY_SENDERS + ", " + TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " as " + KEY_MIME_ATT + ", " + TABLE_MESSAGES + "." + KEY_MESSAGE_ID + " as " + KEY_MESSAGE_ID + ", " + TABLE_MESSAGES + "." + KEY_ID + " as msg_id, " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " as " + KEY_RECEIVED_AT + " FROM " + TABLE_ATTACHMENTS + " AS " + TABLE_ATTACHMENTS + " INNER JOIN " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " ON " + TABLE_ATTACHMENTS + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_ATTACHMENTS + "." + KEY_ACCOUNT_ID + " =? ";
        List<myinbox.android.myinbox.Dataclasses.File> files = getFiles( query, new String[]{String.valueOf(accountId)});
        return files;
    }


    // Get files by type
    public List<myinbox.android.myinbox.Dataclasses.File> getFilesByType(long accountId, String type, String[] extensions){
        // Writes the account id to the debug log under the "My Inbox" tag.
        Log.d("My Inbox", "Account Id SQL: " + String.valueOf(accountId));

        String orOr = "";

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(accountId));
        args.add("%" + type + "%");

        // Builds one filename LIKE test per extension, joined by OR. For {"jpg", "png"}, the
        // clause becomes " attachments.filename LIKE ? OR attachments.filename LIKE ? " and the
        // args become accountId, %type%, %jpg%, %png%. The clause is wrapped in parentheses, so
        // extensions needs at least one entry.
        for(String extension: extensions) {
            if(orOr.length() > 0){ orOr += "OR"; };
            orOr += " " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " LIKE ? ";
            args.add("%" + extension + "%");
        }

        String query = "SELECT " + TABLE_ATTACHMENTS + "." + KEY_ID + " as " + KEY_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " as " + KEY_FILENAME_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_DATA_ATT + " as " + KEY_DATA_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_ATTACHMENT_ID + " as " + KEY_ATTACHMENT_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_PATH_ATT + " as " + KEY_PATH_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_SIZE_ATT + " as " + KEY_SIZE_ATT + ", " + TABLE_MESSAGES + "." + KEY_SENDERS + " as " + KEY_SENDERS + ", " + TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " as " + KEY_MIME_ATT + ", " + TABLE_MESSAGES + "." + KEY_MESSAGE_ID + " as " + KEY_MESSAGE_ID + ", " + TABLE_MESSAGES + "." + KEY_ID + " as msg_id, " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " as " + KEY_RECEIVED_AT + ", " + TABLE_MESSAGES + "." + KEY_ACCOUNT_ID + " as " + KEY_ACCOUNT_ID + "" + " FROM " + TABLE_ATTACHMENTS + " AS " + TABLE_ATTACHMENTS + " INNER JOIN " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " ON " + TABLE_ATTACHMENTS + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_MESSAGES + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " LIKE ? AND (" + orOr + ") ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC ";
        // The list holds the args in placeholder order: account, type, then one per extension.
        // This method filters on messages.account_id, unlike the other file queries, which use
        // attachments.account_id.
        List<myinbox.android.myinbox.Dataclasses.File> files = getFiles( query, args.toArray(new String[args.size() - 1]));
        return files;
    }

    // Get other files
    public List<myinbox.android.myinbox.Dataclasses.File> getOtherFiles(long accountId, String[] extensions, String... types){
        // types must hold at least six entries, and only the first six are used. Each is added
        // twice: the first six bind the mime_type NOT LIKE tests and the next six bind the
        // filename NOT LIKE tests. Extra extensions follow.
        String andAnd = "";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(accountId));
        args.add("%" + types[0] + "%");
        args.add("%" + types[1] + "%");
        args.add("%" + types[2] + "%");
        args.add("%" + types[3] + "%");
        args.add("%" + types[4] + "%");
        args.add("%" + types[5] + "%");

        args.add("%" + types[0] + "%");
        args.add("%" + types[1] + "%");
        args.add("%" + types[2] + "%");
        args.add("%" + types[3] + "%");
        args.add("%" + types[4] + "%");
        args.add("%" + types[5] + "%");

        // Each extension adds one more filename NOT LIKE condition. An empty array adds nothing,
        // and the query still runs with its fixed twelve tests.
        for(String extension: extensions) {
            andAnd += "AND " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? ";
            args.add("%" + extension + "%");
        }

        String query = "SELECT " + TABLE_ATTACHMENTS + "." + KEY_ID + " as " + KEY_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " as " + KEY_FILENAME_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_DATA_ATT + " as " + KEY_DATA_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_ATTACHMENT_ID + " as " + KEY_ATTACHMENT_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_PATH_ATT + " as " + KEY_PATH_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_SIZE_ATT + " as " + KEY_SIZE_ATT + ", " + TABLE_MESSAGES + "." + KEY_SENDERS + " as " + KEY_SENDERS + ", " + TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " as " + KEY_MIME_ATT + ", " + TABLE_MESSAGES + "." + KEY_MESSAGE_ID + " as " + KEY_MESSAGE_ID + ", " + TABLE_MESSAGES + "." + KEY_ID + " as msg_id, " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " as " + KEY_RECEIVED_AT + " FROM " + TABLE_ATTACHMENTS + " AS " + TABLE_ATTACHMENTS + " INNER JOIN " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " ON " + TABLE_ATTACHMENTS + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_ATTACHMENTS + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " NOT LIKE ? AND " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? AND " +  TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " NOT LIKE ? " + andAnd + "ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC ";
        List<myinbox.android.myinbox.Dataclasses.File> files = getFiles( query, args.toArray(new String[0]));
        return files;
    }

    // Get profile files
    public List<myinbox.android.myinbox.Dataclasses.File> getProfileFiles(long accountId, String sender){
        // Files from messages whose senders text contains the given sender, newest first.
        String query = "SELECT " + TABLE_ATTACHMENTS + "." + KEY_ID + " as " + KEY_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_FILENAME_ATT + " as " + KEY_FILENAME_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_DATA_ATT + " as " + KEY_DATA_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_ATTACHMENT_ID + " as " + KEY_ATTACHMENT_ID + ", " + TABLE_ATTACHMENTS + "." + KEY_PATH_ATT + " as " + KEY_PATH_ATT + ", " + TABLE_ATTACHMENTS + "." + KEY_SIZE_ATT + " as " + KEY_SIZE_ATT + ", " + TABLE_MESSAGES + "." + KEY_SENDERS + " as " + KEY_SENDERS + ", " + TABLE_ATTACHMENTS + "." + KEY_MIME_ATT + " as " + KEY_MIME_ATT + ", " + TABLE_MESSAGES + "." + KEY_MESSAGE_ID + " as " + KEY_MESSAGE_ID + ", " + TABLE_MESSAGES + "." + KEY_ID + " as msg_id, " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " as " + KEY_RECEIVED_AT + " FROM " + TABLE_ATTACHMENTS + " AS " + TABLE_ATTACHMENTS + " INNER JOIN " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " ON " + TABLE_ATTACHMENTS + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_ATTACHMENTS + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_MESSAGES + "." + KEY_SENDERS + " LIKE ? ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC ";
        List<myinbox.android.myinbox.Dataclasses.File> files = getFiles( query, new String[]{String.valueOf(accountId), "%" + sender + "%"});
        return files;
    }

    // Get files
    public List<myinbox.android.myinbox.Dataclasses.File> getFiles(String query, String[] params){
        // Shared mapper for the aliased file queries. The query must supply _id, filename, size,
        // data, attachment_id, path, senders, mime_type, message_id, msg_id and received_at.
        List<myinbox.android.myinbox.Dataclasses.File> files = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                myinbox.android.myinbox.Dataclasses.File file = new myinbox.android.myinbox.Dataclasses.File();
                file.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                String filename = cursor.getString(cursor.getColumnIndex(KEY_FILENAME_ATT));
                file.setName(filename);
                file.setSize(cursor.getLong(cursor.getColumnIndex(KEY_SIZE_ATT)));
                file.setBody(cursor.getString(cursor.getColumnIndex(KEY_DATA_ATT)));
                file.setAttachmentId(cursor.getString(cursor.getColumnIndex(KEY_ATTACHMENT_ID)));
                file.setPath(cursor.getString(cursor.getColumnIndex(KEY_PATH_ATT)));

                // The sender name is cut from the first comma-separated entry: "Name <addr>" gives
                // "Name", and "<addr>" gives "addr".
                String sender = cursor.getString(cursor.getColumnIndex(KEY_SENDERS));
                String[] splitSenders = sender.split(",");
                sender = splitSenders[0];
                if(sender.contains(" <")) {
                    file.setSender(sender.substring(0, sender.indexOf(" <")));
                } else if(sender.contains("<")) {
                    file.setSender(sender.replace("<","").replace(">",""));
                } else {
                    file.setSender(sender);
                }

                String mimeType = cursor.getString(cursor.getColumnIndex(KEY_MIME_ATT));
                // A ".pdf" file stored as "application/octet-stream" is given "application/pdf",
                // so it gets the pdf icon and that type.
                if(mimeType.equals("application/octet-stream")){
                    int pos = filename.lastIndexOf(".");
                    String ext = filename.substring(pos + 1);

                    if(ext.equals("pdf")){
                        mimeType = "application/pdf";
                    }
                }

                // Same first-match icon order as the attachment mappers, but "presentation" types
                // also count as PowerPoint here.
                if(mimeType.contains("image")){
                    file.setIcon(R.drawable.ic_image_red);
                } else if(mimeType.contains("video")){
                    file.setIcon(R.drawable.ic_movie);
                } else if(mimeType.contains("excel")){
                    file.setIcon(R.drawable.ic_excel);
                } else if(mimeType.contains("pdf")){
                    file.setIcon(R.drawable.ic_pdf);
                } else if(mimeType.contains("powerpoint") || mimeType.contains("presentation")){
                    file.setIcon(R.drawable.ic_powerpoint);
                } else if(mimeType.contains("word")){
                    file.setIcon(R.drawable.ic_word);
                } else {
                    file.setIcon(R.drawable.ic_file);
                }

                file.setType(mimeType);
                file.setMessageId(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                // msg_id is the local messages._id, while message_id is the message's text id.
                file.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                file.setDate(cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_AT)));
                files.add(file);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return files;
    }

    // Add attachment
    public void addAttachment(long accountId, String attachmentId, long messageId, String filename, String data, int size, String mimeType, String cid){
        // path is not set here; updateAttachment fills it in later, matched by the _id that
        // getAttachmentId finds. The cid is stored exactly as passed.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_ATTACHMENT_ID, attachmentId);
        values.put(KEY_MESSAGE_ID, messageId);
        values.put(KEY_FILENAME_ATT, filename);
        values.put(KEY_DATA_ATT, data);
        values.put(KEY_SIZE_ATT, size);
        values.put(KEY_MIME_ATT, mimeType);
        values.put(KEY_CID, cid);
        db.insert(TABLE_ATTACHMENTS,null,values);
        db.close();
    }

    // Get attachment
    public long getAttachmentId(long accountId, long messageId, String filename){
        // Returns the first matching _id, or -1 when no attachment has this account, message and
        // filename.
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_MESSAGE_ID + " =? AND " + KEY_FILENAME_ATT + " =? ", new String[]{ String.valueOf(accountId), String.valueOf(messageId), filename });
        if(cursor.moveToFirst()){
            return cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        return -1;
    }

    // Update attachment
    public void updateAttachment(long id, String path){
        // Records where the attachment's file was saved, on the row with this _id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PATH_ATT, path);
        db.update(TABLE_ATTACHMENTS, values, KEY_ID + " =? ", new String[]{ String.valueOf(id) });
        db.close();
    }

    // Get attachment
    public List<Attachment> getAttachmentByCID(String cid){
        // The cid is wrapped in angle brackets before matching, so "abc" is looked up as "<abc>".
        // The stored cid must therefore include the brackets.
        return getAttachments("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_CID + " =? ", new String[]{ "<" + cid + ">" });
    }

    // Get attachments
    public List<Attachment> getAttachments(long accountId){
        return getAttachments("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_ACCOUNT_ID + " =? ", new String[]{ String.valueOf(accountId) });
    }

    // Get attachments
    public List<Attachment> getAttachmentsByType(long accountId, String mimeType){
        // Matches mime_type exactly, with no LIKE, so "image/png" does not match "image/jpeg".
        return getAttachments("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_MIME_ATT + " =? ", new String[]{ String.valueOf(accountId), mimeType });
    }

    // Get profile attachments
    public List<Attachment> getProfileAttachments(long accountId, String sender){
        // Attachments of messages whose senders text contains the given sender, newest message
        // first.
        String query = "SELECT " + TABLE_ATTACHMENTS + ".* FROM " + TABLE_ATTACHMENTS + " AS " + TABLE_ATTACHMENTS + " INNER JOIN " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " ON " + TABLE_ATTACHMENTS + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_ATTACHMENTS + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_MESSAGES + "." + KEY_SENDERS + " LIKE ? ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC ";
        List<Attachment> attachmentList = getAttachments(query, new String[]{ String.valueOf(accountId), "%" + sender + "%"});
        return attachmentList;
    }

    // Get profile attachments
    public List<Attachment> getProfileAttachments(long accountId, String sender, int limit){
        // Also selects the message's text id as message_identifier, which getAttachments reads
        // only when that column is present. The limit is concatenated as an int.
        String query = "SELECT " + TABLE_ATTACHMENTS + ".*, " + TABLE_MESSAGES + "." + KEY_MESSAGE_ID + " AS message_identifier FROM " + TABLE_ATTACHMENTS + " AS " + TABLE_ATTACHMENTS + " INNER JOIN " + TABLE_MESSAGES + " AS " + TABLE_MESSAGES + " ON " + TABLE_ATTACHMENTS + "." + KEY_MESSAGE_ID + " = " + TABLE_MESSAGES + "." + KEY_ID + " WHERE " + TABLE_ATTACHMENTS + "." + KEY_ACCOUNT_ID + " =? AND " + TABLE_MESSAGES + "." + KEY_SENDERS + " LIKE ? ORDER BY " + TABLE_MESSAGES + "." + KEY_RECEIVED_AT + " DESC  LIMIT " + String.valueOf(limit);
        List<Attachment> attachmentList = getAttachments(query, new String[]{ String.valueOf(accountId), "%" + sender + "%"});
        return attachmentList;
    }

    // Get attachment
    public List<Attachment> getMessageAttachments(long messageId){
        return getAttachments("SELECT * FROM " + TABLE_ATTACHMENTS + " WHERE " + KEY_MESSAGE_ID + " =? ", new String[]{ String.valueOf(messageId) });
    }

    // Get attachments
    public List<Attachment> getAttachments(String query, String[] params){
        // Shared attachment mapper. The query must return the attachments columns it reads. The
        // icon uses the stored type as it is, with no octet-stream correction.
        List<Attachment> attachments = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                Attachment attachment = new Attachment();
                attachment.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));

                // getColumnIndex returns -1 for a column the query did not select, so only queries
                // that alias message_identifier fill in the text message id.
                if(cursor.getColumnIndex("message_identifier") != -1) {
                    attachment.setMessageId(cursor.getString(cursor.getColumnIndex("message_identifier")));
                }

                // msgId is the attachment's message_id column, which is the local messages._id.
                attachment.setMsgId(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID)));

                String mimeType = cursor.getString(cursor.getColumnIndex(KEY_MIME_ATT));
                // Only "powerpoint" selects the PowerPoint icon here; "presentation" types fall
                // through to the later tests.
                if(mimeType.contains("image")){
                    attachment.setIcon(R.drawable.ic_image_red);
                } else if(mimeType.contains("video")){
                    attachment.setIcon(R.drawable.ic_movie);
                } else if(mimeType.contains("excel")){
                    attachment.setIcon(R.drawable.ic_excel);
                } else if(mimeType.contains("pdf")){
                    attachment.setIcon(R.drawable.ic_pdf);
                } else if(mimeType.contains("powerpoint")){
                    attachment.setIcon(R.drawable.ic_powerpoint);
                } else if(mimeType.contains("word")){
                    attachment.setIcon(R.drawable.ic_word);
                } else {
                    attachment.setIcon(R.drawable.ic_file);
                }

                attachment.setName(cursor.getString(cursor.getColumnIndex(KEY_FILENAME_ATT)));
                attachment.setSize(cursor.getInt(cursor.getColumnIndex(KEY_SIZE_ATT)));
                attachment.setType(mimeType);

                attachment.setPath(cursor.getString(cursor.getColumnIndex(KEY_PATH_ATT)));
                attachment.setBody(cursor.getString(cursor.getColumnIndex(KEY_DATA_ATT)));

                attachment.setAttachmentId(cursor.getString(cursor.getColumnIndex(KEY_ATTACHMENT_ID)));

                attachments.add(attachment);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return attachments;
    }

    // Add attachment folder
    public long addAttachmentFolder(long accountId, int folderId, String name) {
        // Returns the new _id, or -1 on failure. folder_attachments rows point to this _id.
        long id = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_FOLDER_ID, folderId);
        values.put(KEY_NAME_FOLDER, name);
        id = db.insert(TABLE_ATTACHMENT_FOLDERS,null,values);
        db.close();
        return id;
    }

    // Remove attachment folder
    public void removeAttachmentFolder(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes only the category row. Its filed attachments are cleared separately through
        // removeFolderAttachments.
        db.delete(TABLE_ATTACHMENT_FOLDERS,KEY_ID + " =? ",new String[]{ String.valueOf(id) });
        db.close();
    }


    // Get attachment folder
    public Category getAttachmentFolder(long accountId, int folderId){
        // Returns the account's category with this integer folder_id, or null when there is none.
        Category category = null;
        SQLiteDatabase db =  this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ATTACHMENT_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_FOLDER_ID + " =? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), String.valueOf(folderId)});
        if(cursor.moveToFirst()){
            category = new Category();
            category.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
            category.setFolderId(cursor.getInt(cursor.getColumnIndex(KEY_FOLDER_ID)));
            category.setIcon(R.drawable.ic_folder);
            category.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
            category.setType("custom");
        }
        return category;
    }

    // Get attachment folders
    public List<Category> getAttachmentFolders(long accountId){
        // Lists all of the account's categories in row order, each with the generic folder icon
        // and type "custom".
        List<Category> folders = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ATTACHMENT_FOLDERS + " WHERE " + KEY_ACCOUNT_ID + " =? ", new String[]{ String.valueOf(accountId) });
        if(cursor.moveToFirst()){
            do{
                Category category = new Category();
                category.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                category.setFolderId(cursor.getInt(cursor.getColumnIndex(KEY_FOLDER_ID)));
                category.setIcon(R.drawable.ic_folder);
                category.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME_FOLDER)));
                category.setType("custom");
                folders.add(category);
            } while(cursor.moveToNext());
        }
        return folders;
    }

    // Check folder attachment
    public boolean hasFolderAttachment(long folderId, long messageId, String filename){
        // True when the same folder, message and filename triple is already filed.
        // addFolderAttachment inserts without checking, so callers test here first to avoid
        // duplicates.
        SQLiteDatabase db =  this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_FOLDER_ATTACHMENTS + " WHERE " + KEY_FOLDER_ID_FATT + " =? AND " + KEY_MESSAGE_ID_FATT + " =? AND " + KEY_FILENAME_FATT + " =? ";
        Cursor cursorMessages = db.rawQuery(query, new String[]{ String.valueOf(folderId), String.valueOf(messageId), filename });
        boolean found = cursorMessages.moveToFirst();
        cursorMessages.close();
        return found;
    }

    // Add folder attachment
    public void addFolderAttachment(long folderId, long messageId, String filename) {
        // folderId is an attachment_folders._id, and messageId with filename identifies the
        // attachment, matching the join in getFolderFiles.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FOLDER_ID_FATT, folderId);
        values.put(KEY_MESSAGE_ID_FATT, messageId);
        values.put(KEY_FILENAME_FATT, filename);
        db.insert(TABLE_FOLDER_ATTACHMENTS,null,values);
        db.close();
    }

    // Remove folder attachment
    public void removeFolderAttachment(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes one filing by its folder_attachments _id, which getFolderFiles exposes as
        // folder_attachment_id.
        db.delete(TABLE_FOLDER_ATTACHMENTS,KEY_ID + " =? ",new String[]{ String.valueOf(id) });
        db.close();
    }

    // Remove folder attachments
    public void removeFolderAttachments(long folderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every filing in the category, by attachment_folders._id.
        db.delete(TABLE_FOLDER_ATTACHMENTS,KEY_FOLDER_ID_FATT + " =? ",new String[]{ String.valueOf(folderId) });
        db.close();
    }

    // Get folder files
    public List<myinbox.android.myinbox.Dataclasses.File> getFolderFiles(long folderId){
        List<myinbox.android.myinbox.Dataclasses.File> files = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        // Joins filings to attachments on both filename and message_id, then to messages for
        // sender and date. The unqualified folder_id resolves to folder_att.folder_id, since
        // neither attachments nor messages has that column. Results are newest first by
        // received_at.
        Cursor cursor = db.rawQuery("SELECT folder_att." + KEY_ID +" as folder_attachment_id, attachments." + KEY_ID + " as " + KEY_ID + ", attachments." + KEY_FILENAME_ATT + " as " + KEY_FILENAME_ATT + ", attachments." + KEY_DATA_ATT + " as " + KEY_DATA_ATT + ", attachments." + KEY_ATTACHMENT_ID + " as " + KEY_ATTACHMENT_ID + ", attachments." + KEY_PATH_ATT + " as " + KEY_PATH_ATT + ", attachments." + KEY_SIZE_ATT + " as " + KEY_SIZE_ATT + ", messages." + KEY_SENDERS + " as " + KEY_SENDERS + ", attachments." + KEY_MIME_ATT + " as " + KEY_MIME_ATT + ", messages." + KEY_MESSAGE_ID + " as " + KEY_MESSAGE_ID + ", messages." + KEY_ID + " as msg_id, messages." + KEY_RECEIVED_AT + " as " + KEY_RECEIVED_AT + " FROM " + TABLE_FOLDER_ATTACHMENTS + " as folder_att" + " INNER JOIN " + TABLE_ATTACHMENTS + " AS attachments ON folder_att." + KEY_FILENAME_FATT + " = attachments." + KEY_FILENAME_ATT + " AND folder_att." + KEY_MESSAGE_ID_FATT + " = attachments." + KEY_MESSAGE_ID + " INNER JOIN " + TABLE_MESSAGES + " ON attachments." + KEY_MESSAGE_ID + " = messages." + KEY_ID + " WHERE " + KEY_FOLDER_ID + " =? ORDER BY messages." + KEY_RECEIVED_AT + " DESC ", new String[]{ String.valueOf(folderId) });
        if(cursor.moveToFirst()){
            do{
                myinbox.android.myinbox.Dataclasses.File file = new myinbox.android.myinbox.Dataclasses.File();

                // _id of the folder_attachments row
                file.setFolderAttachmentId(cursor.getLong(cursor.getColumnIndex("folder_attachment_id")));

                file.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                String filename = cursor.getString(cursor.getColumnIndex(KEY_FILENAME_ATT));
                file.setName(filename);
                file.setSize(cursor.getLong(cursor.getColumnIndex(KEY_SIZE_ATT)));
                file.setBody(cursor.getString(cursor.getColumnIndex(KEY_DATA_ATT)));
                file.setAttachmentId(cursor.getString(cursor.getColumnIndex(KEY_ATTACHMENT_ID)));
                file.setPath(cursor.getString(cursor.getColumnIndex(KEY_PATH_ATT)));

                String sender = cursor.getString(cursor.getColumnIndex(KEY_SENDERS));
                String[] splitSenders = sender.split(",");
                sender = splitSenders[0];
                if(sender.contains(" <")) {
                    file.setSender(sender.substring(0, sender.indexOf(" <")));
                } else if(sender.contains("<")) {
                    file.setSender(sender.replace("<","").replace(">",""));
                } else {
                    file.setSender(sender);
                }

                String mimeType = cursor.getString(cursor.getColumnIndex(KEY_MIME_ATT));
                // Besides ".pdf", a ".pptx" name stored as octet-stream becomes
                // "application/powerpoint", so it gets the PowerPoint icon.
                if(mimeType.equals("application/octet-stream")){
                    int pos = filename.lastIndexOf(".");
                    String ext = filename.substring(pos + 1);

                    if(ext.equals("pdf")){
                        mimeType = "application/pdf";

                    } else if(ext.equals("pptx")){
                        mimeType = "application/powerpoint";
                    }
                }

                if(mimeType.contains("image")){
                    file.setIcon(R.drawable.ic_image_red);
                } else if(mimeType.contains("video")){
                    file.setIcon(R.drawable.ic_movie);
                } else if(mimeType.contains("excel")){
                    file.setIcon(R.drawable.ic_excel);
                } else if(mimeType.contains("pdf")){
                    file.setIcon(R.drawable.ic_pdf);
                } else if(mimeType.contains("powerpoint")){
                    file.setIcon(R.drawable.ic_powerpoint);
                } else if(mimeType.contains("word")){
                    file.setIcon(R.drawable.ic_word);
                } else {
                    file.setIcon(R.drawable.ic_file);
                }

                file.setType(mimeType);
                file.setMessageId(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                file.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                file.setDate(cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_AT)));
                files.add(file);
            } while(cursor.moveToNext());
        }
        cursor.close();
        // Closes the shared database after reading; the next getReadableDatabase call opens it
        // again.
        db.close();
        return files;
    }

    // Add to schedule
    public void addToSchedule(long accountId, String draftId, String messageId, String threadId, String scheduledFor ){
        // Inserts without checking for an existing row for the same draft. removeFromSchedule
        // deletes by draft_id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_DRAFT_ID, draftId);
        values.put(KEY_MESSAGE_ID, messageId);
        values.put(KEY_THREAD_ID, threadId);
        values.put(KEY_SCHEDULED_FOR, scheduledFor);
        db.insert(TABLE_SCHEDULE,null,values);
        db.close();
    }

    // Remove scheduled
    public void removeFromSchedule(String draftId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf on a String returns it unchanged, so this matches draft_id exactly.
        db.delete(TABLE_SCHEDULE,KEY_DRAFT_ID + " =? ",new String[]{ String.valueOf(draftId) });
        db.close();
    }

    // Get schedule
    public List<Schedule> getSchedule(){
        List<Schedule> schedules = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        // Returns every scheduled send of every account, in row order, with no filter on time.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE, new String[]{});
        if(cursor.moveToFirst()){
            do{
                Schedule schedule = new Schedule();
                schedule.setAccountId(cursor.getLong(cursor.getColumnIndex(KEY_ACCOUNT_ID)));
                schedule.setDraftId(cursor.getString(cursor.getColumnIndex(KEY_DRAFT_ID)));
                schedule.setMessageId(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                schedule.setThreadId(cursor.getString(cursor.getColumnIndex(KEY_THREAD_ID)));
                schedule.setScheduledFor(cursor.getString(cursor.getColumnIndex(KEY_SCHEDULED_FOR)));
                schedules.add(schedule);
            } while(cursor.moveToNext());
        }
        return schedules;
    }

    // Add to snoozers
    public void addSnoozer(long accountId, String type, String sender, String threadId, String till, String day, String time, String datetime){
        // Inserts one snoozer as given. Passing a null threadId makes it a rule that
        // getSnoozeRules returns.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_TYPE_SNOOZERS, type);
        values.put(KEY_SENDER_SNOOZERS, sender);
        values.put(KEY_THREAD_ID_SNOOZERS, threadId);
        values.put(KEY_TILL_SNOOZERS, till);
        values.put(KEY_DAY_SNOOZERS, day);
        values.put(KEY_TIME_SNOOZERS, time);
        values.put(KEY_DATE_SNOOZERS, datetime);
        db.insert(TABLE_SNOOZERS,null,values);
        db.close();
    }

    // Remove from snoozers
    public void removeSnoozer(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SNOOZERS,KEY_ID + " =? ",new String[]{ String.valueOf(id) });
        db.close();
    }

    // Get snoozer
    public Snoozer getSnoozerByThreadId(long accountId, String threadId){
        // Returns the first snoozer for this account and thread, or null when there is none.
        String query = "SELECT * FROM " + TABLE_SNOOZERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_THREAD_ID_SNOOZERS + " =? ";
        return getSnoozer(query, new String[]{String.valueOf(accountId), threadId});
    }

    // Get snoozer
    public Snoozer getSnoozerBySender(long accountId, String sender){
        // Matches the sender text exactly, not with LIKE.
        String query = "SELECT * FROM " + TABLE_SNOOZERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_SENDER_SNOOZERS + " =? ";
        Snoozer snoozer = getSnoozer(query, new String[]{String.valueOf(accountId), sender});
        return snoozer;
    }

    // Get snoozer newsletter
    public Snoozer getNewsletterSnoozer(long accountId){
        // Matches the type column against the fixed text "Newsletters", so addSnoozer must store
        // that exact spelling.
        String query = "SELECT * FROM " + TABLE_SNOOZERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_TYPE_SNOOZERS + " =? ";
        return getSnoozer(query, new String[]{String.valueOf(accountId), "Newsletters"});
    }

    // Get snoozer unknown
    public Snoozer getUnknownSnoozer(long accountId){
        // Matches the type text "Unknown contacts", which must be spelled the same way when the
        // snoozer is added.
        String query = "SELECT * FROM " + TABLE_SNOOZERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_TYPE_SNOOZERS + " =? ";
        return getSnoozer(query, new String[]{String.valueOf(accountId), "Unknown contacts"});
    }

    // Get snoozer
    public Snoozer getSnoozer(String query, String[] params){
        // Maps only the first row of the result and returns null when there is none. Further
        // matches are ignored.
        Snoozer snoozer = null;
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            snoozer = new Snoozer();
            snoozer.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
            snoozer.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE_SNOOZERS)));
            snoozer.setSender(cursor.getString(cursor.getColumnIndex(KEY_SENDER_SNOOZERS)));
            snoozer.setThreadId(cursor.getString(cursor.getColumnIndex(KEY_THREAD_ID_SNOOZERS)));
            snoozer.setTill(cursor.getString(cursor.getColumnIndex(KEY_TILL_SNOOZERS)));
            snoozer.setDay(cursor.getString(cursor.getColumnIndex(KEY_DAY_SNOOZERS)));
            snoozer.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME_SNOOZERS)));
            snoozer.setDatetime(cursor.getString(cursor.getColumnIndex(KEY_DATE_SNOOZERS)));
        }
        cursor.close();
        return snoozer;
    }

    // Get snoozers
    public List<Snoozer> getSnoozers(long accountId){
        String query = "SELECT * FROM " + TABLE_SNOOZERS + " WHERE " + KEY_ACCOUNT_ID + " =? ";
        List<Snoozer> snoozers = getSnoozers(query, new String[]{String.valueOf(accountId)});
        return snoozers;
    }

    // Get snooze rules (snoozers not bound to a thread)
    public List<Snoozer> getSnoozeRules(long accountId){
        // Rules are snoozers with no thread, so only type and sender snoozers of the account are
        // returned.
        String query = "SELECT * FROM " + TABLE_SNOOZERS + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_THREAD_ID_SNOOZERS + " IS NULL ";
        List<Snoozer> snoozers = getSnoozers(query, new String[]{String.valueOf(accountId)});
        return snoozers;
    }

    // Get snoozers
    public List<Snoozer> getSnoozers(String query, String[] params){
        // Shared list mapper with the same column mapping as getSnoozer. An empty result gives an
        // empty list.
        List<Snoozer> snoozers = new ArrayList<>();
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, params);
        if(cursor.moveToFirst()){
            do{
                Snoozer snoozer = new Snoozer();
                snoozer.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                snoozer.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE_SNOOZERS)));
                snoozer.setSender(cursor.getString(cursor.getColumnIndex(KEY_SENDER_SNOOZERS)));
                snoozer.setThreadId(cursor.getString(cursor.getColumnIndex(KEY_THREAD_ID_SNOOZERS)));
                snoozer.setTill(cursor.getString(cursor.getColumnIndex(KEY_TILL_SNOOZERS)));
                snoozer.setDay(cursor.getString(cursor.getColumnIndex(KEY_DAY_SNOOZERS)));
                snoozer.setTime(cursor.getString(cursor.getColumnIndex(KEY_TIME_SNOOZERS)));
                snoozer.setDatetime(cursor.getString(cursor.getColumnIndex(KEY_DATE_SNOOZERS)));
                snoozers.add(snoozer);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return snoozers;
    }

    // Add to queue
    public void addToQueue(long accountId, long messageId, String snoozedTill){
        // messageId is a messages._id. While this row exists, getThreadMessages leaves the message
        // out of its thread.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ACCOUNT_ID, accountId);
        values.put(KEY_MESSAGE_ID, messageId);
        values.put(KEY_SNOOZED_TILL, snoozedTill);
        db.insert(TABLE_QUEUE,null,values);
        db.close();
    }

    // Check if message is in queue
    public long messageInQueue(long accountId, long messageId){
        // Returns the queue row's _id, which removeFromQueue takes, or -1 when the message is not
        // queued.
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_QUEUE + " WHERE " + KEY_ACCOUNT_ID + " =? AND " + KEY_MESSAGE_ID + " =? ", new String[]{String.valueOf(accountId), String.valueOf(messageId)});
        long id = -1;
        if(cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        cursor.close();
        return id;
    }

    // Remove from queue
    public void removeFromQueue(long id) {
        // Deletes by queue _id, not by message id, so callers first get the id from messageInQueue
        // or getQueue.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_QUEUE,KEY_ID + " =? ",new String[]{ String.valueOf(id) });
        db.close();
    }

    // Get queue
    public List<Queue> getQueue(){
        List<Queue> queue = new ArrayList<>();
        // Returns every queued message of every account in row order. snoozed_till stays text, for
        // the caller to compare.
        SQLiteDatabase db =  this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_QUEUE, new String[]{});
        if(cursor.moveToFirst()){
            do{
                Queue message = new Queue();
                message.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                message.setAccountId(cursor.getLong(cursor.getColumnIndex(KEY_ACCOUNT_ID)));
                message.setMessageId(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID)));
                message.setSnoozedTill(cursor.getString(cursor.getColumnIndex(KEY_SNOOZED_TILL)));
                queue.add(message);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return queue;
    }
}
