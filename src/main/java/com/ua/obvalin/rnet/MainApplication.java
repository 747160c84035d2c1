package com.ua.obvalin.rnet;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ua.obvalin.tv_client.proto.Auth;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app: keeps the device's MAC and id and the session token AuthActivity obtained, sets up the
 * image loader and follows the connectivity.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    private String macAddress;
    private String androidId;
    private String authToken;
    private DownloadTracker downloadTracker;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        registerReceiver(new NetworkChangeListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * The session token every request carries as its auth.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Signs the device in again with its MAC and id, and keeps the new token when the server
     * accepts it; otherwise the current token stays.
     */
    public void refreshSession() {
        Auth.AuthRequest request = AuthRequests.buildAuthRequest(this, macAddress, androidId);
        AuthRequests.getAuthService().authenticate(request).enqueue(new Callback<Auth.AuthResponse>() {
            @Override
            public void onResponse(Call<Auth.AuthResponse> call, Response<Auth.AuthResponse> response) {
                Auth.AuthResponse body = response.body();
                if (body != null && body.getStatus() == Auth.AuthResponse.Status.OK) {
                    authToken = body.getAuthToken();
                }
            }

            @Override
            public void onFailure(Call<Auth.AuthResponse> call, Throwable t) {
                Log.e("MainApplication", "session refresh failed", t);
            }
        });
    }

    /**
     * Drops the images loaded so far, from memory and disk.
     */
    public void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * What the players may play from the device instead of the network.
     */
    public DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker();
        }
        return downloadTracker;
    }

    // The players' data sources (ExoPlayer). The app bundles no extension decoders.

    public com.google.android.exoplayer2.upstream.DataSource.Factory buildDataSourceFactory(
            com.google.android.exoplayer2.upstream.TransferListener<? super com.google.android.exoplayer2.upstream.DataSource> listener) {
        return new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this, listener,
                buildHttpDataSourceFactory(listener));
    }

    public com.google.android.exoplayer2.upstream.HttpDataSource.Factory buildHttpDataSourceFactory(
            com.google.android.exoplayer2.upstream.TransferListener<? super com.google.android.exoplayer2.upstream.DataSource> listener) {
        return new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(
                com.google.android.exoplayer2.util.Util.getUserAgent(this, getPackageName()), listener);
    }

    public boolean useExtensionRenderers() {
        return false;
    }
}
