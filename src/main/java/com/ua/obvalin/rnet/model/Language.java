/*
 * Gson model of one language entry, holding the lang_name display name and the multistream_src
 * string, both read-only once parsed.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("lang_name")
    @Expose
    private String langName;
    @SerializedName("multistream_src")
    @Expose
    private String multistreamSrc;

    public String getLangName() {
        return langName;
    }

    public String getMultistreamSrc() {
        return multistreamSrc;
    }

}
