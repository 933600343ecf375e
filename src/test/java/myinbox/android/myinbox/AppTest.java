package myinbox.android.myinbox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mailstub.MailStubServer;
import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.AuthenticateActivity;
import myinbox.android.myinbox.Activities.OAuthActivity;
import myinbox.android.myinbox.Activities.SyncActivity;
import myinbox.android.myinbox.Helpers.MyInboxDB;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the stub server, the app pointed at it, and waiting as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static MailStubServer server;

    static {
        try {
            server = MailStubServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("myinbox.api", server.getBaseUrl());
        System.setProperty("myinbox.icons", server.getBaseUrl());
    }

    /**
     * Each test starts with a fresh server state. Robolectric creates no content provider of the
     * manifest by itself: start them as the device does.
     */
    @Before
    public void startProviders() {
        server.reset();
        Robolectric.setupContentProvider(PicassoProvider.class, "myinbox.android.myinbox.com.squareup.picasso");
    }

    /**
     * The app keeps one Room database for the process; a test's process ends with the test, once
     * the background tasks it started (which may open Room) are done.
     */
    @After
    public void closeDatabase() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        Field instance = MyInboxDB.class.getDeclaredField("myInboxDB");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((MyInboxDB) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return context().getSharedPreferences("myinbox", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (network work runs on real threads) until the condition holds. */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The text of every TextView in a view and its children, one per line. */
    protected static String shown(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The laid-out row of a list that shows this text. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in\n" + shown(list));
    }

    /** Pulls a SwipeRefreshLayout down as a user would (its listener has no getter). */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The colour of a generated letter avatar. */
    protected static int colour(View generated) {
        return ((GradientDrawable) generated.getBackground()).getColor().getDefaultColor();
    }

    /** Plays the browser: follows the sign-in page and returns the redirect URI it leads to. */
    protected String followSignIn(String authorizationUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.getResponseCode();
        return conn.getHeaderField("Location");
    }

    /**
     * Runs the steps with the server unreachable, as with no network, until the tasks they started
     * are done; then starts the server again, empty.
     */
    protected void offline(Callable<?> steps) throws Exception {
        int port = server.getPort();
        server.stop();
        try {
            steps.call();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server = MailStubServer.start(port);
        }
    }

    /** Taps the provider at this position on the sign-in screen; returns the URL the app opens. */
    protected String authorizationUrl(int position) throws Exception {
        AuthenticateActivity authenticate = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        shadowOf(authenticate).clearNextStartedActivities();
        RecyclerView providers = authenticate.findViewById(R.id.providers);
        idleUntil(() -> providers.findViewHolderForAdapterPosition(position) != null);
        providers.findViewHolderForAdapterPosition(position).itemView.performClick();
        idleUntil(() -> shadowOf(authenticate).peekNextStartedActivity() != null);
        return shadowOf(authenticate).getNextStartedActivity().getDataString();
    }

    /** Signs in with the first provider through OAuthActivity and returns the account's mailbox. */
    protected Mailbox signIn() throws Exception {
        String redirect = followSignIn(authorizationUrl(0));
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        idleUntil(() -> prefs().getBoolean("authenticated", false));
        return server.getMailbox("ada@example.test");
    }

    /** Runs the first sync of the selected account through SyncActivity. */
    protected void sync() throws Exception {
        long id = prefs().getLong("selectedId", 0);
        Robolectric.buildActivity(SyncActivity.class, new Intent(context(), SyncActivity.class).putExtra("accountId", id)).setup();
        idleUntil(() -> prefs().getBoolean(id + "-synced", false));
    }
}
