/*
 * Gson wrapper for the langs array of Language entries; getLangs returns null if the key is
 * missing.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LanguagesResult {

    @SerializedName("langs")
    @Expose
    private List<Language> langs = null;

    public List<Language> getLangs() {
        return langs;
    }

}
