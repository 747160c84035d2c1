/*
 * Builds a separate Retrofit service for the resolver, whose plain-text answer the scalars
 * converter reads as a String. Also derives the billing and tariff API bases from a server URL and
 * stores them in ServerConfig.
 */
package com.ua.obvalin.rnet;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

/**
 * Asks the resolver which server this client works with; the answer is a URL in plain text.
 */
public class ServerResolver {

    static final String RESOLVER_URL = "http://resolver.example/";

    /**
     * True while AuthActivity resolves the server and checks the version.
     */
    public static boolean firstRun = true;

    public interface ServerService {
        @GET("server")
        Call<String> getServerAddress();
    }

    public static ServerService getServerService() {
        // A new Retrofit instance is built on every call, with its own base URL instead of
        // AppUtils' API client, and its callbacks are delivered through AppUtils.runOnUiThread.
        return new Retrofit.Builder()
                .baseUrl(RESOLVER_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(AppUtils::runOnUiThread)
                .build()
                .create(ServerService.class);
    }

    /**
     * The billing and tariff APIs of the server named by serverUrl.
     */
    public static void selectBillingServer(String serverUrl) {
        // A slash is added when missing, so "X" and "X/" both give "X/billing/" and "X/tariff/"; a
        // null serverUrl throws here.
        String base = serverUrl.trim();
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        ServerConfig.setBillingApiUrl(base + "billing/");
        ServerConfig.setTariffApiUrl(base + "tariff/");
    }
}
