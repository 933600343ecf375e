/*
 * Completes an OAuth sign-in when the app is opened through a callback URI. handleIntent checks
 * the returned state against the one saved in shared preferences. It then sends the provider and
 * code to the server through RequestHelper, using Authenticate for the first sign-in or AddAccount
 * once already authenticated. On a successful reply, a new account is stored through
 * DatabaseHelper, preferences are updated to select it, and StartActivity opens.
 */
package myinbox.android.myinbox.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthActivity extends AppCompatActivity {
    /**
     * Preferences file "myinbox" holds the pending oauthState, the authenticated flag and
     * fcmToken, and after sign-in the apiKey, userId and selected account ids.
     */
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private RequestHelper request;
    private DatabaseHelper helper;

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth);

        shared = getSharedPreferences("myinbox", MODE_PRIVATE);
        editor = shared.edit();
        request = new RequestHelper(this);
        helper = new DatabaseHelper(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Only the launching intent is handled; the callback data is read once here.
        handleIntent(getIntent());
    }

    // The callback URI carries the provider after "oauth/" and the authorization code and the
    // state in the query. Only a code coming back with the state of the sign-in the app started
    // is used, and that state only once.
    private void handleIntent(Intent intent) {
        String path = intent.getData().toString();
        // 6 is the length of "oauth/"; for a URI ending in oauth/abc?code=1&state=2 the provider
        // is abc. This expects "oauth/" followed later by "?".
        String provider = path.substring(path.indexOf("oauth/") + 6, path.indexOf("?"));
        String token = intent.getData().getQueryParameter("code");
        String state = intent.getData().getQueryParameter("state");
        String expectedState = shared.getString("oauthState", null);
        // The saved state is removed before any check, so even a rejected callback uses it up.
        editor.remove("oauthState").apply();

        // With no saved state, expectedState is null and the comparison fails, so a callback the
        // app did not start is refused.
        if (token == null || state == null || !state.equals(expectedState)) {
            Toast.makeText(OAuthActivity.this, "Sign-in failed, please try again", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first sign-in creates the session with Authenticate and sends the stored FCM token,
        // or an empty string if none is stored; once authenticated, the code links another account
        // instead.
        if (!shared.getBoolean("authenticated", false)) {
            String fcmToken = shared.getString("fcmToken", "");
            new Authenticate().execute(provider, token, fcmToken);
        } else {
            new AddAccount().execute(provider, token);
        }
    }

    /**
     * Exchanges the provider, code and FCM token for an api key and the first account.
     */
    private class Authenticate extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                return request.authenticate(params[0], params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // A null response (the request threw) or bad JSON leaves the user on this screen with
            // no message.
            if (response != null) {
                try {
                    JSONObject data = new JSONObject(response);
                    if (!data.getBoolean("error")) {
                        String apiKey = data.getString("api_key");
                        JSONObject account = data.getJSONObject("account");
                        int userId = account.getInt("user_id");
                        int accountId = account.getInt("id");

                        // Session keys are saved only when the account is new locally. If it
                        // already exists, a toast is shown and StartActivity opens without them
                        // being written.
                        if (!helper.existsAccount(accountId)) {
                            String fullName = account.getString("full_name");
                            String emailAddress = account.getString("email_address");
                            String profilePicture = account.getString("profile_picture");
                            String provider = account.getString("provider");

                            // The local row id returned by addAccount becomes selectedId, stored
                            // alongside the server id as selectedAccountId.
                            long selectedId = helper.addAccount(accountId, fullName, emailAddress, profilePicture, provider);

                            logAccount();

                            editor.putBoolean("authenticated", true);
                            editor.putString("apiKey", apiKey);
                            editor.putInt("userId", userId);
                            editor.putLong("selectedId", selectedId);
                            editor.putInt("selectedAccountId", accountId);
                            editor.apply();
                        } else {
                            Toast.makeText(OAuthActivity.this, "Account already exists", Toast.LENGTH_SHORT).show();
                        }

                        Intent intent = new Intent(OAuthActivity.this, StartActivity.class);
                        startActivity(intent);
                        // finish removes this callback screen so Back does not return to it.
                        finish();
                    } else {
                        Toast.makeText(OAuthActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Links another account to the signed-in user. Unlike Authenticate, it leaves apiKey and the
     * authenticated flag alone and only switches the selected account to the new one.
     */
    private class AddAccount extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                return request.addAccount(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                try {
                    JSONObject data = new JSONObject(response);
                    if (!data.getBoolean("error")) {
                        JSONObject account = data.getJSONObject("account");
                        int id = account.getInt("id");

                        if (!helper.existsAccount(id)) {
                            String fullName = account.getString("full_name");
                            String emailAddress = account.getString("email_address");
                            String profilePicture = account.getString("profile_picture");
                            String provider = account.getString("provider");

                            long selectedId = helper.addAccount(id, fullName, emailAddress, profilePicture, provider);

                            logAccount();

                            editor.putLong("selectedId", selectedId);
                            editor.putInt("selectedAccountId", id);
                            editor.apply();
                        } else {
                            Toast.makeText(OAuthActivity.this, "Account already exists", Toast.LENGTH_SHORT).show();
                        }

                        Intent intent = new Intent(OAuthActivity.this, StartActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(OAuthActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs an analytics event with no parameters when an account is added.
     */
    private void logAccount() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("account", bundle);
    }
}
