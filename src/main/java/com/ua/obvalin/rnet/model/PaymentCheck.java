/*
 * Gson model of a payment check, holding a numeric result, the sum_pay amount, a possible flag and
 * a message. Every field is boxed or a String, so any key missing from the JSON reads as null.
 */
package com.ua.obvalin.rnet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentCheck {

    @SerializedName("result")
    @Expose
    private Integer result;
    @SerializedName("sum_pay")
    @Expose
    private Integer sumPay;
    @SerializedName("possible")
    @Expose
    private Boolean possible;
    @SerializedName("message")
    @Expose
    private String message;

    public Integer getResult() {
        return result;
    }

    public Integer getSumPay() {
        return sumPay;
    }

    public Boolean getPossible() {
        return possible;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Prints all four fields; null ones appear as "null", and message is wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "Result{" +
                "result=" + result +
                ", sumPay=" + sumPay +
                ", possible=" + possible +
                ", message='" + message + '\'' +
                '}';
    }
}
