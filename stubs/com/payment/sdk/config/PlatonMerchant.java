// Stand-in for the payment SDK's merchant settings (com.payment.sdk.config.PlatonMerchant), which
// no registry serves: the merchant's client key, token and secret that payment requests are
// signed with (RequestSigner). The stand-in gateway charges nothing, so these are fixed stand-in
// values, not an account's credentials.
package com.payment.sdk.config;

public final class PlatonMerchant {

    private static final String CLIENT_KEY = "STANDIN-CLIENT-KEY";
    private static final String TOKEN = "STANDIN-TOKEN";
    private static final String SECRET_KEY = "STANDIN-SECRET";

    private PlatonMerchant() {
    }

    public static String getClientKey() {
        return CLIENT_KEY;
    }

    public static String getToken() {
        return TOKEN;
    }

    public static String getSecretKey() {
        return SECRET_KEY;
    }
}
