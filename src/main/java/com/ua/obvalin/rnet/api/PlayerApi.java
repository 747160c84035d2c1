/*
 * Builds Retrofit services for the player backend. Each create method builds a fresh Retrofit with
 * a fixed base URL, Gson conversion, and callbacks run through AppUtils.runOnUiThread, so replies
 * reach listeners on the UI thread.
 */
package com.ua.obvalin.rnet.api;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class PlayerApi {

    public static InitService createInitService() {
        return buildRetrofit().create(PlayerApi.InitService.class);
    }

    public static MediaService createMediaService(String baseUrl) {
        return buildRetrofit().create(PlayerApi.MediaService.class);
    }

    private static Retrofit buildRetrofit() {
        return new Retrofit.Builder()
                .baseUrl("https://oll.tv/api/partnersPlayer/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(com.ua.obvalin.rnet.AppUtils::runOnUiThread)
                .build();
    }

    public interface InitService {
        @GET("init")
        Call<SessionResponse> initialize();
    }

    public interface MediaService {
        @GET
        Call<MediaResponse> loadMedia(@Url String url);
    }
}
