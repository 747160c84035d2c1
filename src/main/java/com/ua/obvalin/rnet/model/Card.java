/*
 * Gson model of one card entry with a numeric id and a card string, both boxed so that missing
 * keys read as null.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("card")
    @Expose
    private String card;

    public Integer getId() {
        return id;
    }

    public String getCard() {
        return card;
    }

}
