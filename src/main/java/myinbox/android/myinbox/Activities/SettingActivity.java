/*
 * Shows one group of app preferences, picked by the "setting" intent extra, in a theme and toolbar
 * colours that follow the stored "darkMode" flag. onCreate reads the private "myinbox" preferences
 * and builds a toolbar above the preference list. It then loads the matching XML preference screen
 * and wires listeners that write the user's choices back through one shared editor. For account
 * settings, logout runs the Logout background task. Its success callback either switches to
 * another stored account or clears the authenticated flag, then returns to the start screen.
 */
package myinbox.android.myinbox.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Dataclasses.Account;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity {
    /**
     * Both the preferences and their editor are kept as fields so the anonymous listeners created
     * in onCreate can write to the same "myinbox" file.
     */
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private DatabaseHelper db;
    private RequestHelper request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The preferences are read before super.onCreate because setTheme only takes effect if it
        // is called before the activity creates its views.
        shared = getApplicationContext().getSharedPreferences("myinbox", Context.MODE_PRIVATE);
        if (shared.getBoolean("darkMode", false)) {
            setTheme(R.style.darkPreference);
        }
        super.onCreate(savedInstanceState);

        // The value is a category title sent by SettingsActivity; a title that matches no case
        // below leaves a screen with only the toolbar.
        String setting = getIntent().getStringExtra("setting");

        editor = shared.edit();
        getListView().setDivider(null);

        db = new DatabaseHelper(this);
        request = new RequestHelper(this);

        // Captured as final so the logout callback can use it later; it is 0 when no account has
        // been selected yet.
        final long accountId = shared.getLong("selectedId", 0);

        // add toolbar
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                .getParent().getParent().getParent();
        // The list's third ancestor is cast to LinearLayout and used as the toolbar's parent. The
        // toolbar is inflated without attaching so it can be inserted at index 0, above the list.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(
                R.layout.toolbar, root, false);
        toolbar.setTitle(setting);
        root.addView(toolbar, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // set colors for dark mode
        if (shared.getBoolean("darkMode", false)) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.night_colorPrimary));
            toolbar.setTitleTextColor(getResources().getColor(R.color.night_textDark));
        }

        // add different preferences based on the setting title
        switch (setting) {
            case "Notification settings":
                // In notification settings, each changed value is mirrored into a plain boolean
                // key in "myinbox", besides the preference's own stored value.
                addPreferencesFromResource(R.xml.notification_settings);

                final SwitchPreference notifications = (SwitchPreference) findPreference("notifications");
                final CheckBoxPreference newsletters = (CheckBoxPreference) findPreference("newsletters");
                final CheckBoxPreference unknown = (CheckBoxPreference) findPreference("unknown");

                // Turning the master switch off disables both checkboxes and turning it on enables
                // them. Returning true lets the switch keep its new value.
                notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // SwitchPreference and CheckBoxPreference deliver their new state as a
                        // Boolean, so the cast unboxes it.
                        editor.putBoolean("notify", (boolean) newValue);
                        editor.apply();

                        if ((boolean) newValue) {
                            newsletters.setEnabled(true);
                            unknown.setEnabled(true);
                        } else {
                            newsletters.setEnabled(false);
                            unknown.setEnabled(false);
                        }

                        return true;
                    }
                });
                newsletters.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        editor.putBoolean("newsletters", (boolean) newValue);
                        editor.apply();

                        return true;
                    }
                });
                unknown.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        editor.putBoolean("unknown", (boolean) newValue);
                        editor.apply();

                        return true;
                    }
                });
                // The snoozers entry stores nothing; a click only opens SnoozersActivity.
                Preference snoozers = findPreference("snoozers");
                snoozers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(SettingActivity.this, SnoozersActivity.class));

                        return true;
                    }
                });
                break;
            case "Swipe options":
                // Swipe options only load their XML screen; no listeners are attached, so values
                // are kept by the preference framework alone.
                addPreferencesFromResource(R.xml.swipe_settings);
                break;
            case "Account settings":
                addPreferencesFromResource(R.xml.account_settings);

                Preference logout = findPreference("logout");
                logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Logout asks for confirmation first; "No" just closes the dialog, and
                        // only "Yes" starts the network request.
                        new AlertDialog.Builder(SettingActivity.this, R.style.AlertDialog)
                                .setTitle("Logout")
                                .setMessage("Are you sure that you want to logout?")
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // onFailed is empty and Logout calls onSucceeded only on an
                                // error-free reply, so a failed logout leaves every stored value
                                // as it was.
                                new Logout(new TaskHelper.onRequestListener() {
                                    @Override
                                    public void onSucceeded(String... response) {
                                        List<Account> accounts = db.getAccounts();
                                        // With more than one account, the first account whose id
                                        // differs from the one being logged out becomes selected,
                                        // storing both its row id and its account id. For example,
                                        // with accounts 4 and 7, logging out 4 selects 7. A lone
                                        // account instead clears "authenticated".
                                        if (accounts.size() > 1) {
                                            for (Account account : accounts) {
                                                if (account.getId() != accountId) {
                                                    editor.putLong("selectedId", account.getId());
                                                    editor.putInt("selectedAccountId", account.getAccountId());

                                                    break;
                                                }
                                            }
                                        } else {
                                            editor.putBoolean("authenticated", false);
                                        }

                                        // The per-account sync flag key is built from the id, for
                                        // example "4-synced" for account 4, so a later login to
                                        // that account syncs again.
                                        db.logout(accountId);
                                        editor.putBoolean(String.valueOf(accountId) + "-synced", false);
                                        // One apply writes the new selection or the authenticated
                                        // flag together with the cleared sync flag.
                                        editor.apply();

                                        startActivity(new Intent(SettingActivity.this, StartActivity.class));
                                        finish();
                                    }

                                    @Override
                                    public void onFailed() {
                                    }
                                }).execute();
                            }
                        }).show();

                        return true;
                    }
                });

                // Account removal is only requested by email: the click opens the composer
                // prefilled with a support recipient, subject and body, and deletes nothing
                // locally.
                Preference remove = findPreference("remove");
                remove.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        List<String> recipients = new ArrayList<>();
                        recipients.add("support@mail.example");

                        Intent intent = new Intent(SettingActivity.this, ComposeActivity.class);
                        // The list is cast to ArrayList because Intent.putExtra takes a
                        // Serializable, which the List interface is not.
                        intent.putExtra("recipients", (ArrayList<String>) recipients);
                        intent.putExtra("subject", "Account removal request");
                        intent.putExtra("content", "Hi, please remove my account and all the data " +
                                "associated with it. Thanks.");

                        startActivity(intent);

                        return true;
                    }
                });
                break;
        }
    }

    /**
     * Runs the logout request off the main thread, then handles the JSON reply on the main thread,
     * where showing a Toast and starting activities are allowed.
     */
    private class Logout extends AsyncTask<String, String, String> {
        private TaskHelper.onRequestListener listener;

        public Logout(TaskHelper.onRequestListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Any exception from the request is printed and turned into a null result, which
                // onPostExecute ignores.
                return request.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);

                    // An "error" value of false counts as success. Otherwise the server's
                    // "message" is shown, and a missing key or malformed JSON is only printed.
                    if (!json.getBoolean("error")) {
                        listener.onSucceeded();
                    } else {
                        Toast.makeText(SettingActivity.this, json.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
