/*
 * Drives the tariff and subscription change flows of the client and hands out Retrofit service
 * proxies for the billing, tariff and protobuf BillingServerService endpoints. A typical flow asks
 * the server whether a change is possible, shows a dialog built from the returned status and
 * message, and on confirmation sends the change or opens a payment screen. Success resets the
 * session, clears the application cache and restarts at AuthActivity. The dialogs and the current
 * user info live in static fields, so every caller shares them. Most network callbacks come back
 * through AppUtils.runOnUiThread, which is what lets them show toasts and dialogs directly.
 */
package com.ua.obvalin.rnet.api2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.activities.common.AuthActivity;
import com.ua.obvalin.rnet.activities.common.BrowserActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.ott.WebSaleActivity;
import com.ua.obvalin.rnet.adapters.SubscriptionAdapter;
import com.ua.obvalin.rnet.model.BooleanResult;
import com.ua.obvalin.rnet.model.ChangeAbilityResult;
import com.ua.obvalin.rnet.model.CardsResult;
import com.ua.obvalin.rnet.model.PaymentCheck;
import com.ua.obvalin.rnet.model.PaymentCheckResponse;
import com.ua.obvalin.rnet.model.PaymentResponse;
import com.ua.obvalin.rnet.model.SimpleResult;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer.GetChannelPackagesRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.GetChannelPackagesResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.GetSubscriptionsRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.GetSubscriptionsResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsOffersRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsOffersResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.LogoutRequest;
import com.ua.obvalin.tv_client.proto.BillingServer.LogoutResponse;
import com.ua.obvalin.tv_client.proto.BillingServer.Subscription;
import com.ua.obvalin.tv_client.proto.BillingServer.Tariff;
import com.ua.obvalin.tv_client.proto.UserInfoProto.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Every member is static, so two screens that run flows at the same time read and overwrite the
 * same fields, including the dialog references and userInfo.
 */
public class TariffManager {
    // Sent as "force_change" with every tariff change request.
    public static int forceChange = 1;
    public static Subscription subscription;
    public static int subscriptionCode;
    public static Tariff tariff;
    public static boolean discountApplied;
    public static int tariffCode;
    /**
     * Must be set before filterTariffs runs with an empty MainActivity.channelIds, and before the
     * first-month offer's pay button is pressed. Both read it without a null check: getCost,
     * getCompanyId and getAccountId.
     */
    public static UserInfo userInfo;
    /**
     * Holds at most one blocking dialog at a time. showBlockingDialog replaces the reference
     * without dismissing any earlier dialog. dismissBlockingDialog clears the reference even when
     * it skips the dismiss.
     */
    private static AlertDialog blockingDialog;
    /**
     * Set by showSubscriptionsDialog and dismissed only through dismissProgressDialog. A later
     * showSubscriptionsDialog call overwrites the reference.
     */
    private static AlertDialog progressDialog;

    /**
     * Each request builder below wraps only the auth token. The result goes to the matching
     * protobuf service, whose method takes it as the POST body.
     */
    public static GetTariffsRequest buildTariffsRequest(String auth) {
        return GetTariffsRequest.newBuilder().setAuth(auth).build();
    }

    public static GetChannelPackagesRequest buildChannelPackagesRequest(String auth) {
        return GetChannelPackagesRequest.newBuilder().setAuth(auth).build();
    }

    public static GetTariffsOffersRequest buildTariffsOffersRequest(String auth) {
        return GetTariffsOffersRequest.newBuilder().setAuth(auth).build();
    }

    public static LogoutRequest buildLogoutRequest(String auth) {
        return LogoutRequest.newBuilder().setAuth(auth).build();
    }

    public static GetSubscriptionsRequest buildSubscriptionsRequest(String auth) {
        return GetSubscriptionsRequest.newBuilder().setAuth(auth).build();
    }

    /**
     * The protobuf BillingServerService proxies use the shared client from AppUtils.getApiClient.
     * The form-encoded billing proxies get a freshly built Retrofit instead.
     */
    public static TariffsService getTariffsService() {
        return AppUtils.getApiClient().create(TariffsService.class);
    }

    public static ChannelPackagesService getChannelPackagesService() {
        return AppUtils.getApiClient().create(ChannelPackagesService.class);
    }

    public static TariffsOffersService getTariffsOffersService() {
        return AppUtils.getApiClient().create(TariffsOffersService.class);
    }

    /**
     * Builds a new billing Retrofit on every call, so holding on to a proxy avoids rebuilding the
     * converters and the executor each time.
     */
    public static ChangeAbilityService getCheckChangeAbilityService() {
        return buildBillingRetrofit().create(ChangeAbilityService.class);
    }

    public static SubscriptionChangeAbilityService getCheckChangeAbilityForSubscriptionService() {
        return buildBillingRetrofit().create(SubscriptionChangeAbilityService.class);
    }

    public static AddSubscriptionService getAddSubscriptionService() {
        return buildBillingRetrofit().create(AddSubscriptionService.class);
    }

    public static TariffChangeService getTariffChangeService() {
        return buildBillingRetrofit().create(TariffChangeService.class);
    }

