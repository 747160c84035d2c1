// Stand-in for the payment SDK's Product (com.payment.sdk.data.model.product.Product), which no
// registry serves: an amount to pay, its description and currency. The app's
// TorrovoProduct and TorrovoProductSale build on it.
package com.payment.sdk.data.model.product;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an amount, a description and a currency code. The two-argument constructor leaves the
 * currency null until setCurrencyCode is called, and the parcel carries the amount, description
 * and currency in that order.
 */
public class Product implements Parcelable {

    protected float amount;
    protected String description;
    protected String currencyCode;

    public Product(float amount, String description) {
        this.amount = amount;
        this.description = description;
    }

    protected Product(Parcel in) {
        amount = in.readFloat();
        description = in.readString();
        currencyCode = in.readString();
    }

    public float getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(amount);
        dest.writeString(description);
        dest.writeString(currencyCode);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
