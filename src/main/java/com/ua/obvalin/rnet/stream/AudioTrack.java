/*
 * Gson model of one audio track in a stream response; index is boxed, so it stays null when the
 * JSON lacks the key.
 */
package com.ua.obvalin.rnet.stream;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AudioTrack implements Serializable {

    @SerializedName("index")
    @Expose
    private Integer index;
    @SerializedName("display_name")
    @Expose
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public Integer getIndex() {
        return index;
    }
}
