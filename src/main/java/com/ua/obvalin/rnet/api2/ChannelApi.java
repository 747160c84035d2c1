/*
 * Client side of the channel endpoints. It holds Retrofit interfaces for channel lists,
 * recommended channels and the user's channel set. Static builders fill the protobuf request flags
 * for each kind of query, and converters turn the returned proto channels into plain Channel and
 * EpgEntry objects. A caller builds a request with a build method, passes it to the matching
 * service from a get...Service method, and feeds the response's channel list to toChannelList or
 * toChannelSparseArray. The cache lookups and the catch-up check read static fields of
 * TvPlayerActivity, so their results follow whatever that class holds at the moment of the call.
 */
package com.ua.obvalin.rnet.api2;

import android.net.Uri;
import android.util.SparseArray;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.tv_client.proto.ChannelProto;
import com.ua.obvalin.tv_client.proto.ChannelProto.ChannelListRequest;
import com.ua.obvalin.tv_client.proto.ChannelProto.ChannelListResponse;
import com.ua.obvalin.tv_client.proto.ChannelProto.EpgRecord;
import com.ua.obvalin.tv_client.proto.ChannelProto.GetRecommendedChannelsRequest;
import com.ua.obvalin.tv_client.proto.ChannelProto.GetRecommendedChannelsResponse;
import com.ua.obvalin.tv_client.proto.StreamOperations.OpenStreamResponse;
import com.ua.obvalin.tv_client.proto.StreamOperations.StreamScheme;
import com.ua.obvalin.tv_client.proto.UserChannels.SetUserChannelRequest;
import com.ua.obvalin.tv_client.proto.UserChannels.SetUserChannelResponse;
import com.ua.obvalin.tv_client.proto.UserChannels.UserChannelData;
import com.ua.obvalin.tv_client.proto.UserChannels.UserChannelRequest;
import com.ua.obvalin.tv_client.proto.UserChannels.UserChannelResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class ChannelApi
{
    /**
     * Plain view of one channel, produced by toChannelList or toChannelSparseArray; every field is
     * final except catchupDuration, which can be reassigned after construction.
     */
    public static class Channel
    {
        public final int id;
        public final String name;
        public final boolean hidden;
        public final boolean available;
        public final String iconUrl;
        /**
         * Maps EPG record id to its entry in the order the records arrived; it is null, not empty,
         * when the channel came without EPG records, so check before iterating.
         */
        public final LinkedHashMap<Integer, EpgEntry> epgMap;
        public final boolean catchup;
        /**
         * Zero when the proto field was absent; isWithinCatchup treats zero as no catch-up window
         * at all.
         */
        public int catchupDuration;
        public final List<Integer> categoryIds;
        public final List<Integer> tariffIds;
        public final boolean drm;

        public Channel(int id, String name, boolean hidden, boolean available, String iconUrl, LinkedHashMap<Integer,
                EpgEntry> epgMap, boolean catchup, int catchupDuration, List<Integer> categoryIds, List<Integer>
                tariffIds, boolean drm)
        {
            this.id = id;
            this.name = name;
            this.hidden = hidden;
            this.available = available;
            this.iconUrl = iconUrl;
            this.epgMap = epgMap;
            this.catchup = catchup;
            this.catchupDuration = catchupDuration;
            // Category and tariff lists are stored as the references passed in; this constructor
            // makes no copy.
            this.categoryIds = categoryIds;
            this.tariffIds = tariffIds;
            this.drm = drm;
        }
    }

    /**
     * Retrofit endpoint for channel data; what the server returns is steered by the need... flags
     * and filters that the build methods below set on the request.
     */
    public interface ChannelListService
    {
        @POST("TvServerService/GetChannels")
        Call<ChannelListResponse> getChannels(@Body ChannelListRequest body);
    }

    /**
     * Programme guide entry with public mutable fields; start and stop are copied from the proto
     * record unchanged and compared against TvPlayerActivity.serverTime in isWithinCatchup, so
     * both must use the same unit.
     */
    public static class EpgEntry
    {
        public int id = 0;
        public String text = "";
        public long timeStart = 0;
        public long timeStop = 0;

        public EpgEntry(int id, String text, long timeStart, long timeStop)
        {
            this.id = id;
            this.text = text;
            this.timeStart = timeStart;
            this.timeStop = timeStop;
        }
    }

    public interface RecommendedChannelService
    {
        @POST("TvServerService/GetRecommendedChannels")
        Call<GetRecommendedChannelsResponse> getRecommendedChannels(@Body GetRecommendedChannelsRequest request);
    }

    /**
     * Writes the user's channel set; this and the next endpoint live under StbServerService,
     * unlike the two TvServerService endpoints above.
     */
    public interface SetUserChannelService
    {
        @POST("StbServerService/SetUserChannel")
        Call<SetUserChannelResponse> setUserChannel(@Body SetUserChannelRequest request);
    }

    public interface UserChannelService
    {
        @POST("StbServerService/GetUserChannel")
        Call<UserChannelResponse> getUserChannel(@Body UserChannelRequest request);
    }

    private static Comparator<EpgEntry> descendingByStart = new Comparator<EpgEntry>()
    {
        public int compare(EpgEntry e1, EpgEntry e2)
        {
            return (int) (e2.timeStart - e1.timeStart);
        }
    };

    public static Uri buildStreamUri(OpenStreamResponse openStreamResponse, boolean ssl)
    {
        String strUrl = (ssl ? "https://" : "http://") + openStreamResponse.getHttpStream().getHost().getAddress() +
                ":" + openStreamResponse.getHttpStream().getHost().getPort() + openStreamResponse.getHttpStream()
                .getUrl();
        // Both HLS schemes, live and timeshift, get the playlist suffix, but only when it is
        // missing, so a path already ending in .m3u8 is not doubled; every other scheme keeps the
        // URL as built.
        if ((openStreamResponse.getScheme() == StreamScheme.HTTP_HLS || openStreamResponse.getScheme() ==
                StreamScheme.HTTP_HLS_Timeshift) && !strUrl.endsWith(".m3u8"))
        {
            strUrl += ".m3u8";
        }
        return Uri.parse(strUrl);
    }

    /**
     * Each call asks Retrofit for a new proxy from the client AppUtils.getApiClient returns; the
     * Call it yields still has to be executed or enqueued by the caller.
     */
    public static ChannelListService getChannelListService()
    {
        return AppUtils.getApiClient().create(ChannelListService.class);
    }

    /**
     * Asks for categories only: icons, EPG, offsets, the channel list itself and the hash are all
     * switched off.
     */
    public static ChannelListRequest buildCategoriesRequest(String auth)
    {
        return ChannelListRequest.newBuilder().setAuth(auth).setNeedIcons(false).setNeedEpg(false).setNeedOffsets(false)
                .setNeedList(false).setNeedHash(false).setNeedCategories(true).build();
    }

    /**
     * Filters by a single category id with icons, big icons, EPG and offsets off; needList is not
     * set here, so the proto default applies.
     */
    public static ChannelListRequest buildCategoryChannelListRequest(String auth, int category)
    {
        return ChannelListRequest.newBuilder().setAuth(auth).setNeedBigIcons(false).setNeedIcons(false).setNeedEpg
                (false).setNeedOffsets(false).addCategory(category).setNeedCategories(false).build();
    }

    /**
     * Restricts the reply to the given channel ids and asks for the list with EPG and offsets but
     * no icons; an empty id list adds no filter entries.
     */
    public static ChannelListRequest buildChannelIdsRequest(String auth, List<Integer> channels)
    {
        return ChannelListRequest.newBuilder().setAuth(auth).addAllChannels(channels).setNeedIcons(false)
                .setNeedBigIcons(false).setNeedEpg(true).setNeedOffsets(true).setNeedList(true).build();
    }

    public static SetUserChannelRequest buildSetUserChannelRequest(String auth, UserChannelData data, boolean
            useSharedPackets)
    {
        // useSharedPackets goes straight into the request's useShared flag.
        return SetUserChannelRequest.newBuilder().setAuth(auth).setData(data).setUseShared(useSharedPackets).build();
    }

    public static UserChannelRequest buildUserChannelRequest(String auth, boolean useSharedPackets)
    {
        return UserChannelRequest.newBuilder().setAuth(auth).setUseShared(useSharedPackets).build();
    }

    /**
     * Returns the cached Channel for each proto channel's id, in input order. Ids absent from
     * TvPlayerActivity.channelCache are skipped, so the result can be shorter than the input.
     * Example: ids 3, 7, 9 with only 3 and 9 cached give a list of two.
     */
    public static ArrayList<Channel> getCachedChannels(List<ChannelProto.Channel> channelList)
    {
        // Look up the channels in the player's channel cache
        ArrayList<Channel> cachedChannels = new ArrayList<>(channelList.size());
        for (int i = 0; i < channelList.size(); i++)
            if (TvPlayerActivity.channelCache.get(channelList.get(i).getId()) != null) cachedChannels
                    .add(TvPlayerActivity.channelCache.get(channelList.get(i).getId()));
        return cachedChannels;
    }

    /**
     * Same lookup keyed by plain ids; intValue unboxes each element, so a null element in the list
     * throws a NullPointerException.
     */
    public static ArrayList<Channel> getCachedChannelsByIds(List<Integer> channelIds)
    {
        // Look up the channels in the player's channel cache
        ArrayList<Channel> cachedChannels = new ArrayList<>(channelIds.size());
        for (int i = 0; i < channelIds.size(); i++)
            if (TvPlayerActivity.channelCache.get(channelIds.get(i).intValue()) != null) cachedChannels.add(TvPlayerActivity.channelCache.get
                    (channelIds.get(i).intValue()));
        return cachedChannels;
    }

    /**
     * True only when the channel has a nonzero window and the entry lies wholly inside the last
     * catchupDuration before TvPlayerActivity.serverTime. Example: serverTime 10000, duration
     * 3600: start 7000, stop 8000 is true; start 6000 fails because 6000 is not above 6400; stop
     * 10000 fails because it is not before serverTime.
     */
    public static boolean isWithinCatchup(EpgEntry entry, long catchupDuration)
    {
        return (catchupDuration != 0 && entry.timeStop < TvPlayerActivity.serverTime && entry.timeStart >
                (TvPlayerActivity.serverTime - catchupDuration));
    }

    public static RecommendedChannelService getRecommendedChannelService()
    {
        return AppUtils.getApiClient().create(RecommendedChannelService.class);
    }

    public static SetUserChannelService getSetUserChannelService()
    {
        return AppUtils.getApiClient().create(SetUserChannelService.class);
    }

    /**
     * Full channel list with EPG and offsets but no icons or big icons; unlike
     * buildChannelIdsRequest it adds no channel filter.
     */
    public static ChannelListRequest buildEpgChannelListRequest(String auth)
    {
        return ChannelListRequest.newBuilder().setAuth(auth).setNeedIcons(false).setNeedBigIcons(false).setNeedEpg
                (true).setNeedOffsets(true).setNeedList(true).build();
    }

    public static GetRecommendedChannelsRequest buildRecommendedChannelsRequest(String auth)
    {
        return GetRecommendedChannelsRequest.newBuilder().setAuth(auth).build();
    }

    /**
     * Converts proto channels to Channel objects one for one, in input order, keeping duplicates.
     * Optional proto fields that are absent fall back to defaults: available true, iconUrl null,
     * catchup false and catchupDuration 0.
     */
    public static ArrayList<Channel> toChannelList(List<ChannelProto.Channel> in)
    {
        ArrayList<Channel> out = new ArrayList<Channel>(in.size());
        for (int i = 0; i < in.size(); i++)
        {
            ChannelProto.Channel protoChannel = in.get(i);
            int channelId = protoChannel.getId();
            String name = protoChannel.getName();
            boolean hidden = protoChannel.getHidden();
            boolean available = true;
            if (protoChannel.hasAvailable()) available = protoChannel.getAvailable();
            String iconUrl = null;
            if (protoChannel.hasIconUrl()) iconUrl = protoChannel.getIconUrl();
            boolean catchup = false;
            if (protoChannel.hasCatchup()) catchup = protoChannel.getCatchup();
            int catchupDuration = 0;
            if (protoChannel.hasCatchupDuration()) catchupDuration = protoChannel.getCatchupDuration();
            // Null when the proto channel carries no EPG records.
            LinkedHashMap<Integer, EpgEntry> epgMap = toEpgMap(protoChannel.getEpgList());
            out.add(new Channel(channelId, name, hidden, available, iconUrl, epgMap, catchup, catchupDuration,
                    protoChannel.getCategoryList(), protoChannel.getTariffsList(), protoChannel.getDrm()));
        }
        return out;
    }

    /**
     * Null or empty input gives null, not an empty map.
     */
    private static LinkedHashMap<Integer, EpgEntry> toEpgMap(List<EpgRecord> in)
    {
        if (in != null && in.size() > 0)
        {
            LinkedHashMap<Integer, EpgEntry> out = new LinkedHashMap<>();
            for (int i = 0; i < in.size(); i++)
            {
                EpgRecord entry = in.get(i);
                int id = entry.getId();
                String text = entry.getText();
                long timeStart = entry.getTimeStart();
                long timeStop = entry.getTimeStop();
                // A repeated record id replaces the earlier entry's value but keeps its first
                // position, because LinkedHashMap does not reorder on re-insertion.
                out.put(id, new EpgEntry(id, text, timeStart, timeStop));
            }
            return out;
        }
        return null;
    }

    public static UserChannelData buildUserChannelData(List<Integer> channels)
    {
        // Wraps the ids into user channel data with enabled always set to true.
        return UserChannelData.newBuilder().addAllChannelId(channels).setEnabled(true).build();
    }

    public static UserChannelService getUserChannelService()
    {
        return AppUtils.getApiClient().create(UserChannelService.class);
    }

    /**
     * Lightest channel query: icons, big icons, EPG and offsets are off, while needList and
     * needCategories are left at their proto defaults.
     */
    public static ChannelListRequest buildBasicChannelListRequest(String auth)
    {
        return ChannelListRequest.newBuilder().setAuth(auth).setNeedIcons(false).setNeedBigIcons(false).setNeedEpg
                (false).setNeedOffsets(false).build();
    }

    /**
     * Same conversion and defaults as toChannelList, but keyed by channel id for direct lookup;
     * when two proto channels share an id, SparseArray.put leaves only the later one.
     */
    public static SparseArray<Channel> toChannelSparseArray(List<ChannelProto.Channel> in)
    {
        SparseArray<Channel> out = new SparseArray<>(in.size());
        for (int i = 0; i < in.size(); i++)
        {
            ChannelProto.Channel protoChannel = in.get(i);
            int channelId = protoChannel.getId();
            String name = protoChannel.getName();
            boolean hidden = protoChannel.getHidden();
            boolean available = true;
            if (protoChannel.hasAvailable()) available = protoChannel.getAvailable();
            String iconUrl = null;
            if (protoChannel.hasIconUrl()) iconUrl = protoChannel.getIconUrl();
            boolean catchup = false;
            if (protoChannel.hasCatchup()) catchup = protoChannel.getCatchup();
            int catchupDuration = 0;
            if (protoChannel.hasCatchupDuration()) catchupDuration = protoChannel.getCatchupDuration();
            LinkedHashMap<Integer, EpgEntry> epgMap = toEpgMap(protoChannel.getEpgList());
            out.put(channelId, new Channel(channelId, name, hidden, available, iconUrl, epgMap, catchup,
                    catchupDuration, protoChannel.getCategoryList(), protoChannel.getTariffsList(), protoChannel
                    .getDrm()));
        }
        return out;
    }
}
