/*
 * Shows the user's TV channels as a list filtered by a horizontal category bar. It opens the
 * chosen channel in a player, or opens a past programme from a catch-up dialog. On view creation
 * it requests the categories, then either a basic channel list or an EPG channel list. Each reply
 * comes back through onResponse and is routed by its request id. The shared `channels` list feeds
 * every channel adapter and is handed to the player and EPG screens through static fields of
 * TvPlayerActivity. While resumed, a timer asks for server time every minute so each row's current
 * programme stays right. In the user-channel category, rows can be dragged or swiped, and the new
 * order is saved once editing stops for a few seconds.
 */
package com.ua.obvalin.rnet.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.RecyclerViewEmptySupport;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.activities.common.EpgActivity;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.api2.TimeApi;
import com.ua.obvalin.rnet.listeners.ItemTouchCallback;
import com.ua.obvalin.rnet.listeners.ItemTouchListener;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.Time;
import com.ua.obvalin.tv_client.proto.UserChannels;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TvChannelFragment extends Fragment implements ResponseListener {

    /**
     * List inside the catch-up dialog, created once in initViews and given a new TimeshiftAdapter
     * each time showTimeshift finds programmes.
     */
    private RecyclerView mTimeshiftList;
    private ImageView mChannelIcon;
    private RecyclerViewEmptySupport mChannelRecyclerView;
    private RecyclerView mCategoryRecyclerView;
    private ProgressBar mLoader;
    /**
     * Built once with the inflated catch-up layout and reused; showTimeshift shows it only when at
     * least one programme falls inside the catch-up window.
     */
    private AlertDialog mTimeshiftDialog;
    private TextView mListEmptyText;
    /**
     * Read from the application in onCreateView and again on every resume, then passed to every
     * request builder, including the timer and save callbacks.
     */
    private String mUserToken;
    /**
     * Replaced whenever a channel adapter is built, so it always drives the current adapter. The
     * category bar stays disabled until it is set, so a category tap never reaches it while it is
     * null.
     */
    private android.support.v7.widget.helper.ItemTouchHelper mItemTouchHelper;
    /**
     * Can still be null when a channel list is bound before the menu exists, so both binding paths
     * check it; onCreateOptionsMenu covers the other order.
     */
    private MenuItem epgMenuItem;
    /**
     * Created in startRefreshTimer on resume and cancelled on pause; its task runs on the timer's
     * own thread.
     */
    private Timer mRefreshTimer;
    private MenuItem searchItem;

    /**
     * Holds the one pending delayed save, so a new edit can cancel it before it fires.
     */
    private CountDownTimer saveCountDown;

    /**
     * Request ids that share this callback. The switch in onResponse routes each response by
     * these values, so they must stay distinct.
     */
    private final int REQUEST_NONE = -1;
    private final int REQUEST_LOAD_CATEGORIES = 0;
    private final int REQUEST_LOAD_EPG = 1;
    private final int REQUEST_REFRESH = 2;
    private final int REQUEST_TIME = 4;
    private final int REQUEST_SAVE_CHANNEL = 5;
    private final int REQUEST_LOAD_USER_CHANNELS = 6;
    private final int REQUEST_LOAD_USER_CHANNELS_TO_STORE = 7;
    private final int REQUEST_LOAD_FAVORITES = 8;
    /**
     * 60 * 1000 = 60000 ms, so the server time and the current-programme text are refreshed once a
     * minute.
     */
    private final int REFRESH_INTERVAL_MS = 60 * 1000;
    /**
     * 3000 ms wait after the last reorder or removal before the order is sent; it is also the tick
     * interval, so no tick does any work.
     */
    private final long SAVE_MAXIMUM_DELAY = 3 * 1000;

    /**
     * Category id whose selection loads the user's own channel order and enables drag reordering.
     */
    private final int USER_CHANNELS_CATEGORY_ID = 12;
    private final int FAVOURITES_CATEGORY_ID = 5;
    /**
     * Read by ChannelAdapter on every bind, so replacing this field and notifying the adapter
     * changes the rows without a new adapter. Drags and swipes change it in place, and the same
     * reference is passed to TvPlayerActivity.channels.
     */
    private ArrayList<ChannelApi.Channel> channels = new ArrayList<>();
    /**
     * -1 matches no category id, so the first tap on any category always counts as a change.
     */
    private int selectedCategory = -1;
    /**
     * 0 asks the player for the live stream; a tap in the catch-up dialog sets a programme id. It
     * is reset on every resume, so coming back from the player starts live again.
     */
    private int selectedEpgId = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.tv_channel_fragment, container, false);
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                // Views must exist before the empty text is set and before any reply arrives,
                // because the handlers use the loader and both lists.
                initViews(view);
                showEmptyMessage();
                mUserToken = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
                // First request of the chain; its reply leads to onCategoriesLoaded and then to
                // the channel list.
                loadCategoryList(mUserToken);
            }
        });
        return view;
    }

    @Override
    public <T extends GeneratedMessage> void onResponse(int requestId, retrofit2.Response<T> response) {
        try {
            switch (requestId) {
                // Returns without hiding the loader, because onCategoriesLoaded starts a second
                // channel request that keeps it visible. Any other reply hides it.
                case REQUEST_LOAD_CATEGORIES:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        onCategoriesLoaded((ChannelProto.ChannelListResponse) response.body());
                        return;
                    }
                    break;

                case REQUEST_NONE:
                    setLoading(false);
                    break;

                // Full EPG list: loadChannels builds the channel cache and the adapter, then
                // starts an order-cache request.
                case REQUEST_LOAD_EPG:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        loadChannels((ChannelProto.ChannelListResponse) response.body());
                    }
                    break;

                case REQUEST_REFRESH:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        refreshChannels((ChannelProto.ChannelListResponse) response.body());
                    }
                    break;

                // Returns so the minute time refresh never touches the loader. The rebind lets
                // each row pick the programme that encloses the new server time.
                case REQUEST_TIME:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        TimeApi.applyServerTime(((Time.TimeResponse) response.body()));
                        if (mChannelRecyclerView.getAdapter() != null) {
                            mChannelRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                    return;

                // The save reply carries nothing used here; it only hides the loader.
                case REQUEST_SAVE_CHANNEL:
                    break;

                // Reply to a user-channel category tap: stores the ids and reorders the visible
                // list to match them.
                case REQUEST_LOAD_USER_CHANNELS:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        onUserChannelsLoaded((UserChannels.UserChannelResponse) response.body());
                    }
                    break;

                // Only refreshes TvPlayerActivity.favouriteChannels in the background, so the
                // loader is left alone.
                case REQUEST_LOAD_USER_CHANNELS_TO_STORE:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        storeUserChannels((UserChannels.UserChannelResponse) response.body());
                    }
                    return;

                // Reply to showFavourites when a channel cache already existed; it binds the list
                // without rebuilding the cache.
                case REQUEST_LOAD_FAVORITES:
                    if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                        showChannelsAsync((ChannelProto.ChannelListResponse) response.body());
                    }
                    break;
            }

            // Reached by every break, including a category reply that failed.
            setLoading(false);

        } catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public <T extends GeneratedMessage> void onRequestFailed(int requestId, int code) {
        // A failure hides the loader as the reply would; the minute time refresh and the order
        // cache leave it as it is.
        if (requestId != REQUEST_TIME && requestId != REQUEST_LOAD_USER_CHANNELS_TO_STORE) setLoading(false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                inflater.inflate(R.menu.menu_tv, menu);
                epgMenuItem = menu.findItem(R.id.epg);
                if (TvPlayerActivity.channelCache != null && TvPlayerActivity.channelCache.size() > 0) {
                    epgMenuItem.setVisible(true);
                }
                searchItem = menu.findItem(R.id.search);
                // Search is forced into the action bar only on screens that are not extra large
                // and are in portrait; otherwise the menu resource decides where it goes.
                Configuration configuration = getActivity().getApplicationContext().getResources().getConfiguration();
                // The mask keeps only the screen-size bits of screenLayout before comparing them
                // with the extra-large constant.
                if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    if (AppUtils.isPortrait(configuration)) {
                        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.epg:
                Intent epgIntent = new Intent(getActivity(), EpgActivity.class);
                // Publishes the current list, in its current order, for EpgActivity to read.
                TvPlayerActivity.channels = channels;
                startActivity(epgIntent);
                break;

            case R.id.search:
                getActivity().onSearchRequested();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean flag) {
        super.setUserVisibleHint(flag);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                startRefreshTimer();
                mUserToken = ((MainApplication) getActivity().getApplicationContext()).getAuthToken();
                selectedEpgId = 0;

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                cancelRefresh();
            }
        });
    }

    /**
     * Categories are shown in a sorted copy. The bar is disabled until a channel list is bound,
     * which also creates the drag helper. An existing cache leads to the lighter channel request;
     * otherwise the EPG list is loaded, and it builds the cache.
     */
    private void onCategoriesLoaded(ChannelProto.ChannelListResponse response) {
        List<ChannelProto.Category> categories = sortCategories(response.getCategoriesList());
        CategoryAdapter categoryAdapter = new CategoryAdapter(categories);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.HORIZONTAL, false);
        mCategoryRecyclerView.setLayoutManager(linearLayoutManager);
        mCategoryRecyclerView.setAdapter(categoryAdapter);
        mCategoryRecyclerView.setEnabled(false);
        if (TvPlayerActivity.channelCache != null && TvPlayerActivity.channelCache.size() > 0) {
            showFavourites();
        } else {
            loadEpgChannels();
        }
    }

    /**
     * Storing comes first, so favouriteChannels and the visible order both come from the same
     * reply.
     */
    private void onUserChannelsLoaded(UserChannels.UserChannelResponse response) {
        storeUserChannels(response);
        updateChannelOrder(response.getData().getChannelIdList());
    }

    /**
     * The reply is routed as REQUEST_REFRESH, so refreshChannels swaps the list into the existing
     * adapter instead of building a new one.
     */
    private void requestChannels(String token, int id) {
        setLoading(true);
        ChannelProto.ChannelListRequest request = ChannelApi.buildCategoryChannelListRequest(token, id);
        AppUtils.sendRequestAsync(ChannelApi.getChannelListService().getChannels(request), TvChannelFragment.this, REQUEST_REFRESH, 2);
    }

    private void setLoading(boolean state) {
        // GONE rather than INVISIBLE, so the hidden loader takes no space in the layout.
        mLoader.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startRefreshTimer always creates a
     * new one.
     */
    private void cancelRefresh() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
    }

    private void showFavourites() {
        setLoading(true);
        ChannelProto.ChannelListRequest channelListRequest = ChannelApi.buildBasicChannelListRequest(mUserToken);
        // The category bar is enabled when the response is bound, together with the drag helper
        // that a category tap attaches.
        AppUtils.sendRequestAsync(ChannelApi.getChannelListService().getChannels(channelListRequest), this, REQUEST_LOAD_FAVORITES, 2);
    }

    /**
     * Its reply goes to loadChannels, which builds TvPlayerActivity.channelCache from the full
     * list.
     */
    private void loadEpgChannels() {
        setLoading(true);
        ChannelProto.ChannelListRequest channelListRequest = ChannelApi.buildEpgChannelListRequest(mUserToken);
        AppUtils.sendRequestAsync(ChannelApi.getChannelListService().getChannels(channelListRequest), this, REQUEST_LOAD_EPG, 2);
    }

    // Restarts the countdown on every change, so the channel order is sent only once editing pauses.
    private void scheduleSaveChannels() {
        // Cancelling the pending countdown makes each edit restart the wait. For example, three
        // drags one second apart lead to a single save three seconds after the last one.
        if (saveCountDown != null) {
            saveCountDown.cancel();
            saveCountDown = null;
        }

        // Created and started from a UI callback, so onFinish runs there too and reads `channels`
        // without racing the adapter.
        saveCountDown = new CountDownTimer(SAVE_MAXIMUM_DELAY, SAVE_MAXIMUM_DELAY) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The ids are taken when the countdown ends, so the save reflects every edit made
                // during the wait, in the list's current order.
                ArrayList<Integer> idList = new ArrayList<>();
                for (int i = 0; i < channels.size(); i++) {
                    idList.add(channels.get(i).id);

                }
                // The local copy of the favourites is updated before the server call, so other
                // screens see the new order at once.
                TvPlayerActivity.favouriteChannels = idList;
                UserChannels.SetUserChannelRequest setChannelRequest = ChannelApi.buildSetUserChannelRequest(mUserToken, ChannelApi.buildUserChannelData(idList), false);
                AppUtils.sendRequestAsync(ChannelApi.getSetUserChannelService().setUserChannel(setChannelRequest),
                        TvChannelFragment.this, REQUEST_SAVE_CHANNEL, 2);
            }
        };
        saveCountDown.start();
    }

    /**
     * Builds every view this fragment uses and leaves the loader visible until the first reply
     * hides it.
     */
    private void initViews(View view) {
        mCategoryRecyclerView = view.findViewById(R.id.category_recycler_view);
        // On a move gesture the category bar asks its parent not to steal the touch, so horizontal
        // swipes scroll the bar. Returning false leaves normal scrolling to the RecyclerView.
        mCategoryRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        mChannelRecyclerView = view.findViewById(R.id.channel_recycler_view);
        mListEmptyText = view.findViewById(R.id.empty_channels_search);
        // The empty text is shown by the list itself whenever its adapter has no rows.
        mChannelRecyclerView.setEmptyView(mListEmptyText);
        mLoader = view.findViewById(R.id.channel_loader);
        // The dialog and its list are inflated once here; showTimeshift only swaps the adapter and
        // the icon.
        mTimeshiftDialog = new AlertDialog.Builder(getContext()).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View timeshiftLayout = inflater.inflate(R.layout.dialog_timeshift, null);
        mTimeshiftDialog.setView(timeshiftLayout);
        mTimeshiftList = timeshiftLayout.findViewById(R.id.timeshift_portrait);
        mTimeshiftList.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false));
        mChannelIcon = timeshiftLayout.findViewById(R.id.channel_ts_icon_portrait);
        setLoading(true);
    }

    /**
     * An empty reply only hides the loader. Otherwise the cache is built off the UI thread, and
     * onPostExecute binds the list on the UI thread.
     */
    private void loadChannels(final ChannelProto.ChannelListResponse response) {
        setLoading(true);
        if (response.getListList() != null && response.getListCount() > 0) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // Building the cache in the background keeps the UI thread free while a large
                    // list is converted.
                    TvPlayerActivity.channelCache = ChannelApi.toChannelSparseArray(response.getListList());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
                    mChannelRecyclerView.setLayoutManager(linearLayoutManager);
                    // getCachedChannels runs after the cache built above, which is why it sits in
                    // onPostExecute and not before the task.
                    channels = ChannelApi.getCachedChannels(response.getListList());
                    ChannelAdapter channelAdapter = new ChannelAdapter();
                    mChannelRecyclerView.setAdapter(channelAdapter);
                    // Refreshes only the stored favourite ids; the visible list keeps the server
                    // order from this reply.
                    requestUserChannels(REQUEST_LOAD_USER_CHANNELS_TO_STORE);
                    setLoading(false);
                    ItemTouchCallback itemTouchCallback = new ItemTouchCallback(channelAdapter);
                    // A drag helper is created for the new adapter but not attached. Only choosing
                    // USER_CHANNELS_CATEGORY_ID attaches it.
                    mItemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(itemTouchCallback);
                    mCategoryRecyclerView.setEnabled(true);
                    if (epgMenuItem != null) {
                        epgMenuItem.setVisible(true);
                    }
                }
            }.execute();

        } else {
            setLoading(false);
        }
    }

    private void storeUserChannels(UserChannels.UserChannelResponse response) {
        // Copies the ids into a new ArrayList, so later edits to the stored list do not touch the
        // reply.
        TvPlayerActivity.favouriteChannels = new ArrayList<>(response.getData().getChannelIdList());
    }

    private void loadCategoryList(String token) {
        // Its reply goes to onCategoriesLoaded, which starts the channel request that follows it.
        ChannelProto.ChannelListRequest categoriesRequest = ChannelApi.buildCategoriesRequest(token);
        AppUtils.sendRequestAsync(ChannelApi.getChannelListService().getChannels(categoriesRequest), this, REQUEST_LOAD_CATEGORIES, 2);
    }

    /**
     * A null id list leaves the current list alone. Otherwise the rows are rebuilt from the cache
     * in the user's order, which needs an adapter already set by an earlier channel binding.
     */
    private void updateChannelOrder(List<Integer> userChannelIds) {
        if (userChannelIds != null) {
            channels = ChannelApi.getCachedChannelsByIds(userChannelIds);
            mChannelRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void showEmptyMessage() {
        // Skipped when the fragment is detached, because the localized resources need the
        // activity.
        if (getActivity() != null) {
            mListEmptyText.setText(AppUtils.getLocalizedResources(getActivity()).getString(R.string.empty));
        }
    }

    /**
     * One fixed server base URL selects TvPlayerActivity, and any other base URL selects
     * MariupolTvPlayerActivity. Both receive the same extras.
     */
    private void openPlayer(int position) {
        Intent intent;
        if (ServerConfig.getBaseUrl().equals("http://tv-server.example/")) {
            intent = new Intent(getActivity(), TvPlayerActivity.class);
        } else {
            intent = new Intent(getActivity(), MariupolTvPlayerActivity.class);
        }
        // The player gets an index into the static channels list set below, so the two must stay
        // in step.
        intent.putExtra("selectedChannel", position);
        // 0 starts the live stream; a value set from the catch-up dialog starts that programme.
        intent.putExtra("epgId", selectedEpgId);
        TvPlayerActivity.channels = channels;
        startActivity(intent);
    }

    /**
     * Runs on the calling thread inside runSafely. It rebuilds the adapter and the drag helper
     * from a reply without touching the cache, then enables the category bar.
     */
    private void showChannelsAsync(final ChannelProto.ChannelListResponse response) {
        AppUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                if (response.getListList() != null) {
                    channels = ChannelApi.getCachedChannels(response.getListList());
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
                    mChannelRecyclerView.setLayoutManager(linearLayoutManager);
                    ChannelAdapter channelAdapter = new ChannelAdapter();
                    mChannelRecyclerView.setAdapter(channelAdapter);
                    ItemTouchCallback itemTouchCallback = new ItemTouchCallback(channelAdapter);
                    mItemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(itemTouchCallback);
                    mCategoryRecyclerView.setEnabled(true);
                    if (epgMenuItem != null) {
                        epgMenuItem.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Cancelling first means at most one timer runs, even if onResume comes twice without a pause
     * in between.
     */
    private void startRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each reply is handled as REQUEST_TIME, which applies the server time and rebinds
                // the rows.
                TimeApi.requestServerTime(mUserToken, TvChannelFragment.this);
            }
        }, 0, REFRESH_INTERVAL_MS);
    }

    /**
     * Needs an adapter already set, because the existing adapter reads the replaced field when
     * notified.
     */
    private void refreshChannels(ChannelProto.ChannelListResponse response) {
        if (response.getListList() != null) {
            channels = ChannelApi.getCachedChannels(response.getListList());
            mChannelRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Collects into TvPlayerActivity.timeshiftPrograms the EPG entries of the tapped channel that
     * lie within its catch-up window, then shows them in the dialog. The list is cleared first, so
     * a channel that fails the checks leaves it empty and shows nothing.
     */
    private void showTimeshift(int position) {
        TvPlayerActivity.timeshiftPrograms = new ArrayList<>();
        ChannelApi.Channel channel = channels.get(position);
        if (channel.available && channel.catchup && channel.catchupDuration > 0
                && channel.epgMap != null && !channel.epgMap.isEmpty()) {
            // Days are converted to seconds: a catch-up of 3 days gives 3 * 24 * 60 * 60 = 259200
            // seconds, which isWithinCatchup compares against.
            long catchupDurationSec = channel.catchupDuration * 24 * 60 * 60;
            Iterator iterator = channels.get(position).epgMap.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                ChannelApi.EpgEntry epgEntry = (ChannelApi.EpgEntry) entry.getValue();
                // Programmes are added in the map's iteration order, which is also the order the
                // dialog lists them in.
                if (ChannelApi.isWithinCatchup(epgEntry, catchupDurationSec)) {
                    TvPlayerActivity.timeshiftPrograms.add(epgEntry);
                }
            }
            TimeshiftAdapter timeshiftAdapter = new TimeshiftAdapter(position);
            mTimeshiftList.setAdapter(timeshiftAdapter);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.iconUrl, mChannelIcon);
            if (TvPlayerActivity.timeshiftPrograms.size() > 0) {
                mTimeshiftDialog.show();
                // Scrolls to the last collected programme, so the dialog opens at the end of the
                // list.
                mTimeshiftList.scrollToPosition(mTimeshiftList.getAdapter().getItemCount() - 1);
            }
        }
    }

    private int getColorRes(int id) {
        // Resolves a color resource through the activity, so it needs the fragment to be attached.
        return AppUtils.getColorCompat(getActivity(), id);
    }

    /**
     * Bubble sort by ascending getOrder on a copy of the list. Swaps happen only on a strict
     * greater-than, so equal orders keep the server's order. For example, orders [3,1,2] become
     * [1,3,2] and then [1,2,3] in the first pass.
     */
    private List<ChannelProto.Category> sortCategories(List<ChannelProto.Category> categories) {
        List<ChannelProto.Category> list = new ArrayList<>(categories);

        for (int a = 0; a < list.size(); a++) {
            for (int i = 1; i < list.size() - a; i++) {
                if (list.get(i - 1).getOrder() > list.get(i).getOrder()) {
                    ChannelProto.Category category = list.get(i - 1);
                    list.set(i - 1, list.get(i));
                    list.set(i, category);
                }
            }
        }
        return list;
    }

    /**
     * The request id decides how the reply is used: REQUEST_LOAD_USER_CHANNELS reorders the
     * visible list, while REQUEST_LOAD_USER_CHANNELS_TO_STORE only stores the ids.
     */
    private void requestUserChannels(int requestIndex) {
        UserChannels.UserChannelRequest userChannelRequest = ChannelApi.buildUserChannelRequest(mUserToken, false);
        AppUtils.sendRequestAsync(ChannelApi.getUserChannelService().getUserChannel(userChannelRequest), this, requestIndex, 2);
    }

    /**
     * Rows read the outer `channels` field on every bind and count. Drag and swipe callbacks from
     * ItemTouchCallback change that list in place and schedule a delayed save.
     */
    class ChannelAdapter extends RecyclerView.Adapter implements ItemTouchListener {

        int selectedPosition = -1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChannelItem(((ChannelViewHolder) holder), position);
        }

        public void bindChannelItem(final ChannelViewHolder channelViewHolder, int position) {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    // Uses the holder's adapter position rather than the position argument, so the
                    // index matches the list at bind time.
                    final int index = channelViewHolder.getAdapterPosition();
                    final ChannelApi.Channel channel = channels.get(index);
                    // The tag records which channel this row shows, so the background tariff-icon
                    // lookup can check the row before drawing.
                    channelViewHolder.timeshiftIcon.setTag(channel);
                    channelViewHolder.nameText.setText(channel.name);
                    // Available channels are blue and show the catch-up icon only when catch-up
                    // has a positive duration; otherwise the icon is removed from the layout.
                    if (channel.available) {
                        channelViewHolder.nameText.setTextColor(getColorRes(R.color.blue));
                        channelViewHolder.timeshiftIcon.setVisibility(View.INVISIBLE);
                        if (channel.catchup && channel.catchupDuration > 0) {
                            channelViewHolder.timeshiftIcon.setImageDrawable(AppUtils.getDrawableCompat(getActivity(), R.drawable.timeshift_icon_black));
                            channelViewHolder.timeshiftIcon.setVisibility(View.VISIBLE);
                        } else {
                            channelViewHolder.timeshiftIcon.setVisibility(View.GONE);
                        }
                    } else {
                        channelViewHolder.nameText.setTextColor(getColorRes(R.color.lightGray));
                        // Unavailable channels, on the fixed server base URL with a partner id of
                        // 0, show the icon of the channel's first tariff. The lookup runs on a new
                        // thread and posts the image to the main thread. In every other case a
                        // lock icon is shown.
                        if ((ServerConfig.getBaseUrl().equals("http://tv-server.example/"))
                                    && (TariffManager.userInfo.getPartnerId() == 0)) {
                            channelViewHolder.timeshiftIcon.setVisibility(View.INVISIBLE);
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    if (channel.tariffIds != null && !channel.tariffIds.isEmpty()) {
                                        final int subId = channel.tariffIds.get(0);
                                            // Draws only when an icon is known for that tariff id;
                                            // otherwise the icon stays invisible.
                                            if (MainActivity.tariffImagesById.get(subId) != null && !MainActivity.tariffImagesById.isEmpty()) {
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A row bound to another channel meanwhile keeps its own icon.
                                                        if (channelViewHolder.timeshiftIcon.getTag() != channel) return;
                                                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(MainActivity.tariffImagesById.get(subId).iconUrl, channelViewHolder.timeshiftIcon);
                                                        channelViewHolder.timeshiftIcon.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                        }
                                    }
                                }
                            }).start();

                        } else {
                            channelViewHolder.timeshiftIcon.setImageDrawable(AppUtils.getDrawableCompat(getActivity(), R.drawable.channel_lock_black));
                            channelViewHolder.timeshiftIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    // The programme line starts hidden, and a programme that encloses the server
                    // time reveals it; if several match, the last one iterated wins. For example,
                    // start 100 and stop 200 match a server time of 150, but not 200.
                    channelViewHolder.epgText.setTextColor(getColorRes(R.color.lightGray_54));
                        if (channel.epgMap != null && channel.epgMap.size() > 0) {
                            Iterator iterator = channel.epgMap.entrySet().iterator();
                            channelViewHolder.epgText.setVisibility(View.GONE);
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                ChannelApi.EpgEntry epgItem = (ChannelApi.EpgEntry)entry.getValue();
                                // Shows the programme whose start and stop strictly enclose
                                // TvPlayerActivity.serverTime.
                                if (epgItem.timeStart < TvPlayerActivity.serverTime && epgItem.timeStop > TvPlayerActivity.serverTime) {
                                    channelViewHolder.epgText.setText(epgItem.text);
                                    channelViewHolder.epgText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            channelViewHolder.epgText.setVisibility(View.GONE);
                        }

                    // Loads the channel logo on every bind, so a recycled row never keeps the
                    // previous channel's logo.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(channel.iconUrl, channelViewHolder.iconImage);

                    // The tappable catch-up area follows the same catch-up test as the icon, but
                    // it does not check whether the channel is available.
                    channelViewHolder.timeshiftZone.setVisibility(channel.catchup && channel.catchupDuration > 0 ? View.VISIBLE : View.GONE);
                    channelViewHolder.timeshiftZone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at tap time, so a row a drag has moved acts
                            // on the channel it now shows.
                            showTimeshift(channelViewHolder.getLayoutPosition());
                        }
                    });
                    channelViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Like the catch-up area, this reads the layout position at tap
                                // time rather than the position from binding.
                                selectedPosition = channelViewHolder.getLayoutPosition();
                                openPlayer(selectedPosition);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public void onItemDismiss(final int position) {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    channels.remove(position);
                    notifyItemRemoved(position);
                    ChannelAdapter.this.notifyDataSetChanged();
                    scheduleSaveChannels();
                }
            });

        }

        @Override
        public boolean onItemMove(final int startIndex, final int endIndex) {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    if (startIndex < endIndex) {
                        for (int i = startIndex; i < endIndex; i++) {
                            Collections.swap(channels, i, i + 1);
                        }

                    } else {
                        for (int i = startIndex; i > endIndex; i--) {
                            Collections.swap(channels, i, i - 1);
                        }
                    }
                    ChannelAdapter.this.notifyItemMoved(startIndex, endIndex);
                    scheduleSaveChannels();
                }
            });

            return true;
        }

        public ChannelViewHolder createChannelHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false);
            return new ChannelViewHolder(view);
        }

        public void setSelectedPosition(int selectedPosition) {
            // The catch-up dialog sets this to -1 before simulating a row tap.
            this.selectedPosition = selectedPosition;
        }

        /**
         * Caches the row's views once, so binding avoids repeated lookups.
         */
        class ChannelViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView epgText;
            final ImageView iconImage;
            final ImageView timeshiftIcon;
            final View timeshiftZone;

            ChannelViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.channel_name);
                epgText = itemView.findViewById(R.id.epg_name);
                iconImage = itemView.findViewById(R.id.channel_icon);
                timeshiftIcon = itemView.findViewById(R.id.timeshift_icon);
                timeshiftZone = itemView.findViewById(R.id.timeshift_zone);
            }
        }
    }

    /**
     * Drives the category bar. selectedIndex starts at 0, so the first category is highlighted
     * even though selectedCategory is still -1.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {

        private int selectedIndex = 0;
        private final List<ChannelProto.Category> categories;

        CategoryAdapter(List<ChannelProto.Category> categories) {
            this.categories = categories;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategoryItem(((CategoryViewHolder) holder), position);
        }

        public void bindCategoryItem(final CategoryViewHolder categoryViewHolder, final int position) {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    // The highlight is compared with the bind position, while captions use the
                    // adapter position read below.
                    categoryViewHolder.itemView.setSelected(selectedIndex == position);
                    final int index = categoryViewHolder.getAdapterPosition();
                    categoryViewHolder.nameText.setText(categories.get(index).getCaption());
                    // Clearing the image first stops a recycled row from showing the previous
                    // category's icon when this category has none.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(null, categoryViewHolder.iconImage);
                    if (categories.get(index).hasIconUrl()) {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(categories.get(index).getIconUrl(), categoryViewHolder.iconImage);
                    }

                    categoryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps are ignored until a channel list has been bound and the bar
                            // enabled, so the drag helper below already exists.
                            if (mCategoryRecyclerView.isEnabled()) {
                                int id = categories.get(index).getId();
                                // Tapping the category that is already selected does nothing, so
                                // no duplicate request is sent.
                                if (selectedCategory != id) {
                                    selectedCategory = id;
                                    // Drag reordering is attached only to the user's own channel list.
                                    RecyclerViewEmptySupport recyclerView = null;
                                    if (selectedCategory == USER_CHANNELS_CATEGORY_ID) {
                                        requestUserChannels(REQUEST_LOAD_USER_CHANNELS);
                                        recyclerView = mChannelRecyclerView;
                                    } else {
                                        requestChannels(mUserToken, selectedCategory);
                                    }
                                    // Attaching null detaches the helper, so drag and swipe work
                                    // only in the user-channel category.
                                    mItemTouchHelper.attachToRecyclerView(recyclerView);
                                    // Rebinds the old and the new row, so the highlight moves from
                                    // one to the other.
                                    CategoryAdapter.this.notifyItemChanged(selectedIndex);
                                    selectedIndex = index;
                                    CategoryAdapter.this.notifyItemChanged(selectedIndex);
                                    // Logs an analytics event with the category caption and id.
                                    com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent("Chosen category").putCustomAttribute("Category name", "" + categoryViewHolder.nameText.getText().toString()).putCustomAttribute("Category id", selectedCategory));
                                }
                            }
                        }
                    });
                }
            });

        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
            return new CategoryViewHolder(view);
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final ImageView iconImage;

            CategoryViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.category_name);
                iconImage = itemView.findViewById(R.id.category_image);
            }
        }
    }

    /**
     * Lists the programmes in TvPlayerActivity.timeshiftPrograms for one channel; `position` is
     * that channel's index in `channels`, used to open the player from a programme row.
     */
    class TimeshiftAdapter extends RecyclerView.Adapter {

        private int position = -1;

        public TimeshiftAdapter(int position) {
            this.position = position;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTimeshiftHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTimeshiftItem(((TimeshiftViewHolder) holder), position);
        }

        public void bindTimeshiftItem(final TimeshiftViewHolder timeshiftViewHolder, int position) {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    // The adapter position indexes the static programme list filled by
                    // showTimeshift.
                    final int index = timeshiftViewHolder.getAdapterPosition();
                    final ChannelApi.EpgEntry epgEntry = TvPlayerActivity.timeshiftPrograms.get(index);

                    timeshiftViewHolder.itemView.setBackgroundResource(R.color.white);
                    timeshiftViewHolder.startText.setTextColor(getColorRes(R.color.lightGray));
                    timeshiftViewHolder.nameText.setTextColor(getColorRes(R.color.dark_blue));
                    timeshiftViewHolder.startText.setText(TimeApi.formatWeekdayDateTime(epgEntry.timeStart));
                    timeshiftViewHolder.nameText.setText(epgEntry.text);

                    timeshiftViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // openPlayer passes this id as the epgId extra, so the player
                                // starts this programme instead of live.
                                selectedEpgId = epgEntry.id;
                                ((ChannelAdapter) mChannelRecyclerView.getAdapter()).setSelectedPosition(-1);
                                ((LinearLayoutManager) mChannelRecyclerView.getLayoutManager()).scrollToPositionWithOffset(TimeshiftAdapter.this.position, 10);
                                // The Handler is created on the thread handling the click, which
                                // is the UI thread, so the delayed click and the dismiss run there
                                // too.
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mChannelRecyclerView.findViewHolderForAdapterPosition(TimeshiftAdapter.this.position).itemView.callOnClick();
                                        mChannelRecyclerView.getAdapter().notifyDataSetChanged();
                                        mTimeshiftDialog.dismiss();
                                    }
                                }, 350);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });
                }
            });

        }

        @Override
        public int getItemCount() {
            // Reads the static list each time, so the count always matches what showTimeshift last
            // collected.
            return TvPlayerActivity.timeshiftPrograms.size();
        }

        public TimeshiftViewHolder createTimeshiftHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeshift_item, parent, false);
            return new TimeshiftViewHolder(view);
        }

        class TimeshiftViewHolder extends RecyclerView.ViewHolder {
            final TextView startText;
            final TextView nameText;

            TimeshiftViewHolder(View itemView) {
                super(itemView);
                startText = itemView.findViewById(R.id.epg_date_start);
                nameText = itemView.findViewById(R.id.epg_name);

            }
        }
    }
}