    public static PaymentStatusService getPaymentStatusService() {
        return buildBillingRetrofit().create(PaymentStatusService.class);
    }

    public static PaymentCreateService getPaymentCreateService() {
        return buildBillingRetrofit().create(PaymentCreateService.class);
    }

    public static SubscriptionsService getSubscriptionsService() {
        return AppUtils.getApiClient().create(SubscriptionsService.class);
    }

    public static LogoutService getLogoutService() {
        return AppUtils.getApiClient().create(LogoutService.class);
    }

    public static CardDeleteService getCardDeleteService() {
        return buildBillingRetrofit().create(CardDeleteService.class);
    }

    public static CardListService getCardListService() {
        return buildBillingRetrofit().create(CardListService.class);
    }

    /**
     * Asks the billing API whether the given tariff subscription can be added and shows the
     * resulting dialog. Only the IDs of tariff and subscription are sent. The objects themselves
     * are passed on to showAddSubscriptionDialog for labels, prices and the payment launch.
     */
    public static void checkSubscriptionChange(final AppCompatActivity activity, final Context context, final String auth, final Tariff tariff, final Subscription subscription) {
        try {
            getCheckChangeAbilityForSubscriptionService().checkChangeAbilityForSubscription(auth, tariff.getId(), subscription.getId()).enqueue(new Callback<PaymentCheckResponse>() {
                @Override
                public void onResponse(Call<PaymentCheckResponse> call, Response<PaymentCheckResponse> response) {
                    // Two cases take the failure toast: an HTTP error with no parsed body, or a
                    // body whose result is null. Only a non-null PaymentCheck reaches the dialog.
                    PaymentCheckResponse body = response.body();
                    PaymentCheck paymentCheck = null;
                    if (body != null) {
                        System.out.println(body.toString());
                        paymentCheck = body.getResult();
                    }
                    if (paymentCheck == null) {
                        Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showAddSubscriptionDialog(activity, context, paymentCheck, auth, tariff, subscription);
                }

                @Override
                public void onFailure(Call<PaymentCheckResponse> call, Throwable th) {
                    Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                    System.out.println(th.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts the first-month-offer check against the tariff API and returns right away. The return
     * value is true on both the normal and the exception path, so it never reports whether the
     * request succeeded.
     */
    public static boolean checkTariffChange(final AppCompatActivity activity, final Context context, final String auth, final int tariffId) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("Check change tariff"));
            // This endpoint answers with raw JSON, read by hand. The request uses ResponseBody
            // rather than a Gson model type.
            getCheckChangeTariffService().checkChangeTariff(auth, tariffId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        StringBuilder sb = new StringBuilder();
                        // Lines are joined without separators. That is harmless for JSON, but it
                        // would merge lines of any multi-line text value.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                        try {
                            while (true) {
                                String readLine = bufferedReader.readLine();
                                if (readLine == null) {
                                    break;
                                }
                                sb.append(readLine);
                            }
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            // A response without "result" is ignored silently, with no toast.
                            if (jsonObject.has("result")) {
                                String result = jsonObject.getString("result");
                                char resultIndex = '\uffff';
                                int hashCode = result.hashCode();
                                if (hashCode != -579715929) {
                                    if (hashCode == 2524) {
                                        if (result.equals("OK")) {
                                            resultIndex = 0;
                                        }
                                    }
                                } else if (result.equals("No Auth")) {
                                    resultIndex = 1;
                                }
                                // The dialog appears only when "possible", "status_id" and
                                // "message" are all present. If any of them is missing, nothing is
                                // shown.
                                if (resultIndex == 0 && jsonObject.has("possible")) {
                                    boolean possible = jsonObject.getBoolean("possible");
                                    if (jsonObject.has("status_id")) {
                                        int statusId = jsonObject.getInt("status_id");
                                        if (jsonObject.has("message")) {
                                            showFirstMonthOfferDialog(activity, context, jsonObject.getString("message"), statusId, possible, auth, tariffId);
                                        }
                                    }
                                }
                            }
                        } catch (IOException | JSONException e) {
                            // A read or JSON parse error is only printed. The user sees nothing,
                            // unlike onFailure, which shows a toast.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable th) {
                    Toast.makeText(context, R.string.request_failure_message, Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Sends the actual tariff change to the tariff API after the user accepts the first-month
     * offer. On an "OK" result it shows a hard-coded toast and resets the session. It does not
     * clear the cache or restart AuthActivity, unlike sendTariffChange.
     */
    private static void scheduleTariffChange(final Context context, String auth, int tariffId) {
        try {
            getChangeTariffByNameService().changeTariffByName(auth, tariffId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    StringBuilder sb = new StringBuilder();
                    if (response.body() != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                        try {
                            while (true) {
                                String readLine = bufferedReader.readLine();
                                if (readLine == null) {
                                    break;
                                }
                                sb.append(readLine);
                            }
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            // As in checkTariffChange, only a result of "OK" (index 0) has an
                            // effect. "No Auth", other values, a missing key and parse errors end
                            // silently.
                            if (jsonObject.has("result")) {
                                String result = jsonObject.getString("result");
                                char resultIndex = '\uffff';
                                int hashCode = result.hashCode();
                                if (hashCode != -579715929) {
                                    if (hashCode == 2524) {
                                        if (result.equals("OK")) {
                                            resultIndex = 0;
                                        }
                                    }
                                } else if (result.equals("No Auth")) {
                                    resultIndex = 1;
                                }
                                if (resultIndex == 0) {
                                    Toast.makeText(context, "Тариф будет изменен в течении 5 минут", Toast.LENGTH_SHORT).show();
                                    AppUtils.resetSession();
                                }
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable th) {
                    Toast.makeText(context, R.string.request_failure_message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the add-subscription dialog from a PaymentCheck. Status 3 means payment is needed:
     * the server message is then replaced by a local "pay" text with the amount from getSumPay.
     * With possible true, Yes calls addSubscription. With possible false, status 3 gets a Pay
     * button that launches WebSaleActivity, and any other status only gets OK.
     */
    private static void showAddSubscriptionDialog(final AppCompatActivity activity, final Context context, final PaymentCheck paymentCheck, final String auth, final Tariff tariff, final Subscription subscription) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message = paymentCheck.getMessage();
        Spannable spannableString = new SpannableString(message);
        int statusId = paymentCheck.getResult();
        boolean possible = paymentCheck.getPossible();
        int duration = subscription.getDuration();
        String agreement = "";
        // For status 3, the agreement text built here is passed to WebSaleActivity. For other
        // statuses it stays empty.
        if (statusId == 3) {
            int amount = paymentCheck.getSumPay();
            // The amount comes from getSumPay, not from the message digits as in
            // showTariffChangeDialog. For example, a sumPay of 150 gives the pay text followed by
            // "150" and the hrn_with_dot string.
            String payText = AppUtils.getLocalizedResources(context).getString(R.string.pay_to_add_subscription) + String.valueOf(amount) + " " + AppUtils.getLocalizedResources(context).getString(R.string.hrn_with_dot);
            Spannable paySpannable = new SpannableString(payText);
            StringBuilder sb = new StringBuilder();
            sb.append(AppUtils.getLocalizedResources(context).getString(R.string.subscription_agreement));
            sb.append(" \" ");
            sb.append(tariff.getName());
            sb.append(" \" ");
            sb.append(AppUtils.getLocalizedResources(context).getString(R.string.for__));
            sb.append(duration);
            sb.append(" ");
            // The months string is used only when duration is exactly 3. Every other duration, for
            // example 1 or 6, gets monthss.
            sb.append(duration == 3 ? AppUtils.getLocalizedResources(context).getString(R.string.months) : AppUtils.getLocalizedResources(context).getString(R.string.monthss));
            sb.append(AppUtils.getLocalizedResources(context).getString(R.string.you_can_always_cancel_autopayment_for_subs));
            agreement = sb.toString();
            // The three spans start at paySpannable.length(), and paySpannable holds the same text
            // as styledPaySpannable. Their start equals the end of the text.
            Spannable styledPaySpannable = new SpannableString(payText);
            styledPaySpannable.setSpan(new StyleSpan(Typeface.ITALIC), paySpannable.length(), styledPaySpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledPaySpannable.setSpan(new ForegroundColorSpan(Color.RED), paySpannable.length(), styledPaySpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledPaySpannable.setSpan(new RelativeSizeSpan(0.8f), paySpannable.length(), styledPaySpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString = styledPaySpannable;
        }
        String costText = AppUtils.getLocalizedResources(context).getString(R.string.cost_of_subscription) + "\" " + tariff.getName() + " \" " + AppUtils.getLocalizedResources(context).getString(R.string.for__) + duration + " " + (duration == 3 ? AppUtils.getLocalizedResources(context).getString(R.string.months) : AppUtils.getLocalizedResources(context).getString(R.string.monthss)) + AppUtils.getLocalizedResources(context).getString(R.string.with_discount) + subscription.getDiscountPrice() + " " + AppUtils.getLocalizedResources(context).getString(R.string.grn);
        builder.setTitle(AppUtils.getLocalizedResources(context).getString(R.string.add_subscription));
        builder.setMessage(spannableString);
        builder.setCancelable(true);
        // The branches are chosen by possible first and statusId second. When possible is true,
        // statusId only affects the message text, not the buttons.
        if (!possible) {
            if (statusId == 3) {
                final String saleAgreement = agreement;
                builder.setPositiveButton(AppUtils.getLocalizedResources(context).getString(R.string.pay), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // tariffId 0 and the non-null tariff and subscription tell WebSaleActivity
                        // this is a subscription purchase. showTariffChangeDialog passes the
                        // opposite combination: a real tariffId with null tariff and subscription.
                        WebSaleActivity.launch(paymentCheck.getSumPay().intValue(), 0, tariff, subscription, activity, false, saleAgreement);
                    }
                });
            } else {
                builder.setPositiveButton(AppUtils.getLocalizedResources(context).getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
            }
        } else {
            builder.setPositiveButton(AppUtils.getLocalizedResources(context).getString(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Confirming starts addSubscription with this dialog's activity, so the
                    // blocking dialog is shown over it.
                    addSubscription(activity, context, auth, subscription.getId());
                }
            });
            builder.setNegativeButton(AppUtils.getLocalizedResources(context).getString(R.string.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Asks the billing API whether the account can switch to tariffId and passes the message,
     * status and possible flag on to showTariffChangeDialog. A missing body or a null result only
     * shows the failure toast.
     */
    public static void checkTariffChangeAbility(final AppCompatActivity activity, final Context context, final String auth, final int tariffId) {
        try {
            System.out.println("ПРОВЕРЯЕМ ВОЗМОЖНОСТЬ СМЕНЫ ТАРИФА ID " + tariffId);
            getCheckChangeAbilityService().checkChangeAbility(auth, tariffId).enqueue(new Callback<PaymentCheckResponse>() {
                @Override
                public void onResponse(Call<PaymentCheckResponse> call, Response<PaymentCheckResponse> response) {
                    PaymentCheckResponse body = response.body();
                    PaymentCheck paymentCheck = null;
                    if (body != null) {
                        System.out.println(body.toString());
                        paymentCheck = body.getResult();
                    }
                    if (paymentCheck == null) {
                        Toast.makeText(activity, AppUtils.getLocalizedResources(activity).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getResult and getPossible are boxed values unboxed here, so a response
                    // carrying a message but no status or possible flag cannot reach the dialog.
                    showTariffChangeDialog(activity, context, paymentCheck.getMessage(), paymentCheck.getResult().intValue(), paymentCheck.getPossible().booleanValue(), auth, tariffId);
                }

                @Override
                public void onFailure(Call<PaymentCheckResponse> call, Throwable th) {
                    Toast.makeText(activity, AppUtils.getLocalizedResources(activity).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                    System.out.println(th.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows the change-tariff dialog for a status from the check endpoint. Status 3 means payment
     * is due, with the amount read from the digits of the server message. When payment is due or
     * the change is possible, the price of the tariff's next tariff is appended from
     * MainActivity.tariffs.
     */
    public static void showTariffChangeDialog(final AppCompatActivity activity, final Context context, final String message, final int statusId, boolean possible, final String auth, final int tariffId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Spannable spannableString = new SpannableString(message);
        if (statusId == 3) {
            // Precondition: the message must contain at least one digit. All digits anywhere in it
            // are joined into a single number, so "to pay 150" gives 150. A message without digits
            // makes parseInt throw, and the dialog is never shown.
            int amount = Integer.parseInt(message.replaceAll("[^0-9]", ""));
            String payText = AppUtils.getLocalizedResources(activity).getString(R.string.pay_to_change_tariff) + String.valueOf(amount) + " " + AppUtils.getLocalizedResources(activity).getString(R.string.hrn_with_dot);
            spannableString = new SpannableString(payText);
        }
        String agreement = "";
        // Status 3 or possible true adds the two-price breakdown. Because this branch parses
        // message digits as well, a possible change also needs a message that contains digits.
        if (statusId == 3 || possible) {
            int tariffIndex = 0;
            while (true) {
                // This is a linear search for tariffId in MainActivity.tariffs, followed by a
                // second search for that tariff's next tariff ID. If either search finds nothing,
                // the message and agreement stay as they were.
                if (tariffIndex >= MainActivity.tariffs.size()) {
                    break;
                }
                Tariff tariff = MainActivity.tariffs.get(tariffIndex);
                if (tariff.getId() == tariffId) {
                    int nextIndex = 0;
                    while (true) {
                        if (nextIndex >= MainActivity.tariffs.size()) {
                            break;
                        }
                        Tariff nextTariff = MainActivity.tariffs.get(nextIndex);
                        if (nextTariff.getId() == tariff.getNextTariffId()) {
                            int price = nextTariff.getPrice();
                            // The current-month cost is parsed again from the server message, not
                            // taken from the status-3 amount above, though both come from the same
                            // digits. For example, "due 99" with a next-tariff price of 120
                            // appends the current-month label, 99, the next-months label, 120, the
                            // hrn_month string and a dot.
                            int currentMonthCost = Integer.parseInt(message.replaceAll("[^0-9]", ""));
                            StringBuilder sb = new StringBuilder();
                            sb.append(spannableString.toString());
                            sb.append("\n\n");
                            sb.append(AppUtils.getLocalizedResources(activity).getString(R.string.cost_of_current_month));
                            sb.append(currentMonthCost);
                            sb.append(AppUtils.getLocalizedResources(activity).getString(R.string.cost_of_next_ones));
                            sb.append(String.valueOf(price));
                            sb.append(" ");
                            sb.append(AppUtils.getLocalizedResources(activity).getString(R.string.hrn_month));
                            sb.append(".");
                            StringBuilder agreementBuilder = new StringBuilder();
                            agreementBuilder.append(AppUtils.getLocalizedResources(activity).getString(R.string.pay_agreement));
                            agreementBuilder.append(" ");
                            agreementBuilder.append(String.valueOf(price));
                            agreementBuilder.append(AppUtils.getLocalizedResources(activity).getString(R.string.you_can_always_cancel_autopayment));
                            agreement = agreementBuilder.toString();
                            Spannable detailedSpannable = new SpannableString(sb.toString());
                            // The spans cover only the appended breakdown, from the end of the
                            // original text to the end. The server message keeps its normal style,
                            // while the added lines are italic, red and 0.8 size.
                            detailedSpannable.setSpan(new StyleSpan(Typeface.ITALIC), spannableString.length(), detailedSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            detailedSpannable.setSpan(new ForegroundColorSpan(Color.RED), spannableString.length(), detailedSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            detailedSpannable.setSpan(new RelativeSizeSpan(0.8f), spannableString.length(), detailedSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString = detailedSpannable;
                            break;
                        }
                        nextIndex++;
                    }
                    break;
                } else {
                    tariffIndex++;
                }
            }
        }
        builder.setTitle(AppUtils.getLocalizedResources(context).getString(R.string.change_tariff));
        builder.setMessage(spannableString);
        builder.setCancelable(true);
        if (!possible) {
            // Statuses 1, 2, 4 and 7 get a plain OK. Status 3 gets Pay. Any other status with
            // possible false gets no button, and the user can only cancel the dialog.
            if (statusId == 1 || statusId == 2 || statusId == 4 || statusId == 7) {
                builder.setPositiveButton(AppUtils.getLocalizedResources(activity).getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
            } else if (statusId == 3) {
                final String saleAgreement = agreement;
                OnClickListener payListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The amount is parsed from the message again when the button is clicked.
                        // WebSaleActivity gets the tariffId with null tariff and subscription,
                        // marking a tariff change rather than a subscription purchase.
                        WebSaleActivity.launch(Integer.parseInt(message.replaceAll("[^0-9]", "")), tariffId, null, null, activity, false, saleAgreement);
                    }
                };
                builder.setPositiveButton(AppUtils.getLocalizedResources(activity).getString(R.string.pay), payListener);
            }
        } else {
            builder.setPositiveButton(AppUtils.getLocalizedResources(activity).getString(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Yes calls sendTariffChange, which shows the blocking dialog, sends
                    // force_change from forceChange and restarts at AuthActivity on success.
                    sendTariffChange(activity, context, auth, tariffId);
                }
            });
            builder.setNegativeButton(AppUtils.getLocalizedResources(activity).getString(R.string.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Shows the dialog for the tariff-API check in checkTariffChange, with hard-coded button
     * labels. Yes goes to scheduleTariffChange. Pay opens a payment page in BrowserActivity
     * instead of WebSaleActivity.
     */
    private static void showFirstMonthOfferDialog(final AppCompatActivity activity, final Context context, final String message, final int statusId, boolean possible, final String auth, final int tariffId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Spannable spannableString = new SpannableString(message);
        int tariffIndex = 0;
        while (true) {
            if (tariffIndex < MainActivity.tariffs.size()) {
                Tariff tariff = MainActivity.tariffs.get(tariffIndex);
                if (tariff.getId() == tariffId) {
                    // The note about the first month and the following months is added only when
                    // the chosen tariff's price is exactly 1 and its next tariff is found. Any
                    // other price shows the server message alone.
                    if (tariff.getPrice() == 1) {
                        int nextIndex = 0;
                        while (true) {
                            if (nextIndex >= MainActivity.tariffs.size()) {
                                break;
                            }
                            Tariff nextTariff = MainActivity.tariffs.get(nextIndex);
                            if (nextTariff.getId() == tariff.getNextTariffId()) {
                                int price = nextTariff.getPrice();
                                StringBuilder sb = new StringBuilder();
                                sb.append(spannableString.toString());
                                // The appended line names a fixed first-month price and then the
                                // next tariff's price. For example, a next price of 120 gives the
                                // fixed text, then "120", then " грн/міс.".
                                sb.append("\n\nВартість 1го місяця - 1грн. Наступних - ");
                                sb.append(String.valueOf(price));
                                sb.append(" грн/міс.");
                                spannableString = new SpannableString(sb.toString());
                                // The spans start at message.length(), so only the appended lines
                                // are italic, red and smaller.
                                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), message.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new ForegroundColorSpan(Color.RED), message.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new RelativeSizeSpan(0.8f), message.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            }
                            nextIndex++;
                        }
                    }
                    break;
                } else {
                    tariffIndex++;
                }
            } else {
                break;
            }
        }
        builder.setTitle(R.string.change_tariff);
        builder.setMessage(spannableString);
        builder.setCancelable(true);
        if (!possible) {
            // The status handling matches showTariffChangeDialog. Statuses 1, 2, 4 and 7 get OK,
            // status 3 gets a pay button, and any other status with possible false gets no button.
            if (statusId == 1 || statusId == 2 || statusId == 4 || statusId == 7) {
                builder.setPositiveButton("Ок", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
            } else if (statusId == 3) {
                builder.setPositiveButton("Оплатить", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // As elsewhere, the amount is every digit in the message joined into one
                        // number. The message must contain at least one digit, or parseInt throws
                        // when the button is clicked.
                        int amount = Integer.parseInt(message.replaceAll("[^0-9]", ""));
                        Intent intent = new Intent(context, BrowserActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is set because the intent is started from
                        // context, which need not be an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        StringBuilder sb = new StringBuilder();
                        // Company ID 5 selects the pay_link_grizli resource and any other ID
                        // selects pay_link_trinity. The query then gets account and amount. For
                        // example, account 42 and amount 150 give the base link plus
                        // "?account=42&amount=150".
                        sb.append(userInfo.getCompanyId() == 5 ? AppUtils.getLocalizedResources(context).getString(R.string.pay_link_grizli) : AppUtils.getLocalizedResources(context).getString(R.string.pay_link_trinity));
                        sb.append("?account=");
                        sb.append(userInfo.getAccountId());
                        sb.append("&amount=");
                        sb.append(amount);
                        intent.putExtra("site", sb.toString());
                        context.startActivity(intent);
                    }
                });
            }
        } else {
            builder.setPositiveButton("Так", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    scheduleTariffChange(context, auth, tariffId);
                }
            });
            builder.setNegativeButton("Ні", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Adds a subscription through the billing API while a non-cancelable dialog blocks input.
     * activity may be null; then no blocking dialog is shown, and the dismiss calls find none to
     * close.
     */
    public static void addSubscription(final Activity activity, final Context context, String auth, int subscriptionId) {
        try {
            if (activity != null) {
                showBlockingDialog(activity);
            }
            getAddSubscriptionService().addSubscription(auth, subscriptionId).enqueue(new Callback<ChangeAbilityResult>() {
                @Override
                public void onResponse(Call<ChangeAbilityResult> call, Response<ChangeAbilityResult> response) {
                    ChangeAbilityResult result = response.body();
                    if (result != null) {
                        // On success the session and the application cache are cleared.
                        // AuthActivity is then started with CLEAR_TASK and NEW_TASK, so the
                        // existing back stack is dropped and the user starts over at
                        // authentication.
                        if (result.getResult()) {
                            AppUtils.resetSession();
                            ((MainApplication) context.getApplicationContext()).clearCache();
                            Intent intent = new Intent(context, AuthActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } else {
                            // A false result keeps the current screen and only shows the error
                            // toast.
                            Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.error_while_add_subscription), Toast.LENGTH_SHORT).show();
                        }
                        // This dismiss runs only when a body was parsed. onFailure runs its own
                        // dismiss.
                        TariffManager.dismissBlockingDialog();
                    }
                }

                @Override
                public void onFailure(Call<ChangeAbilityResult> call, Throwable th) {
                    Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                    TariffManager.dismissBlockingDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern as addSubscription, but for a tariff change: the tariff/change form request
     * carries force_change from the static forceChange field.
     */
    public static void sendTariffChange(final Activity activity, final Context context, String auth, final int tariffId) {
        try {
            if (activity != null) {
                showBlockingDialog(activity);
            }
            getTariffChangeService().changeTariff(auth, tariffId, forceChange).enqueue(new Callback<BooleanResult>() {
                @Override
                public void onResponse(Call<BooleanResult> call, Response<BooleanResult> response) {
                    BooleanResult result = response.body();
                    if (result != null) {
                        // getResult is unboxed here. On true, the session and cache are reset and
                        // AuthActivity restarts with a cleared task, exactly as after adding a
                        // subscription.
                        if (result.getResult()) {
                            AppUtils.resetSession();
                            ((MainApplication) context.getApplicationContext()).clearCache();
                            Intent intent = new Intent(context, AuthActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.error_while_change_tariff), Toast.LENGTH_SHORT).show();
                        }
                        TariffManager.dismissBlockingDialog();
                    }
                }

                @Override
                public void onFailure(Call<BooleanResult> call, Throwable th) {
                    Toast.makeText(context, AppUtils.getLocalizedResources(context).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                    TariffManager.dismissBlockingDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The blocking dialog is non-cancelable, so Back and outside touches do not close it. Only
     * dismissBlockingDialog removes it, and only the two request callbacks call that.
     */
    private static void showBlockingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(R.layout.no_cancelable_alert_dialog);
        blockingDialog = builder.create();
        // show must run with an Activity context, which is why both callers skip it when activity
        // is null.
        blockingDialog.show();
    }

    /**
     * Dismisses the subscriptions dialog from showSubscriptionsDialog. The reference is kept, so a
     * repeated call dismisses the same dialog again.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private static void dismissBlockingDialog() {
        if (blockingDialog != null) {
            if (blockingDialog.isShowing()) {
                // The dialog's context is unwrapped to its base context to find the owning
                // Activity. The cast assumes getContext returns a ContextWrapper.
                Context context = ((ContextWrapper) blockingDialog.getContext()).getBaseContext();
                // Dismissing a dialog of a finishing activity would fail.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    blockingDialog.dismiss();
                }
            }
            // The reference is cleared whether or not the dialog was dismissed. A later call then
            // does nothing, and the next showBlockingDialog starts fresh.
            blockingDialog = null;
        }
    }

    /**
     * Returns a new list sorted by ascending price; the input list is not changed. When
     * MainActivity.channelIds is non-empty, a tariff is kept only if its ID is in that set.
     * Otherwise it must be visible, priced above 0 and priced above the user's current cost.
     */
    public static ArrayList<Tariff> filterTariffs(ArrayList<Tariff> tariffList, boolean unusedFlag) {
        int i;
        ArrayList<Tariff> filtered = new ArrayList<>();
        if (!MainActivity.channelIds.isEmpty()) {
            for (i = 0; i < tariffList.size(); i++) {
                if (MainActivity.channelIds.contains(tariffList.get(i).getId())) {
                    filtered.add(tariffList.get(i));
                }
            }
        } else {
            for (i = 0; i < tariffList.size(); i++) {
                // For example, with a user cost of 100 and tariffs priced 0, 80, 100 and 150 (none
                // hidden), only the 150 tariff is kept. A price equal to the cost is excluded.
                if (!tariffList.get(i).getHidden() && tariffList.get(i).getPrice() > 0 && tariffList.get(i).getPrice() > userInfo.getCost()) {
                    filtered.add(tariffList.get(i));
                }
            }
        }
        // The comparator boxes both prices and compares them, so equal prices compare as 0.
        // Collections.sort is stable, so those tariffs keep their filtered order.
        Collections.sort(filtered, new Comparator<Tariff>() {
            @Override
            public int compare(Tariff first, Tariff second) {
                return Integer.valueOf(first.getPrice()).compareTo(Integer.valueOf(second.getPrice()));
            }
        });
        return filtered;
    }

    /**
     * Opens a dialog listing the tariff's subscriptions, with an optional default entry first. The
     * dialog is stored in progressDialog so dismissProgressDialog can close it from elsewhere.
     */
    public static void showSubscriptionsDialog(AppCompatActivity activity, Context context, Tariff tariff, boolean addDefault) {
        progressDialog = new AlertDialog.Builder(context).setView(R.layout.subscriptions).create();
        progressDialog.setCanceledOnTouchOutside(true);
        // show runs before the findViewById calls because an AlertDialog's custom view is created
        // when it is shown. Looking the views up earlier would return null.
        progressDialog.show();
        ListView listView = (ListView) progressDialog.findViewById(R.id.subscriptions_listview);
        ((TextView) progressDialog.findViewById(R.id.tariff_name)).setText(AppUtils.getLocalizedResources(context).getString(R.string.tariff) + " \" " + tariff.getName() + " \"");
        TextView header = (TextView) progressDialog.findViewById(R.id.header);
        List<Subscription> subscriptions = AppUtils.getSubscriptions(tariff);
        // The default instance goes at index 0 of the list returned by AppUtils.getSubscriptions,
        // and the adapter also receives addDefault.
        if (addDefault) {
            subscriptions.add(0, Subscription.getDefaultInstance());
        }
        listView.setAdapter(new SubscriptionAdapter(activity, context, tariff, subscriptions, addDefault));
    }

    /**
     * Fills MainActivity.tariffImagesById from MainActivity.tariffs. A tariff is included only
     * when it has both an icon URL and a banner URL, and an existing entry for the same ID is
     * replaced.
     */
    public static void cacheTariffImages() {
        for (Tariff tariff : MainActivity.tariffs) {
            if (tariff.hasIconUrl() && tariff.hasBannerUrl()) {
                MainActivity.tariffImagesById.put(tariff.getId(), new TariffImages(tariff.getIconUrl(), tariff.getBannerUrl()));
            }
        }
    }

    /**
     * Both raw-JSON tariff services are built on a new tariff-API Retrofit per call.
     */
    private static CheckChangeTariffService getCheckChangeTariffService() {
        return buildTariffRetrofit().create(CheckChangeTariffService.class);
    }

    private static ChangeTariffByNameService getChangeTariffByNameService() {
        return buildTariffRetrofit().create(ChangeTariffByNameService.class);
    }

    /**
     * A new instance is built on every call, against the tariff API base URL rather than the one
     * used by AppUtils.getApiClient().
     */
    private static Retrofit buildTariffRetrofit() {
        // Retrofit tries converters in the order they are added. The scalars converter handles
        // String and primitive bodies, and the Gson converter handles the model types. The
        // callback executor routes every onResponse and onFailure through AppUtils.runOnUiThread,
        // which the toasts and dialogs in the callbacks rely on.
        return new Retrofit.Builder().baseUrl(ServerConfig.getTariffApiUrl()).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(AppUtils::runOnUiThread).build();
    }

    /**
     * Builds the billing client the same way as buildTariffRetrofit, but against the billing API
     * base URL.
     */
    private static Retrofit buildBillingRetrofit() {
        return new Retrofit.Builder().baseUrl(ServerConfig.getBillingApiUrl()).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(AppUtils::runOnUiThread).build();
    }

    /**
     * Form-posts the tariff ID to the tariff API's ChangeTariff. The reply is raw JSON, read by
     * scheduleTariffChange.
     */
    interface ChangeTariffByNameService {
        @FormUrlEncoded
        @POST("ChangeTariff")
        Call<ResponseBody> changeTariffByName(@Field("auth") String auth, @Field("tariff_id") int tariffId);
    }

    /**
     * Form-posts to CheckChangeTariff. checkTariffChange reads result, possible, status_id and
     * message from the raw JSON reply.
     */
    interface CheckChangeTariffService {
        @FormUrlEncoded
        @POST("CheckChangeTariff")
        Call<ResponseBody> checkChangeTariff(@Field("auth") String auth, @Field("tariff_id") int tariffId);
    }

    /**
     * The protobuf services below send the request message as the POST body through
     * AppUtils.getApiClient. The remaining form services post url-encoded fields to the billing
     * API.
     */
    public interface LogoutService {
        @POST("BillingServerService/Logout")
        Call<LogoutResponse> logout(@Body LogoutRequest logoutRequest);
    }

    public interface TariffsOffersService {
        @POST("BillingServerService/GetTariffsOffers")
        Call<GetTariffsOffersResponse> getTariffsOffers(@Body GetTariffsOffersRequest getTariffsOffersRequest);
    }

    public interface TariffsService {
        @POST("BillingServerService/GetTariffs")
        Call<GetTariffsResponse> getTariffs(@Body GetTariffsRequest getTariffsRequest);
    }

    /**
     * Holds the icon and banner URLs that cacheTariffImages stores per tariff ID. The fields start
     * as empty strings but are overwritten by the constructor.
     */
    public static class TariffImages {
        public String bannerUrl = "";
        public String iconUrl = "";

        public TariffImages(String iconUrl, String bannerUrl) {
            this.iconUrl = iconUrl;
            this.bannerUrl = bannerUrl;
        }
    }

    /**
     * Deletes a saved card by ID and reports success as a BooleanResult.
     */
    public interface CardDeleteService {
        @FormUrlEncoded
        @POST("card/delete")
        Call<BooleanResult> deleteCard(@Field("auth") String auth, @Field("card_id") int cardId);
    }

    /**
     * Lists the saved cards of the account identified by auth.
     */
    public interface CardListService {
        @FormUrlEncoded
        @POST("card/list")
        Call<CardsResult> listCards(@Field("auth") String auth);
    }

    /**
     * Posts to the same check_change_ability endpoint as SubscriptionChangeAbilityService, without
     * subscription_id. Used by checkTariffChangeAbility.
     */
    public interface ChangeAbilityService {
        @FormUrlEncoded
        @POST("tariff/check_change_ability")
        Call<PaymentCheckResponse> checkChangeAbility(@Field("auth") String auth, @Field("tariff_id") int tariffId);
    }

    /**
     * Adds subscription_id to the change-ability check. Used by checkSubscriptionChange, whose
     * PaymentCheck also supplies getSumPay.
     */
    public interface SubscriptionChangeAbilityService {
        @FormUrlEncoded
        @POST("tariff/check_change_ability")
        Call<PaymentCheckResponse> checkChangeAbilityForSubscription(@Field("auth") String auth, @Field("tariff_id") int tariffId, @Field("subscription_id") int subscriptionId);
    }

    /**
     * Creates a payment with a float sum plus platform and description fields sent as form values.
     */
    public interface PaymentCreateService {
        @FormUrlEncoded
        @POST("payment/create")
        Call<PaymentResponse> createPayment(@Field("auth") String auth, @Field("sum") float sum, @Field("platform") String platform, @Field("description") String description);
    }

    /**
     * force_change is sent as an int field; sendTariffChange always passes the static forceChange.
     */
    public interface TariffChangeService {
        @FormUrlEncoded
        @POST("tariff/change")
        Call<BooleanResult> changeTariff(@Field("auth") String auth, @Field("tariff_id") int tariffId, @Field("force_change") int forceChange);
    }

    /**
     * Fetches the channel packages, with the auth-only request from buildChannelPackagesRequest as
     * the body.
     */
    public interface ChannelPackagesService {
        @POST("BillingServerService/GetChannelPackages")
        Call<GetChannelPackagesResponse> getChannelPackages(@Body GetChannelPackagesRequest getChannelPackagesRequest);
    }

    /**
     * Looks up a payment's status by its order ID.
     */
    public interface PaymentStatusService {
        @FormUrlEncoded
        @POST("payment/get_status")
        Call<SimpleResult> getPaymentStatus(@Field("auth") String auth, @Field("order_id") int orderId);
    }

    /**
     * Used by addSubscription. A true result there triggers the session reset and the restart at
     * AuthActivity.
     */
    public interface AddSubscriptionService {
        @FormUrlEncoded
        @POST("tariff/add_subscription")
        Call<ChangeAbilityResult> addSubscription(@Field("auth") String auth, @Field("subscription_id") int subscriptionId);
    }

    /**
     * Fetches the account's subscriptions, with the auth-only request from
     * buildSubscriptionsRequest as the body.
     */
    public interface SubscriptionsService {
        @POST("BillingServerService/GetSubscriptions")
        Call<GetSubscriptionsResponse> getSubscriptions(@Body GetSubscriptionsRequest getSubscriptionsRequest);
    }
}
