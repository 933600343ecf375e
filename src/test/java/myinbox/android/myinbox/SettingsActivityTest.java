/*
 * Drives the settings screens under Robolectric the way a user would. It covers the category list
 * in SettingsActivity, each category opened as a SettingActivity from the intent its row starts,
 * and the snooze rule list in SnoozersActivity. Rows are tapped through their adapters, and then
 * the tests wait on idleUntil before reading shared preferences, the local DatabaseHelper store,
 * or the server through RequestHelper. Started activities are taken one at a time off the shadow's
 * queue, so each check of a started screen consumes that intent. Tests that sign in and sync first
 * read the selected account id from preferences to look up its stored data.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import myinbox.android.myinbox.Activities.ComposeActivity;
import myinbox.android.myinbox.Activities.OAuthActivity;
import myinbox.android.myinbox.Activities.SettingActivity;
import myinbox.android.myinbox.Activities.SettingsActivity;
import myinbox.android.myinbox.Activities.SnoozersActivity;
import myinbox.android.myinbox.Activities.StartActivity;
import myinbox.android.myinbox.Dataclasses.Snoozer;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19 settings, logout and the account removal request; J20 snooze rules. */
public class SettingsActivityTest extends AppTest {

    /**
     * Searches a view tree depth first for the first ListView, testing a view before its children
     * and the children in order. It returns null when none is found, so a popup's content view may
     * be the list itself or any layout that wraps it.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The instanceof test is part of the loop condition, so a view that is not a ViewGroup
        // runs no iterations and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Taps the list row that shows this item, as a user would. */
    private void tap(ListView list, Object item) throws Exception {
        // Waits until at least one row is laid out, because performItemClick is given a child
        // view.
        idleUntil(() -> list.getChildCount() > 0);
        ListAdapter adapter = list.getAdapter();
        // The adapter position is also used as the child index, so this holds only while the
        // wanted row is among the visible children starting from the top of the list.
        for (int i = 0; i < adapter.getCount(); i++) {
            // For preference screens the item is the Preference object itself, so equals matches
            // the very row that findPreference returned.
            if (adapter.getItem(i).equals(item)) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                idleUntil(() -> true);
                return;
            }
        }
        // No adapter item matched. For example, a key that findPreference does not know makes item
        // null, and the test fails with "no row null".
        throw new AssertionError("no row " + item);
    }

    /**
     * Resolves the preference by its key on this screen and taps its row in the screen's own
     * ListView.
     */
    private void tap(SettingActivity screen, String key) throws Exception {
        tap(screen.getListView(), screen.findPreference(key));
    }

    /**
     * Takes the next started activity off the queue rather than peeking at it, so two calls in a
     * row check two successive starts. When the queue is empty the intent is null, and the test
     * fails with a NullPointerException at getComponent.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the category of this title from the settings list, as a tap does. */
    private SettingActivity open(String title) throws Exception {
        // A fresh SettingsActivity is built on each call, so the row click below is the start that
        // next() picks up.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.settings);
        // Waits for the four category rows to be bound before one is looked up by its title.
        idleUntil(() -> rows.getChildCount() == 4);
        row(rows, title).performClick();
        Intent intent = next(settings, SettingActivity.class);
        // The category title travels as the "setting" extra, and that same intent builds the
        // SettingActivity, so it opens on this category.
        assertEquals(title, intent.getStringExtra("setting"));
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void settingsCategoriesSwipeRemovalRequestAndLogout() throws Exception {
        // A signed-in, synced account is needed because logout later has to clear its stored
        // accounts, contacts and folders.
        signIn();
        sync();
        // The local id of the selected account is read before logout, because the per-account key
        // and the database lookups after logout need it.
        long id = prefs().getLong("selectedId", 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.settings);
        idleUntil(() -> rows.getChildCount() == 4);
        // Clearing the queue lets the null check after the click prove that this row started
        // nothing, rather than leaving an earlier start in the way.
        shadowOf(settings).clearNextStartedActivities();
        row(rows, "Email settings").performClick();
        assertEquals("Work in progress", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Swipe options: the chosen action is stored where the inbox swipes read it.
        tap(open("Swipe options"), "left");
        // Picks index 1 of the choice dialog; the assertion below expects that choice to be stored
        // under the key "left" as the string "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil(() -> true);
        // Read from the default shared preferences, which is where the preference screen writes
        // its values.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context()).getString("left", null));

        SettingActivity account = open("Account settings");
        tap(account, "remove");
        // A removal request does not call the server: it opens compose already filled in, with the
        // recipients as a serializable list, a fixed subject and a body that contains the removal
        // phrase.
        Intent request = next(account, ComposeActivity.class);
        assertEquals(Arrays.asList("support@mail.example"), request.getSerializableExtra("recipients"));
        assertEquals("Account removal request", request.getStringExtra("subject"));
        assertTrue(request.getStringExtra("content").contains("remove my account"));

        // Logout asks for confirmation first, and clicking the dialog's positive button on the
        // next line is what starts it.
        tap(account, "logout");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes in background work, so the test waits for the flag to turn false. The
        // default of true makes a missing key count as still signed in.
        idleUntil(() -> !prefs().getBoolean("authenticated", true));
        next(account, StartActivity.class);
        // The default of true means this passes only if the "<id>-synced" key was set to false; a
        // removed key would also read as true and fail.
        assertFalse(prefs().getBoolean(id + "-synced", true));
        DatabaseHelper db = new DatabaseHelper(context());
        // Only one account existed, so after logout the accounts table is empty, and that
        // account's contacts and inbox folder are gone as well.
        assertTrue(db.getAccounts().isEmpty());
        assertTrue(db.getContacts(id).isEmpty());
        assertNull(db.getFolder(id, "INBOX"));
        // The server has let the account go: its key no longer reaches it.
        assertTrue(new JSONObject(new RequestHelper(context()).getContacts()).getBoolean("error"));
    }

    /** The switch and both checkboxes are mirrored into the app's preferences; the switch enables the checkboxes. In dark mode. */
    @Test
    public void notificationSettingsAreMirrored() throws Exception {
        // Dark mode is stored before the screen is built, so the category opens with it already
        // on.
        prefs().edit().putBoolean("darkMode", true).apply();
        SettingActivity screen = open("Notification settings");
        // Notifications start switched on. The first tap turns them off and disables both
        // checkboxes, and the second tap turns them on again.
        tap(screen, "notifications");
        assertFalse(prefs().getBoolean("notify", true));
        assertFalse(screen.findPreference("newsletters").isEnabled());
        assertFalse(screen.findPreference("unknown").isEnabled());
        tap(screen, "notifications");
        assertTrue(prefs().getBoolean("notify", false));
        assertTrue(screen.findPreference("unknown").isEnabled());

        // With notifications back on, both checkboxes can be tapped. Each tap is expected to store
        // false, so both start out checked.
        tap(screen, "newsletters");
        assertFalse(prefs().getBoolean("newsletters", true));
        tap(screen, "unknown");
        assertFalse(prefs().getBoolean("unknown", true));

        // The snoozers row opens the rule list as a separate activity.
        tap(screen, "snoozers");
        next(screen, SnoozersActivity.class);
    }

    /** Logging out of one of two accounts removes only its data and selects the other. */
    @Test
    public void logoutSelectsTheOtherAccount() throws Exception {
        signIn();
        sync();
        // Both the local row id and the server account id of the first account are kept, to check
        // that logout selects that account again.
        long first = prefs().getLong("selectedId", 0);
        int firstServerId = prefs().getInt("selectedAccountId", 0);
        // A second account is added by following another authorization URL and handing its
        // redirect to OAuthActivity as a VIEW intent, as a browser would.
        String redirect = followSignIn(authorizationUrl(1));
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        // The new sign-in becomes the selected account, so waiting for the id to change gives the
        // second id.
        idleUntil(() -> prefs().getLong("selectedId", 0) != first);
        long second = prefs().getLong("selectedId", 0);

        SettingActivity account = open("Account settings");
        tap(account, "logout");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out of the selected second account falls back to the first one. The wait ends
        // when selectedId is back to the first id, and the user stays authenticated with the first
        // account's server id.
        idleUntil(() -> prefs().getLong("selectedId", 0) == first);
        assertEquals(firstServerId, prefs().getInt("selectedAccountId", 0));
        assertTrue(prefs().getBoolean("authenticated", false));
        next(account, StartActivity.class);
        DatabaseHelper db = new DatabaseHelper(context());
        assertEquals(1, db.getAccounts().size());
        assertEquals(first, db.getAccounts().get(0).getId());
        // The first account's seven synced contacts and its inbox survive, so logout deletes only
        // the data of the account being removed.
        assertEquals(7, db.getContacts(first).size());
        assertTrue(db.getFolder(first, "INBOX") != null);
        assertTrue(db.getFolder(second, "INBOX") == null);
    }

    @Test
    public void snoozeRulesAreCreatedListedAndRemoved() throws Exception {
        signIn();
        sync();
        long id = prefs().getLong("selectedId", 0);
        // No rules exist after a fresh sync, so the empty message is visible.
        SnoozersActivity screen = Robolectric.buildActivity(SnoozersActivity.class).setup().get();
        RecyclerView rules = screen.findViewById(R.id.snoozers);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());

        // By type, till a custom day at the time the field shows.
        screen.findViewById(R.id.snoozeType).performClick();
        // The type button opens a plain Dialog rather than an AlertDialog, which is why
        // ShadowDialog finds it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.type)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.till)).setSelection(4);
        // Till option 4 reveals the day and time picker. The test waits for it to be visible
        // before picking day index 4, which the list is expected to show as Friday at the time
        // field's 08:00.
        idleUntil(() -> dialog.findViewById(R.id.selectDayTime).getVisibility() == View.VISIBLE);
        ((Spinner) dialog.findViewById(R.id.daySelector)).setSelection(4);
        dialog.findViewById(R.id.ok).performClick();
        // Not yet exempt from battery optimisation: nothing is stored and the user is sent to grant it.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the prompt starts the system screen for battery optimisation exemptions. The
        // rule dialog's OK button is pressed again after the exemption is granted.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(new DatabaseHelper(context()).getSnoozeRules(id).isEmpty());
        PowerManager power = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        // The exemption is granted on the shadow PowerManager for this package, so the next OK
        // saves the rule.
        shadowOf(power).setIgnoringBatteryOptimizations(context().getPackageName(), true);
        dialog.findViewById(R.id.ok).performClick();
        // The saved rule shows its till text and its type label in the list, and the empty message
        // is hidden.
        idleUntil(() -> shown(rules).contains("Snoozed till Friday 08:00"));
        assertTrue(shown(rules).contains("Unknown contacts"));
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());

        // By address, till tomorrow.
        screen.findViewById(R.id.snoozeEmail).performClick();
        Dialog byAddress = ShadowDialog.getLatestDialog();
        ((EditText) byAddress.findViewById(R.id.emailAddress)).setText("bob@example.test");
        ((Spinner) byAddress.findViewById(R.id.till)).setSelection(1);
        // Lets queued work run after the address and till option are set and before OK reads them.
        idleUntil(() -> true);
        byAddress.findViewById(R.id.ok).performClick();
        idleUntil(() -> shown(rules).contains("bob@example.test"));
        assertTrue(shown(rules).contains("Snoozed till the next day"));

        // The rules come back in the order they were made: first the type rule with its time, then
        // the address rule, whose second till option is stored as "tomorrow".
        List<Snoozer> stored = new DatabaseHelper(context()).getSnoozeRules(id);
        assertEquals(2, stored.size());
        assertEquals("Unknown contacts", stored.get(0).getType());
        assertEquals("08:00", stored.get(0).getTime());
        assertEquals("tomorrow", stored.get(1).getTill());

        // A rule's menu removes it.
        row(rules, "Unknown contacts").findViewById(R.id.more).performClick();
        // A rule's overflow menu is a popup window. listIn finds its ListView inside the content
        // view, and the first item is the remove action.
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        tap(menu, menu.getAdapter().getItem(0));
        idleUntil(() -> !shown(rules).contains("Unknown contacts"));
        stored = new DatabaseHelper(context()).getSnoozeRules(id);
        assertEquals(1, stored.size());
        assertEquals("bob@example.test", stored.get(0).getSender());
        // One rule remains, so the empty message stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());

        // Removing the last rule shows the empty message again.
        row(rules, "bob@example.test").findViewById(R.id.more).performClick();
        menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        tap(menu, menu.getAdapter().getItem(0));
        idleUntil(() -> !shown(rules).contains("bob@example.test"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
    }
}
