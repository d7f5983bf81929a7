/*
 * Runs the app the way Android launches it, from the launcher screen through the screens it opens,
 * with both servers on loopback. Each screen is drawn to a PNG under target/start/. The servers
 * are started before the application fetches its data, and the list is waited for before the first
 * screen is built.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.prefs.RemoteConfig;

import com.lanteren.vpn.activity.GuidePolicyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ReplacementServer;
import stubs.server.ShadowsocksServer;

/**
 * Starts the app as Android would, under Robolectric: the Application, then the launcher activity
 * and each screen it opens, with the replacement web server and ss-server on 127.0.0.1. Saves a PNG
 * of each screen under target/start/. An example run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServer.start(18080);
        ShadowsocksServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This waits up to about 5 seconds (100 × 50 ms) for the application to store the server
        // list.
        for (int i = 0; i < 100 && RemoteConfig.getString("server_data_key", "").isEmpty(); i++) {
            Thread.sleep(50);
        }
        Activity screen = Robolectric.buildActivity(GuidePolicyActivity.class).setup().get();
        save(screen, "splash");
        // Moving the main looper clock forward 3 seconds runs the launcher screen's delayed work,
        // which starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The application's queue holds Home first. Building Home then queues the free-trial
        // screen, which the next line takes.
        Activity home = open(shadowOf(app).getNextStartedActivity());
        save(open(shadowOf(app).getNextStartedActivity()), "free-trial");
        save(home, "home");
    }

    private static Activity open(Intent intent) throws Exception {
        // The class is resolved from the intent's component name, so any screen that was started
        // can be built without naming it here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        // Idling first lets posted work and layout finish before drawing. NATIVE graphics mode
        // makes the bitmap hold real pixels.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        // mkdirs creates target/start when it is missing, since FileOutputStream does not create
        // parent folders.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " saved to " + file);
    }
}
