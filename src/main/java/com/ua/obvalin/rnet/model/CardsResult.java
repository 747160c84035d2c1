/*
 * Gson wrapper whose result key holds the list of cards; the list stays null when the key is
 * absent.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardsResult {

    @SerializedName("result")
    @Expose
    private List<Card> result = null;

    public List<Card> getResult() {
        return result;
    }
}
