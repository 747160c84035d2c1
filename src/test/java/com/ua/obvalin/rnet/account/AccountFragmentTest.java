/*
 * Drives the account page of MainActivity end to end against StandInServer on two server flavours.
 * It covers how the account shows, status and buttons, tariff change, subscriptions, payment,
 * vouchers, saved cards, unbinding, the privacy link, and TariffManager.filterTariffs directly.
 * Each test signs in anew, turns the pager to the account page and reads views by id. Dialogs,
 * toasts and started activities are awaited because replies arrive from other threads. The app's
 * static caches are reset before each test and the server URL after it. Account data a test
 * changes is restored in finally blocks, since the server outlives the test.
 */
package com.ua.obvalin.rnet.account;

import static com.ua.obvalin.rnet.StandInTestSupport.nextStartedActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.runFor;
import static com.ua.obvalin.rnet.StandInTestSupport.server;
import static com.ua.obvalin.rnet.StandInTestSupport.signIn;
import static com.ua.obvalin.rnet.StandInTestSupport.texts;
import static com.ua.obvalin.rnet.StandInTestSupport.waitForActivity;
import static com.ua.obvalin.rnet.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ua.obvalin.rnet.activities.common.AuthActivity;
import com.ua.obvalin.rnet.activities.common.BrowserActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.ott.WebSaleActivity;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer.Tariff;
import com.ua.obvalin.tv_client.proto.UserInfoProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInData;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * Two flavours chosen through setServerUrl. On SERVER_A a tariff's sign-up opens its
     * subscriptions and pay opens WebSaleActivity. On SERVER_B a tariff change is sent at once and
     * pay opens BrowserActivity.
     */
    private static final String SERVER_A = "http://server-a.example/";
    private static final String SERVER_B = "http://server-b.example/";
    /** The stand-in's account of these tests: offers 3, 1, 2, one card, company 5. */
    private static final String OWN_DEVICE = "account-tab-device";
    /**
     * The contract number of OWN_DEVICE's account, which own() looks up in the server's data.
     */
    private static final long OWN_ACCOUNT = 381234567L;

    /**
     * The main screen from the latest sign-in of the running test. account() and the menu clicks
     * act on it.
     */
    private MainActivity main;

    @Before
    public void freshCaches() {
        // a new process of the app starts with the offers and tariffs not yet loaded
        MainActivity.channelIds = new ArrayList<>();
        // These static lists outlive a test in the same JVM. Without the reset, tariffs or offers
        // loaded in one test would change what the next one shows.
        MainActivity.tariffs = new ArrayList<>();
        HomeFragment.subscriptions = null;
    }

    @After
    public void restoreServer() throws Exception {
        // Put back after every test, so the next sign-in does not inherit this test's flavour.
        server().setServerUrl("http://tv-server.example/");
    }

    /** Signs in on the flavour and switches the main screen to the account page. */
    private View openAccount(String serverUrl, String deviceId) throws Exception {
        server().setServerUrl(serverUrl);
        main = signIn(deviceId);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // The contract text marks that the account reply has been shown. Waiting only for the view
        // would read empty fields.
        waitUntil("the account page", () -> account() != null && account().getView() != null
                && ((TextView) account().getView().findViewById(R.id.contract)).length() > 0);
        return account().getView();
    }

    private AccountFragment account() {
        // Looked up on each call rather than kept, and null until the fragment manager holds an
        // AccountFragment, which openAccount polls for.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountFragment) {
                return (AccountFragment) fragment;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        // performClick skips the on-screen checks of tapOnScreen. Running the looper afterwards
        // carries out whatever the click posted.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * previous lets a caller wait for a new dialog while an older one is still the latest. For
     * example, opening the subscriptions passes the tariffs dialog so it is not taken as the
     * answer.
     */
    private static AlertDialog waitForDialog(String what, Dialog previous) throws InterruptedException {
        waitUntil(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast with the same text left from earlier
        // passes at once. The tests call ShadowToast.reset where that matters.
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent waitForIntent(Class<?> type) throws InterruptedException {
        // Like waitForActivity but returns the intent unbuilt, so its extras and flags can be
        // checked without creating the activity.
        Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent next = nextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The tariff card at the position, as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View card(RecyclerView list, int position) {
        // Creates and binds a new holder outside the list's own layout, so any position can be
        // read whether it is on screen or not. Each call gives a separate view.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static View row(ListView list, int position) {
        // Measuring and laying out give the ListView bounds before its adapter builds a row. The
        // 1000 by 4000 box is only a roomy size.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // A null convertView makes the adapter build a new row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void accountPageShowsTheAccount() throws Exception {
        // On SERVER_A this device's account has contract 671234567 and a balance of 150, the
        // account the later payment tests also use.
        View page = openAccount(SERVER_A, "standin-device-1");

        assertEquals("Іваненко Петро", text(page, R.id.head));
        assertEquals("671234567", text(page, R.id.contract));
        assertEquals("Оптимальний", text(page, R.id.tariff));
        assertEquals("120 грн/30 дн.", text(page, R.id.cost));
        assertEquals("150 грн.", text(page, R.id.balance));
        assertEquals("Активен", text(page, R.id.status));
        for (int button : new int[]{R.id.payButton, R.id.changeTariffButton, R.id.voucherButton, R.id.logoutButton}) {
            assertEquals(View.VISIBLE, page.findViewById(button).getVisibility());
        }

        // the tariff name toggles its marquee
        TextView tariff = page.findViewById(R.id.tariff);
        TextUtils.TruncateAt before = tariff.getEllipsize();
        tap(page, R.id.tariff);
        assertFalse(before.equals(tariff.getEllipsize()));
    }

    @Test
    public void statusAndButtonsFollowTheAccount() throws Exception {
        // on test, with a partner: limited, what is due instead of the balance, no pay or change
        View page = openAccount(SERVER_B, "standin-device-2");
        assertEquals("Ограничен", text(page, R.id.status));
        assertEquals("40 грн.", text(page, R.id.balance));
        // INVISIBLE keeps the place of pay and change, while GONE removes voucher and logout from
        // the layout altogether.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.payButton).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.changeTariffButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.voucherButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.logoutButton).getVisibility());

        // blocked at the server while the page is open: pull to refresh shows it
        page = openAccount(SERVER_B, OWN_DEVICE);
        assertEquals("Активен", text(page, R.id.status));
        assertEquals(View.VISIBLE, page.findViewById(R.id.payButton).getVisibility());
        // The account object is changed in place, and the refresh below shows that the next reply
        // reports the changed values.
        StandInData.Account own = own();
        try {
            own.blocked = true;
            own.balance = 12.5f;
            SwipeRefreshLayout refresh = page.findViewById(R.id.swiperefresh);
            // Reached by reflection because setRefreshing(true) only shows the spinner and never
            // calls the listener. Setting it and then calling onRefresh acts as a pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // The page clears the refreshing state once its reply is handled, so this wait covers
            // the whole round trip.
            waitUntil("the refresh to end", () -> !refresh.isRefreshing());
            assertEquals("Заблокирован", text(page, R.id.status));
            // A balance of 12.5 is shown as 12, so the fraction is dropped and not rounded up.
            assertEquals("12 грн.", text(page, R.id.balance));
        } finally {
            // Restores the unblocked account with balance 75 that the other tests expect.
            own.blocked = false;
            own.balance = 75f;
        }
    }

    @Test
    public void changeTariffShowsTheOfferedCardsAndItsChangeNeedsPayment() throws Exception {
        View page = openAccount(SERVER_B, OWN_DEVICE);
        tap(page, R.id.changeTariffButton);
        AlertDialog tariffs = waitForDialog("the tariffs", null);
        RecyclerView list = tariffs.findViewById(R.id.tariffs);
        // One card for each of the account's three offers.
        assertEquals(3, list.getAdapter().getItemCount());

        // offered 3, 1, 2: shown by price, with counts against the largest
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(text(card(list, i), R.id.tariff_title));
        }
        // The offers come as 3, 1, 2 and are shown by rising price.
        assertEquals(Arrays.asList("ТАРИФ \"Соціальний\"", "ТАРИФ \"Оптимальний\"", "ТАРИФ \"Максимальний\""), titles);
        View social = card(list, 0);
        assertEquals("60 грн/30 дн.", text(social, R.id.cost));
        assertEquals("20", text(social, R.id.ktv_count_number));
        assertEquals("ні", text(social, R.id.dvbc_count_number));
        View maximal = card(list, 2);
        assertEquals("90", text(maximal, R.id.dvbc_count_number));
        android.widget.ProgressBar channels = maximal.findViewById(R.id.progress_bar_channels);
        // Channel bars are scaled against the largest count, so the tariff with the most channels
        // fills its bar.
        assertTrue(channels.getProgress() > 0);
        assertEquals(channels.getMax(), channels.getProgress());

        // this flavour sends the change at once: unpaid, it is refused
        maximal.findViewById(R.id.sign_up_button).performClick();
        // The server refuses an unpaid change, and the app reports it with a toast.
        waitForToast("Не вдалося змінити тариф");
        // The tariffs dialog closes on sign-up even when the change is refused.
        assertFalse(tariffs.isShowing());

        // paid, the change is made and the app signs in again
        StandInData.Account own = own();
        try {
            // Makes the server treat the account as paid for this step only. The finally block
            // below clears it.
            server().setAccountPaid(OWN_ACCOUNT, true);
            tap(page, R.id.changeTariffButton);
            // The refused dialog is passed so that the newly opened one is the one awaited.
            AlertDialog again = waitForDialog("the tariffs again", tariffs);
            // Position 1 is the middle card by price, tariff id 2 as the assertion below shows.
            card(again.findViewById(R.id.tariffs), 1).findViewById(R.id.sign_up_button).performClick();
            Intent auth = waitForIntent(AuthActivity.class);
            // A successful change restarts at AuthActivity with CLEAR_TASK, dropping the main
            // screen from the back stack.
            assertTrue((auth.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertEquals(2, own.tariffId);
        } finally {
            server().setAccountPaid(OWN_ACCOUNT, false);
            own.tariffId = 1;
        }
    }

    /**
     * Finds the account in the shared server data, so changes made to it take effect on the
     * server. Fails with AssertionError if the account is absent.
     */
    private static StandInData.Account own() throws Exception {
        for (StandInData.Account account : server().getData().accounts) {
            if (account.id == OWN_ACCOUNT) {
                return account;
            }
        }
        throw new AssertionError("no account " + OWN_ACCOUNT);
    }

    /** On the in-app flavour a tariff's sign-up opens its subscriptions; the first row is the tariff itself. */
    private ListView openSubscriptions(String deviceId, String tariffName, int rows) throws Exception {
        View page = openAccount(SERVER_A, deviceId);
        tap(page, R.id.changeTariffButton);
        AlertDialog tariffs = waitForDialog("the tariffs", null);
        RecyclerView list = tariffs.findViewById(R.id.tariffs);
        View card = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(card(list, i), R.id.tariff_title).equals("ТАРИФ \"" + tariffName + "\"")) {
                card = card(list, i);
            }
        }
        card.findViewById(R.id.sign_up_button).performClick();
        AlertDialog subscriptions = waitForDialog("the subscriptions", tariffs);
        // The subscriptions dialog names the tariff with a space inside each quote.
        assertEquals("Тариф \" " + tariffName + " \"", ((TextView) subscriptions.findViewById(R.id.tariff_name)).getText().toString());
        ListView subscriptionRows = subscriptions.findViewById(R.id.subscriptions_listview);
        // The row count is the tariff's own row plus the subscriptions that HomeFragment has
        // loaded.
        assertEquals(rows, subscriptionRows.getAdapter().getCount());
        return subscriptionRows;
    }

    @Test
    public void tariffRowAsksForPaymentAndPayOpensTheSale() throws Exception {
        // on this flavour the home page loads no subscriptions: the tariff's own row only
        ListView rows = openSubscriptions("standin-device-1", "Максимальний", 1);
        View first = row(rows, 0);
        assertEquals("200 грн >", text(first, R.id.to_pay));
        // Kept before the click, so the change dialog can be told apart from it.
        Dialog subscriptions = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.to_pay).performClick();

        AlertDialog change = waitForDialog("the change dialog", subscriptions);
        assertTrue(message(change), message(change).startsWith("Для зміни тарифу поповніть рахунок на 200 грн."));
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sale = waitForIntent(WebSaleActivity.class);
        // The sale receives the amount and the tariff id as extras: 200 and tariff 3 for this
        // card.
        assertEquals(200f, sale.getFloatExtra("total", 0), 0f);
        assertEquals(3, sale.getIntExtra("tariffId", 0));
    }

    @Test
    public void theTariffAlreadyHeldCannotBeChangedTo() throws Exception {
        // OWN_DEVICE's account already holds this tariff.
        ListView rows = openSubscriptions(OWN_DEVICE, "Соціальний", 1);
        Dialog subscriptions = ShadowDialog.getLatestDialog();
        row(rows, 0).findViewById(R.id.to_pay).performClick();

        AlertDialog change = waitForDialog("the change dialog", subscriptions);
        assertEquals("Цей тариф уже підключено", message(change));
        // With the negative button gone, OK is the only way out, and it just closes the dialog.
        assertEquals(View.GONE, change.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(change.isShowing());
    }

    @Test
    public void subscriptionRowAsksForPaymentOrAddsItWhenPaid() throws Exception {
        // the subscriptions the home page of the backend-a flavour loads
        server().setServerUrl("http://backend-a.example/");
        // This first sign-in on another flavour fills the static HomeFragment.subscriptions.
        // openSubscriptions signs in again on SERVER_A and the list carries over, giving 4 rows in
        // place of 1.
        signIn("standin-device-1");
        waitUntil("the subscriptions", () -> HomeFragment.subscriptions != null);
        ListView rows = openSubscriptions("standin-device-1", "Максимальний", 4);
        View threeMonths = row(rows, 2);
        // Row 2 is the three-month subscription. Its month count is shown padded with spaces.
        assertEquals(" 3 ", text(threeMonths, R.id.month));
        assertEquals("30 грн", text(threeMonths, R.id.economy));
        Dialog subscriptions = ShadowDialog.getLatestDialog();
        threeMonths.findViewById(R.id.to_pay).performClick();

        AlertDialog add = waitForDialog("the subscription dialog", subscriptions);
        assertTrue(message(add), message(add).startsWith("Для оформлення підписки поповніть рахунок на 330 грн."));
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sale = waitForIntent(WebSaleActivity.class);
        assertEquals(330f, sale.getFloatExtra("total", 0), 0f);
        // The chosen subscription travels to the sale page as a serializable extra.
        assertEquals("3 місяці", ((com.ua.obvalin.tv_client.proto.BillingServer.Subscription)
                sale.getSerializableExtra("subscription")).getName());

        // paid: the check allows it, Yes adds it and the app signs in again
        try {
            // 671234567 is the SERVER_A account of standin-device-1. It is paid here and cleared
            // again in finally.
            server().setAccountPaid(671234567L, true);
            threeMonths.findViewById(R.id.to_pay).performClick();
            // Once paid, the same row leads to a yes/no dialog in place of the payment prompt.
            AlertDialog possible = waitForDialog("the yes/no dialog", add);
            assertEquals("Зміна можлива", message(possible));
            possible.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForIntent(AuthActivity.class);
        } finally {
            server().setAccountPaid(671234567L, false);
        }
    }

    @Test
    public void payAsksTheAmountAndOpensTheSalePage() throws Exception {
        View page = openAccount(SERVER_A, "standin-device-1");
        tap(page, R.id.payButton);
        AlertDialog pay = waitForDialog("the pay dialog", null);
        // the discount button offers the tariffs (this flavour's home page loads no subscriptions)
        pay.findViewById(R.id.discount_button).performClick();
        AlertDialog tariffs = waitForDialog("the tariffs", pay);
        // Only one tariff is offered to this account.
        assertEquals(1, ((RecyclerView) tariffs.findViewById(R.id.tariffs)).getAdapter().getItemCount());
        tariffs.dismiss();

        pay.findViewById(R.id.enter_pay_button).performClick();
        // An empty field is refused with a toast before anything is sent.
        assertEquals("Введіть суму", ShadowToast.getTextOfLatestToast());
        // nor is a lone decimal separator
        ShadowToast.reset();
        ((EditText) pay.findViewById(R.id.pay_edittext)).setText(".");
        pay.findViewById(R.id.enter_pay_button).performClick();
        assertEquals("Введіть суму", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isShowing());

        ((EditText) pay.findViewById(R.id.pay_edittext)).setText("50");
        pay.findViewById(R.id.enter_pay_button).performClick();
        // A valid sum closes the dialog and starts WebSaleActivity.
        assertFalse(pay.isShowing());
        WebSaleActivity sale = waitForActivity(WebSaleActivity.class);
        assertEquals("Натискаючи «Оплатити», Ви погоджуєтеся з умовами оплати.",
                ((TextView) sale.findViewById(R.id.agreement_text_view)).getText().toString());
        WebView web = sale.findViewById(R.id.webView);
        waitUntil("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://payment-gateway.example/payment/page?order="));
        // The sum is written into the payment URL with two decimals, so 50 becomes 50.00.
        assertTrue(url, url.contains("sum=50.00"));
        // nothing is paid
        for (StandInData.Account account : server().getData().accounts) {
            if (account.id == 671234567L) {
                // Opening the payment page changes nothing, so the balance is still 150.
                assertEquals(150f, account.balance, 0f);
            }
        }

        // back from the gateway, the app asks whether the invoice was paid: unpaid, nothing is said
        ShadowToast.reset();
        // successUrl is private and read by reflection. Loading it through the page's
        // WebViewClient imitates the gateway sending the user back.
        java.lang.reflect.Field successUrl = WebSaleActivity.class.getDeclaredField("successUrl");
        successUrl.setAccessible(true);
        String returnUrl = (String) successUrl.get(sale);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, returnUrl);
        // Gives the invoice check a second. No toast afterwards means an unpaid return says
        // nothing.
        runFor(1000);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        try {
            server().setAccountPaid(671234567L, true);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, returnUrl);
            waitUntil("the top-up toast", () -> ShadowToast.getTextOfLatestToast() != null);
            // The sum appears as the float 50.0 in the toast.
            assertEquals("Рахунок поповнено на 50.0 грн.", ShadowToast.getTextOfLatestToast());
        } finally {
            server().setAccountPaid(671234567L, false);
        }
    }

    @Test
    public void payOnTheOtherFlavourOpensThePayLinkInTheBrowser() throws Exception {
        // while the account is not known (its reply refused), a tap is not taken
        server().setServerUrl(SERVER_B);
        main = signIn(OWN_DEVICE);
        // Makes the user info answer 500 while the page opens, so the tap lands on an unknown
        // account. alterReplies(null, null) in finally brings normal replies back even if a step
        // fails.
        server().alterReplies("UserInfoServerService/GetUserInfo", reply -> reply.setResponseCode(500));
        try {
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
            waitUntil("the account page", () -> account() != null && account().getView() != null);
            tap(account().getView(), R.id.payButton);
        } finally {
            server().alterReplies(null, null);
        }
        // Signs in again with normal replies, so the account is known this time.
        View page = openAccount(SERVER_B, OWN_DEVICE);
        tap(page, R.id.payButton);
        // company 5, cost 60 above the balance 75: the cost is asked
        Intent browser = waitForIntent(BrowserActivity.class);
        assertEquals("http://pay.server-b.example/pay?account=381234567&amount=60.0", browser.getStringExtra("site"));
    }

    @Test
    public void vouchersAreUsedByTheirCodeAndListed() throws Exception {
        View page = openAccount(SERVER_A, OWN_DEVICE);
        // Both menu entries show for this flavour once the account page has loaded.
        android.view.Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.vouchers).isVisible());
        assertTrue(menu.findItem(R.id.subsciption_managment).isVisible());
        shadowOf(main).clickMenuItem(R.id.vouchers);
        // No vouchers have been used yet, so the list answers with a toast in place of a dialog.
        waitForToast("Активированные промокоды отсутствуют.");

        tap(page, R.id.voucherButton);
        AlertDialog dialog = waitForDialog("the voucher dialog", null);
        EditText code = dialog.findViewById(R.id.voucher_edittext);
        code.setText("1234");
        dialog.findViewById(R.id.enter_voucher_button).performClick();
        // A four-character code is refused at once, because a voucher code must have 8 characters.
        assertEquals("Перевірте код ваучера: 8 символів", ShadowToast.getTextOfLatestToast());
        // Tried in turn: an unknown code, a fresh one, and one used before. 55554444 is the one
        // activated here, so it is the only voucher listed afterwards.
        for (String[] use : new String[][]{{"99998888", "Данный ваучер не существует."},
                {"55554444", "Ваучер успешно активирован."}, {"11112222", "Данный ваучер уже был активирован ранее."}}) {
            code.setText(use[0]);
            dialog.findViewById(R.id.enter_voucher_button).performClick();
            waitForToast(use[1]);
        }

        shadowOf(main).clickMenuItem(R.id.vouchers);
        AlertDialog list = waitForDialog("my vouchers", dialog);
        ListView vouchers = list.findViewById(R.id.serie_listview);
        assertEquals(1, vouchers.getAdapter().getCount());
        assertTrue(texts(row(vouchers, 0)).contains("55554444"));
    }

    @Test
    public void savedCardsAreListedAndDeleted() throws Exception {
        openAccount(SERVER_A, OWN_DEVICE);
        shadowOf(main).clickMenuItem(R.id.subsciption_managment);
        AlertDialog list = waitForDialog("the cards", null);
        ListView cards = list.findViewById(R.id.serie_listview);
        View card = row(cards, 0);
        // The saved card shows only its masked number.
        assertEquals("5168 75** **** 4242", text(card, R.id.card_name));
        card.findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = waitForDialog("the delete confirmation", list);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The account has a single card, so after the deletion the list is empty and the same menu
        // item answers with a toast.
        waitForToast("Картку видалено");

        shadowOf(main).clickMenuItem(R.id.subsciption_managment);
        waitForToast("Немає активних підписок");
    }

    @Test
    public void unbindLogsOutAtTheServerAndCloses() throws Exception {
        // A device bound to its own account, so unbinding leaves the accounts of the other tests
        // untouched.
        server().bindDevice("02:00:00:00:00:16", "account-tab-unbind", 381234599L);
        View page = openAccount(SERVER_A, "account-tab-unbind");
        tap(page, R.id.logoutButton);
        AlertDialog confirm = waitForDialog("the unbind confirmation", null);
        // Not cancelable, so only the buttons can close it.
        assertFalse(shadowOf(confirm).isCancelable());
        assertEquals("Відв’язати цей пристрій від договору?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Ваше устройство успешно отвязано.");
        // After unbinding, the main screen finishes and the server's record of the account lists
        // no devices.
        assertTrue(main.isFinishing());
        for (StandInData.Account account : server().getData().accounts) {
            if (account.id == 381234599L) {
                assertTrue(account.devices.isEmpty());
            }
        }
    }

    @Test
    public void privacyLinkOpensInTheBrowser() throws Exception {
        openAccount(SERVER_A, "standin-device-1");
        shadowOf(main).clickMenuItem(R.id.privacy_policy);
        BrowserActivity browser = waitForActivity(BrowserActivity.class);
        // BrowserActivity puts its WebView as the first child of the content view.
        WebView web = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://media.example/privacy", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tariffFilterKeepsOffersOrElseDearerVisibleOnesByPrice() {
        Tariff dear = Tariff.newBuilder().setId(1).setPrice(200).build();
        Tariff cheap = Tariff.newBuilder().setId(2).setPrice(60).build();
        Tariff middle = Tariff.newBuilder().setId(3).setPrice(120).build();
        Tariff hidden = Tariff.newBuilder().setId(4).setPrice(150).setHidden(true).build();
        Tariff free = Tariff.newBuilder().setId(5).setPrice(0).build();
        ArrayList<Tariff> all = new ArrayList<>(Arrays.asList(dear, cheap, middle, hidden, free));

        // With offer ids 1, 2 and 4, exactly those tariffs are kept, the hidden one included,
        // sorted by price: 60, 150, 200.
        MainActivity.channelIds = Arrays.asList(1, 2, 4);
        assertEquals(Arrays.asList(cheap, hidden, dear), TariffManager.filterTariffs(all, false));

        // With no offers, only visible tariffs dearer than the current cost remain. A cost of 60
        // keeps 120 and 200 and drops 60 itself, the hidden 150 and the free 0.
        MainActivity.channelIds = new ArrayList<>();
        // userInfo is static, so it is saved and restored to keep other tests' account data
        // intact.
        UserInfoProto.UserInfo before = TariffManager.userInfo;
        try {
            TariffManager.userInfo = UserInfoProto.UserInfo.newBuilder().setCost(60).build();
            assertEquals(Arrays.asList(middle, dear), TariffManager.filterTariffs(all, false));
        } finally {
            TariffManager.userInfo = before;
        }
    }
}
