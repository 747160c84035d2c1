/*
 * Wraps the SDK Product, passing the amount and description straight to its constructor and adding
 * a readable toString. The getDescription override only delegates to the parent while suppressing
 * the Android lint Range check.
 */
package com.torrovo.model.product;

import android.annotation.SuppressLint;

import com.payment.sdk.data.model.product.Product;

public class TorrovoProduct extends Product {

    public TorrovoProduct(float amount, String description) {
        super(amount, description);
    }

    @Override
    @SuppressLint("Range")
    public String getDescription() {
        return super.getDescription();
    }

    @Override
    public String toString() {
        return "TorrovoProduct{" +
                "mAmount=" + amount +
                ", mDescription='" + description + '\'' +
                '}';
    }
}
