package com.ua.obvalin.rnet.api;

import d.b.f;
import d.b.x;
import d.m;

public class PlayerApi {

    /**
     * Each call builds everything anew through buildRetrofit, so the two service factories never
     * share or cache a built instance.
     */
    public static InitService createInitService() {
        return buildRetrofit().a(PlayerApi.InitService.class);
    }

    public static MediaService createMediaService(String baseUrl) {
        return buildRetrofit().a(PlayerApi.MediaService.class);
    }

    private static m buildRetrofit() {
        return new m.a_2()
                .a("https://oll.tv/api/partnersPlayer/")
                .a(d.a.a.a_2.a())
                .a();
    }

    public interface InitService {
        @f(a = "init")
        d.b_2<SessionResponse> initialize();
    }

    public interface MediaService {
        @f
        d.b_2<MediaResponse> loadMedia(@x String movieId);
    }
}
