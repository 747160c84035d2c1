/*
 * Drives the device's login screen: onCreate collects the Android ID and a MAC address, resolves
 * the server address, fetches the server's version, and then either forces an update prompt or
 * sends the first auth request. Every network call goes through AppUtils.sendRequestAsync with a
 * numeric request code, and every reply returns to onResponse, which casts the body by that code
 * and hands it to one handler. The authState integer is shared by the handlers, the text watchers
 * and onConfigurationChanged, and records which step the login is at. A known device gets a token
 * straight away; a WrongUser reply on one host starts a code transaction, in which two Handler
 * loops refresh the transaction and poll auth until a token arrives. Once a token arrives, user
 * info is requested and MainActivity is started, unless the account is blocked.
 */
package com.ua.obvalin.rnet.activities.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.AuthRequests;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.NetworkChangeListener;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.ServerResolver;
import com.ua.obvalin.rnet.UserInfoRequests;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.Auth;
import com.ua.obvalin.tv_client.proto.CodeAuth;
import com.ua.obvalin.tv_client.proto.StbFirmware;
import com.ua.obvalin.tv_client.proto.UserInfoProto;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for its own buttons and contact views, and as the ResponseListener
 * that every request sent from here reports back to.
 */
public class AuthActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    private Button registerButton;
    private Button getCodeButton;
    private MaskedEditText codeEditText;
    private MaskedEditText phoneEditText;
    private TextView phoneKsView;
    private TextView phoneMtsView;
    private TextView phoneLifeView;
    private TextView questionsView;
    private LinearLayout codesLayout;
    private TextView codeHeadView;
    private TextView codeDigit1View;
    private TextView codeDigit2View;
    private TextView codeDigit3View;
    private TextView codeDigit4View;

    /**
     * Read from Settings.Secure in onCreate and left null if that lookup throws; it is sent with
     * every auth and transaction-start request and stored on MainApplication.
     */
    private String androidId;
    /**
     * Chosen in onCreate from the Wi-Fi or WLAN source, then the Ethernet source, then the sysfs
     * source, moving on whenever a value is null, empty or in AppUtils.invalidMacs.
     */
    private String macAddress;

    /**
     * Set from the OK status of either an auth reply or a set-code reply, then used for the
     * user-info request and handed to MainApplication in enterMainScreen.
     */
    private String authToken;

    /**
     * Taken from the transaction-start reply and reused by the update loop, the set-phone request
     * and the set-code request; it stays 0 until a start reply arrives.
     */
    private int transactionId;

    /**
     * Kept so that onRequestPermissionsResult can still dial the chosen number after the
     * CALL_PHONE permission is granted.
     */
    private String selectedPhone;

    //transaction id is updated every minute
    private Handler transactionHandler;
    /**
     * Both are created in handleStartResponse; the task reposts itself until authState becomes
     * AUTH_STATE_OK, and cancelPendingChecks removes any pending run.
     */
    private Runnable transactionUpdateTask;

    //auth is polled every 5 seconds
    private Handler authPollHandler;
    /**
     * Created either in handleSetPhoneResponse or in the Code branch of handleStartResponse; each
     * run sends auth with requestMode 0 and reposts itself, stopping once authState is
     * AUTH_STATE_OK.
     */
    private Runnable authPollTask;

    /**
     * These three hold what was typed or shown while setContentView replaces every view in
     * onConfigurationChanged; they are written just before the layout is inflated again and read
     * just after.
     */
    private String savedPhone;
    private String savedCode;
    /**
     * The four displayed code digits joined together, for example "4821", which are split back
     * into single characters on restore.
     */
    private String savedCodeDigits;

    /**
     * Built once in initWatchers and attached only when the phone input or the code input is
     * shown.
     */
    private TextWatcher phoneWatcher;
    private TextWatcher codeWatcher;

    /**
     * The steps of the login flow; they are compared only for equality, never for order, so the
     * value 22 of AUTH_STATE_NEW_USER carries no ranking.
     */
    private static final int AUTH_STATE_INITIAL = 0;
    private static final int AUTH_STATE_VERIFY = 1;
    private static final int AUTH_STATE_NEED_PHONE = 2;
    private static final int AUTH_STATE_NEED_CODE = 3;
    private static final int AUTH_STATE_OK = 4;
    private static final int AUTH_STATE_NEW_USER = 22;

    /**
     * Moves from INITIAL to VERIFY on the first auth, to NEED_CODE or NEW_USER during a
     * transaction, and to OK once a token is held; both loops stop when it reaches OK.
     */
    private int authState = AUTH_STATE_INITIAL;

    /**
     * The manager is registered with the listener in onResume and unregistered in onDestroy; the
     * listener's only job is to copy each quality change into connectionQuality.
     */
    private ConnectionClassManager connectionClassManager;
    private ConnectionQualityListener connectionQualityListener;
    private ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;

    /**
     * Stays "1.0.0" when the version fetch fails or the reply has no newline after its first line;
     * it is compared against appVersionName before auth.
     */
    private String serverVersion = "1.0.0";

    /**
     * Set from the package info in onCreate, or null if the package lookup fails.
     */
    public static String appVersionName;
    /**
     * Assigned the library's shared sampler instance in onCreate.
     */
    public static DeviceBandwidthSampler bandwidthSampler;

    /**
     * Asks the resolver service for the server URL. Only a non-null body that contains "http"
     * replaces the host, the URL and the billing server; any other reply keeps the current
     * ServerConfig values. Both the success path and the failure path go on to fetchServerVersion,
     * so the version check and auth always follow.
     */
    private void fetchServerAddress() {
        ServerResolver.getServerService().getServerAddress()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        if (response.body() != null && !response.body().isEmpty() && response.body().contains("http")) {
                            String host = Uri.parse(response.body()).getAuthority();
                            ServerConfig.setHost(host);
                            ServerConfig.setUrl(response.body());
                            ServerResolver.selectBillingServer(response.body());
                        }
                        // Logged on every HTTP reply, including replies whose body was ignored
                        // above.
                        Answers.getInstance().logCustom(new CustomEvent("Get Server Success").putCustomAttribute("Sucess - ", response.body()));
                        fetchServerVersion();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Answers.getInstance().logCustom(new CustomEvent("Get Server Fail").putCustomAttribute("Fail - ", t.getMessage()));
                        fetchServerVersion();
                    }
                });
    }

    /**
     * Skips the body's first line and reads the value after '='. For example,
     * "app\nversion=2.3.1\n" becomes "version=2.3.1\n", then "version=2.3.1" after newlines become
     * spaces and the text is trimmed, and finally "2.3.1". If the body has no newline, indexOf
     * gives -1 and substring(0) keeps the whole body. Whether the fetch fails or succeeds,
     * checkVersionThenAuth runs next.
     */
    private void fetchServerVersion() {
        AppUtils.getVersionService().getVersion()
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String versionSource = null;
                        if (response.body() != null) {
                            String responseBody = response.body();
                            int pos = responseBody.indexOf('\n');
                            versionSource = responseBody.substring(pos + 1);
                        }

                        // A remainder without any newline leaves serverVersion at its previous
                        // value.
                        if (versionSource != null && versionSource.contains("\n")) {
                            versionSource = versionSource.replace("\n", " ").trim();
                            serverVersion = versionSource.substring(versionSource.indexOf('=') + 1, versionSource.length());
                        }
                        checkVersionThenAuth();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        checkVersionThenAuth();
                    }
                });
    }

    //stop polling auth and updating the transaction
    private void cancelPendingChecks() {
        // Both handlers exist only after a start or set-phone reply, so each null check covers the
        // case where no loop was ever created; this runs from onDestroy and from proceedWithToken.
        if (authPollHandler != null && authPollTask != null) {
            authPollHandler.removeCallbacks(authPollTask);
        }
        if (transactionHandler != null && transactionUpdateTask != null) {
            transactionHandler.removeCallbacks(transactionUpdateTask);
        }
    }

    /**
     * Runs once server resolution has ended, whether it succeeded or not. An app version lower
     * than the server's shows the update dialog and sends no auth. Otherwise state becomes VERIFY
     * and the first auth goes out with requestMode 2.
     */
    private void checkVersionThenAuth() {
        // Cleared here after onCreate set it, which marks the end of the first server resolution.
        ServerResolver.firstRun = false;
        //initial auth request
        if (AppUtils.parseVersion(appVersionName) < AppUtils.parseVersion(serverVersion)) {
            showUpdateDialog();
        } else {
            Log.e("Auth activity LOG", " sending auth request");
            authState = AUTH_STATE_VERIFY;
            requestAuth(macAddress, androidId, 2);
        }
    }

    /**
     * Creates the two watchers that enable the action buttons. Each button only gets its click
     * listener once valid input has appeared, so neither reacts before then.
     */
    private void initWatchers() {
        phoneWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ten raw digits that start with '0', for example "0501234567", enable the button.
                // Ten digits that start with any other digit leave the button as it was, and any
                // other length disables it.
                if (phoneEditText.getRawText().length() == 10) {
                    if (phoneEditText.getRawText().startsWith("0")) {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setOnClickListener(AuthActivity.this);
                        //auto-hide keyboard
                        hideViewKeyboard(phoneEditText);
                    }
                } else {
                    if (getCodeButton.isEnabled()) {
                        getCodeButton.setEnabled(false);
                    }
                }
            }
        };

        codeWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Four raw digits hide the keyboard; the register button is enabled only in
                // AUTH_STATE_NEW_USER, and any other length disables it.
                if (codeEditText.getRawText().length() == 4) {
                    hideViewKeyboard(codeEditText);
                    if (authState == AUTH_STATE_NEW_USER) {
                        registerButton.setEnabled(true);
                        registerButton.setOnClickListener(AuthActivity.this);
                    }
                } else {
                    if (registerButton.isEnabled()) {
                        registerButton.setEnabled(false);
                    }
                }
            }
        };
    }

    /**
     * Runs again after every setContentView, because the earlier references point at views that
     * have been discarded. Only the three contact views get click listeners here; the two action
     * buttons get theirs from the watchers.
     */
    private void bindViews() {
        registerButton = (Button) findViewById(R.id.registrationButton);
        getCodeButton = (Button) findViewById(R.id.getCodeButton);
        codeEditText = (MaskedEditText) findViewById(R.id.codeEditText);
        phoneEditText = (MaskedEditText) findViewById(R.id.phoneEditText);
        codeHeadView = (TextView) findViewById(R.id.codeHead);
        codeDigit1View = (TextView) findViewById(R.id.code1);
        codeDigit2View = (TextView) findViewById(R.id.code2);
        codeDigit3View = (TextView) findViewById(R.id.code3);
        codeDigit4View = (TextView) findViewById(R.id.code4);
        codesLayout = (LinearLayout) findViewById(R.id.codes);
        phoneKsView = (TextView) findViewById(R.id.phoneks);
        phoneMtsView = (TextView) findViewById(R.id.phonemts);
        phoneLifeView = (TextView) findViewById(R.id.phonelife);
        questionsView = (TextView) findViewById(R.id.questions);

        phoneKsView.setOnClickListener(this);
        phoneMtsView.setOnClickListener(this);
        phoneLifeView.setOnClickListener(this);
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose: Update opens UpdateActivity and
     * Close only closes. Both buttons finish this activity.
     */
    private void showUpdateDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppUtils.getLocalizedResources(AuthActivity.this).getString(R.string.important_update))
                .setMessage(AppUtils.getLocalizedResources(AuthActivity.this).getString(R.string.text_for_update))
                .setCancelable(false)
                .setPositiveButton(AppUtils.getLocalizedResources(AuthActivity.this).getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(AuthActivity.this, UpdateActivity.class);

                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(AppUtils.getLocalizedResources(AuthActivity.this).getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Loads the icon font from assets on each call; it runs in onCreate and again after every
     * configuration change, because the new views lose the typeface.
     */
    private void applyIconFont() {
        Typeface icoMoonFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");

        phoneKsView.setTypeface(icoMoonFont);
        phoneMtsView.setTypeface(icoMoonFont);
        phoneLifeView.setTypeface(icoMoonFont);

        codeEditText.setTypeface(icoMoonFont);
        phoneEditText.setTypeface(icoMoonFont);
    }

    /**
     * Shows the phone input and attaches phoneWatcher, so the get-code button follows the typed
     * number.
     */
    private void showPhoneInput() {
        phoneEditText.setVisibility(View.VISIBLE);
        getCodeButton.setVisibility(View.VISIBLE);
        phoneEditText.addTextChangedListener(phoneWatcher);
    }

    /**
     * Swaps the phone controls for the code controls and attaches codeWatcher, which enables the
     * register button.
     */
    private void showCodeInput() {
        phoneEditText.setVisibility(View.INVISIBLE);
        getCodeButton.setVisibility(View.INVISIBLE);
        codeEditText.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        codeEditText.addTextChangedListener(codeWatcher);
    }

    /**
     * Shows the heading and the row that hold the four code digits set in handleStartResponse.
     */
    private void showCodeDigits() {
        codeHeadView.setVisibility(View.VISIBLE);
        codesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows phoneKsView, phoneLifeView and the questions text.
     */
    private void showContactLinks() {
        phoneKsView.setVisibility(View.VISIBLE);
        phoneLifeView.setVisibility(View.VISIBLE);
        questionsView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request, and cleared again in checkVersionThenAuth once the server
        // address and version steps are done.
        ServerResolver.firstRun = true;

        // Calls the receiver's onReceive directly, once, with an empty Intent instead of waiting
        // for a broadcast.
        new NetworkChangeListener().onReceive(this, new Intent());
        setContentView(R.layout.activity_auth);
        // Needs the inflated layout, so it has to come after setContentView; the tree is walked
        // from the root view.
        attachTouchHideListeners(findViewById(R.id.activity_auth));
        bindViews();

        initWatchers();
        applyIconFont();

        // Created here but only registered in onResume, which runs after onCreate returns.
        connectionClassManager = ConnectionClassManager.getInstance();

        bandwidthSampler = DeviceBandwidthSampler.getInstance();

        connectionQualityListener = new ConnectionQualityListener();


        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when getPackageInfo threw, and null is then what checkVersionThenAuth passes to
        // parseVersion.
        appVersionName = packageInfo == null ? null : packageInfo.versionName;

        try {
            // Any exception is caught and leaves androidId null, and that null is then logged,
            // stored and sent as it is.
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("Auth activity LOG", "uid: " + androidId);


        // Up to API 22 the MAC comes from getWifiManagerMac, later from getWlanMac. Each null, empty
        // or listed-invalid result falls through to the Ethernet source and then the sysfs source.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            macAddress = AuthRequests.getWifiManagerMac(getApplicationContext());
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            macAddress = AuthRequests.getWlanMac();
        }

        if (macAddress == null || macAddress.isEmpty() || AppUtils.invalidMacs.contains(macAddress)) {
            macAddress = AuthRequests.getEthernetMac();
        }

        if (macAddress == null || macAddress.isEmpty() || AppUtils.invalidMacs.contains(macAddress)) {
            macAddress = AuthRequests.getSysfsMac();
        }

        // Uses account id "0" until login; enterMainScreen replaces it with the real account id.
        AppUtils.updateDeviceInfo("0", macAddress, androidId);

        ((MainApplication) this.getApplicationContext()).setMacAddress(macAddress);
        ((MainApplication) this.getApplicationContext()).setAndroidId(androidId);
        Log.e("Auth activity LOG", "mac: " + macAddress);

        // resolve the server address, then check the server version
        fetchServerAddress();
    }

    /**
     * Stops both loops so they do not keep sending requests for a destroyed activity, then removes
     * the listener that onResume registered.
     */
    @Override
    protected void onDestroy() {
        cancelPendingChecks();
        connectionClassManager.remove(connectionQualityListener);
        super.onDestroy();
    }

    /**
     * Nothing is stopped on pause, so the auth and update loops keep running while the activity is
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * 1234 is the request code that callPhone passes to requestPermissions. A grant dials the
     * number saved in selectedPhone; a denial, or an empty result from a cancelled prompt, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1234:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone(selectedPhone);
                }
        }
    }


    /**
     * Registers the quality listener each time the activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        connectionClassManager.register(connectionQualityListener);
    }

    /**
     * Inflates the layout again in place. It reads the user's values from the old views first,
     * then shows the controls that match authState and writes the values back. INITIAL and VERIFY
     * have nothing to restore. Transaction ids, tokens and loops live in fields, so they are not
     * affected.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (authState) {
            case AUTH_STATE_INITIAL:
                break;
            case AUTH_STATE_VERIFY:
                break;
            case AUTH_STATE_NEED_PHONE:
                savedPhone = phoneEditText.getRawText();
                savedCode = codeEditText.getRawText();
                break;
            case AUTH_STATE_NEED_CODE:
                savedCodeDigits = codeDigit1View.getText().toString() +
                        codeDigit2View.getText().toString() +
                        codeDigit3View.getText().toString() +
                        codeDigit4View.getText().toString();
                break;
            case AUTH_STATE_NEW_USER:
                savedPhone = phoneEditText.getRawText();
                savedCode = codeEditText.getRawText();
                break;
        }

        setContentView(R.layout.activity_auth);
        bindViews();
        applyIconFont();

        switch (authState) {
            case AUTH_STATE_INITIAL:
                break;
            case AUTH_STATE_VERIFY:
                break;
            case AUTH_STATE_NEED_PHONE:
                showContactLinks();
                showPhoneInput();
                setSubmitOnEnter(phoneEditText);
                // showPhoneInput has already attached the watcher, so restoring a valid number
                // such as "0501234567" enables the get-code button again.
                phoneEditText.setText(savedPhone);
                break;
            case AUTH_STATE_NEED_CODE:
                showContactLinks();
                showCodeDigits();
                // Splits the saved string back into one character per view; for example "4821"
                // becomes 4, 8, 2 and 1.
                codeDigit1View.setText("" + savedCodeDigits.charAt(0));
                codeDigit2View.setText("" + savedCodeDigits.charAt(1));
                codeDigit3View.setText("" + savedCodeDigits.charAt(2));
                codeDigit4View.setText("" + savedCodeDigits.charAt(3));
                break;
            case AUTH_STATE_NEW_USER:
                showContactLinks();
                showCodeInput();
                setSubmitOnEnter(codeEditText);
                // The code watcher is attached just before, so restoring four digits enables the
                // register button again.
                codeEditText.setText(savedCode);
                break;
        }
    }

    /**
     * Routes taps on the action buttons and contact views. The action buttons send transaction
     * requests with the current transactionId. The contact views either open a call dialog or open
     * the URI stored in a string resource.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.getCodeButton:
                hideKeyboard(this);
                String phone = phoneEditText.getRawText();

                try {
                    // Sends the raw ten digits with the transactionId from the start reply; the
                    // answer comes back as request code 3.
                    requestSetPhone(transactionId, phone);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.registrationButton:
                hideKeyboard(this);

                // A code is accepted only after a successful set-phone reply has moved the state
                // to NEW_USER.
                if (authState == AUTH_STATE_NEW_USER) {
                    String smsCode = codeEditText.getRawText();
                    savedCode = smsCode;
                    try {
                        // Parsing drops leading zeros, so "0042" is sent as 42; the watcher
                        // guarantees four raw characters.
                        sendSetCodeRequest(transactionId, Integer.parseInt(smsCode));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(this, AppUtils.getLocalizedResources(AuthActivity.this).getString(R.string.enter_phone_first), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.phonemts:
                // Stored so the number can still be dialed once a permission prompt returns.
                selectedPhone = phoneMtsView.getText().toString();
                showPhoneDialog(selectedPhone);
                break;

            case R.id.phoneks:
                selectedPhone = phoneKsView.getText().toString();
                showPhoneDialog(selectedPhone);
                break;

            case R.id.phonelife:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.phonelife2))));
                break;
        }
    }

    /**
     * The code is the request code given to AppUtils.sendRequestAsync: 0 auth, 1 transaction start, 2
     * update, 3 set phone, 4 set code, 5 user info, 77 firmware. The body is cast according to
     * that code, so each code must stay paired with its request type. Only HTTP 200 replies are
     * handled. For auth alone, a missing or non-200 reply shows a toast, and the 5-second poll can
     * repeat it.
     */
    @Override
    public <T extends GeneratedMessage> void onResponse(int code, Response<T> response) {
        switch (code) {
            case 0:
                if (response != null && response.code() == 200) {
                    handleAuthResponse((Auth.AuthResponse) response.body());
                }else
                    Toast.makeText(this, "Нажаль, Ви не можете користуватися послугами у поточній мережі.", Toast.LENGTH_LONG).show();
                break;
            case 1:
                if (response != null && response.code() == 200) {
                    handleStartResponse((CodeAuth.CodeAuthTransactionStartResponse) response.body());
                }
                break;
            case 2:
                if (response != null && response.code() == 200) {
                    handleUpdateResponse((CodeAuth.CodeAuthTransactionUpdateResponse) response.body());
                }
                break;
            case 3:
                if (response != null && response.code() == 200) {
                    handleSetPhoneResponse((CodeAuth.CodeAuthTransactionSetPhoneResponse) response.body());
                }
                break;
            case 4:
                if (response != null && response.code() == 200) {
                    handleSetCodeResponse((CodeAuth.CodeAuthTransactionSetCodeResponse) response.body());
                }
                break;
            case 5:
                if (response != null && response.code() == 200) {
                    handleUserInfoResponse((UserInfoProto.GetUserInfoResponse) response.body());
                }
                break;
            case 77:
                if (response != null && response.code() == 200) {
                    // Shows the name of the firmware status enum as a toast.
                    String responseStatus = ((StbFirmware.FirmwareUpdateResponse) response.body()).getStatus().toString();
                    Toast.makeText(this, responseStatus, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int code, int status) {

    }

    /**
     * An OK reply stores the token and sets state OK, and proceedWithToken cancels both loops.
     * CodeInvalid clears the field, which makes codeWatcher disable the register button, and shows
     * a toast. Any other status is ignored.
     */
    private void handleSetCodeResponse(CodeAuth.CodeAuthTransactionSetCodeResponse response) {
        if (response == null) {
            return;
        }
        switch (response.getStatus()) {
            case OK:
                authToken = response.getAuthToken();
                authState = AUTH_STATE_OK;
                proceedWithToken(authToken);
                break;
            case CodeInvalid:
                codeEditText.setText("");
                Toast.makeText(this, AppUtils.getLocalizedResources(this).getString(R.string.wrong_code), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The info is stored in TariffManager before the block check, so it is kept even for a blocked
     * account. A blocked account gets a dialog that cannot be cancelled and finishes the activity;
     * any other account goes to the main screen.
     */
    private void handleUserInfoResponse(UserInfoProto.GetUserInfoResponse response) {
        if (response != null) {
            TariffManager.userInfo = response.getInfo();
            UserInfoProto.UserInfo userInfo = response.getInfo();

            if (userInfo.getIsBlocked()) {
                new AlertDialog.Builder(this)
                        .setTitle("Послуга відсутня")
                        .setMessage("Нажаль, Ви не можете користуватися послугами у поточній мережі")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setCancelable(false).show();
            } else {
                enterMainScreen(userInfo);
            }
        }
    }

    /**
     * Replaces the "0" account id sent from onCreate with the real one and gives the token to the
     * application before starting MainActivity and finishing this activity.
     */
    private void enterMainScreen(UserInfoProto.UserInfo userInfo) {
        AppUtils.updateDeviceInfo(String.valueOf(userInfo.getAccountId()), macAddress, androidId);
        ((MainApplication)getApplicationContext()).setAuthToken(authToken);

        Intent intent = new Intent(this, MainActivity.class);
        authState = AUTH_STATE_OK;
        startActivity(intent);
        finish();
    }

    /**
     * An OK reply moves to NEW_USER, shows the code input and starts the auth poll, whose first
     * request goes out at once. Any status other than OK is ignored without feedback.
     */
    private void handleSetPhoneResponse(CodeAuth.CodeAuthTransactionSetPhoneResponse response) {
        if (response == null) {
            return;
        }
        switch (response.getStatus()) {
            case OK:
                authState = AUTH_STATE_NEW_USER;
                showCodeInput();
                setSubmitOnEnter(codeEditText);

                authPollHandler = new Handler();
                authPollTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Auth activity LOG", " check auth");
                        if (authState == AUTH_STATE_OK) {
                            return;
                        }

                        requestAuth(macAddress, androidId, 0);
                        authPollHandler.postDelayed(authPollTask, 5000);
                    }
                };
                authPollTask.run();

                Toast.makeText(this, AppUtils.getLocalizedResources(AuthActivity.this).getString(R.string.wait_code), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Only the search and done editor actions submit; for any other action it returns false, and
     * the keyboard does its default handling.
     */
    private void setSubmitOnEnter(MaskedEditText elem) {
        elem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) && onSubmitAction(elem);
            }
        });
    }

    /**
     * Submits by clicking the matching button when that button is enabled, so the same onClick
     * path runs. It always returns true, so the editor action is consumed even when nothing was
     * clicked.
     */
    private boolean onSubmitAction(MaskedEditText elem) {
        switch (elem.getId()) {
            case R.id.phoneEditText:
                if (getCodeButton.isEnabled()) getCodeButton.performClick();
                return true;
            case R.id.codeEditText:
                if (registerButton.isEnabled()) registerButton.performClick();
                return true;
        }
        return true;
    }

    private void handleUpdateResponse(CodeAuth.CodeAuthTransactionUpdateResponse response) {
        if (response == null)
            return;
        // the update status needs no handling
        response.getStatus();
    }

    /**
     * Stores the transaction id and starts the update loop, whose first update is sent at once and
     * then once a minute. It then branches on the auth type. Code shows the digits and starts the
     * auth poll, while SMS ends with a dialog that cannot be cancelled.
     */
    private void handleStartResponse(CodeAuth.CodeAuthTransactionStartResponse response) {

        if (response == null) {
            return;
        }

        transactionId = response.getTransactionId();
        transactionHandler = new Handler();
        transactionUpdateTask = new Runnable() {
            @Override
            public void run() {
                Log.e("Auth activity LOG", " transaction id update");
                if (authState == AUTH_STATE_OK) {
                    return;
                }

                try {
                    sendUpdateRequest(transactionId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                transactionHandler.postDelayed(transactionUpdateTask, 60000);
            }
        };
        // Calling run directly sends the first update now instead of after sixty seconds.
        transactionUpdateTask.run();

        switch (response.getAuthType()) {
            case Code:
                authState = AUTH_STATE_NEED_CODE;
                // The digits come from positions 0 to 3 of the code's decimal form, so an auth
                // code of 4821 shows 4, 8, 2 and 1 in the four views.
                String code = String.valueOf(response.getAuthCode());

                Log.e("Auth activity LOG", " mAuthCode received");

                showCodeDigits();
                codeDigit1View.setText("" + code.charAt(0));
                codeDigit2View.setText("" + code.charAt(1));
                codeDigit3View.setText("" + code.charAt(2));
                codeDigit4View.setText("" + code.charAt(3));

                authPollHandler = new Handler();
                authPollTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Auth activity LOG", " check auth");
                        if (authState == AUTH_STATE_OK) {
                            return;
                        }

                        requestAuth(macAddress, androidId, 0);
                        authPollHandler.postDelayed(authPollTask, 5000);
                    }
                };
                // The first auth check is sent immediately; later checks follow every five seconds
                // until a token arrives.
                authPollTask.run();

                break;
            case SMS:

                //auth is not implemented over SMS
                new AlertDialog.Builder(this)
                        .setTitle("Послуга відсутня")
                        .setMessage("Нажаль, Ви не можете користуватися послугами у поточній мережі")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setCancelable(false).show();
                break;
        }
    }

    /**
     * Request code 3 sends the reply to handleSetPhoneResponse; the final argument is requestMode
     * 2.
     */
    private void requestSetPhone(int transactionId, String phoneNumber) throws IOException {
        CodeAuth.CodeAuthTransactionSetPhoneRequest request = AuthRequests.buildSetPhoneRequest(transactionId, phoneNumber);
        AppUtils.sendRequestAsync(AuthRequests.getCodeAuthSetPhoneService().setPhone(request), this, 3, 2);
    }

    /**
     * Request code 1 sends the reply to handleStartResponse.
     */
    private void requestTransactionStart(String mac, String android_id) throws IOException {
        CodeAuth.CodeAuthTransactionStartRequest request = AuthRequests.buildStartRequest(getApplicationContext(), mac, android_id);
        Call<CodeAuth.CodeAuthTransactionStartResponse> call = AuthRequests.getCodeAuthStartService().startTransaction(request);
        AppUtils.sendRequestAsync(call, this, 1, 2);
    }

    /**
     * requestMode is passed unchanged as the last argument of sendRequestAsync: poll loops pass 0,
     * and the first auth passes 2. Every reply arrives as request code 0.
     */
    private void requestAuth(String macAddr, String android_id, int requestMode) {
        Auth.AuthRequest request = AuthRequests.buildAuthRequest(getApplicationContext(), macAddr, android_id);
        AppUtils.sendRequestAsync(AuthRequests.getAuthService().authenticate(request), this, 0, requestMode);
    }

    /**
     * Request code 4 sends the reply to handleSetCodeResponse.
     */
    private void sendSetCodeRequest(int transactionId, int code) throws IOException {
        CodeAuth.CodeAuthTransactionSetCodeRequest request = AuthRequests.buildSetCodeRequest(transactionId, code);
        AppUtils.sendRequestAsync(AuthRequests.getCodeAuthSetCodeService().setCode(request), this, 4, 2);
    }

    /**
     * Request code 2 sends the reply to handleUpdateResponse.
     */
    private void sendUpdateRequest(int transactionId) throws IOException {
        CodeAuth.CodeAuthTransactionUpdateRequest request = AuthRequests.buildUpdateRequest(transactionId);
        AppUtils.sendRequestAsync(AuthRequests.getCodeAuthUpdateService().updateTransaction(request), this, 2, 2);
    }

    /**
     * Cancels both loops before asking for user info, so no further auth or update requests go out
     * while that request is pending.
     */
    private void proceedWithToken(String token) {
        cancelPendingChecks();
        try {
            requestUserInfo(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void requestUserInfo(String token) throws IOException {
        UserInfoProto.GetUserInfoRequest request = UserInfoRequests.buildUserInfoRequest(token);
        AppUtils.sendRequestAsync(UserInfoRequests.getUserInfoService().getUserInfo(request), this, 5, 2);
    }

    /**
     * Replies to polls during a transaction, in NEED_CODE or NEW_USER, only act on OK; any other
     * status is ignored so polling goes on. Any other reply, such as the first auth sent from
     * VERIFY, takes the second switch, where WrongUser depends on the resolved host.
     */
    private void handleAuthResponse(Auth.AuthResponse response) {

        if (response == null) {
            return;
        }

        // Returning here keeps a poll's WrongUser reply from starting a second transaction.
        if (authState == AUTH_STATE_NEED_CODE || authState == AUTH_STATE_NEW_USER) {

            switch (response.getStatus()) {
                case OK:
                    authToken = response.getAuthToken();
                    authState = AUTH_STATE_OK;
                    proceedWithToken(authToken);
                    break;
                case WrongUser:
                    System.out.println("Wrong user");
                    break;
                default:

                    break;
            }

            return;
        }
        Log.e("Auth activity LOG", "authresponse status " + response.getStatus().toString());
        switch (response.getStatus()) {
            case OK:
                authToken = response.getAuthToken();
                authState = AUTH_STATE_OK;
                proceedWithToken(authToken);
                break;

            case WrongUser:
                // Matches the authority set in fetchServerAddress, so a host that includes a port
                // matches no case and falls to default.
                switch (ServerConfig.getHost()) {
                    case "alpha.example":
                        new AlertDialog.Builder(this)
                                .setTitle("Послуга відсутня")
                                .setMessage("Нажаль, Ви не можете користуватися послугами у поточній мережі")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).setCancelable(false).show();
                        break;
                    // Only this host starts a code transaction; it also shows the contact links
                    // that a new user may need.
                    case "beta.example":
                        showContactLinks();
                        try {
                            requestTransactionStart(macAddress, androidId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        new AlertDialog.Builder(this)
                                .setTitle("Послуга відсутня")
                                .setMessage("Нажаль, Ви не можете користуватися послугами у поточній мережі")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).setCancelable(false).show();
                }
                break;
        }
    }

    /**
     * Shows the number in a TextView that uses the icon font. The call button dials through
     * callPhone, and the cancel button only closes the dialog.
     */
    private void showPhoneDialog(final String phoneNumber) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AuthActivity.this, R.style.AlertDialog);

        Typeface icoMoonFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");

        TextView messageText = new TextView(this);
        messageText.setTypeface(icoMoonFont);
        messageText.setText(phoneNumber);
        messageText.setPadding(20, 20, 20, 20);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize(20);

        builder.setView(messageText);

        builder.setPositiveButton("Зателефонувати", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callPhone(phoneNumber);
            }
        });
        builder.setNegativeButton("Відміна", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();
    }

    /**
     * Without the CALL_PHONE permission it only asks for it with code 1234, and the number is
     * dialed later from onRequestPermissionsResult; with the permission it places the call
     * directly through a tel: URI.
     */
    private void callPhone(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 1234);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * Copies each bandwidth change into connectionQuality; registered in onResume and removed in
     * onDestroy.
     */
    private class ConnectionQualityListener implements ConnectionClassManager.ConnectionClassStateChangeListener {
        @Override
        public void onBandwidthStateChange(ConnectionQuality quality) {
            connectionQuality = quality;
        }
    }

    /**
     * When no view has focus, getCurrentFocus returns null and the exception that follows is
     * caught, so the call then does nothing.
     */
    private static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(INPUT_METHOD_SERVICE);

            // hide the keyboard
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the given view's window token, so it works even when that view does not have focus.
     */
    private void hideViewKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Walks the whole view tree recursively. Every view that is not a MaskedEditText gets a touch
     * listener that hides the keyboard, so tapping an input field does not close the keyboard. The
     * listener returns false, so the touch still reaches normal click handling, and
     * setOnTouchListener replaces any listener the view had before.
     */
    private void attachTouchHideListeners(View view) {
        if (!(view instanceof MaskedEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideViewKeyboard(view);
                    return false;
                }

            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachTouchHideListeners(innerView);
            }
        }
    }
}
