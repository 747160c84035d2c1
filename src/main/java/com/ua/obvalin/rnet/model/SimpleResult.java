/*
 * Gson model of a result flag plus an error string; result is a primitive boolean, so a missing
 * key reads as false, not null.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SimpleResult {

    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("error")
    @Expose
    private String error;

    public String getError() {
        return error;
    }

    public boolean isResult() {
        return result;
    }
}
