/*
 * Runs a combined search and shows the hits in three sections: movies, TV channels and
 * programme-guide (EPG) entries. A search intent goes through handleSearchIntent to requestSearch.
 * The asynchronous reply arrives in onResponse, where onSuperSearchLoaded splits the result ids by
 * record type and passes them to loadMovies, loadChannels and loadEpg. Movies, and channels when
 * nothing is cached, need a second request whose reply also returns through onResponse, keyed by
 * the REQUEST_ constants; EPG hits are looked up only in TvPlayerActivity.channelCache. Tapping a
 * channel or programme fills the static TvPlayerActivity.channels and starts a player activity,
 * and tapping a movie starts a movie details activity.
 */
package com.ua.obvalin.rnet.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.RecyclerViewEmptySupport;
import com.ua.obvalin.rnet.SearchRequests;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.SuggestionProvider;
import com.ua.obvalin.rnet.activities.mariupol.MariupolMovieActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.adapters.MovieFlatAdapter;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.ChannelApi.Channel;
import com.ua.obvalin.rnet.api2.ChannelApi.EpgEntry;
import com.ua.obvalin.rnet.api2.MediaServerApi;
import com.ua.obvalin.rnet.api2.MovieServerApi;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.api2.TimeApi;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.MediaServer;
import com.ua.obvalin.tv_client.proto.MovieServer;
import com.ua.obvalin.tv_client.proto.Search;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives every asynchronous reply through ResponseListener; the int request ids below tell
 * onResponse which request a reply belongs to.
 */
public class SearchActivity extends AppCompatActivity implements ResponseListener {

  private final int ITEMS_PER_ROW = 5;

  private final int NO_CHANNEL_ID = -1;
  /**
   * Request ids passed to AppUtils.sendRequestAsync and matched again in onResponse, so each value
   * must stay distinct or replies would reach the wrong handler.
   */
  private final int REQUEST_SEARCH = 0;

  private final int REQUEST_MEDIA_MOVIES = 1;
  private final int REQUEST_CHANNELS = 2;
  private final int REQUEST_EPG = 3;
  private final int REQUEST_TV_MOVIES = 4;
  private final int REQUEST_MOVIE_SERVER = 6;

  /**
   * Channels shown in the channel row. ChannelListAdapter reads this field directly rather than a
   * copy, so replacing it changes what the next bind shows.
   */
  private ArrayList<Channel> channelList = new ArrayList<>();
  private View moviesLoader;
  private View channelsLoader;
  private View epgLoader;
  private TextView emptyMoviesView;
  private TextView emptyChannelsView;
  private TextView emptyEpgView;
  private ExpandableStickyListHeadersListView epgList;
  /**
   * EPG hits grouped by channel, rebuilt by every loadEpg call. Its keys become the EPG channel
   * row and each value feeds EpgHeaderAdapter when that channel is selected.
   */
  private HashMap<Channel, ArrayList<EpgEntry>>  epgMap;
  private TextView movieHeaderView;
  private TextView channelHeaderView;
  private TextView epgHeaderView;
  private TextView queryView;
  private RecyclerViewEmptySupport moviesRecycler;
  private RecyclerViewEmptySupport channelsRecycler;
  private RecyclerViewEmptySupport epgChannelsRecycler;
  private RecyclerView newsRecycler;
  /**
   * Auth token taken from MainApplication when a search starts and reused for the follow-up movie
   * and channel requests and for the movie details intent.
   */
  private String token;
  /**
   * Last toast shown, kept so that the next one can cancel it instead of queueing behind it.
   */
  private Toast toast;
  /**
   * Tells openPlayer which row the tap came from: true for the channel row, false for a programme
   * in the EPG section.
   */
  private boolean fromChannelList = true;

