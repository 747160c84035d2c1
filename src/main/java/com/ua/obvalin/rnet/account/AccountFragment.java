/*
 * Shows the signed-in subscriber's account and drives every account action from it. A user info
 * request goes out when the view is created and again on pull-to-refresh, and its reply fills the
 * name, account number, tariff, cost, balance and status views and sets which buttons show.
 * Buttons and menu items open dialogs for vouchers, payment, tariff choice, saved cards and device
 * unbinding. Protobuf requests go through AppUtils.sendRequestAsync with an integer tag that
 * onResponse routes to one handler per reply type, while the card calls use Retrofit callbacks
 * directly. Tariff lists, tariff limits, subscriptions and a discount flag are read from or
 * written to static fields of MainActivity, HomeFragment and TariffManager.
 */
package com.ua.obvalin.rnet.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.UserInfoRequests;
import com.ua.obvalin.rnet.VoucherApi;
import com.ua.obvalin.rnet.activities.common.BrowserActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.ott.WebSaleActivity;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.model.BooleanResult;
import com.ua.obvalin.rnet.model.Card;
import com.ua.obvalin.rnet.model.CardsResult;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsOffersRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsOffersResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.LogoutRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.Tariff;
import com.ua.obvalin.tv_client.proto.UserInfoProto;
import com.ua.obvalin.tv_client.proto.UserInfoProto.GetUserInfoRequest;
import com.ua.obvalin.tv_client.proto.UserInfoProto.GetUserInfoResponse;
import com.ua.obvalin.tv_client.proto.VoucherProto;
import com.ua.obvalin.tv_client.proto.VoucherProto.GetMyVouchersResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the five views wired in bindViews and as the ResponseListener
 * for each tagged request below, since every request method passes this as the listener.
 */
public class AccountFragment extends Fragment implements View.OnClickListener, ResponseListener {
    /**
     * The tags the request methods send with and onResponse routes by: 0 user info, 2 vouchers,
     * 3 use voucher, 7 tariffs, 8 offers, 9 logout.
     */
    private final int REQUEST_USER_INFO = 0;
    private final int REQUEST_VOUCHERS = 2;
    private final int REQUEST_USE_VOUCHER = 3;
    private final int REQUEST_TARIFFS = 7;
    private final int REQUEST_TARIFF_OFFERS = 8;
    private final int REQUEST_LOGOUT = 9;
    /**
     * Filled by loadCards and read on every call by CardAdapter, which holds no copy, so replacing
     * the list changes what the adapter reports.
     */
    public List<Card> cards = new ArrayList();
    /**
     * Stays 0 until a user info reply arrives, which keeps the voucher test in onCreateOptionsMenu
     * false before then.
     */
    private long accountId;
    /**
     * Set from the user info cost, cast to int.
     */
    private int monthlyCost;
    private TextView fullNameView;
    private TextView accountIdView;
    private TextView tariffView;
    private TextView costView;
    private TextView balanceView;
    private Button voucherButton;
    private Button payButton;
    private Button changeTariffButton;
    private TextView statusView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until the first user info reply that has info; startPayment checks it before building
     * the browser payment page.
     */
    private UserInfoProto.UserInfo userInfo;
    /**
     * Read from MainApplication in onCreateView and read again in onResume, so requests made after
     * resuming use the current token.
     */
    private String userToken;
    private Button logoutButton;
    /**
     * Null until onCreateOptionsMenu runs; onUserInfoResponse uses that null to decide whether the
     * menu must be rebuilt.
     */
    private MenuItem vouchersMenuItem;
    /**
     * Used only inside onConfigurationChanged to carry text across reinflation.
     */
    private String savedHead, savedContract, savedTariff, savedBalance, savedStatus;
    /**
     * filterVisibleTariffs appends to this list, so prepareTariffs replaces it with a fresh one
     * before each fill; showTariffDialog then replaces it with the filtered result.
     */
    private ArrayList<Tariff> visibleTariffs = new ArrayList<>();
    private AccountFragment.TariffAdapter tariffAdapter;
    private RecyclerView tariffList;
    /**
     * Kept so a sign-up click inside TariffAdapter can dismiss the dialog after a tariff change is
     * sent.
     */
    private AlertDialog tariffDialog;
    /**
     * Overwritten each time TariffAdapter creates a view holder, so it holds the most recently
     * inflated banner.
     */
    private View bannerView;

    public AccountFragment() {
    }

