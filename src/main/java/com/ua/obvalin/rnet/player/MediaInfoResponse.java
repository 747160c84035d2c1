package com.ua.obvalin.rnet.player;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ua.obvalin.rnet.api.MediaInfo;

/**
 * Reply of the player's media call: the reply's own status code (200 when the media was found)
 * and the media info with its stream URL. Both are null when their JSON keys are missing.
 */
public class MediaInfoResponse {

    @SerializedName("status")
    @Expose
    private Integer code;
    @SerializedName("data")
    @Expose
    private MediaInfo data;

    public Integer getCode() {
        return code;
    }

    public MediaInfo getData() {
        return data;
    }
}
