/*
 * Gson envelope for the InitService init reply; data holds the SessionInfo, and errors is parsed
 * but has no getter.
 */
package com.ua.obvalin.rnet.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SessionResponse {

    @SerializedName("data")
    @Expose
    private SessionInfo data;
    @SerializedName("errors")
    @Expose
    private List<Object> errors = null;

    public SessionInfo getData() {
        return data;
    }
}
