/*
 * Holds one quality choice of a stream, filled by Gson from the bitrate, url and name keys and
 * read only through its getters.
 */
package com.ua.obvalin.rnet.stream;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QualityOption implements Serializable {

    /**
     * Boxed, so a reply without the key leaves it null rather than zero.
     */
    @SerializedName("bitrate")
    @Expose
    private Integer bitrate;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("name")
    @Expose
    private String name;

    public Integer getBitrate() {
        return bitrate;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
