/*
 * Robolectric tests that drive MainActivity against a server-side Mailbox while also checking the
 * local SQLite tables. Each test signs in, delivers threads on the server, syncs them to the
 * device, then builds the activity with inbox(). Rows are found by subject: MainActivity's private
 * paged list is read by reflection, and the RecyclerView is scrolled to that row so it binds a
 * holder that can be clicked. The fields main and list hold the current activity and its list and
 * are replaced on each inbox() call, so every helper that uses them needs inbox() to have run
 * first. Checks look at the server's labels, the database and the views.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.arch.paging.PagedList;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.AuthenticateActivity;
import myinbox.android.myinbox.Activities.ComposeActivity;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.OAuthActivity;
import myinbox.android.myinbox.Activities.SettingsActivity;
import myinbox.android.myinbox.Activities.StartActivity;
import myinbox.android.myinbox.Activities.SyncActivity;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.Services.QueueService;
import myinbox.android.myinbox.Viewholders.AccountHolder;
import myinbox.android.myinbox.Viewholders.FolderHolder;
import myinbox.android.myinbox.Viewholders.InboxHolder;
import myinbox.android.myinbox.Viewholders.MenuHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J4–J7: the inbox, thread actions, swipe actions, and the overflow menu with its accounts. */
public class MainActivityTest extends AppTest {
    /**
     * The activity under test, replaced on each inbox() call; the helpers below read it, so each
     * test calls inbox() before using them.
     */
    private MainActivity main;
    /**
     * Its R.id.recyclerview list, fetched again in each inbox() so that it never belongs to an
     * earlier activity.
     */
    private RecyclerView list;

    /**
     * Reflective access to private fields, used for MainActivity's "inbox" list and
     * ItemTouchHelper's "mCallback"; getDeclaredField throws NoSuchFieldException if either name
     * changes, and setAccessible is needed because both are private.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Runs the tasks already queued on the main looper, so posted UI work such as adapter updates,
     * snackbars and dialogs has run before the next check.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every thread gets the same sender and the HTML body "About " plus the subject; the forward
     * swipe check expects exactly this body, and callers keep the returned thread_id wherever they
     * check server labels.
     */
    private String deliver(Mailbox box, String subject) throws Exception {
        return box.deliver("Zed Park <zed@example.test>", subject, "<html><body>About " + subject + "</body></html>").getString("thread_id");
    }

