/*
 * Gson model of the payment data in a payment reply: the payment, key, url, data and sign strings
 * plus an integer order. All are read-only once parsed, and the boxed order reads as null when its
 * key is missing.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentInfo {

    @SerializedName("payment")
    @Expose
    private String payment;
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("data")
    @Expose
    private String data;
    @SerializedName("order")
    @Expose
    private Integer order;
    @SerializedName("sign")
    @Expose
    private String sign;

    public String getPayment() {
        return payment;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    public Integer getOrder() {
        return order;
    }

    public String getSign() {
        return sign;
    }
}
