/*
 * Static helpers for the Robolectric tests. One StandInServer is started lazily and kept for the
 * rest of the JVM. waitUntil, runFor and tapOnScreen run the main looper themselves, because
 * replies from the app's request threads take effect only once posted work runs. Robolectric only
 * records the activities the app starts, so waitForActivity and signIn build them from the
 * recorded intent. texts walks a view tree depth first, parents before children.
 */
package com.ua.obvalin.rnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ua.obvalin.rnet.activities.common.AuthActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * What the tests share: the backend stand-in (started once, on a loopback port, with the app's
 * hosts pointed at it through the proxy properties), waiting on the main looper while the app's
 * requests run, following the activities the app starts, and sign-in as a known device.
 */
public final class StandInTestSupport {

    /**
     * Never stopped here and shared by every test class. Data a test changes on it stays changed
     * for later tests unless that test puts it back.
     */
    private static StandInServer server;

    private StandInTestSupport() {
    }

    /**
     * Synchronized, so two first calls at once still start a single server.
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper runs before each check, so a condition already met by pending work
            // returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after a failed condition, so a condition that turns true on the last
            // pass before ten seconds still succeeds.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Taps the view through the window, at the middle of where it shows, once it is checked to show
     * whole: a view drawn out of the screen or under another one misses the tap.
     */
    public static void tapOnScreen(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        // getGlobalVisibleRect fills the part of the view clipped to its parents and returns false
        // when nothing of it shows.
        assertTrue("shown", view.isShown() && view.getGlobalVisibleRect(shown));
        // Compared as "WxH" strings so a failure message shows both sizes. A view cut off by a
        // parent or by the screen gives a smaller rectangle.
        assertEquals("shown whole", view.getWidth() + "x" + view.getHeight(), shown.width() + "x" + shown.height());
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Dispatched from the root, so the normal hit testing picks the receiver. Down and up
            // share one time, which makes a tap and not a long press.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, for work that should not change anything. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        // Robolectric removes the intent it returns, so each started intent is seen once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given type, then creates it from that intent. */
    public static <T extends Activity> T waitForActivity(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda hand the matching intent out. Intents for other
        // classes are taken off the queue while waiting and are lost to later callers.
        final Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent next = nextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(type.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Signs in as the given device through AuthActivity and returns the main screen it opens. */
    public static MainActivity signIn(String deviceId) throws Exception {
        // Makes sure the server runs before AuthActivity sends its first request.
        server();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        // The AuthActivity is not kept. What counts is the MainActivity it starts, and waitUntil
        // fails if that takes more than ten seconds.
        Robolectric.buildActivity(AuthActivity.class).setup();
        return waitForActivity(MainActivity.class);
    }

    /** The texts of the visible TextViews under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Returning here also skips every child, because an invisible or gone group hides its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so only labels that show something are listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
