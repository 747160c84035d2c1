/*
 * Holds the server addresses in process-wide static strings, all starting empty, so any read
 * before the matching setter runs returns an empty string.
 */
package com.ua.obvalin.rnet;

/**
 * The server the app talks to, as the resolver answered it (AuthActivity sets it before any other
 * request). getServerUrl and getBaseUrl give the same URL.
 */
public class ServerConfig {

    private static String url = "";
    private static String host = "";
    private static String billingApiUrl = "";
    private static String tariffApiUrl = "";

    public static void setUrl(String serverUrl) {
        // Null is stored as an empty string and surrounding whitespace is trimmed, so getBaseUrl
        // comparisons work on the trimmed value.
        url = serverUrl == null ? "" : serverUrl.trim();
    }

    public static String getServerUrl() {
        return url;
    }

    public static String getBaseUrl() {
        return url;
    }

    public static void setHost(String serverHost) {
        // Unlike the URL, the host is stored without trimming.
        host = serverHost == null ? "" : serverHost;
    }

    public static String getHost() {
        return host;
    }

    /**
     * Set by ServerResolver.selectBillingServer; both end in "/".
     */
    public static void setBillingApiUrl(String url) {
        // Stored exactly as given, with no null check unlike setUrl and setHost.
        billingApiUrl = url;
    }

    public static String getBillingApiUrl() {
        return billingApiUrl;
    }

    public static void setTariffApiUrl(String url) {
        tariffApiUrl = url;
    }

    public static String getTariffApiUrl() {
        return tariffApiUrl;
    }
}
