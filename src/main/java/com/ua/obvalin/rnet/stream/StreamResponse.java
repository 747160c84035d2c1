/*
 * Gson wrapper for a playback reply: a boxed status code, null if absent, and the StreamData
 * payload.
 */
package com.ua.obvalin.rnet.stream;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StreamResponse implements Serializable {

    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("data")
    @Expose
    private StreamData data;

    public Integer getCode() {
        return code;
    }

    public StreamData getData() {
        return data;
    }
}
