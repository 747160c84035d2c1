/*
 * Starts the app under Robolectric against StandInServer and reports the screen it ends on. The
 * device id is set first and AuthActivity is built. The loop then runs the main looper and builds
 * each activity the app asks for from its intent, because Robolectric only records starts. It ends
 * at the timeout, or four seconds after MainActivity appears. The last activity built is printed
 * with its visible texts and drawn to a PNG, and the server is stopped even when a step throws.
 */
package com.ua.obvalin.rnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.ua.obvalin.rnet.activities.common.AuthActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

/**
 * The app's start, in its host Robolectric: runs the backend stand-in beside the app, launches
 * AuthActivity, follows the activities the app starts until the main screen shows (or the timeout
 * passes), then prints the activity and the texts on screen and saves a screenshot to
 * target/start-screen.png. Run: mvn -B -q test -Dtest=AppStart, with -Dstandin.serverUrl=URL for
 * another flavour and -Dstart.device=ID for another device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Set before any activity exists, so the first read of ANDROID_ID already sees the
            // chosen id.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    System.getProperty("start.device", "standin-device-1"));
            Activity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
            // -Dstart.timeout overrides the 30 seconds, in milliseconds.
            long timeout = Long.getLong("start.timeout", 30000);
            long end = System.currentTimeMillis() + timeout;
            // Stays at Long.MAX_VALUE until the main screen is built, so until then only end
            // bounds the loop. With MainActivity at 10 s and a 30 s timeout, the loop stops at 14
            // s.
            long settled = Long.MAX_VALUE;
            while (System.currentTimeMillis() < Math.min(end, settled)) {
                // Runs the work queued on the main thread, including replies that the app's
                // request threads posted back.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    // Building from the recorded intent keeps its extras. Each newer activity
                    // replaces the previous one, so the printout shows the last screen reached.
                    activity = Robolectric.buildActivity(type, next).setup().get();
                    if (activity instanceof MainActivity) {
                        // the main screen's tabs load their rows for a few seconds more
                        settled = System.currentTimeMillis() + 4000;
                    }
                } else {
                    // With nothing started, the loop waits briefly so background requests can
                    // finish before the looper is run again.
                    Thread.sleep(50);
                }
            }
            System.out.println("Activity: " + activity.getClass().getName());
            View decor = activity.getWindow().getDecorView();
            for (String text : StandInTestSupport.texts(decor)) {
                System.out.println("  " + text);
            }
            // Sized from the layout done by setup. PNG is lossless, so the quality argument of 100
            // has no effect.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory of the test run.
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