  /**
   * Asks for confirmation before playing a programme; OK hands the same entry to playEpgProgram,
   * and cancel only closes the dialog. The title and message come from the string ids given by the
   * caller.
   */
  private void showRecordDialog(
          final int titleResourceId, final int messageResourceId, final EpgEntry entry) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder
            .setTitle(AppUtils.getLocalizedResources(this).getString(titleResourceId))
            .setMessage(AppUtils.getLocalizedResources(this).getString(messageResourceId))
            .setCancelable(true)
            .setPositiveButton(AppUtils.getLocalizedResources(this).getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        playEpgProgram(entry);
                        dialog.cancel();
                      }
                    }
            )
            .setNegativeButton(AppUtils.getLocalizedResources(this).getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                      }
                    }
            );

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Shows or hides one section loader. Passing null is the catch-all used by onResponse: the
   * movies, channels and EPG loaders are then all hidden, whatever visible says.
   */
  private void setSectionVisible(View view, boolean visible) {
    // a null view hides all loaders
    if (view == null) {
      view = epgLoader;
      moviesLoader.setVisibility(View.GONE);
      channelsLoader.setVisibility(View.GONE);
      visible = false;
    }

    view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Sizes the poster in dp converted to pixels with the screen density; at density 2.0 a request
   * for 120 by 172 becomes 240 by 344 pixels.
   */
  private void setPosterSize(MovieViewHolder holder, int width, int height) {
    final float scale = getResources().getDisplayMetrics().density;
    width = (int) (width * scale);
    height = (int) (height * scale);
    LinearLayout.LayoutParams movieLayoutParams = new LinearLayout.LayoutParams(width, height);
    holder.posterView.setLayoutParams(movieLayoutParams);
  }

  /**
   * Rebuilds the programme list for one channel from epgMap, then resizes the list so every row
   * fits without the list scrolling by itself.
   */
  private void showEpgForChannel(Channel channel) {
    EpgHeaderAdapter epgAdapter = new EpgHeaderAdapter(this, epgMap.get(channel));
    epgList.setAdapter(epgAdapter);
    measureEpgListHeight(epgList);
  }

  /**
   * Tells the user when a future programme will air on the channel currently selected in the EPG
   * row. Any exception here, such as a missing adapter or a selection out of range, is printed and
   * logged to Crashlytics instead of ending the screen.
   */
  private void showNowPlayingToast(EpgEntry entry) {
    try {
      ChannelEpgAdapter selectedAdapter = (ChannelEpgAdapter)epgChannelsRecycler.getAdapter();
      Channel channel = selectedAdapter.channels.get(selectedAdapter.getSelectedPosition());
      String message = AppUtils.getLocalizedResources(this).getString(R.string.tv_show)  + entry.text + AppUtils.getLocalizedResources(this).getString(R.string.show_will_be_on_channel)+ channel.name + " " + TimeApi.formatShortDateTime(entry.timeStart);
      // Cancelling the previous toast lets repeated taps replace the message at once instead of
      // stacking several.
      if (toast != null) {
        toast.cancel();
      }

      toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);

      View view = toast.getView();
      // getView can return null for text toasts on newer platform versions, so the centered,
      // larger text is applied only when a message view exists.
      TextView toastMessage = view == null ? null : (TextView) view.findViewById(android.R.id.message);

      if (toastMessage != null) {
        toastMessage.setGravity(Gravity.CENTER);
        toastMessage.setTextSize(20.0F);
      }

      toast.show();
    } catch (Exception e) {
      e.printStackTrace();
      com.crashlytics.android.Crashlytics.logException(e);
    }
  }
  /**
   * Binds the channel row and hides its loader. A null response means loadChannels already filled
   * channelList from the cache, so the list is kept as is.
   */
  private void onChannelsLoaded(ChannelProto.ChannelListResponse response){

    if (response != null) {
      channelList = ChannelApi.toChannelList(response.getListList());
    }
    ChannelListAdapter adapter = new ChannelListAdapter();
    channelsRecycler.setAdapter(adapter);
    setSectionVisible(channelsLoader, false);
  }

  /**
   * Fills the movie row from the media server reply. The header shows the count only when there is
   * at least one movie; the loader is hidden afterwards by onResponse.
   */
  private void onMediaMoviesLoaded(MediaServer.GetMovieInfoResponse response) {
    if (response.getMoviesCount() > 0) {
      movieHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.mediaportal) + " ( " + response.getMoviesCount() + " ) ");
    } else {
      movieHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.mediaportal));
    }
    MovieAdapter movieAdapter = new MovieAdapter(response.getMoviesList());

    moviesRecycler.setAdapter(movieAdapter);
  }

  /**
   * Same as onMediaMoviesLoaded for the movie server reply, but filtered first. The copy is needed
   * because protobuf repeated fields come back as unmodifiable lists, and remove would throw on
   * them.
   */
  private void onMovieServerMoviesLoaded(MovieServer.GetMovieInfoResponse response) {
    List<MovieServer.Movie> movies = new ArrayList<>(response.getMoviesList());
    // drop movies that list owner 2
    for (int i = 0; i < movies.size(); i++) {
      // Removing shifts the next movie into index i, so i is stepped back to check that slot
      // again. With owner lists [2], [1], [2] only the middle movie is left.
      if (movies.get(i).getOwnersList().contains(2)) {
        movies.remove(i);
        i--;
      }
    }
    // The header count reflects the filtered list, not the number the server sent.
    if (movies.size() > 0) {
      movieHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.mediaportal) + " ( " + movies.size() + " ) ");
    } else {
      movieHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.mediaportal));
    }
    MovieFlatAdapter movieAdapter = new MovieFlatAdapter(this, movies);

    moviesRecycler.setAdapter(movieAdapter);
  }
  /**
   * Splits the search reply by record type. Each list starts empty, so a type with no record still
   * runs its loader and resets its section. If the reply holds two records of one type, the later
   * one wins.
   */
  private void onSuperSearchLoaded(Search.SuperSearchResponse searchResponse) {
    List<Integer> mediaMovies = new ArrayList<>();
    List<Integer> tvChannels = new ArrayList<>();
    List<Integer> epgEntries = new ArrayList<>();
    List<Integer> vodMovies = new ArrayList<>();
    for (int i = 0; i < searchResponse.getResultCount(); i++) {
      if (searchResponse.getResult(i).getType() == Search.SearchResultRecord.RecordType.Movie) {
        mediaMovies = searchResponse.getResult(i).getIdListList();
      }
      else if (searchResponse.getResult(i).getType() == Search.SearchResultRecord.RecordType.Channel) {
        tvChannels = searchResponse.getResult(i).getIdListList();
      }
      else if (searchResponse.getResult(i).getType() == Search.SearchResultRecord.RecordType.EpgRecord) {
        epgEntries = searchResponse.getResult(i).getIdListList();
      }
    }
    // All three loads start here. Movies, and channels without a cache, finish later in
    // onResponse, while EPG is resolved synchronously from cached data.
    loadMovies(mediaMovies);
    loadChannels(tvChannels);
    loadEpg(epgEntries);
  }

  /**
   * Sends the combined search; its reply comes back in onResponse under REQUEST_SEARCH.
   */
  private void requestSearch(String token, String query) {
    Search.SuperSearchRequest searchRequest = SearchRequests.buildSearchRequest(token, query);
    AppUtils.sendRequestAsync(SearchRequests.getSearchService().search(searchRequest), this, REQUEST_SEARCH, 1);
  }

  /**
   * Chooses the movie backend from the configured server URL. On the first URL, a user whose
   * partner id is present and equal to 0 goes to the movie server, with the reply under
   * REQUEST_MOVIE_SERVER. Every other user there, including when userInfo is null, goes to the
   * media server, as does the second URL, with the reply under REQUEST_MEDIA_MOVIES.
   */
  private void loadMovies(List<Integer> movieIdList) {
    setSectionVisible(moviesLoader, true);

    // Any server URL other than these two sends no movie request and hides the movies loader.
    // Every case breaks, so there is no fall-through.
    switch (ServerConfig.getServerUrl()) {
      case "http://tv-server.example/": {

        if(TariffManager.userInfo!=null&&TariffManager.userInfo.hasPartnerId()&&TariffManager.userInfo.getPartnerId()==0) {
          MovieServer.GetMovieInfoRequest request = MovieServerApi.buildMovieInfoRequest(token, movieIdList);
          AppUtils.sendRequestAsync(MovieServerApi.getMovieInfoService().getMovieInfo(request), this, REQUEST_MOVIE_SERVER, 1);
          break;
        }
        else {
          MediaServer.GetMovieInfoRequest request = MediaServerApi.buildMovieInfoRequest(token, movieIdList);
          AppUtils.sendRequestAsync(MediaServerApi.getMovieInfoService().getMovieInfo(request), this, REQUEST_MEDIA_MOVIES, 1);
          break;
        }
      }
      case "http://stb.example/": {
        MediaServer.GetMovieInfoRequest request = MediaServerApi.buildMovieInfoRequest(token, movieIdList);
        AppUtils.sendRequestAsync(MediaServerApi.getMovieInfoService().getMovieInfo(request), this, REQUEST_MEDIA_MOVIES, 2);
        break;
      }
      default:
        setSectionVisible(moviesLoader, false);
    }
  }

  /**
   * Shows the channel hits. When TvPlayerActivity already holds cached channels, they are looked
   * up locally and bound at once. Otherwise a request by ids is sent, and the reply is bound
   * through onResponse.
   */
  private void loadChannels(List<Integer> channelIdList) {
    setSectionVisible(channelsLoader, true);

    // The header count is the number of ids the search returned, even if fewer are then found in
    // the cache or on the server.
    if (channelIdList.size() > 0) {
      channelHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.tv) + " ( " + channelIdList.size() + " )");
    } else {
      channelHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.tv));
    }
    if (TvPlayerActivity.channelCache != null && TvPlayerActivity.channelCache.size() > 0) {
      channelList = ChannelApi.getCachedChannelsByIds(channelIdList);
      onChannelsLoaded(null);
    } else {
      ChannelProto.ChannelListRequest channelRequest = ChannelApi.buildChannelIdsRequest(token, channelIdList);
      AppUtils.sendRequestAsync(ChannelApi.getChannelListService().getChannels(channelRequest), this, REQUEST_CHANNELS, 1);
    }
  }

  /**
   * Starts a player on the channel chosen in whichever row was tapped. Both callers pass 0 for
   * live playback; playEpgProgram passes a programme id for the archive. The player takes its
   * channel list from the static TvPlayerActivity.channels, so that is set here before
   * startActivity.
   */
  private void openPlayer(int epgId) {
    final Intent intent;
    if(ServerConfig.getServerUrl().equals("http://tv-server.example/")) {
      intent = new Intent(this, TvPlayerActivity.class);
    }
    else {
      intent = new Intent(this, MariupolTvPlayerActivity.class);
    }
    intent.putExtra("epgId", epgId);
    // putExtra with the same key overwrites, so the value set in the branch below is the one the
    // player receives.
    intent.putExtra("selectedChannel", ((ChannelListAdapter) channelsRecycler.getAdapter()).selectedPosition);
    if (fromChannelList) {
      TvPlayerActivity.channels = channelList;
      intent.putExtra("selectedChannel", ((ChannelListAdapter) channelsRecycler.getAdapter()).selectedPosition);
    } else {
      ChannelEpgAdapter selectedAdapter = (ChannelEpgAdapter)epgChannelsRecycler.getAdapter();
      TvPlayerActivity.channels = selectedAdapter.channels;
      intent.putExtra("selectedChannel", selectedAdapter.selectedPosition);
    }
    startActivity(intent);
  }

  /**
   * Sets the list height to fit every row. Each row is measured with an unspecified height and the
   * heights are summed. The sum, plus dividers for count plus ten gaps and 400 pixels, is scaled
   * by 1.25. For 5 rows of 200 pixels and 2-pixel dividers: (1000 + 30 + 400) * 1.25 = 1787 after
   * truncation to int.
   */
  private static void measureEpgListHeight(ExpandableStickyListHeadersListView listView) {
    ListAdapter listAdapter = listView.getAdapter();

    if (listAdapter == null) {
      return;
    }
    int maxWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
    int totalHeight = 0;
    View view = null;

    for (int i = 0; i < listAdapter.getCount(); i++) {
      // One row view is passed back into getView each time and reused for all measurements, since
      // only its height is needed.
      view = listAdapter.getView(i, view, listView);

      // Only the first row gets explicit layout params; later getView calls receive this same view
      // and keep them.
      if (i == 0) {
        view.setLayoutParams(new ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      }

      view.measure(maxWidth, View.MeasureSpec.UNSPECIFIED);
      totalHeight += view.getMeasuredHeight();
    }

    ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();

    layoutParams.height = (int)((totalHeight + listView.getDividerHeight() * (listAdapter.getCount() + 10) + 400) * 1.25);

    listView.setLayoutParams(layoutParams);
  }

  /**
   * Plays a programme picked in the EPG section on the channel selected there and marks the EPG
   * row as the source for openPlayer.
   */
  private void playEpgProgram(EpgEntry epgEntry) {
    ChannelEpgAdapter selectedAdapter = (ChannelEpgAdapter)epgChannelsRecycler.getAdapter();
    Channel channel = selectedAdapter.channels.get(selectedAdapter.getSelectedPosition());
    fromChannelList = false;

    // A programme on air now opens live; a past one opens the archive on channels with catch-up.
    boolean live = epgEntry.timeStop > TvPlayerActivity.serverTime;
    // && binds tighter than ||, so the test is live OR (catch-up AND duration above 0). Since only
    // timeStop is compared, a programme that has not started yet also counts as live and opens the
    // channel live.
    if (live || channel.catchup && channel.catchupDuration > 0) {
      // playing timeshift
      openPlayer(live ? 0 : epgEntry.id);
    }
  }

  /**
   * Acts only on ACTION_SEARCH intents. An empty query returns before anything changes, so the
   * previous results stay on screen. Otherwise it shows the query, logs it to Answers, fetches a
   * fresh token, sends the search, hides the keyboard and saves the query for recent suggestions.
   */
  private void handleSearchIntent(Intent intent) {
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);

      if (query.isEmpty()) {

        return;
      }
      String result = String.format("%s \"%s\"", AppUtils.getLocalizedResources(this).getString(R.string.search_on_query), query);

      queryView.setText(result);
      com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent("Search").putCustomAttribute("query", query));
      MainApplication app = (MainApplication)getApplicationContext();
      token = app.getAuthToken();
      requestSearch(token, query);

      View view = this.getCurrentFocus();

      if (view != null) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
      // The authority and mode passed here are the same pair clearSearchHistory uses, so both work
      // on one history.
      SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
              "SuggestionProvider", SuggestionProvider.DATABASE_MODE_QUERIES);

      suggestions.saveRecentQuery(query, null);
    }
  }

  /**
   * Resolves EPG ids against the guides of the cached channels and groups the matching entries by
   * channel in epgMap, then binds them through showEpgResults. Nothing is requested from a server.
   */
  private void loadEpg(List<Integer> epgIdList) {
    // The header and visibility set here are provisional; showEpgResults sets both again from the
    // count actually found.
    if (epgIdList.size() > 0 && TvPlayerActivity.channelCache.size() > 0) {
      setSectionVisible(epgLoader, true);
      epgHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.epg) + " ( " + epgIdList.size() + " )");
      epgList.setVisibility(View.VISIBLE);
    } else {
      epgHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.epg));
      epgList.setVisibility(View.GONE);
    }
    epgMap = new HashMap<>(epgIdList.size());
    int foundCount = 0;

    // Only channels cached in TvPlayerActivity.channelCache are searched. An EPG id in no cached
    // channel map is simply not counted.
    for (int i = 0; i < TvPlayerActivity.channelCache.size(); i++) {
      int channelKey = TvPlayerActivity.channelCache.keyAt(i);
      LinkedHashMap<Integer, EpgEntry> channelEpgMap = TvPlayerActivity.channelCache.get(channelKey).epgMap;

      if (channelEpgMap != null && !channelEpgMap.isEmpty()) {
        ArrayList<EpgEntry> channelEntries = new ArrayList<>();

        for (int k = 0; k < epgIdList.size(); k++) {
          // Worked case: ids [10, 11], where channel A's guide holds 10 and channel B's holds 11,
          // give A with [10] and B with [11]. The count reaches 2 on B and the method returns
          // early. Channels with no match are never put in the map.
          if (channelEpgMap.containsKey(epgIdList.get(k))) {
            channelEntries.add(channelEpgMap.get(epgIdList.get(k)));
            // The same list object is put again on each match, so the map keeps one entry per
            // channel that points to the growing list.
            epgMap.put(TvPlayerActivity.channelCache.get(channelKey), channelEntries);
            foundCount++;

            // Stops as soon as every requested id is found. With an empty id list foundCount never
            // reaches the size, so the loop runs out and 0 is reported.
            if (foundCount == epgIdList.size()) {
              showEpgResults(foundCount);

              return;
            }
          }
        }
      }
    }
    showEpgResults(foundCount);
  }

  /**
   * True when the archive of the selected EPG channel still covers a finished programme.
   * catchupDuration is multiplied by 86400 to give seconds: with 3 the window is 259200 seconds,
   * so the programme must have ended before serverTime and started after serverTime minus 259200.
   * A duration of 0 makes it false.
   */
  private boolean isTimeshiftAvailable(EpgEntry epgEntry) {
    ChannelEpgAdapter selectedAdapter = (ChannelEpgAdapter)epgChannelsRecycler.getAdapter();
    long catchupSeconds = selectedAdapter.channels.get(selectedAdapter.getSelectedPosition()).catchupDuration * 86400;

    return (catchupSeconds != 0)
            && (epgEntry.timeStop < TvPlayerActivity.serverTime)
            && (epgEntry.timeStart > TvPlayerActivity.serverTime - catchupSeconds);
  }

  /**
   * Builds the EPG channel row from the keys of epgMap with the first channel selected, and lists
   * that channel's programmes when anything was found. HashMap key order is not defined, so which
   * channel comes first can vary between searches.
   */
  private void showEpgResults(int foundCount) {
    ArrayList<Channel> channels = new ArrayList<>();
    channels.addAll(epgMap.keySet());

    ChannelEpgAdapter channelAdapter = new ChannelEpgAdapter(channels, 0);
    epgChannelsRecycler.setAdapter(channelAdapter);
    setSectionVisible(epgLoader, false);

    if (foundCount > 0) {
      epgHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.epg) + " ( " + foundCount + " )");
      epgList.setVisibility(View.VISIBLE);

      showEpgForChannel(channels.get(0));

      setSectionVisible(epgLoader, false);
    } else {
      epgHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.epg));
      epgList.setVisibility(View.GONE);
    }
  }

  /**
   * Resolves a color resource through AppUtils for the adapters below.
   */
  private int getColorValue(int resourceId) {
    return AppUtils.getColorCompat(this, resourceId);
  }

  /**
   * Empties the recent-query history that the search box draws its suggestions from.
   */
  private void clearSearchHistory() {
    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
            getApplicationContext(), "SuggestionProvider", SuggestionProvider.DATABASE_MODE_QUERIES);

    suggestions.clearHistory();
  }

  /**
   * Looks up all views, which needs setContentView to have run first, and wires up the lists. The
   * three result rows scroll horizontally and switch to their empty views when their adapter has
   * no items.
   */
  private void initViews() {
    moviesLoader = findViewById(R.id.movies_loader);
    channelsLoader = findViewById(R.id.channels_loader);
    epgLoader = findViewById(R.id.epg_loader);

    emptyMoviesView = (TextView)findViewById(R.id.empty_movies_search);
    moviesRecycler = (RecyclerViewEmptySupport)findViewById(R.id.movies);
    moviesRecycler.setEmptyView(emptyMoviesView);
    moviesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    emptyChannelsView = (TextView)findViewById(R.id.empty_channels_search);
    channelsRecycler = (RecyclerViewEmptySupport)findViewById(R.id.channels);
    channelsRecycler.setEmptyView(emptyChannelsView);
    channelsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    emptyEpgView = (TextView)findViewById(R.id.empty_epg_search);
    epgChannelsRecycler = (RecyclerViewEmptySupport)findViewById(R.id.channels_for_epg);
    epgChannelsRecycler.setEmptyView(emptyEpgView);
    epgChannelsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    epgList = (ExpandableStickyListHeadersListView)findViewById(R.id.epg);
    epgList.setDrawingListUnderStickyHeader(false);

    // Tapping a date header toggles its group, then binds that header again so its color and icon
    // match the new state at once.
    epgList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

      @Override
      public void onHeaderClick(StickyListHeadersListView header, View itemView, int position, long headerId, boolean currentlySticky) {

        if (epgList.isHeaderCollapsed(headerId)) {
          epgList.expand(headerId);
        } else {
          epgList.collapse(headerId);
        }
        ((StickyListHeadersAdapter) epgList.getAdapter()).getHeaderView(position, itemView, header);
      }
    });
    // Custom executor that animates group height instead of switching groups instantly.
    epgList.setAnimExecutor(new VisibilityAnimator());

    // Picks the action by comparing times with serverTime. A finished programme still in the
    // archive asks before timeshift playback. A future one only shows when it airs. One on air now
    // asks before playing. A finished programme outside the archive does nothing.
    epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        EpgEntry epgEntry = (EpgEntry) parent.getItemAtPosition(position);
        
        if (isTimeshiftAvailable(epgEntry)) {
          showRecordDialog(R.string.dialog_title_timeshift, R.string.dialog_message_timeshift, epgEntry);
          
        } else {
          
          if (epgEntry.timeStart > TvPlayerActivity.serverTime) {
            showNowPlayingToast(epgEntry);
            
          } else if (epgEntry.timeStop > TvPlayerActivity.serverTime) {
            showRecordDialog(R.string.dialog_title_epg_record, R.string.dialog_message_epg_record, epgEntry);
          }
        }
      }
    });
    newsRecycler = (RecyclerView)findViewById(R.id.news);
    newsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    movieHeaderView = (TextView)findViewById(R.id.movie_header_text);
    channelHeaderView = (TextView)findViewById(R.id.channel_header_text);
    epgHeaderView = (TextView)findViewById(R.id.epg_header_text);
    queryView = (TextView)findViewById(R.id.query);

    Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

    setSupportActionBar(toolbar);

    if(getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("");
    }
  }

  /**
   * Sets default headers and empty-row texts, shown until results replace them.
   */
  private void setEmptyLabels() {
    movieHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.mediaportal));
    emptyMoviesView.setText(AppUtils.getLocalizedResources(this).getString(R.string.empty_search));
    channelHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.tv));
    emptyChannelsView.setText(AppUtils.getLocalizedResources(this).getString(R.string.empty_search));
    epgHeaderView.setText(AppUtils.getLocalizedResources(this).getString(R.string.epg));
    emptyEpgView.setText(AppUtils.getLocalizedResources(this).getString(R.string.empty_search));
  }

  @Override
  public <T extends GeneratedMessage> void onRequestFailed(int requestId, int status) {
  }

  /**
   * Routes each reply by request id. Search and channel replies return early: the search leads to
   * further loads, and onChannelsLoaded hides its own loader. Movie replies hide the movie loader
   * even when the response is null or not 200, so a failed load still ends the spinner. Id -1
   * leaves loader null, which hides every loader.
   */
  @Override
  public <T extends GeneratedMessage> void onResponse(int id, retrofit2.Response<T> response) {
    View loader = null;

    switch (id) {
      case -1:
        break;
      case REQUEST_SEARCH:
        if (response != null) {

          if (response.code() == 200) {
            onSuperSearchLoaded((Search.SuperSearchResponse) response.body());
          }
        }
        return;
      case REQUEST_CHANNELS:
        if (response != null) {

          if (response.code() == 200) {
            onChannelsLoaded((ChannelProto.ChannelListResponse) response.body());
          }
        }
        return;
      case REQUEST_MEDIA_MOVIES:
        if (response != null) {
          if (response.code() == 200) {
            onMediaMoviesLoaded((MediaServer.GetMovieInfoResponse) response.body());
          }
        }
        loader = moviesLoader;
        break;
      case REQUEST_MOVIE_SERVER:
        if (response != null) {
          if (response.code() == 200) {
            onMovieServerMoviesLoaded((MovieServer.GetMovieInfoResponse) response.body());
          }
        }
        loader = moviesLoader;
        break;
      default:
        return;
    }
    setSectionVisible(loader, false);
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();
  }

  /**
   * Keeps the first visible movie and channel positions across a configuration change: the movie
   * row becomes a one-row horizontal grid, and both rows are scrolled back to where they were.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        int moviePosition = ((LinearLayoutManager)moviesRecycler.getLayoutManager()).findFirstVisibleItemPosition();
        int channelPosition = ((LinearLayoutManager)channelsRecycler.getLayoutManager()).findFirstVisibleItemPosition();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchActivity.this, 1, GridLayoutManager.HORIZONTAL, false);

        moviesRecycler.setLayoutManager(gridLayoutManager);
        moviesRecycler.scrollToPosition(moviePosition);
        channelsRecycler.scrollToPosition(channelPosition);
      }
    });

    super.onConfigurationChanged(newConfig);
  }

  /**
   * Order matters here: the layout must be set before initViews looks up views, and the default
   * labels before handleSearchIntent starts a search. AppUtils.runSafely wraps the whole setup.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        setContentView(R.layout.activity_search);
        initViews();
        setEmptyLabels();
        handleSearchIntent(getIntent());
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        getMenuInflater().inflate(R.menu.menu_search, menu);
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();
  }

  /**
   * An existing instance receives the new search here; setIntent keeps getIntent current before
   * the query runs.
   */
  @Override
  protected void onNewIntent(final Intent intent) {

    AppUtils.runSafely(new Runnable() {
      @Override
      public void run() {
        setIntent(intent);
        handleSearchIntent(intent);
      }
    });
  }

  /**
   * Up and search act at once, while clearing history first asks for confirmation. Every case
   * still returns the superclass result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();

        break;
      case R.id.search:
        onSearchRequested();

        break;
      case R.id.clear_search_history:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(AppUtils.getLocalizedResources(this).getString(R.string.dialog_title_clear_search_history))
                .setMessage(AppUtils.getLocalizedResources(this).getString(R.string.dialog_message_clear_search_history))
                .setCancelable(true)
                .setPositiveButton(AppUtils.getLocalizedResources(this).getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            clearSearchHistory();
                            dialog.cancel();
                          }
                        }
                )
                .setNegativeButton(AppUtils.getLocalizedResources(this).getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                          }
                        }
                );
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {

    super.onStart();
  }

  @Override
  protected void onStop() {

    super.onStop();
  }

  /**
   * Holds the text view of a programme row, stored in the row's tag so recycled rows skip the
   * lookup.
   */
  class EpgItemHolder {

    TextView textView;
  }

  /**
   * Holds the date and expand icon of a header, stored in the header's tag in the same way.
   */
  private class EpgHeaderHolder {

    TextView dateView;
    ImageView expandIcon;
  }

  /**
   * Lists one channel's programmes under sticky date headers. Entries with the same day of month
   * share a header id, so entries in time order form contiguous groups.
   */
  private class EpgHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final ArrayList<EpgEntry> items;
    private final LayoutInflater inflater;
    final DateFormat dayFormat;

    public EpgHeaderAdapter(Context context, ArrayList<EpgEntry> items) {
      this.items = items;
      inflater = LayoutInflater.from(context);
      // The "dd" pattern yields the day of month as two digits, which getHeaderId parses into an
      // id; the fixed English locale gives plain digits that Integer.valueOf can parse.
      dayFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
      View view;
      EpgHeaderHolder holder;

      if (convertView == null) {
        holder = new EpgHeaderHolder();
        view = inflater.inflate(R.layout.epg_header_item, parent, false);
        holder.dateView = (TextView) view.findViewById(R.id.date);
        holder.expandIcon = (ImageView)view.findViewById(R.id.expand_button);
        view.setTag(holder);

      } else {
        view = convertView;
        holder = (EpgHeaderHolder) convertView.getTag();
      }
      EpgEntry epgEntry = getItemAt(position);
      holder.dateView.setText(TimeApi.formatWeekdayDate(epgEntry.timeStart));

      // Collapsed groups get a light card and an expand icon, open groups a gray card and a
      // collapse icon.
      if (epgList.isHeaderCollapsed(getHeaderId(position))) {
        ((CardView)view).setCardBackgroundColor(getColorValue(R.color.lightGray_25));
        holder.dateView.setTextColor(getColorValue(R.color.lightGray));
        holder.expandIcon.setBackgroundResource(R.drawable.expand_list_icon);

      } else {
        ((CardView)view).setCardBackgroundColor(getColorValue(R.color.lightGray));
        holder.dateView.setTextColor(getColorValue(R.color.white));
        holder.expandIcon.setBackgroundResource(R.drawable.collapse_list_icon);
      }

      // The header whose day of month equals that of serverTime is turned blue, overriding the
      // collapsed or open color.
      if (getHeaderId(position) == Integer.valueOf(dayFormat.format(Long.valueOf(TvPlayerActivity.serverTime * 1000L)))) {
        ((CardView)view).setCardBackgroundColor(getColorValue(R.color.blue));
      }
      return view;
    }

    public EpgEntry getItemAt(int position) {
      return items.get(position);
    }

    @Override
    public long getHeaderId(int position) {
      EpgEntry epgEntry = getItemAt(position);
      // timeStart is in seconds and the formatter takes milliseconds, hence the factor of 1000; an
      // entry starting on the 7th gets header id 7. The same day number in different months gives
      // the same id.
      long timeMillis = epgEntry.timeStart * 1000L;

      return Integer.valueOf(dayFormat.format(Long.valueOf(timeMillis)));
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      EpgEntry epgEntry = getItemAt(position);
      EpgItemHolder holder;
      View view;

      if (convertView == null) {
        holder = new EpgItemHolder();
        view = inflater.inflate(R.layout.epg_item, parent, false);
        holder.textView = (TextView) view.findViewById(R.id.epg_text);
        view.setTag(holder);

      } else {
        holder = (EpgItemHolder) convertView.getTag();
        view = convertView;
      }
      String text = TimeApi.formatTimeOfDay(epgEntry.timeStart) + " " + epgEntry.text;
      // Rows inside the archive window are dark gray; all other rows, past, live or future, are
      // blue.
      holder.textView.setTextColor(getColorValue(isTimeshiftAvailable(epgEntry) ? R.color.darkGray : R.color.blue));
      holder.textView.setText(text);

      return view;
    }
  }

  /**
   * Horizontal row of channels with EPG hits. selectedPosition picks the channel whose programmes
   * are listed, and playEpgProgram, isTimeshiftAvailable, showNowPlayingToast and openPlayer read
   * it too.
   */
  class ChannelEpgAdapter extends RecyclerView.Adapter {

    final ArrayList<Channel> channels;
    int selectedPosition = -1;

    ChannelEpgAdapter(ArrayList<Channel> channels, int selectedPosition) {
      this.channels = channels;
      this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
      return selectedPosition;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      bindViewHolder((ChannelEpgViewHolder) viewHolder, position);
    }

    @Override
    public ChannelEpgAdapter.ChannelEpgViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return inflateViewHolder(viewGroup, viewType);
    }

    public ChannelEpgViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_channel_item, viewGroup, false);

      return new ChannelEpgViewHolder(view);
    }

    public void bindViewHolder(final ChannelEpgViewHolder holder, int position) {
      final int itemPosition = holder.getAdapterPosition();

      // Text color follows the bound position and card color follows the adapter position; both
      // mark the selected channel.
      holder.nameView.setTextColor(getColorValue(selectedPosition == position ? R.color.white : R.color.blue));

      final Channel channel = channels.get(itemPosition);

      holder.nameView.setText(channel.name);
      com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.iconUrl, holder.iconView);
      ((CardView) holder.itemView).setCardBackgroundColor(getColorValue(selectedPosition == itemPosition ? R.color.lightGray : R.color.white));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // Binds the old and the new selection again so their colors swap, then lists the new
          // channel's programmes. Tapping the selected channel again does nothing.
          if (selectedPosition != itemPosition) {
            notifyItemChanged(selectedPosition);
            selectedPosition = itemPosition;
            notifyItemChanged(selectedPosition);
            showEpgForChannel(channel);
          }
        }
      });
    }

    @Override
    public int getItemCount() {
      return channels.size();
    }

    class ChannelEpgViewHolder extends RecyclerView.ViewHolder {

      final TextView nameView;
      final ImageView iconView;

      ChannelEpgViewHolder(View view) {
        super(view);
        nameView = (TextView)view.findViewById(R.id.channel_name);
        iconView = (ImageView)view.findViewById(R.id.channel_icon);
      }
    }
  }

  /**
   * Horizontal row of channel hits, read straight from the outer channelList. Tapping one records
   * its position and opens the player live.
   */
  class ChannelListAdapter extends RecyclerView.Adapter {

    int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      bindViewHolder((ChannelListViewHolder) viewHolder, position);
    }

    @Override
    public SearchActivity.ChannelListAdapter.ChannelListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return inflateViewHolder(viewGroup, viewType);
    }

    public ChannelListViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_channel_item, viewGroup, false);

      return new ChannelListViewHolder(view);
    }

    public void bindViewHolder(final ChannelListViewHolder holder, final int position) {
      final int itemPosition = holder.getAdapterPosition();
      final Channel channel = channelList.get(itemPosition);

      holder.nameView.setText(channel.name);
      com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.iconUrl, holder.iconView);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          fromChannelList = true;
          selectedPosition = itemPosition;
          openPlayer(0);
        }
      });
    }

    @Override
    public int getItemCount() {
      return channelList.size();
    }

    class ChannelListViewHolder extends RecyclerView.ViewHolder {

      final TextView nameView;
      final ImageView iconView;

      ChannelListViewHolder(View view) {
        super(view);
        nameView = (TextView)view.findViewById(R.id.channel_name);
        iconView = (ImageView)view.findViewById(R.id.channel_icon);
      }
    }
  }

  /**
   * Movie row for media server results. Each tap opens the movie details screen, with everything
   * it shows passed as intent extras.
   */
  private class MovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MediaServer.MediaMovie> movies;

    public MovieAdapter(List<MediaServer.MediaMovie> movies) {
      this.movies = movies;
    }

    /**
     * Packs a movie into extras for the details screen. The first release must exist, since its
     * links decide is_serial (more than one link) and fill link_id_list and link_title_list in the
     * same order. Country and genre names get an upper-case first letter and are joined with
     * spaces, so each name must be non-empty or substring throws. Actors are joined with newlines,
     * and that extra is left out when there are none.
     */
    private Intent buildMovieIntent(MediaServer.MediaMovie movie) {
      final Intent intent = new Intent(SearchActivity.this, MariupolMovieActivity.class);
      List<MediaServer.MediaCountry> mediaCountries;
      List<MediaServer.MediaGenre> mediaGenres;
      List<MediaServer.MediaPerson> mediaActors;
      List<MediaServer.MediaMovie.Release.Link> mediaSeries;
      int i;

      intent.putExtra("token", token);
      intent.putExtra("id", movie.getId());
      intent.putExtra("owners", new ArrayList<>(movie.getOwnersList()));
      intent.putExtra("available", movie.getAvailable());

      final boolean isSerial = movie.getReleases(0).getLinksList().size() > 1;
      intent.putExtra("is_serial", isSerial);
      mediaSeries = movie.getReleases(0).getLinksList();
      ArrayList<Integer> mediaMoviesIdList = new ArrayList<>();
      ArrayList<String> mediaMoviesTitleList = new ArrayList<>();

      for (i = 0; i < mediaSeries.size(); i++) {
        mediaMoviesIdList.add(mediaSeries.get(i).getId());
        mediaMoviesTitleList.add(mediaSeries.get(i).getText());
      }

      intent.putExtra("link_id_list", mediaMoviesIdList);
      intent.putExtra("link_title_list", mediaMoviesTitleList);
      intent.putExtra("poster", movie.hasPosterUrl() ? movie.getPosterUrl() : "");
      intent.putExtra("title", movie.getTitle());
      intent.putExtra("year", movie.getYear());
      mediaCountries = movie.getCountriesList();
      List<String> countries = new ArrayList<>();

      for (i = 0; i < mediaCountries.size(); i++) {
        countries.add(mediaCountries.get(i).getName());
      }
      StringBuilder countryBuilder = new StringBuilder();

      for (i = 0; i < countries.size(); i++) {
        String country = countries.get(i);
        String capitalizedCountry = country.substring(0, 1).toUpperCase() + country.substring(1);

        countryBuilder.append(capitalizedCountry);
        countryBuilder.append(" ");
      }
      // Drops the trailing space: countries brazil and chile end up as "Brazil Chile".
      if (countryBuilder.length() > 0) {
        countryBuilder.setLength(countryBuilder.length() - 1);
      }
      intent.putExtra("countries", countryBuilder.toString());
      mediaGenres = movie.getGenresList();
      StringBuilder genreBuilder = new StringBuilder();

      for (i = 0; i < mediaGenres.size(); i++) {
        String genre = mediaGenres.get(i).getTitle();
        String capitalizedGenre = genre.substring(0, 1).toUpperCase() + genre.substring(1);

        genreBuilder.append(capitalizedGenre);
        genreBuilder.append(" ");
      }
      if(genreBuilder.length()>1) {
        genreBuilder.setLength(genreBuilder.length() - 1);
      }
      intent.putExtra("genre", genreBuilder.toString());

      intent.putExtra("duration", movie.getRuntime());
      intent.putExtra("director", movie.getDirector().getName());
      mediaActors = movie.getActorsList();
      List<String> actors = new ArrayList<>();

      for (i = 0; i < mediaActors.size(); i++) {
        actors.add(mediaActors.get(i).getName());
      }

      if (actors.size() > 0) {
        StringBuilder actorBuilder = new StringBuilder();

        for (i = 0; i < actors.size(); i++) {
          actorBuilder.append(actors.get(i));
          actorBuilder.append("\n");
        }
        // Drops the trailing newline, which is present because the list has at least one actor.
        actorBuilder.setLength(actorBuilder.length() - 1);
        intent.putExtra("actors", actorBuilder.toString());
      }
      intent.putExtra("about", movie.getAbout());
      intent.putExtra("rating", movie.getRating());
      intent.putExtra("is_favorite", movie.getIsFavorite());

      return intent;
    }

    @Override
    public int getItemViewType(int position) {

      return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
      final MediaServer.MediaMovie movie = movies.get(position);
      final MovieViewHolder movieHolder = (MovieViewHolder) viewHolder;

      // Unavailable movies show an overlay on their card.
      movieHolder.notAvailableLayout.setVisibility(movie.getAvailable() ? View.GONE : View.VISIBLE);

      // Phones use fixed poster sizes: small, with a centered title and no genre or rating, in
      // portrait; larger, with all fields, in landscape. Tablets take poster and text sizes from
      // resources and leave genre and rating visibility as bound before.
      if (!getResources().getBoolean(R.bool.isTablet)) {
        if (!AppUtils.isLandscape(getResources().getConfiguration())) {
          setPosterSize(movieHolder, 120, 172);
          movieHolder.titleView.setTextSize(14.0F);
          movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
          movieHolder.genreView.setVisibility(View.GONE);
          movieHolder.rateView.setVisibility(View.GONE);
        } else {
          setPosterSize(movieHolder, 160, 229);
          movieHolder.titleView.setTextSize(16.0F);
          movieHolder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
          movieHolder.genreView.setVisibility(View.VISIBLE);
          movieHolder.rateView.setVisibility(View.VISIBLE);
        }
      } else {
        setPosterSize(movieHolder, getResources().getInteger(R.integer.movie_poster_home_and_search_width), getResources().getInteger(R.integer.movie_poster_home_and_search_height));
        movieHolder.titleView.setTextSize(getResources().getInteger(R.integer.portrait_movie_text_size));
      }
      movieHolder.titleView.setText(movie.getTitle());
      final StringBuilder genreBuilder = new StringBuilder();

      for (int i = 0; i < movie.getGenresCount(); i++) {
        String genre = movie.getGenres(i).getTitle();
        String capitalizedGenre = genre.substring(0, 1).toUpperCase() + genre.substring(1);

        genreBuilder.append(capitalizedGenre);
        genreBuilder.append(" ");
      }
      // Unlike buildMovieIntent, this joined text keeps its trailing space.
      movieHolder.genreView.setText(genreBuilder);
      // The rating is rounded to two decimals, so 7.456 shows as 7.46, with the decimal separator
      // of the default locale.
      movieHolder.rateView.setText("Рейтинг " + String.format("%.2f", movie.getRating()));

      // Movies without a poster URL show a bundled placeholder instead of loading an image.
      if (movie.hasPosterUrl()) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.formatImageUrl(movie.getPosterUrl()), movieHolder.posterView);
      } else {
        Bitmap bitmap = ((BitmapDrawable)AppUtils.getDrawableCompat(SearchActivity.this, R.drawable.no_poster)).getBitmap();

        movieHolder.posterView.setImageBitmap(bitmap);
      }
      movieHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          startActivity(buildMovieIntent(movie));
        }
      });
    }

    @Override
    public int getItemCount() {

      return movies.size();
    }

    @Override
    public SearchActivity.MovieViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.movie_item, viewGroup, false);

      return new MovieViewHolder(view);
    }
  }

  /**
   * Caches the views of a movie card once per inflated card.
   */
  private class MovieViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView genreView;
    private final TextView rateView;
    private final ImageView posterView;
    private final RelativeLayout notAvailableLayout;

    MovieViewHolder(View view) {
      super(view);
      titleView = (TextView)view.findViewById(R.id.tv_movie_title);
      genreView = (TextView)view.findViewById(R.id.tv_movie_genre);
      rateView = (TextView)view.findViewById(R.id.tv_movie_rate);
      posterView = (ImageView)view.findViewById(R.id.iv_poster);
      notAvailableLayout = (RelativeLayout)view.findViewById(R.id.not_available_movie_Layout);
    }
  }

  /**
   * Expands and collapses EPG groups by animating their height over 200 ms.
   */
  private class VisibilityAnimator implements ExpandableStickyListHeadersListView.IAnimationExecutor {

    /**
     * Each view's full height, recorded the first time it is animated; the weak keys let views
     * that are no longer used be dropped.
     */
    final WeakHashMap<View, Integer> heightCache = new WeakHashMap<>();

    // ANIMATION_EXPAND expands the view, ANIMATION_COLLAPSE collapses it
    @Override
    public void executeAnim(final View view, final int animType) {

      // Expanding an already visible view, or collapsing a hidden one, does nothing.
      if (animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND && view.getVisibility() == View.VISIBLE) {
        return;
      }
      if (ExpandableStickyListHeadersListView.ANIMATION_COLLAPSE == animType && view.getVisibility() != View.VISIBLE) {
        return;
      }

      // The height is recorded only once. A view first collapsed from full size stores the height
      // that later expansions restore, while a view first animated while hidden stores whatever
      // height it has at that moment.
      if (heightCache.get(view) == null) {
        heightCache.put(view, view.getHeight());
      }

      final int height = heightCache.get(view);
      // With a recorded height of 300 pixels, expand runs from 0 to 300 and collapse from 300 to
      // 0.
      final float from = animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND ? 0 : height;
      final float to = animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND ? height : 0;
      final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      ValueAnimator animator = ValueAnimator.ofFloat(from, to);

      animator.setDuration(200);
      // The view is made visible before the animation starts so that the growing or shrinking
      // frames are drawn.
      view.setVisibility(View.VISIBLE);
      animator.addListener(new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // At the end, a collapsed view goes GONE and its layout height is put back to the
          // recorded value, so it no longer holds the 0 of the last frame.
          view.setVisibility(animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND ? View.VISIBLE : View.GONE);
          view.getLayoutParams().height = height;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
      });
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          // Each frame writes the animated height into the shared layout params and asks for a new
          // layout.
          layoutParams.height = ((Float) animation.getAnimatedValue()).intValue();
          view.setLayoutParams(layoutParams);
          view.requestLayout();
        }
      });
      animator.start();
    }
  }
}
