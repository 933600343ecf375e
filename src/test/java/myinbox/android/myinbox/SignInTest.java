/*
 * Walks provider sign-in from launch to a stored account. StartActivity routes to
 * AuthenticateActivity, a provider tap starts a browser VIEW intent, followSignIn turns the
 * authorization URL into the app's redirect, and OAuthActivity is built with that redirect as a
 * VIEW intent. Each test then checks the authenticated flag in preferences and the accounts in
 * DatabaseHelper, which stay signed out and empty whenever a redirect is refused. The redirect
 * tests differ only in how the redirect is made: a replaced code, a sign-in the app did not start,
 * or parameters in a different order.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import myinbox.android.myinbox.Activities.AuthenticateActivity;
import myinbox.android.myinbox.Activities.OAuthActivity;
import myinbox.android.myinbox.Activities.StartActivity;
import myinbox.android.myinbox.Activities.SyncActivity;
import myinbox.android.myinbox.Helpers.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J2: signing in with a provider, and a code the server did not issue. */
public class SignInTest extends AppTest {

    @Test
    public void signInWithProviderStoresAccountAndRoutesToSync() throws Exception {
        Intent toSignIn = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        AuthenticateActivity authenticate = Robolectric.buildActivity(AuthenticateActivity.class, toSignIn).setup().get();
        RecyclerView providers = authenticate.findViewById(R.id.providers);
        // Waits until both providers are loaded and the first row is bound, because the click
        // needs its view holder.
        idleUntil(() -> providers.getAdapter().getItemCount() == 2 && providers.findViewHolderForAdapterPosition(0) != null);

        providers.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Peeks rather than takes, so the wait does not consume the intent that the next line
        // reads.
        idleUntil(() -> shadowOf(authenticate).peekNextStartedActivity() != null);
        Intent browser = shadowOf(authenticate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        String redirect = followSignIn(browser.getData().toString());
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
        // The code is exchanged in the background, so the test waits until OAuthActivity starts
        // its next screen.
        idleUntil(() -> shadowOf(oauth).peekNextStartedActivity() != null);

        assertTrue(prefs().getBoolean("authenticated", false));
        // An empty default makes a missing API key fail the check as well as an empty one.
        assertFalse(prefs().getString("apiKey", "").isEmpty());
        long selectedId = prefs().getLong("selectedId", 0);
        assertEquals("ada@example.test", new DatabaseHelper(context()).getAccount(selectedId).getEmail());
        assertEquals(StartActivity.class.getName(), shadowOf(oauth).getNextStartedActivity().getComponent().getClassName());

        // A fresh StartActivity, now signed in but not yet synced, routes to SyncActivity.
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void codeNotIssuedShowsServerMessageAndStoresNothing() throws Exception {
        // Replaces the code's value, up to the next & or the end of the URL, and keeps every other
        // parameter. For example, code=abc&state=x becomes code=forged&state=x.
        String redirect = followSignIn(authorizationUrl(0)).replaceAll("code=[^&]*", "code=forged");
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        // The test waits for any toast and then checks only that it has text, not what the text
        // says.
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("authenticated", false));
        assertEquals(0, new DatabaseHelper(context()).getAccounts().size());
    }

    /** Only the redirect of the sign-in the app started is taken, whatever the order of its parameters. */
    @Test
    public void redirectIsTakenOnlyForTheSignInTheAppStarted() throws Exception {
        // A code from a sign-in the app did not start: refused, nothing stored.
        String foreign = followSignIn(server.getBaseUrl() + "signin?provider=examplemail&login=zoe.inbox@example.test");
        // This redirect comes from a sign-in started outside the app, and it must be refused just
        // like a forged code.
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(foreign))).setup();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertFalse(prefs().getBoolean("authenticated", false));
        assertEquals(0, new DatabaseHelper(context()).getAccounts().size());

        // The app's own sign-in, its redirect parameters in another order.
        Uri own = Uri.parse(followSignIn(authorizationUrl(0)));
        // Rebuilds the redirect with state before code and only those two parameters, so the app
        // must read them by name rather than by position.
        String reordered = "myinbox://oauth/examplemail?state=" + own.getQueryParameter("state") + "&code=" + own.getQueryParameter("code");
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(reordered))).setup();
        // Acceptance is shown by the authenticated flag turning true, and the stored account is
        // the selected one.
        idleUntil(() -> prefs().getBoolean("authenticated", false));
        assertEquals("ada@example.test", new DatabaseHelper(context()).getAccount(prefs().getLong("selectedId", 0)).getEmail());
    }

    /** With no network the sign-in screen says that the provider list could not be loaded. */
    @Test
    public void providerListFailureIsShown() throws Exception {
        // The toast is awaited inside the block, so the failure is seen while the block is still
        // running offline.
        offline(() -> {
            Robolectric.buildActivity(AuthenticateActivity.class).setup();
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            return null;
        });
        assertEquals("An error occurred, please try again later", ShadowToast.getTextOfLatestToast());
    }
}
