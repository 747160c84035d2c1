/*
 * Plays a movie or a series episode with ExoPlayer and keeps the layout, the gestures and the
 * server-side watch history in step with playback. The activity lifecycle builds and releases the
 * player, and initPlayer turns the intent's DRM, ABR and ad-tag extras into a player plus a
 * prepared media source. Links and watch history come from asynchronous media-server requests, and
 * onResponse dispatches the answers by request code. Taps on three overlay strips either toggle
 * the controls or seek in ten-second steps, and rotation switches between a fullscreen layout and
 * a portrait layout with a description. When playback ends, the watched position is reported and
 * the next episode is requested. Shared fields carry the player, its source, the resume position
 * and the selected episode between these paths.
 */
package com.ua.obvalin.rnet.activities.mariupol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MediaServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("FieldCanBeLocal")
public class NewMariupolMediaPlayerActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AdapterView
        .OnItemClickListener, PlayerControlView.VisibilityListener, PlaybackPreparer, ResponseListener {
    /**
     * A static meter shared by every instance; the data source factory and the adaptive track
     * selection both read transfer rates from it.
     */
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Static, so the chosen resize mode outlives this activity instance and is reapplied by
     * applyResizeMode.
     */
    private static int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Playback position in whole seconds, recorded when playback last reached STATE_READY;
     * STATE_ENDED sends it as the watched seconds.
     */
    private long lastPositionSec;
    private boolean playWhenReady;
    /**
     * Together with resumePosition this is where a rebuilt player continues; -1 means no saved
     * window, so initPlayer prepares from the start.
     */
    private int resumeWindow;
    private long resumePosition;
    private String sessionId;
    private PlayerView playerView;
    private TextView subtitleView;
    private TextView titleView;
    private TextView actorsView;
    private TextView aboutView;
    private TextView bufferingView;
    private TextView castView;
    private View fullscreenButton;
    private DefaultTimeBar timeBar;
    private PlayerControlView controlView;
    private RelativeLayout videoContainer;
    private RelativeLayout descriptionLayout;
    private RelativeLayout rewindOverlayLayout;
    private LinearLayout rewindLayout;
    private LinearLayout centerLayout;
    private LinearLayout forwardLayout;
    private RelativeLayout appearLayout;
    private TextView rewindText;
    private TextView forwardText;
    private OrientationEventListener orientationListener;
    /**
     * The three orientation modes; orientationMode records which one was last requested so the
     * orientation listener knows whether a forced mode is active.
     */
    private final int modeAuto = 0;
    private final int modeLandscape = 1;
    private final int modePortrait = 2;
    private int orientationMode = modeAuto;
    private boolean isLinkLoaded = false;
    private SimpleExoPlayer player = null;
    private Uri adTagUri;
    private ViewGroup adOverlayLayout;
    /**
     * At most one DRM object is held; releaseDrm frees it and clears the field.
     */
    private FrameworkMediaDrm mediaDrm;
    /**
     * Seconds shown in the rewind and forward overlays during a burst of taps; each extra tap adds
     * 10, and a delayed task resets the value.
     */
    int rewindSeconds;
    int forwardSeconds;
    /**
     * Tap state for onTouch: the number of quick taps in the current burst and when the last one
     * ended.
     */
    int tapCount = 0;
    long lastTapTime = 0;
    /**
     * Epoch seconds taken at STATE_READY and STATE_ENDED; pauseOffset is subtracted from their
     * difference, and playSerieAt sets it to 0.
     */
    private long startTime, endTime, pauseOffset;
    long touchDownTime;
    private int watchedSeconds;
    /**
     * Holds every pending tap task: the delayed single-tap toggle and the overlay hide steps, all
     * cancelled together on each ACTION_UP.
     */
    Handler tapHandler = new Handler();
    /**
     * The overlay hide animation starts this many milliseconds after the last seek tap, and the
     * overlay is cleared after twice this delay.
     */
    int seekDelayMs = 500;
    private TextView resumeHintView;
    private ProgressBar progressBar;
    private ListView seriesList;
    private Button nextButton, previousButton;
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParams;
    /**
     * The last track groups checked for unsupported video or audio; onTracksChanged warns only
     * when a different instance arrives.
     */
    private TrackGroupArray lastTrackGroups;
    /**
     * Created in handleWatchInfoResponse when a saved position is found; onClick cancels the hide
     * task when the hint is used.
     */
    private Handler resumeHintHandler;
    private Runnable resumeHintTask;
    private com.google.android.exoplayer2.source.ads.AdsLoader adsLoader;
    /**
     * Filled by computeFullscreenUiFlags with the flags in effect before fullscreen;
     * exitFullscreenLayout restores them.
     */
    private int defaultUiFlags;
    private int linkId;
    private String linkUrl, movieTitle;
    private int movieId;
    private boolean isSerial;
    private String serieTitle;
    private String seasonTitle;
    /**
     * Index into the parallel serieTitles and serieIds lists from the intent; next, previous, list
     * taps and end of playback move it.
     */
    private int selectedSerieIndex;
    private ArrayList<String> serieTitles;
    private ArrayList<Integer> serieIds;
    private String posterUrl;
    /**
     * Runs hideControlsTask five seconds after the last interaction; see scheduleHideControls.
     */
    private Handler controlsHandler;
    private Runnable hideControlsTask;
    /**
     * lastPos is a saved position in seconds; the resume hint click seeks to lastPos * 1000
     * milliseconds.
     */
    private int previousLinkId, lastPos;

    /**
     * Walks the whole cause chain of a source error, so a BehindLiveWindowException wrapped at any
     * depth still counts.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // only source errors can be caused by falling behind the live window
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        // For example, a source error wrapping an IOException that itself wraps the live-window
        // exception returns true on the second loop step.
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MediaPlayer", "%%%%%%%%%%%%%%%%%%%%%%% onCreate %%%%%%%%%%%%%%%%%%%%%%%");
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                dataSourceFactory = createDataSourceFactory(true);
                setContentView(R.layout.new_activity_media_player);
                setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                initHandlers();
                initViews();
                setupListeners();

                // These keys match the ones written in onSaveInstanceState. A restored instance
                // keeps its play state, track choices and position, while a fresh one starts
                // playing from the beginning.
                if (savedInstanceState != null) {
                    trackSelectorParams = savedInstanceState.getParcelable("track_selector_parameters");
                    playWhenReady = savedInstanceState.getBoolean("auto_play");
                    resumeWindow = savedInstanceState.getInt("window");
                    resumePosition = savedInstanceState.getLong("position");
                } else {
                    trackSelectorParams = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder().build();
                    resetResumeState();
                }

                setupOrientationListener();

                // The auth token is read again in readIntentExtras and onStart, so requests always
                // use the current token from the application object.
                sessionId = ((MainApplication) getApplicationContext()).getAuthToken();
                readIntentExtras();

                if (!AppUtils.isPortrait(getResources().getConfiguration())) {
                    enterFullscreenLayout();
                } else {
                    exitFullscreenLayout();
                }
            }
        });

    }

    /**
     * Copies the live selector's parameters so user track choices survive a player rebuild; it
     * does nothing when no player exists.
     */
    private void captureTrackParameters() {
        if (trackSelector != null) {
            trackSelectorParams = trackSelector.getParameters();
        }
    }

    /**
     * With resumeWindow -1 the next initPlayer prepares with resetPosition true, so playback
     * starts from the default position.
     */
    private void resetResumeState() {
        playWhenReady = true;
        // unset window index and position
        resumeWindow = -1;
        resumePosition = C.TIME_UNSET;
    }

    private void applyResizeMode() {
        playerView.setResizeMode(resizeMode);
    }

    /**
     * Forces the orientation opposite to the current one; the orientation listener later returns
     * to automatic rotation once the device is physically turned to match.
     */
    private void toggleFullscreen() {
        Log.d("MediaPlayer", "Click button Fullscreen");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setPortraitOrientation();
        } else {
            setLandscapeOrientation();
        }
    }

    /**
     * Stretches the overlay, the video container and the appear layer to full size, hides the
     * description and switches the window to immersive flags.
     */
    private void enterFullscreenLayout() {
        // computeFullscreenUiFlags also stores the current flags in defaultUiFlags before
        // returning the fullscreen set.
        getWindow().getDecorView().setSystemUiVisibility(computeFullscreenUiFlags());

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup
                                .LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT);

        rewindOverlayLayout.setLayoutParams(frameParams);
        videoContainer.setLayoutParams(relativeParams);
        appearLayout.setLayoutParams(frameParams);
        descriptionLayout.setVisibility(View.GONE);

        // For series in landscape, the episode list is shown only while the controls are visible,
        // matching onVisibilityChange. The up arrow is hidden in fullscreen.
        if (isSerial) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (controlView.isShown()) seriesList.setVisibility(View.VISIBLE);
            } else {
                if (!controlView.isShown()) seriesList.setVisibility(View.GONE);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

    }

    /**
     * Restores the saved system UI flags and gives the video a fixed height taken from an integer
     * resource in dp.
     */
    private void exitFullscreenLayout() {
        getWindow().getDecorView().setSystemUiVisibility(defaultUiFlags);

        // Example: if the resource holds 200 and the display density is 2.0, applyDimension gives
        // 400 px for both the container and the overlays.
        int portraitHeightDp = getResources().getInteger(R.integer.media_player_portrait_height);
        int portraitHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, portraitHeightDp, getResources
                ().getDisplayMetrics());

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                portraitHeightPx);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, portraitHeightPx);

        // The episode list is hidden in portrait regardless of the controls; only the landscape
        // paths show it.
        seriesList.setVisibility(View.GONE);
        rewindOverlayLayout.setLayoutParams(frameParams);
        videoContainer.setLayoutParams(relativeParams);
        appearLayout.setLayoutParams(frameParams);
        descriptionLayout.setVisibility(View.VISIBLE);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * On API 18 and above, USER_LANDSCAPE is used; older devices fall back to SENSOR_LANDSCAPE.
     * Recording modeLandscape arms the listener's landscape check.
     */
    private void setLandscapeOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        else
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        orientationMode = modeLandscape;

    }

    private void setPortraitOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            setRequestedOrientation(
                    ActivityInfo
                            .SCREEN_ORIENTATION_USER_PORTRAIT);
        else
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        orientationMode = modePortrait;

    }

    /**
     * Lets the sensor drive rotation again and clears the forced mode, which disables both checks
     * in the orientation listener.
     */
    private void setAutoOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        else
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        orientationMode = modeAuto;
    }

    /**
     * Releases a forced orientation only while system auto-rotate is on. For example, after the
     * fullscreen button forces landscape, a reading of 90 or 270 degrees calls setAutoOrientation.
     * A forced portrait is released by readings near 0 or 180. A flat device reports -1, which
     * matches no range.
     */
    private void setupOrientationListener() {
        setAutoOrientation();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // The system setting is read on every callback, so turning auto-rotate off leaves
                // a forced orientation in place.
                if (Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    if (orientationMode != modeAuto) {
                        if (orientationMode != modePortrait) {
                            if ((degrees > 80 && degrees < 100) || (degrees > 260 && degrees < 280)) {
                                //landscape
                                setAutoOrientation();
                            }
                        }
                        if (orientationMode != modeLandscape) {
                            if ((degrees > 0 && degrees < 10) || degrees > 350 || (degrees > 170 && degrees < 190)) {
                                //Portrait
                                setAutoOrientation();
                            }
                        }
                    }
                }
            }
        };
        orientationListener.enable();
    }

    /**
     * Starts from the current flags, clears LOW_PROFILE and IMMERSIVE_STICKY, and adds
     * HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE. As a side effect, it saves the starting flags in
     * defaultUiFlags.
     */
    private int computeFullscreenUiFlags() {
        defaultUiFlags = getWindow().getDecorView().getSystemUiVisibility();

        int systemUiVisibility = defaultUiFlags;
        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


        return systemUiVisibility;
    }

    /**
     * License requests go through the application's HTTP data source factory and the given license
     * URL. Throws UnsupportedDrmException when the framework cannot create a DRM object for the
     * UUID.
     */
    private DefaultDrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(UUID uuid, String licenseUrl, String[] keyRequestPropertiesArray, boolean multiSession)
            throws UnsupportedDrmException {
        HttpDataSource.Factory licenseDataSourceFactory = ((MainApplication) getApplication()).buildHttpDataSourceFactory(/* listener= */ null);
        com.google.android.exoplayer2.drm.HttpMediaDrmCallback drmCallback = new com.google.android.exoplayer2.drm.HttpMediaDrmCallback(licenseUrl,
                licenseDataSourceFactory);
        // Key request properties come as alternating name and value entries. The loop bound of
        // length - 1 drops a trailing name with no value; for example, ["A","1","B"] sets only
        // A=1.
        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray
                    .length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }
        // Releases any earlier DRM object first, so at most one is held in mediaDrm.
        releaseDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        return new DefaultDrmSessionManager<>(
                uuid, mediaDrm, drmCallback, null, multiSession);
    }

    /**
     * Returns an ads media source, reusing the ads loader if one exists.
     */
    private MediaSource wrapWithImaAds(MediaSource mediaSource, Uri adTagUri) {
        try {
            // The IMA loader is looked up by class name, so this code works without the extension
            // on the classpath. Returning null lets initPlayer show a toast and play the link
            // without ads.
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
            // Only one loader is kept until releaseAds; the adTagUri argument is used only when
            // the loader is first created.
            if (adsLoader == null) {
                adsLoader = loaderClass.asSubclass(com.google.android.exoplayer2.source.ads.AdsLoader.class)
                        .getConstructor(Context.class, Uri.class).newInstance(this, adTagUri);
                // The ad overlay is added to the player view's overlay frame; releaseAds removes
                // it with removeAllViews.
                adOverlayLayout = new FrameLayout(this);
                playerView.getOverlayFrameLayout().addView(adOverlayLayout);
            }
            // Ad media URIs are built through the same createDefaultMediaSource path as the main
            // content.
            com.google.android.exoplayer2.source.ads.AdsMediaSource
                    .MediaSourceFactory
                    adsMediaSourceFactory =
                    new com.google.android.exoplayer2.source.ads.AdsMediaSource
                            .MediaSourceFactory() {
                        @Override
                        public int[] getSupportedTypes() {
                            return new int[]{C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER};
                        }

                        @Override
                        public MediaSource createMediaSource(Uri uri) {
                            return createDefaultMediaSource(uri);
                        }
                    };
            return new com.google.android.exoplayer2.source.ads.AdsMediaSource(mediaSource, adsMediaSourceFactory, adsLoader, adOverlayLayout);
        } catch (ClassNotFoundException e) {
            // IMA extension not loaded.
            return null;
        } catch (Exception e) {
            // Any other reflective failure, such as a missing constructor, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends kind 1, the current movie and link IDs, the end time in epoch seconds and the watched
     * seconds. Request code 1 routes the reply to handleUpdateWatchInfoResponse through
     * onResponse.
     */
    private void sendWatchProgress(long endTime, int watchedSeconds) throws IOException {
        MediaServer.UpdateMovieWatchInfoRequest request = MediaServerApi.buildUpdateMovieWatchInfoRequest(sessionId, movieId, 1, 
                linkId, endTime, watchedSeconds);

        AppUtils.sendRequestAsync(MediaServerApi.getUpdateWatchInfoService().updateMovieWatchInfo(request), this, 1, 2);
    }

    private void playFromUri(final Uri uri) {
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                System.out.println("mediaUrl - " + uri);
                // Playback is switched on before preparing; initPlayer sets the kept state back
                // afterwards.
                player.setPlayWhenReady(true);

                mediaSource = createDefaultMediaSource(uri);
                player.prepare(mediaSource);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MediaPlayer", "%%%%%%%%%%%%%%%%%%%%%%% onStart %%%%%%%%%%%%%%%%%%%%%%%");
        try {
            sessionId = ((MainApplication) getApplicationContext()).getAuthToken();
            // Player lifetime is split on Util.SDK_INT > 23. Above it, the player is built in onStart and
            // released in onStop. Otherwise onResume builds it and onPause releases it. These four
            // tests must stay complementary, or the player is released while visible or kept after
            // the activity has stopped.
            if (Util.SDK_INT > 23) {
                initPlayer();
            }
            try {
                requestWatchInfo(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Controls shown when the activity returns are hidden after five seconds. super.onResume
        // runs last, after the player is rebuilt.
        Log.d("MediaPlayer", "%%%%%%%%%%%%%%%%%%%%%%% onResume %%%%%%%%%%%%%%%%%%%%%%%");


        try {
            scheduleHideControls();
            // Also rebuilds whenever player is null. This covers onNewIntent and any earlier
            // release, whatever the Util.SDK_INT value. initPlayer skips creation if a player already
            // exists.
            if (Util.SDK_INT <= 23 || player == null) {
                initPlayer();
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MediaPlayer", "%%%%%%%%%%%%%%%%%%%%%%% onPause %%%%%%%%%%%%%%%%%%%%%%%");

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("%%%%%%%%%%%%%%%%%%%%%%%", "onStop %%%%%%%%%%%%%%%%%%%%%%%");
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        captureTrackParameters();
        savePlayerState();
        outState.putParcelable("track_selector_parameters", trackSelectorParams);
        outState.putBoolean("auto_play", playWhenReady);
        outState.putInt("window", resumeWindow);
        outState.putLong("position", resumePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Disabling the listener stops sensor callbacks that would otherwise keep changing the
        // requested orientation after the activity is gone.
        super.onDestroy();
        Log.d("MediaPlayer", "%%%%%%%%%%%%%%%%%%%%%%% onDestroy %%%%%%%%%%%%%%%%%%%%%%%");

        releasePlayer();
        releaseAds();
        orientationListener.disable();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.isPortrait(newConfig)) {
                    enterFullscreenLayout();
                } else {
                    exitFullscreenLayout();
                }
            }
        });
    }

    @Override
    public void preparePlayback() {
        initPlayer();
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (visibility) {
                case View.GONE:
                    seriesList.setVisibility(View.GONE);
                    break;
                case View.VISIBLE:
                    seriesList.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        releaseAds();
        resetResumeState();
        setIntent(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the episode that is already selected does nothing, so the current playback is
        // not restarted.
        if (selectedSerieIndex != position) {
            playSerieAt(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_fullscreen:
                scheduleHideControls();
                toggleFullscreen();
                break;
            case R.id.previousBtn:
                // Moves back one episode, or leaves the player at the first one. For example, with
                // 3 episodes, index 2 goes to 1 and index 0 calls onBackPressed.
                if (selectedSerieIndex > 0 && selectedSerieIndex <= serieIds.size() - 1) {
                    selectedSerieIndex--;
                    playSerieAt(selectedSerieIndex);
                } else {
                    onBackPressed();
                }
                break;
            case R.id.nextBtn:
                // Moves forward one episode, or leaves at the last one. With 3 episodes, index 1
                // goes to 2 and index 2 calls onBackPressed.
                if (selectedSerieIndex >= 0 && selectedSerieIndex < serieIds.size() - 1) {
                    selectedSerieIndex++;
                    playSerieAt(selectedSerieIndex);
                } else {
                    onBackPressed();
                }
                break;
            case R.id.get_last_position:
                // lastPos is in seconds, so 95 seeks to 95000 ms. The hint's timed hide is
                // cancelled because the hint is hidden right away.
                player.seekTo(lastPos * 1000);
                resumeHintHandler.removeCallbacks(resumeHintTask);
                resumeHintView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Cycles RESIZE_MODE_FIT, FIXED_WIDTH, FIXED_HEIGHT, FILL and back to FIT. Values outside that
     * range leave the mode unchanged.
     */
    private void cycleSurfaceSize(MenuItem item) {
        // The icon set on each step marks the mode just chosen, and applyResizeMode pushes the new
        // static value to the player view.
        switch (resizeMode) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                item.setIcon(R.drawable.surface_16_9_icon);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
                item.setIcon(R.drawable.surface_4_3_icon);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                item.setIcon(R.drawable.surface_fill_icon);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                item.setIcon(R.drawable.surface_best_fit_icon);
                break;
        }

        applyResizeMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.surface_size:
                scheduleHideControls();
                cycleSurfaceSize(item);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ott_media_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int requestCode, int networkErrorCode) {

    }

    @Override
    public <T extends GeneratedMessage> void onResponse(final int requestCode, final retrofit2.Response<T> response) {
        // Codes 0, 1 and 2 match the codes passed in requestMovieLink, sendWatchProgress and
        // requestWatchInfo, and each case casts the body to that request's response type. Non-200
        // or null responses are dropped.
        switch (requestCode) {
            case 0: //MovieLinkReq
                if (response != null && response.code() == 200) {
                    MediaServer.GetMovieLinkResponse linkResponse = (MediaServer.GetMovieLinkResponse) response.body();
                    handleMovieLinkResponse(linkResponse);
                }
                break;
            case 1: // Update watch info
                if (response != null && response.code() == 200) {
                    MediaServer.UpdateMovieWatchInfoResponse r = (MediaServer.UpdateMovieWatchInfoResponse) response.body();
                    handleUpdateWatchInfoResponse(r);
                }
                break;
            case 2: // Request watch info
                if (response != null && response.code() == 200) {
                    MediaServer.GetMovieWatchInfoResponse infoResponse = (MediaServer.GetMovieWatchInfoResponse) response.body();
                    handleWatchInfoResponse(infoResponse);
                }
                break;
        }
    }

    /**
     * Each call seeks a fixed 10000 ms from the current position; the overlay counter adds 10 per
     * tap, so the shown total matches the seeks in a burst.
     */
    public void seekBackward() {
        if (player != null) player.seekTo(player.getCurrentPosition() - 10000);
    }

    public void seekForward() {
        if (player != null) player.seekTo(player.getCurrentPosition() + 10000);
    }

    /**
     * Both toggles do nothing when no player exists, for example between releasePlayer and the
     * next initPlayer.
     */
    public void pausePlayer() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resumePlayer() {
        if (player != null) player.setPlayWhenReady(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // Cancels the pending single-tap toggle and any overlay hide steps from earlier
                // taps, so a burst keeps its overlay visible.
                tapHandler.removeCallbacksAndMessages(null);
                // touchDownTime is reset on every ACTION_DOWN, so this measures how long the
                // current press lasted, not the gap since the previous tap.
                if (System.currentTimeMillis() - touchDownTime > ViewConfiguration.getDoubleTapTimeout()) {
                    tapCount = 0;
                    lastTapTime = 0;
                    break;
                }

                // A tap counts toward the burst only if it ends within the double-tap timeout of
                // the previous one; otherwise it starts a new burst at 1.
                if (tapCount > 0 && System.currentTimeMillis() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                    tapCount += 1;
                } else {
                    tapCount = 1;
                }

                lastTapTime = System.currentTimeMillis();

                if (tapCount == 1) {
                    // Runs only if no further tap arrives within the timeout. It clears both seek
                    // overlays and counters, then toggles the controls; in landscape the episode
                    // list follows.
                    tapHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //handle single tap here and clear the timer
                            rewindLayout.setBackgroundResource(0);
                            rewindText.setVisibility(View.INVISIBLE);
                            rewindSeconds = 0;
                            forwardSeconds = 0;
                            forwardLayout.setBackgroundResource(0);
                            forwardText.setVisibility(View.INVISIBLE);
                            if (controlView.isShown()) {
                                controlView.hide();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.VISIBLE) seriesList.setVisibility(View.GONE);
                                }
                            } else if (!controlView.isShown()) {
                                controlView.show();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.GONE) seriesList.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }, ViewConfiguration.getDoubleTapTimeout());

                } else if (tapCount > 1) {


                    switch (v.getId()) {

                        case R.id.llForward:
                            // Clears the rewind side first, so only one counter is visible during
                            // a burst.
                            rewindLayout.setBackgroundResource(0);
                            rewindText.setVisibility(View.INVISIBLE);
                            rewindSeconds = 0;
                            controlView.hide();
                            forwardSeconds += 10;

                            forwardLayout.setBackgroundResource(R.drawable.forward);
                            forwardLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.apear));
                            forwardText.setVisibility(View.VISIBLE);
                            forwardText.setText(String.valueOf(forwardSeconds + " секунд"));
                            // Seeks between a pause and a resume, so playback resumes at the new
                            // position even if it was paused before the taps.
                            pausePlayer();
                            seekForward();
                            resumePlayer();

                            // If no further tap cancels them, the first task fades the overlay and
                            // resets the counter after seekDelayMs, and the second clears it after
                            // twice that delay.
                            tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    forwardLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R
                                            .anim.hide));
                                    forwardText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                    forwardSeconds = 0;
                                }
                            }, seekDelayMs);

                            tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    forwardLayout.setBackgroundResource(0);
                                    forwardText.setVisibility(View.INVISIBLE);
                                }
                            }, seekDelayMs * 2);
                            break;
                        case R.id.llRewind:
                            // Mirrors the forward branch with the rewind overlay and a 10-second
                            // backward seek.
                            forwardSeconds = 0;
                            forwardLayout.setBackgroundResource(0);
                            forwardText.setVisibility(View.INVISIBLE);
                            controlView.hide();
                            rewindSeconds += 10;
                            rewindLayout.setBackgroundResource(R.drawable.rewind);
                            rewindLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.show));
                            rewindText.setVisibility(View.VISIBLE);
                            rewindText.setText(String.valueOf(rewindSeconds + " секунд"));
                            pausePlayer();
                            seekBackward();
                            resumePlayer();


                            tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rewindLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R
                                            .anim.hide));
                                    rewindText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                                            .hide));
                                    rewindSeconds = 0;
                                }
                            }, seekDelayMs);

                            tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rewindLayout.setBackgroundResource(0);
                                    rewindText.setVisibility(View.INVISIBLE);
                                }
                            }, seekDelayMs * 2);
                            break;


                        // A double tap on the center strip toggles the controls at once, without
                        // the single-tap delay.
                        case R.id.llCenter:
                            rewindSeconds = 0;
                            rewindLayout.setBackgroundResource(0);
                            rewindText.setVisibility(View.INVISIBLE);

                            forwardSeconds = 0;
                            forwardLayout.setBackgroundResource(0);
                            forwardText.setVisibility(View.INVISIBLE);


                            if (controlView.isShown()) {
                                controlView.hide();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.VISIBLE) seriesList.setVisibility(View.GONE);
                                }
                            } else if (!controlView.isShown()) {
                                controlView.show();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.GONE) seriesList.setVisibility(View.VISIBLE);
                                }
                            }



                            break;

                    }

                }
        }
        return true;
    }

    private void handleMovieLinkResponse(MediaServer.GetMovieLinkResponse linkResponse) {
        // After starting the new stream, watch history is requested again, so the resume hint is
        // checked against the new linkId.
        if (linkResponse != null) {
            linkUrl = linkResponse.getUrl();
            playUrl(linkUrl);
            try {
                requestWatchInfo(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every history entry for one matching both movieId and linkId with a positive saved
     * position. If several match, the last one sets lastPos and the hint text.
     */
    private void handleWatchInfoResponse(MediaServer.GetMovieWatchInfoResponse infoResponse) {
        if (infoResponse != null) {
            switch (infoResponse.getStatus()) {
                case OK:
                    if (infoResponse.getInfoList().size() > 0) {
                        for (int i = 0; i < infoResponse.getInfoList().size(); i++) {
                            MediaServer.MovieWatchInfo info = infoResponse.getInfoList().get(i);
                            int infoMovieId = info.getMovieId();
                            int infoLinkId = info.getLinkId();
                            if (infoMovieId == movieId && infoLinkId == linkId && info.hasLastPos() && info.getLastPos() > 0) {
                                lastPos = info.getLastPos();
                                // The hint shows the saved position formatted as a duration and
                                // hides itself after 15000 ms unless tapped.
                                resumeHintView.setText("Начать воспроизведение с последней позиции " + AppUtils
                                        .formatDuration(lastPos));
                                resumeHintView.setVisibility(View.VISIBLE);
                                resumeHintHandler = new Handler();
                                resumeHintTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        resumeHintView.setVisibility(View.GONE);
                                    }
                                };
                                resumeHintHandler.postDelayed(resumeHintTask, 15000);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleUpdateWatchInfoResponse(MediaServer.UpdateMovieWatchInfoResponse r) {
        if (r != null) {
            MediaServer.UpdateMovieWatchInfoResponse.Result result = r.getStatus();
            switch (result) {
                case OK:
                    break;
                default:
                    break;
            }
        }
    }

    private void playUrl(final String mediaUrl) {
        // Shows the progress bar before preparing; the first loading change reported by
        // PlayerEventListener hides it.
        try {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    setLoadingVisible(true);
                    player.setPlayWhenReady(true);
                    mediaSource = createDefaultMediaSource(Uri.parse(mediaUrl));
                    player.prepare(mediaSource);
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), AppUtils.getLocalizedResources(this).getString(R.string
                    .play_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    private void requestMovieLink(String sessionId, int movieId, int kind, int linkId) throws IOException {
        // Request code 0 routes the reply to handleMovieLinkResponse, which starts playback of the
        // returned URL.
        MediaServer.GetMovieLinkRequest request = MediaServerApi.buildMovieLinkRequest(sessionId, movieId, kind, linkId);

        AppUtils.sendRequestAsync(MediaServerApi.getMovieLinkService().getMovieLink(request), this, 0, 2);
    }

    private void setLoadingVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * HLS playlists are filtered to the stream keys the download tracker holds for this URI; plain
     * files use the extractor source.
     */
    private MediaSource createMediaSource(Uri uri, String overrideExtension) {
        // Only TYPE_HLS and TYPE_OTHER are built. Any other value from Util.inferContentType throws
        // IllegalStateException, and this includes ad URIs routed through the factory in
        // wrapWithImaAds.
        int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).setPlaylistParser(new FilteringManifestParser(new HlsPlaylistParser(), getCachedTracks(uri))).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private MediaSource createDefaultMediaSource(Uri uri) {
        return createMediaSource(uri, /* overrideExtension= */ null);
    }

    /**
     * Passing true connects the shared bandwidth meter to every data source the factory creates.
     */
    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return ((MainApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private List<?> getCachedTracks(Uri uri) {
        return ((MainApplication) getApplication()).getDownloadTracker().getOfflineStreamKeys(uri);
    }

    /**
     * Switches the selected episode, then asks the server for its link. The new stream starts only
     * when the code 0 reply reaches handleMovieLinkResponse. If the request cannot be sent, the
     * old stream keeps playing under the new title. Example: index 2 sets linkId to
     * serieIds.get(2).
     */
    private void playSerieAt(int index) {
        scheduleHideControls();
        previousLinkId = linkId;
        selectedSerieIndex = index;
        linkId = serieIds.get(selectedSerieIndex);
        serieTitle = serieTitles.get(selectedSerieIndex);
        subtitleView.setText(serieTitle);
        pauseOffset = 0;
        isLinkLoaded = false;
        try {
            requestMovieLink(sessionId, movieId, 1, linkId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the whole watch history of the session; request code 2 routes it to
     * handleWatchInfoResponse.
     */
    private void requestWatchInfo(String sessionId) throws IOException {
        MediaServer.GetMovieWatchInfoRequest request = MediaServerApi.buildGetMovieWatchInfoRequest(sessionId);

        AppUtils.sendRequestAsync(MediaServerApi.getMovieWatchInfoService().getMovieWatchInfo(request), this, 2, 2);
    }

    private void showToastResource(int resourceId) {
        showToast(getString(resourceId));
    }

    private void initViews() {
        // Binds every view the rest of the activity uses, so it must run before setupListeners,
        // readIntentExtras and the layout methods.
        nextButton = findViewById(R.id.nextBtn);
        previousButton = findViewById(R.id.previousBtn);
        rewindOverlayLayout = findViewById(R.id.rewind_view);
        appearLayout = findViewById(R.id.apear_view);
        videoContainer = findViewById(R.id.video_container);
        rewindLayout = findViewById(R.id.llRewind);
        centerLayout = findViewById(R.id.llCenter);
        forwardLayout = findViewById(R.id.llForward);
        descriptionLayout = findViewById(R.id.desription);

        titleView = findViewById(R.id.movie_title_v);
        subtitleView = findViewById(R.id.movie_subtitle_v);
        actorsView = findViewById(R.id.movie_actors_v);
        bufferingView = findViewById(R.id.buffering);
        rewindText = findViewById(R.id.tvRewind);
        forwardText = findViewById(R.id.tvForward);
        castView = findViewById(R.id.cast);
        aboutView = findViewById(R.id.movie_about_v);

        seriesList = findViewById(R.id.series);

        progressBar = findViewById(R.id.progress_bar);

        timeBar = findViewById(R.id.exo_progress);
        fullscreenButton = findViewById(R.id.button_fullscreen);

        playerView = (PlayerView) findViewById(R.id.surface_view_media);
        controlView = findViewById(R.id.controlView);
        // The separate control view reports its visibility here, which drives the episode list in
        // landscape.
        controlView.setVisibilityListener(this);
        resumeHintView = findViewById(R.id.get_last_position);
        resumeHintView.setOnClickListener(this);

        // The custom provider turns decoder failures into specific messages on the player view.
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
        playerView.requestFocus();
    }

    private void readIntentExtras() {
        // The series extras title_list and id_list are parallel lists indexed by selected_serie,
        // which defaults to 0. They must have the same length for the index lookups in
        // playSerieAt.
        final Intent intent = getIntent();
        if (intent != null) {
            isSerial = intent.getBooleanExtra("is_serial", false);
            if (isSerial) {
                selectedSerieIndex = intent.getIntExtra("selected_serie", 0);
                serieTitle = intent.getStringExtra("serie_title");
                seasonTitle = intent.getStringExtra("season_title");
                serieTitles = intent.getStringArrayListExtra("title_list");
                serieIds = intent.getIntegerArrayListExtra("id_list");
                subtitleView.setText(serieTitle);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.player_serie_item, serieTitles);
                seriesList.setAdapter(adapter);
            }
            subtitleView.setVisibility(isSerial ? View.VISIBLE : View.GONE);

            linkUrl = intent.getStringExtra("link");
            sessionId = ((MainApplication) getApplicationContext()).getAuthToken();
            // linkid and id default to 0 when missing; those values are then sent in requests and
            // compared against watch history.
            linkId = intent.getIntExtra("linkid", 0);
            movieId = intent.getIntExtra("id", 0);
            movieTitle = intent.getStringExtra("title");
            posterUrl = intent.getStringExtra("poster");
            String actors = intent.getStringExtra("actors");
            String about = intent.getStringExtra("about");
            titleView.setText(movieTitle);
            actorsView.setText(actors);
            aboutView.setText(about);
        }
    }

    /**
     * Must run before anything calls scheduleHideControls. The task reads controlView only when it
     * runs, so it can be created before the views are bound.
     */
    private void initHandlers() {
        controlsHandler = new Handler();
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                if (controlView.isShown()) {
                    controlView.hide();
                }
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seriesList.setOnItemClickListener(this);

        seriesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scheduleHideControls();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        rewindLayout.setOnTouchListener(this);
        centerLayout.setOnTouchListener(this);
        forwardLayout.setOnTouchListener(this);

        timeBar.addListener(new com.google.android.exoplayer2.ui.TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(com.google.android.exoplayer2.ui.TimeBar timeBar, long position) {
                scheduleHideControls();
            }

            @Override
            public void onScrubMove(com.google.android.exoplayer2.ui.TimeBar timeBar, long position) {
                scheduleHideControls();
            }

            @Override
            public void onScrubStop(com.google.android.exoplayer2.ui.TimeBar timeBar, long position, boolean canceled) {
                scheduleHideControls();
            }
        });
    }

    /**
     * Removing before posting keeps only one pending hide. For example, scrubbing at 0 s and again
     * at 3 s hides the controls at 8 s.
     */
    private void scheduleHideControls() {
        controlsHandler.removeCallbacks(hideControlsTask);
        controlsHandler.postDelayed(hideControlsTask, 5000);
    }

    /**
     * Calendar.getTimeInMillis is milliseconds since the epoch, so the result is epoch seconds;
     * STATE_ENDED uses only the difference between two readings.
     */
    private long getKievTimeSeconds() {
        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Kiev"));
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * With no player, builds one from the intent extras and starts the link or an ads source.
     * Then, whether the player is new or existing, it seeks to any saved position and prepares the
     * current source.
     */
    private void initPlayer() {
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {

                if (player == null) {
                    final Intent intent = getIntent();
                    DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
                    // Either DRM extra requires a working session manager. Any failure shows a
                    // toast and finishes the activity.
                    if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
                        String drmLicenseUrl = intent.getStringExtra("drm_license_url");
                        String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
                        boolean multiSession = intent.getBooleanExtra("drm_multi_session", false);
                        int errorStringId = R.string.error_drm_unknown;
                        // Below API 18, the not-supported message is chosen without trying to
                        // create a DRM object.
                        if (Util.SDK_INT < 18) {
                            errorStringId = R.string.error_drm_not_supported;
                        } else {
                            try {
                                // When both extras are present, drm_scheme is used.
                                String drmSchemeExtra = intent.hasExtra("drm_scheme") ? "drm_scheme" : "drm_scheme_uuid";
                                UUID drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra));
                                if (drmSchemeUuid == null) {
                                    errorStringId = R.string.error_drm_unsupported_scheme;
                                } else {
                                    drmSessionManager = createDrmSessionManager(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray, multiSession);
                                }
                            } catch (UnsupportedDrmException e) {
                                errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
                            }
                        }
                        if (drmSessionManager == null) {
                            showToastResource(errorStringId);
                            finish();
                            return;

                        }
                    }

                    TrackSelection.Factory trackSelectionFactory;
                    // A missing value or "default" selects adaptive selection and "random" selects
                    // random selection; any other value finishes the activity.
                    String abrAlgorithm = intent.getStringExtra("abr_algorithm");
                    if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
                        trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
                    } else if ("random".equals(abrAlgorithm)) {
                        trackSelectionFactory = new RandomTrackSelection.Factory();
                    } else {
                        showToastResource(R.string.error_unrecognized_abr_algorithm);
                        finish();
                        return;
                    }

                    // Example: with extension renderers enabled and prefer_extension_decoders
                    // true, the mode is PREFER. With them disabled, it is OFF whatever the extra says.
                    boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);
                    int extensionRendererMode = ((MainApplication) getApplication()).useExtensionRenderers()
                            ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                                    : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;

                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(NewMariupolMediaPlayerActivity.this, extensionRendererMode);

                    trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(trackSelectionFactory);
                    // Parameters come from the saved state, from onCreate's defaults, or from the
                    // selector captured at the last release.
                    trackSelector.setParameters(trackSelectorParams);

                    // Cleared so the new player's first track report is checked for unsupported
                    // video or audio.
                    lastTrackGroups = null;

                    player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, drmSessionManager);
                    player.addListener(new PlayerEventListener());
                    player.setPlayWhenReady(playWhenReady);
                    player.addAnalyticsListener(new com.google.android.exoplayer2.util.EventLogger(trackSelector));
                    playerView.setPlayer(player);
                    controlView.setPlayer(player);
                    playerView.setPlaybackPreparer(NewMariupolMediaPlayerActivity.this);
                    // The player view's own controller is turned off; the separate controlView
                    // bound above is the one shown and hidden.
                    playerView.setUseController(false);
                    // Play ads
                    String adTagUriString = intent.getStringExtra("ad_tag_uri");
                    if (adTagUriString != null) {
                        Uri adTagUri = Uri.parse(adTagUriString);
                        // A different ad tag releases the old loader, so wrapWithImaAds creates a
                        // loader for the new tag.
                        if (!adTagUri.equals(NewMariupolMediaPlayerActivity.this.adTagUri)) {
                            releaseAds();
                            NewMariupolMediaPlayerActivity.this.adTagUri = adTagUri;
                        }
                        MediaSource adMediaSource =
                                wrapWithImaAds(createDefaultMediaSource(Uri.parse(linkUrl)),
                                        Uri.parse
                                                (adTagUriString));

                        if (adMediaSource != null) {
                            NewMariupolMediaPlayerActivity.this.mediaSource = adMediaSource;
                        } else {
                            showToastResource(R.string.ima_not_loaded);
                        }
                    } else {
                        // Without an ad tag, any loader from an earlier intent is released along
                        // with its overlay.
                        releaseAds();
                    }

                    // An ads source already wraps the link and is handed over below.
                    if (mediaSource == null) playCurrentLink();
                    // playFromUri starts playback, so the kept play or pause state is set again.
                    player.setPlayWhenReady(playWhenReady);
                }

                // Example: after a release at window 0 and 95000 ms, the player seeks there and
                // prepares with resetPosition false, keeping that position. After
                // resetResumeState, prepare resets to the default position.
                boolean haveResumePosition = resumeWindow != -1;
                if (mediaSource != null) {
                    if (haveResumePosition) {
                        player.seekTo(resumeWindow, resumePosition);
                    }
                    player.prepare(mediaSource, /* resetPosition= */ !haveResumePosition, /* resetState= */ false);
                }
            }
        });
    }

    private void playCurrentLink() {
        playFromUri(Uri.parse(linkUrl));
    }

    /**
     * getContentPosition excludes ad time, and negative values are clamped, so -200 is stored as
     * 0.
     */
    private void savePlayerState() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            resumePosition = Math.max(0, player.getContentPosition());
            System.out.println("Start position - " + resumePosition);
        }
    }

    /**
     * Releases the player.
     */
    private void releasePlayer() {
        if (player != null) {
            // Track choices and position are read before release, because the player is unusable
            // afterwards.
            captureTrackParameters();
            savePlayerState();
            player.release();
            player = null;
            // Clearing the source makes initPlayer build a fresh one from linkUrl or the ad tag.
            mediaSource = null;
            trackSelector = null;
        }
        // Runs even if no player exists, so a DRM object left by a failed setup is still released.
        releaseDrm();
    }

    private void releaseDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    /**
     * removeAllViews also drops the ad overlay. Clearing adTagUri makes the next initPlayer treat
     * any tag as new.
     */
    private void releaseAds() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            adTagUri = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    /**
     * Player callbacks that update the layout for series, report watch progress, move to the next
     * episode and recover from errors.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            super.onLoadingChanged(isLoading);
            System.out.println("onLoadingChanged");
            // Hides the spinner on any loading change, whether loading started or stopped.
            setLoadingVisible(false);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    System.out.println("____-------________-------________------- Player.STATE_IDLE ____-------________-------________-------");
                    break;
                case Player.STATE_BUFFERING:
                    System.out.println("____-------________-------________------- Player.STATE_BUFFERING ____-------________-------________-------");
                    break;
                case Player.STATE_READY:
                    System.out.println("____-------________-------________------- Player.STATE_READY ____-------________-------________-------");
                    // For series, the navigation buttons are shown and the list checks and scrolls
                    // to the current episode whenever playback becomes ready.
                    if (isSerial) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (controlView.isShown()) seriesList.setVisibility(View.VISIBLE);
                        }
                        previousButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        previousButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        seriesList.setItemChecked(selectedSerieIndex, true);
                        seriesList.smoothScrollToPosition(selectedSerieIndex);
                    } else {
                        previousButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                    }
                    // Reset every time STATE_READY is reported, including after re-buffering. The
                    // duration check in STATE_ENDED therefore counts from the last time playback
                    // became ready.
                    startTime = getKievTimeSeconds();
                    Log.d("MediaPlayer", "First_Time " + String.valueOf(startTime));
                    // Floors to whole seconds; for example, 95400 ms gives 95.
                    long positionSec = player.getCurrentPosition() / 1000;
                    if (lastPositionSec != positionSec) {
                        lastPositionSec = positionSec;
                    }
                    break;
                case Player.STATE_ENDED:
                    System.out.println("____-------________-------________------- Player.STATE_ENDED ____-------________-------________-------");
                    endTime = getKievTimeSeconds();
                    // Example: ready at 1000, ended at 1075 and pauseOffset 0 give 75, which is
                    // over 60, so progress is sent. Shorter stretches are not reported.
                    if ((endTime - startTime - pauseOffset) > 60) {
                        // lastPositionSec is only updated in STATE_READY, so the value sent is the
                        // position recorded when playback last became ready.
                        watchedSeconds = (int) lastPositionSec;
                        try {
                            sendWatchProgress(endTime, watchedSeconds);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // With 5 episodes, index 3 moves to index 4 and requests its link; at index 4,
                    // or for a single movie, the activity goes back.
                    if (isSerial && selectedSerieIndex >= 0 && selectedSerieIndex < serieIds.size() - 1) {
                        selectedSerieIndex++;
                        playSerieAt(selectedSerieIndex);
                    } else {
                        onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (player.getPlaybackError() != null) {
                // Keep the resume position current while the player is in an error state.
                savePlayerState();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // The player is not null here, so initPlayer only prepares the existing source again.
            // resumeWindow is -1, so prepare resets to the default position, which rejoins the
            // live edge.
            if (isBehindLiveWindow(e)) {
                resetResumeState();
                initPlayer();
            } else {
                // Other errors keep the last position, so a retry through preparePlayback resumes
                // there.
                savePlayerState();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            // Identity comparison, so the same groups reported again produce no new toasts.
            if (trackGroups != lastTrackGroups) {
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastResource(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastResource(R.string.error_unsupported_audio);
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            super.onTimelineChanged(timeline, manifest, reason);
        }
    }

    /**
     * Only renderer errors from decoder setup get specific messages; every other error shows the
     * generic string, paired with 0.
     */
    private class PlaybackErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                    com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name means no decoder was chosen. A query failure, a missing
                    // secure decoder and a missing decoder for the MIME type each have their own
                    // message. A named decoder that failed gets the instantiation message instead.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException
                                .decoderName);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }
}
