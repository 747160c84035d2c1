/*
 * Plays live channels and archived EPG programs from the shared TvPlayerActivity.channels list in
 * an ExoPlayer view, next to a channel list, a timeshift program list and a tariff panel for
 * channels the user cannot watch. openChannel sends a stream request to the server, and the
 * asynchronous reply reaches onResponse, where onStreamOpened builds a media source and hands it
 * to the player. A one-minute timer sends update requests for the open stream, and a channel
 * switch or onStop sends a close request. The EPG seek bar has two modes: on live it holds a 0–100
 * share of the program on air, and on an archive program it holds seconds of playback, with
 * updateSeekBarRange and updateProgressBar keeping it in step. Taps and swipes on three touch
 * zones toggle the controls, step ten seconds back or forward, or move between channels, and the
 * channel and timeshift lists move between portrait and landscape views whenever the orientation
 * changes.
 */
package com.ua.obvalin.rnet.activities.mariupol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.google.protobuf.GeneratedMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.GestureTouchListener;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.activities.common.EpgActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.ChannelApi.Channel;
import com.ua.obvalin.rnet.api2.ChannelApi.EpgEntry;
import com.ua.obvalin.rnet.api2.StreamApi;
import com.ua.obvalin.rnet.api2.TimeApi;
import com.ua.obvalin.rnet.exoplayer2.MyTrackSelectionView;
import com.ua.obvalin.rnet.exoplayer2.StreamMediaSource;
import com.ua.obvalin.rnet.listeners.ItemTouchCallback;
import com.ua.obvalin.rnet.listeners.ItemTouchListener;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnet.model.Language;
import com.ua.obvalin.rnet.model.LanguagesResult;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.Channelpackage;
import com.ua.obvalin.tv_client.proto.StreamOperations;
import com.ua.obvalin.tv_client.proto.Time;
import com.ua.obvalin.tv_client.proto.UserChannels;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements PlaybackPreparer so the PlayerView's retry calls preparePlayback, and
 * ResponseListener so replies to requests sent through AppUtils.sendRequestAsync come back to
 * onResponse, keyed by the request codes declared below.
 */