    /**
     * Inflating with a non-null parent attaches the layout to the container and returns the
     * container itself, so bindViews searches the container. Clearing first keeps the old views
     * from staying next to the new ones when onConfigurationChanged inflates again.
     */
    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        container.removeAllViewsInLayout();
        View root = inflater.inflate(R.layout.user, container);
        this.bindViews(root);
    }

    /**
     * The ids in the reply are stored in MainActivity.channelIds, the same list showTariffs
     * checks, so later tariff requests skip this round trip. An empty reply leaves the stored list
     * unchanged and only shows a toast.
     */
    private void onTariffOffersResponse(GetTariffsOffersResponse response) {
        if (response.getTariffIdCount() > 0) {
            MainActivity.channelIds = response.getTariffIdList();
            this.prepareTariffs();
        } else {
            Toast.makeText(this.getActivity(), R.string.no_available_tariffs, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reached only after prepareTariffs found no cached tariffs and cleared visibleTariffs, so
     * filterVisibleTariffs adds to an empty list. Caching, image caching and limit updates come
     * before the dialog because TariffAdapter reads MainActivity.tariffLimits when it binds. An
     * empty reply does nothing at all, not even a toast.
     */
    private void onTariffsResponse(GetTariffsResponse response) {
        if (response.getTariffsCount() > 0) {
            MainActivity.tariffs = response.getTariffsList();
            TariffManager.cacheTariffImages();
            HomeFragment.updateTariffLimits(response.getTariffsList());
            this.filterVisibleTariffs();
            this.showTariffDialog();
        }

    }

    /**
     * A null reply or one without info changes no view, but the refresh spinner is still stopped
     * at the end.
     */
    private void onUserInfoResponse(GetUserInfoResponse response) {
        if (response != null && response.hasInfo()) {
            this.userInfo = response.getInfo();
            this.accountId = this.userInfo.getAccountId();
            // Concatenating with an empty string turns the long into its decimal text.
            this.accountIdView.setText(this.accountId + "");
            if (this.userInfo.getPartnerId() != 0L) {
                // INVISIBLE rather than GONE keeps the space of both buttons in the layout.
                this.payButton.setVisibility(View.INVISIBLE);
                this.changeTariffButton.setVisibility(View.INVISIBLE);

            }

            this.tariffView.setText(this.userInfo.getTariff());
            // Vouchers are offered only for account numbers above 99999999 without a partner.
            if (this.accountId > 99999999L && this.userInfo.getPartnerId() == 0L) {
                this.voucherButton.setVisibility(View.VISIBLE);
                // A non-null item means the options menu was already built without the voucher
                // entries, so it is invalidated and onCreateOptionsMenu runs again now that
                // accountId and userInfo are set.
                if (this.vouchersMenuItem != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
            }

            // The first listed server hides the logout button and the second shows it; any other
            // server URL leaves the visibility the layout gives.
            switch (ServerConfig.getServerUrl()) {
                case "http://server-b.example/":
                    this.logoutButton.setVisibility(View.GONE);
                    break;
                case "http://server-a.example/":
                    this.logoutButton.setVisibility(View.VISIBLE);
            }

            this.fullNameView.setText(this.userInfo.getFullname());
            // Cost is truncated to a whole number here.
            this.monthlyCost = (int) this.userInfo.getCost();
            // Expects MainActivity.tariffs to be set already. When no tariff matches the user's
            // tariff id, costView keeps its previous text, and when several match, the last one
            // wins.
            Iterator<Tariff> iterator = MainActivity.tariffs.iterator();

            while (iterator.hasNext()) {
                Tariff tariff = iterator.next();
                if (tariff.getId() == this.userInfo.getTariffId()) {
                    // With a duration, a price of 100 and a duration of 30 show as "100 грн/30
                    // дн."; without one the price is followed by the localized per-month string.
                    this.costView.setText(tariff.hasDuration() ? tariff.getPrice() + " грн/" + tariff.getDuration() + " дн." : tariff.getPrice() + " " + AppUtils.getLocalizedResources(getContext()).getString(R.string.hrn_month));
                }
            }

            // The int cast drops any fractional part before the balance is shown.
            int balance = (int) this.userInfo.getBalance();
            if (this.userInfo.hasOnTest() && this.userInfo.getOnTest()) {
                // Inside this branch getOnTest is already true, so the text is the blocked label
                // when the account is blocked and the restricted label otherwise.
                this.statusView.setText(this.userInfo.getIsBlocked() ? "Заблокирован" : (this.userInfo.getOnTest() ? "Ограничен" : "Активен"));
                if (this.userInfo.hasToPay()) {
                    // Without a to-pay value the balance view keeps whatever text it had before.
                    this.balanceView.setText(this.userInfo.getToPay() + " грн.");
                }
            } else {
                this.statusView.setText(this.userInfo.getIsBlocked() ? "Заблокирован" : "Активен");
                this.balanceView.setText(balance + " грн.");
            }
        }

        // Stops the pull-to-refresh spinner whether or not the reply carried info.
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }

    }

    /**
     * Only the OK and NoVouchersFound statuses produce anything; a null reply or any other status
     * is silently ignored.
     */
    private void onVouchersResponse(GetMyVouchersResponse response) {
        if (response != null) {
            final AlertDialog dialog;
            View dialogView;
            switch (response.getStatus()) {
                case OK:
                    dialog = (new AlertDialog.Builder(this.getActivity(), R.style.CustomDialog)).create();
                    // The list layout is inflated by hand and set on the dialog, so its views can
                    // be looked up through dialogView instead of the dialog.
                    dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.serie_list, null);
                    dialog.setView(dialogView);
                    ListView listView = (ListView) dialogView.findViewById(R.id.serie_listview);
                    VoucherApi voucherApi = new VoucherApi();
                    // VoucherAdapter is an inner class of VoucherApi, so a VoucherApi instance is
                    // created only to qualify the constructor call.
                    listView.setAdapter(voucherApi.new VoucherAdapter(this.getActivity().getApplicationContext(), response.getVouchersList()));
                    dialog.show();
                    listView.setVerticalScrollBarEnabled(false);
                    Button closeDialog = (Button) dialogView.findViewById(R.id.close_series);
                    closeDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case NoVouchersFound:
                    Toast.makeText(this.getActivity(), "Активированные промокоды отсутствуют.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Each known status shows its own toast; a null reply or any other status shows nothing.
     */
    private void onUseVoucherResponse(VoucherProto.UseVoucherResponse response) {
        if (response != null) {
            switch (response.getStatus()) {
                case OK:
                    Toast.makeText(this.getActivity(), "Ваучер успешно активирован.", Toast.LENGTH_LONG).show();
                    break;
                case NoSuchVoucher:
                    Toast.makeText(this.getActivity(), "Данный ваучер не существует.", Toast.LENGTH_SHORT).show();
                    break;
                case AlreadyActivated:
                    Toast.makeText(this.getActivity(), "Данный ваучер уже был активирован ранее.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The reply comes back through onResponse under the use voucher tag.
     */
    private void useVoucher(String userToken, String voucher) throws IOException {
        VoucherProto.UseVoucherRequest request = VoucherApi.buildUseVoucherRequest(userToken, voucher);
        AppUtils.sendRequestAsync(VoucherApi.getUseVoucherService().useVoucher(request), this, REQUEST_USE_VOUCHER, 2);
    }

    /**
     * The reply comes back through onResponse under the tariffs tag and goes on to
     * onTariffsResponse.
     */
    private void requestTariffs() {
        GetTariffsRequest request = TariffManager.buildTariffsRequest(this.userToken);
        AppUtils.sendRequestAsync(TariffManager.getTariffsService().getTariffs(request), this, REQUEST_TARIFFS, 0);
    }

    /**
     * Starts the tariff dialog chain: an empty MainActivity.channelIds first fetches offers, whose
     * handler calls prepareTariffs; otherwise prepareTariffs runs at once. The list must be
     * non-null for the size check.
     */
    private void showTariffs() {
        if (MainActivity.channelIds.size() == 0) {
            this.requestTariffOffers();
        } else {
            this.prepareTariffs();
        }

    }

    /**
     * The list is reset before either branch, because filterVisibleTariffs only appends and
     * onTariffsResponse fills it later without clearing it first.
     */
    private void prepareTariffs() {
        this.visibleTariffs = new ArrayList();
        if (MainActivity.tariffs != null && MainActivity.tariffs.size() > 0) {
            this.filterVisibleTariffs();
            this.showTariffDialog();
        } else {
            this.requestTariffs();
        }

    }

    private void showTariffDialog() {
        // The final list can come out empty; a null result skips the toast and reaches the
        // adapter, which counts it as zero items.
        this.visibleTariffs = TariffManager.filterTariffs(this.visibleTariffs, false);
        if (this.visibleTariffs != null && this.visibleTariffs.isEmpty()) {
            Toast.makeText(this.getActivity(), R.string.no_available_tariffs, Toast.LENGTH_SHORT).show();
        } else {
            this.tariffDialog = (new AlertDialog.Builder(this.getActivity())).setView(R.layout.dialog_tariffs).create();
            // The dialog is shown before its views are looked up because an AlertDialog given a
            // layout resource creates that view only when it is shown, so an earlier lookup would
            // find nothing.
            this.tariffDialog.show();
            this.tariffList = (RecyclerView) this.tariffDialog.findViewById(R.id.tariffs);
            // One horizontal span gives a single horizontally scrolling row
            // of tariff cards.
            GridLayoutManager manager = new GridLayoutManager(this.getActivity(), 1, GridLayoutManager.HORIZONTAL, false);

            assert this.tariffList != null;

            this.tariffList.setLayoutManager(manager);
            // Tells the RecyclerView that item changes do not resize it.
            this.tariffList.setHasFixedSize(true);
            this.tariffAdapter = new AccountFragment.TariffAdapter(this.visibleTariffs);
            this.tariffList.setAdapter(this.tariffAdapter);
        }

    }

    /**
     * Copies every tariff whose hidden flag is false from MainActivity.tariffs into
     * visibleTariffs, keeping their order and any entries already in the list.
     */
    private void filterVisibleTariffs() {
        Iterator<Tariff> iterator = MainActivity.tariffs.iterator();

        while (iterator.hasNext()) {
            Tariff tariff = iterator.next();
            if (!tariff.getHidden()) {
                this.visibleTariffs.add(tariff);
            }
        }

    }

    /**
     * The reply comes back through onResponse under the offers tag and goes on to
     * onTariffOffersResponse.
     */
    private void requestTariffOffers() {
        GetTariffsOffersRequest request = TariffManager.buildTariffsOffersRequest(this.userToken);
        AppUtils.sendRequestAsync(TariffManager.getTariffsOffersService().getTariffsOffers(request), this, REQUEST_TARIFF_OFFERS, 0);
    }

    private void startPayment() {
        // One server URL uses the in-app amount dialog. Every other server opens the payment page
        // in the browser, once the user info it is built from has arrived.
        if (ServerConfig.getServerUrl().equals("http://server-a.example/")) {
            this.showPayDialog();
        } else if (this.userInfo != null) {
            // The browser page is only opened when userInfo is set; before the first user info
            // reply the button does nothing on these servers.
            Intent intent = new Intent(this.getActivity(), BrowserActivity.class);
            // If the balance exceeds the cost, the full cost is charged; otherwise the shortfall
            // is. A balance of 50 and a cost of 120 give 70, a balance of 200 gives 120, and a
            // balance equal to the cost gives 0.
            String amount = String.valueOf(this.userInfo.getBalance() > this.userInfo.getCost() ? this.userInfo.getCost() : this.userInfo.getCost() - this.userInfo.getBalance());
            // Company 1 uses the first pay-link string and company 5 the second, each followed by
            // account and amount query parameters; any other company id passes an empty site
            // string.
            intent.putExtra("site", this.userInfo.getCompanyId() == 1 ? AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.pay_link_trinity) + "?account=" + this.accountId + "&amount=" + amount : (this.userInfo.getCompanyId() == 5 ? AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.pay_link_grizli) + "?account=" + this.accountId + "&amount=" + amount : ""));
            this.startActivity(intent);
        }

    }

    /**
     * Builds the dialog through AppUtils.runOnUiThread. The pay button starts a web sale for the
     * typed amount, and the discount button hands off to manageSubscription.
     */
    private void showPayDialog() {
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AccountFragment.this.getActivity());
                final AlertDialog dialog = builder.setView(R.layout.dialog_pay).create();
                // The keyboard opens with the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                // Lookups follow show because the layout is created only when the dialog is shown.
                final Button payBtn = (Button) dialog.findViewById(R.id.enter_pay_button);
                Button discBtn = (Button) dialog.findViewById(R.id.discount_button);
                TextView header = (TextView) dialog.findViewById(R.id.header_pay_voucher);
                if (header != null) {
                    header.setText(AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.enter_pay_dialog));
                }

                payBtn.setText(AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.pay));

                discBtn.setText(AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.discount));

                final EditText payEdit = (EditText) dialog.findViewById(R.id.pay_edittext);

                assert payEdit != null;

                payBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Float amount;
                        if (!payEdit.getText().toString().isEmpty()) {
                            // Input must parse as a float, such as "150.5". Input that does not,
                            // such as a lone ".", gets the message of empty input.
                            try {
                                // Float.valueOf also accepts signs and exponents, so any text it
                                // parses passes on as the amount.
                                amount = Float.valueOf(payEdit.getText().toString());
                            } catch (NumberFormatException e) {
                                Toast.makeText(AccountFragment.this.getActivity(), R.string.empty_sum, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            InputMethodManager imm = (InputMethodManager) AccountFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden before the next activity starts.
                            imm.hideSoftInputFromWindow(payEdit.getWindowToken(), 0);
                            // The shared discount flag is set on every path that goes on to launch
                            // the web sale.
                            TariffManager.discountApplied = true;
                            WebSaleActivity.launch(amount.floatValue(), 0, null, null, AccountFragment.this.getActivity(), false, AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.payment_agreement));
                            // The dialog closes only after a valid amount; an empty or unparsable
                            // amount leaves it open with a toast.
                            dialog.dismiss();
                        } else {
                            Toast.makeText(AccountFragment.this.getActivity(), R.string.empty_sum, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                discBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves the pay dialog open while the subscription or tariff flow starts.
                        AccountFragment.this.manageSubscription();

                    }
                });
            }
        });
    }

    /**
     * A valid code goes to useVoucher, whose reply arrives in onUseVoucherResponse; the dialog is
     * not dismissed here.
     */
    private void showVoucherDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final AlertDialog dialog = builder.setView(R.layout.dialog_voucher).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        Button voucherBtn = (Button) dialog.findViewById(R.id.enter_voucher_button);
        voucherBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MaskedEditText voucherEdit = (MaskedEditText) dialog.findViewById(R.id.voucher_edittext);

                assert voucherEdit != null;

                // The raw text drops the input mask's fixed characters, so the length check counts
                // only typed characters: 8 passes, while 7 or 9 show the check-voucher toast.
                String voucher = voucherEdit.getRawText();
                if (voucher.length() == 8) {
                    InputMethodManager imm = (InputMethodManager) AccountFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(voucherEdit.getWindowToken(), 0);

                    try {
                        AccountFragment.this.useVoucher(AccountFragment.this.userToken, voucher);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AccountFragment.this.getActivity(), R.string.check_voucher, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Every view field and listener is replaced here, which is why onConfigurationChanged reads
     * the old values before reinflating.
     */
    private void bindViews(View root) {
        this.fullNameView = (TextView) root.findViewById(R.id.head);
        this.accountIdView = (TextView) root.findViewById(R.id.contract);
        this.tariffView = (TextView) root.findViewById(R.id.tariff);
        this.tariffView.setOnClickListener(this);
        // A TextView only runs a marquee while it is selected, so this lets the marquee toggle in
        // onClick take effect.
        this.tariffView.setSelected(true);
        this.costView = (TextView) root.findViewById(R.id.cost);
        this.balanceView = (TextView) root.findViewById(R.id.balance);
        this.statusView = (TextView) root.findViewById(R.id.status);
        this.payButton = (Button) root.findViewById(R.id.payButton);
        this.payButton.setOnClickListener(this);
        this.voucherButton = (Button) root.findViewById(R.id.voucherButton);
        this.voucherButton.setOnClickListener(this);
        this.changeTariffButton = (Button) root.findViewById(R.id.changeTariffButton);
        this.changeTariffButton.setOnClickListener(this);
        this.logoutButton = (Button) root.findViewById(R.id.logoutButton);
        this.logoutButton.setOnClickListener(this);
        this.refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefresh);
        // A swipe sends a fresh user info request; the spinner stops in onUserInfoResponse, in the
        // non-200 branch of onResponse, or in onRequestFailed.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    AccountFragment.this.requestUserInfo(AccountFragment.this.userToken);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The reply comes back through onResponse under the user info tag.
     */
    private void requestUserInfo(String userToken) throws IOException {
        GetUserInfoRequest request = UserInfoRequests.buildUserInfoRequest(userToken);
        AppUtils.sendRequestAsync(UserInfoRequests.getUserInfoService().getUserInfo(request), this, REQUEST_USER_INFO, 2);
    }

    /**
     * The reply comes back through onResponse under the vouchers tag and opens the voucher list
     * dialog.
     */
    private void requestVouchers(String userToken) throws IOException {
        VoucherProto.GetMyVouchersRequest request = VoucherApi.buildMyVouchersRequest(userToken);
        AppUtils.sendRequestAsync(VoucherApi.getMyVouchersService().getMyVouchers(request), this, REQUEST_VOUCHERS, 2);
    }

    /**
     * Skipped entirely when the fragment has no activity. A false result and a transport failure
     * show the same failure toast, and a null body shows nothing. The cards list is not reloaded
     * afterwards.
     */
    private void deleteCard(int id) {
        try {
            if (this.getActivity() != null) {
                Call<BooleanResult> call = TariffManager.getCardDeleteService().deleteCard(this.userToken, id);
                // enqueue runs the call off the main thread, and on Android Retrofit delivers
                // these callbacks on the main thread, so they may show toasts.
                call.enqueue(new Callback<BooleanResult>() {
                    @Override
                    public void onResponse(Call<BooleanResult> call, Response<BooleanResult> response) {
                        BooleanResult result = response.body();
                        if (result != null) {
                            if (result.getResult()) {
                                Toast.makeText(AccountFragment.this.getActivity(), AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.card_successfully_deleted), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AccountFragment.this.getActivity(), AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<BooleanResult> call, Throwable t) {
                        Toast.makeText(AccountFragment.this.getActivity(), AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The reply comes back through onResponse under the logout tag, which finishes the host
     * activity on success.
     */
    private void requestLogout(String userToken) {
        LogoutRequest request = TariffManager.buildLogoutRequest(userToken);
        AppUtils.sendRequestAsync(TariffManager.getLogoutService().logout(request), this, REQUEST_LOGOUT, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout goes into a FrameLayout owned by the fragment, so getView() later returns
        // this container and onConfigurationChanged can clear and refill it.
        FrameLayout root = new FrameLayout(this.getActivity());
        this.inflateLayout(inflater, root);
        // The token must be read before requestUserInfo, which sends it.
        this.userToken = ((MainApplication) this.getActivity().getApplicationContext()).getAuthToken();

        try {
            this.requestUserInfo(this.userToken);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int serviceTag, int responseCode) {
        // A failed user info request ends the pull-to-refresh spinner as its reply does.
        if (serviceTag == REQUEST_USER_INFO) this.refreshLayout.setRefreshing(false);
    }

    @Override
    public <T extends GeneratedMessage> void onResponse(int serviceTag, Response<T> response) {
        // Each case is the service tag passed as the third argument to AppUtils.sendRequestAsync in
        // the matching request method. Only HTTP 200 responses with a body reach the handlers;
        // every other code is dropped here.
        switch (serviceTag) {
            case REQUEST_USER_INFO:
                // A null body with code 200 still reaches the handler, which checks for null.
                if (response != null && response.code() == 200) {
                    this.onUserInfoResponse((GetUserInfoResponse) response.body());
                } else {
                    // Any other code stops the pull-to-refresh spinner too.
                    this.refreshLayout.setRefreshing(false);
                }
                break;
            case REQUEST_VOUCHERS:
                if (response != null && response.code() == 200) {
                    this.onVouchersResponse((GetMyVouchersResponse) response.body());
                }

                // return and break end the switch the same way here.
                return;
            case REQUEST_USE_VOUCHER:
                if (response != null && response.code() == 200) {
                    this.onUseVoucherResponse((VoucherProto.UseVoucherResponse) response.body());
                }
                break;
            case REQUEST_TARIFFS:
                if (response != null && response.code() == 200) {
                    this.onTariffsResponse((GetTariffsResponse) response.body());
                }

                return;
            case REQUEST_TARIFF_OFFERS:
                if (response != null && response.code() == 200) {
                    this.onTariffOffersResponse((GetTariffsOffersResponse) response.body());
                }

                return;
            case REQUEST_LOGOUT:
                if (response != null && response.code() == 200) {
                    Toast.makeText(this.getActivity(), "Ваше устройство успешно отвязано.", Toast.LENGTH_SHORT).show();
                    // Closes the host activity once the device is reported unbound.
                    this.getActivity().finish();
                }
            // The logout case runs on into an empty default, so nothing more happens.
            default:
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares the options menu so onCreateOptionsMenu is called for this fragment.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user, menu);
        this.vouchersMenuItem = menu.findItem(R.id.vouchers);
        // accountId starts at 0 and is assigned only from userInfo, so passing the first test
        // guarantees userInfo is set before getPartnerId is read. The menu can be built before or
        // after user info arrives, and onUserInfoResponse rebuilds the menu for the later case.
        if (this.accountId > 99999999L && this.userInfo.getPartnerId() == 0L) {
            // Voucher and subscription management items show only for the same accounts that get
            // the voucher button.
            this.vouchersMenuItem.setVisible(true);
            menu.findItem(R.id.subsciption_managment).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.privacy_policy:
                Intent intent = new Intent(this.getActivity(), BrowserActivity.class);
                // Opens the privacy policy address from a localized string in the in-app browser.
                intent.putExtra("site", AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.data_privacy));
                this.startActivity(intent);
                break;
            case R.id.subsciption_managment:
                // Shows the saved cards; the list dialog opens only when the server returns at
                // least one card.
                this.loadCards();
                break;
            case R.id.vouchers:
                try {
                    // The IOException comes from building the request; replies arrive in
                    // onResponse.
                    this.requestVouchers(this.userToken);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a list of the cards currently in the cards field, reusing the list layout and close
     * button that the voucher dialog uses.
     */
    public void showCards() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.CustomDialog);
        final AlertDialog dialog = builder.create();
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.serie_list, null);
        dialog.setView(dialogView);
        ListView listView = (ListView) dialogView.findViewById(R.id.serie_listview);
        // The adapter reads the cards field each time it is asked, so it shows whatever loadCards
        // stored last.
        listView.setAdapter(new AccountFragment.CardAdapter(this.getActivity()));
        dialog.show();
        listView.setVerticalScrollBarEnabled(false);
        Button closeDialog = (Button) dialogView.findViewById(R.id.close_series);
        closeDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Confirmation cannot be dismissed by tapping outside; only OK sends the logout request, and
     * its success closes the activity in onResponse.
     */
    public void showUnbindDialog() {
        (new AlertDialog.Builder(this.getActivity())).setTitle(AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.device_unbinding)).setMessage(AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.device_unbinding_confirm)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountFragment.this.requestLogout(AccountFragment.this.userToken);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Does nothing when MainActivity.tariffs is null or empty. Subscriptions are checked against
     * TariffManager.userInfo rather than this fragment's userInfo field. Any case that does not
     * open the subscription dialog falls back to the tariff list.
     */
    public void manageSubscription() {
        if (MainActivity.tariffs != null && !MainActivity.tariffs.isEmpty()) {
            boolean isTariffSubscriptionFound = false;
            if (HomeFragment.subscriptions != null && !HomeFragment.subscriptions.isEmpty() && TariffManager.userInfo != null) {
                Iterator<Tariff> iterator = MainActivity.tariffs.iterator();

                // Only the first tariff matching the real tariff id is considered.
                while (iterator.hasNext()) {
                    Tariff tariff = iterator.next();
                    if (tariff.getId() == TariffManager.userInfo.getRealTariffId()) {
                        // A matching tariff with no subscription ids still ends the search and
                        // leads to showTariffs.
                        if (tariff.getSubscriptionIdList() != null && tariff.getSubscriptionIdCount() > 0) {
                            isTariffSubscriptionFound = true;
                            TariffManager.showSubscriptionsDialog((AppCompatActivity) this.getActivity(), this.getContext(), tariff, false);
                        }
                        break;
                    }
                }
            }

            if (!isTariffSubscriptionFound) {
                this.showTariffs();
            }

        }
    }

    /**
     * OK deletes the card by id and closes the dialog; this dialog, unlike the unbind one, can be
     * cancelled by tapping outside.
     */
    public void confirmDeleteCard(final int cardId) {
        (new AlertDialog.Builder(this.getActivity())).setTitle(AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.card_deleting)).setMessage(AppUtils.getLocalizedResources(this.getActivity()).getString(R.string.card_delete_description)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountFragment.this.deleteCard(cardId);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).show();
    }

    /**
     * Skipped when the fragment has no activity. A non-empty list is stored and shown. An empty or
     * missing list clears the cards and shows a no-subscription toast; a null body leaves
     * everything unchanged. A transport failure clears the cards and shows the failure toast.
     */
    public void loadCards() {
        try {
            if (this.getActivity() != null) {
                Call<CardsResult> call = TariffManager.getCardListService().listCards(this.userToken);
                call.enqueue(new Callback<CardsResult>() {
                    @Override
                    public void onResponse(Call<CardsResult> call, Response<CardsResult> response) {
                        CardsResult result = response.body();
                        if (result != null) {
                            if (result.getResult() != null && !result.getResult().isEmpty()) {
                                AccountFragment.this.cards = result.getResult();
                                AccountFragment.this.showCards();
                            } else {
                                AccountFragment.this.cards = new ArrayList();
                                Toast.makeText(AccountFragment.this.getActivity(), AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.no_active_subscription), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<CardsResult> call, Throwable t) {
                        AccountFragment.this.cards = new ArrayList();
                        Toast.makeText(AccountFragment.this.getActivity(), AppUtils.getLocalizedResources(AccountFragment.this.getActivity()).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeTariffButton:
                this.showTariffs();
                break;
            case R.id.logoutButton:
                this.showUnbindDialog();
                break;
            case R.id.payButton:
                // Without a connection the pay click does nothing and gives no message.
                if (AppUtils.isConnected()) {
                    this.startPayment();
                }
                break;
            case R.id.tariff:
                // Toggle marquee scrolling of the tariff name.
                this.tariffView.setEllipsize(this.tariffView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MARQUEE);
                // These lines read the ellipsize just set by the line above, so MARQUEE turns into
                // END with repeat 0 and no horizontal scrolling, and any other value turns into
                // MARQUEE with repeat -1, which loops forever, and horizontal scrolling on.
                // Reordering them would pair the old mode with the new settings.
                this.tariffView.setMarqueeRepeatLimit(this.tariffView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? -1 : 0);
                this.tariffView.setHorizontallyScrolling(this.tariffView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE));
                break;
            case R.id.voucherButton:
                this.showVoucherDialog();
        }

    }

    /**
     * Visible text and four button visibilities are captured before reinflating because the new
     * views start from layout defaults. Only the fields restored below carry over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.savedHead = this.fullNameView.getText().toString();
        this.savedContract = this.accountIdView.getText().toString();
        this.savedTariff = this.tariffView.getText().toString();
        String savedCost = this.costView.getText().toString();
        this.savedBalance = this.balanceView.getText().toString();
        this.savedStatus = this.statusView.getText().toString();
        // Visibilities are kept as ints so GONE and INVISIBLE come back exactly as set.
        int vVis = this.voucherButton.getVisibility();
        int pVis = this.payButton.getVisibility();
        int tVis = this.changeTariffButton.getVisibility();
        int lVis = this.logoutButton.getVisibility();
        // getView() is the FrameLayout built in onCreateView, so inflateLayout empties and refills
        // that same container and bindViews points every view field at the new views.
        this.inflateLayout(LayoutInflater.from(this.getActivity()), (ViewGroup) this.getView());
        this.fullNameView.setText(this.savedHead);
        this.accountIdView.setText(this.savedContract);
        this.tariffView.setText(this.savedTariff);
        this.costView.setText(savedCost);
        this.balanceView.setText(this.savedBalance);
        this.statusView.setText(this.savedStatus);
        this.voucherButton.setVisibility(vVis);
        this.payButton.setVisibility(pVis);
        this.changeTariffButton.setVisibility(tVis);
        this.logoutButton.setVisibility(lVis);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is read again here so requests made after the fragment resumes use the current
        // token.
        this.userToken = ((MainApplication) this.getActivity().getApplicationContext()).getAuthToken();
    }

    /**
     * Caches the card row's views in the row's tag so recycled rows skip the lookups.
     */
    private class CardHolder {
        TextView nameView;
        Button deleteButton;
    }

    /**
     * Adapts the fragment's cards field to list rows, each with the card text and a delete button.
     */
    public class CardAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public CardAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public Card getCard(int position) {
            return AccountFragment.this.cards.get(position);
        }

        @Override
        public int getCount() {
            return AccountFragment.this.cards.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getCard(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not card ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AccountFragment.CardHolder holder;
            final Card card = AccountFragment.this.cards.get(position);
            View v;
            // A null convertView means no row can be reused, so a new one is inflated and its
            // holder stored in the tag; otherwise the row's holder is taken from its tag.
            if (convertView == null) {
                holder = new AccountFragment.CardHolder();
                v = this.inflater.inflate(R.layout.card_layout, parent, false);
                holder.nameView = (TextView) v.findViewById(R.id.card_name);
                holder.deleteButton = (Button) v.findViewById(R.id.delete_btn);
                v.setTag(holder);
            } else {
                holder = (AccountFragment.CardHolder) convertView.getTag();
                v = convertView;
            }

            holder.nameView.setText(card.getCard());
            // The delete listener is set again on every bind so a recycled row deletes the card it
            // shows now, not the one it showed before.
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountFragment.this.confirmDeleteCard(card.getId().intValue());
                }
            });
            return v;
        }
    }

    /**
     * Binds tariffs to horizontally scrolling banner cards. The list passed in is kept by
     * reference, and a null list counts as empty.
     */
    private class TariffAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Tariff> tariffs;

        TariffAdapter(List<Tariff> tariffList) {
            this.tariffs = tariffList;
        }

        @Override
        public int getItemViewType(int pos) {
            // All items share one view type, so every holder can be reused for any tariff.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every item stores its view into the fragment's bannerView field. A URL matching
            // neither case gets the plain banner.
            switch (ServerConfig.getServerUrl()) {
                // default comes before the first case, so any server URL other than the second one
                // gets the plain banner layout.
                default:
                case "http://server-a.example/":
                    AccountFragment.this.bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_banner, parent, false);
                    break;
                case "http://server-b.example/":
                    AccountFragment.this.bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_banner_stbmytrinity, parent, false);
            }

            // Both banner layouts must contain every view id that TariffHolder looks up.
            return new AccountFragment.TariffAdapter.TariffHolder(AccountFragment.this.bannerView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint({"RecyclerView"}) int position) {
            // The title is wrapped in a fixed prefix and quotes, for example a tariff named Base
            // shows as ТАРИФ "Base".
            final Tariff tariff = this.tariffs.get(position);
            final TariffHolder holder = (TariffHolder) viewHolder;
            holder.titleView.setText("ТАРИФ \"" + tariff.getName() + "\"");
            holder.titleView.setSelected(true);
            // Tapping the card toggles the title marquee the same way the account tariff view
            // does, with each setter reading the ellipsize set just before it.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.titleView.setEllipsize(holder.titleView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MARQUEE);
                    holder.titleView.setMarqueeRepeatLimit(holder.titleView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? -1 : 0);
                    holder.titleView.setHorizontallyScrolling(holder.titleView.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE));
                }
            });
            // Maxima come from shared state on every bind. Count text and progress are cleared
            // when the tariff does not carry that count.
            holder.channelsProgress.setMax(MainActivity.tariffLimits.getIptvChannels());
            if (tariff.hasIptvChannelsCount()) {
                holder.channelsCountView.setText(tariff.getIptvChannelsCount() + "");
                holder.channelsProgress.setProgress(tariff.getIptvChannelsCount());
            } else {
                holder.channelsCountView.setText("");
                holder.channelsProgress.setProgress(0);
            }

            // MainActivity.tariffLimits must be set before binding; onTariffsResponse updates the
            // limits before it opens the dialog.
            holder.moviesProgress.setMax(MainActivity.tariffLimits.getMovieCount());
            if (tariff.hasMoviesCount()) {
                holder.moviesCountView.setText(tariff.getMoviesCount() + "");
                holder.moviesProgress.setProgress(tariff.getMoviesCount());
            } else {
                holder.moviesCountView.setText("");
                holder.moviesProgress.setProgress(0);
            }

            // Same price text as the account cost view: a price of 100 with a duration of 30 shows
            // "100 грн/30 дн."; without a duration the price is followed by the localized
            // per-month string.
            holder.priceView.setText(tariff.hasDuration() ? tariff.getPrice() + " грн/" + tariff.getDuration() + " дн." : tariff.getPrice() + " " + AppUtils.getLocalizedResources(AccountFragment.this.getContext()).getString(R.string.hrn_month));
            // The two extra channel counts are filled only for the second server; on other servers
            // those views keep their layout defaults.
            if (ServerConfig.getServerUrl().equals("http://server-b.example/")) {
                holder.ktvProgress.setMax(MainActivity.tariffLimits.getCatvChannels());
                if (tariff.hasCatvChannelsCount()) {
                    // A count of 0 shows the same fixed text as a missing count instead of the
                    // number.
                    holder.ktvCountView.setText(tariff.getCatvChannelsCount() == 0 ? "ні" : tariff.getCatvChannelsCount() + "");
                    holder.ktvProgress.setProgress(tariff.getCatvChannelsCount());
                } else {
                    holder.ktvCountView.setText("ні");
                }

                holder.dvbcProgress.setMax(MainActivity.tariffLimits.getDvbcChannels());
                if (tariff.hasDvbcChannelsCount()) {
                    holder.dvbcCountView.setText(tariff.getDvbcChannelsCount() == 0 ? "ні" : tariff.getDvbcChannelsCount() + "");
                    holder.dvbcProgress.setProgress(tariff.getDvbcChannelsCount());
                } else {
                    holder.dvbcCountView.setText("ні");
                }
            }

            // On the first server, a tariff without subscription ids is added directly and one
            // with ids opens the subscription dialog, and the tariff dialog stays open. Other
            // servers send a tariff change and close the dialog.
            holder.signUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ServerConfig.getServerUrl().equals("http://server-a.example/")) {
                        if (tariff.getSubscriptionIdList().isEmpty()) {
                            TariffManager.addSubscription((AppCompatActivity) AccountFragment.this.getActivity(), AccountFragment.this.getActivity().getApplicationContext(), AccountFragment.this.userToken, tariff.getId());
                        } else {
                            TariffManager.showSubscriptionsDialog((AppCompatActivity) AccountFragment.this.getActivity(), AccountFragment.this.getContext(), tariff, true);
                        }
                    } else {
                        TariffManager.sendTariffChange((AppCompatActivity) AccountFragment.this.getActivity(), AccountFragment.this.getActivity().getApplicationContext(), AccountFragment.this.userToken, tariff.getId());
                        AccountFragment.this.tariffDialog.dismiss();
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives zero items.
            return this.tariffs == null ? 0 : this.tariffs.size();
        }

        /**
         * Looks up every banner view once when the holder is created so binding only sets values.
         */
        private class TariffHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView priceView;
            private final TextView channelsCountView;
            private final TextView moviesCountView;
            private final TextView ktvCountView;
            private final TextView dvbcCountView;
            private final ProgressBar channelsProgress;
            private final ProgressBar moviesProgress;
            private final ProgressBar ktvProgress;
            private final ProgressBar dvbcProgress;
            private final Button signUpButton;

            TariffHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.tariff_title);
                // The price view uses the same id as the account cost view, but it is looked up
                // inside the banner, so the two do not clash.
                this.priceView = (TextView) itemView.findViewById(R.id.cost);
                this.channelsCountView = (TextView) itemView.findViewById(R.id.channels_count_number);
                this.moviesCountView = (TextView) itemView.findViewById(R.id.movies_count_number);
                this.ktvCountView = (TextView) itemView.findViewById(R.id.ktv_count_number);
                this.dvbcCountView = (TextView) itemView.findViewById(R.id.dvbc_count_number);
                this.channelsProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_channels);
                this.moviesProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_movies);
                this.ktvProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_ktv);
                this.dvbcProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_dvbc);
                this.signUpButton = (Button) itemView.findViewById(R.id.sign_up_button);
            }
        }
    }
}
