/*
 * Gson model of one subtitle track: URL, three language fields, display name, type and a boxed
 * index that is null when absent.
 */
package com.ua.obvalin.rnet.stream;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subtitle implements Serializable {

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("lang")
    @Expose
    private String lang;
    @SerializedName("lang_tag")
    @Expose
    private String langTag;
    @SerializedName("lang_original")
    @Expose
    private String langOriginal;
    @SerializedName("display_name")
    @Expose
    private String displayName;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("index")
    @Expose
    private Integer index;

    /**
     * Sets every field from the arguments; Gson does not call this constructor when reading JSON,
     * and fills the fields directly instead.
     */
    public Subtitle(String url, String lang, String langTag, String langOriginal, String displayName, String type, Integer index) {
        this.url = url;
        this.lang = lang;
        this.langTag = langTag;
        this.langOriginal = langOriginal;
        this.displayName = displayName;
        this.type = type;
        this.index = index;
    }
}
