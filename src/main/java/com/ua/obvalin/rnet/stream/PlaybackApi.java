/*
 * Builds a Retrofit client with a fixed base URL and Gson conversion, and runs enqueue callbacks
 * through AppUtils.runOnUiThread as the executor. It exposes one GET call that returns a
 * StreamResponse.
 */
package com.ua.obvalin.rnet.stream;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class PlaybackApi {
    public static PlaybackApi.PlaybackService createPlaybackService(String url) {
        // A new Retrofit instance is built on every call.
        return createRetrofit().create(PlaybackApi.PlaybackService.class);
    }

    private static Retrofit createRetrofit() {
        return (new Retrofit.Builder()).baseUrl("https://api.megogo.net/v1/").addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(com.ua.obvalin.rnet.AppUtils::runOnUiThread).build();
    }

    public interface PlaybackService {
        @GET
        Call<StreamResponse> fetch(@Url String url);
    }
}
