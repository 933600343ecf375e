package myinbox.android.myinbox.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import myinbox.android.myinbox.Adapters.ProviderAdapter;
import myinbox.android.myinbox.Dataclasses.Provider;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Lets the user pick an email provider and opens its authorization URL. */
public class AuthenticateActivity extends AppCompatActivity {

    /* Object used to communicate with the server */
    private RequestHelper request;

    /* Layout for loading animation */
    private RelativeLayout loading;

    /* List of providers */
    private List<Provider> providersList;
    private ProviderAdapter providerAdapter;
    private RecyclerView providers;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate);

        /* Check if user is adding an account or about to use the app for the first time. */
        boolean addAccount = getIntent().getBooleanExtra("addAccount", false);

        /* If the user is adding an account, add a toolbar to the activity so they can go back */
        if (addAccount) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            // setSupportActionBar has just run, so the action bar is not null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        request = new RequestHelper(this);

        /* Set the providers */
        providersList = new ArrayList<>();
        providers = findViewById(R.id.providers);
        providers.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        providers.setLayoutManager(layoutManager);
        providerAdapter = new ProviderAdapter(this, providersList);
        providerAdapter.setAddAccount(addAccount);
        providerAdapter.setListener(new ProviderAdapter.onItemClickListener() {
            @Override
            public void onClick(int position) {
                // The position indexes providersList directly, which works because the adapter was
                // built on this same list object. The id is passed as text because the task takes
                // String parameters.
                new GetProvider().execute(String.valueOf(providersList.get(position).getId()));
            }
        });
        providers.setAdapter(providerAdapter);
        new GetProviders().execute();

        // The lookup can come after GetProviders starts because onPostExecute runs on the main
        // thread, which cannot happen until onCreate has returned.
        loading = findViewById(R.id.loading);

        /* Open the privacy policy in a custom tab */
        TextView conditions = findViewById(R.id.policies);
        conditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.day_colorPrimary));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(AuthenticateActivity.this, Uri.parse("https://mailapp.example/privacy"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true consumes every menu selection, not only the up button.
        return true;
    }

    /* Contact the server and get a list of email providers allowed */
    private class GetProviders extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                return request.getProviders();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result tells onPostExecute to skip parsing.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            /* Remove loading layout, show providers */
            loading.setVisibility(View.GONE);
            // The loading layout is hidden whatever the outcome, so a failed request shows an
            // empty list and a message.
            providers.setVisibility(View.VISIBLE);

            /* Parse out each provider and create a provider object for each */
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing "error" key throws JSONException, which is caught below and leaves
                    // the list empty.
                    if (!object.getBoolean("error")) {
                        JSONArray listProviders = object.getJSONArray("providers");

                        for (int i = 0; i < listProviders.length(); i++) {
                            JSONObject providerJSON = listProviders.getJSONObject(i);
                            int id = providerJSON.getInt("id");
                            // The icon URL is built from the provider id, not read from the
                            // response.
                            String icon = System.getProperty("myinbox.icons", "https://api.mailapp.example/v1/") + "provider/" + String.valueOf(id) + "/icon";
                            String name = providerJSON.getString("name");
                            providersList.add(new Provider(id, icon, name));
                            // The adapter shares providersList, so each provider must be added to
                            // the list before the insert at index size - 1 is announced.
                            providerAdapter.notifyItemInserted(providersList.size() - 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(AuthenticateActivity.this, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* Get the authorization URL for a provider */
    private class GetProvider extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                // args[0] is the provider id sent from the click listener.
                return request.getProvider(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            /* Parse out the authorization URL */
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    // If the server reports an error or the request fails, nothing happens, so the
                    // user stays here and can tap again.
                    if (!object.getBoolean("error")) {
                        String authorizationURL = object.getString("authorization_url");

                        // The state comes back with the redirect; OAuthActivity takes only a
                        // redirect carrying the state of the sign-in started here.
                        String state = UUID.randomUUID().toString();
                        getSharedPreferences("myinbox", MODE_PRIVATE).edit().putString("oauthState", state).apply();

                        /* Open the authorization URL to authorize the account with an email service */
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(authorizationURL).buildUpon().appendQueryParameter("state", state).build());
                        startActivity(intent);

                        // Closing this screen means that pressing back in the browser does not
                        // return to the provider list.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
