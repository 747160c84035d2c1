/*
 * Gson model for the data object of the init reply, carrying the sessionId string.
 */
package com.ua.obvalin.rnet.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionInfo {

    @SerializedName("sessionId")
    @Expose
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