    /**
     * Waits until the adapter has at least one row, so row lookups can start; if the inbox stayed
     * empty, this wait could never succeed.
     */
    private MainActivity inbox(Intent intent) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        list = main.findViewById(R.id.recyclerview);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return main;
    }

    /**
     * Reads MainActivity's private "inbox" field; the cast to PagedList of Inbox is unchecked, so
     * any other type would fail only where it is used.
     */
    @SuppressWarnings("unchecked")
    private PagedList<Inbox> rows() throws Exception {
        return (PagedList<Inbox>) field(MainActivity.class, "inbox").get(main);
    }

    /**
     * Scans the loaded rows in order and skips null entries, which a PagedList returns for places
     * whose data is not loaded yet; returns -1 when no row has the subject, and tests use that to
     * check that a row has gone.
     */
    private int position(String subject) throws Exception {
        PagedList<Inbox> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != null && subject.equals(rows.get(i).getSubject())) return i;
        }
        return -1;
    }

    /**
     * Scrolls to the row and idles so the RecyclerView binds a holder there; without this,
     * findViewHolderForAdapterPosition returns null for rows off screen. The position is looked up
     * again after the wait, because the list may change while it waits.
     */
    private InboxHolder row(String subject) throws Exception {
        idleUntil(() -> position(subject) >= 0);
        int pos = position(subject);
        list.scrollToPosition(pos);
        idle();
        return (InboxHolder) list.findViewHolderForAdapterPosition(pos);
    }

    /** Long-presses the row, then taps the action bar item. */
    private void act(String subject, int item) throws Exception {
        // The long press starts selection mode, which puts the action items into the action bar so
        // that clickMenuItem can find them.
        row(subject).message.performLongClick();
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    /**
     * Stores the action code under "left" or "right" for the given direction and then calls the
     * swipe callback directly, with no touch gesture; for example, swipe("Swipe 1", "1", LEFT)
     * stores left = "1". commit() writes synchronously, so the value is saved before onSwiped
     * reads it.
     */
    private void swipe(String subject, String pref, int direction) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(direction == ItemTouchHelper.LEFT ? "left" : "right", pref).commit();
        InboxHolder holder = row(subject);
        // ItemTouchHelper adds itself to the list as an item decoration, so it is taken as the
        // last decoration; a decoration added after it would make this cast fail.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
        ((ItemTouchHelper.Callback) field(ItemTouchHelper.class, "mCallback").get(helper)).onSwiped(holder, direction);
        idle();
    }

    /**
     * Converts the server's label ids into names, so checks can use names such as "Travel"; as a
     * set, duplicate names count once.
     */
    private Set<String> labelNames(Mailbox box, String threadId) {
        Set<String> names = new HashSet<>();
        for (String id : box.threadLabels(threadId)) names.add(box.labelName(id));
        return names;
    }

    /**
     * Counts every row of a local table through a new DatabaseHelper's readable database.
     */
    private long count(String table) {
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(context()).getReadableDatabase(), table);
    }

    private String snackbar() {
        // Idles first so the snackbar posted by the last action is in the view tree before its
        // text is looked up.
        idle();
        return ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Taps UNDO on the newest snackbar, the coordinator's last child. */
    private void undo() {
        idle();
        ViewGroup coordinator = main.findViewById(R.id.coordinator);
        // Takes the coordinator's last child as the newest snackbar, because an older one that is
        // still being dismissed may come before it.
        coordinator.getChildAt(coordinator.getChildCount() - 1).findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    private View popupMenuRow(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Idles after taking the popup, so its menu RecyclerView is laid out and has holders for
        // the given position.
        idle();
        return ((MenuHolder) ((RecyclerView) popup.getContentView().findViewById(R.id.menu)).findViewHolderForAdapterPosition(position)).item;
    }

    /**
     * Opens the overflow popup, taps its account entry and returns the account list of the dialog
     * that this shows.
     */
    private RecyclerView accountsDialog() {
        shadowOf(main).clickMenuItem(R.id.more);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.account).performClick();
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.accounts);
    }

    @Test
    public void inboxListsRefreshesAndReloads() throws Exception {
        Mailbox box = signIn();
        deliver(box, "Inbox first");
        // a quoted display name that ends in a space
        box.deliver("\"Yan \" <yan@example.test>", "Inbox spaced", "<p>Hello</p>");
        sync();
        inbox(null);
        // The letter avatar skips the quotes around the display name and takes its first letter,
        // even though the name ends in a space.
        assertEquals("Y", row("Inbox spaced").firstChars.getText().toString());
        // each letter avatar keeps the colour of its own first letter
        assertEquals(context().getResources().getColor(R.color.a), colour(row("Lunch on Friday?").generated));
        InboxHolder first = row("Inbox first");
        assertEquals(context().getResources().getColor(R.color.e), colour(first.generated));
        assertEquals("Zed Park", first.name.getText().toString());
        assertEquals("About Inbox first", first.snippet.getText().toString());
        // The time text must be digits, a space, then letters; \p{L} matches letters in any
        // script, so a text like "12 Mar" passes whatever the locale.
        assertTrue(first.time.getText().toString().matches("\\d+ \\p{L}+"));
        // The bold typeface marks an unread row, and the test waits because the unread state may
        // be applied after the first bind.
        idleUntil(() -> row("Inbox first").subject.getTypeface() == Typeface.DEFAULT_BOLD);

        // Pull to refresh syncs from the newest thread's history id: only the new message comes (C-13).
        long messages = count("messages");
        // Contacts are cleared first, so count("contacts") > 0 further down shows that the refresh
        // wrote contacts again.
        new DatabaseHelper(context()).getWritableDatabase().delete("contacts", null, null);
        String second = deliver(box, "Inbox second");
        pull(main.findViewById(R.id.swipeRefresh));
        row("Inbox second");
        // Exactly one more message row means the pull fetched only the newly delivered message.
        assertEquals(messages + 1, count("messages"));
        idleUntil(() -> count("contacts") > 0);

        // A "newmessage" broadcast reloads the list from the database.
        new DatabaseHelper(context()).removeThread(prefs().getLong("selectedId", 0), second);
        context().sendBroadcast(new Intent("newmessage"));
        idleUntil(() -> position("Inbox second") < 0);

        // Each pair is an intent extra flag and the snackbar text it should produce; each round
        // builds a new activity, which replaces main and list.
        String[][] results = {{"sent", "Message has been sent"}, {"draft", "Saved as draft"}, {"scheduled", "Scheduled to be sent"}};
        for (String[] result : results) {
            inbox(new Intent(context(), MainActivity.class).putExtra(result[0], true));
            assertEquals(result[1], snackbar());
        }

        // With no network a pull ends quietly (C-8).
        offline(() -> {
            // The pull runs inside offline(...), which takes a callable that returns null here;
            // the test passes if no exception escapes.
            pull(main.findViewById(R.id.swipeRefresh));
            return null;
        });
    }

    /** Scrolls to the end of the inbox until it lists every inbox thread of the server. */
    private void scrollToAll(Mailbox box) throws Exception {
        // The target is the server's INBOX thread count; each round scrolls to the last row so
        // paging asks for the next page, until the adapter holds exactly that many rows.
        int all = box.threadIds("INBOX").size();
        idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == all;
        });
    }

    @Test
    public void reachingTheEndLoadsOlderPages() throws Exception {
        Mailbox box = signIn();
        // 100 extra threads, so the inbox spans more than one page.
        for (int i = 0; i < 100; i++) deliver(box, "Page " + i);
        sync();
        inbox(null);
        scrollToAll(box);
        InboxHolder report = row("Quarterly report");
        // The attachment strip shows and lists one item for this thread.
        assertEquals(View.VISIBLE, report.attachments.getVisibility());
        assertEquals(1, report.attachments.getAdapter().getItemCount());

        // The 100 new threads come first, all unread: the one at 99, past the first 75 rows, shows so.
        idleUntil(() -> {
            // Scrolls and idles each round so that a holder exists at position 99 before it is
            // cast and read.
            list.scrollToPosition(99);
            idle();
            return ((InboxHolder) list.findViewHolderForAdapterPosition(99)).subject.getTypeface() == Typeface.DEFAULT_BOLD;
        });
        // So does an unread row past the last one read before the last older page came.
        idleUntil(() -> row("Lunch on Friday?").subject.getTypeface() == Typeface.DEFAULT_BOLD);
    }

    @Test
    public void threadActionsChangeTheListAndTheServer() throws Exception {
        Mailbox box = signIn();
        // Keeps the ids of the threads whose server labels are checked; the others are found only
        // by subject.
        String archived = deliver(box, "Act archive"), trashed = deliver(box, "Act trash"),
                starred = deliver(box, "Act star"), labelled = deliver(box, "Act pair 1");
        deliver(box, "Act pair 2");
        deliver(box, "Act snooze");
        sync();
        inbox(null);

        act("Act archive", R.id.archive);
        idleUntil(() -> position("Act archive") < 0 && !box.threadLabels(archived).contains("INBOX"));

        act("Act trash", R.id.delete);
        idleUntil(() -> position("Act trash") < 0 && box.threadLabels(trashed).equals(Collections.singleton("TRASH")));

        act("Act star", R.id.favorite);
        idleUntil(() -> box.threadLabels(starred).contains("STARRED"));
        // The star must also reach the local row, read from the paged list rather than from a
        // view.
        idleUntil(() -> rows().get(position("Act star")).isStarred() == 1);
        act("Act star", R.id.favorite);
        idleUntil(() -> !box.threadLabels(starred).contains("STARRED"));

        // Trashing two threads takes off every label either has, also one only the first carries.
        act("Act pair 1", R.id.move);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView folders = dialog.findViewById(R.id.folders);
        idle();
        // Only rows already laid out are searched, so Travel must be among the rows that show
        // first.
        for (int i = 0; i < folders.getChildCount(); i++) {
            FolderHolder holder = (FolderHolder) folders.getChildViewHolder(folders.getChildAt(i));
            if (holder.name.getText().toString().equals("Travel")) holder.folder.performClick();
        }
        dialog.findViewById(R.id.ok).performClick();
        idleUntil(() -> labelNames(box, labelled).contains("Travel"));
        row("Act pair 1").message.performLongClick();
        row("Act pair 2").message.performClick();
        shadowOf(main).clickMenuItem(R.id.delete);
        idleUntil(() -> position("Act pair 1") < 0 && position("Act pair 2") < 0);
        // Counts the message_folders rows that link the thread to any folder named Travel; zero
        // means the local link went away with the trash.
        assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(context()).getReadableDatabase(), "message_folders",
                "thread_id = ? AND folder_id IN (SELECT _id FROM folders WHERE name = 'Travel')", new String[]{labelled}));

        // Snoozing needs the battery-optimisation exemption, granted here as the device would.
        shadowOf((PowerManager) context().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context().getPackageName(), true);
        act("Act snooze", R.id.snooze);
        Dialog snooze = ShadowDialog.getLatestDialog();
        // "Custom" with no date and time picked yet: OK waits for them (C-19).
        ((Spinner) snooze.findViewById(R.id.till)).setSelection(4);
        idle();
        snooze.findViewById(R.id.ok).performClick();
        idle();
        // A dialog that is still showing means OK did nothing while no date or time had been
        // picked.
        assertTrue(snooze.isShowing());
        ((Spinner) snooze.findViewById(R.id.till)).setSelection(0);
        idle();
        snooze.findViewById(R.id.ok).performClick();
        idleUntil(() -> position("Act snooze") < 0);
        // The snooze is queued as exactly one local entry, and QueueService is started to process
        // it.
        assertEquals(1, new DatabaseHelper(context()).getQueue().size());
        assertTrue(new DatabaseHelper(context()).getQueue().get(0).getSnoozedTill().endsWith("17:00:00"));
        assertEquals(QueueService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** The check box of each folder row the dialog's list shows, by folder name. */
    private static java.util.Map<String, Boolean> checks(RecyclerView folders) {
        // Keyed by folder name, so duplicate names count once; only rows that are laid out are
        // included.
        java.util.Map<String, Boolean> checks = new java.util.HashMap<>();
        for (int i = 0; i < folders.getChildCount(); i++) {
            FolderHolder holder = (FolderHolder) folders.getChildViewHolder(folders.getChildAt(i));
            checks.put(holder.name.getText().toString(), holder.select.isChecked());
        }
        return checks;
    }

    @Test
    public void moveDialogSendsOnlyTheFinalChoice() throws Exception {
        Mailbox box = signIn();
        String moved = deliver(box, "Act move");
        // enough folders that the dialog's list scrolls
        for (int i = 10; i < 40; i++) new RequestHelper(context()).createFolder("Box " + i);
        sync();
        inbox(null);
        Set<String> before = labelNames(box, moved);
        act("Act move", R.id.move);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView folders = dialog.findViewById(R.id.folders);
        idle();
        // Travel checked; Work checked then unchecked, so it must be in neither list (C-16).
        for (String name : new String[] {"Travel", "Work", "Work"}) {
            for (int i = 0; i < folders.getChildCount(); i++) {
                FolderHolder holder = (FolderHolder) folders.getChildViewHolder(folders.getChildAt(i));
                if (holder.name.getText().toString().equals(name)) holder.folder.performClick();
            }
        }
        // Scrolling down and back rebinds the rows: each shows its own folder's choice.
        folders.scrollToPosition(folders.getAdapter().getItemCount() - 1);
        idle();
        // At the end of the list, Box 39 is bound and no visible box is checked, so recycled
        // holders did not keep another row's check mark.
        assertTrue(checks(folders).containsKey("Box 39"));
        assertFalse(checks(folders).containsValue(true));
        folders.scrollToPosition(0);
        idle();
        // Inbox starts checked because the thread already carries INBOX.
        assertEquals(true, checks(folders).get("Inbox"));
        assertEquals(true, checks(folders).get("Travel"));
        assertEquals(false, checks(folders).get("Work"));
        dialog.findViewById(R.id.ok).performClick();
        // The expected labels are the thread's earlier ones plus Travel; Work was toggled twice,
        // so it is not among them.
        before.add("Travel");
        idleUntil(() -> labelNames(box, moved).equals(before));
        // The thread stays in the list because INBOX is still one of its labels.
        assertTrue(position("Act move") >= 0);
    }

    @Test
    public void swipeActionsFollowThePreferences() throws Exception {
        Mailbox box = signIn();
        String trashed = deliver(box, "Swipe 1"), archived = deliver(box, "Swipe 2"), read = deliver(box, "Swipe 5");
        deliver(box, "Swipe 3");
        deliver(box, "Swipe 4");
        deliver(box, "Swipe 6");
        sync();
        inbox(null);

        // As the checks show, action codes mean: 1 trash, 2 archive, 3 the snooze dialog, 4
        // forward in ComposeActivity, 5 mark read, 6 no change to the list.
        swipe("Swipe 1", "1", ItemTouchHelper.LEFT);
        idleUntil(() -> position("Swipe 1") < 0 && box.threadLabels(trashed).equals(Collections.singleton("TRASH")));
        assertEquals("Moved to trash", snackbar());

        swipe("Swipe 2", "2", ItemTouchHelper.RIGHT);
        idleUntil(() -> position("Swipe 2") < 0 && !box.threadLabels(archived).contains("INBOX"));

        swipe("Swipe 3", "3", ItemTouchHelper.LEFT);
        assertEquals("Snooze thread", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        swipe("Swipe 4", "4", ItemTouchHelper.RIGHT);
        Intent forward = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("Fwd: Swipe 4", forward.getStringExtra("subject"));
        // The forward text is the thread's HTML body, exactly as delivered, inside a blockquote.
        assertEquals("<blockquote><html><body>About Swipe 4</body></html></blockquote>", forward.getStringExtra("forward"));

        // The other rows are all read here, so only the reloaded list can show the row as read.
        new DatabaseHelper(context()).getWritableDatabase().execSQL("DELETE FROM message_folders WHERE thread_id != ? AND folder_id IN "
                + "(SELECT _id FROM folders WHERE folder_id IN ('UNREAD', 'STARRED', 'DRAFT'))", new Object[]{read});
        // Since only this thread keeps its UNREAD link, a later regular typeface on its row comes
        // from reloaded data.
        swipe("Swipe 5", "5", ItemTouchHelper.LEFT);
        idleUntil(() -> !box.threadLabels(read).contains("UNREAD") && row("Swipe 5").subject.getTypeface() == Typeface.DEFAULT);

        int rows = list.getAdapter().getItemCount();
        swipe("Swipe 6", "6", ItemTouchHelper.RIGHT);
        // Action 6 leaves the number of rows and the row itself unchanged.
        assertEquals(rows, list.getAdapter().getItemCount());
        assertTrue(position("Swipe 6") >= 0);
    }

    @Test
    public void undoRestoresWhatWasRemoved() throws Exception {
        Mailbox box = signIn();
        String trashed = deliver(box, "Undo trash"), archived = deliver(box, "Undo archive");
        sync();
        inbox(null);
        // Both threads were delivered the same way, so this one label set serves as the expected
        // result for both undo checks.
        Set<String> before = labelNames(box, trashed);

        swipe("Undo trash", "1", ItemTouchHelper.LEFT);
        idleUntil(() -> box.threadLabels(trashed).equals(Collections.singleton("TRASH")));
        undo();
        idleUntil(() -> position("Undo trash") >= 0 && labelNames(box, trashed).equals(before));

        // Here archive is bound to the left swipe, so the action comes from the preference and not
        // from the direction.
        swipe("Undo archive", "2", ItemTouchHelper.LEFT);
        idleUntil(() -> !box.threadLabels(archived).contains("INBOX"));
        undo();
        idleUntil(() -> position("Undo archive") >= 0 && labelNames(box, archived).equals(before));
    }

    @Test
    public void overflowShowsAccountSettingsAndDarkMode() throws Exception {
        signIn();
        sync();
        inbox(null);
        shadowOf(main).clickMenuItem(R.id.more);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Ada Lovelace", ((TextView) popup.findViewById(R.id.name)).getText().toString());
        assertEquals("ada@example.test", ((TextView) popup.findViewById(R.id.email)).getText().toString());
        // The popup lists three menu rows; rows 1 and 2 open settings and switch dark mode on.
        assertEquals(3, ((RecyclerView) popup.findViewById(R.id.menu)).getAdapter().getItemCount());

        popupMenuRow(1).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.more);
        popupMenuRow(2).performClick();
        assertTrue(prefs().getBoolean("darkMode", false));
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Switching to dark mode saves the preference, finishes this activity and starts a new
        // one; building that new activity from the restart intent shows the dark theme.
        assertTrue(main.isFinishing());
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.DarkAppTheme, (int) shadowOf(dark).callGetThemeResId());
    }

    @Test
    public void accountsDialogAddsAndSwitchesAccounts() throws Exception {
        Mailbox box = signIn();
        // 110 threads for the first account, so its inbox needs its own paging token when it is
        // shown again later.
        for (int i = 0; i < 110; i++) deliver(box, "Ada " + i);
        sync();
        // Both ids of the first account are saved so that switching back can be checked against
        // them.
        long ada = prefs().getLong("selectedId", 0);
        int adaServer = prefs().getInt("selectedAccountId", 0);
        inbox(null);

        RecyclerView accounts = accountsDialog();
        assertEquals(1, accounts.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.addAccount).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("addAccount", false));

        // J2's flow with addAccount: provider list, sign-in page (as zoe), redirect to OAuthActivity.
        AuthenticateActivity auth = Robolectric.buildActivity(AuthenticateActivity.class, add).setup().get();
        // Clears earlier started activities, so the next one found is the sign-in page that the
        // provider tap opens.
        shadowOf(auth).clearNextStartedActivities();
        RecyclerView providers = auth.findViewById(R.id.providers);
        idleUntil(() -> providers.getChildCount() > 0);
        providers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        // The appended login parameter picks the second account on the sign-in page; the URI that
        // followSignIn returns is opened in OAuthActivity.
        String url = shadowOf(auth).getNextStartedActivity().getDataString() + "&login=zoe.inbox@example.test";
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(followSignIn(url)))).setup();
        // Waits until signing in has made the new account the selected one.
        idleUntil(() -> prefs().getLong("selectedId", 0) != ada);
        assertEquals(2, new DatabaseHelper(context()).getAccounts().size());

        // The new account is unsynced: StartActivity routes to its sync, then to its inbox.
        Intent route = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), route.getComponent().getClassName());
        sync();
        inbox(null);
        // a provider may hand the full name with a trailing space
        ContentValues name = new ContentValues();
        name.put("full_name", "Ada Lovelace ");
        // Gives the first account's full name a trailing space; the avatar check below still
        // expects one letter, "A".
        new DatabaseHelper(context()).getWritableDatabase().update("accounts", name, "_id = ?", new String[]{String.valueOf(ada)});
        accounts = accountsDialog();
        idle();
        assertEquals(2, accounts.getAdapter().getItemCount());
        AccountHolder first = (AccountHolder) accounts.findViewHolderForAdapterPosition(0);
        AccountHolder second = (AccountHolder) accounts.findViewHolderForAdapterPosition(1);
        // The order of the two accounts is not assumed; each holder is picked by its email.
        AccountHolder other = first.email.getText().toString().equals("ada@example.test") ? first : second;
        AccountHolder zoe = other == first ? second : first;
        assertEquals(View.GONE, other.selected.getVisibility());
        assertEquals(View.VISIBLE, zoe.selected.getVisibility());
        // each account's letters on the colour of its own first letter
        assertEquals("A", other.firstChars.getText().toString());
        // The second account's avatar shows two letters.
        assertEquals("ZI", zoe.firstChars.getText().toString());
        assertEquals(context().getResources().getColor(R.color.a), colour(other.generated));
        assertEquals(context().getResources().getColor(R.color.e), colour(zoe.generated));

        // Tapping the other account restores both saved ids and restarts through StartActivity,
        // which now routes to MainActivity because this account is synced.
        other.account.performClick();
        assertEquals(ada, prefs().getLong("selectedId", 0));
        assertEquals(adaServer, prefs().getInt("selectedAccountId", 0));
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        route = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), route.getComponent().getClassName());

        // Ada's inbox pages on with her own token, not the one the other account's sync left.
        inbox(route);
        // Scrolling to the end must reach every INBOX thread of the first account, which shows
        // that its paging used its own token.
        scrollToAll(box);
    }
}
