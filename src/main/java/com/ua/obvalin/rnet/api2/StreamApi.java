package com.ua.obvalin.rnet.api2;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.ServerConfig;
import com.ua.obvalin.rnet.model.LanguagesResult;
import com.ua.obvalin.tv_client.proto.StreamOperations;

import d.b.f;
import d.b.o;
import d.b.x;
import d.m;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds open, update and close stream requests and hands out service proxies for them. Only the
 * playlist service uses a separate client.
 */
public class StreamApi {

    // Separate client bound to the HLS host, used only for playlist requests
    private static m buildRetrofit() {
        return new m.a_2()
                .a("http://live.streaming.example:80/")
                .a(d.a.a.a_2.a())
                .a();
    }

    public static OpenStreamService getOpenStreamService() {
        // Shares the client from AppUtils.getRetrofit(), so the relative path below resolves
        // against that client's base URL.
        return AppUtils.getRetrofit().a(OpenStreamService.class);
    }

    public static PlaylistService getPlaylistService() {
        // A new client is built on every call; it is not cached between calls.
        return buildRetrofit().a(PlaylistService.class);
    }

    public static UpdateStreamService getUpdateStreamService() {
        return AppUtils.getRetrofit().a(UpdateStreamService.class);
    }

    public static CloseStreamService getCloseStreamService() {
        return AppUtils.getRetrofit().a(CloseStreamService.class);
    }

    /**
     * The accepted schemes depend on ServerConfig.getServerUrl(). Multistream is always requested.
     */
    public static StreamOperations.OpenStreamRequest buildOpenStreamRequest(String auth, int channelId) {
        List<StreamOperations.StreamScheme> arrayList = new ArrayList<>();
        // A null URL would make the String switch throw NullPointerException.
        String serverUrl = ServerConfig.getServerUrl();
        // The accepted stream scheme depends on the configured server
        switch (serverUrl) {
            case "http://backend.streaming.example/":
                arrayList.add(StreamOperations.StreamScheme.HTTP_HLS);
                break;
            case "http://settop.provider.example/":
                arrayList.add(StreamOperations.StreamScheme.HTTP_UDP);
                break;
            // Any other server gets a request with no accepted scheme at all.
            default:
                break;
        }
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).addAllAcceptScheme(arrayList).build();
    }

    /**
     * Offers both DRM schemes, HLS first. It never falls back to a plain scheme.
     */
    public static StreamOperations.OpenStreamRequest buildOpenDrmRequest(String auth, int channelId) {
        List<StreamOperations.StreamScheme> arrayList = new ArrayList<>();
        arrayList.add(StreamOperations.StreamScheme.HTTPS_HLS_DRM);
        arrayList.add(StreamOperations.StreamScheme.HTTPS_DASH_DRM);
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).addAllAcceptScheme(arrayList).build();
    }

    /**
     * Always HLS only, whatever server is configured.
     */
    public static StreamOperations.OpenStreamRequest buildOpenHlsRequest(String auth, int channelId) {
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).addAcceptScheme(StreamOperations.StreamScheme.HTTP_HLS).build();
    }

    /**
     * Adds the timeshift scheme next to HLS so the stream can start at the given epgId.
     */
    public static StreamOperations.OpenStreamRequest buildOpenStreamRequestWithEpg(String auth, int channelId, int epgId) {
        List<StreamOperations.StreamScheme> arrayList = new ArrayList<>();
        arrayList.add(StreamOperations.StreamScheme.HTTP_HLS);
        arrayList.add(StreamOperations.StreamScheme.HTTP_HLS_Timeshift);
        return StreamOperations.OpenStreamRequest.newBuilder().setAuth(auth).setChannelId(channelId).setMultistream(true).setEpgId(epgId).addAllAcceptScheme(arrayList).build();
    }

    /**
     * streamId identifies an already opened stream. Nothing here checks that it is valid.
     */
    public static StreamOperations.UpdateStreamRequest buildUpdateStreamRequest(String auth, int streamId) {
        return StreamOperations.UpdateStreamRequest.newBuilder().setAuth(auth).setStreamId(streamId).build();
    }

    public static StreamOperations.CloseStreamRequest buildCloseStreamRequest(String auth, int streamId) {
        return StreamOperations.CloseStreamRequest.newBuilder().setAuth(auth).setStreamId(streamId).build();
    }

    public interface OpenStreamService {
        @o(a = "TvServerService/OpenStream")
        d.b_2<StreamOperations.OpenStreamResponse> openStream(@d.b.a_2 StreamOperations.OpenStreamRequest openStreamRequest);
    }

    /**
     * Served by the client from buildRetrofit, not the shared one. The full URL is passed per
     * call.
     */
    public interface PlaylistService {
        @f
        d.b_2<LanguagesResult> getPlaylist(@x String url);
    }

    public interface UpdateStreamService {
        @o(a = "TvServerService/UpdateStream")
        d.b_2<StreamOperations.UpdateStreamResponse> updateStream(@d.b.a_2 StreamOperations.UpdateStreamRequest updateStreamRequest);
    }

    public interface CloseStreamService {
        @o(a = "TvServerService/CloseStream")
        d.b_2<StreamOperations.CloseStreamResponse> closeStream(@d.b.a_2 StreamOperations.CloseStreamRequest closeStreamRequest);
    }
}
