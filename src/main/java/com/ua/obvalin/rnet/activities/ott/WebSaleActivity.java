/*
 * Runs a web payment flow for a top-up, a tariff change or a subscription. launch() packs the
 * purchase details into intent extras and sets a static return flag. onCreate() copies those
 * extras into fields and TariffManager statics, then asks the backend for an invoice. When the
 * invoice arrives, startPayment() has the payment client create a payment with this activity as
 * its callback, and onResponse() opens the returned page in the WebView. WebPageClient watches
 * navigation and calls requestPayment() on reaching the success URL, which confirms the invoice
 * and applies the pending changes.
 */
package com.ua.obvalin.rnet.activities.ott;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.PatternsCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.torrovo.payments.callback.PaymentCallback;
import com.torrovo.payments.client.TorrovoClient;
import com.torrovo.payments.model.request.customer.info.TorrovoCustomer;
import com.torrovo.model.product.TorrovoProductSale;
import com.torrovo.model.payer.TorrovoPayerWebSale;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.model.PaymentInfo;
import com.ua.obvalin.rnet.model.PaymentResponse;
import com.ua.obvalin.rnet.model.SimpleResult;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class WebSaleActivity extends AppCompatActivity implements PaymentCallback {

    /**
     * Set from the "total" extra in onCreate. Being static, it can also be read by the static
     * requestPayment() for its confirmation toast.
     */
    private static float totalAmount;

    private ProgressBar progressBar;
    private TextView agreementView;
    private WebView webView;

    /**
     * Stays null until the invoice response arrives. WebPageClient matches each navigated URL
     * against it by prefix.
     */
    String successUrl;

    /**
     * Order number taken from the invoice response. It is passed as the order id to createPayment
     * and later to the status check.
     */
    int invoiceId;
    private String paymentDescription;
    /**
     * Auth token from the application. It is sent with both the invoice request and the status
     * check.
     */
    String sessionToken;

    String agreementText;

    /**
     * Static, so the value from the most recent launch() call applies to whichever instance
     * handles the back press.
     */
    private static boolean returnToMain;

    /**
     * The extra keys here must match those read in onCreate. tariff and subscription are read back
     * with getSerializableExtra.
     */
    public static void launch(float total, int tariffId, BillingServer.Tariff tariff, BillingServer.Subscription subscription,  Activity activity, boolean returnToMain, String agreement) {
        WebSaleActivity.returnToMain = returnToMain;

        Intent intent = new Intent(activity,WebSaleActivity.class);

        intent.putExtra("total",total);
        intent.putExtra("agreement",agreement);
        intent.putExtra("tariffId",tariffId);
        intent.putExtra("tariff",tariff);
        intent.putExtra("subscription",subscription);

        activity.startActivity(intent);
    }



    /**
     * Enqueues an asynchronous status query for the invoice; responses other than 200 are ignored.
     * On a true result it applies whatever is pending in the TariffManager statics. For example,
     * tariffCode 5 with no subscription leads only to sendTariffChange with code 5, while a
     * subscription with tariffCode 0 leads only to addSubscription.
     */
    public static void requestPayment(final String paymentToken, final int invoiceId, final Context context) {

        try {

            Call<SimpleResult> call = TariffManager.getPaymentStatusService().getPaymentStatus(paymentToken, invoiceId);
            call.enqueue(new Callback<SimpleResult>() {
                 @Override
                 public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                     if (response.code() == 200){
                         SimpleResult resp = response.body();

                         // A non-null error ends handling before the result flag is read, so no
                         // change is applied.
                         String error = resp.getError();
                         if (error != null) {
                             System.out.println(error);
                             return;
                         }
                         if (resp.isResult()) {
                             if (TariffManager.tariffCode > 0)
                                 TariffManager.sendTariffChange(null, context, paymentToken, TariffManager.tariffCode);

                             if (TariffManager.subscription != null)
                                 TariffManager.addSubscription((Activity) null, context, paymentToken, TariffManager.subscription.getId());

                             // Clears the discount flag and subscriptionCode, which requestInvoice
                             // set to the invoice id, so a later payment starts without them.
                             if (TariffManager.discountApplied) {
                                 TariffManager.discountApplied = false;
                                 TariffManager.subscriptionCode = 0;

                                 Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.balance_toped_up_for) +
                                         totalAmount + " " + AppUtils.getLocalizedResources(context).getString(R.string.hrn_with_dot), Toast.LENGTH_SHORT).show();
                             }

                         } else {
                             System.out.println(" wrong st");
                         }

                     }
                 }

                 @Override
                 public void onFailure(Call<SimpleResult> call, Throwable t) {
                     // A network failure only shows a localized toast; the status is not queried
                     // again.
                     Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                 }
            });


        } catch (Exception ex) {
            // Catches only exceptions thrown while building or enqueueing the call; the callbacks
            // run later, outside this try.
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    public static boolean isValidUrl(String url) {
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return PatternsCompat.WEB_URL.matcher(url).matches();
    }

    private void startPayment() {
        // Called from the invoice network callback, so the toast, progress bar and payment call
        // are posted to the UI thread.
        AppUtils.runOnUiThread(new Runnable() {
            public void run() {

                // String.valueOf turns a null successUrl into text, so a missing URL fails the
                // check instead of being passed on as null.
                String url = String.valueOf(successUrl);
                if(!isValidUrl(url)){
                    Toast.makeText(WebSaleActivity.this, "Invalid success url", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A single sale position carries the full amount and description, in UAH and
                // marked recurring.
                List<TorrovoProductSale> positions = new ArrayList<>();
                TorrovoProductSale position = new TorrovoProductSale(totalAmount, paymentDescription);
                position.setCurrencyCode("UAH");
                position.setRecurring(true);

                positions.add(position);

                // payer stays null for shorter ids. For example, account id 501234567 yields phone
                // "380501234567".
                TorrovoPayerWebSale payer = null;
                // the payer phone is only sent for account ids long enough to be phone numbers
                if (TariffManager.userInfo.getAccountId() > 99999999L) {
                    payer = new TorrovoPayerWebSale.Builder()
                            .phone("380" + TariffManager.userInfo.getAccountId()).build();
                }
                // The customer id is the account id written as a decimal string.
                TorrovoCustomer customer = new TorrovoCustomer.Builder().type("mobile").id(String.valueOf(TariffManager.userInfo.getAccountId())).country("UK").build();

                // The progress bar stays visible until onResponse or onFailure hides it.
                showProgress();
                TorrovoClient.Payments.getInstance().createPayment(positions, url, String.valueOf(invoiceId), payer, customer, WebSaleActivity.this);
            }
        });


    }

    /**
     * Posts the session token, amount, "mobile" and the description. On a 200 with no error, it
     * stores the order and success URL, then starts the payment. A 403 or 500 is only printed.
     */
    private void requestInvoice() {
        try {

            Call<PaymentResponse> call = TariffManager.getPaymentCreateService().createPayment(sessionToken, totalAmount, "mobile", paymentDescription);
            call.enqueue(new Callback<PaymentResponse>() {
                public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {

                    if (response.code() == 200){
                        PaymentResponse resp = response.body();

                        String error = resp.getError();
                        if (error != null) {
                            System.out.println(error);
                            return;
                        }
                        PaymentInfo paymentInfo = resp.getResult();
                        String data = paymentInfo.getData();
                        String key = paymentInfo.getKey();
                        // Must be set before startPayment(), which sends it, and before
                        // requestPayment(), which checks it later.
                        invoiceId = paymentInfo.getOrder();
                        // Saved in TariffManager as well, so the value outlives this activity's
                        // fields.
                        TariffManager.subscriptionCode = invoiceId;
                        String payment = paymentInfo.getPayment();
                        String sign = paymentInfo.getSign();
                        // The success URL is stored before startPayment() validates it.
                        successUrl = paymentInfo.getUrl();
                        System.out.println(data + " " + key + " " + invoiceId + " " + payment + " " + sign + " " + successUrl);
                        startPayment();


                        hideProgress();


                    } else if( response.code() == 403){
                        System.out.println("error No Auth");
                    }else if( response.code() == 500){
                        System.out.println("error = " + String.valueOf(response.body()));
                    }

                }

                // Shows the same localized failure toast as the status check.
                public void onFailure(Call<PaymentResponse> call, Throwable t) {
                    Toast.makeText(WebSaleActivity.this, AppUtils.getLocalizedResources(WebSaleActivity.this).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                }
            });


        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

    }

    private void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Payment-client callback. It loads the URL of the request behind the raw HTTP response, which
     * opens the payment page in the WebView on the UI thread.
     */
    @Override
    public void onResponse(Call<String> call, final Response<String> response) {
        AppUtils.runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                Log.d("Response: ", response.toString());
                webView.loadUrl(response.raw().request().url().toString());
            }
        });
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Hides the progress bar and shows the failure message in a long toast.
        hideProgress();
        Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
        System.out.println(t.getMessage());
    }

    @Override
    public void onBackPressed() {
        // When launched with returnToMain, opens MainActivity before the default back handling
        // finishes this screen.
        if (returnToMain) startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_sale);

        AppUtils.runOnUiThread(new Runnable() {
            public void run() {

                sessionToken = ((MainApplication) getApplicationContext()).getAuthToken();

                Intent intent = getIntent();
                // A missing "total" extra gives an amount of 0.
                totalAmount = intent.getFloatExtra("total", 0);
                agreementText = intent.getStringExtra("agreement");

                agreementView = (TextView) findViewById(R.id.agreement_text_view);
                agreementView.setText(agreementText);

                // Written into TariffManager statics so the static requestPayment() can read them
                // after the gateway redirect.
                TariffManager.tariffCode = intent.getIntExtra("tariffId", 0);
                TariffManager.tariff = (BillingServer.Tariff) intent.getSerializableExtra("tariff");
                TariffManager.subscription = (BillingServer.Subscription) intent.getSerializableExtra("subscription");

                // Later assignments win. discountApplied gives the top-up text, then a
                // subscription, then tariffCode > 0, then the default top-up. For example,
                // tariffCode 3 with a subscription and no discount gives the subscription text
                // with its name.
                paymentDescription = AppUtils.getLocalizedResources(WebSaleActivity.this).getString(R.string.balance_top_up);
                if (TariffManager.tariffCode > 0)
                    paymentDescription = AppUtils.getLocalizedResources(WebSaleActivity.this).getString(R.string.change_tariff_payment);

                if (TariffManager.subscription != null)
                    paymentDescription = AppUtils.getLocalizedResources(WebSaleActivity.this).getString(R.string.add_subscription) + " " + TariffManager.subscription.getName();

                if (TariffManager.discountApplied) paymentDescription = AppUtils.getLocalizedResources(WebSaleActivity.this).getString(R.string.balance_top_up);


                // The progress bar has to be found before showProgress(), which uses it.
                progressBar = (ProgressBar) findViewById(R.id.progress_bar);

                showProgress();

                // The WebView is looked up after the request is enqueued. It is used only once the
                // payment callback or a navigation arrives.
                requestInvoice();

                webView = (WebView) findViewById(R.id.webView);

                webView.setWebViewClient(new WebPageClient());
                webView.setScrollbarFadingEnabled(true);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);

                // File and file-URL access are turned off, while JavaScript, DOM storage and
                // database storage are turned on for the loaded pages.
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(false);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setGeolocationEnabled(true); // enable geo
                webView.getSettings().getUserAgentString();
                webView.getSettings().setDatabaseEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);


                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // setUseWideViewPort is called twice, and the later true call is the one in
                // effect. Together with overview mode and an initial scale of 1, pages load fitted
                // to the view width.
                webView.setInitialScale(1);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setSupportZoom(true);


                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);


            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainApplication app = (MainApplication)getApplicationContext();
        app.refreshSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Keeps navigation inside this WebView and shows progress while each page loads.
     */
    public class WebPageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The progress bar is shown for each intercepted navigation and hidden again in
            // onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
            // The gateway returns the browser to successUrl when it is done; requestPayment() then
            // asks whether the invoice was paid.
            if (successUrl != null && url.startsWith(successUrl)) requestPayment(sessionToken, invoiceId, WebSaleActivity.this);

            // Returning true after loading the URL itself keeps every page, including the success
            // URL, inside this WebView while the status check runs separately.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // Hides the progress bar after every page finishes, not only the payment page.
            progressBar.setVisibility(View.GONE);
        }
    }

}
