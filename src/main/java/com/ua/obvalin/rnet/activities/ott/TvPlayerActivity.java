package com.ua.obvalin.rnet.activities.ott;

import android.util.SparseArray;

import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV player of the "tv-server" and "backend-a" flavours: the same screen as
 * MariupolTvPlayerActivity. It also holds the player state the channel screens share with it.
 */
public class TvPlayerActivity extends MariupolTvPlayerActivity {

    /**
     * The channels received so far, by id.
     */
    public static SparseArray<ChannelApi.Channel> channelCache = new SparseArray<>();

    /**
     * The channel list handed to the player; extra "selectedChannel" is an index into it.
     */
    public static ArrayList<ChannelApi.Channel> channels;

    /**
     * The ids of the user's channels.
     */
    public static List<Integer> favouriteChannels;

    /**
     * The archive entries of the channel whose archive list is shown.
     */
    public static ArrayList<ChannelApi.EpgEntry> timeshiftPrograms;

    /**
     * The server's time in seconds since the epoch.
     */
    public static long serverTime;
}
