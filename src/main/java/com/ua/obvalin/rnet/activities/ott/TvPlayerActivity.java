package com.ua.obvalin.rnet.activities.ott;

import android.util.SparseArray;

import com.ua.obvalin.rnet.activities.mariupol.MariupolTvPlayerActivity;
import com.ua.obvalin.rnet.api2.ChannelApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV player for the "tv-server" and "backend-a" flavours, and the one home of the player state
 * that the screens share. The screen is MariupolTvPlayerActivity's.
 */
public class TvPlayerActivity extends MariupolTvPlayerActivity {

    /** Channels by id, as the last full channel list brought them. */
    public static SparseArray<ChannelApi.Channel> channelCache = new SparseArray<>();
    /** The channel list handed to the player; the extra "selectedChannel" indexes it. */
    public static ArrayList<ChannelApi.Channel> channels;
    /** The ids of the user's own channels, in the user's order. */
    public static List<Integer> favouriteChannels;
    /** The archive entries of the channel being played. */
    public static ArrayList<ChannelApi.EpgEntry> timeshiftPrograms;
    /** The server's time in epoch seconds. */
    public static long serverTime;
}
