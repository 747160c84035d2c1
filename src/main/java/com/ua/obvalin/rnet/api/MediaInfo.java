/*
 * Gson model holding the media_url value from the data object of a media reply.
 */
package com.ua.obvalin.rnet.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaInfo {

    @SerializedName("media_url")
    @Expose
    private String mediaUrl;

    public String getMediaUrl() {
        return mediaUrl;
    }
}
