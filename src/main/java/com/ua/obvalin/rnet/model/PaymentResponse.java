/*
 * Gson envelope that pairs an error string with a PaymentInfo result; either one is null when the
 * JSON leaves out its key.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentResponse {

    @SerializedName("error")
    @Expose
    private String error;
    @SerializedName("result")
    @Expose
    private PaymentInfo result;

    public String getError() {
        return error;
    }

    public PaymentInfo getResult() {
        return result;
    }
}
