/*
 * Builds the protobuf request messages for opening, refreshing and closing TV streams, and exposes
 * Retrofit services that post them to TvServerService endpoints. A caller pairs a build method
 * with the matching service getter, for example buildOpenStreamRequest with
 * getOpenStreamService().openStream(...). The open, update and close services come from the client
 * returned by AppUtils.getApiClient(), while the playlist service gets its own client from
 * buildRetrofit. The four open builders differ only in the stream schemes they offer and in
 * whether an EPG id is set, and all four set multistream to true.
 */
package com.ua.obvalin.rnet.api2;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.model.LanguagesResult;
import com.ua.obvalin.tv_client.proto.StreamOperations;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.ArrayList;
import java.util.List;

public class StreamApi {

    // Separate client bound to the HLS host, used only for playlist requests
    private static Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl("http://live.streaming.example:80/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(AppUtils::runOnUiThread)
                .build();
    }

    public static OpenStreamService getOpenStreamService() {
        // Shares the client from AppUtils.getApiClient(), so the relative path below resolves
        // against that client's base URL.
        return AppUtils.getApiClient().create(OpenStreamService.class);
    }

    public static PlaylistService getPlaylistService() {
        // Every call creates a fresh client through buildRetrofit, so services from separate calls
        // share no Retrofit instance.
        return buildRetrofit().create(PlaylistService.class);
    }

    public static UpdateStreamService getUpdateStreamService() {
        return AppUtils.getApiClient().create(UpdateStreamService.class);
    }

    public static CloseStreamService getCloseStreamService() {
        return AppUtils.getApiClient().create(CloseStreamService.class);
    }

    public static StreamOperations.OpenStreamRequest buildOpenStreamRequest(String auth, int channelId) {
        List<StreamOperations.StreamScheme> schemes = new ArrayList<>();
        String serverUrl = ServerConfig.getServerUrl();
        // The accepted stream scheme depends on the configured server
        switch (serverUrl) {
            case "http://backend.streaming.example/":
                schemes.add(StreamOperations.StreamScheme.HTTP_HLS);
                break;
            case "http://settop.provider.example/":
                schemes.add(StreamOperations.StreamScheme.HTTP_UDP);
                break;
            // Any other server leaves schemes empty, so the request is sent without offering any
            // scheme.
            default:
                break;
        }
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).addAllAcceptScheme(schemes).build();
    }

    /**
     * Offers both DRM schemes, HLS first and then DASH over HTTPS, and no plain scheme, whatever
     * server is configured.
     */
    public static StreamOperations.OpenStreamRequest buildOpenDrmRequest(String auth, int channelId) {
        List<StreamOperations.StreamScheme> schemes = new ArrayList<>();
        schemes.add(StreamOperations.StreamScheme.HTTPS_HLS_DRM);
        schemes.add(StreamOperations.StreamScheme.HTTPS_DASH_DRM);
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).addAllAcceptScheme(schemes).build();
    }

    /**
     * Adds the single HTTP_HLS scheme directly instead of through a list, and ignores the
     * configured server.
     */
    public static StreamOperations.OpenStreamRequest buildOpenHlsRequest(String auth, int channelId) {
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).addAcceptScheme(StreamOperations.StreamScheme.HTTP_HLS).build();
    }

    /**
     * Offers HTTP_HLS and HTTP_HLS_Timeshift and is the only builder that sets epgId.
     */
    public static StreamOperations.OpenStreamRequest buildOpenStreamRequestWithEpg(String auth, int channelId, int epgId) {
        List<StreamOperations.StreamScheme> schemes = new ArrayList<>();
        schemes.add(StreamOperations.StreamScheme.HTTP_HLS);
        schemes.add(StreamOperations.StreamScheme.HTTP_HLS_Timeshift);
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).setEpgId(epgId).addAllAcceptScheme(schemes).build();
    }

    /**
     * Update and close requests carry only the auth string and the stream id.
     */
    public static StreamOperations.UpdateStreamRequest buildUpdateStreamRequest(String auth, int streamId) {
        return StreamOperations.UpdateStreamRequest.newBuilder().setAuth(auth).setStreamId(streamId).build();
    }

    public static StreamOperations.CloseStreamRequest buildCloseStreamRequest(String auth, int streamId) {
        return StreamOperations.CloseStreamRequest.newBuilder().setAuth(auth).setStreamId(streamId).build();
    }

    public interface OpenStreamService {
        @POST("TvServerService/OpenStream")
        Call<StreamOperations.OpenStreamResponse> openStream(@Body StreamOperations.OpenStreamRequest openStreamRequest);
    }

    public interface PlaylistService {
        @GET
        Call<LanguagesResult> getPlaylist(@Url String url);
    }

    public interface UpdateStreamService {
        @POST("TvServerService/UpdateStream")
        Call<StreamOperations.UpdateStreamResponse> updateStream(@Body StreamOperations.UpdateStreamRequest updateStreamRequest);
    }

    public interface CloseStreamService {
        @POST("TvServerService/CloseStream")
        Call<StreamOperations.CloseStreamResponse> closeStream(@Body StreamOperations.CloseStreamRequest closeStreamRequest);
    }
}
