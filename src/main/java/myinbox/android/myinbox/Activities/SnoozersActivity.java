/*
 * Lists the current account's snooze rules and lets the user add or delete them. Rules are loaded
 * through the inherited db for the inherited accountId and shown in a RecyclerView through
 * SnoozerAdapter. A delete removes the rule from the database and from the shared list, while each
 * add writes through db and then reloads the whole list from it. Two floating buttons open the
 * same dialog layout, one with an email-type spinner and one with an address field, and both keep
 * the chosen snooze target in the field snoozeTill, which the open dialog's spinner listener
 * writes and its OK handler reads. On Android M and later a rule is saved only while the app is
 * exempt from battery optimizations; otherwise the user is pointed to that system setting.
 */
package myinbox.android.myinbox.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.clans.fab.FloatingActionButton;

import java.util.List;

import myinbox.android.myinbox.Adapters.SnoozerAdapter;
import myinbox.android.myinbox.Dataclasses.Snoozer;
import myinbox.android.myinbox.R;

public class SnoozersActivity extends BaseActivity {

    /**
     * Set when the Custom option has shown the day and time row; the fixed options hide that row
     * only when this is true. It is reset to false each time a dialog opens and stays true until
     * then, even after the user switches back to a fixed option.
     */
    private boolean selectDayTimeVisible;
    /**
     * Snooze target passed to addSnoozer: one of afternoon, tomorrow, next-week, weekend or
     * custom, set from the till spinner's position. Both dialogs share it, so each button handler
     * resets it before building its dialog.
     */
    private String snoozeTill;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_snoozers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Snoozers");

        // Create rule list view

        final LinearLayout empty = (LinearLayout) findViewById(R.id.empty);