public class MariupolTvPlayerActivity extends android.support.v7.app.AppCompatActivity
    implements PlaybackPreparer, ResponseListener {

  // activity state
  private static int resizeMode;
  /**
   * One meter shared by every instance of the activity; it feeds both the adaptive track selection
   * factory in initializePlayer and the data source factory returned by
   * getDataSourceFactory(true), so both read the same bandwidth estimate.
   */
  public static final DefaultBandwidthMeter bandwidthMeter;
  /**
   * Installed as the process-wide default CookieHandler in onCreate; ACCEPT_ORIGINAL_SERVER keeps
   * only cookies whose domain matches the server that sent them.
   */
  private static final CookieManager cookieManager;

  static {
    // Runs once when the class loads, before any instance exists, so vector drawables can be
    // referenced from resources on older platforms.
    android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    bandwidthMeter = new DefaultBandwidthMeter();
    cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * Quiet time after which resetControlsHideTimer hides the controls for the current orientation;
   * every user action restarts the count.
   */
  private final long controlsHideDelayMs = 5000; // 5 sec.
  /**
   * Delay before saveFavouriteChannels rebuilds and sends the favourite list, so a burst of drags
   * or swipes in the channel list leads to a single request.
   */
  private final long favouriteSaveDelayMs = 3000; // 3 sec.
  /**
   * Value written to currentChannelIndex when the playing channel is swiped out of the list;
   * openChannel ignores it as out of range.
   */
  private final int noChannelIndex = -1;
  /**
   * Request codes handed to AppUtils.sendRequestAsync. onResponse branches on
   * openStreamRequestCode and timeRequestCode; replies for the other codes only clear the loading
   * indicator.
   */
  private final int openStreamRequestCode = 2;
  private final int timeRequestCode = 4;
  private final int updateStreamRequestCode = 3;
  private final int closeStreamRequestCode = 5;
  private final int setUserChannelsRequestCode = 6;
  /**
   * Period of the stream update timer; the timer starts itself again each time it finishes, so
   * updates repeat for as long as it is not cancelled.
   */
  private final int streamUpdateIntervalMs = 60 * 1000; // 1 min.
  /**
   * SharedPreferences key under which the ids of channels that failed the track checks are stored
   * as strings.
   */
  private final String brokenChannelsKey = "BROKEN_CHANNELS";
  /**
   * orientationAuto means the sensor decides. setPortraitOrientation stores orientationLandscape
   * and setLandscapeOrientation stores orientationPortrait, and the orientation listener uses the
   * stored value to go back to auto once the device is physically turned to match the forced
   * orientation.
   */
  private final int orientationAuto = 0;
  private final int orientationPortrait = 1;
  private final int orientationLandscape = 2;
  private int orientationMode = orientationAuto;
  /**
   * Position in TvPlayerActivity.channels, not a channel id, so onItemDismiss and onItemMove shift
   * it when rows are removed or moved.
   */
  private int currentChannelIndex = 0;
  /**
   * Selects the seek bar mode: 0 while live, where the bar holds a percentage of the program on
   * air, and otherwise an EPG id, where the bar holds seconds of playback.
   */
  private int currentProgramId = 0;
  /**
   * Server id of the last opened stream; the update timer refreshes it, and openChannel and onStop
   * close it while it is positive.
   */
  private int currentStreamId = 0;
  /**
   * License URL from the last open-stream reply; initializePlayer passes it to buildDrmSession
   * when the channel is protected.
   */
  private String licenseServer = "";
  /**
   * Scheme name that Util.getDrmUuid resolves to a UUID when a DRM player is built.
   */
  private String drmScheme = "widevine";
  /**
   * Last quality reported by the connection class manager, written by ConnectionQualityListener
   * while it is registered between onResume and onPause.
   */
  private ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;

  private final String deinterlaceKey = "deinterlace";
  /**
   * Name of the private SharedPreferences file opened in onCreate and written by
   * PlayerEventListener.saveBrokenChannels.
   */
  private final String preferencesName = "PREFERENCES";
  // true while a program that is still on air is played from the archive
  private boolean liveProgramTimeshift = false;
  /**
   * Copied from channel.drm each time a stream is requested; it decides whether a new stream
   * replaces the source on the current player or a new player with a DRM session is built.
   */
  private boolean drmChannel = false;
  /**
   * Checked row of the audio track dialog; setCurrentChannel resets it to 0, so each channel
   * starts on the first listed language.
   */
  private int audioTrackSelection = 0;
  /**
   * At 3, the double-tap rewind switches to the previous program, and updateSeekBarRange stops
   * changing the bar until onStreamOpened resets the count to 0.
   */
  private int rewindCount = 0; // количество перемоток назад подряд

  /**
   * Languages listed for the current stream; onStreamOpened replaces it with an empty list and the
   * playlist reply fills it. The audio menu item is shown only when it holds more than one entry.
   */
  List<Language> audioTracks = new ArrayList<>();
  /**
   * Errors since the last STATE_READY. From 2 on, openChannel asks for an HLS stream for a non-DRM
   * live channel, and from 10 on onPlayerError stops reopening the channel.
   */
  private int playbackErrorCount = 0;
  /**
   * Ids of channels whose tracks could not be played, as strings; loaded from preferences in
   * onCreate and saved by PlayerEventListener, so these channels get the HLS request in later
   * sessions as well.
   */
  Set<String> brokenChannels = new HashSet<>();
  // components
  private SimpleExoPlayer exoPlayer = null;
  /**
   * Posted 250 ms after a swipe; each new swipe removes the pending one first, so several quick
   * swipes open only the channel the last one lands on.
   */
  private final Runnable switchChannelRunnable =
          new Runnable() {
            @Override
            public void run() {
              playCurrentChannel();
            }
          };

  /**
   * Points at portraitChannelList or landscapeChannelList, whichever suits the orientation; the
   * single ChannelAdapter is moved between the two by applyPortraitLayout and
   * applyLandscapeLayout.
   */
  private RecyclerView currentChannelList;
  private RecyclerView portraitChannelList;
  private RecyclerView landscapeChannelList;
  /**
   * Points at the timeshift list inside timeshiftDialog in portrait and at the side panel list in
   * landscape.
   */
  private RecyclerView currentTimeshiftList;
  private RecyclerView portraitTimeshiftList;
  private RecyclerView landscapeTimeshiftList;
  /**
   * Horizontal list of tariffs that include a blocked channel, filled by showChannelInfo.
   */
  private RecyclerView tariffList;
  /**
   * Landscape panel that holds the timeshift list; in portrait, or under a forced portrait, the
   * list is shown in timeshiftDialog instead.
   */
  private View timeshiftLandContainer;
  private android.support.v7.app.AlertDialog timeshiftDialog;
  /**
   * System UI flags captured by computeSystemUiFlags when fullscreen is entered and put back by
   * exitFullscreen.
   */
  private int defaultSystemUiFlags;
  /**
   * Stays 0 until updateVideoTrackMenu finds a renderer of video type.
   */
  private int videoRendererIndex;
  /**
   * Runs the server time poll every 60 s; replaced on each startEpgPolling and cancelled in
   * onPause.
   */
  private Timer epgTimer;
  private View forceFullscreenButton;
  private OrientationEventListener orientationListener;
  /**
   * Panel with the tariff list, shown in place of the video for a channel the user cannot watch.
   */
  private View blockedChannelView;
  private CountDownTimer controlsHideTimer;
  private CountDownTimer favouriteSaveTimer;
  /**
   * One-shot timer that triggers updateStream for currentStreamId and then starts a new one.
   */
  private CountDownTimer streamUpdateTimer;
  private ImageView landChannelIcon;
  private ImageView portraitChannelIcon;
  private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
  /**
   * Last channel toast; showChannelToast cancels it before showing a new one, so switching
   * channels quickly does not queue toasts.
   */
  private Toast toast;
  /**
   * Pending open-stream request; openChannel cancels it before sending the next one.
   */
  private Call<StreamOperations.OpenStreamResponse> openStreamCall;
  private SharedPreferences preferences;
  private TextView headerText;
  private Button pauseButton;
  private Button playButton;
  private PlayerView playerView;
  private ProgressBar channelProgressBar;
  private SeekBar epgSeekBar;
  private String streamUrl;
  private String channelTitle;
  private String channelLogo;
  private String currentProgramTitle;
  private Boolean controlsVisible;
  private TextView epgTimeStart;
  private TextView epgTimeStop;
  private TextView tvRewind;
  private TextView tvForward;
  /**
   * Auth token from MainApplication, read in onCreate and again in onStart; it is sent with every
   * stream, time and user-channel request.
   */
  private String sessionToken;
  private RelativeLayout videoContainer;
  private RelativeLayout videoContainerControls;
  private RelativeLayout rewindContainer;
  private LinearLayout llRewind;
  private LinearLayout llCenter;
  private LinearLayout llForward;
  private View progressContainer;
  private ConnectionClassManager connectivityMonitor;
  private ConnectionQualityListener connectionQualityListener;
  /**
   * Height of the video container as laid out in portrait, read in initViews before any fullscreen
   * change and restored by applyPortraitLayout.
   */
  private int videoHeight;
  private MenuItem favouriteMenuItem;
  private MenuItem audioTracksMenuItem;
  private MenuItem videoTracksMenuItem;
  private View bannerView;
  private DataSource.Factory dataSourceFactory;
  /**
   * DRM object of the current protected player; released before a new one is created and whenever
   * the player is released.
   */
  private FrameworkMediaDrm mediaDrm;
  /**
   * Source most recently built for the player; releasePlayer keeps it only for archive programs,
   * so onResume can prepare it again instead of asking for a new stream.
   */
  private MediaSource mediaSource;
  private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
  /**
   * Track choices carried across player rebuilds and through the instance state bundle.
   */
  private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParameters;
  /**
   * Track groups last checked in onTracksChanged; cleared when a player is built, so the first
   * groups of every new player are checked.
   */
  private TrackGroupArray lastTrackGroups;
  /**
   * Playback state saved when the player is released and applied when it is prepared again;
   * resumeWindow -1 means start from the default position without a seek. resumePosition is also
   * the millisecond target onStreamOpened seeks to for timeshift switches.
   */
  private boolean autoPlay;
  private int resumeWindow;
  private long resumePosition;
  /**
   * IMA ads loader, created by reflection in withAdsSource when the intent carries an ad_tag_uri
   * extra.
   */
  private com.google.android.exoplayer2.source.ads.AdsLoader adsLoader;
  private Uri adTagUri;
  private ViewGroup adOverlayFrame;
  private Handler switchChannelHandler;
  /**
   * True when a swipe revealed the landscape channel list at alpha 0.
   */
  private boolean showChannelList;
  private long gestureStartTime;
  /**
   * Touch-down point in pixels; ACTION_MOVE measures the distance from it to tell a tap from a
   * drag.
   */
  private float touchDownX;
  private float touchDownY;
  // seek bar actions
  int rewindSeconds; // промежуточная переменная для показа количества секунд
  /**
   * Seconds shown on the forward overlay; grows by 10 on each multi-tap and is reset hideDelayMs
   * after the last one.
   */
  int forwardSeconds;
  /**
   * True from touch-down until the finger moves more than 15 dp within the first second; only such
   * touches count as taps.
   */
  boolean touchIsClick;
  /**
   * Taps in the current burst; a tap joins the burst when it comes within the double-tap timeout
   * of the previous one.
   */
  int tapCount = 0;
  long lastTapTime = 0;
  long tapStartTime = 0;
  /**
   * Runs the delayed single-tap toggle and the overlay hide steps; every tap release clears it
   * first.
   */
  Handler tapHandler = new Handler();
  /**
   * Delay before the rewind or forward overlay fades; its background and label are removed at
   * twice this delay.
   */
  int hideDelayMs = 500;
  /**
   * True while the user drags the bar or a tap seek is in flight; updateProgressBar,
   * updateSeekBarRange and the ChannelAdapter binding leave the bar alone meanwhile.
   */
  private boolean seeking = false;
  /**
   * A drop is applied through seekRunnable 750 ms after the thumb is released; a release within
   * that time removes the pending run and schedules a new one.
   */
  private final SeekBar.OnSeekBarChangeListener seekBarListener =
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
              seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
              seekHandler.removeCallbacks(seekRunnable);
              seekHandler.postDelayed(seekRunnable, 750);
            }
          };

  private final Handler seekHandler = new Handler();
  /**
   * Applies the position the user dropped on the bar. On live with an archive it may reopen the
   * program from the archive; otherwise it seeks the player in seconds.
   */
  private final Runnable seekRunnable =
          new Runnable() {
            @Override
            public void run() {
              try {
                int progress = epgSeekBar.getProgress();

                // проверка на таймшифт из EPG
                if (currentProgramId == 0
                        && TvPlayerActivity.channels.get(currentChannelIndex).catchup
                        && TvPlayerActivity.channels.get(currentChannelIndex).catchupDuration > 0) {
                  // getCurrentProgram is the entry ChannelAdapter last bound as being on air for
                  // the current channel.
                  EpgEntry currentProgram =
                          ((ChannelAdapter) currentChannelList.getAdapter()).getCurrentProgram();

                  // seeking back into the archive
                  if (progress < TimeApi.percentOf(TvPlayerActivity.serverTime, currentProgram.timeStart, currentProgram.timeStop)) {
                    liveProgramTimeshift = true;
                    // On live the bar is a percentage, so the archive offset in ms is length / 100
                    // × progress × 1000: a 3600 s program dropped at 40 gives 36 × 40 × 1000 =
                    // 1,440,000 ms. The division is integer, so a 3650 s program is treated as
                    // 3600 s.
                    resumePosition = (currentProgram.timeStop - currentProgram.timeStart) / 100L * progress * 1000L;
                    // Stays disabled until updateSeekBarRange enables it again once the archive
                    // stream reaches STATE_READY.
                    epgSeekBar.setEnabled(false);
                    // Reopens the same program as an archive stream; onStreamOpened seeks to
                    // resumePosition because liveProgramTimeshift is now true.
                    openChannel(currentChannelIndex, currentProgram.id);
                  } else {
                    // no seeking past the live position
                    epgSeekBar.setProgress(TimeApi.percentOf(TvPlayerActivity.serverTime, currentProgram.timeStart, currentProgram.timeStop));
                  }
                } else {
                  // In archive mode the bar holds seconds, so progress converts straight to a
                  // player position in ms: 125 becomes 125,000.
                  long ms = progress * 1000;

                  // On a program still on air, dropping the thumb at or past exoPlayer.getDuration() returns
                  // to live. Otherwise a position at or past exoPlayer.getDuration() is ignored.
                  if (ms >= exoPlayer.getDuration() && liveProgramTimeshift) {
                    playCurrentChannel();
                  } else if (ms < exoPlayer.getDuration()) {
                    exoPlayer.seekTo(ms);
                  }
                }

                // Lets updateProgressBar move the bar again.
                seeking = false;
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          };

  // blocks dragging of the seek bar
  private final View.OnTouchListener seekBarTouchBlocker =
          new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
              // Consuming every event stops the SeekBar from moving its thumb, while performClick
              // still reports the touch as a click for accessibility.
              view.performClick();
              return true;
            }
          };
  /**
   * Attached to both landscape lists, so scrolling them counts as activity and keeps the controls
   * on screen.
   */
  private final RecyclerView.OnScrollListener channelScrollListener =
          new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
              resetControlsHideTimer();
              super.onScrolled(recyclerView, dx, dy);
            }
          };

  Handler progressHandler = new Handler();
  /**
   * Reposted by updateProgressBar itself while the player is neither idle nor ended.
   */
  private final Runnable progressRunnable =
          new Runnable() {
            @Override
            public void run() {
              updateProgressBar();
            }
          };

  /**
   * A CountDownTimer whose tick equals its length works as a one-shot delay; cancelling first
   * keeps at most one such timer running.
   */
  private void startStreamUpdateTimer() {
    cancelStreamUpdateTimer();
    streamUpdateTimer =
            new CountDownTimer(streamUpdateIntervalMs, streamUpdateIntervalMs) {
              @Override
              public void onTick(long l) {
                // do nothing
              }

              @Override
              public void onFinish() {
                // Skips the update and ends the chain when the index is out of range, as after the
                // playing channel is removed.
                if (currentChannelIndex < 0 || currentChannelIndex >= TvPlayerActivity.channels.size()) {
                  return;
                }

                // Uses the stream id current when the timer fires, so after a channel switch the
                // new stream is the one refreshed.
                updateStream(currentStreamId);

                // the stream is updated every minute
                startStreamUpdateTimer();
              }
            }.start();
  }

  /**
   * Called from startStreamUpdateTimer and onStop; nulling the field makes a second call a no-op.
   */
  private void cancelStreamUpdateTimer() {
    if (streamUpdateTimer != null) {
      streamUpdateTimer.cancel();
      streamUpdateTimer = null;
    }
  }

  /**
   * Builds one GestureTouchListener and shares it among the three touch zones; view.getId() tells
   * the zones apart on a multi-tap, while horizontal swipes on any zone move between channels.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void setupGestureListener() {
    GestureTouchListener gestureListener =
            new GestureTouchListener(getApplicationContext()) {

              // Vertical swipes are ignored.
              @Override
              public void onSwipeUp() {}

              @Override
              public void onSwipeDown() {}

              @Override
              public void onSwipeLeft() {
                AppUtils.runSafely(
                        new Runnable() {
                          @Override
                          public void run() {
                            resetControlsHideTimer();
                            // With zero or one channel there is nothing to switch to.
                            if (TvPlayerActivity.channels.size() <= 1) {
                              return;
                            }

                            // The index changes at once so the list scroll below already targets
                            // the new row; the stream follows after the delay. Past the last row
                            // it wraps to 0.
                            currentChannelIndex++;
                            if (currentChannelIndex >= TvPlayerActivity.channels.size()) {
                              setCurrentChannel(0);
                            }

                            // The list is revealed only in landscape under auto rotation, and only
                            // if it is hidden. It is made visible at alpha 0; toggleControls later
                            // sets the landscape list back to alpha 1.
                            showChannelList =
                                    !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                            || orientationMode == orientationLandscape
                                            || currentChannelList.getVisibility() != View.GONE);

                            if (showChannelList) {
                              currentChannelList.setAlpha(0f);
                              currentChannelList.setVisibility(View.VISIBLE);
                            }

                            final LinearLayoutManager lm =
                                    (LinearLayoutManager) currentChannelList.getLayoutManager();
                            // The 10 px offset places the target row just below the list's top
                            // edge.
                            lm.scrollToPositionWithOffset(currentChannelIndex, 10);

                            if (switchChannelHandler != null) {
                              switchChannelHandler.removeCallbacks(switchChannelRunnable);
                            }
                            // A new Handler is made each time, after the previous pending switch
                            // has been removed.
                            switchChannelHandler = new Handler();
                            switchChannelHandler.postDelayed(switchChannelRunnable, 250);
                          }
                        });
              }

              // Mirror of onSwipeLeft: steps back one channel and wraps from row 0 to the last
              // row.
              @Override
              public void onSwipeRight() {
                AppUtils.runSafely(
                        new Runnable() {
                          @Override
                          public void run() {
                            resetControlsHideTimer();
                            if (TvPlayerActivity.channels.size() <= 1) {
                              return;
                            }

                            currentChannelIndex--;
                            if (currentChannelIndex < 0) {
                              setCurrentChannel(TvPlayerActivity.channels.size() - 1);
                            }

                            // Same rule as for the left swipe: the list is revealed only in
                            // landscape under auto rotation and only while hidden.
                            showChannelList =
                                    !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                            || orientationMode == orientationLandscape
                                            || currentChannelList.getVisibility() != View.GONE);

                            if (showChannelList) {
                              currentChannelList.setAlpha(0f);
                              currentChannelList.setVisibility(View.VISIBLE);
                            }

                            final LinearLayoutManager lm =
                                    (LinearLayoutManager) currentChannelList.getLayoutManager();
                            lm.scrollToPositionWithOffset(currentChannelIndex, 10);

                            if (switchChannelHandler != null) {
                              switchChannelHandler.removeCallbacks(switchChannelRunnable);
                            }
                            switchChannelHandler = new Handler();
                            switchChannelHandler.postDelayed(switchChannelRunnable, 250);
                          }
                        });
              }

              @Override
              public boolean onTouch(View view, MotionEvent event) {
                // Taps are tracked here rather than in the base class, and the event is then
                // handed to super.onTouch so swipes are still detected.
                switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                    // Start of the one-second window in which movement can cancel the tap.
                    gestureStartTime = System.currentTimeMillis();

                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    tapStartTime = System.currentTimeMillis();
                    touchIsClick = true;

                    break;

                  case MotionEvent.ACTION_UP:

                    // A release counts as a tap only if the finger did not drift; the single-tap
                    // action then waits one double-tap timeout to see whether a second tap
                    // follows.
                    if (touchIsClick) {
                      // Cancels the pending single-tap toggle and any overlay hide steps left from
                      // the previous tap.
                      tapHandler.removeCallbacksAndMessages(null);
                      // A press held longer than the double-tap timeout is not a tap; it resets
                      // the burst and falls through to super.onTouch.
                      if (System.currentTimeMillis() - tapStartTime > ViewConfiguration.getDoubleTapTimeout()) {
                        tapCount = 0;
                        lastTapTime = 0;
                        break;
                      }
                      // If the timeout is 300 ms, taps 200 ms apart give tapCount 1, then 2, then
                      // 3, while a gap of 400 ms starts over at 1.
                      if (tapCount > 0
                              && (System.currentTimeMillis() - lastTapTime) < ViewConfiguration.getDoubleTapTimeout()) {
                        tapCount++;
                      } else {
                        tapCount = 1;
                      }
                      lastTapTime = System.currentTimeMillis();

                      // The first tap only schedules the toggle; a second tap within the timeout
                      // clears it at release, so a double tap never toggles twice.
                      if (tapCount == 1) {
                        tapHandler.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                            toggleControls();
                          }
                        }, ViewConfiguration.getDoubleTapTimeout());
                      } else if (tapCount > 1) {
                        // llCenter toggles the controls on any multi-tap. llRewind steps only on
                        // channels with an archive, and llForward only while an archive program
                        // plays (currentProgramId > 0); otherwise both toggle the controls.
                        switch (view.getId()) {
                          case R.id.llCenter:
                            toggleControls();
                            break;
                          case R.id.llRewind:
                            if ((TvPlayerActivity.channels.get(currentChannelIndex).catchup) &&
                                    (TvPlayerActivity.channels.get(currentChannelIndex).catchupDuration > 0)) {
                              // Clears the forward overlay so only one direction is shown at a
                              // time.
                              forwardSeconds = 0;
                              llForward.setBackgroundResource(0);
                              tvForward.setVisibility(View.INVISIBLE);
                              videoContainerControls.setVisibility(View.GONE);
                              // Each extra tap adds 10 to the label: the second tap of a burst
                              // shows 10, the third 20.
                              rewindSeconds = rewindSeconds + 10;
                              llRewind.setBackgroundResource(R.drawable.rewind);
                              llRewind.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show));
                              tvRewind.setVisibility(View.VISIBLE);
                              tvRewind.setText((String.valueOf(rewindSeconds + " секунд")));
                              // Keeps progress updates from moving the bar during the jump; the
                              // delayed runnable clears the flag.
                              seeking = true;
                              try {
                                int progress = epgSeekBar.getProgress();

                                // проверка на таймшифт из EPG
                                if (rewindCount < 3
                                        && currentProgramId == 0
                                        && TvPlayerActivity.channels.get(currentChannelIndex).catchup
                                        && TvPlayerActivity.channels.get(currentChannelIndex).catchupDuration > 0) {
                                  // On live, the bar holds a 0-100 value from TimeApi.percentOf.
                                  // A double tap at or before the live value reopens the same
                                  // program from the archive at that point, unless a
                                  // previous-program switch is already pending (rewindCount 3).
                                  EpgEntry currentProgram = ((ChannelAdapter)
                                          currentChannelList.getAdapter()).getCurrentProgram();

                                  // seeking back into the archive
                                  if (progress <= TimeApi.percentOf(TvPlayerActivity.serverTime, currentProgram.timeStart, currentProgram.timeStop)) {
                                    // Same switch to the archive as the drag path in seekRunnable,
                                    // using the same percent-to-milliseconds conversion.
                                    liveProgramTimeshift = true;
                                    resumePosition = (currentProgram.timeStop - currentProgram.timeStart) / 100L * progress * 1000L;
                                    openChannel(currentChannelIndex, currentProgram.id);
                                  } else {
                                    epgSeekBar.setProgress(TimeApi.percentOf(TvPlayerActivity.serverTime, currentProgram.timeStart, currentProgram.timeStop));
                                  }
                                  updateSeekBarRange();
                                }

                                // Rewind for 10 seconds
                                if (exoPlayer.getCurrentPosition() < exoPlayer.getDuration()) {
                                  exoPlayer.seekTo(exoPlayer.getCurrentPosition() - 10000L);
                                  updateProgressBar();
                                  // Inside the first 10 s of the stream each further rewind
                                  // counts; the third in a row moves to the previous program,
                                  // which playPreviousProgram starts near its end.
                                  if (exoPlayer.getCurrentPosition() < 10000L) {
                                    rewindCount++; // счетчик перемоток
                                    if (rewindCount == 3) {
                                      playPreviousProgram();
                                    }
                                  }
                                }
                              } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                              }

                              // hideDelayMs after the last tap the overlay fades and the counter
                              // resets; at twice that delay its background and label are removed.
                              tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  llRewind.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                  tvRewind.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                  rewindSeconds = 0;
                                  seeking = false;
                                }
                              }, hideDelayMs);

                              tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  llRewind.setBackgroundResource(0);
                                  tvRewind.setVisibility(View.INVISIBLE);
                                }
                              }, hideDelayMs * 2);
                            } else {
                              toggleControls();
                            }
                            break;
                          case R.id.llForward:
                            if ((TvPlayerActivity.channels.get(currentChannelIndex).catchup) &&
                                    (TvPlayerActivity.channels.get(currentChannelIndex).catchupDuration > 0)
                                    && currentProgramId > 0) {
                              // Clears the rewind overlay so only one direction is shown at a
                              // time.
                              llRewind.setBackgroundResource(0);
                              tvRewind.setVisibility(View.INVISIBLE);
                              rewindSeconds = 0;

                              videoContainerControls.setVisibility(View.GONE);
                              forwardSeconds = forwardSeconds + 10;

                              llForward.setBackgroundResource(R.drawable.forward);
                              llForward.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.apear));
                              tvForward.setVisibility(View.VISIBLE);

                              tvForward.setText((String.valueOf(forwardSeconds + " секунд")));

                              seeking = true;

                              try {
                                // Forward steps apply only to archive programs. On a program still
                                // on air, stepping to or past exoPlayer.getDuration() switches back to live.
                                if ((exoPlayer.getCurrentPosition() < exoPlayer.getDuration()) && (currentProgramId > 0)) {

                                  // Adds 10 s; if that reaches the end of a program still on air,
                                  // the stream switches back to live.
                                  exoPlayer.seekTo(exoPlayer.getCurrentPosition() + 10000L);
                                  updateProgressBar();
                                  if (exoPlayer.getCurrentPosition() >= exoPlayer.getDuration() && liveProgramTimeshift) {
                                    playCurrentChannel();
                                  }
                                }
                              } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                              }

                              // Same two-step fade as the rewind overlay.
                              tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  llForward.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                  tvForward.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                                  forwardSeconds = 0;
                                  seeking = false;
                                }
                              }, hideDelayMs);

                              tapHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                  llForward.setBackgroundResource(0);
                                  tvForward.setVisibility(View.INVISIBLE);
                                }
                              }, hideDelayMs * 2);
                            } else {
                              toggleControls();
                            }
                            break;

                          default:
                            return super.onTouch(view, event);
                        }
                      }
                    }
                    break;

                  case MotionEvent.ACTION_MOVE:
                    // A move of more than 15 dp within the first second turns the touch into a
                    // drag; after one second movement no longer cancels the tap.
                    final float toleranceDp = 15f;
                    final long millisecondsElapsed = 1000;
                    if (System.currentTimeMillis() - gestureStartTime < millisecondsElapsed) {
                      float distance = distanceDp(touchDownX, touchDownY, event.getX(), event.getY());
                      if (distance > toleranceDp) {
                        touchIsClick = false;
                      }
                    }
                    break;

                  default:
                    break;
                }

                return super.onTouch(view, event);
              }
            };

    llRewind.setOnTouchListener(gestureListener);
    llCenter.setOnTouchListener(gestureListener);
    llForward.setOnTouchListener(gestureListener);
  }

  /**
   * Starts in auto mode, then watches the sensor so a forced orientation from the button ends once
   * the device is physically turned to match it.
   */
  private void startOrientationListener() {
    setAutoOrientation();
    orientationListener =
            new OrientationEventListener(this) {
              @Override
              public void onOrientationChanged(int degrees) {
                // The system auto-rotate setting is read on every sensor event; 1 means rotation
                // is on.
                if (Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                  // we do nothing if auto rotate is OFF
                  return;
                }

                if (orientationMode == orientationAuto) {
                  // we do nothing in auto mode
                  return;
                }

                // 80–100 and 260–280 degrees are the two landscape holds; after a forced landscape
                // the mode is orientationPortrait, so this check ends it.
                if (orientationMode != orientationLandscape &&
                        (degrees > 80 && degrees < 100 || degrees > 260 && degrees < 280)) {
                  setAutoOrientation();
                }

                // Near 0/360 and 170–190 degrees are the portrait holds, upright or upside down;
                // after a forced portrait the mode is orientationLandscape, so this check ends it.
                if (orientationMode != orientationPortrait &&
                        (degrees > 0 && degrees < 10 || degrees > 350 || degrees > 170 && degrees < 190)) {
                  setAutoOrientation();
                }
              }
            };
    orientationListener.enable();
  }

  /**
   * Переключение landscape/portrait по кнопке
   */
  private void toggleOrientation() {
    System.out.println("changeOrientationModeWithButton");
    // The opposite of the current configuration is requested, so each press flips between forced
    // portrait and forced landscape.
    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setPortraitOrientation();
    } else {
      setLandscapeOrientation();
    }
  }

  /**
   * Runs on every configuration change: it keeps the first visible row, swaps the layout for the
   * new orientation, and scrolls back to that row because the adapter has moved to the other list.
   */
  private void refreshLayoutForOrientation() {
    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        // we save first visible channel position and
        // return to the list after the orientation change
        LinearLayoutManager lm = (LinearLayoutManager) currentChannelList.getLayoutManager();
        int firstVisibleChannelIndex = lm.findFirstVisibleItemPosition();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          exitFullscreen();
        } else {
          enterFullscreen();
        }

        currentChannelList.scrollToPosition(firstVisibleChannelIndex);
        // The resize mode is applied 250 ms later, after the new layout has been set.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            applyResizeMode();
          }
        }, 250);
      }
    });
  }

  /**
   * Hides the action bars, moves the lists to their landscape views and applies the immersive
   * system UI flags.
   */
  private void enterFullscreen() {
    if (getActionBar() != null) {
      getActionBar().hide();
    }

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
    applyLandscapeLayout();
    // computeSystemUiFlags also records the current flags, so exitFullscreen can restore them.
    getWindow().getDecorView().setSystemUiVisibility(computeSystemUiFlags());
  }

  private void exitFullscreen() {
    if (getActionBar() != null) {
      getActionBar().show();
    }

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("");
      getSupportActionBar().show();
    }
    // Shown again because hideControlsLandscape may have hidden it.
    progressContainer.setVisibility(View.VISIBLE);

    applyPortraitLayout();
    getWindow().getDecorView().setSystemUiVisibility(defaultSystemUiFlags);
  }

  /**
   * The adapter is taken from the landscape list, so it must already be set there;
   * notifyDataSetChanged rebinds the rows with portrait colours and line counts.
   */
  private void applyPortraitLayout() {
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
    videoContainer.setLayoutParams(rp);

    // we change the active channelList and transfer the adapter
    portraitChannelList.setAdapter(landscapeChannelList.getAdapter());
    landscapeChannelList.setVisibility(View.GONE);
    currentChannelList = portraitChannelList;
    ((ChannelAdapter) currentChannelList.getAdapter()).notifyDataSetChanged();
    currentChannelList.setVisibility(View.VISIBLE);

    // we change the active timeshiftList
    currentTimeshiftList = portraitTimeshiftList;
    timeshiftLandContainer.setVisibility(View.GONE);

    // The drag and swipe helper follows the active list.
    itemTouchHelper.attachToRecyclerView(currentChannelList);
  }

  /**
   * Mirror of applyPortraitLayout: the video fills the screen and both lists move to their
   * landscape views.
   */
  private void applyLandscapeLayout() {
    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    videoContainer.setLayoutParams(rp);

    // we change the active channelList and transfer the adapter
    landscapeChannelList.setAdapter(portraitChannelList.getAdapter());
    portraitChannelList.setVisibility(View.GONE);
    currentChannelList = landscapeChannelList;
    ((ChannelAdapter) currentChannelList.getAdapter()).notifyDataSetChanged();
    currentChannelList.setVisibility(View.VISIBLE);

    // we change the active timeshiftList
    currentTimeshiftList = landscapeTimeshiftList;
    // The portrait timeshift adapter is reused, so the list the user opened in the dialog appears
    // in the side panel.
    currentTimeshiftList.setAdapter(portraitTimeshiftList.getAdapter());

    // An open dialog becomes a visible landscape panel; the dialog is dismissed in either case.
    timeshiftLandContainer.setVisibility(timeshiftDialog.isShowing() ? View.VISIBLE : View.GONE);
    timeshiftDialog.dismiss();

    itemTouchHelper.attachToRecyclerView(currentChannelList);
  }

  /**
   * USER_PORTRAIT needs API 18; older devices get the sensor portrait mode.
   */
  private void setPortraitOrientation() {
    setRequestedOrientation(
            (Build.VERSION.SDK_INT >= 18)
                    ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    // Stored as orientationLandscape: the listener then skips its landscape check and returns to
    // auto only at a portrait hold.
    orientationMode = orientationLandscape;
  }

  private void setLandscapeOrientation() {
    setRequestedOrientation(
            (Build.VERSION.SDK_INT >= 18)
                    ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    // Stored as orientationPortrait: the listener then returns to auto only at a landscape hold.
    orientationMode = orientationPortrait;
  }

  /**
   * Hands rotation back to the sensor under the user's rotation setting; FULL_USER needs API 18.
   */
  private void setAutoOrientation() {
    setRequestedOrientation(
            (Build.VERSION.SDK_INT >= 18)
                    ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                    : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

    orientationMode = orientationAuto;
  }

  // Internal methods
  private int computeSystemUiFlags() {
    // we store the standard system ui flags
    defaultSystemUiFlags = getWindow().getDecorView().getSystemUiVisibility();

    // we hide navBar in Landscape mode
    int systemUiFlags = defaultSystemUiFlags & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
    // Starting from flags 0, the result is FULLSCREEN | HIDE_NAVIGATION, with IMMERSIVE added on
    // API 19 and above.
    systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    if (Build.VERSION.SDK_INT >= 19) {
      // we use IMMERSIVE mode for devices running KitKat or higher
      systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
      // Non-sticky immersive mode: a swipe from the edge brings the bars back and clears the flags
      // until they are set again.
      systemUiFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    return systemUiFlags;
  }

  /**
   * Saves track choices and position before releasing, so initializePlayer can restore them. The
   * source is kept only for archive programs, since live playback asks for a fresh stream on
   * resume.
   */
  private void releasePlayer() {
    if (exoPlayer != null) {
      saveTrackSelectorState();
      savePlaybackState();
      exoPlayer.release();
      exoPlayer = null;

      if (currentProgramId == 0) {
        mediaSource = null;
      }
      trackSelector = null;
    }
    // DRM resources are released even when no player exists.
    releaseDrmSession();
  }

  /**
   * Builds a player when none exists or the channel is protected, then prepares it with
   * mediaSource if one has been built, seeking to the saved position when resumeWindow is set.
   * Failures are logged and leave the previous state.
   */
  private void initializePlayer() {
    try {
      boolean haveStartPosition = true;
      // A DRM channel always gets a fresh player, since the DRM session manager is passed only
      // when the player is built.
      if (exoPlayer == null || drmChannel) {
        // A DRM channel's player is replaced by a new one: the old one is released first.
        if (exoPlayer != null) {
          exoPlayer.release();
        }
        // The intent extras read below tune the player; absent extras give the defaults.
        Intent intent = getIntent();

        com.google.android.exoplayer2.drm.DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
        if (drmChannel) {
          String drmLicenseUrl = licenseServer;
          // Key request properties come as a flat array of name, value pairs.
          String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
          boolean multiSession = intent.getBooleanExtra("drm_multi_session", false);

          int errorStringId;
          // Each failure path picks a message; without a session manager the activity shows it and
          // finishes.
          if (Util.SDK_INT < 18) {
            errorStringId = R.string.error_drm_not_supported;
            drmSessionManager = null;
          } else {
            try {
              UUID drmSchemeUuid = Util.getDrmUuid(drmScheme);
              if (drmSchemeUuid == null) {
                drmSessionManager = null;
                errorStringId = R.string.error_drm_unsupported_scheme;
              } else {
                drmSessionManager =
                        buildDrmSession(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray, multiSession);
                errorStringId = R.string.error_drm_unknown;
              }
            } catch (UnsupportedDrmException e) {
              errorStringId = (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) ? R.string.error_drm_unsupported_scheme
                      : R.string.error_drm_unknown;
              drmSessionManager = null;
            }
          }
          if (drmSessionManager == null) {
            showToast(AppUtils.getLocalizedResources(this).getString(errorStringId));
            finish();
            return;
          }
        } else {
          drmSessionManager = null;
        }

        TrackSelection.Factory trackSelectionFactory;
        String abrAlgorithm = intent.getStringExtra("abr_algorithm");
        // A missing abr_algorithm or "default" chooses adaptive selection fed by the shared
        // bandwidth meter, "random" chooses random selection, and any other value ends the
        // activity.
        if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
          trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
        } else if ("random".equals(abrAlgorithm)) {
          trackSelectionFactory = new com.google.android.exoplayer2.trackselection.RandomTrackSelection.Factory();
        } else {
          showToast(AppUtils.getLocalizedResources(this)
                  .getString(R.string.error_unrecognized_abr_algorithm));
          finish();
          return;
        }

        boolean preferExtensionDecoders =
                intent.getBooleanExtra("prefer_extension_decoders", false);
        // Renderer mode: OFF when the application turns extension renderers off, PREFER when
        // prefer_extension_decoders is set, and ON otherwise.
        int extensionRendererMode = ((MainApplication) getApplication()).useExtensionRenderers()
                ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, extensionRendererMode);

        trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(trackSelectionFactory);
        // Applies the saved track choices to the new selector.
        trackSelector.setParameters(trackSelectorParameters);
        lastTrackGroups = null;
        exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, drmSessionManager);
        exoPlayer.addListener(new PlayerEventListener());
        exoPlayer.addAnalyticsListener(new EventLogger(trackSelector));
        playerView.setPlayer(exoPlayer);
        // Lets the PlayerView's retry reach preparePlayback.
        playerView.setPlaybackPreparer(this);

        String adTagUriString = intent.getStringExtra("ad_tag_uri");
        if (adTagUriString != null) {
          Uri adTagUri = Uri.parse(adTagUriString);
          // A different tag URI discards the old loader, so withAdsSource makes a new one.
          if (!adTagUri.equals(this.adTagUri)) {
            releaseAdsLoader();
            this.adTagUri = adTagUri;
          }
          // Wraps the content source with ads; if the IMA extension is absent withAdsSource
          // returns null and playback goes on without ads.
          MediaSource adsMediaSource = withAdsSource(mediaSource, Uri.parse(adTagUriString));
          if (adsMediaSource != null) {
            mediaSource = adsMediaSource;
          } else {
            showToast(AppUtils.getLocalizedResources(this)
                    .getString(R.string.ima_not_loaded));
          }
        } else {
          releaseAdsLoader();
        }
      }
      // resumeWindow -1, the cleared state, means no start position: the player resets its
      // position and no seek follows.
      if (resumeWindow == -1) {
        haveStartPosition = false;
      }

      if (mediaSource != null) {
        // The second argument resets the position when there is no saved start; the third keeps
        // the player's state.
        exoPlayer.prepare(mediaSource, !haveStartPosition, false);
        exoPlayer.setPlayWhenReady(autoPlay);
        if (haveStartPosition) {
          exoPlayer.seekTo(resumeWindow, resumePosition);
        }
      }

      updateVideoTrackMenu();
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Called from releasePlayer and before each new DRM object is created in buildDrmSession.
   */
  private void releaseDrmSession() {
    if (mediaDrm != null) {
      mediaDrm.release();
      mediaDrm = null;
    }
  }

  private void releaseAdsLoader() {
    if (adsLoader != null) {
      adsLoader.release();
      adsLoader = null;
      adTagUri = null;
      // Removes the ad overlay frame that withAdsSource added.
      playerView.getOverlayFrameLayout().removeAllViews();
    }
  }

  private void saveTrackSelectorState() {
    if (trackSelector != null) {
      trackSelectorParameters = trackSelector.getParameters();
    }
  }

  /**
   * Negative content positions are clamped to 0.
   */
  private void savePlaybackState() {
    if (exoPlayer != null) {
      autoPlay = exoPlayer.getPlayWhenReady();
      resumeWindow = exoPlayer.getCurrentWindowIndex();
      resumePosition = Math.max(0L, exoPlayer.getContentPosition());
      System.out.println("Start position - " + resumePosition);
    }
  }

  /**
   * Resets to play from the default position as soon as ready: resumeWindow -1 tells
   * initializePlayer not to seek.
   */
  private void clearPlaybackState() {
    autoPlay = true;
    resumeWindow = -1;
    resumePosition = C.TIME_UNSET;
  }

  private void updateVideoTrackMenu() {
    if (exoPlayer == null) {
      return;
    }
    // Null before the first tracks are mapped; the menu is then left as it is.
    com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo == null) {
      return;
    }
    // videoRendererIndex keeps the renderer index that showVideoQualityDialog opens. The menu entry
    // shows only when that renderer's first track group has more than one track.
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

      // video renderer
      if ((trackGroups.length != 0) && exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
        videoTracksMenuItem.setVisible(trackGroups.get(0).length > 1);
        videoRendererIndex = i;
      }
    }
  }

  /**
   * Called at STATE_ENDED of an archive program. It takes the entry after the current one in
   * epgMap's insertion order: an ended entry opens as archive, one on air opens as archive from
   * its start, and a future one falls back to live. At the last entry get throws and the catch
   * only logs.
   */
  private void playNextProgram() {
    try {
      // The map values are copied into a list so entries can be addressed by position in insertion
      // order.
      final ArrayList<EpgEntry> epgList = new ArrayList<EpgEntry>(TvPlayerActivity.channels.get(currentChannelIndex).epgMap.values());

      final EpgEntry entry = epgList.get(epgList.indexOf(TvPlayerActivity.channels.get(currentChannelIndex).epgMap.get(currentProgramId)) + 1);
      liveProgramTimeshift = false;
      // EPG times and serverTime are compared directly, in the seconds the seek bar code uses.
      if (entry.timeStop < TvPlayerActivity.serverTime) {
        openChannel(currentChannelIndex, entry.id);
      } else {
        if ((entry.timeStart < TvPlayerActivity.serverTime) && (entry.timeStop > TvPlayerActivity.serverTime)) {
          // With liveProgramTimeshift set, resumePosition 0 makes onStreamOpened seek to the start
          // of the program on air.
          resumePosition = 0;
          liveProgramTimeshift = true;
          openChannel(currentChannelIndex, entry.id);
        } else {
          playCurrentChannel();
        }
      }

      // The bar restarts at 0 for the new program.
      epgSeekBar.setProgress(0);
      if (currentChannelList.getAdapter() != null) {
        currentChannelList.getAdapter().notifyItemChanged(currentChannelIndex);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Runs on the third rewind within the first 10 s. The entry before the current one opens near
   * its end if the archive still holds it; otherwise rewindCount goes back to 0 and playback stays
   * where it is.
   */
  private void playPreviousProgram() {
    try {
      final ArrayList<EpgEntry> epgList = new ArrayList<EpgEntry>(TvPlayerActivity.channels.get(currentChannelIndex).epgMap.values());
      final EpgEntry entry = epgList.get(epgList.indexOf(TvPlayerActivity.channels.get(currentChannelIndex).epgMap.get(currentProgramId)) - 1);

      if (isTimeshiftAvailable(entry)) {
        // Length in seconds × 995 is 99.5% of the length in ms: a 3600 s program starts at
        // 3,582,000 ms, 18 s before its end.
        resumePosition = (entry.timeStop - entry.timeStart) * 995L;
        liveProgramTimeshift = false;
        // The bar max is set here because updateSeekBarRange returns early while rewindCount is 3.
        epgSeekBar.setMax((int) (entry.timeStop - entry.timeStart));
        openChannel(currentChannelIndex, entry.id);
      } else {
        rewindCount = 0;
      }

      if (currentChannelList.getAdapter() != null) {
        currentChannelList.getAdapter().notifyItemChanged(currentChannelIndex);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Runs only for archive programs, where the bar holds seconds; on live the bar is set from EPG
   * percentages elsewhere and no update is scheduled.
   */
  private void updateProgressBar() {
    if (currentProgramId == 0) {
      System.out.println("____-------________------- MediaPlayer.Event.ProgressBar - 0");
      return;
    } else {
      System.out.println("____-------________------- MediaPlayer.Event.ProgressBar");
    }

    long position = exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
    // Not moved while the user is seeking or while the bar is disabled during a switch to the
    // archive.
    if (!seeking && epgSeekBar.isEnabled()) {
      epgSeekBar.setProgress((int) (position / 1000));
      System.out.println("Set progress mEpgSeekBar - " + (int) (position / 1000));
    }

    long bufferedPosition = exoPlayer != null ? exoPlayer.getBufferedPosition() : 0;
    // Secondary progress shows the buffered position in seconds.
    epgSeekBar.setSecondaryProgress((int) (bufferedPosition / 1000));

    // Remove scheduled updates.
    progressHandler.removeCallbacks(progressRunnable);
    // Schedule an update if necessary (not in idle or ended state).
    int playbackState = exoPlayer == null ? Player.STATE_IDLE : exoPlayer.getPlaybackState();
    if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
      long delayMs;
      if (exoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
        // When playWhenReady is true and the state is STATE_READY, updates are aligned to whole seconds of
        // position. At 12,300 ms the next one is in 700 ms. At 12,850 ms the 150 ms remainder is
        // under 200, so the delay becomes 1,150 ms. Other states poll every 1000 ms.
        delayMs = 1000 - (position % 1000);
        if (delayMs < 200) {
          delayMs += 1000;
        }
      } else {
        delayMs = 1000;
      }
      progressHandler.postDelayed(progressRunnable, delayMs);
    }
  }

  /**
   * Sets the bar's max for the current mode: 100 on live, the EPG length in seconds on a program
   * still on air, and exoPlayer.getDuration() / 1000 otherwise. Skipped while the user is seeking or a
   * previous-program switch is pending.
   */
  private void updateSeekBarRange() {
    if (seeking || (rewindCount >= 3)) {
      return;
    }

    int seekBarMax = 0;
    if (currentProgramId == 0) {
      seekBarMax = 100;
    } else if (liveProgramTimeshift) {
      // A program still on air takes its length from the EPG entry rather than exoPlayer.getDuration():
      // start and stop 3600 s apart give 3600.
      EpgEntry entry = TvPlayerActivity.channels.get(currentChannelIndex).epgMap.get(currentProgramId);
      if (entry != null) {
        seekBarMax = (int) (entry.timeStop - entry.timeStart);
      }
    } else {
      // Read at STATE_READY, when the player knows the duration; 5,400,000 ms gives a max of 5400.
      seekBarMax = (int) (exoPlayer.getDuration() / 1000);
    }
    System.out.println("____-------________------- MediaPlayer.Event.Duration - " + seekBarMax);
    epgSeekBar.setMax(seekBarMax);
    // Enables the bar again after seekRunnable disabled it while switching a live program to the
    // archive.
    if (liveProgramTimeshift) {
      epgSeekBar.setEnabled(true);
    }
  }

  /**
   * Divides by display density: 30 px on a density-2 screen is 15 dp, the tap tolerance.
   */
  private float dpFromPixels(float pixels) {
    float dpToPixelFactor = getResources().getDisplayMetrics().density;
    return pixels / dpToPixelFactor;
  }

  /**
   * Straight-line distance between two touch points, in dp so the tap tolerance is the same on any
   * screen density.
   */
  private float distanceDp(float x1, float y1, float x2, float y2) {
    float xDiff = x1 - x2;
    float yDiff = y1 - y2;
    float distancePixels = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    return dpFromPixels(distancePixels);
  }

  /**
   * Вызывается только для защищённых каналов
   */
  private com.google.android.exoplayer2.drm.DefaultDrmSessionManager<FrameworkMediaCrypto> buildDrmSession(
          UUID uuid, String licenseUrl, String[] keyRequestProperties, boolean multiSession)
          throws UnsupportedDrmException {
    // License requests use the application's HTTP data source factory without a bandwidth meter.
    HttpDataSource.Factory licenseDataSourceFactory = ((MainApplication) getApplication()).buildHttpDataSourceFactory(null);
    com.google.android.exoplayer2.drm.HttpMediaDrmCallback drmCallback = new com.google.android.exoplayer2.drm.HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);
    if (keyRequestProperties != null) {
      // Reads the array as pairs: for {a, b, c} only a → b is set and the unpaired c is ignored.
      for (int i = 0; i < keyRequestProperties.length - 1; i += 2) {
        drmCallback.setKeyRequestProperty(keyRequestProperties[i], keyRequestProperties[i + 1]);
      }
    }
    // Any earlier DRM object is released before a new one is created, so one is held at a time.
    releaseDrmSession();
    mediaDrm = FrameworkMediaDrm.newInstance(uuid);
    return new com.google.android.exoplayer2.drm.DefaultDrmSessionManager<>(uuid, mediaDrm, drmCallback, null, multiSession);
  }

  private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
    int type = Util.inferContentType(uri);
    // Util.inferContentType(uri) picks the builder. TYPE_HLS and TYPE_OTHER have their own factories,
    // TYPE_DASH falls through to the builder at the end, and any other value throws IllegalStateException.
    if (type != C.TYPE_DASH) {
      switch (type) {
        case C.TYPE_HLS:
          // The playlist parser is wrapped so playlists are filtered by the stream keys the
          // download tracker holds for this URI.
          return new HlsMediaSource.Factory(dataSourceFactory)
                  .setPlaylistParser(
                          new com.google.android.exoplayer2.offline.FilteringManifestParser(
                                  new com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser(),
                                  getTrackSourceList(uri)))
                  .createMediaSource(uri);
        case C.TYPE_OTHER:
          // URIs not recognised as DASH, HLS or SmoothStreaming go to StreamMediaSource.
          return new StreamMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        default: {
          throw new IllegalStateException("Unsupported type: " + type);
        }
      }
    }
    // Chunks are loaded through dataSourceFactory, which carries the bandwidth meter, and the
    // manifest through a factory without it.
    return new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
            new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourceFactory),
            getDataSourceFactory(false))
            .setManifestParser(
                    new com.google.android.exoplayer2.offline.FilteringManifestParser(
                            new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(),
                            getTrackSourceList(uri)))
            .createMediaSource(uri);
  }

  /**
   * Loads ImaAdsLoader by class name, so the activity runs without the IMA extension: a missing
   * class gives null and any other reflection failure is rethrown unchecked. The loader and its
   * overlay frame are created once and reused for later sources.
   */
  private MediaSource withAdsSource(MediaSource contentSource, Uri adTagUri) {
    try {
      Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
      if (adsLoader == null) {
        adsLoader = loaderClass
                .asSubclass(com.google.android.exoplayer2.source.ads.AdsLoader.class)
                .getConstructor(Context.class, Uri.class)
                .newInstance(this, adTagUri);
        adOverlayFrame = new FrameLayout(this);
        playerView.getOverlayFrameLayout().addView(adOverlayFrame);
      }
      com.google.android.exoplayer2.source.ads.AdsMediaSource.MediaSourceFactory adMediaSourceFactory =
              new com.google.android.exoplayer2.source.ads.AdsMediaSource.MediaSourceFactory() {

                @Override
                public int[] getSupportedTypes() {
                  return new int[] {C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER};
                }

                @Override
                public MediaSource createMediaSource(Uri uri) {
                  // Ad media goes through the same type dispatch as content.
                  return buildMediaSourceForUri(uri);
                }
              };
      return new com.google.android.exoplayer2.source.ads.AdsMediaSource(contentSource, adMediaSourceFactory, adsLoader, adOverlayFrame);
    } catch (ClassNotFoundException e) {
      // IMA extension not loaded.
      return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Walks MainActivity.tariffs in order and returns each visible tariff that includes at least one
   * of the given package ids, each tariff once. Tariffs without a package list are skipped.
   */
  private ArrayList<BillingServer.Tariff> getTariffsForChannels(ArrayList<Integer> channelPackageIds) {
    ArrayList<BillingServer.Tariff> appropriateTariffs = new ArrayList<>();

    for (BillingServer.Tariff tariff : MainActivity.tariffs) {
      List<Integer> tariffPackages = tariff.getPackageIdList();

      if (tariffPackages == null || tariffPackages.isEmpty() || tariff.getHidden()) {
        continue;
      }

      // The loop keeps going after a match, so the contains check below keeps repeats out of the
      // result.
      for (int i = 0; i < channelPackageIds.size(); i++) {
        if (!tariffPackages.contains(channelPackageIds.get(i))) {
          continue;
        }

        if (!appropriateTariffs.contains(tariff)) {
          appropriateTariffs.add(tariff);
        }
      }
    }

    return appropriateTariffs;
  }

  /**
   * Non-DRM streams swap the source on the existing player. For DRM, exoPlayer.release() is called and
   * initializePlayer builds a new player, because drmChannel is true.
   */
  private void changeStreamUrl(Uri streamUri) {
    try {
      // The new source is stored so later resumes and rebuilds use it.
      mediaSource = buildMediaSourceForUri(streamUri);

      if (!drmChannel) {
        // Preparing with a single argument resets the position and state for the new source on the
        // same player.
        exoPlayer.prepare(mediaSource);
      } else {
        exoPlayer.release();
        initializePlayer();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Cycles RESIZE_MODE_FIT, FIXED_WIDTH, FIXED_HEIGHT, FILL and back to FIT, changing the menu
   * icon at each step; values outside that range stay as they are. resizeMode is static, so the
   * choice carries over to later instances within the process.
   */
  private void cycleResizeMode(MenuItem resizeMenuItem) {
    switch (resizeMode) {
      case AspectRatioFrameLayout.RESIZE_MODE_FIT:
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
        resizeMenuItem.setIcon(R.drawable.surface_16_9_icon);
        break;
      case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
        resizeMenuItem.setIcon(R.drawable.surface_4_3_icon);
        break;
      case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
        resizeMenuItem.setIcon(R.drawable.surface_fill_icon);
        break;
      case AspectRatioFrameLayout.RESIZE_MODE_FILL:
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        resizeMenuItem.setIcon(R.drawable.surface_best_fit_icon);
        break;
      default:
        break;
    }
    applyResizeMode();
  }

  /**
   * Handles a successful open-stream reply: records the stream and license, switches the player to
   * the new URI, restores a timeshift position when one is pending, then fetches the stream's
   * language list.
   */
  private void onStreamOpened(StreamOperations.OpenStreamResponse streamData) {
    currentStreamId = streamData.getStreamId();
    licenseServer = streamData.getLicenseServer();
    // drmChannel was set in openChannel before the request went out, so it matches this reply's
    // channel.
    Uri streamUri = ChannelApi.buildStreamUri(streamData, drmChannel);
    streamUrl = streamUri.toString();
    changeStreamUrl(streamUri);
    // A live program moved to the archive, or a jump to the previous program, resumes at
    // resumePosition; the bar shows the same position in seconds.
    if (liveProgramTimeshift || rewindCount >= 3) {
      exoPlayer.seekTo(resumePosition);
      epgSeekBar.setProgress((int) (resumePosition / 1000L));
    }
    // Starts the next rewind burst from zero and lets updateSeekBarRange work again.
    rewindCount = 0;
    System.out.println("Media Url -" + streamUri);
    // The live-streaming host lists the stream's languages under the URL the server gave for it,
    // relative to that host (HLS playback adds ".m3u8" to the same URL).
    audioTracks = new ArrayList<>();
    // Hidden until the language list arrives; the item is null before the options menu has been
    // created.
    if (audioTracksMenuItem != null) {
      audioTracksMenuItem.setVisible(false);
    }
    StreamApi.getPlaylistService().getPlaylist(streamData.getHttpStream().getUrl()).enqueue(new Callback<LanguagesResult>() {
      @Override
      public void onResponse(Call<LanguagesResult> call, Response<LanguagesResult> response) {
        // A body without languages leaves the empty list, so the item stays hidden.
        if (response.body() != null && response.body().getLangs() != null) {
          audioTracks = response.body().getLangs();
        }
        if (audioTracksMenuItem != null) {
          audioTracksMenuItem.setVisible(audioTracks.size() > 1);
        }
      }

      // A failed language request leaves the item hidden.
      @Override
      public void onFailure(Call<LanguagesResult> call, Throwable t) {}
    });
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }

  /**
   * Shows a centred two-line toast with larger text; the styling is skipped when toast.getView()
   * returns null.
   */
  private void showChannelToast(String channelName, String epgName) {
    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        if (toast != null) {
          toast.cancel();
        }
        toast = Toast.makeText(MariupolTvPlayerActivity.this, channelName + " \n" + epgName, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView tv = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if (tv != null) {
          tv.setGravity(Gravity.CENTER);
          tv.setTextSize(20);
        }
        toast.show();
      }
    });
  }

  /**
   * Shows or hides the channel progress bar; onResponse hides it after any reply.
   */
  private void setLoading(boolean loading) {
    channelProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  /**
   * With show true, the EPG row is hidden and the tariffs containing the channel are listed. If
   * none match, it returns without touching blockedChannelView. If TariffManager.filterTariffs gives
   * null, the limited service dialog is shown instead.
   */
  private void showChannelInfo(boolean show, Channel channel) {
    if (show) {
      epgTimeStart.setVisibility(View.GONE);
      epgTimeStop.setVisibility(View.GONE);
      epgSeekBar.setVisibility(View.GONE);
      // unavailable channel - show the tariffs that contain it
      ArrayList<BillingServer.Tariff> tariffs = getTariffsForChannels(getPackageIdsForChannel(channel.id));

      if (tariffs.isEmpty()) {
        return;
      }

      ArrayList<BillingServer.Tariff> filteredTariffs = TariffManager.filterTariffs(tariffs, true);
      if (filteredTariffs != null) {
        TariffAdapter adapter = new TariffAdapter(filteredTariffs);
        tariffList.setAdapter(adapter);
        blockedChannelView.setVisibility(View.VISIBLE);
      } else {
        MainActivity.showLimitedServiceDialog(this);
      }
    } else {
      blockedChannelView.setVisibility(View.GONE);
    }
  }

  /**
   * A program is in the archive when it has ended and started within the channel's window of
   * catchupDuration days. With catchupDuration 3 the window is 259,200 s, so a program that ended
   * before serverTime and started after serverTime − 259,200 qualifies.
   */
  private boolean isTimeshiftAvailable(EpgEntry entry) {
    Channel channel = TvPlayerActivity.channels.get(currentChannelIndex);
    boolean available = false;
    if (channel.catchup && channel.catchupDuration > 0) {
      long maxCatchupSeconds = channel.catchupDuration * 86400;
      if (maxCatchupSeconds != 0L
              && entry.timeStop < TvPlayerActivity.serverTime
              && entry.timeStart > TvPlayerActivity.serverTime - maxCatchupSeconds) {
        available = true;
      }
    }
    return available;
  }

  /**
   * resizeMode is static, so a new instance applies the last choice made in the process.
   */
  private void applyResizeMode() {
    playerView.setResizeMode(resizeMode);
  }

  /**
   * Each call restarts a 3 s timer. When it fires, the favourite list is rebuilt in channel-list
   * order, ids no longer in TvPlayerActivity.channels are dropped, and the result is sent to the
   * server.
   */
  private void saveFavouriteChannels() {
    try {
      if (favouriteSaveTimer != null) {
        favouriteSaveTimer.cancel();
        favouriteSaveTimer = null;
      }

      favouriteSaveTimer = new CountDownTimer(favouriteSaveDelayMs, favouriteSaveDelayMs) {
        @Override
        public void onTick(long l) {
          // do nothing
        }

        @Override
        public void onFinish() {
          ArrayList<Integer> cleanUserChannelsList = new ArrayList<>();
          for (int i = 0; i < TvPlayerActivity.channels.size(); i++) {
            if (TvPlayerActivity.favouriteChannels.contains(TvPlayerActivity.channels.get(i).id)) {
              cleanUserChannelsList.add(Integer.valueOf(TvPlayerActivity.channels.get(i).id));
            }
          }
          // The shared list is replaced, so after a move its order follows the channel list.
          TvPlayerActivity.favouriteChannels = cleanUserChannelsList;
          saveFavouriteChannelList();
          currentChannelList.getAdapter().notifyDataSetChanged();
        }
      }.start();
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  private MediaSource buildMediaSourceForUri(Uri uri) {
    return buildMediaSource(uri, null);
  }

  /**
   * true attaches the shared bandwidth meter, which the adaptive track selection reads.
   */
  private DataSource.Factory getDataSourceFactory(boolean useBandwidthMeter) {
    return ((MainApplication) getApplication())
            .buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
  }

  /**
   * Walks the cause chain of a source error looking for BehindLiveWindowException, which ExoPlayer
   * raises when playback falls out of the live window.
   */
  private static boolean isBehindLiveWindow(com.google.android.exoplayer2.ExoPlaybackException e) {
    // only source errors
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

  /**
   * Stream keys of offline downloads for the URI, used to filter DASH and HLS manifests.
   */
  private List<?> getTrackSourceList(Uri uri) {
    return ((MainApplication) getApplication()).getDownloadTracker().getOfflineStreamKeys(uri);
  }

  /**
   * Rebuilds the shared TvPlayerActivity.timeshiftPrograms from the channel's EPG, then shows the
   * list as a dialog in portrait or under a forced portrait and as a side panel otherwise. The
   * list is filled before TimeshiftAdapter is built, because the adapter takes its first selection
   * from the list size.
   */
  private void showTimeshiftList(int channelIndex) {
    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        TvPlayerActivity.timeshiftPrograms = new ArrayList<>();

        // catchupDuration is in days: 7 gives 604,800 s. Entries that started inside that window
        // are kept, including the one on air.
        long catchupSeconds = TvPlayerActivity.channels.get(channelIndex).catchupDuration * 86400;
        for (Map.Entry<Integer, EpgEntry> entry : TvPlayerActivity.channels.get(channelIndex).epgMap.entrySet()) {
          EpgEntry currentEntry = entry.getValue();
          if ((currentEntry.timeStart < TvPlayerActivity.serverTime)
                  && (currentEntry.timeStart > (TvPlayerActivity.serverTime - catchupSeconds))) {
            TvPlayerActivity.timeshiftPrograms.add(currentEntry);
          }
        }

        TimeshiftAdapter adapter = new TimeshiftAdapter(channelIndex);
        currentTimeshiftList.setAdapter(adapter);

        ImageLoader.getInstance().displayImage(TvPlayerActivity.channels.get(channelIndex).iconUrl, landChannelIcon);
        ImageLoader.getInstance().displayImage(TvPlayerActivity.channels.get(channelIndex).iconUrl, portraitChannelIcon);

        // we set a proper container for timeshift list
        if (TvPlayerActivity.timeshiftPrograms.size() > 0) {
          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                  || orientationMode == orientationLandscape) {
            timeshiftDialog.show();
          } else {
            timeshiftLandContainer.setVisibility(View.VISIBLE);
          }
          // scroll to the last TimeshiftItem
          currentTimeshiftList.scrollToPosition(currentTimeshiftList.getAdapter().getItemCount() - 1);
        }
      }
    });
  }

  /**
   * Sends an update for the given stream id; onResponse has no branch for updateStreamRequestCode,
   * so only setLoading(false) follows the reply.
   */
  private void updateStream(int streamId) {
    StreamOperations.UpdateStreamRequest request = StreamApi.buildUpdateStreamRequest(sessionToken, streamId);
    AppUtils.sendRequestAsync(StreamApi.getUpdateStreamService().updateStream(request), this, updateStreamRequestCode, 0);
  }

  /**
   * Sends a close for the given stream id; the reply, like the update's, only clears the loading
   * indicator.
   */
  private void closeStream(int streamId) {
    StreamOperations.CloseStreamRequest request = StreamApi.buildCloseStreamRequest(sessionToken, streamId);
    AppUtils.sendRequestAsync(StreamApi.getCloseStreamService().closeStream(request), this, closeStreamRequestCode, 0);
  }

  private int resolveColor(int id) {
    return AppUtils.getColorCompat(this, id);
  }

  /**
   * Ids of every package in MainActivity.channelPackages that lists the channel; empty when none
   * does, which makes showChannelInfo return early.
   */
  private ArrayList<Integer> getPackageIdsForChannel(int channelId) {
    ArrayList<Integer> channelPackageIds = new ArrayList<>();

    for (Channelpackage.ChannelPackage channelPackage : MainActivity.channelPackages) {
      List<Integer> packageChannels = channelPackage.getChannelsList();
      if (packageChannels != null && !packageChannels.isEmpty() && packageChannels.contains(channelId)) {
        channelPackageIds.add(Integer.valueOf(channelPackage.getId()));
      }
    }
    return channelPackageIds;
  }

  /**
   * Looks up views and wires listeners. setupGestureListener needs the three touch zones and the
   * overlay views found before it, and an exception leaves the fields after it unset.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void initViews() {
    try {
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

      channelProgressBar = (ProgressBar) findViewById(R.id.channel_progress_bar);

      epgSeekBar = (SeekBar) findViewById(R.id.epg_seekbar);
      epgSeekBar.setOnSeekBarChangeListener(seekBarListener);

      epgTimeStart = (TextView) findViewById(R.id.epg_time_start);
      epgTimeStop = (TextView) findViewById(R.id.epg_time_stop);

      portraitChannelList = (RecyclerView) findViewById(R.id.channels_port);
      landscapeChannelList = (RecyclerView) findViewById(R.id.channels_land);
      // Starts on the portrait lists; onCreate switches to landscape through enterFullscreen when
      // the activity opens that way.
      currentChannelList = portraitChannelList;

      // The dialog holds the portrait timeshift list and icon, so those are looked up in its
      // inflated view rather than in the activity layout.
      timeshiftDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
      View v = getLayoutInflater().inflate(R.layout.dialog_timeshift, null);
      timeshiftDialog.setView(v);

      portraitTimeshiftList = (RecyclerView) v.findViewById(R.id.timeshift_portrait);
      landscapeTimeshiftList = (RecyclerView) findViewById(R.id.timeshift_land);
      currentTimeshiftList = portraitTimeshiftList;
      timeshiftLandContainer = findViewById(R.id.timeshift_land_container);

      landscapeChannelList.addOnScrollListener(channelScrollListener);
      landscapeTimeshiftList.addOnScrollListener(channelScrollListener);

      landChannelIcon = (ImageView) findViewById(R.id.channel_ts_icon_land);
      portraitChannelIcon = (ImageView) v.findViewById(R.id.channel_ts_icon_portrait);

      tariffList = (RecyclerView) findViewById(R.id.tariffs);

      videoContainer = (RelativeLayout) findViewById(R.id.video_container);
      rewindContainer = (RelativeLayout) findViewById(R.id.rewind_container);
      videoContainerControls = (RelativeLayout) findViewById(R.id.video_container_controls);
      progressContainer = findViewById(R.id.progress_container);

      llRewind = (LinearLayout) findViewById(R.id.llRewind);
      llCenter = (LinearLayout) findViewById(R.id.llCenter);
      llForward = (LinearLayout) findViewById(R.id.llForward);

      tvRewind = (TextView) findViewById(R.id.tvRewind);
      tvForward = (TextView) findViewById(R.id.tvForward);

      // Read before any landscape change, so applyPortraitLayout can restore it.
      videoHeight = videoContainer.getLayoutParams().height;

      // setup gesture listener
      setupGestureListener();

      // Quality monitor
      connectivityMonitor = ConnectionClassManager.getInstance();
      connectionQualityListener = new ConnectionQualityListener();

      blockedChannelView = findViewById(R.id.blocked_channel_view);
      forceFullscreenButton = findViewById(R.id.button_force_fullscreen);
      forceFullscreenButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  toggleOrientation();
                }
              });

      // инициализация контролов
      playerView = (PlayerView) findViewById(R.id.surface_view);
      // The stock controller is off; the activity draws its own controls and play/pause buttons.
      playerView.setUseController(false);
      playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
      playerView.requestFocus();

      pauseButton = (Button) findViewById(R.id.pauseBtn);
      pauseButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  exoPlayer.setPlayWhenReady(false);
                  pauseButton.setVisibility(View.GONE);
                  playButton.setVisibility(View.VISIBLE);
                }
              });

      playButton = (Button) findViewById(R.id.playBtn);
      playButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  exoPlayer.setPlayWhenReady(true);
                  playButton.setVisibility(View.GONE);
                  pauseButton.setVisibility(View.VISIBLE);
                }
              });

      headerText = (TextView) findViewById(R.id.header);
      //toolbar
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  private void showChannelUnavailableText() {
    headerText.setText(AppUtils.getLocalizedResources(this).getString(R.string.channel_available_in));
  }

  /**
   * Sets the selected channel from the intent, puts the only ChannelAdapter on the active list and
   * attaches drag and swipe handling. It does nothing while the shared channel list is null.
   */
  private void setupRecyclers() {
    // инициализация recyclerview в потоке пользовательского интерфейса
    AppUtils.runSafely(
            new Runnable() {
              @Override
              public void run() {
                if (TvPlayerActivity.channels == null) {
                  return;
                }

                // A missing selectedChannel extra reads as 0.
                Bundle extras = getIntent().getExtras();

                // Channel ID
                setCurrentChannel(extras.getInt("selectedChannel"));

                ChannelAdapter adapter = new ChannelAdapter();
                portraitChannelList.setLayoutManager(new LinearLayoutManager(MariupolTvPlayerActivity.this, LinearLayoutManager.VERTICAL, false));
                landscapeChannelList.setLayoutManager(new LinearLayoutManager(MariupolTvPlayerActivity.this, LinearLayoutManager.VERTICAL, false));
                currentChannelList.setAdapter(adapter);

                currentChannelList.scrollToPosition(currentChannelIndex);
                ItemTouchCallback callback = new ItemTouchCallback(adapter);

                itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
                itemTouchHelper.attachToRecyclerView(currentChannelList);

                portraitTimeshiftList.setLayoutManager(new LinearLayoutManager(MariupolTvPlayerActivity.this, LinearLayoutManager.VERTICAL, false));
                landscapeTimeshiftList.setLayoutManager(new LinearLayoutManager(MariupolTvPlayerActivity.this, LinearLayoutManager.VERTICAL, false));

                tariffList.setLayoutManager(new LinearLayoutManager(MariupolTvPlayerActivity.this, LinearLayoutManager.HORIZONTAL, false));
              }
            });
  }

  /**
   * Polling of the current time from the remote server
   *
   * <p>This is required for correct rendering of TimeShift buttons and the background of the
   * current program
   */
  private void startEpgPolling() {
    if (epgTimer != null) {
      epgTimer.cancel();
    }
    // A new Timer each start, after the old one is cancelled, so one poll runs at a time; the
    // first request goes out at once.
    epgTimer = new Timer();
    // We get the current time from the server every 60 seconds
    epgTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        TimeApi.requestServerTime(sessionToken, MariupolTvPlayerActivity.this);
      }
    }, 0, 60000);
  }

  private void stopEpgPolling() {
    if (epgTimer != null) {
      epgTimer.cancel();
    }
  }

  // Add/remove current channel from the list of the favorite channels
  private void toggleFavourite() {
    // Flips the current channel in the shared favourite list, updates the icon, shows a toast and
    // sends the whole list at once, without the delayed save used for list edits.
    AppUtils.runSafely(
            new Runnable() {
              @Override
              public void run() {
                final int channelId = TvPlayerActivity.channels.get(currentChannelIndex).id;
                String channelText = AppUtils.getLocalizedResources(MariupolTvPlayerActivity.this).getString(R.string.channel);
                String channelName = " " + TvPlayerActivity.channels.get(currentChannelIndex).name;

                String message = "";
                String toastText = channelText + channelName;

                if (TvPlayerActivity.favouriteChannels.contains(channelId)) {
                  // Removal is by Integer value; remove(int) would remove by position.
                  TvPlayerActivity.favouriteChannels.remove(Integer.valueOf(channelId));
                  // set favourite icon
                  favouriteMenuItem.setIcon(R.drawable.ic_movie_no_favorite);
                  message = AppUtils.getLocalizedResources(MariupolTvPlayerActivity.this).getString(R.string.deleted_from_favorites);
                } else {
                  TvPlayerActivity.favouriteChannels.add(Integer.valueOf(channelId));
                  // set favourite icon
                  favouriteMenuItem.setIcon(R.drawable.ic_movie_favorite);
                  message = AppUtils.getLocalizedResources(MariupolTvPlayerActivity.this).getString(R.string.added_to_favorite);
                }

                showChannelToast(toastText, message);
                saveFavouriteChannelList();
                currentChannelList.getAdapter().notifyItemChanged(currentChannelIndex);

                // analytics event
                Answers.getInstance()
                        .logCustom(new CustomEvent("Channel added/removed to/from favourite")
                                .putCustomAttribute("Channel name", TvPlayerActivity.channels.get(currentChannelIndex).name));
              }
            });
  }

  /**
   * Opens the track dialog for the renderer found by updateVideoTrackMenu, with no disable option
   * and no adaptive choice, so the user picks one fixed quality.
   */
  private void showVideoQualityDialog() {
    com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo != null) {
      int rendererIndex = videoRendererIndex;
      int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
      if (rendererType != C.TRACK_TYPE_VIDEO && rendererType == C.TRACK_TYPE_AUDIO) {
        mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO);
      }
      Pair<AlertDialog, MyTrackSelectionView> dialogPair =
              MyTrackSelectionView.getDialog(
                      this, AppUtils.getLocalizedResources(this).getString(R.string.сhoice_of_quality), trackSelector, rendererIndex);
      dialogPair.second.setShowDisableOption(false);
      dialogPair.second.setAllowAdaptiveSelections(false);
      dialogPair.first.show();
    }
  }

  /**
   * Lists the languages of the current stream; choosing one switches the player to that language's
   * multistream URL.
   */
  private void showAudioTrackDialog() {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      List<String> audioTrackLabels = new ArrayList<>();
      for (Language lang : audioTracks) {
        audioTrackLabels.add(lang.getLangName());
      }

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, audioTrackLabels);
      builder.setTitle(AppUtils.getLocalizedResources(this).getString(R.string.сhoice_of_audio_track))
              .setSingleChoiceItems(adapter, audioTrackSelection,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          audioTrackSelection = which;
                          // The choice is kept in audioTrackSelection so the dialog reopens on it
                          // until the channel changes.
                          Uri audioTrackUri = Uri.parse(audioTracks.get(audioTrackSelection).getMultistreamSrc());
                          changeStreamUrl(audioTrackUri);
                          dialog.dismiss();
                        }
                      });
      AlertDialog alert = builder.create();
      alert.show();
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Restarts the 5 s countdown; when it ends, the controls for the current orientation are hidden.
   */
  private void resetControlsHideTimer() {
    if (controlsHideTimer != null) {
      controlsHideTimer.cancel();
      controlsHideTimer = null;
    }

    controlsHideTimer =
            new CountDownTimer(controlsHideDelayMs, controlsHideDelayMs) {
              @Override
              public void onTick(long l) {
                // do nothing
              }

              @Override
              public void onFinish() {
                if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                  hideControlsLandscape();
                } else if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                  hideControlsPortrait();
                }
              }
            }.start();
  }

  /**
   * Clears both seek overlays first, then hides the controls when shown, or shows them and starts
   * the hide countdown.
   */
  private void toggleControls() {
    try {
      rewindSeconds = 0;
      llRewind.setBackgroundResource(0);
      tvRewind.setVisibility(View.INVISIBLE);
      forwardSeconds = 0;
      llForward.setBackgroundResource(0);
      tvForward.setVisibility(View.INVISIBLE);
      if (videoContainerControls.isShown()) {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
          hideControlsLandscape();
        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
          hideControlsPortrait();
        }
      } else if (!videoContainerControls.isShown()) {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
          videoContainerControls.setVisibility(View.VISIBLE);
          landscapeChannelList.setAlpha(1f);
          currentChannelList.setVisibility(View.VISIBLE);
          progressContainer.setVisibility(View.VISIBLE);
          if (getSupportActionBar() != null) {
            getSupportActionBar().show();
          }
          controlsVisible = true;
        } else {
          if (getResources().getConfiguration().orientation
                  != Configuration.ORIENTATION_PORTRAIT) {
            return;
          }
          videoContainerControls.setVisibility(View.VISIBLE);
          if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
          }
          controlsVisible = true;
        }
        resetControlsHideTimer();
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  /**
   * In landscape the channel list, timeshift panel and progress row share the overlay, so all hide
   * with the controls.
   */
  private void hideControlsLandscape() {
    try {
      landscapeChannelList.setVisibility(View.GONE);
      timeshiftLandContainer.setVisibility(View.GONE);
      progressContainer.setVisibility(View.GONE);
      videoContainerControls.setVisibility(View.GONE);
      if (getSupportActionBar() != null) {
        getSupportActionBar().hide();
      }
      controlsVisible = false;
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  /**
   * In portrait the lists stay visible; only the video overlay and the toolbar title hide.
   */
  private void hideControlsPortrait() {
    try {
      videoContainerControls.setVisibility(View.GONE);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
      }
      controlsVisible = false;
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  /**
   * Sends the whole favourite list to the server; the reply only clears the loading indicator.
   */
  private void saveFavouriteChannelList() {
    UserChannels.SetUserChannelRequest request =
            ChannelApi.buildSetUserChannelRequest(
                    sessionToken, ChannelApi.buildUserChannelData(TvPlayerActivity.favouriteChannels), false);
    AppUtils.sendRequestAsync(ChannelApi.getSetUserChannelService().setUserChannel(request), this, setUserChannelsRequestCode, 0);
  }

  /**
   * Does nothing until a list and its adapter exist.
   */
  private void refreshChannelAdapter() {
    if ((currentChannelList == null) || (currentChannelList.getAdapter() == null)) {
      return;
    }
    currentChannelList.getAdapter().notifyDataSetChanged();
  }

  /**
   * Finds the program to show for the current channel: the stored archive entry, or on live the
   * entry spanning serverTime, which also sets the bar percentage. It then records the channel and
   * program text and shows the channel toast.
   */
  private void updateChannelInfo() {
    if (TvPlayerActivity.channels.isEmpty()) {
      return;
    }
    EpgEntry nowEpg = null;
    Channel nowChannel = TvPlayerActivity.channels.get(currentChannelIndex);
    if (currentProgramId > 0) {
      // epg program
      nowEpg = TvPlayerActivity.channels.get(currentChannelIndex).epgMap.get(currentProgramId);
    } else if (nowChannel.epgMap != null && !nowChannel.epgMap.isEmpty()) {
      // live: find the program on air
      ArrayList<EpgEntry> allEpgLine = new ArrayList<EpgEntry>(nowChannel.epgMap.values());
      for (int i = 0; i < allEpgLine.size(); i++) {
        EpgEntry nowEpgEntry = allEpgLine.get(i);
        if ((nowEpgEntry.timeStart < TvPlayerActivity.serverTime) && (nowEpgEntry.timeStop > TvPlayerActivity.serverTime)) {
          epgSeekBar.setProgress(TimeApi.percentOf(TvPlayerActivity.serverTime, nowEpgEntry.timeStart, nowEpgEntry.timeStop));
          nowEpg = nowEpgEntry;
          break;
        }
      }
    }

    channelTitle = TvPlayerActivity.channels.get(currentChannelIndex).name;
    channelLogo = TvPlayerActivity.channels.get(currentChannelIndex).iconUrl;
    currentProgramTitle = nowEpg == null ? "" : nowEpg.text;

    showChannelToast(TvPlayerActivity.channels.get(currentChannelIndex).name, nowEpg == null ? "" : nowEpg.text);
  }

  // Implementation of ResponseListener interface
  @Override
  public <T extends GeneratedMessage> void onRequestFailed(int requestCode, int errorCode) {}

  /**
   * Dispatches replies by request code and acts only on a 200 reply; the loading indicator is
   * cleared after every reply, including codes without a branch.
   */
  @Override
  public <T extends GeneratedMessage> void onResponse(int requestCode, Response<T> response) {
    try {
      switch (requestCode) {
        case -1:
          break;
        case openStreamRequestCode: {
          // Stream was opened
          if ((response == null) || (response.code() != 200)) {
            break;
          }

          StreamOperations.OpenStreamResponse streamData = (StreamOperations.OpenStreamResponse) response.body();
          onStreamOpened(streamData);
          break;
        }
        case timeRequestCode:
          // We get current time from the server
          if ((response == null) || (response.code() != 200)) {
            break;
          }
          Time.TimeResponse timeResponse = (Time.TimeResponse) response.body();
          TimeApi.applyServerTime(timeResponse);
          // Display/hide Timeshift buttons and the background of the active program
          currentChannelList.getAdapter().notifyDataSetChanged();
          break;
        default:
          break;
      }
      setLoading(false);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Opens a channel; epgId - program id, 0 for live
   */
  public void openChannel(int index, int epgId) {
    // Out-of-range indexes, noChannelIndex among them, are ignored.
    if (index < 0 || index >= TvPlayerActivity.channels.size()) {
      return;
    }

    setCurrentChannel(index);
    // currentProgramId holds an EPG program id, not a list position; 0 means live.
    currentProgramId = epgId;

    Channel channel = TvPlayerActivity.channels.get(currentChannelIndex);

    // An unavailable channel hides the video surface so the tariff panel can be seen.
    playerView.getVideoSurfaceView().setVisibility(channel.available ? View.VISIBLE : View.GONE);

    if (openStreamCall != null) {
      openStreamCall.cancel();
    }

    // close old stream
    if (currentStreamId > 0) {
      closeStream(currentStreamId);
    }

    if (channel.available) {
      StreamOperations.OpenStreamRequest request;
      // A positive epgId asks for an archive stream of that program.
      if (epgId > 0) {
        request = StreamApi.buildOpenStreamRequestWithEpg(sessionToken, channel.id, epgId);
      } else {
        // A live request ends any live-program timeshift.
        liveProgramTimeshift = false;
        if (channel.drm) {
          request = StreamApi.buildOpenDrmRequest(sessionToken, channel.id);
        } else {
          // Non-DRM live channels use the default request until two errors occur without a
          // STATE_READY between them, or when the channel is in brokenChannels; then the HLS
          // request is used.
          request = (playbackErrorCount < 2) && !brokenChannels.contains(String.valueOf(channel.id))
                  ? StreamApi.buildOpenStreamRequest(sessionToken, channel.id)
                  : StreamApi.buildOpenHlsRequest(sessionToken, channel.id);
        }
      }

      openStreamCall = StreamApi.getOpenStreamService().openStream(request);
      // Set before the reply arrives, so onStreamOpened and initializePlayer see this channel's
      // DRM flag.
      drmChannel = channel.drm;
      System.out.println("channelDRM - " + String.valueOf(channel.drm));
      System.out.println("channelTitle - " + channel.name);
      Log.d("MariupolTvPlayerActvity", String.valueOf(channel));
      AppUtils.sendRequestAsync(openStreamCall, this, openStreamRequestCode, 2);
      showChannelInfo(false, channel);

      // The player starts as soon as onStreamOpened prepares the new source.
      exoPlayer.setPlayWhenReady(true);
    } else {
      exoPlayer.setPlayWhenReady(false);

      showChannelInfo(true, channel);
      // No request is sent, so the indicator is cleared here.
      setLoading(false);
    }

    // the seek bar can only be dragged on channels with timeshift
    epgSeekBar.setSecondaryProgress(0);
    if (channel.catchup && channel.catchupDuration > 0) {
      epgSeekBar.setOnTouchListener(null);
      // mutate keeps the alpha change from reaching other views that share the thumb drawable.
      epgSeekBar.getThumb().mutate().setAlpha(255);
    } else {
      epgSeekBar.setOnTouchListener(seekBarTouchBlocker);
      epgSeekBar.getThumb().mutate().setAlpha(0);
    }

    // set favourite icon
    if (favouriteMenuItem != null) {
      boolean hasChannel = TvPlayerActivity.favouriteChannels.contains(Integer.valueOf(channel.id));
      favouriteMenuItem.setIcon(hasChannel ? R.drawable.ic_movie_favorite : R.drawable.ic_movie_no_favorite);
    }

    updateChannelInfo();
  }

  /**
   * Also resets the audio choice, so every channel starts on its first language.
   */
  public void setCurrentChannel(int index) {
    audioTrackSelection = 0;
    this.currentChannelIndex = index;
  }

  /**
   * Opens the given EPG program on the current channel
   */
  public void openProgram(int epgId) {
    // The list is rebound and scrolled so the highlighted row matches the program just opened.
    System.out.println("mEpgId int changeChannel - " + epgId);
    openChannel(currentChannelIndex, epgId);
    refreshChannelAdapter();
    currentChannelList.scrollToPosition(currentChannelIndex);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    // See whether the player view wants to handle media or DPAD keys events.
    return playerView.dispatchKeyEvent(ev) || super.dispatchKeyEvent(ev);
  }

  /**
   * Plays the live stream of the given channel
   */
  public void selectChannel(int channelIndex) {
    openChannel(channelIndex, 0);
  }

  /**
   * PlayerView's retry calls this; the player is rebuilt if needed and prepared with the current
   * source.
   */
  @Override
  public void preparePlayback() {
    initializePlayer();
  }

  /**
   * Reopens the current channel live and hides play and pause, which apply only to archive
   * programs.
   */
  public void playCurrentChannel() {
    System.out.println("changeChannel()");
    selectChannel(currentChannelIndex);
    refreshChannelAdapter();
    currentChannelList.scrollToPosition(currentChannelIndex);
    playButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Every configuration change re-applies the layout for the current orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    refreshLayoutForOrientation();
  }

  /**
   * The data source factory and cookie handler are set before any stream is built, initViews runs
   * before setupRecyclers, and the saved or fresh playback state is ready before onStart and
   * onResume build the player.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      dataSourceFactory = getDataSourceFactory(true);
      if (CookieHandler.getDefault() != cookieManager) {
        CookieHandler.setDefault(cookieManager);
      }
      setContentView(R.layout.activity_mariupol_tv_player);
      // components
      preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
      // A copy is taken because the set returned by SharedPreferences must not be modified.
      brokenChannels = new HashSet<>(preferences.getStringSet(brokenChannelsKey, new HashSet<String>()));
      sessionToken = ((MainApplication) getApplicationContext()).getAuthToken();
      // An epgId extra makes onResume open that archive program; 0 opens live.
      currentProgramId = getIntent().getExtras().getInt("epgId", 0);
      // orientation
      startOrientationListener();
      // Инициализация переменных представления
      initViews();
      showChannelUnavailableText();

      if (savedInstanceState != null) {
        trackSelectorParameters =
                (com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters) savedInstanceState.getParcelable("track_selector_parameters");
        autoPlay = savedInstanceState.getBoolean("auto_play");
        resumeWindow = savedInstanceState.getInt("window");
        resumePosition = savedInstanceState.getLong("position");
      } else {
        trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder().build();
        clearPlaybackState();
      }
      // настройка и заполнение
      setupRecyclers();

      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        enterFullscreen();
        // scrolling to the active channel
        currentChannelList.scrollToPosition(currentChannelIndex);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Keeps the favourite, audio and video items so later code can change their icons and
   * visibility; they stay null until this runs.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_tv_player, menu);
    favouriteMenuItem = menu.findItem(R.id.favourite);
    audioTracksMenuItem = menu.findItem(R.id.audiotracks);
    audioTracksMenuItem.setVisible(audioTracks.size() > 1);
    videoTracksMenuItem = menu.findItem(R.id.videotracks);

    // update favourites
    if ((currentChannelList != null) && (currentChannelList.getAdapter() != null)) {
      currentChannelList.getAdapter().notifyItemChanged(currentChannelIndex);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Releases the ads loader and stops sensor callbacks.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseAdsLoader();
    orientationListener.disable();
  }

  // Activity lifecycle events

  @Override
  public void onNewIntent(Intent intent) {
    // A new intent starts from scratch. mediaSource is dropped so onResume opens the new channel
    // and program through openProgram.
    releasePlayer();
    clearPlaybackState();
    setIntent(intent);
    currentProgramId = getIntent().getExtras().getInt("epgId", 0);
    setCurrentChannel(getIntent().getExtras().getInt("selectedChannel", 0));
    mediaSource = null;
  }

  /**
   * Menu choices are handled here and then passed to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.surface_size:
        cycleResizeMode(item);
        break;
      case R.id.favourite:
        toggleFavourite();
        break;
      case R.id.audiotracks:
        showAudioTrackDialog();
        break;
      case R.id.videotracks:
        showVideoQualityDialog();
        break;
      case R.id.epg: {
        // The EPG screen gets the channel's list position, under the same extra this activity
        // reads.
        Intent intent = new Intent(this, EpgActivity.class);
        intent.putExtra("selectedChannel", currentChannelIndex);
        startActivity(intent);
        break;
      }
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stops connection monitoring and the server time poll, which onResume starts again.
   */
  @Override
  public void onPause() {
    super.onPause();

    // When Util.SDK_INT is 23 or less, the player lives from onResume to onPause; above 23, from onStart
    // to onStop. The four checks must use the same limit.
    if (Util.SDK_INT <= 23) {
      releasePlayer();
    }

    AppUtils.runSafely(
            new Runnable() {
              @Override
              public void run() {
                connectivityMonitor.remove(connectionQualityListener);

                // stop polling time from the server
                stopEpgPolling();
              }
            });
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
    if (grantResults.length == 0) {
      // Empty results are triggered if a permission is requested while another request was already
      // pending and can be safely ignored in this case.
      return;
    }
    // The first result decides: granted builds the player, denied ends the activity.
    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initializePlayer();
    } else {
      showToast(AppUtils.getLocalizedResources(this).getString(R.string.storage_permission_denied));
      finish();
    }
  }

  /**
   * Builds the player on older platforms or when onStart left none, then opens or prepares the
   * stream and restarts the controls timer, stream updates, connection monitoring and time
   * polling.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (Util.SDK_INT <= 23 || exoPlayer == null) {
      initializePlayer();
    }

    AppUtils.runSafely(
            new Runnable() {
              @Override
              public void run() {
                // Live playback, or a missing source, reopens through openProgram to get a
                // fresh stream. An archive program keeps its source and is prepared again.
                if ((currentProgramId == 0) || (mediaSource == null)) {
                  openProgram(currentProgramId);
                } else {
                  exoPlayer.prepare(mediaSource, false, false);
                }

                // The controls start their hide countdown each time the activity comes back.
                resetControlsHideTimer();
                // запускаем событие мягкого обновления потока каждые streamUpdateIntervalMs - 60 секунд
                startStreamUpdateTimer();

                connectivityMonitor.register(connectionQualityListener);

                // start polling time from the server
                startEpgPolling();
              }
            });
  }

  /**
   * Reads the running player's state first, so the bundle holds current values.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    saveTrackSelectorState();
    savePlaybackState();

    outState.putParcelable("track_selector_parameters", trackSelectorParameters);
    outState.putBoolean("auto_play", autoPlay);
    outState.putInt("window", resumeWindow);
    outState.putLong("position", resumePosition);
    super.onSaveInstanceState(outState);
  }

  /**
   * The token is read again before any stream request is sent.
   */
  @Override
  public void onStart() {
    super.onStart();
    try {
      sessionToken = ((MainApplication) getApplicationContext()).getAuthToken();

      if (Util.SDK_INT > 23) {
        initializePlayer();
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
      e.printStackTrace();
    }
  }

  /**
   * Above SDK 23 the player is released here; on all versions the update timer stops, the open
   * stream is closed on the server and any tariff progress dialog is dismissed.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (Util.SDK_INT > 23) {
      releasePlayer();
    }
    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        cancelStreamUpdateTimer();

        if (currentChannelIndex >= 0 && currentChannelIndex < TvPlayerActivity.channels.size()
                && currentStreamId > 0) {
          closeStream(currentStreamId);
        }

        TariffManager.dismissProgressDialog();
      }
    });
  }

  // Internal classes

  private class TariffAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tariffs to list, each shown as a banner with its counts measured against
     * MainActivity.tariffLimits.
     */
    private final List<BillingServer.Tariff> tariffs;

    TariffAdapter(List<BillingServer.Tariff> tariffs) {
      this.tariffs = tariffs;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each inflated banner is also stored in bannerView, which ends up holding the last one.
      bannerView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.movie_banner_stbmytrinity, parent, false);
      return new TariffViewHolder(bannerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericViewHolder, @SuppressLint("RecyclerView") int position) {
      final BillingServer.Tariff tariff = tariffs.get(position);
      final TariffViewHolder holder = (TariffViewHolder) genericViewHolder;
      holder.titleText.setText("ТАРИФ \"" + tariff.getName() + "\"");
      holder.titleText.setSelected(true);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tapping the title toggles between a scrolling marquee and an ellipsis at the end.
          holder.titleText.setEllipsize(holder.titleText.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MARQUEE);
          // -1 repeats the marquee without limit.
          holder.titleText.setMarqueeRepeatLimit(holder.titleText.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ? -1 : 0);
          holder.titleText.setHorizontallyScrolling(holder.titleText.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE));
        }
      });

      // Установка количество телеканалов в тарифе (всего)
      holder.channelsProgress.setMax(MainActivity.tariffLimits.getIptvChannels());
      // The count text and bar are set only when the tariff carries a channel count.
      if (tariff.hasIptvChannelsCount()) {
        holder.channelsCountText.setText("" + tariff.getIptvChannelsCount());
        holder.channelsProgress.setProgress(tariff.getIptvChannelsCount());
      }
      // Установка количество фильмов в тарифе (всего)
      holder.moviesProgress.setMax(MainActivity.tariffLimits.getMovieCount());
      if (tariff.hasMoviesCount()) {
        holder.moviesCountText.setText("" + tariff.getMoviesCount());
        holder.moviesProgress.setProgress(tariff.getMoviesCount());
      }

      holder.priceText.setText(tariff.getPrice() + " грн/міс");
      // Установка количество кабельных каналов в тарифе
      holder.ktvProgress.setMax(MainActivity.tariffLimits.getCatvChannels());
      if (tariff.hasCatvChannelsCount()) {
        // A zero or missing count is shown as "ні".
        holder.ktvCountText.setText(tariff.getCatvChannelsCount() == 0 ? "ні" : "" + tariff.getCatvChannelsCount());
        holder.ktvProgress.setProgress(tariff.getCatvChannelsCount());
      } else {
        holder.ktvCountText.setText("ні");
      }
      // Установка количество цифровых каналов в тарифе (всего)
      holder.dvbcProgress.setMax(MainActivity.tariffLimits.getDvbcChannels());
      if (tariff.hasDvbcChannelsCount()) {
        holder.dvbcCountText.setText(tariff.getDvbcChannelsCount() == 0 ? "ні" : "" + tariff.getDvbcChannelsCount());
        holder.dvbcProgress.setProgress(tariff.getDvbcChannelsCount());
      } else {
        holder.dvbcCountText.setText("ні");
      }

      holder.signUpButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Requests a switch to this tariff with the current token.
          TariffManager.sendTariffChange(MariupolTvPlayerActivity.this,
                  MariupolTvPlayerActivity.this.getApplicationContext(), sessionToken, tariff.getId());
        }
      });
    }

    @Override
    public int getItemCount() {
      return tariffs == null ? 0 : tariffs.size();
    }

    private class TariffViewHolder extends RecyclerView.ViewHolder {
      private final TextView titleText;
      private final TextView priceText;
      private final TextView channelsCountText;
      private final TextView moviesCountText;
      private final TextView ktvCountText;
      private final TextView dvbcCountText;
      private final ProgressBar channelsProgress;
      private final ProgressBar moviesProgress;
      private final ProgressBar ktvProgress;
      private final ProgressBar dvbcProgress;
      private final Button signUpButton;

      TariffViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.tariff_title);
        priceText = (TextView) itemView.findViewById(R.id.cost);
        channelsCountText = (TextView) itemView.findViewById(R.id.channels_count_number);
        moviesCountText = (TextView) itemView.findViewById(R.id.movies_count_number);
        ktvCountText = (TextView) itemView.findViewById(R.id.ktv_count_number);
        dvbcCountText = (TextView) itemView.findViewById(R.id.dvbc_count_number);
        channelsProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_channels);
        moviesProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_movies);
        ktvProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_ktv);
        dvbcProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_dvbc);
        signUpButton = (Button) itemView.findViewById(R.id.sign_up_button);
      }
    }
  }

  /**
   * Lists the shared timeshiftPrograms; the channel index is fixed when the adapter is built, so a
   * tap opens the program on the channel whose list was opened.
   */
  class TimeshiftAdapter extends RecyclerView.Adapter {
    /**
     * Starts on the last row, the most recent program.
     */
    int selectedIndex = TvPlayerActivity.timeshiftPrograms.size() - 1;
    int channelIndex = -1;

    public TimeshiftAdapter(int channelIndex) {
      this.channelIndex = channelIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createTimeshiftViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindTimeshiftViewHolder((TimeshiftViewHolder) holder, position);
    }

    public void bindTimeshiftViewHolder(final TimeshiftViewHolder holder, final int position) {
      AppUtils.runSafely(
              new Runnable() {
                @Override
                public void run() {
                  // The position is read when the row binds, and the click handler below captures
                  // it.
                  final int index = holder.getAdapterPosition();
                  final EpgEntry program = TvPlayerActivity.timeshiftPrograms.get(index);
                  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    holder.itemView.setBackgroundResource(R.color.white);
                    holder.startText.setTextColor(resolveColor(R.color.lightGray));
                    holder.nameText.setTextColor(resolveColor(R.color.dark_blue));
                    holder.startText.setText(TimeApi.formatWeekdayDateTime(program.timeStart));
                    holder.nameText.setText(program.text);
                    holder.startText.setVisibility(View.VISIBLE);
                  } else {
                    holder.itemView.setBackgroundResource(R.drawable.tv_channel_selector_land);
                    holder.startText.setTextColor(Color.WHITE);
                    holder.nameText.setTextColor(Color.WHITE);
                    holder.nameText.setText(TimeApi.formatTimeOfDay(program.timeStart) + " " + program.text);
                    holder.startText.setVisibility(View.GONE);
                  }

                  holder.itemView.setOnClickListener(
                          new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                              try {
                                resetControlsHideTimer();
                                // Both the old and the new selected rows are rebound.
                                TimeshiftAdapter.this.notifyItemChanged(selectedIndex);
                                selectedIndex = index;
                                TimeshiftAdapter.this.notifyItemChanged(selectedIndex);

                                // Makes the list's channel current before the delayed open.
                                setCurrentChannel(channelIndex);
                                new Handler().postDelayed(
                                        new Runnable() {
                                          @Override
                                          public void run() {
                                            // The switch runs 350 ms later and is skipped when the
                                            // current channel's row has no view holder.
                                            if (currentChannelIndex >= 0 && currentChannelIndex < TvPlayerActivity.channels.size()) {
                                              if (currentChannelList.findViewHolderForAdapterPosition(currentChannelIndex) == null) {
                                                return;
                                              }

                                              // A program that has not ended yet is marked as a
                                              // live-program timeshift and starts from its
                                              // beginning.
                                              liveProgramTimeshift = program.timeStop > TvPlayerActivity.serverTime;
                                              resumePosition = 0;
                                              openChannel(currentChannelIndex, program.id);
                                              currentChannelList.getAdapter().notifyDataSetChanged();
                                              timeshiftDialog.dismiss();
                                            }
                                          }
                                        }, 350L);
                              } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                              }
                            }
                          });
                }
              });
    }

    @Override
    public int getItemCount() {
      return TvPlayerActivity.timeshiftPrograms.size();
    }

    public TimeshiftViewHolder createTimeshiftViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.timeshift_item, parent, false);
      return new TimeshiftViewHolder(v);
    }

    class TimeshiftViewHolder extends RecyclerView.ViewHolder {
      final TextView startText;
      final TextView nameText;

      TimeshiftViewHolder(View itemView) {
        super(itemView);
        startText = (TextView) itemView.findViewById(R.id.epg_date_start);
        nameText = (TextView) itemView.findViewById(R.id.epg_name);
      }
    }
  }

  /**
   * Binds every row of the shared channel list. Binding the current channel's row also drives the
   * bar, its time labels and currentProgram, so rebinding that row is how the bar moves on live.
   */
  class ChannelAdapter extends RecyclerView.Adapter implements ItemTouchListener {

    /**
     * Placeholder with zero times until a binding finds the program on air; set to null when the
     * current channel has no EPG.
     */
    private EpgEntry currentProgram = new EpgEntry(0, "", 0L, 0L);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createChannelViewHolder(parent, viewType);
    }

    public EpgEntry getCurrentProgram() {
      return currentProgram;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindChannelViewHolder((ChannelViewHolder) holder, position);
    }

    public void bindChannelViewHolder(final ChannelViewHolder holder, int position) {
      AppUtils.runSafely(
              new Runnable() {
                @Override
                public void run() {
                  // Uses the holder's current adapter position rather than the bound one.
                  final int index = holder.getAdapterPosition();

                  // highlight selected item
                  holder.itemView.setSelected(currentChannelIndex == index);

                  Channel channel = TvPlayerActivity.channels.get(index);
                  holder.channelNameText.setText(channel.name);

                  if (channel.available) {
                    // available channel: the icon is shown only for timeshift
                    holder.timeshiftIcon.setVisibility(View.INVISIBLE);
                    // Clears a lock background left by a recycled row of an unavailable channel.
                    holder.timeshiftIcon.setBackgroundResource(0);
                    if (channel.catchup && channel.catchupDuration > 0) {
                      // Black icon on unselected portrait rows, white on the selected row and in
                      // landscape.
                      if (getResources().getConfiguration().orientation
                              == Configuration.ORIENTATION_PORTRAIT
                              && currentChannelIndex != index) {
                        holder.timeshiftIcon.setImageResource(R.drawable.timeshift_icon_black);
                      } else {
                        holder.timeshiftIcon.setImageResource(R.drawable.timeshift_icon_white);
                      }
                      holder.timeshiftIcon.setVisibility(View.VISIBLE);
                    }
                  } else {
                    // set lock icon
                    holder.timeshiftIcon.setImageDrawable(null);
                    // The image was cleared so the lock drawn as the background below shows
                    // through.
                    holder.timeshiftIcon.setVisibility(View.VISIBLE);
                  }

                  if (getResources().getConfiguration().orientation
                          == Configuration.ORIENTATION_PORTRAIT) {
                    holder.epgNameText.setMinLines(1);
                    holder.epgNameText.setMaxLines(1);

                    holder.itemView.setBackgroundResource(R.drawable.tv_channel_selector);

                    // change channel name color
                    holder.channelNameText.setTextColor(channel.available ? resolveColor(R.color.blue)
                            : resolveColor(R.color.lightGray));

                    if (currentChannelIndex == index) {
                      if (!channel.available) {
                        // lock icon for an unavailable channel
                        holder.timeshiftIcon.setBackgroundResource(R.drawable.channel_lock_white);
                      }
                      holder.epgNameText.setTextColor(resolveColor(R.color.blue));
                    } else {
                      if (!channel.available) {
                        // lock icon for an unavailable channel
                        holder.timeshiftIcon.setBackgroundResource(R.drawable.channel_lock_black);
                      }
                      holder.epgNameText.setTextColor(resolveColor(R.color.lightGray_54));
                    }

                  } else {
                    holder.epgNameText.setMinLines(2);
                    holder.epgNameText.setMaxLines(2);

                    holder.itemView.setBackgroundResource(R.drawable.tv_channel_selector_land);

                    // lock icon for an unavailable channel
                    if (!channel.available) {
                      holder.timeshiftIcon.setBackgroundResource(R.drawable.channel_lock_white);
                    }

                    // change channel name color
                    if (currentChannelIndex == index) {
                      holder.channelNameText.setTextColor(resolveColor(R.color.blue));
                      holder.epgNameText.setTextColor(resolveColor(R.color.blue));
                    } else {
                      holder.channelNameText.setTextColor(Color.WHITE);
                      holder.epgNameText.setTextColor(Color.WHITE);
                    }

                    // unavailable channels are semi-transparent
                    float alpha = channel.available ? 1f : 0.5f;
                    holder.channelNameText.setAlpha(alpha);
                    holder.channelIcon.setAlpha(alpha);
                    holder.epgNameText.setAlpha(alpha);
                  }

                  LinkedHashMap<Integer, EpgEntry> epgList = channel.epgMap;
                  if (epgList != null && channel.epgMap.size() > 0) {
                    for (Map.Entry<Integer, EpgEntry> entry : channel.epgMap.entrySet()) {
                      EpgEntry currentEntry = entry.getValue();
                      // Matches the entry on air for other channels or during live playback, and
                      // the exact archive entry for the current channel when a program is
                      // selected.
                      if (((currentEntry.timeStart < TvPlayerActivity.serverTime) && (currentEntry.timeStop > TvPlayerActivity.serverTime)
                              && ((currentProgramId == 0) || (currentChannelIndex != index)))
                              || ((currentChannelIndex == index) && (currentEntry.id == currentProgramId))) {
                        holder.epgNameText.setText(currentEntry.text);
                        holder.epgNameText.setVisibility(View.VISIBLE);

                        if (currentChannelIndex == index) {
                          // The bar percentage is set only on live and while the user is not
                          // dragging.
                          if (currentProgramId == 0 && !seeking) {
                            // set current progress of this program
                            epgSeekBar.setProgress(
                                    TimeApi.percentOf(TvPlayerActivity.serverTime, currentEntry.timeStart, currentEntry.timeStop));
                            System.out.println("Set progress mEpgSeekBar - "
                                    + TimeApi.percentOf(TvPlayerActivity.serverTime, currentEntry.timeStart, currentEntry.timeStop));
                          }
                          // show Start/Stop program text
                          epgTimeStart.setText(TimeApi.formatTimeOfDay(currentEntry.timeStart));
                          epgTimeStop.setText(TimeApi.formatTimeOfDay(currentEntry.timeStop));
                          epgTimeStart.setVisibility(View.VISIBLE);
                          epgTimeStop.setVisibility(View.VISIBLE);
                          epgSeekBar.setVisibility(View.VISIBLE);
                          // This is the entry seekRunnable and the rewind taps read through
                          // getCurrentProgram.
                          currentProgram = currentEntry;
                        }
                      }
                    }
                  } else {
                    // we hide EPG text elements
                    holder.epgNameText.setVisibility(View.INVISIBLE);
                    if (currentChannelIndex == index) {
                      currentProgram = null;
                      epgTimeStart.setVisibility(View.GONE);
                      epgTimeStop.setVisibility(View.GONE);
                      epgSeekBar.setVisibility(View.GONE);
                    }
                  }

                  ImageLoader.getInstance().displayImage(channel.iconUrl, holder.channelIcon);

                  // The timeshift zone shows only on channels with an archive.
                  holder.timeshiftZone.setVisibility(
                          (channel.catchup && channel.catchupDuration > 0) ? View.VISIBLE : View.GONE);
                  // Logic for Timeshift button
                  holder.timeshiftZone.setOnClickListener(
                          new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                              try {
                                showTimeshiftList(index);
                              } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                              }
                            }
                          });

                  // Channel selection observer
                  holder.itemView.setOnClickListener(
                          new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                              try {
                                resetControlsHideTimer();
                                // Tapping the current channel does nothing; another channel
                                // rebinds the old and new rows and opens live.
                                if (currentChannelIndex != index) {
                                  if (currentChannelIndex >= 0) {
                                    ChannelAdapter.this.notifyItemChanged(currentChannelIndex);
                                  }
                                  setCurrentChannel(index);
                                  selectChannel(currentChannelIndex);
                                  ChannelAdapter.this.notifyItemChanged(currentChannelIndex);
                                }
                              } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                              }
                            }
                          });
                }
              });
    }

    @Override
    public int getItemCount() {
      return TvPlayerActivity.channels.size();
    }

    /**
     * Runs when a row is swiped away: the channel leaves the shared list and the favourites, the
     * current index is corrected and a favourite save is scheduled. The last remaining channel
     * cannot be removed; its row is rebound instead.
     */
    @Override
    public void onItemDismiss(final int position) {
      // dismissing the selected channel
      AppUtils.runSafely(
              new Runnable() {
                @Override
                public void run() {
                  if (TvPlayerActivity.channels.size() == 1) {
                    currentChannelList.getAdapter().notifyDataSetChanged();
                    return;
                  }

                  if (TvPlayerActivity.favouriteChannels.contains(TvPlayerActivity.channels.get(position).id)) {
                    TvPlayerActivity.favouriteChannels.remove(
                            Integer.valueOf(TvPlayerActivity.channels.get(position).id));

                    String channelTitle = AppUtils.getLocalizedResources(MariupolTvPlayerActivity.this)
                            .getString(R.string.channel);
                    String channelName = " " + TvPlayerActivity.channels.get(position).name;
                    String message = AppUtils.getLocalizedResources(MariupolTvPlayerActivity.this).getString(R.string.deleted_from_favorites);
                    showChannelToast(channelTitle + channelName, message);
                  }

                  TvPlayerActivity.channels.remove(position);
                  ChannelAdapter.this.notifyItemRemoved(position);

                  // Removing the playing channel leaves no current channel; a removed row above it
                  // shifts it up by one.
                  if (currentChannelIndex == position) {
                    setCurrentChannel(noChannelIndex);
                  } else if (currentChannelIndex > position) {
                    currentChannelIndex--;
                  }

                  saveFavouriteChannels();
                  ChannelAdapter.this.notifyDataSetChanged();
                }
              });
    }

    /**
     * Moves the channel by adjacent swaps, keeps currentChannelIndex on the same channel and
     * schedules a favourite save so the favourite order follows the list. Moving row 4 to row 5
     * while row 5 plays swaps them once and the playing channel becomes row 4.
     */
    @Override
    public boolean onItemMove(final int fromPosition, final int toPosition) {
      // moving the channel in the list
      AppUtils.runSafely(
              new Runnable() {
                @Override
                public void run() {
                  if (TvPlayerActivity.channels.size() == 1) {
                    return;
                  }

                  if (currentChannelIndex == fromPosition) {
                    setCurrentChannel(toPosition);
                  } else if (fromPosition < toPosition) {
                    if (toPosition == currentChannelIndex) {
                      currentChannelIndex--;
                    }
                  } else if (fromPosition > toPosition && toPosition == currentChannelIndex) {
                    currentChannelIndex++;
                  }
                  if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                      Collections.swap(TvPlayerActivity.channels, i, i + 1);
                    }
                  } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                      Collections.swap(TvPlayerActivity.channels, i, i - 1);
                    }
                  }
                  ChannelAdapter.this.notifyItemMoved(fromPosition, toPosition);

                  saveFavouriteChannels();
                }
              });
      return true;
    }

    public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.channel_item, parent, false);
      return new ChannelViewHolder(v);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
      final TextView channelNameText;
      final TextView epgNameText;
      final ImageView channelIcon;
      final ImageView timeshiftIcon;
      final View timeshiftZone;

      ChannelViewHolder(View itemView) {
        super(itemView);
        channelNameText = (TextView) itemView.findViewById(R.id.channel_name);
        epgNameText = (TextView) itemView.findViewById(R.id.epg_name);
        channelIcon = (ImageView) itemView.findViewById(R.id.channel_icon);
        timeshiftIcon = (ImageView) itemView.findViewById(R.id.timeshift_icon);
        timeshiftZone = itemView.findViewById(R.id.timeshift_zone);
      }
    }
  }

  /**
   * Maps decoder failures to localized messages: without a decoder name, the cause is a query
   * failure, a missing secure decoder or no decoder at all; with a name, that decoder failed to
   * start. Anything else gets the generic message.
   */
  private class PlaybackErrorMessageProvider
          implements com.google.android.exoplayer2.util.ErrorMessageProvider<com.google.android.exoplayer2.ExoPlaybackException> {

    @Override
    public Pair<Integer, String> getErrorMessage(com.google.android.exoplayer2.ExoPlaybackException e) {
      String errorString = AppUtils.getLocalizedResources(getApplicationContext()).getString(R.string.error_generic);
      // renderer error
      if (e.type == ExoPlaybackException.TYPE_RENDERER) {
        Exception cause = e.getRendererException();
        if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
          com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                  (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
          if (decoderInitializationException.decoderName == null) {
            if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
              errorString = AppUtils.getLocalizedResources(getApplicationContext()).getString(R.string.error_querying_decoders);
            } else if (decoderInitializationException.secureDecoderRequired) {
              errorString = AppUtils.getLocalizedResources(getApplicationContext()).getString(R.string.error_no_secure_decoder,
                      decoderInitializationException.mimeType);
            } else {
              errorString = AppUtils.getLocalizedResources(getApplicationContext())
                      .getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
            }
          } else {
            errorString = AppUtils.getLocalizedResources(getApplicationContext()).getString(R.string.error_instantiating_decoder,
                    decoderInitializationException.decoderName);
          }
        }
      }
      // The pair's first value is always 0.
      return Pair.create(0, errorString);
    }
  }

  /**
   * Keeps the bar and play and pause buttons in step, moves on when a stream ends, marks channels
   * with unplayable tracks for the HLS request, and reopens the channel after errors.
   */
  private class PlayerEventListener extends Player.DefaultEventListener {

    /**
     * A copy is stored so later additions to brokenChannels do not change the set handed to the
     * editor.
     */
    void saveBrokenChannels() {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putStringSet(brokenChannelsKey, new HashSet<>(brokenChannels));
      editor.apply();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
      super.onLoadingChanged(isLoading);
      System.out.println("onLoadingChanged");
    }

    @Override
    public void onSeekProcessed() {
      super.onSeekProcessed();
      System.out.println("onSeekProcessed");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      updateProgressBar();

      // Play and pause appear only for archive programs on channels with catch-up.
      if (currentChannelIndex >= 0
              && TvPlayerActivity.channels.get(currentChannelIndex).catchup
              && TvPlayerActivity.channels.get(currentChannelIndex).catchupDuration > 0
              && currentProgramId > 0) {
        if (playWhenReady) {
          playButton.setVisibility(View.GONE);
          pauseButton.setVisibility(View.VISIBLE);
        } else {
          // Player paused
          playButton.setVisibility(View.VISIBLE);
          pauseButton.setVisibility(View.GONE);
        }
      } else {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
      }

      // An ended live stream is reopened; an archive program goes on with the next EPG entry.
      if (playbackState == Player.STATE_ENDED) {
        if (currentProgramId == 0) {
          // Restart current channel
          playCurrentChannel();
        } else {
          playNextProgram();
        }
        System.out.println("____-------________------- MediaPlayer.Event.EndReached");
      } else if (playbackState == Player.STATE_READY) {
        System.out.println("____-------________------- MediaPlayer.Event.STATE_READY");
        // Reaching STATE_READY clears the error count, so the HLS fallback in openChannel follows only
        // errors with no recovery in between.
        playbackErrorCount = 0;
        updateSeekBarRange();
      }

      updateVideoTrackMenu();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      super.onTimelineChanged(timeline, manifest, reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
      updateVideoTrackMenu();
      // Track checks run once for each new set of track groups.
      if (trackGroups != lastTrackGroups) {
        com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
          // unsupported video tracks: mark the channel as broken to use the fallback request
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            // With the count at 2 and the channel listed, the reopen just below uses the HLS
            // request.
            playbackErrorCount = 2;
            brokenChannels.add(String.valueOf(TvPlayerActivity.channels.get(currentChannelIndex).id));
            saveBrokenChannels();
            playCurrentChannel();
          }
          // unsupported audio tracks: the same
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            playbackErrorCount = 2;
            brokenChannels.add(String.valueOf(TvPlayerActivity.channels.get(currentChannelIndex).id));
            saveBrokenChannels();
            playCurrentChannel();
          }
        }
        lastTrackGroups = trackGroups;
      }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      // The position is saved only when the discontinuity came with an error.
      if (exoPlayer.getPlaybackError() != null) {
        savePlaybackState();
      }
    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
      // Falling behind the live window restarts from the default position, the live edge; other
      // errors keep the position.
      if (isBehindLiveWindow(error)) {
        clearPlaybackState();
        initializePlayer();
      } else {
        savePlaybackState();
        updateVideoTrackMenu();
      }

      // Every error counts. Below 10 the channel is reopened, and from the second error on that
      // reopen uses the HLS request for a non-DRM live channel.
      playbackErrorCount++;

      if (playbackErrorCount < 10) {
        // retry
        playCurrentChannel();
      }
    }
  }

  /**
   * This listener is called when there is a change in the connection quality.
   */
  private class ConnectionQualityListener implements ConnectionClassManager.ConnectionClassStateChangeListener {
    @Override
    public void onBandwidthStateChange(ConnectionQuality quality) {
      connectionQuality = quality;
    }
  }
}
