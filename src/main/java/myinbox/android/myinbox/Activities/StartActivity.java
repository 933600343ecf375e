/*
 * Routes the app's launch from saved preferences to sign-in, first sync or the inbox, then
 * finishes itself so it is not left on the back stack.
 */
package myinbox.android.myinbox.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences("myinbox", MODE_PRIVATE);

        Intent intent;
        // A user who is not signed in goes to AuthenticateActivity.
        if (pref.getBoolean("authenticated", false))
        {
            long accountId = pref.getLong("selectedId", 0L);

            // The sync flag is stored per account under the id followed by -synced, for example
            // 5-synced. An unsynced account goes to SyncActivity with its id.
            if (pref.getBoolean(String.valueOf(accountId) + "-synced", false))
                intent = new Intent(this, MainActivity.class);
            else
            {
                intent = new Intent(this, SyncActivity.class);
                intent.putExtra("accountId", accountId);
            }
        }
        else
            intent = new Intent(this, AuthenticateActivity.class);

        startActivity(intent);
        finish();
    }
}
