/*
 * Gson model for a reply with a single result flag, stored as a boxed Boolean so a missing key
 * gives null instead of false.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeAbilityResult {

    @SerializedName("result")
    @Expose
    private Boolean result;

    public Boolean getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "CheckChangeAbilityResult{" +
                "result=" + result +
                '}';
    }
}
