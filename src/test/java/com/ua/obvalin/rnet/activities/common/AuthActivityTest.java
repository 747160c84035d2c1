/*
 * Robolectric tests of sign-in and what follows it. AuthActivity is launched for a chosen
 * ANDROID_ID, with the shared server set per test to a URL flavour and a version. The dialog
 * helpers wait for the latest showing AlertDialog and press its buttons, then drain the main
 * looper so the click handlers run. Server changes persist between tests, so an @After resets the
 * URL and version. The tests cover forced updates, code sign-in, contact links, refusals, leaving
 * the app and payment prompts.
 */
package com.ua.obvalin.rnet.activities.common;

import static com.ua.obvalin.rnet.StandInTestSupport.server;
import static com.ua.obvalin.rnet.StandInTestSupport.signIn;
import static com.ua.obvalin.rnet.StandInTestSupport.texts;
import static com.ua.obvalin.rnet.StandInTestSupport.waitForActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.waitUntil;
import static com.ua.obvalin.rnet.StandInTestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ua.obvalin.rnet.activities.ott.WebSaleActivity;
import com.ua.obvalin.rnetmplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @After
    public void restoreServer() throws Exception {
        // Every test leaves the default URL and version behind, so none depends on what the
        // previous one set.
        server().setServerUrl("http://tv-server.example/");
        server().setServerVersion("1.0.0");
    }

    private static AuthActivity launch(String deviceId) throws Exception {
        // Called only for its effect, so the server is ready before the device id is written and
        // the activity is built.
        server();
        // The ANDROID_ID written here is the device id each test picks its account by.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        // Both checks are needed: an earlier dialog that was dismissed, or a dialog of another
        // kind, is not returned.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click posts its work to the main looper, and idling runs it before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knownDeviceSignsInToTheFourTabs() throws Exception {
        MainActivity main = signIn("standin-device-1");

        assertEquals("Головна", main.getSupportActionBar().getTitle().toString());
        // The pager has four pages, but only three tab titles are checked.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(texts(main.findViewById(R.id.tabs)).containsAll(
                java.util.Arrays.asList("Головна", "ТБ", "Кабінет")));
    }

    @Test
    public void newerServerVersionForcesTheUpdate() throws Exception {
        // as on a device, the public Downloads directory lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // A server version above the app's makes the update compulsory.
        server().setServerVersion("9.0.0");
        AuthActivity auth = launch("standin-device-1");
        AlertDialog dialog = waitForDialog();
        // A non-cancelable dialog leaves only its buttons as a way out.
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(auth.isFinishing());
        UpdateActivity update = waitForActivity(UpdateActivity.class);
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] install = new Intent[1];
        waitUntil("the install intent", () -> {
            // Each poll consumes the next started activity, so any intent other than the install
            // is dropped while waiting.
            Intent next = nextStartedActivity();
            if (next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertTrue(install[0].getData().toString().endsWith("player.apk"));
        // The request log proves the package was downloaded from the server before install was
        // offered.
        assertTrue(server().getRequestLog().contains("https://media.example/updates/player.apk"));
        waitUntil("the update screen to close", update::isFinishing);
    }

    @Test
    public void updateDialogCloseEndsTheApp() throws Exception {
        server().setServerVersion("9.0.0");
        AuthActivity auth = launch("standin-device-1");
        click(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void resolverAnswerWithoutAnAddressStillGoesOnToTheVersionCheck() throws Exception {
        // An empty URL in the resolver answer must still reach the version check, shown by the
        // same forced-update dialog.
        server().setServerUrl("");
        server().setServerVersion("9.0.0");
        launch("standin-device-1");
        assertFalse(shadowOf(waitForDialog()).isCancelable());
    }

    @Test
    public void unknownDeviceSignsInWithItsCodeOnTheCodeFlavour() throws Exception {
        server().setServerUrl("http://beta.example/");
        AuthActivity auth = launch("unknown-device-7");
        TextView digit1 = auth.findViewById(R.id.code1);
        // The first digit appearing is taken as a sign that all four have been filled.
        waitUntil("the code", () -> digit1.getText().length() == 1);
        String code = digit1.getText().toString()
                + ((TextView) auth.findViewById(R.id.code2)).getText()
                + ((TextView) auth.findViewById(R.id.code3)).getText()
                + ((TextView) auth.findViewById(R.id.code4)).getText();
        // The four digit views are joined and parsed. For example, 0, 4, 2 and 7 give "0427",
        // which parses to 427 because the leading zero drops.
        assertTrue(server().confirmCode(Integer.parseInt(code)));

        // the app asks again every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForActivity(MainActivity.class);
    }

    @Test
    public void contactLinksDialAfterThePermissionAndOpenTheSite() throws Exception {
        server().setServerUrl("http://beta.example/");
        AuthActivity auth = launch("unknown-device-8");
        TextView phone = auth.findViewById(R.id.phoneks);
        // The contact links only count once they are shown.
        waitUntil("the contact links", () -> phone.isShown());

        phone.performClick();
        AlertDialog dialog = waitForDialog();
        // Confirming the call dialog makes the activity request CALL_PHONE.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(auth).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric records the request but does not answer it, so the test grants the
        // permission and calls onRequestPermissionsResult with the recorded request code.
        auth.onRequestPermissionsResult(shadowOf(auth).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().startsWith("tel:"));

        auth.findViewById(R.id.phonelife).performClick();
        Intent site = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site address is the string resource, opened with a plain ACTION_VIEW.
        assertEquals(auth.getString(R.string.phonelife2), site.getData().toString());
    }

    @Test
    public void refusalsCloseTheApp() throws Exception {
        // an unknown device outside the code flavour
        AuthActivity auth = launch("unknown-device-9");
        Dialog dialog = waitForDialog();
        // The refusal is recognised by its dialog text.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Послуга відсутня"));
        click((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(auth.isFinishing());

        // a blocked account
        auth = launch("standin-device-3");
        AuthActivity blocked = auth;
        // The wait compares with the first dialog by identity, so the new blocked dialog is not
        // confused with the one already dismissed.
        waitUntil("the blocked dialog", () -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().isShowing());
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void backAsksBeforeTheAppExits() throws Exception {
        MainActivity main = signIn("standin-device-1");
        main.onBackPressed();
        AlertDialog dialog = waitForDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Вийти з додатку?"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void accountOnTestIsAskedToPay() throws Exception {
        // limited service, with the pay link of the account's company and the amount it lacks
        signIn("standin-device-4");
        AlertDialog dialog = waitForDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(
                RuntimeEnvironment.getApplication().getString(R.string.service_is_limited)));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent pay = nextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), pay.getComponent().getClassName());
        // The pay link carries the account number and the missing amount as query parameters.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pay_link_grizli)
                + "?account=10044&amount=105", pay.getStringExtra("site"));

        // the media flavour offers the automatic payment instead
        server().setServerUrl("http://media.example/");
        signIn("standin-device-4");
        dialog = waitForDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WebSaleActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