        // This list is cleared and refilled in place, never reassigned, because the remove
        // listener and the OK handlers all capture this same instance. The empty view is hidden
        // only while at least one rule is listed.
        final List<Snoozer> snoozerList = db.getSnoozeRules(accountId);
        if (snoozerList.size() > 0)
            empty.setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.snoozers);
        // Tells RecyclerView that adapter changes never change the size of the list view itself,
        // so updates need not relayout its container.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds the same list instance that the remove listener and the OK handlers
        // change in place.
        final SnoozerAdapter adapter = new SnoozerAdapter(this, snoozerList);
        // The adapter calls this with the position of the row whose delete was tapped. The rule's
        // id is read before the list entry is removed, because after removal that position points
        // at the next rule or past the end.
        adapter.setListener(new SnoozerAdapter.onSnoozerListener() {
            @Override
            public void onRemove(int position)
            {
                db.removeSnoozer(snoozerList.get(position).getId());
                snoozerList.remove(position);
                adapter.notifyItemRemoved(position);
                // Rebinds rows from position onward so that their positions shift down by one. For
                // example, removing position 1 from three rules leaves two, and the call covers
                // rows starting at 1.
                adapter.notifyItemRangeChanged(position, snoozerList.size());

                // Deleting the last rule brings the placeholder back; adding a rule hides it
                // again.
                if (snoozerList.size() == 0)
                    empty.setVisibility(View.VISIBLE);
            }
        });
        recyclerView.setAdapter(adapter);

        // Snooze mail type
        FloatingActionButton addTypeSnoozer = (FloatingActionButton) findViewById(R.id.snoozeType);
        // Opens the dialog for a rule keyed on an email type chosen from the email_types array.
        addTypeSnoozer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Resets the shared state before the dialog is built so values from an earlier
                // dialog don't carry over. afternoon matches position 0 of the till spinner, which
                // is selected by default.
                snoozeTill = "afternoon";
                selectDayTimeVisible = false;

                final Dialog dialog = new Dialog(SnoozersActivity.this);
                // Both dialogs use dialog_create_snoozer, and each one reveals only its own
                // section: snoozeType here and snoozeEmail in the address dialog.
                dialog.setContentView(R.layout.dialog_create_snoozer);

                // Title
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText("Snooze email type");
                RelativeLayout snoozeType = (RelativeLayout) dialog.findViewById(R.id.snoozeType);
                snoozeType.setVisibility(View.VISIBLE);

                // Type
                final Spinner type = (Spinner) dialog.findViewById(R.id.type);
                // The selected entry's text is saved as the rule's type, so whatever strings
                // email_types holds are what gets stored.
                ArrayAdapter<CharSequence> emailTypes = ArrayAdapter.createFromResource(SnoozersActivity.this, R.array.email_types, R.layout.spinner_item);
                emailTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                type.setAdapter(emailTypes);

                // The day and time row, which stays hidden until the Custom option is chosen.
                final LinearLayout selectDayTime = (LinearLayout) dialog.findViewById(R.id.selectDayTime);

                // Time
                final TextView selectedTime = (TextView) dialog.findViewById(R.id.selectedTime);
                // Tapping the time text opens a 24-hour picker that starts at 08:00. The chosen
                // time is written back into this same TextView, and the OK handler reads it from
                // there as the custom time.
                selectedTime.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        new TimePickerDialog(SnoozersActivity.this, R.style.datepicker, new TimePickerDialog.OnTimeSetListener()
                        {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute)
                            {
                                // Zero-pads both parts, so hour 7 and minute 5 give 07:05.
                                selectedTime.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                            }
                        }, 8, 0, true).show();
                    }
                });

                // Day
                final Spinner daySelector = (Spinner) dialog.findViewById(R.id.daySelector);
                // The selected day's text is passed unchanged to addSnoozer for custom rules.
                ArrayAdapter<CharSequence> days = ArrayAdapter.createFromResource(SnoozersActivity.this, R.array.days, R.layout.spinner_item);
                days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                daySelector.setAdapter(days);

                // Snooze till
                Spinner till = (Spinner) dialog.findViewById(R.id.till);
                ArrayAdapter<CharSequence> snoozeTillOptions = ArrayAdapter.createFromResource(SnoozersActivity.this, R.array.snooze_till, R.layout.spinner_item);
                snoozeTillOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                till.setAdapter(snoozeTillOptions);
                // Maps the spinner position to the target string. Positions outside 0 to 4 leave
                // snoozeTill unchanged.
                till.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        switch (i)
                        {
                            case 0: // Afternoon
                                snoozeTill = "afternoon";

                                // The row is hidden only if Custom had shown it. The flag is not
                                // cleared here, so later fixed picks keep hiding the row until the
                                // next dialog opens.
                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 1: // Tomorrow
                                snoozeTill = "tomorrow";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 2: // Next week
                                snoozeTill = "next-week";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 3: // Weekend
                                snoozeTill = "weekend";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 4: // Custom
                                snoozeTill = "custom";
                                // Records that the row was shown, so switching back to a fixed
                                // option hides it again.
                                selectDayTimeVisible = true;
                                selectDayTime.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });

                // Closes without saving. snoozeTill keeps the last pick until the next dialog
                // resets it.
                Button cancel = (Button) dialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });

                Button ok = (Button) dialog.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The inherited logSnoozer runs before any check, so it records the
                        // attempt even when nothing is saved.
                        logSnoozer(type.getSelectedItem().toString(), snoozeTill);

                        // isIgnoringBatteryOptimizations exists only from API 23, so older
                        // versions skip the check and save directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // powerManager is inherited. If the app is not exempt, the create
                            // dialog stays open, so OK can be pressed again after the user returns
                            // from settings.
                            if (powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                            {
                                dialog.dismiss();

                                // Only the custom target passes a day and time, taken as text from
                                // the day spinner and the time TextView. The fixed targets pass
                                // null for both.
                                if (!snoozeTill.equals("custom"))
                                    db.addSnoozer(accountId, type.getSelectedItem().toString(), null, null, snoozeTill, null, null, null);
                                else
                                    db.addSnoozer(accountId, type.getSelectedItem().toString(), null, null, snoozeTill, daySelector.getSelectedItem().toString(), selectedTime.getText().toString(), null);

                                // Hidden without a check because a rule was just added.
                                empty.setVisibility(View.GONE);

                                // Reloads from the database instead of appending, so the new row
                                // carries the id that onRemove needs when it is deleted.
                                snoozerList.clear();
                                snoozerList.addAll(db.getSnoozeRules(accountId));
                                // A full refresh is needed because the list's contents were
                                // replaced, not just extended.
                                adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                // Shown instead of saving. The inner dialog parameter shadows the
                                // outer one, so these buttons close only this alert.
                                new AlertDialog.Builder(SnoozersActivity.this, R.style.AlertDialog)
                                        .setTitle("Action required")
                                        .setMessage("To snooze emails a background service is required, please allow us to run in the background.")
                                        .setPositiveButton("Allow", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                Intent intent = new Intent();
                                                // Opens the system screen of battery optimization
                                                // settings, where the user must exempt the app by
                                                // hand.
                                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                        else
                        {
                            // Same save path as the M branch, without the exemption check.
                            dialog.dismiss();

                            if (!snoozeTill.equals("custom"))
                                db.addSnoozer(accountId, type.getSelectedItem().toString(), null, null, snoozeTill, null, null, null);
                            else
                                db.addSnoozer(accountId, type.getSelectedItem().toString(), null, null, snoozeTill, daySelector.getSelectedItem().toString(), selectedTime.getText().toString(), null);

                            empty.setVisibility(View.GONE);

                            snoozerList.clear();
                            snoozerList.addAll(db.getSnoozeRules(accountId));
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // A new dialog is built on each click, so every spinner and field starts from its
                // default.
                dialog.show();
            }
        });

        // Snooze email address
        FloatingActionButton addAddressSnoozer = (FloatingActionButton) findViewById(R.id.snoozeEmail);
        // Builds the same dialog for a rule keyed on a sender address typed by the user. It has no
        // type spinner and passes the address in the slot that the type dialog leaves null.
        addAddressSnoozer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same reset as in the type dialog, because snoozeTill and the flag are shared by
                // both.
                snoozeTill = "afternoon";
                selectDayTimeVisible = false;

                final Dialog dialog = new Dialog(SnoozersActivity.this);
                dialog.setContentView(R.layout.dialog_create_snoozer);

                // Title
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText("Snooze email address");
                RelativeLayout snoozeEmail = (RelativeLayout) dialog.findViewById(R.id.snoozeEmail);
                snoozeEmail.setVisibility(View.VISIBLE);

                // Email address
                final EditText emailAddress = (EditText) dialog.findViewById(R.id.emailAddress);

                // The day and time row, which stays hidden until Custom is chosen. It is handled
                // exactly as in the type dialog.
                final LinearLayout selectDayTime = (LinearLayout) dialog.findViewById(R.id.selectDayTime);

                // Time
                final TextView selectedTime = (TextView) dialog.findViewById(R.id.selectedTime);
                selectedTime.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        new TimePickerDialog(SnoozersActivity.this, R.style.datepicker, new TimePickerDialog.OnTimeSetListener()
                        {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute)
                            {
                                // Zero-padded to HH:mm, as in the type dialog.
                                selectedTime.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                            }
                        }, 8, 0, true).show();
                    }
                });

                // Day
                final Spinner daySelector = (Spinner) dialog.findViewById(R.id.daySelector);
                ArrayAdapter<CharSequence> days = ArrayAdapter.createFromResource(SnoozersActivity.this, R.array.days, R.layout.spinner_item);
                days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                daySelector.setAdapter(days);

                // Snooze till
                Spinner till = (Spinner) dialog.findViewById(R.id.till);
                ArrayAdapter<CharSequence> snoozeTillOptions = ArrayAdapter.createFromResource(SnoozersActivity.this, R.array.snooze_till, R.layout.spinner_item);
                snoozeTillOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                till.setAdapter(snoozeTillOptions);
                // Same position-to-target mapping as the type dialog.
                till.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        switch (i)
                        {
                            case 0: // Afternoon
                                snoozeTill = "afternoon";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 1: // Tomorrow
                                snoozeTill = "tomorrow";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 2: // Next week
                                snoozeTill = "next-week";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 3: // Weekend
                                snoozeTill = "weekend";

                                if (selectDayTimeVisible)
                                    selectDayTime.setVisibility(View.GONE);
                                break;
                            case 4: // Custom
                                snoozeTill = "custom";
                                selectDayTimeVisible = true;
                                selectDayTime.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });

                // Closes without saving anything.
                Button cancel = (Button) dialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });

                Button ok = (Button) dialog.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Logged with the fixed label email address, whatever address was typed,
                        // and before any check.
                        logSnoozer("email address", snoozeTill);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                            {
                                // An empty address saves nothing and leaves the dialog open. Any
                                // non-empty text is accepted as it is.
                                String address = emailAddress.getText().toString();
                                if (!address.isEmpty())
                                {
                                    dialog.dismiss();

                                    // The address goes in the second slot and the type is null,
                                    // the reverse of the type dialog.
                                    if (!snoozeTill.equals("custom"))
                                        db.addSnoozer(accountId, null, address, null, snoozeTill, null, null, null);
                                    else
                                        db.addSnoozer(accountId, null, address, null, snoozeTill, daySelector.getSelectedItem().toString(), selectedTime.getText().toString(), null);

                                    empty.setVisibility(View.GONE);

                                    // Reloads so the new row has its database id for later
                                    // removal.
                                    snoozerList.clear();
                                    snoozerList.addAll(db.getSnoozeRules(accountId));
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                // Same prompt as the type dialog. Its buttons close only this
                                // alert, not the create dialog.
                                new AlertDialog.Builder(SnoozersActivity.this, R.style.AlertDialog)
                                        .setTitle("Action required")
                                        .setMessage("To snooze emails a background service is required, please allow us to run in the background.")
                                        .setPositiveButton("Allow", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                        else
                        {
                            // Pre-M path: the same empty check and save, with no exemption
                            // required.
                            String address = emailAddress.getText().toString();
                            if (!address.isEmpty())
                            {
                                dialog.dismiss();

                                if (!snoozeTill.equals("custom"))
                                    db.addSnoozer(accountId, null, address, null, snoozeTill, null, null, null);
                                else
                                    db.addSnoozer(accountId, null, address, null, snoozeTill, daySelector.getSelectedItem().toString(), selectedTime.getText().toString(), null);

                                empty.setVisibility(View.GONE);

                                snoozerList.clear();
                                snoozerList.addAll(db.getSnoozeRules(accountId));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });

                dialog.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the toolbar up arrow finishes the activity. Every item returns true, whether it is
        // handled or not, which marks the event as consumed.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
