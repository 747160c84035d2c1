/*
 * Most network work goes through one cached Retrofit client that follows the resolved server URL
 * and delivers callbacks on the main thread. sendRequestAsync builds on that client to report
 * replies to a ResponseListener and to offer a retry dialog on failure. Other helpers read state
 * owned elsewhere: the session kept by MainApplication, the tariffs and subscriptions loaded by
 * MainActivity and HomeFragment, and the connectivity flag set by NetworkChangeListener.
 */
package com.ua.obvalin.rnet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnet.account.NoConnectionDialog;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.ott.OTTMovieActivity;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.MovieServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.protobuf.ProtoConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

/**
 * Shared helpers: the protobuf Retrofit client and its request sender, localized resources,
 * main-thread running, orientation tests and the device/session state.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Where the version file lies, beside the update package UpdateActivity downloads.
     */
    private static final String VERSION_URL = "http://media.example/updates/";

    /**
     * The language of the app's texts and dates.
     */
    public static Locale locale = new Locale("uk", "UA");

    /**
     * Placeholder addresses some devices report instead of their MAC.
     */
    public static final Collection<String> invalidMacs = Arrays.asList(
            "02:00:00:00:00:00", "00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff", "FF:FF:FF:FF:FF:FF");

    /**
     * Kept by NetworkChangeListener.
     */
    static boolean connected = true;

    /**
     * Bound to the main looper when the class loads, whatever thread first uses AppUtils, so
     * runOnUiThread can post to it from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The cached client and the URL it was built for change together, under the lock that
     * getApiClient holds.
     */
    private static Retrofit apiClient;
    private static String apiClientUrl;

    public interface VersionService {
        @GET("version.txt")
        Call<String> getVersion();
    }

    /**
     * The Retrofit client of the protobuf services, against the server the resolver named. It is
     * built again when that URL changes.
     */
    public static synchronized Retrofit getApiClient() {
        // Read on every call, so a change of ServerConfig's URL is seen by the next call without a
        // restart.
        String url = ServerConfig.getServerUrl();
        if (url == null || url.isEmpty()) {
            // No server was resolved: the calls go to the resolver and fail there visibly.
            url = ServerResolver.RESOLVER_URL;
        }
        // The client is rebuilt only for a new URL, so there is one client per server. Services
        // made from the old client keep the old base URL.
        if (apiClient == null || !url.equals(apiClientUrl)) {
            // The executor sends Retrofit's callbacks through runOnUiThread, so callbacks for
            // calls from this client already run on the main thread.
            apiClient = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(ProtoConverterFactory.create())
                    .callbackExecutor(AppUtils::runOnUiThread)
                    .build();
            apiClientUrl = url;
        }
        return apiClient;
    }

    public static VersionService getVersionService() {
        // Builds a fresh client on every call, with no caching. The scalars converter hands
        // version.txt back as a plain String.
        return new Retrofit.Builder()
                .baseUrl(VERSION_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(AppUtils::runOnUiThread)
                .build()
                .create(VersionService.class);
    }

    /**
     * Enqueues the call (a clone if it already ran) and hands the reply, whatever its HTTP code, to
     * listener.onResponse on the main thread. When no reply comes and the call was not cancelled,
     * listener.onRequestFailed is called and, unless requestMode is 0 (a background request),
     * NoConnectionDialog is shown over the listener's activity; its Retry sends the call again.
     */
    public static <T extends GeneratedMessage> void sendRequestAsync(final Call<T> call,
                                                                     final ResponseListener listener,
                                                                     final int requestCode,
                                                                     final int requestMode) {
        // A Retrofit call can run only once. A call that was already executed, such as one sent
        // again from the dialog, is therefore cloned into a new call with the same request.
        final Call<T> request = call.isExecuted() ? call.clone() : call;
        request.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, final Response<T> response) {
                // runOnUiThread runs the code at once when Retrofit already delivered on the main
                // thread and posts it otherwise, so this works for calls from any client.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(requestCode, response);
                    }
                });
            }

            @Override
            public void onFailure(final Call<T> c, Throwable t) {
                // Logged before the cancel test, so cancelled calls are logged too.
                Log.e(TAG, "request " + requestCode + " failed", t);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A call its caller cancelled is no failure: nothing is reported.
                        if (c.isCanceled()) {
                            return;
                        }
                        listener.onRequestFailed(requestCode, -1);
                        if (requestMode != 0) {
                            // The dialog needs an activity. A listener that is neither an activity
                            // nor attached to one gets only onRequestFailed.
                            final AppCompatActivity activity = activityOf(listener);
                            // A finishing activity is not given a dialog. runSafely also keeps any
                            // exception thrown while showing the dialog from reaching the main
                            // loop.
                            if (activity != null && !activity.isFinishing()) {
                                runSafely(new Runnable() {
                                    @Override
                                    public void run() {
                                        NoConnectionDialog.show(activity, c, listener, requestCode, requestMode);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps a listener to the activity that can host the dialog: the listener itself, or the
     * activity a support fragment is attached to. Anything else, including a detached fragment,
     * gives null.
     */
    private static AppCompatActivity activityOf(ResponseListener listener) {
        if (listener instanceof AppCompatActivity) {
            return (AppCompatActivity) listener;
        }
        if (listener instanceof Fragment && ((Fragment) listener).getActivity() instanceof AppCompatActivity) {
            return (AppCompatActivity) ((Fragment) listener).getActivity();
        }
        return null;
    }

    /**
     * Resources in the app's language (AppUtils.locale).
     */
    public static Resources getLocalizedResources(Context context) {
        // Works on a copy of the configuration, so the context's own resources keep their locale.
        // The result comes from a new configuration context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * Puts the app's language into the activity's own resources.
     */
    public static void setupActivity(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        // Changes the activity's Configuration object in place and pushes it back, so later
        // lookups through this activity use the app's language.
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawableCompat(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * Runs r at once on the calling thread; an exception is logged, not thrown.
     */
    public static void runSafely(Runnable r) {
        try {
            // Any Exception is caught; Errors are not.
            r.run();
        } catch (Exception e) {
            Log.e(TAG, "runSafely", e);
        }
    }

    /**
     * Runs r on the main thread: at once when called there, otherwise posted to it.
     */
    public static void runOnUiThread(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread. When run directly, r
        // finishes before this method returns; when posted, it runs later in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static boolean isPortrait(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * "2.10.3" gives 2010003; a missing or unreadable part counts as 0, and null gives 0.
     */
    public static long parseVersion(String version) {
        long result = 0;
        // Null gives no parts, so all three places are 0.
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                // Drops everything from the first non-digit on. '3-rc1' keeps '3', while a part
                // that starts with a letter, such as 'v1', keeps nothing and counts as 0.
                String digits = parts[i].replaceAll("\\D.*$", "");
                if (!digits.isEmpty()) {
                    // Capped at 999 so a part never spills into the place above it. '1.1000' gives
                    // 1999000, the same as '1.999'.
                    part = Math.min(Long.parseLong(digits), 999);
                }
            }
            result = result * 1000 + part;
        }
        return result;
    }

    /**
     * Stores the MAC and device id that refreshSession later signs in with. Nothing is kept while
     * there is no application instance.
     */
    public static void updateDeviceInfo(String account, String mac, String deviceId) {
        MainApplication application = MainApplication.getInstance();
        if (application != null) {
            application.setMacAddress(mac);
            application.setAndroidId(deviceId);
        }
    }

    /**
     * The flag starts true, so the app counts as connected until the first connectivity broadcast
     * says otherwise.
     */
    public static boolean isConnected() {
        return connected;
    }

    /**
     * The session changed on the server (a new tariff or subscription): a new token is asked for.
     */
    public static void resetSession() {
        MainApplication application = MainApplication.getInstance();
        if (application != null) {
            // Asynchronous: this returns before the new token arrives, and the old token is used
            // until then.
            application.refreshSession();
        }
    }

    /**
     * The user leaves the app: the session ends, so the next start signs in afresh.
     */
    public static void onExit() {
        MainApplication application = MainApplication.getInstance();
        if (application != null) {
            // Only the token is cleared; the MAC and device id stay set.
            application.setAuthToken(null);
        }
    }

    /**
     * "h:mm:ss", or "mm:ss" under an hour.
     */
    public static String formatDuration(int seconds) {
        // 3725 seconds give 1, 2 and 5, so '1:02:05'; 125 seconds give '02:05'. Locale.US keeps
        // the digits ASCII whatever the app's locale is.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * A loadable image URL: a path on the server is made absolute and spaces are escaped.
     */
    public static String formatImageUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        // A scheme-relative URL such as '//host/x' gets 'http:' in front.
        if (result.startsWith("//")) {
            result = "http:" + result;
        } else if (!result.isEmpty() && !result.contains("://")) {
            String base = ServerConfig.getServerUrl();
            // Only one slash is kept where base and path meet, so base 'S/' and path '/img/a.png'
            // give 'S/img/a.png'. Other combinations are joined as they are.
            result = base.endsWith("/") && result.startsWith("/") ? base + result.substring(1) : base + result;
        }
        // Only spaces are escaped, so 'a b.png' becomes 'a%20b.png'; all other characters pass
        // unchanged.
        return result.replace(" ", "%20");
    }

    /**
     * Sets the list's height to that of all its rows, for a list inside a scrolling layout.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Rows are measured at most as wide as the list is now, with unlimited height, so each row
        // reports its full natural height.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is made for each row (no convertView is passed) and is used only for
            // measuring.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between rows, so three rows of 50 with a divider of 2 give 150 + 2 × 2
        // = 154.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The movie page for a movie-server movie. An unavailable movie also gets the first tariff
     * that carries one of its owners, with that tariff's banner, for the page's sign-up offer.
     */
    public static Intent getMovieIntent(Context context, MovieServer.Movie movie) {
        Intent intent = new Intent(context, OTTMovieActivity.class).putExtra("movie", movie);
        // An available movie, or any movie while the tariffs are not loaded, gets only the movie
        // extra.
        if (!movie.getAvailable() && MainActivity.tariffs != null) {
            for (BillingServer.Tariff tariff : MainActivity.tariffs) {
                // A tariff matches when any of its owner ids is among the movie's owners. The
                // first match in MainActivity.tariffs order wins.
                if (!Collections.disjoint(tariff.getOwnerIdList(), movie.getOwnersList())) {
                    TariffManager.TariffImages images = MainActivity.tariffImagesById.get(tariff.getId());
                    // The banner is empty when no images are known for the tariff.
                    intent.putExtra("banner", images != null ? images.bannerUrl : "")
                            .putExtra("tariff_id", tariff.getId())
                            .putExtra("tariff", tariff);
                    break;
                }
            }
        }
        return intent;
    }

    /**
     * The subscriptions a tariff offers, out of those HomeFragment loaded; a new list the caller
     * may add to.
     */
    public static List<BillingServer.Subscription> getSubscriptions(BillingServer.Tariff tariff) {
        List<BillingServer.Subscription> subscriptions = new ArrayList<>();
        // The list is empty when HomeFragment has not loaded subscriptions yet. Otherwise the
        // order follows HomeFragment's list, not the tariff's id list.
        if (HomeFragment.subscriptions != null) {
            for (BillingServer.Subscription subscription : HomeFragment.subscriptions) {
                if (tariff.getSubscriptionIdList().contains(subscription.getId())) {
                    subscriptions.add(subscription);
                }
            }
        }
        return subscriptions;
    }
}
