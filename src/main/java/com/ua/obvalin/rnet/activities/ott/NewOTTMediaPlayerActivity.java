/*
 * Plays an HLS stream in ExoPlayer with a separate control view, movie details, an episode list
 * for series, and tap zones that seek or toggle the controls. onCreate binds views, reads the
 * intent extras and picks the portrait or fullscreen layout. The player is created in onStart or
 * onResume and released in onStop or onPause, depending on Util.SDK_INT, and initializePlayer
 * starts the first link through startPlayback. ownerId decides the data path: owner 1 arrives with
 * a StreamData bitrate list and the others with a plain link. Switching episodes asks the movie
 * server for a link, whose response returns through onResponse by request code and ends in
 * playUri. Changing quality or audio track rebuilds the URL and stores the position in
 * pendingSeekPosition, and the player listener seeks there once the new source is ready.
 */
package com.ua.obvalin.rnet.activities.ott;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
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
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.api.MediaInfo;
import com.ua.obvalin.rnet.api.MediaResponse;
import com.ua.obvalin.rnet.api.SessionResponse;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnet.stream.StreamData;
import com.ua.obvalin.rnet.stream.StreamResponse;
import com.ua.obvalin.rnet.stream.Subtitle;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.MovieServer;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewOTTMediaPlayerActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, PlayerControlView.VisibilityListener, PlaybackPreparer, ResponseListener {

    /**
     * One meter is shared by the data source factory (createDataSourceFactory(true)) and
     * AdaptiveTrackSelection.Factory, so bytes downloaded for playback feed the same bandwidth
     * estimate the adaptive selector reads. Being static, it is also shared by every instance of
     * this activity.
     */
    public static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * Built once in onCreate before any player exists; buildMediaSource wraps every HLS source
     * around it, so nothing may prepare playback before onCreate has set it.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * Static, so the chosen resize mode outlives this activity and is applied to the next player
     * view. cycleSurfaceMode steps it FIT → FIXED_WIDTH → FIXED_HEIGHT → FILL → FIT.
     */
    private static int surfaceResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    static {
        // Runs once when the class is loaded, before any instance is created, so vector drawables
        // referenced from resources already work for the first inflated layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private RelativeLayout appearView;
    /**
     * bufferingView and castView get localized text in setBufferingLabels; titleView, actorsView
     * and aboutView are filled by showMovieInfo; subtitleView shows the current episode title.
     */
    private TextView titleView, subtitleView, actorsView, aboutView, bufferingView, castView;
    /**
     * trackSelector belongs to the current player and is nulled by releasePlayer, while
     * trackSelectorParams outlives players: it is copied back by saveTrackSelectorState and kept
     * in the saved instance state across recreation.
     */
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParams;
    /**
     * Last TrackGroupArray seen by onTracksChanged; reset to null whenever a new player is built
     * so that the first track set of that player is checked for unsupported tracks.
     */
    private TrackGroupArray lastTrackGroups;

    /**
     * autoPlay, startWindow and startPosition hold where playback resumes after the player is
     * rebuilt. They are filled by savePlaybackState, restored from the bundle in onCreate, and
     * reset by resetPlaybackState, where startWindow -1 means there is no saved start.
     */
    private boolean autoPlay;
    private int startWindow;
    private long startPosition;

    // Fields used only for ad playback. The ads loader is loaded via
    // reflection.

    private Uri adTagUri;
    /**
     * Overlay container added to the player view's overlay frame together with the ads loader;
     * both are removed again by releaseAdsLoader.
     */
    private ViewGroup adOverlayContainer;
    private com.google.android.exoplayer2.source.ads.AdsLoader adsLoader;

    /**
     * Episode list for series. In landscape it follows the visibility of the control view; in
     * portrait it stays hidden.
     */
    private ListView seriesList;

    private Button nextButton;
    private Button previousButton;

    /**
     * One panel serves both the audio track list and the quality list. Each dialog fills it only
     * while it is GONE, and its close button hides it again.
     */
    private ViewGroup qualityPanel;

    // Player controls views
    private PlayerControlView controlView;
    private PlayerView playerView;
    private DefaultTimeBar timeBar;
    private ProgressBar progressBar;

    private String serieTitle, seasonTitle;
    private RelativeLayout videoContainer;

    private String actors;

    private String about;

    // Bitrate related variables
    private int selectedBitrate;
    /**
     * Filled lazily from movieData by populateTrackLists and then kept, so later changes to
     * movieData don't refresh them.
     */
    private List<com.ua.obvalin.rnet.stream.AudioTrack> audioTracks;
    private List<Subtitle> subtitles;
    private com.ua.obvalin.rnet.stream.AudioTrack currentAudioTrack;
    private Subtitle currentSubtitle;

    /**
     * URL currently played. For owner 1 it comes from the bitrate list, otherwise from the intent
     * or a server response. Quality and audio track choices rewrite it, and buildAudioTrackLink
     * edits it in place.
     */
    private String currentLink;

    // Bitrate and streaming data from server
    private StreamData movieData;
    /**
     * Whole response of the last successful loadMovieData call; movieData is taken from it when
     * its code is 200.
     */
    private StreamResponse movieDataResponse;

    private boolean isSerial;
    /**
     * selectedSerie indexes the parallel lists serieIds, catchupIds and serieTitles. The next and
     * previous buttons keep it within 0 to size-1, or leave the screen instead.
     */
    private int selectedSerie;
    private int linkId;
    /**
     * Chooses both the intent format read in readIntentExtras and the request path in
     * selectEpisode and requestStreamLink; it defaults to 1 when the extra is missing.
     */
    private int ownerId;
    private int selectedQualityIndex;

    /**
     * These three lists are read from the intent only when is_serial is set, and they must have
     * the same length because one index is used in all of them.
     */
    private ArrayList<Integer> serieIds;
    private ArrayList<Integer> catchupIds;
    private ArrayList<String> serieTitles;
    private String movieTitle;

    /**
     * resolvedUrl and sessionKey belong to the owner 2 path: a session id is fetched first, then a
     * link, then media info that yields the URL to play.
     */
    private String resolvedUrl;
    private String sessionKey;
    private MediaInfo streamInfo;

    private String posterUrl;
    private String linkUrl;

    /**
     * Read from the application in onCreate and again on every onStart, so link requests built in
     * requestStreamLink use the latest token.
     */
    private String authToken;

    // Player controls animation variables
    private Runnable hidePanelTask;
    private Handler uiHandler;

    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private FrameworkMediaDrm mediaDrm;
    /**
     * Player position captured when a track or quality item is tapped, then copied into
     * pendingSeekPosition before the new source is prepared.
     */
    private long currentPosition;
    /**
     * Seconds shown in the seek labels. They grow by 10 for each extra tap in a quick series and
     * are reset when the fade-out task runs or a single tap resolves.
     */
    int rewindSeconds;
    int forwardSeconds;
    /**
     * tapCount, lastTapTime and touchDownTime together detect single and multiple taps in onTouch;
     * delayHandler holds the pending single-tap toggle and label fades so that a new tap can
     * cancel them.
     */
    int tapCount = 0;
    long lastTapTime = 0L;
    long touchDownTime = 0L;
    Handler delayHandler = new Handler();
    /**
     * Milliseconds before the seek label starts fading; the background is cleared after twice this
     * delay.
     */
    int seekStepDelay = 500;

    private final int modeAuto = 0;
    private final int modeLandscape = 1;
    private final int modePortrait = 2;
    /**
     * Which orientation was last requested. The orientation listener compares it with the sensor
     * angle and, when it is not modeAuto, hands rotation back to the sensor.
     */
    private int orientationMode = modeAuto;
    private OrientationEventListener orientationListener;
    private View fullscreenButton;
    private RelativeLayout rewindView;
    private LinearLayout rewindButtonLayout;
    private LinearLayout centerButtonLayout;
    private LinearLayout forwardButtonLayout;
    /**
     * System UI flags captured by buildSystemUiFlags just before fullscreen is entered, and
     * restored by enterPortraitLayout.
     */
    private int savedUiVisibility;
    private RelativeLayout descriptionLayout;
    private RelativeLayout castLayout;

    private final int stateIdle = 0;
    private final int stateBuffering = 1;
    private final int stateReady = 2;

    private TextView rewindLabel;
    private TextView forwardLabel;

    /**
     * Position in milliseconds to seek to when the next source reaches STATE_READY. A value of 0
     * means nothing is pending, so a pending seek to exactly 0 is never applied.
     */
    private long pendingSeekPosition;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MediaPlayerActivity", "%%%%%%%%%%%%%%%%%%%%%%% onCreate %%%%%%%%%%%%%%%%%%%%%%%");

        com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                // The data source factory has to exist before onStart or onResume calls
                // initializePlayer, which builds HLS sources from it.
                dataSourceFactory = NewOTTMediaPlayerActivity.this.createDataSourceFactory(true);
                setContentView(R.layout.new_activity_media_player);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                // Handlers and views must be ready before listeners are attached and labels set,
                // because bindListeners and setBufferingLabels use the bound views.
                initHandlers();
                bindViews();
                bindListeners();
                setBufferingLabels();

                // After recreation, the track parameters, play state and resume point come from
                // the bundle written by onSaveInstanceState; otherwise defaults are used and
                // playback starts fresh.
                if (savedInstanceState != null) {
                    trackSelectorParams = (DefaultTrackSelector.Parameters) savedInstanceState.getParcelable("track_selector_parameters");
                    autoPlay = savedInstanceState.getBoolean("auto_play");
                    startWindow = savedInstanceState.getInt("window");
                    startPosition = savedInstanceState.getLong("position");
                } else {
                    trackSelectorParams = new DefaultTrackSelector.ParametersBuilder().build();
                    resetPlaybackState();
                }

                // Starts in full-sensor mode and begins watching the device angle, so a later
                // fullscreen toggle can be undone by turning the device.
                startOrientationListener();

                authToken = ((MainApplication) getApplicationContext()).getAuthToken();
                // readIntentExtras writes into subtitleView and seriesList, so it has to run after
                // bindViews.
                readIntentExtras();
                showMovieInfo();

                // The first layout follows the starting configuration; later rotations go through
                // onConfigurationChanged, which uses the same rule.
                if (!com.ua.obvalin.rnet.AppUtils.isPortrait(getResources().getConfiguration())) {
                    enterFullscreenLayout();
                } else {
                    enterPortraitLayout();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ott_media_player, menu);
        // Items at positions 0 and 2 of the inflated menu are made visible only when ownerId is 1;
        // with any other owner they keep the visibility the menu resource gives them.
        if (ownerId == 1) {
            menu.getItem(0).setVisible(true);
            menu.getItem(2).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MediaPlayerActivity", "%%%%%%%%%%%%%%%%%%%%%%% onStart %%%%%%%%%%%%%%%%%%%%%%%");
        // Releases the player and ads loader and stops the orientation listener, so no sensor
        // callback reaches this activity after it is gone.
        releasePlayer();
        releaseAdsLoader();
        orientationListener.disable();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the episode that is already selected does nothing, so the current stream is not
        // restarted.
        if (selectedSerie != position) {
            selectEpisode(position);
        }
    }

    // Activity input

    @Override
    public void onNewIntent(Intent intent) {
        // Tears down playback and resets the resume point before storing the new intent. The next
        // initializePlayer call (from onStart or onResume) reads that intent's DRM, ABR and ad
        // extras.
        releasePlayer();
        releaseAdsLoader();
        resetPlaybackState();
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each panel action also restarts the auto-hide timer, which shows the controls while the
        // panel or icon change is visible.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.audiotracks:
                scheduleHidePanel();
                showAudioTrackDialog();
                break;
            case R.id.bitrates:
                scheduleHidePanel();
                showQualityDialog();
                break;
            case R.id.surface_size:
                scheduleHidePanel();
                cycleSurfaceMode(item);
                break;

            default:
                break;

        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MediaPlayerActivity", "%%%%%%%%%%%%%%%%%%%%%%% onPause %%%%%%%%%%%%%%%%%%%%%%%");
        // Pairs with onResume. When Util.SDK_INT <= 23 the player lives from onResume to onPause;
        // otherwise it lives from onStart to onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onResume() {
        Log.d("MediaPlayerActivity", "%%%%%%%%%%%%%%%%%%%%%%% onResume %%%%%%%%%%%%%%%%%%%%%%%");
        try {
            // scheduleHidePanel shows the controls and restarts the five-second hide timer, so the
            // controls are visible right after resuming.
            scheduleHidePanel();
            // Also initializes whenever no player exists, whatever the value of Util.SDK_INT.
            if (Util.SDK_INT <= 23 || player == null) {
                initializePlayer();
            }
        } catch (final Exception e) {
            // An exception is logged and printed and not rethrown, so the activity keeps running
            // without a player.
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is captured from the live player first, so the bundle holds the current position
        // and track parameters rather than the values from the last release.
        saveTrackSelectorState();
        savePlaybackState();
        outState.putParcelable("track_selector_parameters", trackSelectorParams);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", startWindow);
        outState.putLong("position", startPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MediaPlayerActivity", "%%%%%%%%%%%%%%%%%%%%%%% onStart %%%%%%%%%%%%%%%%%%%%%%%");
        try {
            // The token is refreshed on each start so that requests made after returning to the
            // activity use the current value.
            authToken = ((MainApplication) getApplicationContext()).getAuthToken();
            if (Util.SDK_INT > 23) {
                initializePlayer();
            }
        } catch (final Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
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
    public void preparePlayback() {
        // Called by PlayerView when it asks for playback to be prepared. With a player already
        // present, initializePlayer skips creation and only seeks and re-prepares the current
        // mediaSource.
        initializePlayer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nextBtn:
                // With 5 episodes, selectedSerie 2 becomes 3 and that episode is requested, while
                // selectedSerie 4 is the last one and leaves the screen through onBackPressed.
                if (selectedSerie >= 0 && selectedSerie < serieIds.size() - 1) {
                    selectedSerie = selectedSerie + 1;
                    selectEpisode(selectedSerie);
                } else {
                    onBackPressed();
                }
                break;
            case R.id.previousBtn:
                // Mirrors the next button: index 0 has no previous episode, so the screen is left
                // instead.
                if (selectedSerie > 0 && selectedSerie <= serieIds.size() - 1) {
                    selectedSerie = selectedSerie - 1;
                    selectEpisode(selectedSerie);
                } else {
                    onBackPressed();
                }
                break;
            // Switches orientation, which in turn triggers onConfigurationChanged and the matching
            // layout.
            case R.id.button_fullscreen:
                scheduleHidePanel();
                toggleFullscreen();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                // Called instead of recreation for changes the activity handles itself; the layout
                // follows portrait or not exactly as in onCreate, so the player keeps running
                // across rotation.
                if (!com.ua.obvalin.rnet.AppUtils.isPortrait(newConfig)) {
                    enterFullscreenLayout();
                } else {
                    enterPortraitLayout();
                }
            }
        });

    }

    private void initHandlers() {
        uiHandler = new Handler();

        // Hides the controls only if they are still shown; control visibility changes then reach
        // onVisibilityChange, which updates the episode list.
        hidePanelTask = new Runnable() {
            @Override
            public void run() {

                if (controlView.isShown()) {
                    controlView.hide();
                }
            }
        };
    }

    private void bindViews() {
        nextButton = (Button) findViewById(R.id.nextBtn);
        previousButton = (Button) findViewById(R.id.previousBtn);
        rewindView = (RelativeLayout) findViewById(R.id.rewind_view);
        appearView = (RelativeLayout) findViewById(R.id.apear_view);
        videoContainer = (RelativeLayout) findViewById(R.id.video_container);
        rewindButtonLayout = (LinearLayout) findViewById(R.id.llRewind);
        centerButtonLayout = (LinearLayout) findViewById(R.id.llCenter);
        forwardButtonLayout = (LinearLayout) findViewById(R.id.llForward);
        descriptionLayout = (RelativeLayout) findViewById(R.id.desription);
        titleView = (TextView) findViewById(R.id.movie_title_v);
        subtitleView = (TextView) findViewById(R.id.movie_subtitle_v);
        actorsView = (TextView) findViewById(R.id.movie_actors_v);
        bufferingView = (TextView) findViewById(R.id.buffering);
        rewindLabel = (TextView) findViewById(R.id.tvRewind);
        forwardLabel = (TextView) findViewById(R.id.tvForward);
        castView = (TextView) findViewById(R.id.cast);
        aboutView = (TextView) findViewById(R.id.movie_about_v);
        seriesList = (ListView) findViewById(R.id.series);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        qualityPanel = (ViewGroup) findViewById(R.id.ql);

        timeBar = (DefaultTimeBar) findViewById(R.id.exo_progress);
        fullscreenButton = findViewById(R.id.button_fullscreen);

        playerView = (PlayerView) findViewById(R.id.surface_view_media);
        castLayout = (RelativeLayout) findViewById(R.id.castlayout);

        controlView = (PlayerControlView) findViewById(R.id.controlView);
        // Visibility changes of the control view drive the episode list in landscape through
        // onVisibilityChange.
        controlView.setVisibilityListener(this);
        // Playback errors shown by the player view get their text from PlaybackErrorProvider.
        playerView.setErrorMessageProvider(new PlaybackErrorProvider());
        playerView.requestFocus();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seriesList.setOnItemClickListener(this);
        // Scrolling the episode list restarts the auto-hide timer, so the controls stay up while
        // the user browses.
        seriesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // nothing
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scheduleHidePanel();
            }
        });

        // The three overlay zones share onTouch, which tells them apart by view id.
        rewindButtonLayout.setOnTouchListener(this);
        centerButtonLayout.setOnTouchListener(this);
        forwardButtonLayout.setOnTouchListener(this);

        // Any scrub start, move or stop restarts the auto-hide timer, so the controls don't vanish
        // while the time bar is dragged.
        timeBar.addListener(
                new TimeBar.OnScrubListener() {
                    @Override
                    public void onScrubStart(TimeBar timeBar, long position) {
                        scheduleHidePanel();
                    }

                    @Override
                    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                        scheduleHidePanel();
                    }

                    @Override
                    public void onScrubMove(TimeBar timeBar, long position) {
                        scheduleHidePanel();
                    }
                });

    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            actors = intent.getStringExtra("actors");
            about = intent.getStringExtra("about");
            isSerial = intent.getBooleanExtra("is_serial", false);
            movieTitle = intent.getStringExtra("title");
            posterUrl = intent.getStringExtra("poster");

            // Series extras are read only for series, so serieIds, catchupIds and serieTitles stay
            // null for a single movie.
            if (isSerial) {
                selectedSerie = intent.getIntExtra("selected_serie", 0);
                seasonTitle = intent.getStringExtra("season_title");
                serieTitle = intent.getStringExtra("serie_title");
                serieTitles = intent.getStringArrayListExtra("title_list");
                serieIds = intent.getIntegerArrayListExtra("id_list");
                catchupIds = intent.getIntegerArrayListExtra("catchup_id_list");

                subtitleView.setText(serieTitle);

                // The adapter shows title_list in order; its positions are the same indices used
                // by serieIds and catchupIds.
                final ArrayAdapter<String> serieListAdapter = new ArrayAdapter<>(this,
                        R.layout.player_serie_item, serieTitles);
                seriesList.setAdapter(serieListAdapter);
            }
            // The episode subtitle line is shown only for series.
            subtitleView.setVisibility(isSerial ? View.VISIBLE : View.GONE);

            linkId = intent.getIntExtra("linkid", 0);
            posterUrl = intent.getStringExtra("poster");
            // ownerid defaults to 1. Owner 1 sends "data" as a serialized StreamData with
            // bitrates; every other owner sends "data" as a plain link string.
            ownerId = intent.getIntExtra("ownerid", 1);
            switch (ownerId) {
                case 1:
                    movieData = (StreamData) intent.getSerializableExtra("data");
                    break;
                default:
                    currentLink = intent.getStringExtra("data");
                    break;
            }

        }
    }

    private void showMovieInfo() {
        titleView.setText(movieTitle);
        actorsView.setText(actors);
        aboutView.setText(about);
    }

    /**
     * Shows the controls, removes any pending hide and posts a new one, so each call pushes the
     * hide back by a full five seconds.
     */
    private void scheduleHidePanel() {
        System.out.println("ILL HIDE PANEL IN 5 SECS");
        controlView.show();
        uiHandler.removeCallbacks(hidePanelTask);
        uiHandler.postDelayed(hidePanelTask, 5000L);
    }

    /**
     * Persists the chosen bitrate in the "settings" preferences with apply, which writes
     * asynchronously, and also updates selectedBitrate so the quality list marks it at once.
     */
    private void saveDefaultBitrate(final int bitrate) {
        final SharedPreferences shp = getSharedPreferences("settings", MODE_PRIVATE);
        final SharedPreferences.Editor pe = shp.edit();
        pe.putInt("deafault_bitrate", bitrate);
        pe.apply();
        selectedBitrate = bitrate;
    }

    /**
     * Falls back to 360 when no bitrate was ever saved; selectStartLink compares this value with
     * the bitrates of the stream.
     */
    private int readDefaultBitrate() {
        final SharedPreferences shp = getSharedPreferences("settings", MODE_PRIVATE);
        return shp.getInt("deafault_bitrate", 360);
    }

    private void toggleFullscreen() {
        Log.d("MediaPlayerActivity", "Click button Fullscreen");
        // The current orientation decides the request: in landscape it asks for portrait,
        // otherwise for landscape, and the request pins the orientation until the listener
        // releases it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestPortrait();
        } else {
            requestLandscape();
        }
    }

    private void applyResizeMode() {
        playerView.setResizeMode(surfaceResizeMode);
    }

    // Cycles the surface resize mode and shows the icon of the next mode
    private void cycleSurfaceMode(MenuItem item) {
        // Steps surfaceResizeMode to the next mode and sets the menu icon. A value outside the
        // four known modes leaves the mode unchanged, though it is still applied.
        switch (surfaceResizeMode) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                surfaceResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                item.setIcon(R.drawable.surface_16_9_icon);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
                surfaceResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
                item.setIcon(R.drawable.surface_4_3_icon);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
                surfaceResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                item.setIcon(R.drawable.surface_fill_icon);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                surfaceResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                item.setIcon(R.drawable.surface_best_fit_icon);
                break;
            default:
                break;
        }
        applyResizeMode();
    }

    private void selectStartLink() {
        // currentLink is cleared first so a link from an earlier stream can't pass the checks
        // below.
        currentLink = null;
        selectedBitrate = readDefaultBitrate();
        // Looks for the bitrate equal to the saved default; the first match wins.
        for (com.ua.obvalin.rnet.stream.QualityOption q : movieData.getBitrates()) {
            if (q.getBitrate().intValue() == selectedBitrate) {
                currentLink = q.getUrl();
                break;
            }
        }

        // Fallback chain. With bitrates [360, 720] and saved 720 the 720 URL is used; with saved
        // 480 no entry matches, so the last entry (720) is used; with an empty list the stream's
        // src is tried.
        if ((currentLink == null || currentLink.equals("")) && movieData.getBitrates().size() != 0) {
            currentLink = movieData.getBitrates().get(movieData.getBitrates().size() - 1).getUrl();
        }

        if (currentLink == null || currentLink.equals("")) {
            currentLink = movieData.getSrc();
        }

        // Only a non-empty link is played; otherwise a message is shown and the activity finishes.
        if (currentLink != null && !currentLink.equals("")) {
            playUrl(currentLink);
        } else {
            Toast.makeText(this,
                    com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.cannot_get_link),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void enterFullscreenLayout() {

        // buildSystemUiFlags also stores the current flags in savedUiVisibility, so the value
        // saved here is the one in effect just before this call.
        getWindow().getDecorView().setSystemUiVisibility(buildSystemUiFlags());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The video area and its overlays take the whole screen, and the description below the
        // video is hidden.
        rewindView.setLayoutParams(frameLayoutParams);
        videoContainer.setLayoutParams(layoutParams);
        appearView.setLayoutParams(frameLayoutParams);
        descriptionLayout.setVisibility(View.GONE);

        // For series in landscape the episode list appears only while the controls are visible; in
        // any other orientation it is hidden while they are hidden. The Up button is removed only
        // for series.
        if (isSerial) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (controlView.isShown()) {
                    seriesList.setVisibility(View.VISIBLE);
                }
            } else {
                if (!controlView.isShown()) {
                    seriesList.setVisibility(View.GONE);
                }
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    private void enterPortraitLayout() {

        // Restores the flags saved when fullscreen was entered, bringing the status and navigation
        // bars back.
        getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

        // The video height is an integer resource in dp converted to pixels; a value of 250 on a
        // 2.0 density screen gives 500 px.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getInteger(R.integer.media_player_portrait_height), getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);

        // In portrait the episode list is hidden, the video has a fixed height and the description
        // is shown beneath it.
        seriesList.setVisibility(View.GONE);
        rewindView.setLayoutParams(frameLayoutParams);
        videoContainer.setLayoutParams(layoutParams);
        appearView.setLayoutParams(frameLayoutParams);
        descriptionLayout.setVisibility(View.VISIBLE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void requestPortrait() {
        // On API 18 and above the USER variant is used, which respects the user's rotation lock;
        // older versions use the sensor-based variant. orientationMode records that portrait is
        // pinned.
        final int orientation = Build.VERSION.SDK_INT >= 18 ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        setRequestedOrientation(orientation);
        orientationMode = modePortrait;
    }

    private void requestLandscape() {
        // Same choice as requestPortrait for landscape; orientationMode becomes modeLandscape so
        // the listener knows a pin is active.
        final int orientation = Build.VERSION.SDK_INT >= 18 ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        setRequestedOrientation(orientation);
        orientationMode = modeLandscape;
    }

    private void requestFullSensor() {
        // Returns rotation to the sensor and clears the pin, after which the orientation listener
        // takes no action.
        final int orientation = Build.VERSION.SDK_INT >= 18 ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        setRequestedOrientation(orientation);
        orientationMode = modeAuto;
    }

    // Returns to sensor orientation once the device is physically turned into the requested orientation
    private void startOrientationListener() {
        requestFullSensor();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Acts only when system auto-rotate is on and an orientation is pinned.
                if (Settings.System.getInt(NewOTTMediaPlayerActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1 && orientationMode != modeAuto) {
                    // A landscape pin is released once the device reads between 80 and 100 or
                    // between 260 and 280 degrees, for example 90 after the user turns a phone
                    // that was pinned to landscape.
                    if (orientationMode != modePortrait && (degrees > 80 && degrees < 100 || degrees > 260 && degrees < 280)) {
                        NewOTTMediaPlayerActivity.this.requestFullSensor();
                    }
                    // A portrait pin is released near 0 or 180 degrees. An unknown reading of -1,
                    // reported when the device lies flat, falls in none of these ranges.
                    if (orientationMode != modeLandscape && (degrees > 0 && degrees < 10 || degrees > 350 || degrees > 170 && degrees < 190)) {
                        NewOTTMediaPlayerActivity.this.requestFullSensor();
                    }
                }
            }
        };

        orientationListener.enable();
    }

    /**
     * Builds the fullscreen flags from the current ones: low profile is cleared, the status and
     * navigation bars are hidden, and plain immersive mode is set with sticky cleared.
     */
    private int buildSystemUiFlags() {
        savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        int flags = savedUiVisibility;
        flags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return flags;
    }

    private void initializePlayer() {
        com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                // A player is built only when none exists; when one already exists, only the seek
                // and prepare step below runs.
                if (player == null) {
                    Intent intent = getIntent();

                    DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
                    // Either DRM extra turns DRM on, with drm_scheme taking priority over
                    // drm_scheme_uuid. Without a session manager a message is shown and the
                    // activity finishes.
                    if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
                        String drmLicenseUrl = intent.getStringExtra("drm_license_url");
                        String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
                        boolean multiSession = intent.getBooleanExtra("drm_multi_session", false);
                        int errorStringId = R.string.error_drm_unknown;
                        // DRM needs API 18, so older versions fail with the not-supported message
                        // without trying.
                        if (Util.SDK_INT < 18) {
                            errorStringId = R.string.error_drm_not_supported;
                        } else {
                            try {
                                final UUID drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(
                                        intent.hasExtra("drm_scheme") ? "drm_scheme" : "drm_scheme_uuid"));
                                if (drmSchemeUuid == null) {
                                    errorStringId = R.string.error_drm_unsupported_scheme;
                                } else {
                                    drmSessionManager = createDrmSessionManager(drmSchemeUuid, drmLicenseUrl,
                                            keyRequestPropertiesArray, multiSession);
                                }
                            } catch (final UnsupportedDrmException e) {
                                // REASON_UNSUPPORTED_SCHEME maps to the unsupported-scheme message;
                                // any other reason maps to the unknown-error message.
                                errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? R.string.error_drm_unsupported_scheme
                                        : R.string.error_drm_unknown;
                            }
                        }
                        if (drmSessionManager == null) {
                            showToastResource(errorStringId);
                            finish();
                            return;
                        }
                    }

                    // A missing value or "default" selects adaptive selection driven by the shared
                    // bandwidth meter, "random" selects random selection, and any other value
                    // stops the activity.
                    String abrAlgorithm = intent.getStringExtra("abr_algorithm");
                    TrackSelection.Factory trackSelectionFactory;
                    if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
                        trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
                    } else if ("random".equals(abrAlgorithm)) {
                        trackSelectionFactory = new com.google.android.exoplayer2.trackselection.RandomTrackSelection.Factory();
                    } else {
                        showToastResource(R.string.error_unrecognized_abr_algorithm);
                        finish();
                        return;
                    }

                    boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);
                    // OFF when the application turns extension renderers off, ON when it turns them
                    // on, and PREFER when prefer_extension_decoders is also set.
                    int extensionRendererMode = ((MainApplication) getApplication()).useExtensionRenderers()
                            ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                                    : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(NewOTTMediaPlayerActivity.this, extensionRendererMode);

                    // A new selector starts from the saved parameters, so track choices survive
                    // player rebuilds and recreation.
                    trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                    trackSelector.setParameters(trackSelectorParams);
                    // Cleared so that onTracksChanged checks the first track set of the new
                    // player.
                    lastTrackGroups = null;
                    player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, drmSessionManager);
                    player.addListener(new PlayerEventListener());
                    player.setPlayWhenReady(autoPlay);
                    player.addAnalyticsListener(new com.google.android.exoplayer2.util.EventLogger(trackSelector));
                    playerView.setPlayer(player);
                    controlView.setPlayer(player);
                    playerView.setPlaybackPreparer(NewOTTMediaPlayerActivity.this);
                    // The player view's own controller is off; playback is controlled through
                    // controlView, which gets the same player.
                    playerView.setUseController(false);
                    String adTagUriString = intent.getStringExtra("ad_tag_uri");
                    if (adTagUriString != null) {
                        Uri adTagUri = Uri.parse(adTagUriString);
                        // A different ad tag URI releases the previous ads loader so
                        // wrapWithAdsLoader builds a fresh one for the new tag.
                        if (!adTagUri.equals(NewOTTMediaPlayerActivity.this.adTagUri)) {
                            releaseAdsLoader();
                            NewOTTMediaPlayerActivity.this.adTagUri = adTagUri;
                        }

                        MediaSource adsMediaSource = wrapWithAdsLoader(mediaSource, Uri.parse(adTagUriString));
                        if (adsMediaSource != null) {
                            // When the IMA extension is missing, a message is shown and the
                            // unwrapped source stays in use.
                            mediaSource = adsMediaSource;
                        } else {
                            showToastResource(R.string.ima_not_loaded);
                        }
                    } else {
                        releaseAdsLoader();
                    }
                    // Starts the first link for the owner type, which sets mediaSource through
                    // playUrl.
                    startPlayback();
                    // playUrl starts playback, so the kept play or pause state is set again.
                    player.setPlayWhenReady(autoPlay);
                }
                // Example: after stop with window 0 and position 42000 ms, the player seeks there
                // and is prepared without resetting position. On a fresh start the window is -1,
                // so prepare resets to the default position.
                boolean haveStartPosition = startWindow != -1;
                if (mediaSource != null) {
                    if (haveStartPosition) {
                        player.seekTo(startWindow, startPosition);
                    }
                    player.prepare(mediaSource, !haveStartPosition, false);
                }
            }
        });
    }

    /**
     * Owner 1 picks a URL from the bitrate list in movieData; every other owner plays the link
     * passed in the intent.
     */
    private void startPlayback() {
        switch (ownerId) {
            case 1:
                selectStartLink();
                break;
            default:
                playUrl(currentLink);
                break;
        }
    }

    private MediaSource createDefaultSource(final Uri uri) {
        // Every source built here is HLS, whatever the URI looks like.
        return buildMediaSource(uri, null);
    }

    private void playUri(Uri uri) {
        com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                System.out.println("mediaUrl - " + String.valueOf(uri));
                // Playback starts as soon as the new source is ready. prepare replaces the
                // previous source and starts at the default position, which is why callers set
                // pendingSeekPosition first.
                player.setPlayWhenReady(true);
                mediaSource = createDefaultSource(uri);
                player.prepare(mediaSource);
            }
        });
    }

    private List<?> resolveTrackList(final Uri uri) {
        // Asks the application's download tracker for the stream keys it holds for this URI; the
        // result restricts which playlist entries the parser keeps.
        return ((MainApplication) getApplication()).getDownloadTracker().getOfflineStreamKeys(uri);
    }

    private MediaSource buildMediaSource(final Uri uri, final String extra) {
        // The playlist parser is wrapped in FilteringManifestParser with the keys from
        // resolveTrackList, then the factory creates an HLS source for the URI.
        final HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        return hlsMediaSourceFactory
                .setPlaylistParser(new FilteringManifestParser(new com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser(), resolveTrackList(uri)))
                .createMediaSource(uri);
    }

    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        // Passing true attaches the shared bandwidthMeter so that transfers feed the estimate;
        // false builds the factory without a meter.
        return ((MainApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private void savePlaybackState() {
        // Without a player nothing is saved, so the last saved values stay.
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // The position is clamped at 0 so that a negative content position is never stored as
            // a start point.
            startPosition = Math.max(0L, player.getContentPosition());

            System.out.println("Start position - " + startPosition);
        }
    }


    private MediaSource wrapWithAdsLoader(MediaSource contentMediaSource, Uri contentUri) {
        try {
            // The IMA ads loader is found by class name. The loader and its overlay container are
            // created only once and then reused until releaseAdsLoader clears them.
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
            if (adsLoader == null) {
                adsLoader = loaderClass.asSubclass(com.google.android.exoplayer2.source.ads.AdsLoader.class)
                        .getConstructor(Context.class, Uri.class).newInstance(this, contentUri);
                adOverlayContainer = new FrameLayout(this);
                playerView.getOverlayFrameLayout().addView(adOverlayContainer);
            }

            // Ad media is built through createDefaultSource, so every ad is loaded as HLS whatever
            // type the ads loader reports.
            com.google.android.exoplayer2.source.ads.AdsMediaSource.MediaSourceFactory adMediaSourceFactory = new com.google.android.exoplayer2.source.ads.AdsMediaSource.MediaSourceFactory() {
                @Override
                public int[] getSupportedTypes() {
                    return new int[]{C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER};
                }

                @Override
                public MediaSource createMediaSource(final Uri uri) {
                    return NewOTTMediaPlayerActivity.this.createDefaultSource(uri);
                }

            };
            return new com.google.android.exoplayer2.source.ads.AdsMediaSource(contentMediaSource, adMediaSourceFactory, adsLoader, adOverlayContainer);
        } catch (ClassNotFoundException e) {
            // IMA extension not loaded.
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void releasePlayer() {
        // Playback and track state are saved from the live player before it is released. The
        // nulled fields make the next initializePlayer build a fresh player and source.
        if (player != null) {
            saveTrackSelectorState();
            savePlaybackState();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        // DRM resources are released even when no player existed.
        releaseDrm();
    }

    private void releaseAdsLoader() {
        // adTagUri is cleared along with the loader, so the next ad tag is treated as new and gets
        // a fresh loader.
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            adTagUri = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    private void releaseDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    /**
     * Defaults for a fresh start. A window of -1 means no saved start, and the position is
     * C.TIME_UNSET.
     */
    private void resetPlaybackState() {
        autoPlay = true;
        startWindow = -1;
        startPosition = C.TIME_UNSET;
    }

    private void saveTrackSelectorState() {
        if (trackSelector != null) {
            // Without a selector the last saved parameters are kept.
            trackSelectorParams = trackSelector.getParameters();
        }
    }

    private DefaultDrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(UUID uuid, String licenseUrl, String[] keyRequestPropertiesArray, boolean multiSession) throws UnsupportedDrmException {
        // License requests go over HTTP through the application's factory to licenseUrl.
        HttpDataSource.Factory licenseDataSourceFactory = ((MainApplication) getApplication()).buildHttpDataSourceFactory(null);

        com.google.android.exoplayer2.drm.HttpMediaDrmCallback drmCallback = new com.google.android.exoplayer2.drm.HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);
        if (keyRequestPropertiesArray != null) {
            // The key request properties are read as name and value pairs. With 5 entries the
            // pairs (0,1) and (2,3) are set, and entry 4 is skipped because the loop stops at
            // length-1.
            for (int index = 0; index < keyRequestPropertiesArray.length - 1; index += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[index], keyRequestPropertiesArray[index + 1]);
            }
        }
        // Any earlier media DRM is released before a new one is created; this activity owns
        // mediaDrm and frees it in releaseDrm. newInstance may throw UnsupportedDrmException,
        // which initializePlayer catches.
        releaseDrm();
        mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        return new DefaultDrmSessionManager<>(uuid, mediaDrm, drmCallback, null, multiSession);
    }

    /**
     * Only source errors (TYPE_SOURCE) are checked. The whole cause chain is searched for an
     * instance of BehindLiveWindowException.
     */
    private static boolean isBehindLiveWindowError(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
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
    public void onVisibilityChange(int visibility) {
        // Only in landscape does the episode list follow the controls, shown with them and hidden
        // when they are GONE; INVISIBLE is ignored.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (visibility == View.VISIBLE) {
                seriesList.setVisibility(View.VISIBLE);
            } else if (visibility == View.GONE) {
                seriesList.setVisibility(View.GONE);
            }
        }
    }

    private void selectEpisode(int index) {
        scheduleHidePanel();
        // All episode data comes from the same index, so the three lists must line up; the title
        // is shown under the movie title before the link request is sent.
        selectedSerie = index;
        linkId = serieIds.get(selectedSerie);
        final int catchupId = catchupIds.get(selectedSerie);
        serieTitle = serieTitles.get(selectedSerie);

        System.out.println(com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.current_serie) + serieTitle);

        subtitleView.setText(serieTitle);

        // Owner 1 asks for a link without a catchup id, owner 2 first opens a session, and every
        // other owner sends the episode's catchup id.
        switch (ownerId) {
            case 1:
                requestStreamLink(linkId, ownerId, null, null);
                break;
            case 2:
                requestSessionThenLink();
                break;
            default:
                requestStreamLink(linkId, ownerId, catchupId, null);
                break;
        }
    }

    public void rewind() {
        if (player != null) {
            // Seeks back a fixed 10 seconds per call, whatever rewindSeconds shows; from 65000 ms
            // it goes to 55000 ms.
            player.seekTo(player.getCurrentPosition() - 10 * 1000L);
        }
    }

    public void fastForward() {
        if (player != null) {
            // Seeks forward a fixed 10 seconds per call; from 65000 ms it goes to 75000 ms.
            player.seekTo(player.getCurrentPosition() + 10 * 1000L);
        }
    }

    public void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resumePlayback() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int requestCode, int code) {
    }

    @Override
    public <T extends GeneratedMessage> void onResponse(int requestCode,
                                                        Response<T> response) {
        // The request code is the one chosen in requestStreamLink: 0 for owner 1, 2 for owner 2, 1
        // for any other owner. A null response or any code other than 200 is ignored.
        switch (requestCode) {
            case 0:
                // direct link request
                if (response != null && response.code() == 200) {
                    handleDirectLinkResponse((MovieServer.GetLinkResponse) response.body());
                }
                break;
            case 1:
                // play link
                if (response != null && response.code() == 200) {
                    handlePlayLinkResponse((MovieServer.GetLinkResponse) response.body());
                }
                break;
            case 2:
                // session link request
                if (response != null && response.code() == 200) {
                    handleResolvedLinkResponse((MovieServer.GetLinkResponse) response.body());
                }
                break;
            default:
                break;
        }
    }

    private void handlePlayLinkResponse(MovieServer.GetLinkResponse response) {
        if (response != null) {
            // An OK status plays the returned URL directly; ExternalError shows a message, and any
            // other status does nothing.
            if (response.getStatus() == MovieServer.GetLinkResponse.Result.OK) {
                playUri(Uri.parse(response.getUrl()));
            } else if (response.getStatus() == MovieServer.GetLinkResponse.Result.ExternalError) {
                Toast.makeText(this,
                        com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.cannot_play_movie),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void handleDirectLinkResponse(MovieServer.GetLinkResponse response) {
        if (response != null) {
            // For owner 1 the returned URL points to stream data, not to the media, so it is
            // passed to loadMovieData, which fetches the bitrate list.
            if (response.getStatus() == MovieServer.GetLinkResponse.Result.OK) {
                linkUrl = response.getUrl();
                loadMovieData(linkUrl);
            } else if (response.getStatus() == MovieServer.GetLinkResponse.Result.ExternalError) {
                Toast.makeText(this,
                        com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.cannot_play_movie),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleResolvedLinkResponse(MovieServer.GetLinkResponse response) {
        if (response != null) {
            // For owner 2 the OK URL is a media info endpoint; requestStreamInfo reads it and
            // plays the media URL found there.
            switch (response.getStatus()) {
                case OK:
                    DriverManager.println(response.getUrl());
                    resolvedUrl = response.getUrl();
                    requestStreamInfo(resolvedUrl);
                    break;
                case ExternalError:
                    Toast.makeText(this,
                            com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.cannot_get_link),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private void requestSessionThenLink() {
        // Opens a session first; its id goes into the link request. On an unsuccessful response or
        // a failure only a message is shown and nothing is played.
        com.ua.obvalin.rnet.api.PlayerApi.createInitService().initialize().enqueue(new Callback<SessionResponse>() {
            @Override
            public void onResponse(final Call<SessionResponse> call, final Response<SessionResponse> response) {
                if (response.isSuccessful()) {
                    DriverManager.println(response.body().getData().getSessionId());
                    sessionKey = response.body().getData().getSessionId();
                    if (isSerial) {
                        requestStreamLink(linkId, ownerId, catchupIds.get(selectedSerie), sessionKey);
                    } else {
                        requestStreamLink(linkId, ownerId, null, sessionKey);
                    }
                } else {
                    DriverManager.println("response is not successful");
                    Toast.makeText(NewOTTMediaPlayerActivity.this, com.ua.obvalin.rnet.AppUtils.getLocalizedResources(NewOTTMediaPlayerActivity.this)
                            .getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(final Call<SessionResponse> call, final Throwable t) {
                System.out.println(t.getMessage());
                Toast.makeText(NewOTTMediaPlayerActivity.this, com.ua.obvalin.rnet.AppUtils.getLocalizedResources(NewOTTMediaPlayerActivity.this)
                        .getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestStreamLink(final int linkId,
                                   final int ownerId,
                                   final Integer catchupId,
                                   final String sessionLinkUrl) {
        // The progress bar is shown at once and stays until the player reports a loading change.
        setLoadingVisible(true);
        // A catchup id selects the episode request, otherwise the plain link request is built. For
        // owner 2 both are replaced by the session request carrying sessionLinkUrl.
        MovieServer.GetLinkRequest linkRequest = catchupId != null
                ? com.ua.obvalin.rnet.api2.MovieServerApi.buildEpisodeLinkRequest(authToken, linkId, ownerId, catchupId.intValue())
                : com.ua.obvalin.rnet.api2.MovieServerApi.buildLinkRequest(authToken, linkId, ownerId);

        if (ownerId == 2) {
            linkRequest = com.ua.obvalin.rnet.api2.MovieServerApi.buildSessionLinkRequest(authToken, linkId, ownerId, sessionLinkUrl);
        }

        final Call call = com.ua.obvalin.rnet.api2.MovieServerApi.getLinkService().getLink(linkRequest);

        // The request code picks the handler in onResponse, so it must match the owner: 0 for
        // owner 1, 2 for owner 2, 1 otherwise.
        switch (ownerId) {
            case 1:
                com.ua.obvalin.rnet.AppUtils.sendRequestAsync(call, this, 0, 1);
                break;
            case 2:
                com.ua.obvalin.rnet.AppUtils.sendRequestAsync(call, this, 2, 1);
                break;
            default:
                com.ua.obvalin.rnet.AppUtils.sendRequestAsync(call, this, 1, 1);
                break;
        }
    }

    private void loadMovieData(final String url) {
        // A playback service is created for this URL and fetches it; the callback decides between
        // storing the stream data and showing a failure message.
        final Call<StreamResponse> call = com.ua.obvalin.rnet.stream.PlaybackApi.createPlaybackService(url).fetch(url);
        call.enqueue(new Callback<StreamResponse>() {
            @Override
            public void onResponse(final Call<StreamResponse> call, final Response<StreamResponse> response) {
                if (response.isSuccessful()) {
                    movieDataResponse = response.body();
                    // Only a body whose own code is 200 is used; then movieData is replaced,
                    // selectStartLink chooses and starts a link, and playUri prepares currentLink.
                    if (movieDataResponse != null && movieDataResponse.getCode().intValue() == 200) {
                        movieData = movieDataResponse.getData();
                        selectStartLink();
                        playUri(Uri.parse(currentLink));
                    }
                } else {
                    Toast.makeText(NewOTTMediaPlayerActivity.this,
                            com.ua.obvalin.rnet.AppUtils.getLocalizedResources(NewOTTMediaPlayerActivity.this).getString(R.string.request_failure_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(final Call<StreamResponse> call, final Throwable t) {
                Toast.makeText(NewOTTMediaPlayerActivity.this,
                        com.ua.obvalin.rnet.AppUtils.getLocalizedResources(NewOTTMediaPlayerActivity.this).getString(R.string.request_failure_message),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestStreamInfo(final String url) {
        com.ua.obvalin.rnet.api.PlayerApi.createMediaService(url).loadMedia(url).enqueue(new Callback<MediaResponse>() {
            @Override
            public void onResponse(final Call<MediaResponse> call, final Response<MediaResponse> response) {
                // Needs a successful HTTP response, a body and a status of 200 in that body; the
                // media URL from the data becomes currentLink and is played.
                if (response.isSuccessful() && response.body() != null && response.body().getStatus().intValue() == 200) {
                    streamInfo = response.body().getData();
                    currentLink = streamInfo.getMediaUrl();
                    playUri(Uri.parse(currentLink));
                } else {
                    Toast.makeText(NewOTTMediaPlayerActivity.this,
                            com.ua.obvalin.rnet.AppUtils.getLocalizedResources(NewOTTMediaPlayerActivity.this).getString(R.string.request_failure_message),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(final Call<MediaResponse> call, final Throwable t) {
                Toast.makeText(NewOTTMediaPlayerActivity.this,
                        com.ua.obvalin.rnet.AppUtils.getLocalizedResources(NewOTTMediaPlayerActivity.this).getString(R.string.request_failure_message),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void playUrl(final String link) {
        try {
            com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    // The progress bar shows until onLoadingChanged hides it. A failure inside
                    // runSafely doesn't reach this catch, which handles only exceptions thrown out
                    // of the call.
                    setLoadingVisible(true);
                    player.setPlayWhenReady(true);
                    mediaSource = createDefaultSource(Uri.parse(link));
                    player.prepare(mediaSource);
                }
            });
        } catch (final Exception e) {
            Toast.makeText(getApplicationContext(),
                    com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.play_error),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    private void showAudioTrackDialog() {

        // The track lists must be filled from movieData before the dialog can list them.
        populateTrackLists();

        showTrackSelectionDialog(audioTracks, currentAudioTrack, R.string.track_audio,
                new TrackSelectionCallback() {
                    @Override
                    public boolean onTrackSelected(int index) {
                        // A negative index or a missing player ignores the pick. Otherwise the
                        // link is rebuilt with the new audio index, and the current position is
                        // kept for the STATE_READY seek.
                        if (index >= 0 && player != null) {
                            setLoadingVisible(true);
                            currentAudioTrack = audioTracks.get(index);
                            System.out.println("Select Audiotrack " + currentAudioTrack.getDisplayName());
                            currentLink = buildAudioTrackLink();
                            pendingSeekPosition = currentPosition;
                            playUri(Uri.parse(currentLink));
                            return true;
                        }
                        return false;
                    }
                });
    }

    private void populateTrackLists() {
        // Filled only once and only from non-empty lists; the first audio track becomes the
        // current one if none is set.
        if (audioTracks == null) {
            if (movieData.getAudioTracks().size() > 0) {
                audioTracks = movieData.getAudioTracks();
                if (currentAudioTrack == null) {
                    currentAudioTrack = audioTracks.get(0);
                }
            }
        }

        if (subtitles == null) {
            if (movieData.getSubtitles().size() > 0) {
                subtitles = movieData.getSubtitles();
                // A placeholder subtitle with index -1 is inserted at position 0 of the list taken
                // from movieData, so that list gains one entry here.
                subtitles.add(0, new Subtitle(null, null, null, null, "Ні", null, -1));
                if (currentSubtitle == null) {
                    currentSubtitle = subtitles.get(0);
                }
            }
        }
    }

    private interface TrackSelectionCallback {
        /**
         * Called when a track is selected.
         *
         * @param index Index of selected track.
         * @return True if the selection was handled.
         */
        boolean onTrackSelected(int index);
    }

    /**
     * Shows the list of tracks in the quality panel.
     *
     * @param tracks         List of available tracks.
     * @param currentTrack   Currently selected track.
     * @param selectedString String id passed by the caller.
     * @param callback       Invoked when a track is selected.
     */
    private void showTrackSelectionDialog(List<com.ua.obvalin.rnet.stream.AudioTrack> tracks, com.ua.obvalin.rnet.stream.AudioTrack currentTrack, int selectedString, TrackSelectionCallback callback) {
        com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                // A null callback throws inside runSafely; null tracks (no audio tracks) return
                // without opening the panel.
                if (callback == null) {
                    throw new IllegalArgumentException("listener must not be null");
                }
                if (tracks == null) {
                    return;
                }

                // Builds parallel arrays of display names and track indices; the row whose track
                // index equals the current track's index is checked.
                String[] items = new String[tracks.size()];
                final int[] trackIndices = new int[tracks.size()];
                int selectedPosition = 0;

                int j = 0;
                for (com.ua.obvalin.rnet.stream.AudioTrack track : tracks) {
                    trackIndices[j] = track.getIndex();
                    items[j] = track.getDisplayName();
                    if (track.getIndex().equals(currentTrack.getIndex())) {
                        selectedPosition = j;
                    }
                    j++;
                }

                // Only a hidden panel is filled and shown, so asking again while it is open
                // changes nothing.
                if (qualityPanel.getVisibility() == View.GONE) {
                    ((RelativeLayout.LayoutParams) qualityPanel.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

                    ListView listView = (ListView) qualityPanel.findViewById(R.id.quality_listview);
                    TextView header = (TextView) qualityPanel.findViewById(R.id.list_header);

                    header.setText(R.string.сhoice_of_audio_track);

                    listView.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.movie_quality_item, items));

                    com.ua.obvalin.rnet.AppUtils.setListViewHeight(listView);

                    listView.setVerticalScrollBarEnabled(false);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setItemChecked(selectedPosition, true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent,
                                                final View view,
                                                int position,
                                                final long id) {
                            // The position is read before the callback, which copies it into
                            // pendingSeekPosition.
                            currentPosition = player.getCurrentPosition();

                            int cachedPosition = -1;
                            // trackIndices was built from this same list, so for an unchanged list
                            // the match is found and cachedPosition equals position; -1 reaches
                            // the callback only when no index matches.
                            for (com.ua.obvalin.rnet.stream.AudioTrack track : tracks) {
                                if (trackIndices[position] == track.getIndex().intValue()) {
                                    cachedPosition = position;
                                    break;
                                }
                            }
                            callback.onTrackSelected(cachedPosition);
                        }
                    });

                    Button close = (Button) qualityPanel.findViewById(R.id.close_quality);
                    // The panel stays open after a pick; only this button hides it and restarts
                    // the control auto-hide.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            qualityPanel.setVisibility(View.GONE);
                            scheduleHidePanel();
                        }
                    });
                    qualityPanel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private String buildAudioTrackLink() {
        // Every "/a/" plus one digit plus "/" segment is replaced with the current track index.
        // ".../a/0/index.m3u8" with index 2 becomes ".../a/2/index.m3u8"; a two-digit segment such
        // as "/a/12/" is not matched, and a URL without the segment is returned unchanged.
        String newLink = currentLink.replaceAll("/a/[0-9]/", "/a/" + currentAudioTrack.getIndex() + "/");
        System.out.println("New movie link " + newLink + ", currentAudioTrack.index = " + currentAudioTrack.getIndex());
        return newLink;
    }

    private void showQualityDialog() {
        com.ua.obvalin.rnet.AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {

                // The checked row starts at 0 and moves to the entry whose bitrate equals
                // selectedBitrate; if several match, the last one wins.
                selectedQualityIndex = 0;
                final List<com.ua.obvalin.rnet.stream.QualityOption> qualityList = movieData.getBitrates();

                if (qualityPanel.getVisibility() == View.GONE) {
                    List<String> items = new ArrayList<>();
                    com.ua.obvalin.rnet.stream.QualityOption item;
                    for (int index = 0; index < qualityList.size(); index++) {
                        item = qualityList.get(index);
                        items.add(item.getName());
                        if (item.getBitrate().intValue() == selectedBitrate) {
                            selectedQualityIndex = index;
                        }
                    }

                    ((RelativeLayout.LayoutParams) qualityPanel.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

                    ListView listView = (ListView) qualityPanel.findViewById(R.id.quality_listview);
                    TextView header = (TextView) qualityPanel.findViewById(R.id.list_header);

                    header.setText(R.string.сhoice_of_quality);

                    listView.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.movie_quality_item, items));

                    com.ua.obvalin.rnet.AppUtils.setListViewHeight(listView);

                    listView.setVerticalScrollBarEnabled(false);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setItemChecked(selectedQualityIndex, true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                            // Tapping the row that is already checked does nothing. Otherwise the
                            // new bitrate becomes the saved default and the current position is
                            // kept for the seek after the new source is ready.
                            if (position != selectedQualityIndex) {
                                setLoadingVisible(true);
                                currentPosition = player.getCurrentPosition();

                                scheduleHidePanel();
                                saveDefaultBitrate(qualityList.get(position).getBitrate().intValue());
                                pendingSeekPosition = currentPosition;
                                selectedQualityIndex = position;

                                System.out.println("MediaPlayerActivity Current bitrate  " + qualityList.get(selectedQualityIndex).getName() + " " + qualityList.get(selectedQualityIndex).getUrl());
                                System.out.println("MediaPlayerActivity Need to start movie from  " + currentPosition * 1000L);

                                // The new quality URL is taken as is, then the chosen audio track
                                // index is written into it, so switching quality keeps the
                                // selected audio.
                                currentLink = qualityList.get(position).getUrl();

                                if (currentAudioTrack != null) {
                                    currentLink = buildAudioTrackLink();
                                }
                                playUri(Uri.parse(currentLink));
                            }
                        }
                    });

                    Button close = (Button) qualityPanel.findViewById(R.id.close_quality);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            qualityPanel.setVisibility(View.GONE);
                            scheduleHidePanel();
                        }
                    });
                    qualityPanel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showToastResource(int resourceId) {
        showToast(getString(resourceId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void setLoadingVisible(boolean visible) {
        // VISIBLE or GONE, so a hidden progress bar takes no layout space.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setBufferingLabels() {
        // Localized through AppUtils rather than the activity's default resources.
        bufferingView.setText(com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.buffering));
        castView.setText(com.ua.obvalin.rnet.AppUtils.getLocalizedResources(this).getString(R.string.cast));

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Every event is consumed by returning true, so the zones' own click handling never runs.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                final int viewId = v.getId();
                // Each release cancels every pending task on delayHandler: the pending single-tap
                // toggle and the label fades of the previous seek.
                delayHandler.removeCallbacksAndMessages(null);
                // A press held longer than the double-tap timeout counts as no tap and resets the
                // counter.
                if (System.currentTimeMillis() - touchDownTime > ViewConfiguration.getDoubleTapTimeout()) {
                    tapCount = 0;
                    lastTapTime = 0;
                    break;
                }
                // Taps within the timeout extend the series. With a 300 ms timeout, a tap at 0 ms
                // posts a toggle for 300 ms; a second tap at 200 ms cancels it, makes tapCount 2
                // and seeks.
                if (tapCount > 0
                        && System.currentTimeMillis() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                    tapCount += 1;
                } else {
                    tapCount = 1;
                }
                lastTapTime = System.currentTimeMillis();
                if (tapCount == 1) {
                    // A single tap toggles the controls once the double-tap timeout has passed
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The single tap resolves: seek labels are cleared, then the controls
                            // toggle, and in landscape the episode list follows them.
                            rewindButtonLayout.setBackgroundResource(0);
                            rewindLabel.setVisibility(View.INVISIBLE);
                            rewindSeconds = 0;
                            forwardSeconds = 0;
                            forwardButtonLayout.setBackgroundResource(0);
                            forwardLabel.setVisibility(View.INVISIBLE);
                            if (controlView.isShown()) {
                                controlView.hide();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.VISIBLE) {
                                        seriesList.setVisibility(View.GONE);
                                    }
                                }

                            } else if (!controlView.isShown()) {
                                controlView.show();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.GONE) {
                                        seriesList.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }, ViewConfiguration.getDoubleTapTimeout());
                } else if (tapCount > 1) {
                    switch (viewId) {
                        case R.id.llForward:
                            rewindButtonLayout.setBackgroundResource(0);
                            rewindLabel.setVisibility(View.INVISIBLE);
                            rewindSeconds = 0;
                            controlView.hide();
                            // Each further tap in a quick series seeks 10 seconds and adds 10 to
                            // the label. The fades are cancelled by the next tap, so three quick
                            // taps show 20, then 30.
                            forwardSeconds += 10;
                            forwardButtonLayout.setBackgroundResource(R.drawable.forward);
                            forwardButtonLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.apear));
                            forwardLabel.setVisibility(View.VISIBLE);
                            forwardLabel.setText(String.valueOf(forwardSeconds + " секунд"));
                            // The seek runs between a pause and a resume, and playback resumes
                            // even if it was paused before.
                            pausePlayback();
                            fastForward();
                            resumePlayback();


                            // After seekStepDelay the label fades and the count resets; after
                            // twice that delay the background and label are cleared.
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    forwardButtonLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                    forwardLabel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                    forwardSeconds = 0;
                                }
                            }, seekStepDelay);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    forwardButtonLayout.setBackgroundResource(0);
                                    forwardLabel.setVisibility(View.INVISIBLE);
                                }
                            }, seekStepDelay * 2);


                            break;


                        case R.id.llCenter:

                            // A double tap in the center clears both seek labels and toggles the
                            // controls the same way a single tap does.
                            rewindSeconds = 0;
                            rewindButtonLayout.setBackgroundResource(0);
                            rewindLabel.setVisibility(View.INVISIBLE);
                            forwardSeconds = 0;
                            forwardButtonLayout.setBackgroundResource(0);
                            forwardLabel.setVisibility(View.INVISIBLE);

                            if (controlView.isShown()) {
                                controlView.hide();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.VISIBLE) {
                                        seriesList.setVisibility(View.GONE);
                                    }
                                }
                            } else if (!controlView.isShown()) {
                                controlView.show();
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (seriesList.getVisibility() == View.GONE) {
                                        seriesList.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            break;


                        case R.id.llRewind:
                            forwardSeconds = 0;
                            forwardButtonLayout.setBackgroundResource(0);
                            forwardLabel.setVisibility(View.INVISIBLE);
                            controlView.hide();
                            // Mirrors the forward zone: each further tap seeks back 10 seconds and
                            // the label adds 10 until the delayed reset runs.
                            rewindSeconds += 10;
                            rewindButtonLayout.setBackgroundResource(R.drawable.rewind);
                            rewindButtonLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.show));
                            rewindLabel.setVisibility(View.VISIBLE);
                            rewindLabel.setText(String.valueOf(rewindSeconds + " секунд"));
                            pausePlayback();
                            rewind();
                            resumePlayback();

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rewindButtonLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                    rewindLabel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                    rewindSeconds = 0;
                                }
                            }, seekStepDelay);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rewindButtonLayout.setBackgroundResource(0);
                                    rewindLabel.setVisibility(View.INVISIBLE);
                                }
                            }, seekStepDelay * 2);


                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only renderer errors (TYPE_RENDERER) whose cause is a decoder initialization failure get a
     * specific message. Every other error shows the generic text.
     */
    private class PlaybackErrorProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoderName means no decoder was created. The message then depends on the cause
                    // and on secureDecoderRequired, and is formatted with mimeType. Otherwise it is formatted with
                    // decoderName.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.decoderName);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    /**
     * Registered on each new player in initializePlayer; it handles retry after falling behind a
     * live window, unsupported track warnings, the progress bar, the pending seek and moving to
     * the next episode.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            if (isBehindLiveWindowError(e)) {
                // Playback fell behind the live window: restart from the default position.
                resetPlaybackState();
                initializePlayer();
            } else {
                // Any other error only records position and play state, so the next
                // initializePlayer resumes from there.
                savePlaybackState();
            }
        }

        @Override
        public void onTracksChanged(
                TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            // Arrays are compared by identity, so the unsupported track messages appear once per
            // new set of track groups.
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
        public void onLoadingChanged(boolean isLoading) {
            super.onLoadingChanged(isLoading);
            System.out.println("onLoadingChanged");
            // Hides the progress bar on any loading change, including the change to loading.
            setLoadingVisible(false);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            switch (playbackState) {

                case Player.STATE_BUFFERING:
                    System.out.println("____-------________-------________-------" +
                            "" + " Player.STATE_BUFFERING " +
                            "____-------________-------________-------");

                    break;

                case Player.STATE_READY:
                    System.out.println("____-------________-------________-------" +
                            "" + " Player.STATE_READY " +
                            "____-------________-------________-------");

                    // Applies the position saved before a quality or audio switch, then clears it
                    // so later READY states don't seek again.
                    if (pendingSeekPosition != 0) {
                        player.seekTo(pendingSeekPosition);
                        pendingSeekPosition = 0;

                    }

                    // For series the episode buttons are enabled and shown, and the list checks
                    // and scrolls to the current episode; for a single movie the buttons are
                    // hidden.
                    if (isSerial) {

                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (controlView.isShown()) {
                                seriesList.setVisibility(View.VISIBLE);
                            }
                        }

                        previousButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        previousButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        seriesList.setItemChecked(selectedSerie, true);
                        seriesList.smoothScrollToPosition(selectedSerie);
                    } else {
                        previousButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                    }
                    break;


                case Player.STATE_ENDED:
                    System.out.println("____-------________-------________-------" +
                            "" + " Player.STATE_ENDED " +
                            "____-------________-------________-------");
                    // At the end a series moves on: with 3 episodes, ending index 1 plays index 2,
                    // while ending index 2 leaves the screen. A single movie leaves the screen.
                    if (isSerial) {
                        if (selectedSerie >= 0 && selectedSerie < serieIds.size() - 1) {
                            selectedSerie = selectedSerie + 1;
                            selectEpisode(selectedSerie);
                        } else {
                            onBackPressed();
                        }
                    } else {
                        onBackPressed();
                    }
                    break;

                case Player.STATE_IDLE:
                    System.out.println("____-------________-------________-------" +
                            "" + " Player.STATE_IDLE " +
                            "____-------________-------________-------");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // When a discontinuity happens while the player holds an error, the current state is
            // saved so a rebuild can resume from it.
            if (player.getPlaybackError() != null) {
                savePlaybackState();
            }
        }

    }
}
