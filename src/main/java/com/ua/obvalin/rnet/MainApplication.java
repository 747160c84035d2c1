package com.ua.obvalin.rnet;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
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

    // --- The players' data sources (ExoPlayer).

    /**
     * A factory of data sources for media: local files and assets directly, everything else
     * over HTTP; listener (for example a bandwidth meter) is told of the transfers.
     */
    public DataSource.Factory buildDataSourceFactory(TransferListener<? super DataSource> listener) {
        return new DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory(listener));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener<? super DataSource> listener) {
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "rnetmplayer"), listener);
    }

    /**
     * The app brings no extension decoders, so the players use the platform's.
     */
    public boolean useExtensionRenderers() {
        return false;
    }
}
