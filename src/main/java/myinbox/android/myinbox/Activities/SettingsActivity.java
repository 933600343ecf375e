/*
 * Lists four settings categories in a vertical RecyclerView and opens SettingActivity for the
 * tapped one, passing its title as the "setting" extra. SettingActivity switches on that title to
 * choose its preference screen. The fourth category only shows a "Work in progress" toast, and the
 * up button closes the screen.
 */
package myinbox.android.myinbox.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Adapters.SettingCategoryAdapter;
import myinbox.android.myinbox.Dataclasses.SettingCategory;
import myinbox.android.myinbox.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These titles double as keys: SettingActivity compares them exactly against its switch
        // cases, so renaming one here requires the same change there.
        final List<SettingCategory> categories = new ArrayList<>();
        categories.add(new SettingCategory(R.drawable.ic_notifications, "Notification settings",
                "Ignore or snooze specific emails, email types or contacts."));
        categories.add(new SettingCategory(R.drawable.ic_swipe, "Swipe options",
                "Create custom swipe options to go through your mails faster."));
        categories.add(new SettingCategory(R.drawable.ic_person, "Account settings",
                "Update your information, logout or remove your account ;("));
        categories.add(new SettingCategory(R.drawable.ic_email_appearance, "Email settings",
                "Create your email signature, automated reply and more."));

        RecyclerView categoryView = (RecyclerView) findViewById(R.id.settings);
        // Fixed size holds because the category list never changes after the adapter is set.
        categoryView.setHasFixedSize(true);

        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        categoryView.setLayoutManager(layout);

        SettingCategoryAdapter adapter = new SettingCategoryAdapter(this, categories);
        adapter.setListener(new SettingCategoryAdapter.onItemClickListener() {
            @Override
            public void onClick(int position) {
                // Position 3 is "Email settings", the fourth entry, which has no matching case in
                // SettingActivity, so it gets a toast instead.
                if (position != 3) {
                    Intent intent = new Intent(SettingsActivity.this, SettingActivity.class);
                    intent.putExtra("setting", categories.get(position).getTitle());
                    startActivity(intent);
                } else {
                    Toast.makeText(SettingsActivity.this, "Work in progress", Toast.LENGTH_SHORT).show();
                }
            }
        });
        categoryView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returning true for every item reports all menu selections as handled, including any
        // other than home.
        return true;
    }
}
