/*
 * Gson envelope for a media reply: data holds the MediaInfo and status the numeric status; errors
 * is parsed but has no getter.
 */
package com.ua.obvalin.rnet.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaResponse {

    @SerializedName("data")
    @Expose
    private MediaInfo data;
    @SerializedName("errors")
    @Expose
    private List<Object> errors = null;
    @SerializedName("status")
    @Expose
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public MediaInfo getData() {
        return data;
    }

}
