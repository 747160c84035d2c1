/*
 * Gson envelope whose result key holds a PaymentCheck; toString embeds that object's own toString,
 * or null when it is absent.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentCheckResponse {

    @SerializedName("result")
    @Expose
    private PaymentCheck result;

    public PaymentCheck getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "CheckChangeAbilityResult{" +
                "result=" + result +
                '}';
    }
}
