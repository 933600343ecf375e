package myinbox.android.myinbox;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context in a static field, so ViewModels can open the database without an
 * Activity. getContext returns null until onCreate has run.
 */
public class MyInboxApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
