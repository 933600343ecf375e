package myinbox.android.myinbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import myinbox.android.myinbox.Activities.StartActivity;
import myinbox.android.myinbox.Viewholders.ProviderHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app as a user starts it here: the stub server, then StartActivity signed out, routed to the
 * screen it reaches, whose picture is written to target/start.png. Run: mvn -B test -Dtest=StartScreen
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppTest {

    @Test
    public void start() throws Exception {
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        RecyclerView providers = screen.findViewById(R.id.providers);
        idleUntil(() -> providers.getAdapter().getItemCount() > 0);
        // Picasso delivers its icons, and fades them in, on the main looper's clock: let it run.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (int i = 0; i < providers.getChildCount(); i++) {
                if (((ProviderHolder) providers.getChildViewHolder(providers.getChildAt(i))).providerIcon.getDrawable() == null) return false;
            }
            return providers.getChildCount() > 0;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getLocalClassName() + " written to target/start.png");
    }
}
