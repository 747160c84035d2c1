package com.ua.obvalin.rnet.stream;

import d.b.x;
import d.m;

public class PlaybackApi {
    /**
     * A new client is built on every call; nothing is cached between calls.
     */
    public static PlaybackApi.PlaybackService getPlaybackInfo(String url) {
        return createRetrofit().a(PlaybackApi.PlaybackService.class);
    }

    private static m createRetrofit() {
        return (new m.a_2()).a("https://api.megogo.net/v1/").a(d.a.a.a_2.a()).a();
    }

    public interface PlaybackService {
        @d.b.f
        d.b_2<StreamResponse> fetch(@x String url);
    }
}
